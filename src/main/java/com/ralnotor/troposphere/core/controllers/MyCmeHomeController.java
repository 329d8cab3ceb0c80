/*
 * Builds a course home screen from several downloads. Opening it queues requests for a navbar
 * template, featured courses, all courses, a page template and, if a goal and user id exist, exam
 * history; once all finish it fills a navbar view and a main HTML view. Login state picks the page
 * context, so signed-in users get a rotator drawn from saved, bookmarked, purchased and latest
 * courses. A shared id list, cleared before each render, keeps a course from appearing twice, so
 * the rotator, built first, claims courses first. Login and registration notifications trigger a
 * refetch.
 */
package com.ralnotor.troposphere.core.controllers;

import com.ralnotor.troposphere.TroposphereActivity;
import com.ralnotor.troposphere.cache.CacheResponse;
import com.ralnotor.troposphere.cache.Localstorage;
import com.ralnotor.troposphere.core.AsynchronousController;
import com.ralnotor.troposphere.core.NavigationManager;
import com.ralnotor.troposphere.utils.Config;
import com.ralnotor.troposphere.utils.Environment;
import com.ralnotor.troposphere.utils.NotificationCenter;
import com.ralnotor.troposphere.utils.Utils;
import com.ralnotor.troposphere.views.BasicHtmlLayout;
import com.ralnotor.troposphere.views.HtmlView;

import java.util.ArrayList;
import java.util.List;

import org.jsonmap.JSONArray;
import org.jsonmap.JSONObject;

public class MyCmeHomeController extends AsynchronousController<BasicHtmlLayout> {
    private HtmlView htmlView;
    private HtmlView navbarView;

    private String rotatorFeaturedItem;
    private String listsFeatured;
    private String listsRecommended;
    private String rotatorRecentItem;
    private String rotatorPurchasedItem;
    private String listLatestHeading;
    private String rotatorLatestItem;
    private String rotatorBookmarkedItem;

    /**
     * Ids claimed by items already placed on the page; it must be non-null before any checkUsedIds
     * call, which only happens during rendering.
     */
    private ArrayList<Integer> usedIds;

    public MyCmeHomeController(final NavigationManager navManager) {
        super(navManager, "application/x-mycmehome+json");
    }

    @Override
    public void init() throws Exception {
        // Observers are registered by method name, so onLogin and onAppLaunch must keep these
        // names; login and registration both route to onLogin.
        NotificationCenter.addObserver(this, "haymarket.login", "onLogin");
        NotificationCenter.addObserver(this, "haymarket.registration", "onLogin");
        NotificationCenter.addObserver(this, "app.launch", "onAppLaunch");

        // Labels for rotator items and list headings are read once here from configuration, so
        // later config changes apply only after init runs again.
        rotatorBookmarkedItem = Config.getString(getAddress("lang.rotator.bookmarked_item"));
        rotatorLatestItem = Config.getString(getAddress("lang.rotator.latest_item"));
        listLatestHeading = Config.getString(getAddress("lang.lists.latest"));
        rotatorFeaturedItem = Config.getString(getAddress("lang.rotator.featured_item"));
        rotatorRecentItem = Config.getString(getAddress("lang.rotator.recent_item"));
        rotatorPurchasedItem = Config.getString(getAddress("lang.rotator.purchased_item"));
        listsFeatured = Config.getString(getAddress("lang.lists.featured"));
        listsRecommended = Config.getString(getAddress("lang.lists.recommended"));
    }

    @Override
    protected void createView() {
        view = new BasicHtmlLayout(TroposphereActivity.getActivity(), this);
        htmlView = view.getHtmlView();
        navbarView = view.getNavbarView();

        String navbarHeight = resources.search("nav_bar.height", null);
        view.setNavbarHeight(navbarHeight);
    }

    @Override
    public boolean handleJump(final CacheResponse response) {
        boolean result = false;
        // Nothing is fetched or shown unless checkLink accepts the response; otherwise false
        // reports the jump as not handled.
        if (checkLink(response)) {
            getResources();
            manager.getLayoutManager().setMainView(view);
            result = true;
        }
        return result;
    }

    private void getResources() {
        // Each request is tagged with a key that resourcesDownloaded reads back through
        // getAsyncState, so a tag renamed here must be renamed there too.
        String navbarTemplateUrl = (resources.search("nav_bar.template_url", null));
        navbarTemplateUrl = Utils.realUrl(navbarTemplateUrl, baseUrl);
        addAsynchronousRequest(navbarTemplateUrl, "navbar");

        String featured = resources.getString("featured_courses_url");
        featured = renderTemplate(featured, new JSONObject("country_code", Utils.getUserCountryCode()));
        featured = Utils.realUrl(featured, baseUrl);
        addAsynchronousRequest(featured, "featured");

        String courses = resources.getString("courses_url");
        courses = Utils.realUrl(courses, baseUrl);
        addAsynchronousRequest(courses, "courses");
        
        String template = resources.getString("template_url");
        template = Utils.realUrl(template, baseUrl);
        addAsynchronousRequest(template, "template");
        
        // Exam history is requested only when goal settings exist and a user id is known;
        // otherwise no exam_history state exists and progress is left out of the page.
        JSONObject goalSettings = (JSONObject) Environment.getInstance().search("persist.mycme_goal");
        String userId = Utils.getUserId(true);
        if (goalSettings != null && userId != null) {
            String exam_history = resources.getString("exam_history_url");
            exam_history = renderTemplate(exam_history, new JSONObject("user_id", userId));
            exam_history = Utils.realUrl(exam_history, baseUrl);
            addAsynchronousRequest(exam_history, "exam_history"); 
        }
        
        downloadAdditionalResources();
    }

    @Override
    protected synchronized void resourcesDownloaded() {
        super.resourcesDownloaded();

        AsyncState state = getAsyncState("featured");
        // Both course lists are unwrapped from their CMEs arrays and passed through the same
        // processing before any context is built.
        JSONArray featured_courses = ((JSONObject) state.value).getJSONArray("CMEs");
        
        JSONArray all_courses = ((JSONObject) getAsyncState("courses").value).getJSONArray("CMEs");
        JSONArray featured = Utils.processMyCMECoursesList(featured_courses, true);
        JSONArray courses = Utils.processMyCMECoursesList(all_courses, true);
        
        // The id list is rebuilt on each render so a refetch after login starts with no courses
        // claimed; it must be set before either context builder runs.
        usedIds = new ArrayList<Integer>();

        JSONObject context;
        if (Environment.getInstance().optBoolean("is_logged_in")) {
            context = getRenderingContextForUser(courses, featured);
        } else {
            context = getRenderingContext(courses, featured);
        }

        // This state is null when exam history was never requested, which skips the progress
        // block; a null progress result also adds nothing.
        state = getAsyncState("exam_history");
        if (state != null) {
            JSONArray exam_history = ((JSONObject) state.value).optJSONArray("ExamHistory");
            JSONObject my_progress = Utils.getMyCmeGoalProgress(exam_history); 
            if (my_progress != null) {
                context.put("MyProgress", my_progress);
            }
        }

        renderNavigationBar();

        String template = (String) getAsyncState("template").value;
        String html = renderTemplate(template, context);
        
        htmlView.loadDataWithBaseUrl(baseUrl, html);
    }

    private JSONObject getRenderingContext(JSONArray courses, JSONArray featured) {
        JSONObject context = new JSONObject();

        JSONArray rotatorItems = getRotatorItems(featured);
        context.put("Rotator", new JSONObject("Items", rotatorItems));
        
        JSONArray lists = new JSONArray();
        context.put("ScrollingLists", lists);
        // Both anonymous lists draw from the full course list with the same limit, but because
        // limitList skips claimed ids the second list holds the next unused courses rather than
        // repeats.
        lists.add(new JSONObject("Heading", listLatestHeading, "Items", limitList(courses, "featured_limit")));
        lists.add(new JSONObject("Items", limitList(courses, "featured_limit")));

        return context;
    }

    private JSONObject getRenderingContextForUser(JSONArray courses, JSONArray featured) {
        JSONObject context = new JSONObject();

        JSONArray rotatorItems = getRotatorItemsForUser(courses, featured);
        context.put("Rotator", new JSONObject("Items", rotatorItems));

        JSONArray lists = new JSONArray();
        context.put("ScrollingLists", lists);
        
        // Built after the rotator, so it holds only featured courses the rotator left unclaimed.
        lists.add(new JSONObject("Heading", listsFeatured, "Items", limitList(featured, "featured_limit")));
        List<?> recommended_items = getUserRecommendedItems(courses);
        // With no recommendations, another pass over featured courses picks up those still
        // unclaimed; the list is added only when that pass finds any, so no empty section is
        // rendered.
        if (recommended_items.isEmpty()) {
            List<?> featured_items = limitList(featured, "featured_limit");
            if (featured_items.size() > 0) {
                lists.add(new JSONObject("Heading", listsFeatured, "Items", featured_items));
            }
        } else {
            lists.add(new JSONObject("Heading", listsRecommended, "Items", recommended_items));
        }

        return context;
    }

    /**
     * Walks the list in order, keeping and claiming items whose id is unclaimed until the limit
     * from resources is reached; for example, limit 3 and ids 5, 7, 5, 9, 11 with 7 already
     * claimed gives 5, 9, 11.
     */
    private List<?> limitList(List<?> list, String resKey) {
        int limit = resources.getInt(resKey);
        JSONArray out = new JSONArray();

        for (int i = 0; i < list.size() && out.size() < limit; i++) {
            JSONObject course = (JSONObject) list.get(i);
            if (!checkUsedIds(course)) {
                out.add(course);
            }
        }

        return out;
    }

    private void renderNavigationBar() {
        String template = (String) getAsyncState("navbar").value;
        JSONObject context = resources.search("nav_bar.data", null);
        String html = renderTemplate(template, context);
        navbarView.loadDataWithBaseUrl(baseUrl, html);
    }

    /**
     * The label is written into the featured objects themselves rather than into copies.
     */
    private JSONArray getRotatorItems(JSONArray featured) {
        JSONArray result = new JSONArray();
        Integer limit = resources.getInt("rotator_limit");
        for (JSONObject overview : featured.toJSONList()) {
            if (result.size() >= limit) {
                break;
            }   
            if (!checkUsedIds(overview)) {
                overview.put("Label", rotatorFeaturedItem);
                result.add(overview);
            }
        }
        
        return result;
    }

    /**
     * Fills up to rotator_limit slots in a fixed priority: locally saved in-progress courses, then
     * bookmarked ones, then purchased activities from the login data, then the latest courses;
     * each source is visited only while slots remain.
     */
    private JSONArray getRotatorItemsForUser(JSONArray latest, JSONArray featured) {
        JSONArray result = new JSONArray();
        Integer limit = resources.getInt("rotator_limit");

        JSONArray in_progress = getSavedCourses("in_progress");
        for (int i = 0; i < in_progress.size() && result.size() < limit; i++) {
                JSONObject overview = getCourseOverview(in_progress.getJSONObject(i));
                // In-progress entries are converted before the id check because getCourseOverview
                // copies Id onto the overview that checkUsedIds reads.
                if (!checkUsedIds(overview)) {
                    overview.put("Label", rotatorRecentItem);
                    result.add(overview);
                }

        }
        
        JSONArray queued = getSavedCourses("bookmarked");
        for (JSONObject course : queued.toJSONList()) {
            if (result.size() >= limit) {
                break;
            }
            if (!checkUsedIds(course)) {
                JSONObject overview = getCourseOverview(course);
                overview.put("Label", rotatorBookmarkedItem);
                result.add(overview);
                usedIds.add(overview.optInt("Id"));
            }
        }
        
        JSONArray purchased = Environment.getInstance().search("haymarket_login.paid_activities", null);
        if (purchased != null) {
            for (JSONObject course : purchased.toJSONList()) {
                if (result.size() >= limit) {
                    break;
                }
                if (!checkUsedIds(course)) {
                    JSONObject overview = new JSONObject(course);
                    
                    overview.put("is_purchased_item", true);
                    overview.put("Label", rotatorPurchasedItem);
                    
                    result.add(overview);
                }
            }
        }
        
        for (JSONObject overview : latest.toJSONList()) {
            if (result.size() >= limit) {
                break;
            }
            if (!checkUsedIds(overview)) {
                overview.put("Label", rotatorLatestItem);
                result.add(overview);
            }
        }
        return result;
    }

    private boolean checkUsedIds(JSONObject course) {
        boolean result = false;
        // Reads Id, falling back to ActivityId and then 0, and claims the id when new, so the
        // check has a side effect; courses lacking both fields all share id 0, so only the first
        // is kept.
        int id = course.optInt("Id", course.optInt("ActivityId", 0));
        if (usedIds.contains(id)) {
            result = true;
        } else {
            usedIds.add(id);
        }
        return result;
    }

    private JSONObject getCourseOverview(JSONObject course) {
        // Changes the stored course's Overview object in place, copying the id, image, link,
        // credit and paid fields onto it.
        JSONObject overview = course.getJSONObject("Overview");
        overview.put("Id", course.getInt("Id"));
        overview.put("Images", course.get("Images"));
        overview.put("OverviewLink", course.get("OverviewLink"));
        overview.put("Credit", course.get("Credit"));
        overview.put("IsPaidActivity", course.get("IsPaidActivity"));

        // ExpirationDate is treated as seconds; holding it in a long makes the multiplication by
        // 1000 long arithmetic, so 2,000,000,000 becomes 2,000,000,000,000 without int overflow.
        // Missing or non-positive values skip formatting.
        long expirationDate = overview.optInt("ExpirationDate", -1);
        if (expirationDate > 0) {
            overview.put("ExpirationDateFormatted", Utils.formatDate(expirationDate * 1000));
        }

        Utils.processMyCMECourse(overview);
        return overview;
    }

    /**
     * Saved lists live in local storage under a per-user path, using anonymous when no user id is
     * known; missing or empty data yields an empty array.
     */
    private JSONArray getSavedCourses(String type) {
        String userId = Utils.getUserId();
        if (userId == null) {
            userId = "anonymous";
        }
        String storageUrl = String.format("http://localstorage/mycme/user/%s/%s", userId, type);
        byte[] data = Localstorage.get(storageUrl);
        if (data == null || data.length == 0) {
            return new JSONArray();
        }
        return new JSONArray(new String(data));
    }
    
    private List<?> getUserRecommendedItems(JSONArray cmes) {
        JSONArray array = new JSONArray();
        List list = array;
        
        // Without a license there is nothing to match, so an empty list is returned and no ids are
        // claimed.
        JSONObject license = Utils.getUserLicense();
        if (license == null) {
            return list;
        }
        
        ArrayList<Integer> topicIds = new ArrayList<Integer>();

        final int primarySpecialtyId = license.search("Specialties.Primary.Id", -1);
        final int secondarySpecialtyId = license.search("Specialties.Secondary.Id", -1);
        final int professionId = license.search("Profession.Id", -1);

        final JSONArray topicList = license.optJSONArray("Topics");
        if (topicList != null) {
            for (int i = 0; i < topicList.size(); i++) {
                final JSONObject topic = topicList.getJSONObject(i);
                topicIds.add(topic.getInt("Id"));
            } 
        }

        // Courses without an Overview are skipped; the rest are tested against profession, then
        // primary or secondary specialty, then license topics, and the continue after each match
        // means a course is added at most once.
        for (final JSONObject cme : cmes.toJSONList()) {
            final JSONObject overview  = cme.optJSONObject("Overview");
            if (overview  == null) continue;

            boolean added = false;

            JSONArray professions = overview.optJSONArray("Professions");
            if (professions != null) {
                int professionSize = professions.size();
                for (int j = 0; j < professionSize; j++) {
                    JSONObject profession = professions.getJSONObject(j);
                    int id = profession.optInt("Id");
                    if (id == professionId) {
                        array.add(cme);
                        added = true;
                        break;
                    }
                }
            }
            
            if (added) { 
                continue; 
            }
            
            JSONArray specialties = overview.optJSONArray("Specialties");
            if (specialties != null) {
                for (final Object obj : specialties) {
                    JSONObject specialty = (JSONObject) obj;
                    
                    int id = specialty.optInt("Id");
                    if (id == primarySpecialtyId || id == secondarySpecialtyId) {
                        array.add(cme);
                        added = true;
                        break;
                    }
                }
            }

            if (added) { 
                continue; 
            }

            JSONArray topics = overview.optJSONArray("Topics");
            if (topics != null) {
                for (final Object obj : topics) {
                    JSONObject topic = (JSONObject) obj;
                    
                    if (topicIds.contains(topic.optInt("Id"))) {
                        array.add(cme);
                        break;
                    }
                }
            }
        }

        // Limiting goes through limitList, so recommended courses already in the rotator or
        // featured list are dropped and the kept ones are claimed.
        return limitList(list, "recommended_limit");
    }

    private List<?> getRecommendedItems(JSONArray courses) {
        JSONArray out = new JSONArray();
        
        for (JSONObject course : courses.toJSONList()) {
            if (course.optBoolean("IsRecommended")) {
                out.add(course);
            }
        }

        return limitList(out, "recommended_limit");
    }

    @Override
    public synchronized void cancelDownloadingResources() {
        super.cancelDownloadingResources();
        view = null;
        htmlView = null;
        resources = null;        
    }

    public void onAppLaunch() {
        // The goal is looked up under a key ending in the id from getUserId(false); when none is
        // stored, a notification announces that no goal was ever set.
        final String path = String.format("persist.mycme_goal.%s", Utils.getUserId(false));
        Object settings = Environment.getInstance().search(path);
        if (settings == null) {
            NotificationCenter.postNotification("mycme_goal.goal_never_set");
        }
    }
    
    public void onLogin() {
        // With no view, cached views are invalidated; otherwise the page is refetched and
        // re-rendered for the new login state.
        if (view == null) {
            invalidateViewCaches();
        } else {
            getResources();
        }
    }
}
