/*
 * Shows a course certificate for the current user: a jump to a certificate resource reads its
 * JSON, takes the course id from the last URL segment and queues downloads of three HTML templates
 * plus the user's exam history. The navigation bar is drawn as soon as its template arrives. Once
 * every download ends, the matching exam record is chosen. Before Lollipop an options page is
 * shown; from Lollipop on, CertificateTask fetches the PDF and renders its pages as bitmaps. Links
 * whose fragment is EmailCertificate or ViewCertificate are handled here; other links go to the
 * base class.
 */
package com.ralnotor.troposphere.core.controllers;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.MyCmeCertificateView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class MyCmeCertificateController extends AsynchronousController
{
    /**
     * Fixed name in app-private storage; saveCertificate, showCertificate and
     * prepareCertificateForRender all refer to this one file.
     */
    private static final String CERTIFICATE_FILE_NAME = "certificate.pdf";

    private MyCmeCertificateView myCmeCertificateView;
    /**
     * The exam history record whose id equals courseId; prepareExam sets it, and it stays null
     * when no record matches.
     */
    private JSONObject certificate;
    /**
     * Location of the certificate page; template URLs are resolved against it and it is the base
     * URL of every HTML load.
     */
    private String location;
    /**
     * Numeric last path segment of the jumped-to URL, compared with exam ids and sent with the
     * email request.
     */
    private int courseId;

    /**
     * @param navManager Navigation Manager Instance
     */
    public MyCmeCertificateController(NavigationManager navManager)
    {
        super(navManager, "application/x-mycme-certificate+json");
    }

    protected void createView() {
        // Both fields point to the same view so that base-class code using view and the typed
        // calls here act on one object.
        view = myCmeCertificateView = new MyCmeCertificateView(TroposphereActivity.getActivity(), this);
    }

    /**
     * 	Release download state and MyCmeCertificateView
     */
    public void destroyResources() {
        super.destroyResources();

        myCmeCertificateView = null;
        view = null;
    }

    /**
     * Handle Jump event to a certificate url
     * @param response Certificate Page Resources
     * @return True: If the response asked for a valid type of response
     * 			False: If the response type doesn't match the controller type
     */
    public boolean handleJump(CacheResponse response) {
        boolean handled = false;
        if (checkLink(response)) {
            handled = true;

            // The response body is parsed into the resources map that every later getFromMap
            // lookup reads.
            resources = Utils.jsonString2map(new String(response.getData()));
            location = response.getLocation();
            String url = response.getURL();

            int slashPos = url.lastIndexOf('/');
            // For ".../certificate/1234", lastIndexOf gives the last slash and substring yields
            // "1234", so courseId is 1234. A trailing slash or a non-numeric segment makes
            // parseInt throw NumberFormatException.
            courseId = Integer.parseInt(url.substring(slashPos + 1));

            // Downloads are queued before the view becomes the main view, so the view is shown
            // while templates are still loading.
            loadTemplates();

            manager.getLayoutManager().setMainView(view);
        }

        return handled;
    }

    /**
     * loadTemplates
     *
     * Load the templates for all subviews and asynchronously download them.
     **/
    private void loadTemplates()
    {
        // create the requests for the navigation bar template
        String url = (String)Utils.getFromMap("nav_bar.template_url", resources);
        url = Utils.realUrl(url, location);
        addAsynchronousRequest(url, "navbar");

        // create the requests for the certificate error template
        url = (String)Utils.getFromMap("certificate_error.template", resources);
        url = Utils.realUrl(url, location);
        addAsynchronousRequest(url, "certificate_error");

        // create the requests for the options template
        url = (String)Utils.getFromMap("certificate_options.template", resources);
        url = Utils.realUrl(url, location);
        addAsynchronousRequest(url, "options");

        // Read as a top-level key rather than a dotted path; the entry must be present, because
        // replace is called on it directly.
        url = (String)resources.get("exam_history_data");
        // The {{user_id}} placeholder is filled with the current user's id before the URL is
        // resolved, so the history fetched belongs to that user.
        url = url.replace("{{user_id}}", Utils.getUserId());
        url = Utils.realUrl(url, location);
        // The friendly names given here ("navbar", "certificate_error", "options", "exam_history")
        // are the keys later passed to getAsyncState.
        addAsynchronousRequest(url, "exam_history");

        downloadAdditionalResources();
    }

    /**
     * Runs once per finished download; only the navbar template is acted on here, so the bar can
     * appear before the other downloads finish.
     */
    protected synchronized void resourceDownloaded(CacheResponse response) {
        super.resourceDownloaded(response);

        String url = response.getURL();

        if (isFriendlyNameOfUrl("navbar", url)) {
            renderNavigationBar();
        }
    }

    /**
     * resourcesDownloaded
     *
     * Called from the superclass when downloading resources is complete.
     **/
    protected void resourcesDownloaded()
    {
        super.resourcesDownloaded();
        // Must run before the Lollipop branch, which reads the certificate URL from the record
        // that prepareExam picks.
        prepareExam();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // The options page is shown here; its ViewCertificate link later reaches processUrl,
            // which opens the PDF in an external viewer.
            renderCertificateOptions();
        }
        else {
            String cert_url = (String) Utils.getFromMap("Certificate.CertificateURL", certificate);
            new CertificateTask().execute(cert_url);
        }
    }

    /**
     * Scans ExamHistory in order and keeps the first match. External exams are matched on
     * ExternalExamId and others on ActivityId, so an external exam whose id equals courseId wins
     * only if its flag is set.
     */
    private void prepareExam() {
        AsynchronousController.AsyncState s1 = getAsyncState("exam_history");
        JSONObject history = (JSONObject)s1.value;
        JSONArray exams = history.getJSONArray("ExamHistory");
        for (JSONObject dct : exams.toJSONList()) {
            int id;
            if (dct.optBoolean("IsExternalExam")) {
                id = dct.optInt("ExternalExamId");
            }
            else {
                id = dct.optInt("ActivityId");
            }

            if (id == courseId) {
                certificate = dct;
                break;
            }
        }

    }

    private void renderCertificateOptions()
    {
        // get the template
        AsynchronousController.AsyncState s1 = getAsyncState("options");
        String template = (String)s1.value;

        // finally, render the template and display it in the view
        String html = renderTemplate(template, null);
        // The page location is passed as the base URL so that relative links in the rendered
        // template resolve as they would on the server.
        myCmeCertificateView.getHtml().loadDataWithBaseUrl(location, html);
    }

    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();

        // Clearing these lets CertificateTask and the email thread see a null view and skip UI
        // work after a cancel.
        resources = null;
        location = null;
        view = null;
        myCmeCertificateView = null;
    }

    /**
     * Runs in the background: downloads the certificate, saves it, and then opens it externally or
     * renders it. onPostExecute picks the HTML view or the bitmap view.
     */
    private class CertificateTask extends AsyncTask<String, Void, ArrayList<Bitmap>> {

        @Override
        protected ArrayList<Bitmap> doInBackground(String... params) {
            ArrayList<Bitmap> bitmaps = null;
            String cert_url = params[0];
            // A null or empty URL reports a default error, and the task returns null bitmaps.
            if (TextUtils.isEmpty(cert_url)) {
                showInErrorHandler(new CacheResponse(null, null, WebCache.DEFAULT_RESPONSE_ERROR));
            }
            else {
                CacheResponse cert_request = WebCache.getInstance().get(cert_url);
                if (cert_request.getStatusCode() == 200) {
                    // A 200 response carrying JSON instead of PDF bytes means the server sent an
                    // error body, so the certificate_error template is shown. The check is exact
                    // equality, so "application/json; charset=utf-8" would take the PDF path.
                    if (cert_request.getContentType().equals("application/json")) {
                        // Display the template that there was an error getting the URL
                        MyCmeCertificateView v = myCmeCertificateView;
                        if (v != null) {
                            // get the template
                            AsyncState s1 = getAsyncState("certificate_error");
                            String template = (String) s1.value;

                            // finally, render the template and display it in the view
                            String html = renderTemplate(template, null);
                            v.getHtml().loadDataWithBaseUrl(location, html);
                        }
                    }
                    else {
                        try {
                            MyCmeCertificateController.saveCertificate(cert_request.getData());
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                // An external viewer opens the saved file; bitmaps stays null, so
                                // onPostExecute falls back to the HTML view.
                                MyCmeCertificateController.showCertificate();
                            }
                            else {
                                bitmaps = MyCmeCertificateController.prepareCertificateForRender();
                            }
                        }
                        catch (IOException e) {
                            // Report the failure through the error handler
                            Logger.error("Unable to save certificate", e);
                            // The status code is overwritten so that the error handler treats a
                            // 200 whose file could not be written as a failure.
                            cert_request.setErrorStatusCode(WebCache.DEFAULT_RESPONSE_ERROR);
                            showInErrorHandler(cert_request);
                        }
                    }
                }
                else {
                    showInErrorHandler(cert_request);
                }
            }
            // Non-null only when a PDF was saved and rendered on Lollipop or later.
            return bitmaps;
        }

        @Override
        protected void onPostExecute(ArrayList<Bitmap> bitmaps) {
            // Runs on the UI thread; if the view has been released, nothing is shown. Otherwise
            // the indicator is hidden whichever view is chosen.
            if (myCmeCertificateView != null) {
                if (bitmaps != null) {
                    myCmeCertificateView.renderCertificate(bitmaps);
                } else {
                    myCmeCertificateView.showHtmlView();
                }
                myCmeCertificateView.hideIndicator();
            }
        }
    }

    private void renderNavigationBar() {
        // get the template data
        HashMap<String, Object> context = (HashMap<String,Object>)Utils.getFromMap("nav_bar.data", resources);

        String navbarHeight = (String) Utils.getFromMap("nav_bar.height", resources);
        final int height = Utils.dpxString2px(navbarHeight);
        // The height change is put at the front of the UI queue, ahead of any messages already
        // waiting there.
        TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                if(myCmeCertificateView != null) {
                    ViewGroup.LayoutParams navbarLp = myCmeCertificateView.getNavbar().getLayoutParams();
                    navbarLp.height = height;
                    myCmeCertificateView.getNavbar().setLayoutParams(navbarLp);
                }
            }
        });

        // create the data for the back button if necessary
        JSONObject leftButton = new JSONObject("url", "http://troposphere/history/back",
                "style", "back",
                "label", Config.getString(getAddress("lang.label.back")));
        // The back button is always added; its URL is handled like any other link that reaches
        // processUrl.
        context.put("left_button", leftButton);

        // the email button is only offered from Lollipop on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The fragment of this URL is EmailCertificate, which processUrl routes to
            // emailCertificate.
            JSONObject rightButton = new JSONObject("url", "tropo://module/#EmailCertificate",
                    "label", Config.getString(getAddress("lang.label.send_email")));
            context.put("right_button", rightButton);
        }

        // get the template
        AsyncState s = getAsyncState("navbar");
        String template = (String)s.value;

        // finally, render the template and display it in the view
        String html = renderTemplate(template, context);
        myCmeCertificateView.getNavbar().loadDataWithBaseUrl(location, html);
    }

    /**
     * Builds the email URL from a template and sends it as a GET on a new thread. Success or
     * failure is reported through notifications and a dialog, and the indicator shown here is
     * hidden in the finally block. certificate must be non-null here.
     */
    private void emailCertificate() {
        myCmeCertificateView.showIndicator();

        HashMap<String,Object> context = new HashMap<String, Object>();
        context.put("SubscriberId", Utils.getUserId());

        String url = (String) resources.search("email_certificate.url");
        if (certificate.optBoolean("IsExternalExam")) {
            context.put("ExternalExamId", Integer.valueOf(courseId));
        } else {
            context.put("CourseId", Integer.valueOf(courseId));
        }
        // renderTemplate fills the URL template with SubscriberId and with either ExternalExamId
        // or CourseId, chosen by the same IsExternalExam flag that prepareExam uses.
        final String email_url = renderTemplate(url, context);

        new Thread() {
            @Override
            public void run() {
                try {
                    CacheResponse status = WebCache.getInstance().get(email_url);
                    int code = status.getStatusCode();
                    if (code == 200) {
                        emailSuccessful(status);
                    }
                    else {
                        showErrorMessage();
                        // The message key is built from the status code, so 404 looks up
                        // "lang.error.http.404"; a missing entry falls back to
                        // "lang.error.http.other".
                        String error = (String) Config.opt("lang.error.http." + code);
                        if (error == null) {
                            error = Config.getString("lang.error.http.other");
                        }
                        NotificationCenter.postNotification("email_certificate.error", "error_message", error);
                    }
                }
                catch (Exception e) {
                    // Any exception, including a bad cast in emailSuccessful, ends here; it shows
                    // the error dialog but posts no notification.
                    showErrorMessage();
                }
                finally {
                    // The finally block hides the indicator on every outcome, using a local copy
                    // because the field may be cleared by a cancel.
                    MyCmeCertificateView v = myCmeCertificateView;
                    if (v != null) {
                        v.hideIndicator();
                    }
                }
            }
        }.start();
    }

    private void showErrorMessage() {
        showDialog("error");
    }

    private void emailSuccessful(CacheResponse status) {
        HashMap<String, Object> response = Utils.jsonString2map(new String(status.getData()));
        Integer code = (Integer) Utils.getFromMap("MessageCode", response);
        // Only a MessageCode of exactly 0 counts as success; a missing code or any other value
        // posts the server's MessageText as the error.
        if (code!=null && code == 0) {
            String notName = "email_certificate.success";
            NotificationCenter.postNotification(notName);
            showDialog("success");
        }
        else {
            String notName = "email_certificate.error";
            NotificationCenter.postNotification(notName, "error_message", response.get("MessageText"));
            showDialog("error");
        }
    }

    /**
     * Shows nothing when no user license is stored. The label selects the message key, so
     * "success" reads "lang.label.email_success", and {{email_address}} is replaced by the
     * license's address when one is present.
     */
    private void showDialog(String label) {
        final HashMap<String, Object> license = Utils.getUserLicense();
        if (license!=null) {
            String title = Config.getString(getAddress("lang.label.email_certificate"));
            String msg = Config.getString(getAddress("lang.label.email_" + label));
            final String email = (String)license.get("EmailAddress");
            if (email!=null) {
                msg = msg.replace("{{email_address}}", email);
            }

            final String fmsg = msg;
            // Posted to the UI handler because callers such as the email thread run off the main
            // thread.
            TroposphereActivity.handler.post(new Runnable()
            {
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TroposphereActivity.getActivity())
                            .setMessage(fmsg)
                            .setTitle(title)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }
    }

    public void processUrl(String url) {
        String name = Utils.getFragmentWithoutParams(url);

        // The null check is needed because a switch on a null String throws NullPointerException;
        // such URLs go straight to the base class.
        if (name != null) {
            switch (name) {
                case "EmailCertificate":
                    NotificationCenter.postNotification("email_certificate.submit");
                    emailCertificate();
                    return;
                case "ViewCertificate":
                    // The check for a PDF viewer runs on every Android version, even though from
                    // Lollipop on CertificateTask renders the PDF in-app.
                    if (checkPDFSupport()) {
                        myCmeCertificateView.showIndicator();
                        String cert_url = (String) Utils.getFromMap("Certificate.CertificateURL", certificate);
                        new CertificateTask().execute(cert_url);
                    }
                    else {
                        showNoPDFSupport();
                    }
                    return;
            }
        }
        super.processUrl(url);
    }

    private void showNoPDFSupport() {
        String title = Config.getString(getAddress("lang.label.view_certificate"));
        final String msg = Config.getString(getAddress("lang.text.no_pdf_application"));

        TroposphereActivity.handler.post(new Runnable()
        {
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(TroposphereActivity.getActivity())
                        .setMessage(msg)
                        .setTitle(title)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * True when at least one activity can handle ACTION_VIEW for application/pdf under
     * MATCH_DEFAULT_ONLY, the same kind of intent that showCertificate sends.
     */
    public static boolean checkPDFSupport() {
        PackageManager packageManager = TroposphereActivity.getActivity().getPackageManager();
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        testIntent.setType("application/pdf");
        List list = packageManager.
                queryIntentActivities(testIntent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    @SuppressLint("WorldReadableFiles")
    private static void saveCertificate(byte[] pdf) throws IOException {
        // Only an external PDF viewer (used before Lollipop) needs to read the file;
        // from Lollipop on the certificate is rendered in-app and the file stays private.
        int mode = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? Context.MODE_WORLD_READABLE : Context.MODE_PRIVATE;
        // openFileOutput without MODE_APPEND truncates the file, so each save replaces the
        // previous certificate.
        FileOutputStream fos = TroposphereActivity.getActivity().openFileOutput(CERTIFICATE_FILE_NAME, mode);
        fos.write(pdf);
        fos.flush();
        fos.close();
    }

    private static void showCertificate() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        File file = TroposphereActivity.getActivity().getFileStreamPath(CERTIFICATE_FILE_NAME);
        // A file URI is handed to another app, which can read the file only because
        // saveCertificate made it world-readable before Lollipop.
        Uri path = Uri.fromFile(file);
        i.setDataAndType(path, "application/pdf");
        TroposphereActivity.getActivity().startActivity(i);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static ArrayList<Bitmap> prepareCertificateForRender() throws IOException {
        File file = TroposphereActivity.getActivity().getFileStreamPath(CERTIFICATE_FILE_NAME);
        ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer renderer = new PdfRenderer(pfd);
        int count = renderer.getPageCount();
        final ArrayList<Bitmap> bitmaps = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            PdfRenderer.Page page = renderer.openPage(i);
            Bitmap bitmap = Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888);
            // With a null clip and a null transform, the whole page is scaled to fill the bitmap;
            // print mode gives the output quality used for printing.
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
            bitmaps.add(bitmap);
            // PdfRenderer allows only one open page at a time, so each page is closed before the
            // next openPage.
            page.close();
        }
        renderer.close();
        return bitmaps;
    }

}
