/*
 * Runs the modal course screen. Once a jump response passes checkLink, it processes the course
 * resources, restores the saved per-user state from the web cache, adds the course to the user's
 * in-progress list and queues the template downloads; after the downloads it picks a content page
 * and renders it into a freshly swapped HtmlView. Links tapped inside the HTML come back through
 * processUrl, which dispatches on URL fragments to save answers, post tests or polls to the
 * course's postback URL, change page, open popovers, finish the course or claim credits. The
 * shared state map is written back by saveState, and many methods are synchronized and return
 * early once view is null, so background work started before a cancel is dropped.
 */
package com.ralnotor.troposphere.core.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.ralnotor.troposphere.R;
import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.WebCache;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.Controller;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.interfaces.ResourceUpdater;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.Logger;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.utils.VideoClient;
import com.ralnotor.troposphere.views.HtmlView;
import com.ralnotor.troposphere.views.IndicatorContainer;
import com.ralnotor.troposphere.views.ModalLayout;
import com.ralnotor.troposphere.views.PopoverView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONException;
import org.jsonmap.JSONObject;

/**
 * Parameterised with IndicatorContainer so that showIndicator and hideIndicator on the root view
 * cover pages while they are fetched, submitted or rendered.
 */
public class MyCmeCourseController extends AsynchronousController<IndicatorContainer> {
    /**
     * Name of the SharedPreferences file that holds the per-user exam and completion counters,
     * kept apart from the web cache used for course state.
     */
    private static final String MY_CME_COURSE_PREFS = "my_cme_course";
    /**
     * Key inside that preferences file whose value is one JSON object mapping each user id to that
     * user's counters.
     */
    private static final String USER_DATA_PREF = "user_attempts";
    /**
     * Per-course state restored by loadState and persisted by saveState: "answers" maps content id
     * to question id to answer fields, "content" holds "id" and "scroll_position", "progress" is
     * the highest content index reached and "content_length" is the number of contents.
     */
    private HashMap<String, Object> state;
    /**
     * NextUrl of the content last submitted; submitTestFinished either opens course completion
     * when it contains #CourseComplete or parses the trailing number as the next content id.
     */
    private String next_url;
    /**
     * Vertical scroll offset applied once the next non-blank page finishes loading; the load hook
     * in switchHtml resets it to 0 after use.
     */
    private int scroll_pos;
    private String navbarTemplateUrl;
    private String fontTemplateUrl;
    private PopoverView popoverView;
    /**
     * Built by claimCredits(String) from the configured template and reused by the no-argument
     * claimCredits when the profile update succeeds.
     */
    private String claimCreditsUrl;
    /**
     * Id of the content on screen; -2 means take it from saved state and -1 means the course
     * complete page.
     */
    private int content_id;
    private int courseId;
    private String activityTemplateUrl;
    private String testTemplateUrl;
    private String courseCompleteTemplateUrl;
    private String tocTemplateUrl;
    /**
     * Fragment after #Content/<id>/ to jump to on the loaded page; when set it takes precedence
     * over scroll_pos and is cleared after use.
     */
    private String anchor;
    private String incompleteNavbarUrl;
    private String bottomBarTemplateUrl;
    private HtmlView navbarView;
    private HtmlView incompleteProfileView;
    private ModalLayout incompleteProfileLayout;
    private HtmlView incompleteProfileNavbarView;
    private HtmlView bottomBarView;
    private HtmlView htmlView;
    /**
     * Content last rendered by updateContent, kept so renderPostTestError can redraw the same page
     * with an error flag.
     */
    private HashMap<String, Object> last_rendering_content;
    /**
     * Full content being submitted; submitTestFinished merges the server's reply into this map,
     * not into the reduced poll copy that was sent.
     */
    private HashMap<String, Object> current_content;
    /**
     * Stays false until resourcesDownloaded has chosen and rendered a page, so a saveState
     * triggered earlier writes nothing.
     */
    private boolean saveState;
    /**
     * Render context shared by the navbar, font popover and completion templates; it carries the
     * "font" settings and the navbar "Progress".
     */
    private HashMap<String, Object> template_context;

    public MyCmeCourseController(NavigationManager manager) {
        // Passes the content type string this controller handles to AsynchronousController.
        super(manager, "application/x-mycme-course+json");
    }

    @Override
    public void init() throws Exception {
        template_context = new HashMap<String, Object>();
        // saveState is looked up by reflection, so it has to stay public and take no arguments; it
        // runs both when the app goes to the background and when it exits.
        NotificationCenter.addObserver(this, MyCmeCourseController.class.getMethod("saveState"),
                "app.exit_to_background");
        NotificationCenter.addObserver(this, MyCmeCourseController.class.getMethod("saveState"),
                "app.exit");
        // Orientation changes only hide an open popover; see onOrientationChange.
        NotificationCenter.addObserver(this, "app.orientation_changed", "onOrientationChange");
        // Each template URL is resolved once here; handleJump queues a download for each, and
        // renderFromURL later reads them from responseMap by this same URL.
        navbarTemplateUrl = Config.getURL(getAddress("nav_bar.template"));
        incompleteNavbarUrl = Config.getURL(getAddress("incomplete_profile_navbar.template"));
        fontTemplateUrl = Config.getURL(getAddress("font.template"));
        // The bottom bar template is optional and chosen per device type, so it is read with opt
        // and may be null or empty; handleJump queues it only when it is non-empty.
        bottomBarTemplateUrl = (String) Config.opt(getAddress("bottom_bar.template." + Utils.getDeviceType()));
        activityTemplateUrl = Config.getURL(getAddress("activity.template"));
        testTemplateUrl = Config.getURL(getAddress("test.template"));
        courseCompleteTemplateUrl = Config.getURL(getAddress("course_complete.template"));
        tocTemplateUrl = Config.getURL(getAddress("table_of_contents.template"));
    }

    @Override
    protected void createView() {
        // Any previous view is destroyed before inflating, so repeated calls do not leave a second
        // layout attached.
        if (view != null) {
            destroyView(view);
        }
        final LayoutInflater inflater = TroposphereActivity.getActivity().getLayoutInflater();
        this.view = (IndicatorContainer) inflater.inflate(R.layout.course, null);
        view.setBackgroundColor(Color.WHITE);
        navbarView = (HtmlView) view.findViewById(R.id.navbar);
        navbarView.setController(this);
        navbarView.setScrollEnabled(false);
        bottomBarView = (HtmlView) view.findViewById(R.id.bottom_bar_html);
        bottomBarView.setController(this);
        bottomBarView.setScrollEnabled(false);
        // Height of the bottom bar from config, 44 when no value is configured.
        int height = Config.optSize(getAddress("bottom_bar.height"), 44);
        ViewGroup.LayoutParams params = bottomBarView.getLayoutParams();
        params.height = height;
        bottomBarView.setLayoutParams(params);
        incompleteProfileLayout = (ModalLayout) view.findViewById(R.id.incompleteLayout);
        // The incomplete-profile modal covers 90 percent of the width and height; it stays hidden
        // until claimCreditsFinished reports an incomplete profile.
        incompleteProfileLayout.setPercentageHeight(90);
        incompleteProfileLayout.setPercentageWidth(90);
        incompleteProfileView = (HtmlView) view.findViewById(R.id.incompleteHtml);
        incompleteProfileView.setController(this);
        incompleteProfileView.setIndicator(view);
        incompleteProfileView.disableZoom();
        incompleteProfileNavbarView = (HtmlView) view.findViewById(R.id.incompleteNavbarHtml);
        incompleteProfileNavbarView.setController(this);
        incompleteProfileNavbarView.setScrollEnabled(false);
        // The configured navbar height is in dp and is converted to pixels before it is set on the
        // layout params.
        incompleteProfileNavbarView.getLayoutParams().height = Utils.dp2px(
                Config.getInt(getAddress("incomplete_profile_navbar.height")));
        view.requestLayout();
        // The indicator is shown from the start, while the templates and the first content are
        // still being fetched.
        view.showIndicator();

        popoverView = (PopoverView) view.findViewById(R.id.popover);
        // Registers this view as the modal; the #Exit and #FinishExpiredCourse handlers undo this
        // with restoreContent and removeModal.
        manager.getLayoutManager().setModal(view, this, true);
    }

    @Override
    public void destroyResources() {
        // Drops the view references and per-course data; template_context is cleared rather than
        // set to null because loadFontSettings and renderNavigationBar write into it without a
        // null check.
        super.destroyResources();

        navbarView = null;
        incompleteProfileView = null;
        htmlView = null;
        next_url = null;
        last_rendering_content = null;
        current_content = null;
        template_context.clear();
        state = null;

        baseLocation = null;
        htmlView = null;
        navbarView = null;
        incompleteProfileView = null;
        incompleteProfileLayout = null;
        incompleteProfileNavbarView = null;
        bottomBarView = null;
    }

    /**
     * Returns false when checkLink rejects the response; otherwise it prepares state and templates
     * for the course and returns true, leaving rendering to the download callbacks.
     */
    public boolean handleJump(final CacheResponse response) {
        boolean result = true;
        if (!checkLink(response)) {
            result = false;
        } else {
            // Process resources
            String format;
            Utils.processMyCMECourse(resources);
            // courseId must be set before loadState, because courseStateUrl builds the cache key
            // from it.
            courseId = resources.getInt("Id");

            HashMap<String, Object> overview = (HashMap<String, Object>) resources.get("Overview");
            // The publish and expiration times arrive in seconds and are multiplied by 1000 to
            // milliseconds before formatting, stored next to the raw values for the templates.
            overview.put("PublishDateFormatted",
                    Utils.formatDate(((Number) overview.get("PublishDate")).longValue() * 1000));
            overview.put("ExpirationDateFormatted",
                    Utils.formatDate(((Number) overview.get("ExpirationDate")).longValue() * 1000));
            loadState();

            // Add the course to the start of the in-progress list if it is not there yet
            String userId = Utils.getUserId();
            // Falls back to a fixed "anonymous" id so the in-progress list still has a per-user
            // key when nobody is logged in.
            if (userId == null) {
                userId = "anonymous";
            }
            format = "http://localstorage/mycme/user/%s/in_progress";
            String ip_url = String.format(format, userId);
            // updateInProgress receives the stored list body and returns the new body with this
            // course added at the front.
            resourcePut(ip_url, new ResourceUpdater() {
                @Override
                public byte[] updateResource(byte[] body) {
                    return updateInProgress(body);
                }
            });
            // Font settings go into template_context before any template is rendered, since every
            // content render copies the "font" entry from it.
            loadFontSettings();

            // Each template is requested under a short name; getAsyncState("bottom_bar") in
            // updateContent checks by this name whether the optional bottom bar was requested.
            addAsynchronousRequest(navbarTemplateUrl, "navbar");
            addAsynchronousRequest(fontTemplateUrl, "font");
            addAsynchronousRequest(activityTemplateUrl, "activity");
            addAsynchronousRequest(testTemplateUrl, "test");
            addAsynchronousRequest(courseCompleteTemplateUrl, "course_complete");
            addAsynchronousRequest(incompleteNavbarUrl, "incomplete_navbar");
            addAsynchronousRequest(tocTemplateUrl, "toc");
            if (!TextUtils.isEmpty(bottomBarTemplateUrl)) {
                addAsynchronousRequest(bottomBarTemplateUrl, "bottom_bar");
            }

            downloadAdditionalResources();
        }
        return result;
    }

    @Override
    protected synchronized void resourceDownloaded(CacheResponse response) {
        super.resourceDownloaded(response);
        final String url = response.getURL();
        if (url.equals(navbarTemplateUrl)) {
            renderNavigationBar();
        }
    }

    @Override
    protected void resourcesDownloaded() {
        super.resourcesDownloaded();
        // Asks updateContent to restore the saved page (-2), or to go straight to the completion
        // page (-1) when the jump URL carries #CourseComplete.
        content_id = -2;
        if (baseUrl.contains("#CourseComplete")) {
            content_id = -1;
        }
        updateContent();
        // Saving is enabled only after the first page has been chosen, so the state is never
        // written before content.id is filled in.
        saveState = true;
    }

    public synchronized void cancelDownloadingResources() {
        // State is saved before view is set to null, because saveState returns at once when view
        // is null; the null view then makes the synchronized methods and UI runnables that check
        // it stop.
        super.cancelDownloadingResources();
        saveState();
        resources = null;
        view = null;
        navbarView = null;
        htmlView = null;
        incompleteProfileView = null;
        incompleteProfileLayout = null;
        incompleteProfileNavbarView = null;
        popoverView = null;
    }

    /**
     * Builds the cache key from the user id (or "anonymous") and courseId, so each user keeps
     * separate state for each course.
     */
    private String courseStateUrl() {
        return String.format("http://localstorage/mycme/user/%s/course_state/%d.json",
                Utils.getUserId("anonymous"), courseId);
    }

    /**
     * A 200 response restores the saved JSON; any other status starts fresh with empty answers and
     * content maps and content_length set to the number of entries in Contents. A restored state
     * keeps its saved content_length.
     */
    private void loadState() {
        CacheResponse request = WebCache.getInstance().get(courseStateUrl());
        if (request.getStatusCode() == 200) {
            state = Utils.jsonString2map(new String(request.getData()));
        } else {
            state = new HashMap<String, Object>();
            state.put("answers", new HashMap<String, Object>());
            state.put("content", new HashMap<String, Object>());
            state.put("content_length", resources.getJSONArray("Contents").length());
        }
    }

    /**
     * Records one answer from a #SaveAnswer URL into state.answers[content_id][question_id]. Four
     * parameter shapes are accepted: answer_id with answer_text, answer_text alone, a
     * comma-separated answer_ids list, or answer_id alone.
     */
    private synchronized void updateState(String url) {
        if (view == null) return;
        HashMap<String, String> params = Utils.parseParameters(url);
        Object answer_value = null;
        String answer_key = null;
        Object answer_text_value = null;
        String answer_key_second = null;

        // When both are present, answer_id is stored as an Integer only if it is all digits;
        // otherwise answer_value stays null and the entry is cleared below.
        if ((params.get("answer_text") != null) && (params.get("answer_id") != null)) {
            answer_key = "answer_id";
            if (params.get("answer_id").matches("\\d+")) {
                answer_value = Integer.parseInt(params.get("answer_id"));
            }
            answer_text_value = params.get("answer_text");
            answer_key_second = "answer_text";
        } else if (params.get("answer_text") != null) {
            answer_value = params.get("answer_text");
            answer_key = "answer_text";
        } else if (params.get("answer_ids") != null) {
            // For example "3,,7" yields [3, 7] because empty pieces are skipped, while an empty
            // value yields the single piece "" and means clear the selection.
            String arr[] = params.get("answer_ids").split(",");
            if (arr.length == 1 && arr[0].equals("")) {
                answer_value = "";
            } else {
                ArrayList<Integer> v = new ArrayList<Integer>();
                for (String str : arr) {
                    if (str.length() != 0) {
                        v.add(Integer.parseInt(str));
                    }
                }
                answer_value = v;
            }
            answer_key = "answer_ids";
        } else if (params.get("answer_id") != null) {
            answer_value = params.get("answer_id");
            // An empty answer_id stays "" and clears the answer; any other value is parsed to an
            // Integer.
            if (!answer_value.equals("")) {
                answer_value = Integer.parseInt((String) answer_value);
            }
            answer_key = "answer_id";
        }

        // No recognised parameter means nothing is recorded; a recognised key whose value could
        // not be used becomes "" and removes the stored answer.
        if (answer_value == null) {
            if (answer_key == null) {
                return;
            } else {
                answer_value = "";
            }
        }

        String c_id = params.get("content_id");
        String question_id = params.get("question_id");
        HashMap<String, Object> answers = (HashMap<String, Object>) state.get("answers");
        HashMap<String, Object> content_dict = (HashMap<String, Object>) answers.get(c_id);
        // The content and question maps are created on first use, so answers to a content that has
        // never been answered still get a place to live.
        if (content_dict == null) {
            content_dict = new HashMap<String, Object>();
            answers.put(c_id, content_dict);
        }

        HashMap<String, Object> question_dict = (HashMap<String, Object>) content_dict.get(question_id);
        if (question_dict == null) {
            question_dict = new HashMap<String, Object>();
            content_dict.put(question_id, question_dict);
        }
        // An empty value removes the key and, for the id-plus-text shape, the text as well;
        // otherwise any old answer_text is dropped first so that switching from a text answer to a
        // plain id leaves no stale text.
        if (answer_value.equals("")) {
            question_dict.remove(answer_key);
            if (answer_key_second != null) {
                question_dict.remove(answer_key_second);
            }
        } else {
            question_dict.remove("answer_text");
            question_dict.put(answer_key, answer_value);
            if (answer_key_second != null && answer_text_value != null) {
                question_dict.put(answer_key_second, answer_text_value);
            }
        }

    }

    /**
     * Does nothing until the first page has been rendered or after the view is gone. It records
     * the current scroll offset under content.scroll_position, serialises the whole state map as
     * JSON and stores it at courseStateUrl with empty headers.
     */
    public synchronized void saveState() {
        if (view == null || state == null) {
            return;
        }
        if (!saveState) {
            return;
        }
        int scrol_pos = htmlView.getScrollY();
        HashMap<String, Object> content = (HashMap<String, Object>) state.get("content");
        if (content == null) {
            content = new HashMap<String, Object>();
            state.put("content", content);
        }
        content.put("scroll_position", scrol_pos);

        byte[] data;
        try {
            // If serialisation fails the write is skipped and the previous saved state stays as it
            // was.
            data = Utils.map2json(state).toString().getBytes();
        } catch (JSONException e) {
            return;
        }

        WebCache.put(courseStateUrl(), new HashMap(), data);
        saveState = true;
    }

    private void addAnswerState(HashMap<String, Object> content) {
        // Used for rendering, where IsSelected flags are kept as booleans.
        addAnswerState(content, false);
    }

    /**
     * Copies saved answers from state onto the content map before it is rendered or sent. For
     * Material only the Question of each Poll entry is filled; any other type fills every entry of
     * Questions. Saved answers are looked up under "answers.<content Id>" and then by question Id
     * as a string. convertToInts writes IsSelected as 1 or 0, the form used when posting.
     */
    private void addAnswerState(HashMap<String, Object> content, boolean convertToInts) {
        String type = (String) content.get("Type");
        String c_id;
        HashMap<String, Object> answers;
        c_id = String.valueOf(content.get("Id"));
        answers = (HashMap<String, Object>) Utils.getFromMap("answers." + c_id, state);
        if (answers != null) {
            if (type.equals("Material")) {
                ArrayList<HashMap<String, Object>> materials = (ArrayList<HashMap<String, Object>>) content.get("Material");
                for (HashMap<String, Object> material : materials) {
                    if (material.get("Type").equals("Poll")) {
                        HashMap<String, Object> q = (HashMap<String, Object>) material.get("Question");
                        String q_id = q.get("Id").toString();
                        HashMap<String, Object> answer = (HashMap<String, Object>) answers.get(q_id);
                        if (answer != null) {
                            addAnswer(answer, q, convertToInts);
                        }
                    }
                }
            } else {
                ArrayList<HashMap<String, Object>> questions = (ArrayList<HashMap<String, Object>>)
                        content.get("Questions");
                for (HashMap<String, Object> question : questions) {
                    String q_id = question.get("Id").toString();
                    HashMap<String, Object> answer = (HashMap<String, Object>) answers.get(q_id);
                    if (answer != null) {
                        addAnswer(answer, question, convertToInts);
                    }
                }
            }
        }
    }

    /**
     * Posts the current content's answers to PostBackUrl; material_id is null for a test and names
     * the Poll material for a poll.
     */
    private synchronized void submitTest(final Integer material_id) {
        if (view == null) {
            return;
        }
        ArrayList<HashMap<String, Object>> contents = (ArrayList<HashMap<String, Object>>) resources.get("Contents");
        HashMap<String, Object> content = null;
        Integer progress = (Integer) state.get("progress");
        if (progress == null) {
            progress = 0;
        }

        // Looks up the on-screen content by content_id and raises the saved progress when this
        // content's index is beyond it.
        for (HashMap<String, Object> c : contents) {
            content = c;
            if (((Integer) content.get("Id")) == content_id) {
                int index = contents.indexOf(content);
                if (index > progress) {
                    state.put("progress", index);
                }
                break;
            }
        }

        if (content != null) {
            HashMap<String, Object> poll;
            poll = null;
            // For a poll, the matching material is found by Id among the content's Material
            // entries.
            if (content.get("Type").equals("Material") && material_id != null) {
                ArrayList<HashMap<String, Object>> material = (ArrayList<HashMap<String, Object>>) content.get("Material");
                for (HashMap<String, Object> m : material) {
                    Integer mid = (Integer) m.get("Id");
                    if (mid != null) {
                        if (mid == material_id.intValue()) {
                            poll = m;
                            break;
                        }
                    }
                }
                if (poll != null) {
                    // With no saved answer for that poll there is nothing to send, so it returns
                    // before the indicator or any request.
                    HashMap<String, Object> ps = pollState(poll, content);
                    if (ps == null) {
                        return;
                    }
                }
            }



            view.showIndicator();
            // Answers are attached as 1 or 0 flags, the form that goes into the posted JSON.
            addAnswerState(content, true);
            addPollState(content);
            current_content = content;
            // For polls the scroll position is remembered so the re-rendered activity page reopens
            // at the same place.
            if (poll != null) {
                scroll_pos = htmlView.getScrollY();
            }
            htmlView.clearView();
            // A poll posts a reduced copy of the content carrying Id, Type, PollId, PageId and a
            // one-element Questions list holding only the poll's Question, so the full Material
            // content is not sent.
            if (poll != null) {
                Object tmp;
                HashMap<String, Object> subcontent = new HashMap<String, Object>();
                tmp = content.get("Id");
                if (tmp != null) {
                    subcontent.put("Id", tmp);
                }
                tmp = content.get("Type");
                if (tmp != null) {
                    subcontent.put("Type", tmp);
                }
                subcontent.put("Questions", new ArrayList<Object>());
                subcontent.put("PollId", poll.get("Id"));
                tmp = poll.get("PageId");
                if (tmp != null) {
                    subcontent.put("PageId", tmp);
                }
                ArrayList<Object> questions = (ArrayList<Object>) subcontent.get("Questions");
                questions.add(poll.get("Question"));
                content = subcontent;
            }
            Integer tmp;
            // Attempts is one more than current_content's stored count, or 1 when it has none; for
            // example a stored 2 sends 3.
            if ((tmp = (Integer) current_content.get("Attempts")) != null) {
                content.put("Attempts", tmp + 1);
            } else {
                content.put("Attempts", 1);
            }
            // Removes render-only and previous-result fields so they are not posted back with the
            // answers.
            content.remove("font");
            content.remove("UserMessage");
            content.remove("ShowAnswers");
            content.remove("MessageCode");
            content.remove("Percentage");
            content.remove("IsPassed");
            // Taken from the map being sent; for a poll the reduced copy has no NextUrl, so
            // next_url becomes null.
            next_url = (String) content.get("NextUrl");

            // The request body wraps the content with the subscriber id, the course id and a
            // DeviceInfo block drawn from the environment and config.
            final HashMap<String, Object> cmes = new HashMap<String, Object>();
            cmes.put("Content", content);
            cmes.put("SubscriberId", Utils.getUserId(false));
            cmes.put("Id", courseId);

            HashMap<String, Object> deviceInfo = new HashMap<String, Object>();
            deviceInfo.put("Platform", Environment.getInstance().get("platform"));
            deviceInfo.put("IsTablet", Environment.getInstance().get("is_tablet"));
            deviceInfo.put("Model", Environment.getInstance().get("device_model"));
            deviceInfo.put("OsVersion", Environment.getInstance().get("os_version"));
            deviceInfo.put("AppVersion", Environment.getInstance().get("version"));
            deviceInfo.put("Product", Config.getString("shortname"));
            cmes.put("DeviceInfo", deviceInfo);

            final HashMap<String, Object> finalPoll = poll;
            final String test_api_url = (String) resources.get("PostBackUrl");
            // The HTTP request runs on its own thread so the caller, often the one handling the
            // tapped link, is not held while the request runs.
            new Thread() {
                public void run() {
                    Thread.yield();
                    try {
                        HttpURLConnection conn = WebCache.openConnection(new URL(test_api_url));
                        conn.setUseCaches(false);
                        conn.addRequestProperty("Content-Type", "application/json; charset=utf-8");
                        conn.setDoOutput(true);
                        // The JSON body is indented four spaces per level and written as the raw
                        // bytes of that string.
                        String value = Utils.map2json(cmes).toString(4);
                        byte[] data = value.getBytes();
                        OutputStream wr = conn.getOutputStream();
                        wr.write(data);
                        wr.flush();
                        // Only a 200 response is read and handed to submitTestFinished; any other
                        // status, or an I/O or JSON error, falls through to renderPostTestError
                        // for either the poll or the test template.
                        if (conn.getResponseCode() == 200) {
                            InputStream in = conn.getInputStream();
                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            int read;
                            byte[] buffer = new byte[4096];
                            while (true) {
                                read = in.read(buffer);
                                if (read == -1) {
                                    break;
                                }
                                out.write(buffer, 0, read);
                            }
                            data = out.toByteArray();
                            submitTestFinished(data, finalPoll);
                            return;
                        }
                    } catch (IOException | JSONException e) {
                        Logger.error("Unable to submit test", e);

                    }

                    renderPostTestError(finalPoll != null);

                }
            }.start();
        }
    }

    /**
     * Handles the server reply to a submission; the code at Message.MessageCode decides whether
     * the page is redrawn with results, the course moves on, the page is redrawn with errors, or
     * the error page is shown.
     */
    private synchronized void submitTestFinished(byte[] data, HashMap<String, Object> poll) {
        if (view == null) {
            return;
        }
        view.hideIndicator();
        String html;
        JSONObject response_dict = new JSONObject(data);
        Integer message_code = (Integer) Utils.getFromMap("Message.MessageCode", response_dict);
        String type;
        if (message_code != null) {
            type = (String) current_content.get("Type");
            // Codes 0 and 1 count as accepted: Post-Test and Material pages are redrawn with the
            // merged results, and any other content type moves on to next_url.
            if (message_code == 0 || message_code == 1) {
                if (type.equals("Post-Test") || type.equals("Material")) {
                    // The HtmlView is swapped before rendering so the new page loads into a fresh
                    // view.
                    switchHtml();
                    mergeResponse(current_content, response_dict, poll);
                    addPollState(current_content);
                    view.showIndicator();
                    current_content.put("font", template_context.get("font"));
                    String templ;
                    if (type.equals("Post-Test")) {
                        templ = testTemplateUrl;
                    } else {
                        templ = activityTemplateUrl;
                    }
                    html = renderFromURL(templ, current_content);
                    loadData(htmlView, html);
                } else {
                    // A next_url such as ".../#Content/57" gives content id 57 from the text after
                    // the last '/'; the new page then loads on a separate thread.
                    if (next_url.contains("#CourseComplete")) {
                        countCompletedCoursesStats();
                        renderCourseComplete();
                    } else {
                        int n;
                        n = next_url.lastIndexOf('/');
                        content_id = Integer.parseInt(next_url.substring(n + 1));
                        updateContent(true);
                    }
                }
            } else {
                // Any other code redraws the page with the server's error details merged in, using
                // the poll's activity template when a poll was sent.
                switchHtml();
                current_content.put("font", template_context.get("font"));
                mergeResponse(current_content, response_dict, null);
                addAnswerState(current_content);
                if (poll == null) {
                    html = renderFromURL(testTemplateUrl, current_content);
                } else {
                    html = renderFromURL(activityTemplateUrl, current_content);
                }
                loadData(htmlView, html);
            }
        } else {
            // With no message code at all, the generic submission error page is shown.
            current_content.put("font", template_context.get("font"));
            renderPostTestError(poll != null);
        }
    }

    /**
     * Merges a submission reply into content. For a poll, results are copied onto the poll
     * material and into its saved state; otherwise the test-level fields and per-question results
     * are copied.
     */
    private synchronized void mergeResponse(HashMap<String, Object> content, JSONObject response,
                                            HashMap<String, Object> poll) {
        if (view == null) {
            return;
        }
        Object tmp;
        Object error;
        String type;
        if (poll != null) {
            // Marks the poll as taken on the material and, below, in its saved state, so
            // addPollState can restore the results on a later render.
            poll.put("IsTaken", true);
            ArrayList<Object> ans_r = (ArrayList<Object>) Utils.getFromMap("Content.Questions[0].Answers", response);
            Object explanation = Utils.getFromMap("Content.Questions[0].Explanation", response);
            ArrayList<Object> ans = (ArrayList<Object>) Utils.getFromMap("Question.Answers", poll);
            HashMap<String, Object> q = (HashMap<String, Object>) poll.get("Question");

            if (explanation != null) {
                q.put("Explanation", explanation);
            }
            // ps is not null here because submitTest returned before posting when the poll had no
            // saved state.
            HashMap<String, Object> ps = pollState(poll, content);
            ArrayList<Object> perct = new ArrayList<Object>();
            // Reply answers are paired with local answers by position, so the reply is expected to
            // list at least as many answers as the poll.
            for (int i = 0; i < ans.size(); ++i) {
                HashMap<String, Object> a = (HashMap<String, Object>) ans.get(i);
                HashMap<String, Object> a_r = (HashMap<String, Object>) ans_r.get(i);
                Object percentage = a_r.get("Percentage");
                a.put("Percentage", percentage);
                perct.add(percentage);
                if ((tmp = a_r.get("AnswerResponses")) != null) {
                    a.put("AnswerResponses", tmp);
                }
                if ((tmp = a_r.get("IsCorrect")) != null) {
                    a.put("IsCorrect", tmp);
                }
                if ((tmp = a_r.get("IsSelected")) != null) {
                    a.put("IsSelected", tmp);
                }
            }
            ps.put("percentages", perct);
            if (explanation != null) {
                ps.put("Explanation", explanation);
            }
            ps.put("IsTaken", true);
            // Every item after the first required, untaken poll is hidden. For example [Text,
            // required untaken Poll, Text] yields IsHidden false, false, true and HideNextUrl
            // true.
            boolean hidden = false;
            ArrayList<Object> material = (ArrayList<Object>) content.get("Material");
            for (Object item : material) {
                HashMap<String, Object> m = (HashMap<String, Object>) item;
                m.put("IsHidden", hidden);
                Boolean required = (Boolean) Utils.getFromMap("Question.Required", m);
                Boolean taken = (Boolean) m.get("IsTaken");
                if (m.get("Type").equals("Poll") && required != null && required
                        && (taken == null || !taken)) {
                    hidden = true;
                }
            }
            content.put("HideNextUrl", hidden);
        } else {
            // Test-level fields from the reply replace the local ones only when the reply contains
            // them.
            Object attempts = Utils.getFromMap("Content.Attempts", response);
            if (attempts != null) {
                content.put("Attempts", attempts);
            }
            Object user_message = Utils.getFromMap("Content.UserMessage", response);
            if (user_message != null) {
                content.put("UserMessage", user_message);
            }
            Object message = response.get("Message");
            if (message != null) {
                content.put("Message", message);
            }
            Object percentage = Utils.getFromMap("Content.Percentage", response);
            if (percentage != null) {
                content.put("Percentage", percentage);
            }
            Boolean passed = response.searchBoolean("Content.IsPassed");
            if (passed != null) {
                content.put("IsPassed", passed);
            }
            String contentType = response.searchString("Content.Type");
            // Pass or fail counters are updated only for Post-Test replies that include IsPassed.
            if ((passed != null) && ("Post-Test".equals(contentType))) {
                countAttemptStats(passed);
            }
            Object message_code = Utils.getFromMap("Message.MessageCode", response);
            if (message_code != null) {
                content.put("MessageCode", message_code);
            }
            Object showAnswers = Utils.getFromMap("Content.ShowAnswers", response);
            if (showAnswers != null) {
                content.put("ShowAnswers", showAnswers);
            }
            // Reply questions are matched to local questions by position; local questions beyond
            // the reply's length, and null reply entries, are left unchanged.
            ArrayList<HashMap<String, Object>> r_questions = (ArrayList<HashMap<String, Object>>)
                    Utils.getFromMap("Content.Questions", response);
            if (r_questions != null) {
                int i = 0;
                HashMap<String, Object> r_q;
                ArrayList<HashMap<String, Object>> questions = (ArrayList<HashMap<String, Object>>) content.get("Questions");
                if (questions != null) {
                    for (HashMap<String, Object> question : questions) {
                        if (i < r_questions.size()) {
                            r_q = r_questions.get(i);
                            if (r_q == null) {
                                ++i;
                                continue;
                            }
                            Object explanation, correct_answer;

                            error = r_q.get("Error");
                            explanation = r_q.get("Explanation");
                            type = (String) r_q.get("Type");
                            // For select questions in a Post-Test, the question counts as correct
                            // only when every answer's IsCorrect equals its IsSelected. Two
                            // missing values count as equal, and exactly one missing value counts
                            // as a mismatch.
                            if (content.get("Type").equals("Post-Test") && (type.equals("Single Select") || type.equals("Multi Select"))) {

                                ArrayList<HashMap<String, Object>> answers = (ArrayList<HashMap<String, Object>>) r_q.get("Answers");
                                ArrayList<HashMap<String, Object>> qanswers = (ArrayList<HashMap<String, Object>>)
                                        question.get("Answers");
                                question.remove("AnsweredCorrectly");
                                question.remove("AnsweredIncorrectly");

                                if (answers != null) {
                                    boolean correct = true;
                                    int j = 0;

                                    for (HashMap<String, Object> x : answers) {
                                        Object isCorrect = x.get("IsCorrect");
                                        Object isSelected = x.get("IsSelected");
                                        if (isCorrect != null && isSelected != null) {
                                            correct &= isCorrect.equals(isSelected);
                                        } else {
                                            correct &= isCorrect == isSelected;
                                        }

                                        // The IsCorrect and IsSelected flags from the reply are
                                        // copied onto the local answer at the same index when one
                                        // exists.
                                        if (j < qanswers.size()) {
                                            HashMap<String, Object> qa = qanswers.get(j);
                                            if (isCorrect != null) {
                                                qa.put("IsCorrect", isCorrect);
                                            }
                                            if (isSelected != null) {
                                                qa.put("IsSelected", isSelected);
                                            }
                                        }
                                        ++j;
                                    }

                                    if (correct) {
                                        question.put("AnsweredCorrectly", true);
                                    } else {
                                        question.put("AnsweredIncorrectly", true);
                                    }
                                }
                            }

                            correct_answer = r_q.get("CorrectAnswer");
                            // Error is set only when it is non-empty; Explanation and
                            // CorrectAnswer are replaced or removed, so results from an earlier
                            // attempt do not remain.
                            if (error != null && !error.equals("")) {
                                question.put("Error", error);
                            } else {
                                question.remove("Error");
                            }
                            if (explanation != null) {
                                question.put("Explanation", explanation);
                            } else {
                                question.remove("Explanation");
                            }
                            if (correct_answer != null) {
                                question.put("CorrectAnswer", correct_answer);
                            } else {
                                question.remove("CorrectAnswer");
                            }
                        }
                        ++i;
                    }
                }
            }
        }
    }

    /**
     * Redraws the last rendered page with a one-shot flag: the prefix "poll_" or "post_test_" plus
     * "no_internet" when there is no connection, or plus "error" otherwise. Returns early when
     * nothing has been rendered yet.
     */
    private synchronized void renderPostTestError(boolean forPoll) {
        String html;
        String template;
        String errorPrefix;
        if (view == null || last_rendering_content == null) {
            return;
        }
        if (forPoll) {
            errorPrefix = "poll_";
            template = activityTemplateUrl;
        } else {
            errorPrefix = "post_test_";
            template = testTemplateUrl;
        }
        switchHtml();
        view.hideIndicator();
        // Submission wrote IsSelected as 1 or 0 into the shared maps; converting back to booleans
        // lets the template see the same types as on a normal render.
        convertSelectedToBool((ArrayList<HashMap<String, Object>>) last_rendering_content.get("Questions"));
        if (Utils.isInternetAvailable()) {
            // The flag is removed right after rendering so a later render of the same map does not
            // show the error again.
            last_rendering_content.put(errorPrefix + "error", true);
            html = renderFromURL(template, last_rendering_content);
            loadData(htmlView, html);
            last_rendering_content.remove(errorPrefix + "error");
        } else {
            last_rendering_content.put(errorPrefix + "no_internet", true);
            html = renderFromURL(template, last_rendering_content);
            loadData(htmlView, html);
            last_rendering_content.remove(errorPrefix + "no_internet");
        }
    }

    protected void loadData(HtmlView html, String data) {
        // All page HTML is loaded with the controller's baseLocation as its base.
        html.loadDataWithBaseUrl(baseLocation, data);
    }

    /**
     * Chooses the page for content_id, updates progress and the table of contents, and renders it.
     * It is synchronized and sleeps inside switchHtml, so UI-triggered callers run it through
     * updateContent(true).
     */
    private synchronized void updateContent() {
        if (view == null) {
            return;
        }
        // The view swap happens before the empty-contents check, so a fresh view is installed even
        // when nothing is rendered.
        switchHtml();
        JSONArray contents = (JSONArray) Utils.getFromMap("Contents", resources);
        if (contents == null || contents.isEmpty()) {
            return;
        }
        // -1 renders the completion page. -2 restores the saved content.id: a missing or 0 id
        // becomes the first content's Id, a saved -1 renders completion, and any other id also
        // restores the saved scroll position.
        if (content_id == -1) {
            renderCourseComplete();
        } else if (content_id == -2) {
            Integer c_id;
            Integer s_p;
            c_id = (Integer) Utils.getFromMap("content.id", state);
            if (c_id != null) {
                content_id = c_id;
            } else {
                content_id = 0;
            }
            if (content_id == 0) {
                content_id = contents.getJSONObject(0).getInt("Id");
            } else if (content_id == -1) {
                renderCourseComplete();
            } else {
                s_p = (Integer) Utils.getFromMap("content.scroll_position", state);
                if (s_p != null) {
                    scroll_pos = s_p;
                }
            }
        }
        ((HashMap<String, Object>) state.get("content")).put("id", content_id);
        Integer progress = (Integer) state.get("progress");
        if (progress == null) {
            progress = 0;
        }
        int size, index;
        size = contents.size();
        int i;
        JSONObject content = null;
        index = 0;
        // Raises the stored progress to the index of the opened content; for example progress 2
        // and opening index 4 stores 4.
        for (i = 0; i < size; ++i) {
            JSONObject c = contents.getJSONObject(i);
            if (((Integer) c.get("Id")) == content_id) {
                content = c;
                index = contents.indexOf(content);
                if (index > progress) {
                    state.put("progress", index);
                    progress = index;
                }
                break;
            }
        }

        if (content != null) {
            JSONObject progressJSON = updateProgress();
            content.put("Progress", progressJSON);
            ArrayList<HashMap<String, Object>> toc = (ArrayList<HashMap<String, Object>>) Utils.getFromMap("TableOfContents", resources);
            boolean disabled;
            // Table-of-contents entries are matched to contents by index: the current one is
            // Selected and those beyond progress are Disabled. Subsections take their parent's
            // Disabled and are never Selected.
            for (HashMap<String, Object> dict : toc) {
                dict.put("Selected", (toc.indexOf(dict) == index));
                disabled = (toc.indexOf(dict) > progress);
                dict.put("Disabled", disabled);
                ArrayList<HashMap<String, Object>> subsections = (ArrayList<HashMap<String, Object>>)
                        dict.get("SubSections");
                if (subsections != null) {
                    for (HashMap<String, Object> subsection : subsections) {
                        subsection.put("Disabled", disabled);
                        subsection.put("Selected", false);
                    }
                }
            }
            // Marked as completed when the user's exam history contains an ActivityId equal to
            // this course id.
            content.put("IsAlreadyCompleted", isCompleted(courseId));

            String content_type = (String) Utils.getFromMap("Type", content);
            content.put("font", template_context.get("font"));
            String html;
            boolean bottombarVisible = false;
            // Material pages get saved answers and poll results, hide items after the first
            // required untaken poll, and use the activity template.
            if (content_type.equals("Material")) {
                boolean hidden = false;
                addAnswerState(content);
                addPollState(content);
                ArrayList<Object> material = (ArrayList<Object>) content.get("Material");
                for (Object item : material) {
                    HashMap<String, Object> m = (HashMap<String, Object>) item;
                    m.put("IsHidden", hidden);
                    Boolean required = (Boolean) Utils.getFromMap("Question.Required", m);
                    Boolean taken = (Boolean) m.get("IsTaken");
                    if (m.get("Type").equals("Poll") && required != null
                            && required && (taken == null || !taken)) {
                        hidden = true;
                    }
                }
                content.put("HideNextUrl", hidden);
                html = renderFromURL(activityTemplateUrl, content);
                boolean frame = content.optBoolean("ShowFullScreenIframeInApp");
                AsynchronousController.AsyncState asyncState = getAsyncState("bottom_bar");
                // The bottom bar is shown only when the content asks for a full-screen iframe and
                // the bottom bar template was requested in handleJump.
                if (frame && asyncState != null) {
                    String bottomBarHtml = renderFromURL(bottomBarTemplateUrl, content);
                    bottomBarView.loadDataWithBaseUrl(baseLocation, bottomBarHtml);
                    bottombarVisible = true;
                }
            } else {
                // Test pages always render with Attempts set to 0 here; submitTest counts attempts
                // from current_content instead.
                content.put("Attempts", 0);
                addAnswerState(content);
                addPollState(content);
                html = renderFromURL(testTemplateUrl, content);
            }
            // Remembered so that a failed submission can redraw this exact map.
            last_rendering_content = content;
            loadData(htmlView, html);
            final int bottomBarVisibility = bottombarVisible ? View.VISIBLE : View.GONE;
            // The visibility change is posted to the UI thread through the activity handler.
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    bottomBarView.setVisibility(bottomBarVisibility);
                }
            });
        }
    }

    private void updateContent(boolean startNewThread) {
        // A new thread keeps the caller free while updateContent posts the view swap to the UI
        // thread and sleeps waiting for it.
        if (startNewThread) {
            new Thread() {
                public void run() {
                    updateContent();
                }
            }.start();
        } else {
            updateContent();
        }
    }


    private void renderNavigationBar() {
        // Progress comes from Utils for this course and defaults to 0; it is stored in
        // template_context so the navbar template can read it as Progress.Amount.
        Number progress = Utils.getMyCmeCourseProgress(courseId);
        if (progress == null) {
            progress = 0;
        }
        template_context.put("Progress", new JSONObject("Amount", progress));
        String html = renderFromURL(navbarTemplateUrl, template_context);
        loadData(navbarView, html);
    }

    /**
     * Runs on a worker thread started by processUrl. It renders the font template into the shared
     * popover's view, then sizes and shows the popover on the UI thread: 330 by 350 on tablets,
     * 280 by 250 otherwise, anchored at rect.
     */
    private synchronized void renderFontPopover(final SourceRect rect) {
        if (view == null) {
            return;
        }
        final PopoverView fontPopover = popoverView;
        String html = renderFromURL(fontTemplateUrl, template_context);
        HtmlView htmlView = fontPopover.getHtmlView();
        htmlView.setScrollEnabled(false);
        htmlView.setController(this);
        loadData(htmlView, html);
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                if (Utils.isTablet()) {
                    fontPopover.setParameters(330, 350, rect);
                } else {
                    fontPopover.setParameters(280, 250, rect);
                }
                fontPopover.show();
            }
        });
    }

    /**
     * Renders the table of contents from a shallow copy of resources, so the nested "font" map is
     * the one inside resources and the user's font settings are merged into it. The popover is 330
     * by 350 on tablets and 280 by 420 otherwise.
     */
    private synchronized void renderToCPopover(final SourceRect rect) {
        if (view == null) {
            return;
        }
        final PopoverView tocPopover = popoverView;
        HtmlView htmlView = tocPopover.getHtmlView();
        clearData(htmlView, true);
        HashMap<String, Object> context = new HashMap<String, Object>(resources);
        if (context.containsKey("font")) {
            ((HashMap<String, Object>) context.get("font")).putAll((HashMap<String, Object>) template_context.get("font"));
        }
        String html = renderFromURL(tocTemplateUrl, context);
        htmlView.setScrollEnabled(true);
        htmlView.setController(this);
        loadData(htmlView, html);
        TroposphereActivity.handler.post(new Runnable() {
            @Override
            public void run() {
                if (view == null) {
                    return;
                }
                if (Utils.isTablet()) {
                    tocPopover.setParameters(330, 350, rect);
                } else {
                    tocPopover.setParameters(280, 420, rect);
                }
                tocPopover.show();
            }
        });
    }

    /**
     * Enables every table-of-contents entry and selects only the last one, as shown when the
     * course is complete.
     */
    private void turnOnCompleteToc() {
        ArrayList<HashMap<String, Object>> toc = (ArrayList<HashMap<String, Object>>) Utils.getFromMap("TableOfContents", resources);
        for (HashMap<String, Object> dict : toc) {
            dict.put("Selected", false);
            dict.put("Disabled", false);
        }
        HashMap<String, Object> course_complete_toc = toc.get(toc.size() - 1);
        course_complete_toc.put("Selected", true);
    }

    /**
     * Stores content id -1 so reopening the course returns to this page, and sets progress to
     * content_length so the bar reads full; for example content_length 8 gives progress 8 and 100
     * percent. The template context is resources plus template_context.
     */
    private void renderCourseComplete() {
        view.showIndicator();
        turnOnCompleteToc();
        content_id = -1;
        ((HashMap<String, Object>) state.get("content")).put("id", -1);
        state.put("progress", state.get("content_length"));
        updateProgress();
        HashMap<String, Object> context = new HashMap<String, Object>(resources);
        context.putAll(template_context);
        String html = renderFromURL(courseCompleteTemplateUrl, context);
        loadData(htmlView, html);
    }


    /**
     * Percent is 100 times progress over content_length, with a missing or 0 progress treated as
     * 0.5 so the bar never shows empty. For example, length 8 with progress 0 gives 6, and with
     * progress 3 gives 37. Returns null when content_length is missing.
     */
    private JSONObject updateProgress() {
        Number length = (Number) state.get("content_length");
        Integer progress = (Integer) state.get("progress");
        JSONObject progressJSON = null;
        if (length != null) {
            int jsProgress = (int) (100f * (progress != null && progress != 0 ? progress : 0.5f) / length.floatValue());
            progressJSON = new JSONObject("Amount", jsProgress);
            final String js = String.format("javascript:setCourseProgress(%d)", jsProgress);
            // The navbar is updated by script 100 ms later on the UI thread; the null check covers
            // a navbar released in the meantime.
            TroposphereActivity.handler.postDelayed(new Runnable() {
                public void run() {
                    if (navbarView != null) {
                        navbarView.loadUrl(js);
                    }
                }
            }, 100);
        }
        return progressJSON;
    }

    /**
     * Merges the user's stored font settings into template_context, or the defaults size 3 and
     * non-serif when nothing is stored.
     */
    private void loadFontSettings() {
        String url = String.format("http://localstorage/mycme/user/%s/font", Utils.getUserId("anonymous"));
        CacheResponse request = WebCache.getInstance().get(url);
        if (request.getStatusCode() == 200) {
            template_context.putAll(Utils.jsonString2map(new String(request.getData())));
        } else {
            template_context.putAll(Utils.jsonString2map(
                    "{\"font\": {\"size\": 3, \"is_serif\": false}}"));
        }
    }

    /**
     * Turns the #SetFont URL parameters into the font map. Only is_serif becomes a Boolean; other
     * values such as size stay strings. The settings are saved, reloaded into template_context and
     * applied to the open page by script without re-rendering; for example size=4&is_serif=true
     * runs SetFont(4, true).
     */
    private void changeFont(String url) {
        HashMap<String, String> f = Utils.parseParameters(url);
        if (f != null && !f.isEmpty()) {
            HashMap<String, Object> font = new HashMap<String, Object>(f);
            font.put("is_serif", Boolean.parseBoolean(f.get("is_serif")));
            String s = String.format("http://localstorage/mycme/user/%s/font",
                    Utils.getUserId("anonymous"));
            byte[] data;
            HashMap<String, Object> settings = new HashMap<String, Object>();
            settings.put("font", font);
            try {
                data = Utils.map2json(settings).toString().getBytes();
            } catch (JSONException e) {
                Logger.error("Bad settings", e);
                return;
            }
            WebCache.getInstance();
            WebCache.put(s, new HashMap(), data);
            loadFontSettings();
            String js_signature = "javascript:SetFont(" + font.get("size") + ", " +
                    font.get("is_serif") + ");";
            htmlView.loadUrl(js_signature);
        }
    }

    /**
     * Fragments are tested with contains in a fixed order, so a URL carrying several of them takes
     * the first matching branch. #SetFont is handled before the popover is hidden, which keeps the
     * font popover open while the user changes fonts.
     */
    public void processUrl(String url) {
        System.gc();
        if (url.contains("#SetFont")) {
            changeFont(url);
        } else {
            if (hasPopover()) {
                popoverView.hide();
            }
            if (url.contains("#SubmitTest")) {
                // Posts a notification before a test submission, as the #Content and
                // #CourseComplete branches do on navigation.
                NotificationCenter.postNotification("google_ads.load");
                submitTest(null);
            } else if (url.contains("#SubmitPoll")) {
                // The poll's material id is the number after the last '/' in the URL.
                int mid = Integer.parseInt(url.substring(url.lastIndexOf('/') + 1));
                submitTest(mid);
            } else if (url.contains("#Exit")) {
                saveState();
                manager.getLayoutManager().restoreContent();
                manager.getLayoutManager().removeModal();
            } else if (url.contains("#Content/")) {
                // For example "#Content/12/sec3" gives content 12 and anchor "sec3"; without a
                // trailing part the anchor is null.
                final Matcher matcher = Pattern.compile(".*?#Content/(\\d+?)(/.*)?").matcher(url);
                if (matcher.matches()) {
                    int cid = Integer.parseInt(matcher.group(1));
                    anchor = matcher.group(2) != null ? matcher.group(2).substring(1) : null;
                    if (cid != content_id) {
                        content_id = cid;
                        htmlView.clearView();
                        view.showIndicator();
                        NotificationCenter.postNotification("google_ads.load");
                        updateContent(true);
                    } else if (anchor != null) {
                        // On the same page the hash is first reset to empty so that assigning the
                        // same anchor again still makes the browser jump to it.
                        htmlView.loadUrl("javascript:window.location.hash=''");
                        htmlView.loadUrl("javascript:window.location.hash='" + escapeJsString(anchor) + "'");
                    }
                }
            } else if (url.contains("#Font")) {
                // The source rect is parsed here from the link, and the popover is rendered on a
                // worker thread.
                final SourceRect rect = new SourceRect(url);
                new Thread() {
                    public void run() {
                        renderFontPopover(rect);
                    }
                }.start();
            } else if (url.contains("#TableOfContents")) {
                final SourceRect rect = new SourceRect(url);
                new Thread() {
                    public void run() {
                        renderToCPopover(rect);
                    }
                }.start();
            } else if (url.contains("#CourseComplete")) {
                NotificationCenter.postNotification("google_ads.load");
                new Thread() {
                    public void run() {
                        renderCourseComplete();
                    }
                }.start();
                saveState();
            } else if (url.contains("#SaveAnswer")) {
                updateState(url);
            } else if (url.contains("#ClaimCredits")) {
                claimCredits(url);
            } else if (url.contains("#SuccessfulProfileUpdate")) {
                // After a successful profile update the modal is hidden and the claim is retried
                // with the claimCreditsUrl built earlier.
                incompleteProfileLayout.setVisibility(View.GONE);
                claimCredits();
            } else if (url.contains("#CloseIncompleteProfile")) {
                incompleteProfileLayout.setVisibility(View.GONE);
            } else if (url.contains("#FinishExpiredCourse")) {
                // An expired course is saved, taken off the in-progress list and the modal is
                // closed.
                saveState();
                removeFromList();
                manager.getLayoutManager().restoreContent();
                manager.getLayoutManager().removeModal();
            }
        }
    }

    /**
     * Fills the configured save_credits_url template with the course id, the encoded credits
     * value, the subscriber id and the accreditation id from the link, then starts the claim.
     */
    private synchronized void claimCredits(String curl) {
        if (view == null) {
            return;
        }
        view.showIndicator();
        HashMap<String, String> params = Utils.parseParameters(curl);
        HashMap<String, Object> context = new HashMap<String, Object>();
        context.put("CourseId", courseId);
        context.put("Credits", Utils.encode(params.get("credits")));
        context.put("SubscriberId", Utils.getUserId());
        context.put("ActivityAccreditationId", params.get("activity_accrediting_id"));
        claimCreditsUrl = renderTemplate(Config.getString(getAddress("save_credits_url")), context);
        claimCredits();
    }

    /**
     * Fetches claimCreditsUrl on a worker thread; a non-error response removes the course from the
     * in-progress list before the result is handled.
     */
    private void claimCredits() {
        new Thread() {
            public void run() {
                final CacheResponse response = WebCache.getInstance().get(claimCreditsUrl);
                if (!Controller.isErrorResponse(response)) {
                    removeFromList();
                    claimCreditsFinished(response);
                } else {
                    claimCreditsFailed(response);
                }
            }
        }.start();
    }

    /**
     * When the reply says the profile is incomplete, the profile modal is shown with its own
     * navbar and the page at InCompleteProfileURL. Otherwise the modal is closed and the
     * configured exam history URL, if any, is opened.
     */
    private synchronized void claimCreditsFinished(final CacheResponse response) {
        if (view == null) {
            return;
        }
        HashMap<String, Object> responseMap = Utils.jsonString2map(new String(response.getData()));
        Boolean isComplete = (Boolean) responseMap.get("IsCompleteProfile");
        if (isComplete != null && !isComplete) {
            // Posted at the front of the queue; blockJump below holds navigation until this
            // runnable has shown the layout and called releaseJump.
            TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    View v = incompleteProfileLayout;
                    if (v != null) {
                        incompleteProfileNavbarView.clearView();
                        incompleteProfileView.clearView();
                        v.setVisibility(View.VISIBLE);
                    }
                    releaseJump();
                }
            });
            blockJump();
            HashMap<String, Object> dct = new HashMap<String, Object>();
            dct.put("title", Config.getString(getAddress("lang.label.required_information")));
            HashMap<String, Object> leftButton = new HashMap<String, Object>();
            leftButton.put("url", "tropo://module/#CloseIncompleteProfile");
            leftButton.put("label", Config.getString(getAddress("lang.label.cancel")));
            dct.put("left_button", leftButton);

            String navbarHtml = renderFromURL(incompleteNavbarUrl, dct);
            HtmlView htmlView = incompleteProfileNavbarView;
            loadData(baseLocation, htmlView, navbarHtml);
            String url = (String) responseMap.get("InCompleteProfileURL");
            CacheResponse incompleteProfileResponse = WebCache.getInstance().get(url);
            if (incompleteProfileResponse.getStatusCode() == 200) {
                String responseData = new String(incompleteProfileResponse.getData());
                // The profile page is loaded with its own URL passed in place of baseLocation.
                loadData(url, incompleteProfileView, responseData);
            }
        } else {
            TroposphereActivity.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (view == null) {
                        return;
                    }
                    manager.getLayoutManager().restoreContent();
                    manager.getLayoutManager().removeModal();
                    String url = Config.getURL(getAddress("my_account_exam_history_url"));
                    if (url != null) {
                        url = Utils.realUrl(url, baseLocation);
                        manager.handleUrl(url);
                    }
                }
            });
        }
    }

    /**
     * Turns Integer IsSelected flags into booleans, nonzero meaning selected; values that are
     * already booleans are left as they are.
     */
    private void convertSelectedToBool(ArrayList<HashMap<String, Object>> questions) {
        if (questions != null) {
            for (HashMap<String, Object> map : questions) {
                ArrayList<HashMap<String, Object>> answers = (ArrayList<HashMap<String, Object>>) map.get("Answers");
                if (answers != null) {
                    for (HashMap<String, Object> answer : answers) {
                        Object isSelected = answer.get("IsSelected");
                        if (isSelected instanceof Integer) {
                            answer.put("IsSelected", ((Integer) isSelected) != 0);
                        }
                    }
                }
            }
        }
    }

    private void claimCreditsFailed(CacheResponse request) {
        view.hideIndicator();
        String html = getErrorString(request);
        loadData(htmlView, html);
    }

    private void removeFromList() {
        String userId = Utils.getUserId("anonymous");
        String ip_url = String.format("http://localstorage/mycme/user/%s/in_progress", userId);
        resourcePut(ip_url, new ResourceUpdater() {
            @Override
            public byte[] updateResource(byte[] body) {
                return removeFromInProgress(body);
            }
        });

    }

    /**
     * Treats a missing body as an empty list, removes the first entry whose Id equals courseId and
     * returns the serialised list.
     */
    private byte[] removeFromInProgress(byte[] body) {
        JSONArray lst;
        if (body == null) {
            lst = new JSONArray();
        } else {
            String str = new String(body);
            lst = new JSONArray(str);
        }

        for (JSONObject item : lst.toJSONList()) {
            int id = item.getInt("Id");
            if (id == courseId) {
                lst.remove(item);
                break;
            }
        }

        return lst.toString().getBytes();
    }

    /**
     * Returns null when the stored body does not parse or already lists this course. Otherwise the
     * course resources are inserted at the front, so the most recently opened course comes first.
     */
    public byte[] updateInProgress(byte[] body) {
        ArrayList<Object> lst;
        if (body == null) {
            lst = new ArrayList<Object>();
        } else {
            String str = new String(body);
            try {
                lst = new JSONArray(str);
            } catch (JSONException e) {
                return null;
            }
        }

        for (Object item : lst) {
            int id = (Integer) ((HashMap<String, Object>) item).get("Id");
            if (id == courseId) {
                return null;
            }
        }

        lst.add(0, resources);
        byte[] body_new;
        try {
            body_new = Utils.list2json(lst).toString().getBytes();
        } catch (JSONException e) {
            body_new = null;
        }
        return body_new;
    }

    /**
     * Looks up the downloaded template by its URL in responseMap, so the template must have been
     * fetched before it is rendered.
     */
    private String renderFromURL(String url, HashMap<String, Object> dct) {
        Logger.logf("mycme", "progress %s -> %s: ", url, dct.get("Progress"));
        CacheResponse response = responseMap.get(url);
        String template = response.getStringValue();

        return renderTemplate(template, dct);
    }

    /**
     * Returns false with no user license or an empty exam history; otherwise true only when some
     * entry's ActivityId equals id.
     */
    private static boolean isCompleted(int id) {
        ArrayList<HashMap<String, Object>> history;
        int activityId;
        HashMap<String, Object> userData = Utils.getUserLicense();
        if (userData == null) {
            return false;
        }
        history = (ArrayList<HashMap<String, Object>>) userData.get("ExamHistory");
        if (history != null && !history.isEmpty()) {
            for(HashMap<String, Object> dct : history) {
                activityId = (Integer) dct.get("ActivityId");
                if (activityId == id) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Returns the saved answer map for the poll's question under this content, or null when the
     * content has no saved answers.
     */
    private HashMap<String, Object> pollState(HashMap<String, Object> poll, HashMap<String, Object> content) {
        HashMap<String, Object> answers = 
            (HashMap<String, Object>)Utils.getFromMap("answers." + content.get("Id"), state);
        if (answers == null) {
            return null;
        } else {
            String question_id = Utils.getFromMap("Question.Id", poll).toString();
            return (HashMap<String, Object>)answers.get(question_id);
        }
    }

    /**
     * For each Poll material with saved state, IsTaken is copied back. When a taken poll also has
     * a saved explanation, the explanation and the per-answer percentages are restored, paired by
     * index up to the shorter list.
     */
    private void addPollState(HashMap<String, Object> content) {
        if (((String)content.get("Type")).equals("Material")) {
            ArrayList<HashMap<String, Object>> material = (ArrayList<HashMap<String, Object>>) content.get("Material");
            for (HashMap<String, Object> mat: material) {
                if (mat.get("Type").equals("Poll")) {
                    HashMap<String, Object> ps = pollState(mat, content);
                    if (ps != null) {
                        Boolean is_taken = (Boolean)ps.get("IsTaken");
                        mat.put("IsTaken", is_taken);
                        if (is_taken != null && is_taken == true) {
                            ArrayList<HashMap<String, Object>> qa = (ArrayList<HashMap<String, Object>>)
                                Utils.getFromMap("Question.Answers", mat);
                            ArrayList<HashMap<String, Object>> pa = (ArrayList<HashMap<String, Object>>)
                                    ps.get("percentages");
                            Object explanation = ps.get("Explanation");
                            if (explanation != null) {
                                ((HashMap<String, Object>) mat.get("Question")).put("Explanation", explanation);
                                for (int i = 0; i < qa.size() && i < pa.size(); ++i) {
                                    HashMap<String, Object> answer = qa.get(i);
                                    answer.put("Percentage", pa.get(i));
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Marks saved answers on the question model. Single Select flags the answer whose Id equals
     * answer_id and gives it the decoded AnswerText. Multi Select flags each answer whose Id is in
     * answer_ids and sets no flags when none are saved. Textbox sets the decoded AnswerText on the
     * question, and other types are left alone.
     */
    private void addAnswer(HashMap<String, Object> answer, HashMap<String, Object> question, boolean convertBoolToInt) {
        ArrayList<Object> answers;
        String answer_text, type;
        Integer answerId, radioId;
        type = (String) question.get("Type");
        switch (type) {
            case "Single Select":
                answers = (ArrayList<Object>) question.get("Answers");
                if (answers != null) {
                    for (Object item : answers) {
                        HashMap<String, Object> radio = (HashMap<String, Object>) item;
                        radioId = (Integer) radio.get("Id");
                        answerId = (Integer) answer.get("answer_id");
                        boolean selected = false;
                        if (radioId != null && answerId != null) {
                            selected = (radioId == answerId.intValue());
                        }
                        if (convertBoolToInt) {
                            radio.put("IsSelected", selected ? 1 : 0);
                        } else {
                            radio.put("IsSelected", selected);
                        }
                        if (selected) {
                            answer_text = (String) answer.get("answer_text");
                            if (answer_text != null) {
                                answer_text = Utils.decode(answer_text);
                                radio.put("AnswerText", answer_text);
                            }
                        }
                    }
                }
                break;
            case "Multi Select":
                answers = (ArrayList<Object>) question.get("Answers");
                for (Object item : answers) {
                    HashMap<String, Object> checkbox = (HashMap<String, Object>) item;
                    boolean checked = false;
                    ArrayList<Integer> answerIds = (ArrayList<Integer>) answer.get("answer_ids");
                    if (answerIds != null) {

                        for (Integer aid : answerIds) {
                            if (aid.intValue() == ((Integer) checkbox.get("Id")).intValue()) {
                                checked = true;
                                break;
                            }
                        }
                        if (convertBoolToInt) {
                            checkbox.put("IsSelected", checked ? 1 : 0);
                        } else {
                            checkbox.put("IsSelected", checked);
                        }
                    } else {
                        break;
                    }
                }
                break;
            case "Textbox":
                answer_text = (String) answer.get("answer_text");
                if (answer_text != null) {
                    answer_text = Utils.decode(answer_text);
                    question.put("AnswerText", answer_text);
                }
                break;
        }
    }

    private static String escapeJsString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Builds a new HtmlView on the UI thread, adds it to the parent layout and removes the old
     * one, destroying the old view 100 ms later. blockJump holds navigation until the runnable has
     * added the new view and called releaseJump.
     */
    private void switchHtml() {
        TroposphereActivity.handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                HtmlView old = htmlView;
                htmlView = new HtmlView(TroposphereActivity.getActivity());
                htmlView.setLayerType(View.LAYER_TYPE_NONE);
                htmlView.disableZoom();
                htmlView.setController(MyCmeCourseController.this);
                htmlView.setHasIndicator(true);
                htmlView.setIndicator(view);
                htmlView.setWebChromeClient(new VideoClient(){
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        super.onProgressChanged(view, newProgress);
                        // Waits for a full, non-blank load, so the blank page from clearView does
                        // not use up the pending anchor or scroll offset; then, 50 ms later, it
                        // applies one of them and resets both.
                        if (newProgress == 100 && !((HtmlView)view).isBlank()) {
                            TroposphereActivity.handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    HtmlView v = htmlView;
                                    if (v != null) {
                                        if (anchor != null) {
                                            v.loadUrl("javascript:window.location.hash=''");
                                            v.loadUrl("javascript:window.location.hash='" + escapeJsString(anchor) + "'");
                                        } else {
                                            v.scrollTo(0, scroll_pos);
                                        }
                                        anchor = null;
                                        scroll_pos = 0;
                                    }
                                }
                            }, 50);
                        }
                    }
                });
                LinearLayout layout = (LinearLayout) view.findViewById(R.id.parent);
                layout.addView(htmlView);
                releaseJump();
                if (old != null) {
                    layout.removeView(old);
                    TroposphereActivity.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            old.destroy();
                        }
                    }, 100);
                }
            }
        });
        blockJump();
        try {
            // Give the UI thread time to swap in the new view
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts passed/failed exams for current subscriber
     * @param success {@code true} if exam was passed
     */
    private void countAttemptStats(boolean success) {
        // Counters default to 0 when missing. Only the counter for this outcome is incremented,
        // but both totals are posted; for example 2 passed and 1 failed followed by a pass posts 3
        // and 1.
        String userId = Utils.getUserId("anonymous");
        JSONObject userData = getUserPreferences(userId);
        int passedExamsCount = userData.optInt("exams_passed");
        int failedExamsCount = userData.optInt("exams_failed");
        if (success) {
            passedExamsCount++;
            userData.put("exams_passed", passedExamsCount);
        } else {
            failedExamsCount++;
            userData.put("exams_failed", failedExamsCount);
        }
        NotificationCenter.postNotification("mycme_course.exam_attempt",
                "passed_exams_count", passedExamsCount,
                "failed_exams_count", failedExamsCount);
        saveUserPreferences(userId, userData);
    }

    /**
     * Counts completed courses for current subscriber
     */
    private void countCompletedCoursesStats() {
        // Increments the completed-courses counter, posts the new total with the completion
        // notification and stores it.
        String userId = Utils.getUserId("anonymous");
        JSONObject userData = getUserPreferences(userId);
        int coursesCompleted = userData.optInt("courses_completed") + 1;
        userData.put("courses_completed", coursesCompleted);
        NotificationCenter.postNotification("mycme_course.completed",
                "passed_exams_count", coursesCompleted);
        saveUserPreferences(userId, userData);
    }

    /**
     * Reads the whole per-user JSON object from preferences and returns this user's entry, or
     * fresh zeroed counters when the user has none yet.
     */
    private JSONObject getUserPreferences(String userId) {
        JSONObject data = new JSONObject(prefs().getString(USER_DATA_PREF, "{}"));
        JSONObject userData = data.optJSONObject(userId);
        if (userData == null) {
            userData = new JSONObject("exams_passed", 0, "exams_failed", 0, "courses_completed", 0);
        }
        return userData;
    }

    /**
     * Re-reads the stored object and replaces only this user's entry, so other users' counters are
     * kept; apply writes in the background.
     */
    private void saveUserPreferences(String userId, JSONObject userData) {
        SharedPreferences preferences = prefs();
        JSONObject data = new JSONObject(prefs().getString(USER_DATA_PREF, "{}"));
        data.put(userId, userData);
        preferences.edit().putString(USER_DATA_PREF, data.toString()).apply();
    }

    private SharedPreferences prefs() {
        return TroposphereActivity.getActivity().getSharedPreferences(MY_CME_COURSE_PREFS, Context.MODE_PRIVATE);
    }

    public void onOrientationChange() {
        // An open popover is hidden when the orientation changes, since it was placed using a rect
        // taken from the link before the change.
        if (hasPopover()) {
            popoverView.hide();
        }
    }

    private boolean hasPopover() {
        return popoverView != null && popoverView.isShowing();
    }

    /**
     * Anchor rectangle for popovers, read from the link's source_rect parameter as a JSON array
     * [x, y, width, height] in dp and converted to pixels; for example [10, 20, 30, 40] gives each
     * value scaled by dp2px. When the parameter is missing every field stays 0.
     */
    public static class SourceRect {
        public int x;
        public int y;
        public int width;
        public int height;

        public SourceRect(String url) {
            String param = Utils.decodeParamFromUrl(url, "source_rect");
            if (!TextUtils.isEmpty(param)) {
                JSONArray array = new JSONArray(param);
                x = Utils.dp2px(array.getInt(0));
                y = Utils.dp2px(array.getInt(1));
                width = Utils.dp2px(array.getInt(2));
                height = Utils.dp2px(array.getInt(3));
            }
        }
    }
}
