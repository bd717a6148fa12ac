/*
 * Groups integer resource identifiers into nested holder classes, one per resource kind, and gives
 * each a private constructor so none is instantiated. Only the attr values are read from R, when
 * the class is initialised; every other value is a literal, so it stays valid only while it equals
 * the id the build assigns to that resource. The fields are static but not final, so callers read
 * the current value at run time instead of having it inlined as a compile-time constant.
 */
package com.tordavo.calltracker;

public final class AppResources {
    /**
     * Both entries copy R.attr when this class first loads, so they follow whatever ids the build
     * generates.
     */
    public static final class attr {
        public static int borderlessButtonStyle = R.attr.borderlessButtonStyle;
        public static int textInputOutlinedStyle = R.attr.textInputOutlinedStyle;

        private attr() {
        }
    }

    public static final class bool {
        /**
         * The int is an identifier; the boolean value itself lives in the resource it points to,
         * not in this field.
         */
        public static int light_bars = 2130968578;

        private bool() {
        }
    }

    /**
     * Literal colour ids. The numbers are not consecutive, so a new entry cannot be worked out by
     * counting from a neighbour and must be taken from the generated R.
     */
    public static final class color {
        public static int banner_bg = 2131034145;
        public static int banner_icon = 2131034146;
        public static int banner_icon_bg = 2131034147;
        public static int banner_stroke = 2131034148;
        public static int banner_text = 2131034149;
        public static int brand_blue = 2131034150;
        public static int brand_blue_light = 2131034151;
        public static int brand_gold = 2131034152;
        public static int brand_navy = 2131034153;
        public static int c_incoming = 2131034162;
        public static int c_missed = 2131034163;
        public static int c_never = 2131034164;
        public static int c_outgoing = 2131034165;
        public static int c_rejected = 2131034166;
        public static int c_unique = 2131034167;
        public static int c_whatsapp = 2131034168;
        public static int card_bg = 2131034171;
        public static int card_stroke = 2131034172;
        public static int chev_bg = 2131034177;
        public static int chev_fg = 2131034178;
        public static int divider = 2131034221;
        public static int dropdown_bg = 2131034222;
        public static int grid = 2131034227;
        public static int handset = 2131034228;
        public static int link_blue = 2131034231;
        public static int nav_bg = 2131034886;
        public static int nav_selected = 2131034887;
        public static int nav_unselected = 2131034888;
        public static int pill_bg = 2131034891;
        public static int screen_bg = 2131034902;
        public static int sel_bar = 2131034907;
        public static int strip_bg = 2131034908;
        public static int strip_text = 2131034909;
        public static int text_primary = 2131034916;
        public static int text_secondary = 2131034917;

        private color() {
        }
    }

    /**
     * Drawable ids; as with the colours, each literal must equal the generated id for the same
     * name, because nothing here checks them against R.
     */
    public static final class drawable {
        public static int app_logo = 2131165306;
        public static int app_logo_small = 2131165307;
        public static int ic_alarm = 2131165325;
        public static int ic_back = 2131165327;
        public static int ic_calendar = 2131165328;
        public static int ic_call = 2131165329;
        public static int ic_card_avg = 2131165336;
        public static int ic_card_connected = 2131165337;
        public static int ic_card_incoming = 2131165338;
        public static int ic_card_longest = 2131165339;
        public static int ic_card_missed = 2131165340;
        public static int ic_card_never = 2131165341;
        public static int ic_card_notpicked = 2131165342;
        public static int ic_card_outgoing = 2131165343;
        public static int ic_card_rejected = 2131165344;
        public static int ic_card_top = 2131165345;
        public static int ic_card_total = 2131165346;
        public static int ic_card_unique = 2131165347;
        public static int ic_chat = 2131165348;
        public static int ic_check = 2131165349;
        public static int ic_chev_down = 2131165350;
        public static int ic_chev_up = 2131165351;
        public static int ic_close = 2131165354;
        public static int ic_dashboard = 2131165355;
        public static int ic_delete = 2131165356;
        public static int ic_edit = 2131165357;
        public static int ic_export = 2131165358;
        public static int ic_hide = 2131165359;
        public static int ic_history = 2131165360;
        public static int ic_incoming = 2131165361;
        public static int ic_info = 2131165362;
        public static int ic_label = 2131165364;
        public static int ic_launcher_background = 2131165365;
        public static int ic_launcher_foreground = 2131165366;
        public static int ic_lock = 2131165367;
        public static int ic_missed = 2131165371;
        public static int ic_more = 2131165372;
        public static int ic_nav_analytics = 2131165377;
        public static int ic_nav_calls = 2131165378;
        public static int ic_nav_contacts = 2131165379;
        public static int ic_nav_more = 2131165380;
        public static int ic_note = 2131165381;
        public static int ic_outgoing = 2131165382;
        public static int ic_person_add = 2131165383;
        public static int ic_phone_fill = 2131165384;
        public static int ic_rejected = 2131165385;
        public static int ic_search = 2131165386;
        public static int ic_share = 2131165388;
        public static int ic_sim = 2131165389;
        public static int ic_sms = 2131165390;
        public static int ic_star = 2131165391;
        public static int ic_sync = 2131165392;
        public static int ic_timer = 2131165393;
        public static int ic_tune = 2131165394;
        public static int ic_wa_share = 2131165395;

        private drawable() {
        }
    }

    /**
     * Font ids for the four weights of one family.
     */
    public static final class font {
        public static int montserrat = 2131230720;
        public static int montserrat_bold = 2131230721;
        public static int montserrat_medium = 2131230722;
        public static int montserrat_semibold = 2131230723;

        private font() {
        }
    }

    /**
     * Launcher icon ids, square and round.
     */
    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    /**
     * The app name is the only string id exposed here.
     */
    public static final class string {
        public static int app_name = 2131755036;

        private string() {
        }
    }

    /**
     * Style ids; the names use underscores where the style names in resources use dots, following
     * the usual R naming rule.
     */
    public static final class style {
        public static int TextAppearance_CallSync_Nav = 2131821002;
        public static int Theme_CRS = 2131821097;
        public static int Theme_CRS_Starting = 2131821098;

        private style() {
        }
    }

    public static final class xml {
        /**
         * Id of the file_paths XML resource; as with the other literals, a stale value points at a
         * different or missing resource.
         */
        public static int file_paths = 2131951616;

        private xml() {
        }
    }

    /**
     * Private, so the outer class, like each nested one, is used only through its static fields.
     */
    private AppResources() {
    }
}
