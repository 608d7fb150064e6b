/*
 * Gathers the fixed strings and numbers that other classes share: keys for passing and storing
 * values, tags for finding fragments, broadcast action and category names, server parameter names,
 * date and time patterns, and a few billing and display codes. Every member is static and final,
 * and all but three private server prefixes are public, so callers read them directly and no state
 * is ever built or changed. Code on both sides of an exchange agrees only through these values, so
 * changing one string changes what every reader and writer of it must match.
 */
package com.melvarex.model;

/**
 * All members are static, so they are read as GenericConst.NAME without creating an instance.
 */
public class GenericConst
{
    /**
     * About (1 + √5) / 2; multiplying a length of 100 by it gives about 161.8, and dividing goes
     * back the other way.
     */
    public static final double GOLDEN_RATIO = 1.6180339887;
    public static final double ISO_A4_RATIO = 1.294117647;



    /**
     * Fragment tags here are looked up by exact string, so each must stay distinct from every
     * other tag; two tags with one value would make a lookup return whichever fragment holds it.
     */
    public static final String PERSISTENT_DIALOG_TAG = "persistent_dialog_tag";


    /**
     * Keys are matched on their string value, not on the constant name, and several values differ
     * from their names, such as CONTENTS_TS holding "contentTs" and REFLOW_LAST_SELECTED_PAGE
     * holding "LAST_SELECTED_PAGE"; search stored or passed data by the value.
     */
    public static final String CATEGORY_ID = "categoryId";
    public static final String CATEGORY_IDS = "categoryIds";
    public static final String CONTAINER_ID = "containerId";
    public static final String FULLSCREEN_FRAGMENT_TITLE = "fullscreen_fragment";
    public static final String ARTICLE_ID = "articleId";
    public static final String ARTICLE_URL = "articleUrl";
    /**
     * Key values mix camelCase and upper case, and matching is case sensitive, so "HAS_INDEXES"
     * and "hasIndexes" would be two different keys.
     */
    public static final String HAS_INDEXES = "HAS_INDEXES";
    public static final String PAGED_SEARCH_KEYWORDS = "PAGED_SEARCH_KEYWORDS";
    public static final String PLAY_MODE = "PLAY_MODE";
    public static final String READING_DIRECTION = "READING_DIRECTION";
    public static final String HAS_TABLE_OF_CONTENTS = "HAS_TABLE_OF_CONTENTS";
    public static final String DOCUMENT_NAME = "DOCUMENT_NAME";
    public static final String ISSUE_ROOT_DIR = "ISSUE_ROOT_DIR";
    public static final String ISSUE_DIR_PATH = "ISSUE_DIR_PATH";
    public static final String PDF_DECRYPTION_KEY = "PDF_DECRYPTION_KEY";
    public static final String HAS_REFLOW = "HAS_REFLOW";
    public static final String CONTENT_DATE = "CONTENT_DATE";



    public static final String REFLOW_GALLERY_FRAGMENT_TAG = "reflow_gallery_fragment";
    public static final String REFLOW_GALLERY_URL = "http://launchgallery.fake.example";

    public static final String WEB_FRAGMENT_TAG = "web_fragment";
    public static final String WORK_FRAGMENT_TAG = "work_fragment";

    public static final String ISSUE_TABLE_OF_CONTENTS_FRAGMENT_TAG = "table_of_contents";
    public static final String BOOKMARKS_FRAGMENT_TAG = "bookmarks_fragment";
    public static final String EXTRACTS_FRAGMENT_TAG = "extracts_fragment";
    public static final String PODCAST_FRAGMENT_TAG = "podcast_fragment";
    public static final String DOWNLOAD_FRAGMENT_TAG = "download_fragment";

    public static final String READER_TABLE_OF_CONTENTS_FRAGMENT_TAG = "reader_table_of_contents_fragment";
    public static final String READER_BOOKMARKS_FRAGMENT_TAG = "reader_bookmarks_fragment";
    public static final String READER_SEARCH_LIST_FRAGMENT_TAG = "reader_search_list_fragment";
    public static final String READER_RAILWAY_FRAGMENT_TAG = "reader_railway_fragment";
    public static final String READER_MENU_FRAGMENT_TAG = "reader_menu_fragment";
    public static final String READER_MODE = "readerMode";
    public static final String SEARCH_DETAIL_FRAGMENT_TAG = "search_detail_fragment";

    public static final String LOCALE = "locale";
    public static final String SCREEN_RESOLUTION = "screenResolution";

    public static final String SUB_TITLE = "sub_title";

    public static final String LOGIN = "login";
    public static final String PASSWORD = "password";
    public static final String ISSUES = "issues";
    public static final String TOKEN = "token";
    public static final String RANDOM = "random";
    public static final String ID_FOR_PUBLISHER = "ID_FOR_PUBLISHER";

    public static final String RUBRIC_ID = "rubricId";
    public static final String RUBRIC_IDS = "rubricIds";
    public static final String KEYWORDS = "keywords";
    public static final String FILTERED_KEYWORDS = "filteredKeywords";

    public static final String CURRENT_TS = "currentTs";
    public static final String CONTENTS_TS = "contentTs";
    /**
     * The full address spells out the same prefix as SERVER_NAME rather than being built from it,
     * so changing SERVER_NAME leaves this URL as it is.
     */
    public static final String FETCH_APPLICATION_DATA_URL = "https://backend.example/api56/fetchApplicationData";
    public static final String MESSAGE = "message";
    public static final String ERROR_MESSAGE = "errorMessage";
    public static final String ERROR_CODE = "errorCode";
    public static final String FILE_URL = "fileUrl";

    public static final String START_PAGE = "START_PAGE";
    public static final String CURRENT_PAGE = "CURRENT_PAGE";
    public static final String REFLOW_ZOOM_FACTOR = "reflow_zoom_factor";
    public static final String REFLOW_LAST_SELECTED_PAGE = "LAST_SELECTED_PAGE";
    /**
     * Under SimpleDateFormat, kk is an hour from 1 to 24 and Z a numeric offset such as +0100; EEE
     * and MMM are day and month names, so parsing needs a formatter whose locale uses the same
     * names, or parse throws ParseException.
     */
    public static final String RSS_DATE_FORMAT_1 = "EEE, dd MMM yyyy kk:mm:ss Z";
    public static final String RSS_DATE_FORMAT_2 = "yyyy-MM-dd'T'HH:mm:ss+SS:SS";
    /**
     * Always ten characters; MM is the month while mm would be minutes, so changing the case
     * changes the field that is read.
     */
    public static final String SOURCE_DATE_FORMAT = "yyyy-MM-dd";
    public static final String PAGED_SEARCH_LOOKUP_PAGES = "PAGED_SEARCH_LOOKUP_PAGES";
    //Audio player
    public static final String AUDIO_MEDIA_URL = "audio_url";
    public static final String MEDIA_IMAGE_URL = "image_url";
    /**
     * Action strings share the "com.melvarex.petrolette.audioplayer." prefix; receivers filter on
     * the full string, so each value must match the filter exactly.
     */
    public static final String ACTION_AUDIO_PLAY = "com.melvarex.petrolette.audioplayer.ACTION_PLAY";
    public static final String ACTION_AUDIO_PAUSE = "com.melvarex.petrolette.audioplayer.ACTION_PAUSE";
    public static final String ACTION_AUDIO_FORWARD = "com.melvarex.petrolette.audioplayer.ACTION_FORWARD";
    public static final String ACTION_AUDIO_REWIND = "com.melvarex.petrolette.audioplayer.ACTION_REWIND";
    public static final String ACTION_AUDIO_STOP = "com.melvarex.petrolette.audioplayer.ACTION_STOP";
    public static final String ACTION_AUDIO_SET_POSITION = "com.melvarex.petrolette.audioplayer.ACTION_SET_POSITION";
    public static final String ACTION_AUDIO_SET_SPEED = "com.melvarex.petrolette.audioplayer.ACTION_SET_SPEED";
    public static final String AUDIO_SPEED = "audio_speed";
    public static final String MC_SEARCH_FRAGMENT_TAG = "mc_search_web_fragment";
    public static final String ACTION_MCI_SEARCH = "mciSearch";
    public static final String SEARCH_MODE = "searchMode";
    /**
     * Search modes and sort values are compared as exact strings, upper case for the modes and
     * lower case for the sort keys.
     */
    public static final String SEARCH_MODE_AND = "AND";
    public static final String SEARCH_MODE_OR = "OR";

    public static final String SEARCH_MODE_EQUAL = "EQUAL";
    public static final String SORT_BY = "sortBy";
    public static final String SORT_BY_DATE = "date";
    public static final String SORT_BY_PERTINENCE = "pertinence";
    public static final String VERSION = "version";

    public static final String UUID = "uuId";
    public static final String APP_ID_PARAM = "appId";
    public static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

    public static final String REGISTRATION_ID_PARAM = "regId";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String ANDROID = "ANDROID";
    public static final String LANDING_SCREEN_FRAGMENT_TAG = "landing_screen_fragment";
    public static final String CONSENT_FRAGMENT_TAG = "consent_fragment";

    public static final String OS = "os";
    public static final String PROFILES = "profiles";
    public static final String SYSTEM_PREFS ="system_prefs";
    public static final String KIOSK_USER_TOKEN ="kioskUserToken";
    public static final String FEED_URL= "feedUrl";
    public static final String DISPLAY_AVAILABLE_SUBS = "display_available_subs";


    public static final String RUBRICS = "rubrics";
    public static final String PERIODICITY = "periodicity";
    /**
     * Periodicity codes are a unit letter followed by a count; the remaining codes follow the same
     * form further down.
     */
    public static final String PERIODICITY_ONE_MONTH = "m1";
    public static final String OFFERED_ISSUES = "offeredIssues";


    // In App billing
    public static final String PRODUCT_ID = "productId";
    public static final String PRODUCT_TYPE ="productType";
    public static final String ORDER_ID = "orderId";
    public static final String PURCHASE_TOKEN ="purchaseToken";
    public static final String ISSUE_PRICE = "ISSUE_PRICE";
    public static final String SIBLING_ISSUE_DISPLAYED_FROM = "siblingIssueDisplayedFrom";
    /**
     * Purchase kinds are told apart by these int codes alone, so the two values must differ; any
     * other int matches neither kind.
     */
    public static final int PURCHASE_TYPE_IN_APP = 1;
    public static final int PURCHASE_TYPE_SUBSCRIPTION = 2;
    public static final String AUTO_RENEWING = "autoRenewing";
    /**
     * Billing codes are plain ints compared by value; 1, 7 and 11 are distinct, so one switch can
     * hold all three cases.
     */
    public static final int BILLING_ERROR_DEFAULT = 1;
    public static final int BILLING_ERROR_ALREADY_OWNED = 7;
    public static final int BILLING_NETWORK_ERROR=11;
    public static final String IN_APP_PRODUCTS = "products";
    public static final String IN_APP_HISTORY= "inAppsHistory";
    public static final String SUBSCRIPTIONS = "subscriptions";
    public static final String SUBS_HISTORY = "subsHistory";
    // Buy popup
    public static final String BUY_POPUP_FRAGMENT_TAG = "buy_popup_fragment";
    public static final String STORE_SUBSCRIPTION_AVAILABLE_FRAGMENT_TAG = "store_subscription_available_fragment";
    public static final String STORE_SUBSCRIPTION_OWNED_FRAGMENT_TAG = "store_subscription_owned_fragment";
    public static final String EDITOR_SUBSCRIPTION_FRAGMENT_TAG = "editor_subscription_fragment";


    public static final String TRACKING_CONSENT = "trackingConsent";
    public static final String USER_CONSENT_POPUP_FRAGMENT_TAG = "user_consent_popup_fragment";
    public static final String USER_FEEDBACK_FRAGMENT_TAG = "user_feedback_fragment";
    public static final String ISSUE_DISPLAY_RANGE = "issueDisplayRange";
    /**
     * Stored values are read back only under the identical key string, so changing one of these
     * PREF_NAME values leaves anything stored under the old value unread.
     */
    public static final String USER_FEEDBACK_SENT_PREF_NAME = "user_feedback_sent";
    public static final String LAST_ISSUE_READ_TIMESTAMP_PREF_NAME = "last_issue_read_timestamp";
    public static final String  IS_FREE_APP_PREF_NAME = "is_free_app";
    public static final String SPLASH_SCREEN_LOGO_URL_PREF_NAME = "splash_logo_url";
    public static final String SPLASH_SCREEN_SIGNATURE_LOGO_URL_PREF_NAME = "splash_signature_logo_url";
    public static final String SPLASH_SCREEN_BACKGROUND_URL_PREF_NAME = "splash_bk_url";
    public static final String CORPORATE_PROFILE = "profile";
    public static final String CORPORATE_CONNECTION_FRAGMENT_TAG ="corporate_connection_fragment";
    public static final String ISSUE_READ_COUNT_PREF_NAME = "issue_read_count";
    public static final String IS_MOZZO_READER_PREF_NAME = "mozzo_reader";
    public static final String VERSION_CODE_PREF_NAME = "version_code";

    public static final int ISSUES_COUNT_ON_RUBRIC_PREVIEW = 12;
    /**
     * Download actions and categories are full dotted strings that a receiver matches only when
     * identical; actions use an "action." segment and categories a "category." segment, so one is
     * never taken for the other.
     */
    public static final String ACTION_START_DOWNLOAD = "com.melvarex.petrolette.action.START_DOWNLOAD";
    public static final String ENRICHMENT_FOLDER ="enrichment";
    public static final String REFLOW_FOLDER ="reflow";
    public static final String CATEGORY_DOWNLOAD = "com.melvarex.petrolette.category.DOWNLOAD";
    public static final String ACTION_STOP_DOWNLOAD = "com.melvarex.petrolette.action.STOP_DOWNLOAD";
    public static final String ACTION_RESUME_DOWNLOAD = "com.melvarex.petrolette.action.RESUME_DOWNLOAD";
    public static final String CATEGORY_ACTION = "com.melvarex.petrolette.category.ACTION";
    public static final String ACTION_CANCEL_DOWNLOAD = "com.melvarex.petrolette.action.CANCEL_DOWNLOAD";
    /**
     * A link is recognised by starting with this literal text; it is eight characters long, so the
     * text after it begins at ACTION_PREFIX.length().
     */
    public static final String ACTION_PREFIX = "mozzo://";
    public static final String ACTION_MAIL_TO = "to";
    /**
     * The parameter names carry an "action_" prefix in their values while ACTION is the bare
     * "action", so none of them collides with it as a key.
     */
    public static final String ACTION_PARAM_IDENTIFIER = "action_identifier";
    public static final String ACTION_PARAM_PROTECTION_NAME = "protection_algorithm";
    public static final String ACTION = "action";
    public static final String ACTION_PARAM_JSON = "action_json";
    public static final String ACTION_PARAM_STORE_URL = "action_store_url";
    public static final String ACTION_PARAM_URL = "action_url";
    public static final String DEBUG_ENVIRONMENT = "DEBUG";
    public static final String SOFTWARE_VERSION_NUMBER ="5.6.1";

    /**
     * Shares the audio player prefix with ACTION_AUDIO_PLAY but has no "ACTION_" segment in its
     * value, so a filter for one never matches the other.
     */
    public static final String ACTION_PLAY_NEW_AUDIO =
            "com.melvarex.petrolette.audioplayer.PLAY_NEW_AUDIO";
    /**
     * CATEGORY_TTS and CATEGORY_PODCAST are full dotted strings; INTENT_CATEGORY between them is a
     * short key of another kind, not a category value.
     */
    public static final String CATEGORY_TTS = "com.melvarex.petrolette.category.TTS";
    public static final String INTENT_CATEGORY = "intent_category";
    public static final String CATEGORY_PODCAST = "com.melvarex.petrolette.category.PODCAST";
    /**
     * The text-to-speech actions end in the same words as the audio player ones (ACTION_PLAY,
     * ACTION_PAUSE, ACTION_STOP) but differ in the ".tts." segment, so neither player's receiver
     * matches the other's actions.
     */
    public static final String ACTION_TTS_PLAY = "com.melvarex.petrolette.tts.ACTION_PLAY";
    public static final String ACTION_TTS_PAUSE= "com.melvarex.petrolette.tts.ACTION_PAUSE";
    public static final String ACTION_TTS_STOP = "com.melvarex.petrolette.tts.ACTION_STOP";

    public static final String PROTECTION_ALGORITHM = "protectionAlgorithm";
    public static final String CONTEXT = "context";
    public static final String MEDIA_LENGTH = "media_length";
    public static final String MEDIA_POSITION = "media_position";
    public static final String MEDIA_STATUS = "status";
    public static final String VISIBLE = "visible";
    public static final String ABOUT_FRAGMENT_TAG = "about_fragment";
    public static final String SETTINGS_FRAGMENT_TAG = "settings_fragment";
    public static final String CONTENT_ID = "contentId";
    /**
     * Uses the same "action." segment as the download actions, and like them is matched only as
     * the whole string.
     */
    public static final String ACTION_READ = "com.melvarex.petrolette.action.READ";

    public static final String OFFSET = "offset";
    public static final String XML_FILES = "xmlFiles";
    public static final String ACTION_RVF_SEARCH = "rvfSearch";
    public static final String ITEM_ID = "itemId";
    public static final String CONTENT_IDS = "contentIds";
    public static final String READER_SEARCH_ENABLED="SEARCH_ENABLED";
    public static final String TITLE = "title";
    public static final String COLOR = "color";
    public static final String FORMER_PRODUCT_ID ="formerProductId";
    public static final String FORMER_PURCHASE_TOKEN ="formerPurchaseToken";
    public static final String USER_ID = "userId";
    public static final String COMPILATION_TYPE = "compilationType";
    public static final String  SEARCH_ID="searchId";
    public static final String START_DATE = "startDate";
    public static final String END_DATE = "endDate";
    //Reflow Colors
    public static final String MODULE_BACKGROUND_COLOR = "moduleBackgroundColor";
    public static final String MODULE_TITLE_FONT = "moduleTitleFont";


    /**
     * Under SimpleDateFormat, mm wraps at 60, so a time of 3725 seconds shows as 02:05 with this
     * pattern and as 01:02:05 with TIME_FORMAT_IN_HOURS; both take the hour from the formatter's
     * time zone, so a length counted from zero needs UTC to keep an offset out of the hour.
     */
    public static final String TIME_FORMAT_IN_MINUTES = "mm:ss";
    public static final String TIME_FORMAT_IN_HOURS = "HH:mm:ss";

    /**
     * Same form as PERIODICITY_ONE_MONTH: d7 is seven days, m3 and m6 three and six months, y1 one
     * year.
     */
    public static final String PERIODICITY_ONE_WEEK = "d7";
    public static final String PERIODICITY_THREE_MONTHS = "m3";
    public static final String PERIODICITY_SIX_MONTHS = "m6";
    public static final String PERIODICITY_ONE_YEAR ="y1";

    /**
     * Holds the same string as prod, and preprod has the same shape; all three end in "api56/", so
     * a path appended to any of them needs no leading slash.
     */
    private static final String SERVER_NAME = "https://backend.example/api56/";

    private static final String preprod = "https://preprod-backend.example/api56/";

    private static final String prod = "https://backend.example/api56/";

    public static final String SEARCH_OPTIONS_FRAGMENT_TAG = "search_options_fragment";

    /**
     * A String.format pattern: String.format(FONTS_ASSET_PATH, "serif.ttf") gives
     * "fonts/serif.ttf".
     */
    public static final String FONTS_ASSET_PATH = "fonts/%s";

    public static final String INDEXES_FILE_NAME = "indexes.idx";


}
