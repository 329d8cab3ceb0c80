/*
 * Runs a modal form for submitting a certificate with an optional photo. On a jump it creates a
 * temp file for the camera and fetches four templates (navbar, form, provider list, credit type);
 * the form is rendered once they arrive. Actions in the web views come back as URL fragments to
 * processUrl, which updates the shared formState JSON and then re-renders or switches sub-views. A
 * picked or captured photo returns through onActivityResult, where ScaleTask writes a downscaled
 * JPEG for the thumbnail. HttpMultipartPost then posts formState as JSON plus that image and
 * counts successful uploads in shared preferences.
 */
package com.ralnotor.troposphere.core.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ActivityResultHandler;
import com.ralnotor.troposphere.interfaces.BackHandler;
import com.ralnotor.troposphere.io.ProgressMultiPartEntity;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.html.Html;
import com.ralnotor.troposphere.views.MyCmeBankView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http_android.Header;
import org.apache.http_android.client.config.RequestConfig;
import org.apache.http_android.client.methods.CloseableHttpResponse;
import org.apache.http_android.client.methods.HttpPost;
import org.apache.http_android.entity.ContentType;
import org.apache.http_android.entity.mime.content.InputStreamBody;
import org.apache.http_android.entity.mime.content.StringBody;
import org.apache.http_android.impl.client.CloseableHttpClient;
import org.apache.http_android.impl.client.HttpClients;
import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

/**
 * Handles the results for both photo request codes and, while the modal is open, hardware back
 * presses.
 */
public class MyCmeBankController extends AsynchronousController<MyCmeBankView> implements ActivityResultHandler, BackHandler{

    /**
     * Holds the form fields such as credit_type, credit_type_id, provider_name, completion_date
     * and the thumbnail path. Each render puts it into resources as "form_state", and a URL that
     * carries form_state replaces it outright.
     */
    private JSONObject formState;

    /**
     * These request codes are registered in init, and getInputStream compares resultRequestCode
     * against them to choose the image source.
     */
    private static final int RC_TAKE_PHOTO = 102;
    private static final int RC_SELECT_PHOTO = 101;

    /**
     * These are the part names of the multipart upload: "meta" carries the JSON form state and
     * "file" carries the scaled JPEG.
     */
    private static final String PARAM_NAME_META = "meta";
    private static final String PARAM_NAME_FILE = "file";

    /**
     * The camera writes into this file through EXTRA_OUTPUT. It is created anew on every
     * handleJump and deleted by clearResults.
     */
    private String originalPhotoPath;
    /**
     * Output of scaleImage; while null the form shows no thumbnail and the upload sends no file
     * part.
     */
    private String scaledPhotoPath;
    /**
     * This value and resultIntent are kept from onActivityResult so that ScaleTask can reopen the
     * chosen image later. clearResults resets them to -1 and null.
     */
    private int resultRequestCode;

    private Intent resultIntent;

    /**
     * Target edge length in pixels for scaleImage at percent 1.0, read from edit.max_size.
     */
    private int maxSize;
    /**
     * Appended to the thumbnail URL as iC so the web view loads a new image even though the file
     * path pattern repeats; it goes up after every scale attempt.
     */
    private int imageCounter;

    private String sendWsUrl;
    /**
     * Set on every activity result and checked in onStart before the session upload count is
     * reset.
     */
    private boolean blockSessionReset;

    /**
     * The session count is reset in onStart, while the total is loaded from preferences in init
     * and saved after each successful upload.
     */
    private int uploadedThisSession;
    private int uploadedTotal;

    /**
     * The preferences file "bank" holds the total under the key "uploaded". PREFERENCE_NAME also
     * serves as the log tag.
     */
    private static final String PREFERENCE_VALUE = "uploaded";
    private static final String PREFERENCE_NAME = "bank";

    public MyCmeBankController(NavigationManager manager) {
        super(manager, "application/x-troposphere-snapcertificate+json");
    }

    @Override
    protected void createView() {
        // Shows the view as a modal with adjust-resize, so the soft keyboard shrinks the dialog
        // instead of covering the form inputs.
        view = new MyCmeBankView(TroposphereActivity.getActivity(), this);
        manager.getLayoutManager().setModal(view, this, true);
        Dialog dialog = manager.getLayoutManager().getModalDialog();
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        imageCounter = 0;
    }

    @Override
    protected void init() throws Exception {
        // Reads the send URL and max size from config and registers this controller for both photo
        // request codes. onStart is wired by name to the app launch notifications, and the stored
        // upload total is loaded.
        sendWsUrl = Config.getURL(getAddress("send_ws"));
        maxSize = Config.getInt(getAddress("edit.max_size"));
        formState = new JSONObject();
        TroposphereActivity.getActivity().addActivityResultHandler(RC_TAKE_PHOTO, this);
        TroposphereActivity.getActivity().addActivityResultHandler(RC_SELECT_PHOTO, this);
        NotificationCenter.addObserver(this, "app.launch", "onStart");
        NotificationCenter.addObserver(this, "app.launch_from_background", "onStart");
        uploadedTotal = getUploadedCertificateCount();

    }

    @Override
    public boolean handleJump(CacheResponse response) {
        if (!checkLink(response)) {
            return false;
        }

        // Clearing scaledPhotoPath starts each form without a thumbnail. An IOException from file
        // creation is logged and rethrown as IllegalStateException.
        try {
            scaledPhotoPath = null;
            originalPhotoPath = createImageFile(".jpg");
        } catch (IOException e) {
            Logger.error("image", e, PREFERENCE_NAME);
            throw new IllegalStateException("Unable to create image file.");
        }

        // Routes back presses to backPressed while the modal is showing.
        TroposphereActivity.getActivity().setModalBackHandler(this);
        resources = response.getResources();
        // The keys "navbar", "form", "provider" and "credit_type" are the same keys the render
        // methods later pass to getAsyncState. Each template URL is resolved against the response
        // URL.
        String url = (String) resources.search("navbar.template_url");
        addAsynchronousRequest(Utils.realUrl(url, response.getURL()), "navbar");
        url = (String) resources.search("form.template_url");
        addAsynchronousRequest(Utils.realUrl(url, response.getURL()), "form");
        url = (String) resources.search("recent_providers.template_url");
        addAsynchronousRequest(Utils.realUrl(url, response.getURL()), "provider");
        url = (String) resources.search("credit_type.template_url");
        addAsynchronousRequest(Utils.realUrl(url, response.getURL()), "credit_type");
        downloadAdditionalResources();
        return true;
    }

    @Override
    protected void resourcesDownloaded() {
        // Renders the form once all asynchronous templates have been downloaded.
        super.resourcesDownloaded();
        renderFormView();
    }

    private void renderFormView() {
        AsyncState state = getAsyncState("form");
        String template = (String) state.value;

        if (scaledPhotoPath == null) {
            formState.remove("snap_certificate_thumb_path");
        } else {
            formState.put("snap_certificate_thumb_path", "file://" + scaledPhotoPath + "?iC=" + imageCounter);
        }
        resources.put("form_state", formState);
        String html = renderTemplate(template, resources);
        // The response URL serves as the base URL so relative links and assets in the template
        // resolve.
        view.getFormHtml().loadDataWithBaseUrl(state.response.getURL(), html);
    }

    private void renderProviderView() {
        AsyncState providerNavbarState = getAsyncState("navbar");
        String backLabel = Config.opt(getAddress("lang.label.back"), "");
        String navbarLabel = Config.opt(getAddress("lang.label.provider"), "");

        JSONObject navbarParams = new JSONObject("left_button",
                new JSONObject("url", "tropo://module/#Back",
                "label", backLabel),
                "title", navbarLabel);

        String providerNavbarHtml = renderTemplate((String)providerNavbarState.value, navbarParams);

        // Refreshes form_state so the provider template sees the current selection.
        resources.put("form_state", formState);
        AsyncState providerState = getAsyncState("provider");
        String providerHtml = renderTemplate((String) providerState.value, resources);

        view.getProviderNavbar().loadDataWithBaseUrl(providerNavbarState.response.getURL(), providerNavbarHtml);
        view.getProviderHtml().loadDataWithBaseUrl(providerState.response.getURL(), providerHtml);
    }

    private void renderCreditTypeView() {
        AsyncState creditTypeState = getAsyncState("credit_type");
        String creditTypeHtml = (String) creditTypeState.value;

        resources.put("form_state", formState);

        String html = renderTemplate(creditTypeHtml, resources);
        view.getCreditTypeHtml().loadDataWithBaseUrl(creditTypeState.response.getURL(), html);
    }

    @Override
    public void processUrl(String url) {
        // A URL without a fragment goes to the default handling. Otherwise the fragment names the
        // action, and the query carries type, name, id and form_state.
        String urlFragment = Utils.getFragmentWithoutParams(url);
        if (TextUtils.isEmpty(urlFragment)) {
            super.processUrl(url);
        } else {
            Logger.log(url, PREFERENCE_NAME);
            HashMap<String, String> params = Utils.parseParameters(url);
            String type = Utils.decode(params.get("type"));
            String name = Utils.decode(params.get("name"));

            // When the page sends form_state, it replaces the whole formState before the action
            // runs, so fields missing from it are dropped.
            String encodedState = params.get("form_state");
            if (!TextUtils.isEmpty(encodedState)) {
                encodedState = Utils.decode(encodedState);
                formState = new JSONObject(encodedState);
            }

            switch (urlFragment) {
                // Back applies any type or name passed along, re-renders the form and pops the
                // current sub-view.
                case "Back":
                    if (!TextUtils.isEmpty(type)) {
                        formState.put("credit_type", type);
                    }
                    if (!TextUtils.isEmpty(name)) {
                        formState.put("provider_name", Utils.decode(name));
                    }
                    renderFormView();
                    view.goBack();
                    break;
                case "AddPhoto":
                    showPhotoOptionDialog();
                    break;
                case "Provider":
                    renderProviderView();
                    view.showProviderView();
                    break;
                case "CreditType":
                    renderCreditTypeView();
                    view.showCreditTypeView();
                    break;
                // Nothing happens unless type is present. The id is stored as a string and parsed
                // to an integer only at upload time.
                case "SelectCreditType":
                    if (!TextUtils.isEmpty(type)) {
                        formState.put("credit_type", type);
                        formState.put("credit_type_id", Utils.decode(params.get("id")));
                        renderFormView();
                        view.goBack();
                    }
                    break;
                case "SelectProvider":
                    if (!TextUtils.isEmpty(name)) {
                        setProvider(name);
                    }
                    break;
                // Appends the name to the persisted provider list without checking for duplicates,
                // then re-renders the provider view so it shows up. A fragment not listed in this
                // switch does nothing.
                case "SaveProvider":
                    String providerName = params.get("name");
                    if (!TextUtils.isEmpty(providerName)) {
                        providerName = Utils.decode(providerName);
                        Environment environment = Environment.getInstance();
                        JSONArray providers = environment.search("persist.mycme_bank_providers", new JSONArray());
                        providers.add(providerName);
                        environment.persist(new JSONObject("mycme_bank_providers", providers).toString());
                        renderProviderView();
                    }
                    break;
                // Each SendCertificate starts a new upload task with its own progress dialog.
                case "SendCertificate":
                    new HttpMultipartPost().execute();
                    break;
                // Closes the modal and posts the same cancel notification that backPressed posts
                // on its last step.
                case "Cancel":
                    manager.getLayoutManager().removeModal();
                    NotificationCenter.postNotification("bank.form_canceled");
                    break;
            }
        }
    }

    /**
     * Parses completion_date as yyyy-MM-dd at midnight, in GMT when forceUtc is set and in the
     * default zone otherwise. An empty or unparseable value falls back to the current time.
     */
    private long getCompletionDate(boolean forceUtc) {
        String dateString = formState.optString("completion_date");
        if (!TextUtils.isEmpty(dateString)) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            if (forceUtc) {
                format.setTimeZone(TimeZone.getTimeZone("GMT"));
            }
            try {
                return format.parse(dateString).getTime();
            } catch (ParseException e) {
                // Fall back to the current time
            }
        }
        return System.currentTimeMillis();
    }

    private void showPhotoOptionDialog() {
        TroposphereActivity activity = TroposphereActivity.getActivity();
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        // Both intents are checked before anything is offered: when both resolve a chooser dialog
        // appears, when only one resolves it starts directly, and when neither does nothing
        // happens.
        boolean hasGalleryApp = pickIntent.resolveActivity(activity.getPackageManager()) != null;
        boolean canTakePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).resolveActivity(activity.getPackageManager()) != null;

        if (canTakePhoto && hasGalleryApp) {
            AlertDialog.Builder builder = new AlertDialog.Builder(TroposphereActivity.getActivity());
            builder.setPositiveButton(Config.getString(getAddress("lang.label.take_photo")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dispatchTakePictureIntent();
                }
            }).setNeutralButton(Config.getString(getAddress("lang.label.choose_from_library")), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dispatchSelectPictureIntent();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (canTakePhoto) {
            dispatchTakePictureIntent();
        } else if (hasGalleryApp){
            dispatchSelectPictureIntent();
        }
    }

    private void dispatchSelectPictureIntent() {
        TroposphereActivity activity = TroposphereActivity.getActivity();
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setType("image/*");
        // The resolve check is repeated because this method is also called from the dialog button.
        if (pickIntent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivityForResult(pickIntent, RC_SELECT_PHOTO);
        }
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        TroposphereActivity activity = TroposphereActivity.getActivity();
        // Needs the file created in handleJump; when originalPhotoPath is null the camera is not
        // launched.
        if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null && originalPhotoPath != null) {
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(originalPhotoPath)));
            activity.startActivityForResult(takePictureIntent, RC_TAKE_PHOTO);
        }
    }

    @SuppressWarnings("SameParameterValue")
	private String createImageFile(String extension) throws IOException {
        // Names the file JPEG_<timestamp>_ plus digits added by createTempFile, so calls in the
        // same second still get distinct files. If the public Pictures directory does not exist,
        // the database directory is used instead.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir = new File(Utils.getDatabaseDir());
            if (!storageDir.exists() && !storageDir.mkdirs() ) {
                throw new IOException("Unable to create image file.");
            }
        }
        File image = File.createTempFile(imageFileName, extension, storageDir);
        return image.getAbsolutePath();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Set even when the result is cancelled. A cancelled or failed result leaves the previous
        // photo and thumbnail in place.
        blockSessionReset = true;
        if (resultCode == Activity.RESULT_OK) {
            resultIntent = data;
            resultRequestCode = requestCode;
            new ScaleTask().execute();
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
	public void addProvider(String providerName) {
        if (!TextUtils.isEmpty(providerName)) {
            Environment environment = Environment.getInstance();
            JSONArray providers = environment.search("persist.mycme_bank_providers", new JSONArray());
            providers.add(providerName);
            environment.persist(new JSONObject("mycme_bank_providers", providers).toString());
        }
        setProvider(providerName);
    }

    /**
     * Stores the provider, re-renders the form and pops the provider sub-view.
     */
    public void setProvider(String providerName) {
        formState.put("provider_name", providerName);
        renderFormView();
        view.goBack();
    }

    @Override
    public void backPressed() {
        if (view == null) {
            manager.backPressed();
        } else if (view.canGoBack()) {
            view.goBack();
        } else {
            NotificationCenter.postNotification("bank.form_canceled");
            manager.getLayoutManager().removeModal();
        }
    }

    /**
     * Works in two decodes: first only the bounds, then the pixels with a sample size, then an
     * optional exact resize and a JPEG save at quality 80. Example: maxSize 1024 and percent 0.5
     * give a 512 target; a 4000x3000 photo gives scaleFactor max(7.81, 5.86) = 7.81, inSampleSize
     * 7 and output 512x384. An Exception is only logged, while an OutOfMemoryError is not caught
     * here and reaches ScaleTask.
     */
    private void scaleImage(float percent) {
        float targetW = maxSize * percent;
        float targetH = maxSize * percent;
        InputStream inputStream;
        try {
            // Deletes the previous scaled file so that retakes do not pile up temp files.
            if (scaledPhotoPath != null) {
                new File(scaledPhotoPath).delete();
            }
            scaledPhotoPath = createImageFile("_scaled.jpg");
            inputStream = getInputStream();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            bmOptions.inJustDecodeBounds = true;
            // The bounds-only decode consumes the stream, so it is closed and a fresh stream is
            // opened for the real decode.
            BitmapFactory.decodeStream(inputStream, null, bmOptions);
            inputStream.close();

            int photoW = bmOptions.outWidth;
            int photoH = bmOptions.outHeight;
            Logger.log(String.format("CurrentSize: %dx%d", photoW, photoH), PREFERENCE_NAME);
            float scaleFactor = Math.max(photoW / targetW, photoH / targetH);
            bmOptions.inJustDecodeBounds = false;
            bmOptions.inSampleSize = (int) scaleFactor;
            bmOptions.inPurgeable = true;
            inputStream = getInputStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, bmOptions);
            // When the condition holds, the sampled bitmap is resized to exactly photo size
            // divided by scaleFactor.
            if (targetH < photoW) {
                Logger.log(String.format("Scaling to: %dx%d", (int)(photoW / scaleFactor), (int)(photoH / scaleFactor)), PREFERENCE_NAME);
                bitmap = Bitmap.createScaledBitmap(bitmap, (int) (photoW / scaleFactor),
                        (int) (photoH / scaleFactor), true);
            }
            FileOutputStream out = new FileOutputStream(scaledPhotoPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            inputStream.close();
        } catch (Exception e) {
            Logger.error("Problems", e, PREFERENCE_NAME);
        }
    }

    /**
     * Returns null when no photo has been scaled, and the upload then leaves out the file part.
     */
    private InputStream getScaledImageInputStream() throws FileNotFoundException {
        return scaledPhotoPath == null ? null : new FileInputStream(scaledPhotoPath);
    }

    /**
     * A gallery result is read through the content URI in resultIntent and a camera result from
     * originalPhotoPath. Any other code, such as the -1 set by clearResults, returns null.
     */
    private InputStream getInputStream() throws FileNotFoundException {
        InputStream inputStream = null;
        if (resultRequestCode == RC_SELECT_PHOTO) {
            ContentResolver resolver = TroposphereActivity.getActivity().getContentResolver();
            Uri uri = resultIntent.getData();

            inputStream = resolver.openInputStream(uri);
        } else if (resultRequestCode == RC_TAKE_PHOTO) {
            inputStream = new FileInputStream(originalPhotoPath);
        }
        return inputStream;
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        clearResults();
        formState.clear();
        view = null;
        view = null;
    }

    /**
     * File deletion runs on a separate thread, and both path fields are set to null inside that
     * thread only after the files are deleted.
     */
    private void clearResults() {
        if (originalPhotoPath != null) {
            new Thread() {
                @Override
                public void run() {
                    new File(originalPhotoPath).delete();
                    if (scaledPhotoPath != null) {
                        new File(scaledPhotoPath).delete();
                    }
                    scaledPhotoPath = null;
                    originalPhotoPath = null;
                }
            }.start();
        }
        // The request code and intent are reset right away on the calling thread.
        resultRequestCode = -1;
        resultIntent = null;
    }

    private class ScaleTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean oom = true;
            // Tries 100%, 75% and then 50% of maxSize, moving to the next size on
            // OutOfMemoryError. It returns true only when all three fail.
            float scaleFactor[] = {1.0f, 0.75f, 0.5f};
            for (float f : scaleFactor) {
                try {
                    scaleImage(f);
                    oom = false;
                    break;
                } catch (OutOfMemoryError e) {
                    // Retry with the next smaller scale
                }
            }
            // The counter goes up even when every attempt failed, and the form is re-rendered only
            // on success.
            imageCounter++;
            if (!oom)
                renderFormView();
            return oom;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A true result means every scale attempt ran out of memory, so an alert is shown.
            if (result) {
                new AlertDialog.Builder(TroposphereActivity.getActivity()).setTitle("Out of memory").setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();

            }
        }
    }

    private int getUploadedCertificateCount() {
        return TroposphereActivity.getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(PREFERENCE_VALUE, 0);
    }

    /**
     * Raises both counters and saves the total; apply writes asynchronously.
     */
    private void increaseUploadedCount() {
        uploadedThisSession++;
        uploadedTotal++;
        SharedPreferences preferences = TroposphereActivity.getActivity().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        preferences.edit().putInt(PREFERENCE_VALUE, uploadedTotal).apply();
    }

    @SuppressWarnings({"UnusedDeclaration"})
	public void onStart() {
        if (!blockSessionReset) {
            blockSessionReset = false;
            uploadedThisSession = 0;
        }
    }

    /**
     * Shows a non-cancelable progress dialog and posts the form. The task returns null on success,
     * or otherwise a message for the user.
     */
    private class HttpMultipartPost extends AsyncTask<Void, Integer, String> {
        private AlertDialog dialog;
        private ProgressBar bar;
        private HttpPost httpPost;
        /**
         * Used as the percentage denominator: the meta string's character count plus the image
         * stream's available() bytes.
         */
        long totalSize;

        @Override
        protected void onPreExecute() {
            Context context = TroposphereActivity.getActivity();
            View dialogView = LayoutInflater.from(context).inflate(R.layout.mycme_bank_progress_dialog, null);

            bar = (ProgressBar)dialogView.findViewById(R.id.progress);
            bar.setMax(100);
            bar.setProgress(0);

            TextView label = (TextView) dialogView.findViewById(R.id.progress_label);
            label.setText(Config.getString(getAddress("lang.label.progress_info")));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            builder.setView(dialogView)
                    .setCancelable(false);

            dialog = builder.create();
            dialog.show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Aborting the post stops the blocking execute in doInBackground.
            httpPost.abort();
            dialog.dismiss();
        }

        @Override
        protected String doInBackground(Void... params) {
            CloseableHttpClient httpClient = HttpClients.createDefault();
            httpPost = new HttpPost(sendWsUrl);
            // The same 60-second limit applies to the connection request, the connect and the
            // socket read.
            int timeout = 60000;
            RequestConfig config = RequestConfig.custom()
                    .setConnectionRequestTimeout(timeout)
                    .setConnectTimeout(timeout)
                    .setSocketTimeout(timeout)
                    .build();
            httpPost.setConfig(config);
            int responseCode = WebCache.DEFAULT_RESPONSE_ERROR;
            String errorMessage = null;
            try {
                ProgressMultiPartEntity entity = new ProgressMultiPartEntity(new ProgressMultiPartEntity.ProgressListener() {
                    @Override
                    public void transferred(long num) {
                        // Example: with totalSize 200000 and 50000 bytes transferred, the bar
                        // shows 25.
                        publishProgress((int) ((num / (float) totalSize) * 100));
                    }
                });
                // The posted state adds the subscriber id, drops the local thumbnail path, and
                // sends credit_type_id as an integer and completion_date in seconds.
                JSONObject state = new JSONObject(formState);
                state.put("subscriber_id", Utils.getUserId(false));
                state.remove("snap_certificate_thumb_path");
                // If credit_type_id is missing or not numeric, an exception goes to the outer
                // catch and the user gets a config error message.
                int creditType = Integer.parseInt(formState.getString("credit_type_id"));
                state.put("credit_type_id", creditType);
                // Completion date in GMT seconds, shifted by 12 hours.
                long completionDate = 43200L + getCompletionDate(true) / 1000;
                // Example: a completion date of 86400000 ms becomes 86400 seconds plus 43200, that
                // is 129600.
                state.put("completion_date", completionDate);
                String meta = state.toString();
                totalSize = meta.length();
                InputStream imageInputStream = getScaledImageInputStream();
                if (imageInputStream != null) {
                    entity.addPart(PARAM_NAME_FILE,
                            new InputStreamBody(imageInputStream, ContentType.create("image/jpeg"), PARAM_NAME_FILE));
                    totalSize += imageInputStream.available();
                }
                if (Utils.isLoggingEnabled()) {
                    Logger.log(String.format("Size: %d, body: %s", totalSize, meta), PREFERENCE_NAME);
                }
                // The meta part is added after the optional file part.
                entity.addPart(PARAM_NAME_META, new StringBody(meta, ContentType.APPLICATION_JSON));

                httpPost.setEntity(entity);
                CloseableHttpResponse response = httpClient.execute(httpPost);
                responseCode = response.getStatusLine().getStatusCode();

                if (Utils.isLoggingEnabled()) {
                    Logger.log(String.format("StatusCode: %d", responseCode), PREFERENCE_NAME);
                }

                // Only status 201 counts as success. It fills the bar, updates the counts, posts
                // the first-upload notification when the total reaches 1, and then always posts
                // the counts.
                if (responseCode == 201) {
                    publishProgress(100);
                    increaseUploadedCount();
                    if (uploadedTotal == 1) {
                        NotificationCenter.postNotification("bank.first_certificate_uploaded");
                    }
                    NotificationCenter.postNotification("bank.certificate_uploaded", "certificates_uploaded_over_time",
                            uploadedTotal, "certificates_uploaded_this_session", uploadedThisSession);
                    return null;
                }

                // For other statuses the body is read and logged, but it is used as the user
                // message only when Content-Type is exactly text/plain.
                String message = null;
                try {
                    byte[] buffer = Utils.readDataFromStream(response.getEntity().getContent());
                    message = new String(buffer);
                    if (Utils.isLoggingEnabled()) {
                        Logger.log(String.format("Error: %s", message), PREFERENCE_NAME);
                    }
                } catch (Exception e) {
                    Logger.error("", e, PREFERENCE_NAME);
                }
                Header contentType = response.getFirstHeader("Content-Type");
                if (contentType != null && contentType.getValue().equals("text/plain")) {
                    errorMessage = message;
                }
            } catch (Exception e) {
                // Any exception without internet access sets code 450; otherwise the default error
                // code stays. Either way the message comes from the config lookup below.
                if (!Utils.isInternetAvailable())  {
                    responseCode = 450;
                }
            }

            // Looks up lang.error.http.<code> and falls back to lang.error.http.other. Example: a
            // 404 without a text/plain body uses "lang.error.http.404" if it is configured.
            if (errorMessage == null) {
                errorMessage = (String) Config.opt("lang.error.http." + responseCode);
                if (errorMessage == null) {
                    errorMessage = Config.getString("lang.error.http.other");
                }
            }
            return errorMessage;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            bar.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String value) {
            dialog.dismiss();
            Context context = TroposphereActivity.getActivity();
            if (value == null) {
                manager.getLayoutManager().showHudMessage(null,
                        Config.getString(getAddress("lang.label.send_success")));
                manager.getLayoutManager().removeModal();
                NotificationCenter.postNotification("haymarket.reload_account_data");

            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage(Html.fromHtml(value))
                        .setPositiveButton(Config.getString(getAddress("lang.label.try_again")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new HttpMultipartPost().execute();
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(Config.getString(getAddress("lang.label.cancel")), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setCancelable(false)
                        .create()
                        .show();
            }
        }
    }
}
