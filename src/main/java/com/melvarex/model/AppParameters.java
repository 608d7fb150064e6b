/*
 * Holds the application's runtime configuration as public static fields with no initializers, so
 * every reference starts as null, every boolean as false and every number as zero until other code
 * assigns it. All fields are shared, mutable, process-wide state that is read and written
 * directly; nothing here orders, validates or synchronizes those writes, so code that reads a
 * field before it is set sees the default.
 */
package com.melvarex.model;

import java.util.List;

public class AppParameters {
  /**
   * Server endpoints and local storage paths; a caller that concatenates one of these into a
   * request or file path before it is assigned gets the text null in the result.
   */
  public static String FETCH_RUBRIC_LIST_URL;
  public static String CHECK_CONTENT_UPDATE_URL;
  public static String FETCH_CONTENT_URL;
  public static String SPLASHSCREEN_BACKGROUND_URL;
  public static String SPLASHSCREEN_LOGO_URL;
  public static String SPLASHSCREEN_SIGNATURE_LOGO_URL;
  public static String OFFLINE_FILES_PATH;
  public static String CACHE_FILES_PATH;
  public static String IMG_FILES_PATH;
  public static String RSS_FILES_PATH;
  public static String ISSUE_FILES_PATH;
  public static String ISSUE_TABLE_OF_CONTENTS_PATH;
  /**
   * Feature switches default to false, so each feature stays off until configuration turns it on.
   */
  public static boolean IS_CORPORATE_PRIVATE_LIBRARY_ENABLED;
  public static boolean ANALYTICS_GATHERING_ACTIVATED;
  public static boolean ERROR_REPORTING_ACTIVATED;
  public static String CORPORATE_WEB_LOGIN_URL;
  public static String CORPORATE_WEB_LOGIN_INTERCEPTED_URL;
  public static String CORPORATE_PASSWORD_CHANGE_URL;

  //private library
  public static boolean IS_APPLICATION_A_CORPORATE;
  public static boolean IS_APPLICATION_FREE;
  public static boolean IS_SIGNATURE_VISIBLE;
  public static String LOGIN_TO_CORPORATE_URL;
  public static String LOGIN_TO_CORPORATE_BY_PROFILE_URL;
  public static String LOGIN_TO_EDITOR_URL;
  public static String GOOGLE_BILLING_URL;
  public static String GOOGLE_PURCHASE_RESTORE_URL;
  public static String REGISTER_TO_PUSH_URL;
  public static String NOTIFY_SPARE_ACTIVATION_URL;
  public static String EDITOR_SUBSCRIPTION_URL;
  //subscription
  public static String MOZZO_STORE_URL;

  //sas
  public static String SAS_BASE_URL;
  /**
   * The format id is a long while the site id and page count are ints, so each must be assigned a
   * value that fits its own width.
   */
  public static long SAS_INTERSTITIAL_FORMAT_ID;
  public static String SAS_INTERSTITIAL_PAGE_ID;
  public static int SAS_INTERSTITIAL_PAGE_COUNT;
  public static int SAS_SITE_ID;
  public static boolean IS_FREE_DEVICE;

  //device
  public static boolean IS_MOZZO_READER_DEVICE;

  public static boolean EDITOR_SUBSCRIPTION_ENABLED;
  public static String EDITOR_WEB_LOGIN_URL;
  public static String EDITOR_WEB_LOGIN_BUTTON_TEXT;
  public static String EDITOR_PASSWORD_CHANGE_URL;
  public static String CORPORATE_SIGN_IN_PAGE_TITLE;
  public static String CORPORATE_SIGN_IN_PAGE_DESCRIPTION;
  public static String EDITOR_SUBSCRIPTION_PAGE_TITLE;
  public static String EDITOR_SUBSCRIPTION_PAGE_DESCRIPTION;
  public static boolean PUSH_DISABLED;
  public static boolean IGNORE_REGISTERED_PURCHASES;
  public static boolean DOWNLOAD_ON_WIFI_ONLY;

  /**
   * Refresh period in seconds; its default of zero holds until set, so a caller scheduling with it
   * must handle zero.
   */
  public static int REFRESH_DATA_FREQ_IN_SECONDS;

  public static String APP_ID;

  /**
   * Enum-typed settings such as this one start as null, so a switch over them before assignment
   * throws NullPointerException.
   */
  public static SearchMode SEARCH_MODE;

  public static String CONTENT_SEARCH_ENGINE_URL;

  //sharing
  public static String APP_STORE_PAGE_URL;

  public static String ATI_SITE_ID;
  public static String ATI_LOG;
  public static String ATI_LOG_SSL;

  public static String MONITORING_URL;

  public static String SHARE_APP_URL;

  public static SubscriptionType DEFAULT_SUBSCRIPTION_REDIRECTION;

  public static PreviewMode PREVIEW_MODE;
  /**
   * Lists are held by reference: the field stores whatever list is assigned and stays null until
   * then.
   */
  public static List<Integer> DEFAULT_PREVIEW_PAGES;
  public static int DEFAULT_PREVIEW_DURATION_IN_SECONDS;
  public static String PREVIEW_IMAGES_BASE_URL;

  public static List<String> OVERVIEW_ENTRIES;

  public static LandingScreenDisplayMode LANDING_SCREEN_DISPLAY_MODE;
  public static String LANDING_SCREEN_URL;
  public static boolean LANDING_SCREEN_SKIPPABLE;
  public static int READER_USAGE_COUNT_THRESHOLD;
  public static long READER_USAGE_MIN_TIME_INTERVAL;

  public static String SUPPORT_SERVICE_EMAIL;

  public static boolean SAS_HIDDEN_FOR_SUBSCRIBERS;

  public static boolean CONSENT_TRACKING_ENABLED;
  public static String CONSENT_POPUP_TEXT;
  public static String CONSENT_FOR_TRACKING;
  public static String CONSENT_FOR_ANALYTICS;
  public static String CONSENT_FOR_ERROR_REPORTING;

  public static CoverBandPlacement COVER_BAND_PLACEMENT_STRATEGY;

  public static String FCAD_SERVER_URL;
  public static String FCAD_INTERSTITIAL_ID;

  public static boolean DATA_TRACKING_ACTIVATED;

  public static CorporateAutoConnect CORPORATE_AUTO_CONNECT_STRATEGY;

  public static String SUBSCRIPTION_USAGE_INFO;
  public static String EMPTY_SUBSCRIPTION_MESSAGE;
  /**
   * List of codes kept as strings, null until assigned like the other list fields.
   */
  public static List<String> SPARE_APPLIANCE_CODES;
  public static boolean CLOSE_LOGIN_VIEW_AFTER_SIGN_IN;

  public static String ABOUT_VIEW_LOGO_URL;
  public static String ABOUT_VIEW_SIGNATURE_URL;
  public static String ABOUT_VIEW_DESCRIPTION;

  public static boolean FEEDBACK_POPUP_ENABLED;
}
