/*
 * Central table of static values: folder names, string keys, a few display texts, and Android
 * resource ids re-exported under RES_ names. Nothing here runs logic; the only behavior is Java's
 * static initialization when the class is first touched, which copies the R ids into the RES_
 * fields. The final String fields are compile-time constants, so compiled users embed the literal
 * and must be rebuilt when a value changes, while the directory fields are read at run time.
 */
package com.fenlavik.qaapp.utils;

import com.fenlavik.qaapp.R;

/**
 * Every member is static, so callers read them through the class name without creating an
 * instance.
 */
public class Constants {

    /**
     * These directory names are public and not final, so any class can reassign them and every
     * later read sees the new name; they are also not inlined into other classes, unlike the final
     * keys below. Each value is a bare folder name with no separator, so a full path has to be
     * formed by joining it to a parent directory.
     */
    public static String APP_DATA_DIR = "app_data";
    public static String APK_FILE_DIR = "apk_file";
    public static String CRASH_LOGS_DIR = "crash_logs";
    public static String TIM_IMAGE_DIR = "tim_image";
    public static String TIM_SOUND_DIR = "tim_sound";
    public static String OSS_IMAGE_DIR = "oss_image";
    public static String OSS_AUDIO_DIR = "oss_audio";
    public static String UGC_COVER_DIR = "ugc_cover";
    public static String UGC_VIDEO_DIR = "ugc_video";
    public static String VIDEO_CACHE_DIR = "video_cache";
    public static String RECORD_SOUND_DIR = "record_sound";
    public static String TEMP_IMAGE_DIR = "temp_image";
    public static String DOWNLOAD_TRANSIT_DIR = "download_transit";
    public static String WHITE_BOARD_SNAPSHOT_IMAGE_DIR = "white_board_snapshot_image";

    /**
     * Channel id and name hold the same literal but are separate constants, so editing one leaves
     * the other unchanged.
     */
    public static final String APPLICATION_CHANNEL_ID = "Rabbit";
    public static final String APPLICATION_CHANNEL_NAME = "Rabbit";

    public static final String ANDROID_ACTIVITY = "android_activity";

    /**
     * Keys in this group are plain lowercase snake_case strings; if one is used to store or look
     * up saved data, changing its value orphans whatever was stored under the old string, since
     * string lookups compare exactly.
     */
    public static final String CURRENT_ACCOUNT = "current_account";
    /**
     * The leading underscore is part of the value, unlike the neighbouring keys; keep it when
     * editing.
     */
    public static final String LOCAL_DATA = "_local_data";
    public static final String FIRST_INSTALLATION = "first_installation";
    public static final String LAST_VERSION_DATE = "last_version_date";
    public static final String LAST_LAUNCH_DATE = "last_launch_date";
    public static final String LAST_REFRESH_TIME = "last_refresh_time";
    public static final String LAST_MAIN_TAB = "last_main_tab";
    public static final String LAST_ARTICLE_TAB = "last_article_tab";
    public static final String LAST_VIDEO_TAB = "last_video_tab";
    public static final String NOTIFIED_VERSION_CODE = "notified_version_code";
    public static final String VIDEO_GUIDE_ONE_FINISHED = "video_guide_one_finished";
    public static final String VIDEO_GUIDE_TWO_FINISHED = "video_guide_two_finished";
    public static final String VIDEO_GUIDE_FOUR_FINISHED = "video_guide_four_finished";

    public static final String ENABLE_BROWSE = "enable_browse";
    public static final String PHONE = "phone";
    public static final String SECURITY_TOKEN = "security_token";
    public static final String USER_ID = "user_id";
    public static final String NICKNAME = "nickname";
    public static final String REAL_NAME = "real_name";
    public static final String ID_CARD = "id_card";
    public static final String TICKED_STATE = "ticked_state";
    public static final String SUBSCRIBED = "subscribed";
    public static final String CURRENT_IMAGE_INDEX = "current_image_index";
    public static final String MAX_IMAGE_NUMBER = "max_image_number";

    public static final String RAW_IMAGE_PATH = "raw_image_path";
    public static final String TICKED_IMAGE_PATH = "ticked_image_path";
    public static final String CLIPPED_IMAGE_PATH = "clipped_image_path";
    public static final String EDITED_IMAGE_PATH = "edited_image_path";
    public static final String TICKED_IMAGE_PATH_LIST = "ticked_image_path_list";
    public static final String IMAGE_PATH_LIST = "image_path_list";
    public static final String IMAGE_URL_LIST = "image_url_list";
    public static final String IMAGE_TYPE = "image_type";

    public static final String PUBLISHER_ID = "publisher_id";
    public static final String VIDEO_TYPE = "video_type";
    public static final String WEB_URL = "web_url";

    public static final String SMS_CODE = "sms_code";
    /**
     * Unlike the surrounding keys, this value is upper case and equals the field name; string keys
     * are case-sensitive, so "key_search_history" would be a different key.
     */
    public static final String KEY_SEARCH_HISTORY = "KEY_SEARCH_HISTORY";

    public static final String KEYWORD = "keyword";
    public static final String ALBUM = "album";
    public static final String ALBUM_ID = "album_id";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String CONVERSATION_TYPE = "conversation_type";
    public static final String CONVERSATION = "conversation";
    public static final String GROUP_ID = "group_id";
    public static final String GROUP_NAME = "group_name";
    public static final String MESSAGE_ID = "message_id";

    public static final String TABS = "tabs";
    public static final String FOLLOW_LIST_TYPE = "follow_list_type";
    public static final String LIST_VIDEO_TYPE = "list_video_type";
    public static final String EXPERT_ID = "expert_id";
    public static final String ORDER_LIST_TYPE = "order_list_type";
    public static final String ARTICLE_GROUP_LIST_TYPE = "article_group_list_type";
    public static final String MODIFY_SELF_INFO_TYPE = "modify_self_info_type";
    public static final String MODIFY_SELF_TABS_TYPE = "modify_self_tabs_type";
    public static final String PRICE_MODE = "price_mode";
    public static final String USER_CHANGED = "user_changed";
    public static final String OPTION_TAB = "option_tab";

    public static final String ITEM_ID = "item_id";
    public static final String ITEM_NAME = "item_name";
    public static final String COLUMN_ID = "column_id";
    public static final String COLUMN = "column";
    public static final String VIDEO = "video";
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_SCORE = "video_score";
    public static final String VIDEO_NO = "video_no";
    public static final String VIDEO_TITLE = "video_title";
    public static final String VIDEO_NAME = "video_name";
    public static final String START_TIME = "start_time";

    public static final String NAV_MODE = "nav_mode";
    public static final String ARTICLE_MODE = "article_mode";

    public static final String ALBUM_NAV = "album_nav";
    public static final String ALBUM_ACTION = "album_action";
    public static final String ALBUM_PREVIEW_MODE = "album_preview_mode";

    /**
     * These three hold Chinese display text rather than snake_case keys, so any comparison against
     * another string depends on the exact characters, and translating them changes the outcome of
     * such a comparison.
     */
    public static final String PAY_SUCCESS = "支付成功";
    public static final String PAY_FAIL = "支付失败";
    public static final String PAY_STOP = "交易中止";

    public static final String PUSH_REGISTER_ID = "push_register_id";
    public static final String WX_OPEN_ID = "wx_open_id";
    public static final String WX_ACCESS_TOKEN = "wx_access_token";
    public static final String WX_PAY_RESULT = "wx_pay_result";

    public static final String ASSISTANCE_ID = "assistance_id";

    public static final String ARTICLE_SCOPE = "article_scope";

    public static final String PRICE = "price";
    public static final String MIN_PRICE = "min_price";
    public static final String ACTION_TYPE = "action_type";
    public static final String SEARCH_KEYS = "search_keys";
    public static final String SEARCH_TYPE = "search_type";
    public static final String DRAFT_TEXT = "draft_text";
    public static final String DRAFTING_PHOTO = "drafting_photo";
    public static final String DRAFTING_ALBUM = "drafting_album";
    public static final String DRAFTING_AUDIO = "drafting_audio";
    public static final String TABS_TYPE = "tabs_type";
    public static final String TABS_MODE = "tabs_mode";
    public static final String ACCOUNT = "account";
    public static final String PERFORMANCE_MODE = "performance_mode";
    public static final String PERFORMANCE_TEXT = "performance_text";
    public static final String PERFORMANCE_POSITION = "performance_position";
    public static final String HAS_IGNORED_TABS = "has_ignored_tabs";
    public static final String MATERIAL_ID = "material_id";
    public static final String MATERIAL_NAME = "material_name";
    public static final String DEPOSIT_OPTION = "deposit_option";


    /**
     * The values are only key names, the field names written in lower case; no credential is
     * stored in these fields.
     */
    public static final String ACCESS_KEY_ID = "access_key_id";
    public static final String ACCESS_KEY_SECRET = "access_key_secret";

    /**
     * Each RES_ field copies an id from the generated R class during static initialization.
     * Resource ids are assigned by the build and are not stable across builds, so these ints suit
     * in-process use rather than being written to storage as a lasting reference. Because each
     * field is initialized directly from R, renaming or deleting the referenced resource breaks
     * compilation here.
     */
    public static final int RES_HOME_BACK_ALI = R.drawable.home_back_ali;
    public static final int RES_ACTIVITY_CERTIFICATE = R.layout.activity_certificate;
    public static final int RES_ACTIVITY_DEPOSIT = R.layout.activity_deposit;
    public static final int RES_ACTIVITY_WITHDRAW = R.layout.activity_withdraw;
    public static final int RES_ALI_AUTH_PAGE_BACKGROUND = R.drawable.bg_ali_auth;
    public static final int RES_BG_ALI_AUTH_LOG = R.drawable.bg_ali_auth_log;
    public static final int RES_APP_LOGO = R.drawable.logo_1000;
    public static final int RES_ALI_PRIVACY_NOR = R.drawable.ali_privacy_nor;
    public static final int RES_ALI_PRIVACY_SEL = R.drawable.ali_privacy_sel;
    public static final int RES_ALI_AUTH_ACTIVITY_ANIM_BOTTOM_IN = R.anim.bottom_in;
    public static final int RES_ALI_AUTH_ACTIVITY_ANIM_BOTTOM_OUT = R.anim.bottom_out;
    public static final int RES_ALI_AUTH_ACTIVITY_ANIM_TOP_IN = R.anim.top_in;
    public static final int RES_ALI_AUTH_ACTIVITY_ANIM_TOP_OUT = R.anim.top_out;
    /**
     * These are colour resource ids, not colour values; they must be resolved through a Context or
     * Resources before use as an ARGB int.
     */
    public static final int RES_WITHDRAW_BALANCE = R.color.withdraw_balance;
    public static final int RES_WITHDRAW_PROHIBIT = R.color.withdraw_prohibit;

}
