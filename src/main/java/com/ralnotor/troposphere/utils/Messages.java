/*
 * Declares string constants whose values are dotted event names of the form group.event, such as
 * "login.submit" or "background_update.check_end", grouped by feature area under header comments.
 * Each constant is a public static final String set from a literal, so Java treats it as a
 * compile-time constant and copies the value into every class that uses it; after changing a
 * value, recompile those classes too. The class has no state and no methods. Every value in the
 * list is distinct, and code that keys on these strings cannot tell two constants apart if they
 * ever share one.
 */
package com.ralnotor.troposphere.utils;

/**
 * Go by the values, not the constant names: string lookups such as the HashMap keyed on names in
 * NotificationCenter compare exact characters, and a constant's name does not always spell its
 * value the same way.
 */
public class Messages {

  // App Message
  public static final String NAVIGATION_BAR_INDEX = "navigation_bar.index";
  public static final String INDEX_ITEM_TAP = "index.item_tap";
  public static final String INDEX_NO_RESULT = "index.no_result";
  /**
   * Show and hide are a pair of separate values under the "tabbar" prefix, which has no
   * underscore, unlike "nav_bar" and "action_bar".
   */
  public static final String TABBAR_SHOW_TAB = "tabbar.show_tab";
  public static final String TABBAR_HIDE_TAB = "tabbar.hide_tab";
  /**
   * Both nav_bar values use "nav_bar" with an underscore, not the "navigation_bar" prefix of
   * NAVIGATION_BAR_INDEX.
   */
  public static final String NAVBAR_SET_RIGHT_BUTTON = "nav_bar.set_right_button";
  public static final String NAVBAR_SET_TITLE = "nav_bar.set_title";
  public static final String APPSTORE_RELOAD = "appstore.reload";
  public static final String SEARCH_SELECT_ITEM = "search.select_item";
  public static final String SEARCH_VIEW = "search.view";
  public static final String SEARCH_CANCEL = "search.cancel";
  public static final String SEARCH_CLEAR = "search.clear";
  /**
   * The value has three dotted segments, "search", "recently_viewed" and "select_item", so it
   * still begins with "search." like the other search constants.
   */
  public static final String SEARCH_RECENTLY_VIEWED_SELECT_ITEM = "search.recently_viewed.select_item";
  public static final String NAVIGATION_MENU = "navigation_bar.menu";
  public static final String NAVIGATION_BACK = "navigation_bar.back";
  /**
   * Most IDDX values spell out more than the constant name: IDDX_ADD_CRITERIA is
   * "iddx.add_search_criteria" and IDDX_VIEW_RESULTS is "iddx.view_search_results".
   * IDDX_BROWSE_CRITERIA keeps the short "browse_criteria".
   */
  public static final String IDDX_ADD_CRITERIA = "iddx.add_search_criteria";
  public static final String IDDX_BROWSE_CRITERIA = "iddx.browse_criteria";
  public static final String IDDX_DELETE_CRITERIA = "iddx.delete_search_criteria";
  public static final String IDDX_CLEAR_ALL_CRITERIA = "iddx.clear_all_search_criteria";
  public static final String IDDX_VIEW_RESULTS = "iddx.view_search_results";
  public static final String INTERACTIONS_ADD_DRUG = "interactions.add_drug";
  public static final String INTERACTIONS_CLEAR = "interactions.clear";
  public static final String INTERACTIONS_FIND_INTERACTIONS = "interactions.find_interactions";
  public static final String GATER_CHECK = "gater.check";
  public static final String LOGIN_SUBMIT = "login.submit";
  public static final String LOGIN_FAIL = "login.fail";
  public static final String LOGIN_SUCCEED = "login.succeed";
  public static final String REGISTER_SUCCEED = "register.succeed";
  /**
   * Each login and logout pair here and below has its own prefix (ags, ralnotor, wilmington,
   * my_account, haymarket). So "ags.login" and "ralnotor.login" are different strings, and a match
   * on one never sees the other.
   */
  public static final String AGS_LOGIN = "ags.login";
  public static final String AGS_LOGOUT = "ags.logout";
  public static final String LOGIN_VIEW = "login.view";
  public static final String LOGIN_CANCEL = "login.cancel";
  public static final String REGISTER_VIEW = "register.view";
  public static final String REGISTER_CANCEL = "register.cancel";
  public static final String RALNOTOR_LOGIN = "ralnotor.login";
  public static final String RALNOTOR_LOGOUT = "ralnotor.logout";
  public static final String RALNOTOR_REGISTRATION = "ralnotor.registration";
  public static final String RALNOTOR_REGISTRATION_ERROR = "ralnotor.registration_error";
  public static final String RALNOTOR_LOGIN_ERROR = "ralnotor.login_error";
  public static final String RALNOTOR_SUBMIT = "ralnotor.submit";
  public static final String RALNOTOR_CANCEL = "ralnotor.cancel";
  public static final String WILMINGTON_LOGIN = "wilmington.login";
  public static final String WILMINGTON_LOGOUT = "wilmington.logout";
  /**
   * Launch and exit each come as two values, a plain one and a background one, for example
   * "app.exit" and "app.exit_to_background". An exact match on "app.exit" does not see the
   * background value.
   */
  public static final String APP_ENABLE_PUSH_NOTIFICATIONS = "app.enable_push_notifications";
  public static final String APP_LAUNCH_FROM_BACKGROUND = "app.launch_from_background";
  public static final String APP_LAUNCH = "app.launch";
  public static final String APP_EXIT_TO_BACKGROUND = "app.exit_to_background";
  public static final String APP_EXIT = "app.exit";
  public static final String MY_ACCOUNT_REGISTER = "my_account.register";
  public static final String MY_ACCOUNT_LOGIN = "my_account.login";
  public static final String MY_ACCOUNT_LOGOUT = "my_account.logout";
  public static final String APP_ORIENTATION_CHANGED = "app.orientation_changed";
  public static final String APP_RECEIVED_PUSH_NOTIFICATION = "app.received_push_notification";
  public static final String APP_TRACK_EVENT = "app.track_event";
  public static final String APP_SHARE = "app.share";
  public static final String APP_INVALIDATE_VIEW_CACHES = "app.invalidate_view_caches";
  public static final String APP_MODAL_HIDE = "app.modal_hide";
  public static final String APP_MODAL_SHOW = "app.modal_show";
  public static final String ACTION_BAR_ACTION = "action_bar.action";
  // BookMark Messages
  public static final String BOOKMARK_ADDED = "bookmark.added";
  public static final String BOOKMARK_DELETED = "bookmark.deleted";
  public static final String BOOKMARK_ADD = "bookmark.add";
  public static final String BOOKMARK_DELETE = "bookmark.delete";

  public static final String BOOKMARK_CHANGE_URL = "bookmark.change_url";
  // Article Leads Messages
  public static final String ARTICLE_LEADS_RELOAD = "article_leads.reload";
  // Subscription Messages
  public static final String SUBSCRIPTION_CHANGED = "subscription.changed";
  public static final String SUBSCRIPTION_RENEW = "subscription.renew";
  public static final String SUBSCRIPTION_START = "subscription.start";
  public static final String SUBSCRIPTION_EXTEND = "subscription.extend";
  public static final String SUBSCRIPTION_HAD_ACTIVE = "subscription.had_active";
  // Content update, sync messages
  public static final String CONTENT_UPDATE_CHECK = "content_update.check";
  public static final String CONTENT_UPDATE_START = "content_update.start";
  public static final String CONTENT_UPDATE_SUCCESS = "content_update.success";
  public static final String CONTENT_UPDATE_FAIL = "content_update.fail";
  // Background Update
  public static final String BACKGROUND_UPDATE_PROCESS = "background_update.process";
  public static final String BACKGROUND_UPDATE_BEGIN = "background_update.begin";
  public static final String BACKGROUND_UPDATE_CANCEL = "background_update.cancel";
  public static final String BACKGROUND_UPDATE_CHECK = "background_update.check";
  public static final String BACKGROUND_UPDATE_CHECK_END = "background_update.check_end";
  public static final String BACKGROUND_UPDATE_DOWNLOAD = "background_update.download";
  public static final String BACKGROUND_UPDATE_SPEED_UP = "background_update.speed_up";
  public static final String BACKGROUND_UPDATE_SUCCESS = "background_update.success";
  public static final String BACKGROUND_UPDATE_ERROR = "background_update.error";
  public static final String BACKGROUND_UPDATE_SLOW_DOWN = "background_update.slow_down";

  // -------------------------------------------------
  // Monograph Hierarchy Messages
  // -------------------------------------------------
  public static final String HIERARCHY_COLLAPSE_MONOGRAPHS_FIELDS = "hierarchy.collapse_monograph_fields";
  public static final String HIERARCHY_EXPAND_MONOGRAPH_FIELDS = "hierarchy.expand_monograph_fields";
  // -------------------------------------------------
  // BANK
  // -------------------------------------------------
  public static final String BANK_FIRST_CERTIFICATE_UPLOADED = "bank.first_certificate_uploaded";
  public static final String BANK_CERTIFICATE_UPLOADED = "bank.certificate_uploaded";
  public static final String BANK_FORM_CANCELED = "bank.form_canceled";

  // -------------------------------------------------
  // CLINAD CLIENT
  // -------------------------------------------------
  public static final String CLINAD_POLL_COMPLETED = "clinad_poll.completed";
  // -------------------------------------------------
  // HAYMARKET
  // -------------------------------------------------
  public static final String HAYMARKET_ACCOUNT_UPDATE = "haymarket.account_update";
  public static final String HAYMARKET_PROFILE_COMPLETED = "haymarket.profile_completed";
  public static final String HAYMARKET_INCOMPLETE_PROFILE = "haymarket.incomplete_profile";
  public static final String HAYMARKET_ERROR = "haymarket.error";
  public static final String HAYMARKET_CANCEL = "haymarket.cancel";
  public static final String HAYMARKET_CANCEL_PROVIDER = "haymarket.cancel_provider";
  public static final String HAYMARKET_SELECT_PROVIDER = "haymarket.select_provider";
  public static final String HAYMARKET_EXAM_HISTORY_TRAFFIC = "haymarket.exam_history_traffic";
  public static final String HAYMARKET_REGISTRATION = "haymarket.registration";
  public static final String HAYMARKET_LOGIN = "haymarket.login";
  public static final String HAYMARKET_LOGOUT = "haymarket.logout";
  public static final String HAYMARKET_UPDATE_USER_DETAILS = "haymarket.update_user_details";

  public static final String HAYMARKET_RELOAD_ACCOUNT_DATA = "haymarket.reload_account_data";
  public static final String HAYMARKET_USER_DATA_CHANGE = "haymarket.user_data_change";
  public static final String HAYMARKET_USER_DATA_UPDATED = "haymarket.user_data_updated";
  /**
   * These three values use the prefix "email_certificate", not "haymarket", even though they sit
   * in the HAYMARKET block.
   */
  public static final String EMAIL_CERTIFICATE_SUBMIT = "email_certificate.submit";
  public static final String EMAIL_CERTIFICATE_ERROR = "email_certificate.error";
  public static final String EMAIL_CERTIFICATE_SUCCESS = "email_certificate.success";
  // -------------------------------------------------
  // MYCME
  // -------------------------------------------------
  public static final String MYCME_FIND = "mycme.find";
  // OVERVIEW
  public static final String MYCME_OVERVIEW_BOOKMARK_ADDED = "mycme_overview.bookmark_added";
  public static final String MYCME_OVERVIEW_BOOKMARKED_LOCATION_VISITED = "mycme_overview.bookmarked_location_visited";
  // MY COURSES
  public static final String MYCME_MY_COURSES_IN_PROGRESS_VIEW = "mycme_my_courses.in_progress_view";
  public static final String MYCME_MY_COURSES_IN_PROGRESS_OPEN = "mycme_my_courses.in_progress_open";
  public static final String MYCME_MY_COURSES_MY_QUEUE_VIEW = "mycme_my_courses.my_queue_view";
  public static final String MYCME_MY_COURSES_MY_QUEUE_OPEN = "mycme_my_courses.my_queue_open";
  public static final String MYCME_COURSE_COMPLETED = "mycme_course.completed";
  // STORE
  public static final String MYCME_STORE_PURCHASE_ABANDONED = "mycme_store.purchase_abandoned";
  public static final String MYCME_STORE_PURCHASE_SUCCEED = "mycme_store.purchase_succeed";
  // GOAL
  public static final String MYCME_GOAL_SUCCESS = "mycme_goal.success";
  public static final String MYCME_GOAL_FAIL = "mycme_goal.fail";
  /**
   * The value repeats "goal" as "mycme_goal.goal_never_set", and only the constant name drops the
   * repeat.
   */
  public static final String MYCME_GOAL_GOAL_NEVER_SET = "mycme_goal.goal_never_set";

  public static final String MYCME_COURSE_EXAM_ATTEMPT = "mycme_course.exam_attempt";
  // GOOGLE ADS
  public static final String GOOGLE_ADS_HIDE = "google_ads.hide";
  public static final String GOOGLE_ADS_LOAD = "google_ads.load";

  // ------------------------------------------------
  //  BASEMENT_MENU
  // ------------------------------------------------
  public static final String BASEMENT_MENU_CANCEL = "basement_menu.cancel";
  public static final String BASEMENT_MENU_DISPLAY_MESSAGE = "basement_menu.display_message";
  public static final String BASEMENT_MENU_SET_BADGE = "basement_menu.set_badge";
  public static final String BASEMENT_MENU_VIEW = "basement_menu.view";
  public static final String BASEMENT_MENU_SELECT_ITEM = "basement_menu.select_item";
  public static final String BASEMENT_MENU_SELECT_LOGIN = "basement_menu.select_login";

  // ------------------------------------------------
  //  Push notifications, navigation
  // ------------------------------------------------
  public static final String PUSH_NOTIFICATION_OPEN_FOREGROUND = "push_notification.open.foreground";
  public static final String PUSH_NOTIFICATION_OPEN_BACKGROUND = "push_notification.open.background";
  /**
   * The value uses the prefix "navigation", which is different from the "navigation_bar" values
   * above, even though the constant sits with the push notification ones.
   */
  public static final String BEFORE_JUMP = "navigation.before_jump";

}
