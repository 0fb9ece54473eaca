/*
 * Holds integer identifiers for app resources, grouped into one nested holder class per kind:
 * arrays, attributes, colors, dimensions, drawables, view ids, layouts, menus, mipmaps, strings,
 * styles, animations, styleables and XML files. Every scalar field is a static final int with a
 * literal initializer, so the compiler treats it as a constant and copies its value into each
 * class that reads it, and it can serve as a switch case label. StyleableRes links back to
 * AttrRes. Each of its int arrays lists AttrRes values, and a matching set of index constants
 * gives each attribute's position in that array. Nothing here holds mutable state, and nothing
 * needs to be called before use.
 */
package com.melnovio.common;

/**
 * Serves only as a namespace, since all content lives in static nested classes. The class is final
 * and its constructor private, so it can be neither subclassed nor instantiated.
 */
public final class ResourceIds {

    /**
     * Private so that no instance is ever created. Callers reach the identifiers through the
     * nested classes only.
     */
    private ResourceIds() { }

    /**
     * Identifiers for array resources. Like every holder below, it is a final static class with a
     * private constructor, so it is used only by qualified name, such as
     * ResourceIds.ArrayRes.product_url.
     */
    public final static class ArrayRes {
        /**
         * Because these are compile-time constants, changing a value here updates callers only
         * when they are recompiled, since the number is already copied into their bytecode.
         */
        public final static int product_url = 2130903047;
        public final static int test_url = 2130903051;

        private ArrayRes() {

        }
    }

    /**
     * Identifiers for custom attributes. All 24 values here appear in at least one StyleableRes
     * array. Changing one of them means changing the same number inside each array that lists it,
     * or the index constants will point at a value that no longer matches.
     */
    public final static class AttrRes {
        /**
         * This value, 2130968913, appears at index 0 of both StyleableRes.SettingSelectItem and
         * StyleableRes.UserButton. A change here must be made in both arrays.
         */
        public final static int content = 2130968913;
        public final static int default_color = 2130968984;
        public final static int has_under_line = 2130969158;
        public final static int isDark = 2130969221;
        public final static int is_show_bootom_radius = 2130969229;
        public final static int is_show_content = 2130969230;
        public final static int is_show_right_icon = 2130969231;
        public final static int is_show_right_text = 2130969232;
        public final static int is_show_sub_icon = 2130969233;
        public final static int is_show_top_radius = 2130969234;
        /**
         * Listed in StyleableRes.RoundCornerImageView at index 0. That is the smallest of its five
         * values, so it comes first, ahead of left_top_radius at 2130969351.
         */
        public final static int left_bottom_radius = 2130969348;
        public final static int left_icon = 2130969349;
        public final static int left_sub_icon = 2130969350;
        public final static int left_top_radius = 2130969351;
        /**
         * Sits at index 2 of StyleableRes.RoundCornerImageView, between left_top_radius at
         * 2130969351 and right_bottom_radius at 2130969686, because that array keeps its values in
         * ascending order.
         */
        public final static int radius = 2130969640;
        public final static int right_bottom_radius = 2130969686;
        public final static int right_icon = 2130969687;
        public final static int right_text = 2130969688;
        public final static int right_top_radius = 2130969689;
        public final static int start_image = 2130969772;
        public final static int text_value = 2130969913;
        /**
         * Shared by two styleables: index 7 of ActionBarTitle and index 4 of SettingSelectItem,
         * both holding 2130969947.
         */
        public final static int title = 2130969947;
        public final static int title_color = 2130969962;
        /**
         * The largest attribute value, 2130970000, so it is the last entry of
         * StyleableRes.AutoLinkStyleTextView, at index 4.
         */
        public final static int type = 2130970000;

        private AttrRes() {

        }
    }

    /**
     * Identifiers for color resources. The declaration order does not follow value order, as
     * colorPrimary at 2131099735 comes before colorAccent at 2131099733. For constant fields this
     * has no effect, so new entries can go anywhere in the class.
     */
    public final static class ColorRes {
        public final static int black12 = 2131099712;
        public final static int black60 = 2131099713;
        public final static int black87 = 2131099714;
        public final static int colorPrimary = 2131099735;
        public final static int colorAccent = 2131099733;
        public final static int color_136A8A = 2131099737;
        public final static int color_3a59cb = 2131099741;
        public final static int color_4d4d4d = 2131099742;
        public final static int color_949494 = 2131099744;
        public final static int color_AED3E0 = 2131099745;
        public final static int color_FC9C97 = 2131099746;
        public final static int color_b3b3b3 = 2131099750;
        public final static int color_content_bg = 2131099754;
        public final static int color_dark_light_text = 2131099755;
        public final static int color_head_bg = 2131099761;
        public final static int color_privacy_text = 2131099772;
        public final static int color_privacy_text_bg = 2131099773;
        public final static int color_ptotocol_content = 2131099774;
        public final static int color_ptotocol_line = 2131099775;
        public final static int color_ptotocol_title = 2131099776;
        public final static int color_region_bg = 2131099779;
        public final static int color_region_category_text = 2131099781;
        public final static int color_region_item_text = 2131099785;
        public final static int color_region_line_bg = 2131099787;
        public final static int color_result_ad_bg = 2131099792;
        public final static int color_result_media_bg = 2131099793;
        public final static int color_splash_bg = 2131099799;
        public final static int color_title = 2131099800;
        public final static int color_user_btn_text_nor = 2131099801;
        public final static int color_user_btn_text_sel = 2131099802;
        public final static int color_vertify_mail_desc = 2131099805;
        public final static int text_gray = 2131100746;
        public final static int transparent = 2131100751;
        public final static int white = 2131100768;
        public final static int white40 = 2131100769;
        public final static int white60 = 2131100770;
        public final static int white8 = 2131100771;
        public final static int white80 = 2131100772;

        /**
         * The private constructor with an empty body repeats the same non-instantiable pattern
         * used by every holder class here.
         */
        private ColorRes() {

        }
    }

    /**
     * Identifiers for dimension resources. Only two are declared, and code outside this class
     * looks them up by these names.
     */
    public final static class DimenRes {
        public final static int ratingbar_size = 2131166270;
        public final static int title_bar_margin_start = 2131166357;

        private DimenRes() {

        }
    }

    /**
     * Identifiers for drawable resources. The blank lines between groups are only visual, and the
     * fields have no order that code depends on.
     */
    public final static class DrawableRes {
        public final static int alpha_black_bg = 2131230853;
        public final static int alpha_splash_bg = 2131230854;
        public final static int alternative_billing_agreement_root = 2131230855;
        public final static int alternative_billing_bg_btn_continue = 2131230856;
        public final static int alternative_billing_bg_btn_learn = 2131230857;
        public final static int alternative_billing_bg_method = 2131230858;
        public final static int alternative_billing_bg_root = 2131230859;
        public final static int bg_action_btn_primary = 2131230914;
        public final static int bg_action_btn_secondary = 2131230916;
        public final static int bg_shape_radius_item = 2131230944;
        public final static int bg_top_corner_common = 2131230950;
        public final static int bg_top_corner_light_green = 2131230951;
        public final static int common_dialog_bg = 2131231126;
        public final static int custom_ratingbar = 2131231147;
        public final static int ic_smart_location = 2131231221;
        public final static int icon_ad_close = 2131231228;
        public final static int icon_ad_close_sec = 2131231229;
        public final static int icon_free = 2131231250;
        public final static int icon_loader = 2131231253;

        public final static int icon_rate = 2131231260;
        public final static int icon_rate_nor = 2131231261;
        public final static int icon_rate_sel = 2131231262;
        public final static int icon_success = 2131231265;
        public final static int icon_support_more = 2131231266;
        public final static int icon_support_place = 2131231267;
        public final static int icon_toggle_nor = 2131231268;
        public final static int icon_toggle_sel = 2131231269;
        public final static int icon_vip = 2131231272;

        public final static int launch_pic_bg = 2131231277;
        public final static int launch_pic_logo = 2131231278;
        public final static int logo_play_24px_clr = 2131231284;
        public final static int main_bg = 2131231297;

        public final static int native_ad_splash_home_bg = 2131231636;

        public final static int nav_icon_back = 2131231638;
        public final static int nav_icon_exit = 2131231641;
        public final static int nav_icon_feedback = 2131231642;
        public final static int nav_icon_records_2_act = 2131231643;
        /**
         * Declared after nav_icon_records_2_act although its value, 2131231639, is lower. Order in
         * this list carries no meaning.
         */
        public final static int nav_icon_back_black = 2131231639;

        public final static int notification_icon_download = 2131231655;
        public final static int notification_icon_upload = 2131231656;
        public final static int notification_switch_off = 2131231658;
        public final static int notification_switch_on = 2131231659;

        public final static int pic_logo_googleplay = 2131231689;
        public final static int searchbar_icon_clear = 2131231946;
        public final static int selector_kill_switch = 2131231981;
        public final static int selector_notifiy = 2131231982;
        public final static int selector_region = 2131231983;
        public final static int selector_server_search = 2131231984;
        public final static int shape_ad = 2131231986;
        public final static int shape_ad_btn_close = 2131231987;
        public final static int shape_ad_btn_one = 2131231989;
        public final static int shape_ad_btn_result = 2131231990;
        public final static int shape_ad_btn_second = 2131231991;
        public final static int shape_ad_btn_splash_home = 2131231992;
        public final static int shape_ad_connect_result = 2131231993;
        public final static int shape_reward_check = 2131232030;
        public final static int shape_server_search_nor = 2131232031;
        public final static int shape_server_search_selected = 2131232032;
        public final static int shape_splash_loading = 2131232033;
        public final static int switches_off = 2131232050;
        public final static int switches_on = 2131232051;

        public final static int user_btn_dark_bg = 2131232160;
        public final static int user_btn_disable_bg = 2131232161;
        public final static int user_btn_light_bg = 2131232163;

        public final static int web_more = 2131232167;

        private DrawableRes() {

        }
    }

    /**
     * Identifiers for view ids. Several names also exist in other holders with different values:
     * content, title, start_image and refresh. The enclosing class, not the field name alone,
     * decides which number a caller gets.
     */
    public final static class IdRes {
        public final static int ad_media = 2131361881;
        public final static int back = 2131361931;
        public final static int btn_accept = 2131362034;
        public final static int btn_callto = 2131362036;
        public final static int btn_close = 2131362040;
        public final static int btn_confirm = 2131362041;
        public final static int btn_continue = 2131362042;
        public final static int btn_install = 2131362047;
        public final static int btn_learn_more = 2131362049;
        public final static int btn_succeed = 2131362060;
        /**
         * Placed ahead of its related dialog ids though its value is higher than theirs. As with
         * the other holders, the listing order is free.
         */
        public final static int common_alert_dialog_main_layout = 2131362106;
        public final static int common_alert_dialog_content_text = 2131362103;
        public final static int common_alert_dialog_dual_container = 2131362104;
        public final static int common_alert_dialog_left_text = 2131362105;
        public final static int common_alert_dialog_right_text = 2131362107;
        public final static int common_alert_dialog_single_text = 2131362108;
        public final static int common_alert_dialog_title_text = 2131362109;
        /**
         * Not the same as AttrRes.content. This view id is 2131362114, while the attribute is
         * 2130968913. Passing the wrong one to a lookup yields a different resource or none.
         */
        public final static int content = 2131362114;
        public final static int content_more = 2131362120;
        public final static int content_text = 2131362121;
        public final static int content_title = 2131362122;
        public final static int content_body = 2131362116;
        public final static int content_loading = 2131362118;
        public final static int content_loading_tips = 2131362119;
        public final static int default_browser = 2131362143;
        public final static int dialog_action_cancel = 2131362153;
        public final static int dialog_action_choose_a = 2131362154;
        public final static int dialog_action_choose_b = 2131362155;
        public final static int dialog_message = 2131362159;
        public final static int dialog_root = 2131362160;
        public final static int dialog_title = 2131362161;
        public final static int fl_splash = 2131362255;
        public final static int fl_top = 2131362256;
        public final static int iv_app_icon = 2131362587;
        public final static int iv_connect = 2131362593;
        public final static int iv_disconnect = 2131362594;
        public final static int iv_loader = 2131362607;
        public final static int iv_logo = 2131362609;
        public final static int iv_proto_check = 2131362616;
        public final static int iv_right = 2131362620;
        public final static int iv_select = 2131362621;
        public final static int iv_sub_left_icon = 2131362627;
        public final static int ll_connect_status = 2131362665;
        public final static int ll_connect_status_small = 2131362666;
        public final static int ll_net_speed = 2131362692;
        public final static int ll_reward_failed = 2131362696;
        public final static int ll_reward_progress = 2131362697;
        public final static int ll_reward_succeed = 2131362698;
        public final static int progressBar = 2131363070;
        public final static int progressRoot = 2131363072;
        public final static int proto_auto = 2131363077;
        public final static int proto_gts = 2131363078;
        public final static int proto_ssw = 2131363079;
        public final static int proto_tcp = 2131363080;
        public final static int proto_tcp_classical = 2131363081;
        public final static int proto_trojan = 2131363082;
        public final static int rcv_choices = 2131363090;
        public final static int refresh = 2131363095;
        public final static int right_title = 2131363108;
        public final static int rl_content = 2131363112;
        public final static int root_choice = 2131363125;
        /**
         * Same name as AttrRes.start_image, but a different number: 2131363709 here against
         * 2130969772 there.
         */
        public final static int start_image = 2131363709;
        public final static int tik_action_bar = 2131363753;
        /**
         * Distinct from AttrRes.title (2130969947) and StringRes values. Use IdRes.title only
         * where a view id is expected.
         */
        public final static int title = 2131363758;
        public final static int tmpl_banner = 2131363761;
        public final static int tmpl_icon = 2131363763;
        public final static int tmpl_label = 2131363764;
        public final static int tmpl_extra = 2131363762;
        public final static int tv = 2131363788;
        public final static int tv_ad_headline = 2131363795;
        public final static int tv_ad_title = 2131363796;
        public final static int tv_app_name = 2131363797;
        public final static int tv_body = 2131363800;
        public final static int tv_config = 2131363805;
        public final static int tv_content = 2131363810;
        public final static int tv_download = 2131363825;
        public final static int tv_name = 2131363856;
        public final static int tv_proto_content = 2131363876;
        public final static int tv_proto_title = 2131363877;
        public final static int tv_server = 2131363888;
        public final static int tv_succeed_time = 2131363902;
        public final static int tv_upload = 2131363917;

        private IdRes() {

        }
    }

    /**
     * Identifiers for layout resources. The blank lines group related screens, dialogs, list
     * items, native ad styles, notifications and payment dialogs, with no effect on the values.
     */
    public final static class LayoutRes {
        public final static int activity_debug = 2131558433;
        public final static int activity_privacy = 2131558451;
        public final static int activity_protocol = 2131558452;
        public final static int activity_reward_result = 2131558454;
        public final static int activity_splash = 2131558457;
        public final static int activity_webview = 2131558474;

        public final static int alternative_billing_method = 2131558477;

        public final static int dialog_choice = 2131558692;
        public final static int dialog_common_alert = 2131558693;
        public final static int dialog_reward_failed = 2131558708;
        public final static int dialog_reward_progress = 2131558709;
        public final static int dialog_reward_succeed = 2131558710;

        public final static int item_action_bar = 2131558724;
        public final static int item_app = 2131558725;

        public final static int native_ad_connect_result = 2131558911;
        public final static int native_ad_home_banner = 2131558912;
        public final static int native_ad_splash_home = 2131558913;
        public final static int native_ad_style_1 = 2131558914;
        public final static int native_ad_style_2 = 2131558915;
        public final static int native_ad_style_3 = 2131558916;

        public final static int notify_connect_status = 2131558932;
        public final static int notify_connect_status_small = 2131558933;

        public final static int pay_choice_dialog_agreement = 2131558935;
        public final static int pay_choice_dialog_discover = 2131558936;

        public final static int view_protocol_item = 2131559145;
        public final static int view_user_button = 2131559148;

        /**
         * This private constructor is written on one line but behaves the same as the others. It
         * only blocks instantiation.
         */
        private LayoutRes() { }
    }

    /**
     * Identifiers for menu resources. Only one entry is declared.
     */
    public final static class MenuRes {
        public final static int toolbar_menu = 2131689475;

        private MenuRes() {

        }
    }

    /**
     * Identifiers for mipmap resources, a kind kept apart from DrawableRes. The two holders must
     * not be mixed when looking up images.
     */
    public final static class MipmapRes {
        public final static int banner_asm_supports = 2131755010;
        public final static int banner_billing_supports = 2131755011;
        public final static int ic_fastest_location = 2131755032;
        public final static int ic_launcher_round = 2131755036;

        private MipmapRes() {

        }
    }

    /**
     * Identifiers for string resources. The entries are roughly alphabetical, but nothing depends
     * on that order, and a new string may be added at any position.
     */
    public final static class StringRes {
        public final static int Connection = 2131951616;
        public final static int accept = 2131951648;
        public final static int action_no_and_format = 2131951664;
        public final static int action_try_again = 2131951668;
        public final static int action_yes_and_format = 2131951669;
        public final static int ad = 2131951670;
        public final static int all = 2131951700;
        public final static int all_app = 2131951701;
        public final static int already_subscribed = 2131951704;
        public final static int alternative_billing_agreement_body = 2131951705;
        public final static int alternative_billing_agreement_body_eea_en = 2131951706;
        public final static int alternative_billing_agreement_btn_continue = 2131951707;
        public final static int alternative_billing_agreement_btn_learn = 2131951708;
        public final static int alternative_billing_agreement_more = 2131951709;
        public final static int alternative_billing_agreement_title = 2131951710;
        public final static int alternative_billing_body = 2131951711;
        public final static int alternative_billing_extra_more = 2131951712;
        public final static int alternative_billing_sdk = 2131951713;
        public final static int alternative_billing_tips_create_transaction_token = 2131951714;
        public final static int alternative_billing_tips_discovering = 2131951715;
        public final static int alternative_billing_title = 2131951716;
        public final static int app_name = 2131951722;
        public final static int app_proxy_tips = 2131951723;
        public final static int auto_proto_content = 2131951741;
        public final static int cancel = 2131951828;
        public final static int check_for_updates = 2131951846;
        public final static int check_vpn_rights = 2131951849;
        public final static int close = 2131951853;
        public final static int community_started = 2131951874;
        public final static int community_started_tips = 2131951875;
        public final static int congratulations = 2131951879;
        public final static int connect_failed = 2131951881;
        public final static int connect_success = 2131951882;
        public final static int connect_tip = 2131951883;
        public final static int connected = 2131951884;
        public final static int connected_soon = 2131951885;
        public final static int contact_information = 2131951887;
        public final static int currency_dollar_sign = 2131951897;
        public final static int current_server = 2131951898;
        public final static int default_notification_channel_id = 2131951903;
        public final static int default_notification_channel_name = 2131951904;
        public final static int disconnect = 2131951913;
        public final static int disconnect_states = 2131951914;
        public final static int down_load = 2131951920;
        public final static int download = 2131951921;
        public final static int dscription = 2131951923;
        public final static int email_invalida_tips = 2131951944;
        public final static int error_reconnect_tips = 2131951964;
        public final static int fastest_location = 2131951976;
        public final static int feedback = 2131951979;
        public final static int feedback_hint = 2131951980;
        public final static int feedback_input_contact = 2131951981;
        public final static int free_location = 2131951992;
        public final static int free_server = 2131951993;
        public final static int game = 2131951994;
        public final static int game_proto_content = 2131951995;
        public final static int game_proto_title = 2131951996;
        public final static int get_more_time = 2131952002;
        public final static int get_more_time_tips = 2131952003;
        public final static int get_reward_progress = 2131952004;
        public final static int goto_login = 2131952011;
        public final static int guide_tips_1 = 2131952016;
        public final static int guide_tips_2 = 2131952017;
        public final static int guide_tips_3 = 2131952018;
        public final static int hint_loading_ad = 2131952071;
        public final static int input_email = 2131952089;
        public final static int install = 2131952090;
        public final static int install_app_tips = 2131952091;
        public final static int join_now = 2131952106;
        public final static int kill_switch = 2131952107;
        public final static int kill_switch_tips = 2131952108;
        public final static int learn = 2131952121;
        public final static int line_selection = 2131952124;
        public final static int live_chat_url = 2131952125;
        public final static int live_support = 2131952126;
        public final static int loading = 2131952127;
        public final static int main_location = 2131952159;
        public final static int mo = 2131952231;
        public final static int month_price = 2131952268;
        public final static int newest_version = 2131952339;
        public final static int next_time = 2131952340;
        public final static int no_ads = 2131952343;
        public final static int not_available_region = 2131952350;
        public final static int nothing_restore = 2131952354;
        public final static int notify_download = 2131952358;
        public final static int notify_upload = 2131952359;
        public final static int novpn = 2131952360;
        public final static int ok = 2131952369;
        public final static int open_browser = 2131952372;
        public final static int pay_fail_desc = 2131952392;
        public final static int pay_fail_title = 2131952393;
        public final static int pay_retry = 2131952394;
        public final static int pay_success_tips = 2131952397;
        public final static int per_year = 2131952400;
        public final static int please_try_again_later = 2131952405;
        public final static int premium = 2131952406;
        public final static int premium_server = 2131952409;
        public final static int premuium_server_tip_content = 2131952412;
        public final static int price_sign = 2131952413;
        public final static int price_sign_desc = 2131952414;
        public final static int price_sign_end = 2131952415;
        public final static int privacy_content = 2131952416;
        public final static int privacy_policy = 2131952417;
        public final static int privacy_title = 2131952420;
        public final static int product_already_owned = 2131952421;
        public final static int product_already_owned_restore = 2131952422;
        public final static int product_info_err = 2131952423;
        public final static int protocol = 2131952426;
        public final static int purchase_fail = 2131952428;
        public final static int purchase_user_cancelled = 2131952430;
        public final static int question_input_tips = 2131952433;
        public final static int receive_self_broadcasts = 2131952438;
        public final static int receive_self_broadcasts_desc = 2131952439;
        public final static int recommend_price_tips = 2131952441;
        public final static int recommend_price_upgrade_tips = 2131952442;
        public final static int reconnect = 2131952444;
        /**
         * Same name as IdRes.refresh but a different value, 2131952458 against 2131363095. The
         * string identifier is the one to pass where text is expected.
         */
        public final static int refresh = 2131952458;
        public final static int restore = 2131952468;
        public final static int restore_success = 2131952471;
        public final static int review_title = 2131952472;
        public final static int reward_access_failed = 2131952473;
        public final static int reward_succeed_note = 2131952475;
        public final static int reward_succeed_time = 2131952476;
        public final static int search_for_app = 2131952673;
        public final static int search_for_country = 2131952674;
        public final static int server_down_tips_format = 2131952715;
        public final static int server_ip = 2131952716;
        public final static int server_latency = 2131952717;
        public final static int set_proxy_tips = 2131952722;
        public final static int setting = 2131952723;
        public final static int setting_app_proxy = 2131952727;
        public final static int settings_show_lines = 2131952741;
        public final static int ssw_proto_content = 2131952756;
        public final static int ssw_proto_title = 2131952757;
        public final static int standard = 2131952758;
        public final static int state_connecting = 2131952765;
        public final static int streaming = 2131952773;
        public final static int submit = 2131952777;
        public final static int submit_success = 2131952778;
        public final static int subscribe_now = 2131952781;
        public final static int tcp_classical_proto_content = 2131952796;
        public final static int tcp_classical_proto_title = 2131952797;
        public final static int tcp_proto_content = 2131952798;
        public final static int tcp_proto_title = 2131952799;
        public final static int terms_of_service = 2131952800;
        public final static int text_app_proxy = 2131952804;
        public final static int text_confirm = 2131952805;
        public final static int text_disconnect = 2131952807;
        public final static int text_share = 2131952812;
        public final static int three_days_free_trail = 2131952817;
        /**
         * Listed before the tips_ entries although its value, 2131952885, is higher than theirs.
         * Declaration order of constants has no runtime effect.
         */
        public final static int to_review = 2131952885;
        public final static int tips_goods_list_reloading = 2131952852;
        public final static int tips_http_request_404 = 2131952853;
        public final static int tips_http_request_416 = 2131952854;
        public final static int tips_http_request_429 = 2131952855;
        public final static int tips_logging_out = 2131952857;
        public final static int tips_net_check_network = 2131952858;
        public final static int tips_net_timeout = 2131952859;
        public final static int tips_net_unavailable = 2131952860;
        public final static int tips_offline_switch_auto = 2131952861;
        public final static int traning = 2131952892;
        public final static int trojan_proto_content = 2131952898;
        public final static int trojan_proto_title = 2131952899;
        public final static int try_it = 2131952900;
        public final static int unlimited_bandwidth = 2131953037;
        public final static int unlimited_traffic = 2131953038;
        public final static int unprotected = 2131953041;
        public final static int up_load = 2131953043;
        public final static int update_confirm = 2131953044;
        public final static int update_message_google = 2131953046;
        public final static int upgrade_now = 2131953048;
        public final static int upload_success = 2131953053;
        public final static int uploading_log = 2131953054;
        public final static int vpn_permission_denied = 2131953065;
        public final static int wait_but_success = 2131953070;
        public final static int wait_disconnect = 2131953071;
        public final static int wait_text = 2131953073;
        public final static int waitformoment1 = 2131953075;
        public final static int waiting_tips = 2131953076;
        public final static int warning_text2_format = 2131953078;
        public final static int watch_ad = 2131953079;
        public final static int whatsapp = 2131953081;
        public final static int worldwide_location = 2131953083;
        public final static int yearly_price_tips = 2131953088;
        public final static int you_connected = 2131953090;
        public final static int your_ip = 2131953091;
        public final static int your_ip_name = 2131953092;

        private StringRes() {

        }
    }

    /**
     * Identifiers for style resources. Its constructor closes without the blank line used
     * elsewhere, which makes no difference.
     */
    public final static class StyleRes {
        public final static int AnimationFromBottom = 2132017163;
        public final static int CustomDialog = 2132017456;
        public final static int Translucent_NoTitle = 2132017989;
        public final static int Widget_Dialog = 2132018080;
        public final static int alert_dialog = 2132018388;
        public final static int alert_dialog_v2 = 2132018389;
        public final static int customRatingBar = 2132018417;

        private StyleRes() {
        }
    }

    /**
     * Identifiers for animation resources. The fields are not in value order, for example
     * bottom_in at 2130771985 after left_out at 2130772012, which is harmless for constants.
     */
    public final static class AnimRes {
        public final static int alpha_out = 2130771980;
        public final static int left_in = 2130772011;
        public final static int left_out = 2130772012;
        public final static int bottom_in = 2130771985;
        public final static int bottom_out = 2130771986;
        public final static int reward_progress_round_rotate = 2130772036;
        public final static int scale_in = 2130772037;
        public final static int top_in = 2130772041;
        public final static int top_out = 2130772042;

        private AnimRes() {

        }
    }

    /**
     * Groups attributes per custom component. Each int array lists the AttrRes values that
     * component reads, in ascending numeric order. Each companion constant named Component_attr is
     * the position of that attribute in its array. Unlike the scalar fields, the arrays are not
     * compile-time constants: they are built when StyleableRes is first initialized and are
     * referenced, not copied, by callers. To add an attribute, insert its value at its sorted
     * position and renumber every index constant that follows it.
     */
    public final static class StyleableRes {
        /**
         * The nine values ascend from 2130969231 to 2130969962 and map to AttrRes
         * is_show_right_icon, is_show_right_text, is_show_sub_icon, left_icon, left_sub_icon,
         * right_icon, right_text, title and title_color, in that order.
         */
        public final static int[] ActionBarTitle =  {
                2130969231,
                2130969232,
                2130969233,
                2130969349,
                2130969350,
                2130969687,
                2130969688,
                2130969947,
                2130969962,
        };

        /**
         * Worked case: ActionBarTitle_right_icon is 5, and ActionBarTitle[5] is 2130969687, which
         * equals AttrRes.right_icon. Each index here must stay in step with the array positions
         * above.
         */
        public final static int ActionBarTitle_is_show_right_icon = 0;
        public final static int ActionBarTitle_is_show_right_text = 1;
        public final static int ActionBarTitle_is_show_sub_icon = 2;
        public final static int ActionBarTitle_left_icon = 3;
        public final static int ActionBarTitle_left_sub_icon = 4;
        public final static int ActionBarTitle_right_icon = 5;
        public final static int ActionBarTitle_right_text = 6;
        public final static int ActionBarTitle_title = 7;
        public final static int ActionBarTitle_title_color = 8;

        /**
         * Five values in ascending order, from AttrRes.default_color (2130968984) to AttrRes.type
         * (2130970000).
         */
        public final static int[] AutoLinkStyleTextView =  {
                2130968984,
                2130969158,
                2130969772,
                2130969913,
                2130970000,
        };

        /**
         * Worked case: AutoLinkStyleTextView_start_image is 2, and AutoLinkStyleTextView[2] is
         * 2130969772, equal to AttrRes.start_image. An index past 4 would fall outside this
         * five-element array.
         */
        public final static int AutoLinkStyleTextView_default_color = 0;
        public final static int AutoLinkStyleTextView_has_under_line = 1;
        public final static int AutoLinkStyleTextView_start_image = 2;
        public final static int AutoLinkStyleTextView_text_value = 3;
        public final static int AutoLinkStyleTextView_type = 4;

        /**
         * Only the corner radius attributes: the four per-corner values plus the shared radius,
         * sorted so the two left corners (2130969348, 2130969351) come before radius (2130969640)
         * and the right corners.
         */
        public final static int[] RoundCornerImageView = {
                2130969348,
                2130969351,
                2130969640,
                2130969686,
                2130969689,
        };

        public final static int RoundCornerImageView_left_bottom_radius = 0;
        public final static int RoundCornerImageView_left_top_radius = 1;
        /**
         * Worked case: index 2 selects RoundCornerImageView[2], which is 2130969640, the value of
         * AttrRes.radius.
         */
        public final static int RoundCornerImageView_radius = 2;
        public final static int RoundCornerImageView_right_bottom_radius = 3;
        public final static int RoundCornerImageView_right_top_radius = 4;

        /**
         * Mixes text attributes (content, title) with visibility flags for rounded top and bottom
         * edges. They are ordered by value, so title (2130969947) comes last even though it is
         * declared near the end of AttrRes.
         */
        public final static int[] SettingSelectItem =  {
                2130968913,
                2130969229,
                2130969230,
                2130969234,
                2130969947,
        };

        /**
         * Worked case: SettingSelectItem_is_show_top_radius is 3, and SettingSelectItem[3] is
         * 2130969234, which is AttrRes.is_show_top_radius. It comes after is_show_content at index
         * 2 because 2130969230 is smaller.
         */
        public final static int SettingSelectItem_content = 0;
        public final static int SettingSelectItem_is_show_bootom_radius = 1;
        public final static int SettingSelectItem_is_show_content = 2;
        public final static int SettingSelectItem_is_show_top_radius = 3;
        public final static int SettingSelectItem_title = 4;

        /**
         * Two attributes, content (2130968913) and isDark (2130969221), in ascending order. The
         * content entry is the same value used at index 0 of SettingSelectItem.
         */
        public final static int[] UserButton = {
                2130968913,
                2130969221,
        };

        /**
         * Worked case: UserButton_isDark is 1, and UserButton[1] is 2130969221, which equals
         * AttrRes.isDark.
         */
        public final static int UserButton_content = 0;
        public final static int UserButton_isDark = 1;

        /**
         * Private, like the other holders. The arrays and indexes are reached only as static
         * members.
         */
        private StyleableRes() {

        }
    }

    /**
     * Identifiers for XML resources. The only entry names a network security configuration file,
     * which is referenced by this number rather than by path.
     */
    public final static class XmlRes {
        public final static int network_security_config = 2132148227;

        private XmlRes() {

        }
    }
}
