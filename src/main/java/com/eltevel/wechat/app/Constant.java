/*
 * Holds app-wide constant values: server URLs and hosts, broadcast action names, string or int
 * codes for message states and types, conversation, attachment, collection and search kinds,
 * picker request codes, cache keys, and a map from text tags to emoji code points. Most codes are
 * strings, so callers must compare them by content with equals, not by reference. The nested
 * classes only group names and hold no state.
 */
package com.eltevel.wechat.app;

import java.util.HashMap;
import java.util.Map;

/**
 * 项目常量
 */
public class Constant {

    /**
     * Process-wide mutable flag that starts false; as a plain static field it is shared by every
     * reader with no synchronization.
     */
    public static boolean fragmentReload;

    public final static class url {

        public static final String PAGE_HELP_SETTING = "https://portal.example/api/content/problems";

        public static final String PAGE_DOWNLOAD = "https://portal.example/api/".replace("api/", "app");

        public static final String PAGE_INDEX = "https://portal.example/api/appIndex";

        public static final String PAGE_CONTACT = "https://portal.example/api/content/yellowPages";

        public static final String PAGE_HELP_LOGIN = "https://portal.example/privacy/guide.html";

        /**
         * Same values as the BuildConfig fields of the same names, but they are separate
         * constants, so changing one leaves the other unchanged.
         */
        public static final String XMPP_SERVER_IP = "im-server.example";

        public static final String XMPP_SERVER_DOMAIN = "im-domain.example";
    }

    public final static class intentActionType {

        /**
         * Action strings for broadcast Intents; a sender and its receiver must use the identical
         * string for the broadcast to match.
         */
        public static final String dataUpdated = "com.eltevel.wechat.action.DATA_UPDATED";

        public static final String messageProcessed = "com.eltevel.wechat.action.MESSAGE_PROCESS_FINISHED";

        public static final String messageSended = "com.eltevel.wechat.action.MESSAGE_SEND_FINISHED";

        public static final String accountStateChanged = "com.eltevel.wechat.action.ACCOUNT_STATE_CHANGED";

        public static final String webClientStateChanged = "com.eltevel.wechat.action.WEB_CLIENT_STATE_CHANGED";
    }

    public final static class appId {

        public static final String NETDISK = "19";
    }

    /**
     * Six distinct digit strings, "0" to "5", kept as strings so they compare with equals against
     * stored text.
     */
    public final static class messageState {

        public static final String sending = "0";

        public static final String sended_success = "1";

        public static final String sended_read = "2";

        public static final String sended_failure = "3";

        public static final String received_unread = "4";

        public static final String received_read = "5";
    }

    /**
     * Type codes are three-digit strings whose first digit groups them into 1xx, 2xx, 3xx, 4xx and
     * 6xx families.
     */
    public final static class messageType {

        public static final String verify = "401";

        public static final String data_update_full = "399";

        public static final String data_update = "301";

        public static final String readed = "202";

        public static final String withdraw = "201";

        public static final String text = "101";

        public static final String voice = "102";

        public static final String image = "103";

        public static final String geo = "104";

        public static final String rich_text = "105";

        public static final String and_text = "106";

        public static final String fileShare = "107";

        public static final String offline = "601";

        public static final String web_offline = "603";

        public static final String web_online = "602";

        public static final String account_abnormal = "605";
    }

    public final static class searchType {

        public static final int ALL = 0;

        public static final int ALL_EXCLUDE_MESSAGE = 1;

        public static final int ORGANIZE = 2;

        public static final int WORKGROUP = 3;

        public static final int PERSON = 4;

        public static final int MESSAGE = 5;
    }

    public final static class conversationType {

        public static final String person = "1";

        public static final String organize = "2";

        public static final String workgroup = "3";

        public static final String system_notification = "4";

        public static final String app_notification = "5";

        public static final String file_transmit = "6";

        public static final String notification = "7";
    }

    public final static class attachmentType {

        public static final String voice = "1";

        public static final String image = "2";

        public static final String link = "3";

        public static final String file = "4";

        public static final String data = "5";
    }

    public final static class collectionType {

        public static final String person = "101";

        public static final String organize = "102";

        public static final String message = "103";

        public static final String url = "100";
    }

    /**
     * Picker request codes; every value is distinct (100 to 113, plus 200) even though they are
     * declared out of numeric order, so a result can be matched to its request by code.
     */
    public final static class pickType {

        public static final int CONTACT_ADD_WORKGROUP = 100;

        public static final int CONTACT_ADD_WORKGROUP_PERSON = 102;

        public static final int CONTACT_MODIFY_COLLECTION = 101;

        public static final int CONTACT_FOR_WEB = 103;

        public static final int CONTACT_FOR_WEB_JSBRIDGE = 104;

        public static final int CONVERSATION_SHARE_QRCODE = 105;

        public static final int CONVERSATION_SHARE_URL = 106;

        public static final int CONVERSATION_RELAY_MESSAGE = 107;

        public static final int CONVERSATION_SHARE_SCHEDULE = 108;

        public static final int CONVERSATION_SHARE_APP = 109;

        public static final int CONVERSATION_SHARE_NETDISK_FILE = 110;

        public static final int NETDISK_FILE_SEND = 111;

        public static final int NETDISK_FILE_SAVE = 112;

        public static final int NETDISK_FILE_SAVE_FORWARD = 113;

        public static final int CONTACT_AT_PERSON = 200;
    }

    // 数据库版本号
    public static int DATABASE_VERSION = 3;

    public static final String EXTRA_KEY_ACCOUNT_AESSECRET = "YOUR_AES_SECRET";

    public static final String XMPP_LOGIN_PREFIX = "";
    public static final int XMPP_SERVER_PORT = 5222;

    /**
     * Double-brace initialization: an anonymous HashMap subclass fills itself in its instance
     * initializer, and the map stays mutable despite the final field. Values are code points above
     * 0xFFFF, so turning one into text needs Character.toChars (a surrogate pair), not a char
     * cast. Some code points sit under more than one tag, such as 0x1F60A, so mapping back from
     * code point to tag is not one-to-one.
     */
    public static final Map<String, Integer> EMOJI_UNICODE = new HashMap() {
        {
            put("[高兴]", 0x1F60A);
            put("[微笑]", 0x1F603);
            put("[伤心]", 0x1F61E);
            put("[生气]", 0x1F620);
            put("[鬼脸]", 0x1F61C);
            put("[喜欢]", 0x1F60D);
            put("[恐怖]", 0x1F631);
            put("[冷汗]", 0x1F613);
            put("[哭泣]", 0x1F602);
            put("[假笑]", 0x1F60F);
            put("[思考]", 0x1F614);
            put("[傻笑]", 0x1F601);
            put("[眨眼]", 0x1F609);
            put("[疼痛]", 0x1F623);
            put("[困惑]", 0x1F616);
            put("[困倦]", 0x1F62A);
            put("[闭眼]", 0x1F606);
            put("[傲娇]", 0x1F60C);
            put("[害怕]", 0x1F628);
            put("[生病]", 0x1F637);
            put("[脸红]", 0x1F633);
            put("[鄙视]", 0x1F612);
            put("[糟糕]", 0x1F630);
            put("[吃惊]", 0x1F632);
            put("[大哭]", 0x1F62D);
            put("[大笑]", 0x1F602);
            put("[失望]", 0x1F622);
            put("[呵呵]", 0x1F60A);
            put("[哈哈]", 0x1F604);
            put("[嘘嘴]", 0x1F621);
            put("[亲吻]", 0x1F61A);
            put("[爱你]", 0x1F618);
        }
    };

    public static final int PAGE_SIZE = 150;

    /**
     * Cache key: MyApp re-registers push on backgrounding only when the stored value is exactly
     * "false", and stores "true" after a successful register.
     */
    public static final String PUSH_STATE = "push_state";

    /**
     * Cache key that MyApp sets to "off" on backgrounding when the stored value is empty or "on".
     */
    public static final String INCREMENTS_UPDATE_STATE = "update_state";

    public static final String GENDER_MALE = "1";

    public static final String GENDER_FEMALE = "2";

    public static final int WVJBR_OFE = 101;

    public static final String String_TWO = "2";

    public static final String String_NINE = "9";

    // 消息推送参数
    public static final String EXTRA_KEY_CONVERSATION_ID = "conversationId";

    public static final String EXTRA_KEY_MESSAGE_ID = "messageId";
}
