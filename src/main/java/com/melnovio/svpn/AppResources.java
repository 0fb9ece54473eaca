/*
 * Gives resource identifiers names, as integer constants sorted into nested holder classes by
 * resource kind, so other code can refer to animations, colors, layouts, strings, view ids and the
 * rest by name instead of by raw number. Each holder except StyleableRes uses its own numeric
 * band, and the bands rise from one holder to the next without overlapping, so one name can appear
 * in two holders and still mean two different values. The only logic is a static initializer in
 * StyleableRes, which builds attribute-id arrays from AttrRes constants; its paired index
 * constants give each attribute's position in its array. None of the holders is ever instantiated.
 */
package com.melnovio.svpn;

/**
 * Every int field below is static final and set from a literal, which makes it a constant variable
 * that the Java compiler copies into each class that reads it. If a value here changes, every
 * caller must be recompiled, or it keeps the old number. The final modifier and the private
 * constructor leave the class as a namespace only.
 */
public final class AppResources {

    /**
     * Declaring this constructor stops Java from adding its implicit public no-argument one.
     * Because it is the only constructor, no code outside this class can create an instance.
     */
    private AppResources() {
        // Hide constructor
    }

    /**
     * These are the identifiers for the animation group: thirteen constants in the lowest band of
     * the file. The values rise in declaration order but have gaps, for example from 2130771982 to
     * 2130771985 between anim_round_rotate_rtl and bottom_in. A new entry therefore cannot be
     * assumed to take the next free integer.
     */
    public static final class AnimRes {

        /**
         * This value and anim_round_rotate_rtl are adjacent, 2130771981 and 2130771982. Only the
         * names pair them, since nothing in this file reads either one.
         */
        public static final int anim_round_rotate = 2130771981;

        public static final int anim_round_rotate_rtl = 2130771982;

        public static final int bottom_in = 2130771985;

        public static final int bottom_out = 2130771986;

        public static final int bubble_in = 2130771999;

        /**
         * This is the one entry in this holder whose name does not end in a direction or in/out
         * word. The code treats it no differently from its neighbours.
         */
        public static final int bubble_interpolator = 2130772000;

        public static final int fade_bottom_in = 2130772008;

        public static final int fade_bottom_out = 2130772009;

        public static final int pop_in_bottomtoup = 2130772032;

        public static final int pop_out_uptobottom = 2130772033;

        public static final int top_in = 2130772041;

        /**
         * The spelling is exactly as shown, and every reference must match it, because a different
         * spelling names a field that does not exist and will not compile. tranlate_dialog_out
         * below follows the same rule.
         */
        public static final int tranlate_dialog_in = 2130772043;

        public static final int tranlate_dialog_out = 2130772044;

        private AnimRes() {
        }

    }


    /**
     * This holder has only three array identifiers, 2130903042, 2130903043 and 2130903047. The gap
     * after the second value shows that this band is not dense either.
     */
    public static final class ArrayRes {

        /**
         * This value and chat_q_and_a_default_part_q are numerically adjacent, but nothing in this
         * file links the two arrays. Code that pairs them must keep their lengths and order in
         * step on its own.
         */
        public static final int chat_q_and_a_default_part_a = 2130903042;

        public static final int chat_q_and_a_default_part_q = 2130903043;

        public static final int product_url = 2130903047;

        private ArrayRes() {
        }

    }


    /**
     * These are the attribute identifiers, and the only holder that other code in this file reads.
     * StyleableRes builds every one of its arrays from these constants, so changing a value here
     * changes those arrays at the next compile. Changing the relative order of values here can
     * break the ascending order those arrays keep.
     */
    public static final class AttrRes {

        /**
         * Three StyleableRes arrays use this attribute, and it sits at index 0 in each of them:
         * SettingSelectItem, UserBackground and UserButton. At 2130968913 it is the smallest
         * attribute value in this holder, which is why it comes first. It is a different constant
         * from IdRes.content, 2131362114.
         */
        public static final int content = 2130968913;

        /**
         * UserInput has this attribute at index 0, since 2130969170 is the lowest of that array's
         * five values.
         */
        public static final int hint = 2130969170;

        /**
         * Only UserButton uses this attribute, at index 1, after content, because 2130969221 is
         * greater than 2130968913.
         */
        public static final int isDark = 2130969221;

        /**
         * UserInput holds this attribute at index 1 (2130969226), between hint and is_password.
         */
        public static final int is_email = 2130969226;

        /**
         * UserInput holds this attribute at index 2. Its value, 2130969227, is one above is_email.
         */
        public static final int is_password = 2130969227;

        /**
         * UserBackground holds this attribute at index 1, between content (2130968913) and
         * sub_content (2130969789).
         */
        public static final int is_set_sub_color = 2130969228;

        /**
         * The spelling is exactly as shown. SettingSelectItem holds this attribute at index 1
         * (2130969229), and SettingSelectItem_is_show_bootom_radius must use the same spelling.
         */
        public static final int is_show_bootom_radius = 2130969229;

        /**
         * SettingSelectItem holds this attribute at index 2, at 2130969230, one above
         * is_show_bootom_radius.
         */
        public static final int is_show_content = 2130969230;

        /**
         * UserInput holds this attribute at index 3 (2130969231), just below left_icon.
         */
        public static final int is_show_right_icon = 2130969231;

        /**
         * SettingSelectItem holds this attribute at index 3. Its value, 2130969234, lies between
         * is_show_content and title.
         */
        public static final int is_show_top_radius = 2130969234;

        /**
         * UserInput holds this attribute at index 4, because at 2130969349 it is the largest of
         * that array's values.
         */
        public static final int left_icon = 2130969349;

        /**
         * This is the only element of StyleableRes.RBase, so RBase_radius is 0.
         */
        public static final int radius = 2130969640;

        /**
         * UserBackground holds this attribute at index 2 (2130969789), before the two colour
         * attributes that follow it numerically.
         */
        public static final int sub_content = 2130969789;

        /**
         * This value, 2130969790, is lower than sub_content_color_start, 2130969791. In
         * UserBackground the end attribute therefore comes at index 3 and the start attribute at
         * index 4, even though start sounds like it should come first.
         */
        public static final int sub_content_color_end = 2130969790;

        /**
         * This is the highest of UserBackground's five values, so it takes the last index, 4.
         */
        public static final int sub_content_color_start = 2130969791;

        /**
         * Two arrays use this attribute: SettingItem, at index 0, and SettingSelectItem, at index
         * 4, where its value 2130969947 is the largest of the five. IdRes.title is a separate
         * constant, 2131363758.
         */
        public static final int title = 2130969947;

        private AttrRes() {
        }

    }


    /**
     * These are the color identifiers, one holder above AttrRes in the banding. Here and in the
     * later holders, a field holds an identifier and not the resource content. Callers must look
     * the identifier up to get the actual color.
     */
    public static final class ColorRes {

        public static final int app_color_grey = 2131099677;

        public static final int app_color_white_transparent = 2131099678;

        public static final int bg_gray = 2131099704;

        public static final int bg_half_black = 2131099705;

        public static final int bg_half_main = 2131099706;

        public static final int bg_half_white = 2131099707;

        public static final int bg_half_white_proxy = 2131099708;

        public static final int bg_main_black = 2131099709;

        public static final int bg_menu = 2131099710;

        public static final int colorAccent = 2131099733;

        public static final int colorBtn = 2131099734;

        public static final int colorPrimary = 2131099735;

        public static final int colorPrimaryDark = 2131099736;

        public static final int color_136A8A = 2131099737;

        public static final int color_1C82A1 = 2131099738;

        public static final int color_29A4C1 = 2131099739;

        public static final int color_333333 = 2131099740;

        public static final int color_3a59cb = 2131099741;

        public static final int color_4d4d4d = 2131099742;

        public static final int color_60_4d4d4d = 2131099743;

        public static final int color_949494 = 2131099744;

        public static final int color_AED3E0 = 2131099745;

        public static final int color_FC9C97 = 2131099746;

        public static final int color_account_renew = 2131099747;

        public static final int color_account_status = 2131099748;

        public static final int color_account_status_vip = 2131099749;

        public static final int color_b3b3b3 = 2131099750;

        /**
         * This value and color_connect_succeed_line are adjacent (2131099752 and 2131099753). Only
         * the naming ties them together.
         */
        public static final int color_connect_succeed = 2131099752;

        public static final int color_connect_succeed_line = 2131099753;

        public static final int color_dark_light_text = 2131099755;

        public static final int color_e8e8e8 = 2131099756;

        public static final int color_fill_code_bg = 2131099757;

        public static final int color_fill_code_content = 2131099758;

        public static final int color_fill_invite_code = 2131099759;

        public static final int color_forget_pwd_text = 2131099760;

        /**
         * The spelling is exactly as shown. A reference spelled any other way does not compile.
         */
        public static final int color_input_line_foucs = 2131099762;

        public static final int color_input_line_nor = 2131099763;

        public static final int color_input_text = 2131099764;

        public static final int color_invite_code = 2131099765;

        public static final int color_logout = 2131099766;

        public static final int color_main_nav = 2131099767;

        /**
         * The spelling is exactly as shown. The two constants that follow use the same prefix.
         */
        public static final int color_onther_device_btn_text = 2131099768;

        public static final int color_onther_device_content = 2131099769;

        public static final int color_onther_device_create = 2131099770;

        public static final int color_pay_status_text = 2131099771;

        public static final int color_privacy_text = 2131099772;

        public static final int color_privacy_text_bg = 2131099773;

        public static final int color_redeem_hint = 2131099777;

        public static final int color_redeem_input = 2131099778;

        public static final int color_region_bg = 2131099779;

        public static final int color_region_category_selected = 2131099780;

        public static final int color_region_category_text = 2131099781;

        public static final int color_region_item_bg = 2131099782;

        public static final int color_region_item_header = 2131099783;

        public static final int color_region_item_line = 2131099784;

        public static final int color_region_item_text = 2131099785;

        public static final int color_region_line = 2131099786;

        public static final int color_region_line_bg = 2131099787;

        public static final int color_region_search_cancel = 2131099788;

        public static final int color_region_search_hint = 2131099789;

        public static final int color_region_search_text = 2131099790;

        public static final int color_region_text = 2131099791;

        public static final int color_setting_bg = 2131099794;

        public static final int color_setting_content_bg = 2131099795;

        public static final int color_setting_title = 2131099796;

        public static final int color_signin_text = 2131099797;

        public static final int color_speed = 2131099798;

        public static final int color_version = 2131099803;

        /**
         * The spelling is exactly as shown, and the _desc variant below it follows the same
         * prefix.
         */
        public static final int color_vertify_mail = 2131099804;

        public static final int color_vertify_mail_desc = 2131099805;

        public static final int com_facebook_button_background_color_focused = 2131099806;

        public static final int com_facebook_button_background_color_focused_disabled = 2131099807;

        public static final int com_facebook_button_border_color_focused = 2131099808;

        public static final int divider = 2131099883;

        public static final int h5p_active_color = 2131099888;

        public static final int h5p_inactive_color = 2131099889;

        public static final int h5p_line_color = 2131099890;

        public static final int main_nav_line = 2131100328;

        public static final int main_text = 2131100329;

        public static final int main_text_color = 2131100330;

        public static final int main_trans_text = 2131100331;

        /**
         * The value jumps from main_trans_text (2131100331) to 2131100660. Gaps like this appear
         * throughout the holder.
         */
        public static final int region_item_check = 2131100660;

        public static final int subs_tips_link = 2131100738;

        public static final int text_basic_ad_select = 2131100745;

        public static final int text_gray = 2131100746;

        public static final int text_grey_checked_warn = 2131100747;

        public static final int text_trans_white = 2131100748;

        public static final int transparent = 2131100751;

        public static final int white40 = 2131100769;

        public static final int white60 = 2131100770;

        public static final int white80 = 2131100772;

        private ColorRes() {
        }

    }


    /**
     * This holder has four dimension identifiers. The last one, 2131166370, is far above the other
     * three, 2131165440 to 2131165452.
     */
    public static final class DimenRes {

        public static final int fiam_outer_radius = 2131165440;

        public static final int login_def_margin = 2131165451;

        public static final int logout_margin = 2131165452;

        public static final int user_content_margin_top = 2131166370;

        private DimenRes() {
        }

    }


    /**
     * These are the drawable identifiers, the largest image holder. Several names here also appear
     * in other holders, for example logo (also in IdRes), location_logo (IdRes), icon_vip (IdRes)
     * and cancel (StringRes). The holder class used to qualify the name decides which value a
     * reference gets. For example, DrawableRes.icon_vip is 2131231272, while IdRes.icon_vip is
     * 2131362325.
     */
    public static final class DrawableRes {

        public static final int action_button_shadow = 2131230849;

        public static final int app_icon_shadow = 2131230860;

        public static final int background_circle = 2131230912;

        public static final int bg_account_status = 2131230913;

        public static final int bg_action_btn_primary_round = 2131230915;

        public static final int bg_actionbar = 2131230917;

        public static final int bg_basic_ad_select = 2131230918;

        public static final int bg_basic_ad_select_15m = 2131230919;

        public static final int bg_basic_ad_select_2h = 2131230920;

        public static final int bg_btn_cancel = 2131230921;

        public static final int bg_btn_confirm = 2131230922;

        public static final int bg_btn_confirm_circle = 2131230923;

        public static final int bg_btn_other_device = 2131230924;

        public static final int bg_chat_action = 2131230925;

        public static final int bg_chat_text_field = 2131230926;

        public static final int bg_corner_btn_tiny = 2131230927;

        public static final int bg_corner_input = 2131230928;

        public static final int bg_corner_region = 2131230929;

        public static final int bg_corner_region_main = 2131230930;

        public static final int bg_corner_white_tiny = 2131230931;

        public static final int bg_corner_white_trans_tiny = 2131230932;

        public static final int bg_home_banner_round = 2131230933;

        public static final int bg_light_green = 2131230934;

        public static final int bg_line_category = 2131230935;

        public static final int bg_location = 2131230936;

        public static final int bg_progress_bar = 2131230937;

        public static final int bg_proxy_app = 2131230938;

        public static final int bg_proxy_global = 2131230939;

        public static final int bg_region_suggestion = 2131230940;

        public static final int bg_region_type_free = 2131230941;

        public static final int bg_region_type_vip = 2131230942;

        public static final int bg_round_white = 2131230943;

        public static final int bg_shape_radius_item = 2131230944;

        public static final int bg_shape_setting_item = 2131230945;

        public static final int bg_submit_text_field = 2131230946;

        public static final int bg_subscribe_tile = 2131230947;

        public static final int bg_sure = 2131230948;

        public static final int bg_tab_category = 2131230949;

        public static final int bg_top_corner_light_green = 2131230951;

        public static final int bg_top_corner_solid_main = 2131230952;

        public static final int bg_trans_to_white_t2b = 2131230953;

        public static final int bg_upgrade_normal = 2131230954;

        public static final int bg_upgrade_selected = 2131230955;

        public static final int bg_upgrade_top = 2131230956;

        /**
         * The trailing underscore is part of the name, and the constant differs from
         * bg_vpn_install_44 on the next line (2131230957 and 2131230958).
         */
        public static final int bg_vpn_install_ = 2131230957;

        public static final int bg_vpn_install_44 = 2131230958;

        public static final int bg_white_radius_10 = 2131230959;

        public static final int bg_white_ring_btn = 2131230960;

        public static final int btn_round_white = 2131231116;

        public static final int btn_spot = 2131231117;

        public static final int btn_subscribe_bg = 2131231118;

        public static final int btn_subscribe_bg_src = 2131231119;

        public static final int btn_trial_bg = 2131231120;

        public static final int btn_upgrade = 2131231121;

        /**
         * StringRes has a constant with the same name, 2131951828. A reference written without its
         * holder class resolves according to the code's imports.
         */
        public static final int cancel = 2131231123;

        public static final int close_round_white = 2131231124;

        public static final int default_region = 2131231159;

        public static final int default_region_home = 2131231160;

        public static final int default_ripple = 2131231161;

        public static final int dialog_two_btn_dark_bg = 2131231169;

        public static final int dialog_two_btn_light_bg = 2131231170;

        public static final int fiam_bg_action_btn = 2131231174;

        public static final int fiam_bg_action_btn2 = 2131231175;

        public static final int h5p_card_bg_bottom = 2131231178;

        public static final int h5p_card_bg_middle = 2131231179;

        public static final int h5p_card_bg_top = 2131231180;

        public static final int h5p_input_box = 2131231181;

        public static final int h5p_input_box_psw = 2131231182;

        public static final int h5p_text_box_trans = 2131231183;

        public static final int home_btn_circle_connecing = 2131231184;

        public static final int home_btn_circle_connect = 2131231185;

        public static final int home_btn_circle_connected = 2131231186;

        public static final int home_btn_spot = 2131231187;

        public static final int homepage_icon_safe = 2131231188;

        public static final int homepage_icon_warning = 2131231189;

        public static final int ic_bg_main = 2131231191;

        /**
         * This holder has ic_check_mark_v1 and its _unchecked variant, but
         * ic_check_mark_v1_checked is in MipmapRes (2131755026). Code that switches between the
         * three states has to read from two holders.
         */
        public static final int ic_check_mark_v1 = 2131231198;

        public static final int ic_check_mark_v1_unchecked = 2131231199;

        public static final int ic_close_ad = 2131231202;

        public static final int ic_close_outline = 2131231203;

        public static final int ic_connect_download = 2131231204;

        public static final int ic_connect_upload = 2131231205;

        public static final int ic_default_goods = 2131231206;

        public static final int ic_free = 2131231207;

        public static final int ic_in = 2131231208;

        public static final int ic_more_down = 2131231213;

        public static final int ic_psw_eye = 2131231219;

        public static final int ic_smart_location = 2131231221;

        public static final int ic_vip = 2131231223;

        public static final int icon_099_devices = 2131231224;

        public static final int icon_099_faster = 2131231225;

        public static final int icon_099_servers = 2131231226;

        public static final int icon_099_support = 2131231227;

        public static final int icon_ad_close = 2131231228;

        public static final int icon_ad_close_sec = 2131231229;

        public static final int icon_addimage = 2131231230;

        public static final int icon_auto = 2131231231;

        public static final int icon_autoselect = 2131231232;

        public static final int icon_autoselect_white = 2131231233;

        public static final int icon_cancel = 2131231234;

        public static final int icon_checkbox_on = 2131231235;

        public static final int icon_connect_ads = 2131231236;

        public static final int icon_connect_faster_model = 2131231237;

        public static final int icon_connect_faster_servers = 2131231238;

        public static final int icon_connect_faster_style = 2131231239;

        public static final int icon_disconnect = 2131231240;

        public static final int icon_email = 2131231241;

        public static final int icon_failed = 2131231242;

        public static final int icon_faster_close = 2131231243;

        public static final int icon_faster_devices = 2131231244;

        public static final int icon_faster_faster = 2131231245;

        public static final int icon_faster_servers = 2131231246;

        public static final int icon_faster_support = 2131231247;

        public static final int icon_fill_invite_code = 2131231248;

        public static final int icon_forgetpassword = 2131231249;

        public static final int icon_free = 2131231250;

        public static final int icon_gift = 2131231251;

        public static final int icon_invite_friend = 2131231252;

        public static final int icon_lock = 2131231254;

        public static final int icon_more = 2131231255;

        public static final int icon_newpassword = 2131231256;

        public static final int icon_next = 2131231257;

        public static final int icon_password = 2131231258;

        public static final int icon_plane = 2131231259;

        public static final int icon_selected_1 = 2131231263;

        public static final int icon_send = 2131231264;

        public static final int icon_toggle_nor = 2131231268;

        public static final int icon_toggle_sel = 2131231269;

        public static final int icon_unlock = 2131231270;

        public static final int icon_user_head = 2131231271;

        /**
         * IdRes has a constant with the same name. Only the holder class tells them apart.
         */
        public static final int icon_vip = 2131231272;

        public static final int icon_vip_tab = 2131231273;

        public static final int invite_friend_bg = 2131231276;

        public static final int line_vertical_round = 2131231279;

        public static final int loading_bg_white = 2131231281;

        public static final int location_logo = 2131231282;

        /**
         * IdRes has a constant with the same name, 2131362715. Only the holder class tells them
         * apart.
         */
        public static final int logo = 2131231283;

        public static final int logout_text_bg = 2131231285;

        public static final int main_light_bg = 2131231298;

        public static final int menu_icon_about = 2131231477;

        public static final int menu_icon_devices = 2131231478;

        public static final int menu_icon_feedback = 2131231479;

        public static final int menu_icon_freepremium = 2131231480;

        public static final int menu_icon_help = 2131231481;

        public static final int menu_icon_invite = 2131231482;

        public static final int menu_icon_premium = 2131231483;

        public static final int menu_icon_restore = 2131231484;

        public static final int menu_icon_settings = 2131231485;

        public static final int menu_icon_share = 2131231486;

        public static final int menu_icon_tiktok = 2131231487;

        public static final int menu_icon_user_1 = 2131231488;

        public static final int menu_icon_user_2 = 2131231489;

        public static final int menu_kill_switch = 2131231490;

        public static final int mode_icon_application_sel = 2131231491;

        public static final int mode_icon_game_sel = 2131231492;

        public static final int mode_icon_global_sel = 2131231493;

        public static final int mode_icon_intelligent_sel = 2131231494;

        public static final int mode_icon_intelligent_sel_normal = 2131231495;

        public static final int month = 2131231593;

        public static final int more = 2131231594;

        public static final int more_bottom = 2131231595;

        public static final int more_up = 2131231596;

        public static final int nar_icon_menu = 2131231634;

        public static final int nar_icon_menu_share = 2131231635;

        public static final int nav_icon_back = 2131231638;

        public static final int nav_icon_back_black = 2131231639;

        public static final int nav_icon_crown = 2131231640;

        public static final int nav_icon_feedback = 2131231642;

        public static final int nav_icon_records_nor = 2131231644;

        /**
         * The spelling is exactly as shown, and the three pament_icon constants below share it.
         */
        public static final int pament_bg_success = 2131231667;

        public static final int pament_icon_confirming = 2131231668;

        public static final int pament_icon_fail = 2131231669;

        public static final int pament_icon_success = 2131231670;

        public static final int pay_ali = 2131231671;

        public static final int pay_google = 2131231672;

        public static final int pay_status_btn_bg = 2131231673;

        public static final int pay_unchecked = 2131231674;

        public static final int pay_wx = 2131231675;

        public static final int pic_099 = 2131231676;

        public static final int pic_2g_network = 2131231677;

        public static final int pic_ad_faster = 2131231678;

        public static final int pic_ad_homepage = 2131231679;

        public static final int pic_bg_099 = 2131231680;

        public static final int pic_bg_2 = 2131231681;

        public static final int pic_bg_banner_1 = 2131231682;

        public static final int pic_bg_banner_dark = 2131231683;

        public static final int pic_bg_banner_light = 2131231684;

        public static final int pic_fast_internet = 2131231685;

        public static final int pic_faster_bg = 2131231686;

        public static final int pic_faster_rocket = 2131231687;

        public static final int pic_high_level = 2131231688;

        public static final int pic_logo_googleplay = 2131231689;

        public static final int pic_mask = 2131231690;

        public static final int pic_more_line = 2131231691;

        public static final int pic_recommend_left_top = 2131231692;

        public static final int pic_shop_tag = 2131231693;

        public static final int picture_new_item_select_bg = 2131231694;

        public static final int platter = 2131231695;

        public static final int product_icon_android = 2131231696;

        public static final int product_icon_ios = 2131231697;

        public static final int product_icon_mac = 2131231698;

        public static final int product_icon_win = 2131231699;

        public static final int protocol_icon = 2131231700;

        public static final int region_item_0_corner = 2131231701;

        public static final int region_item_10_corner = 2131231702;

        public static final int region_item_corner_bottom = 2131231703;

        public static final int region_item_corner_top = 2131231704;

        public static final int renew_bg = 2131231705;

        public static final int rounded_layout = 2131231706;

        public static final int searchbar_icon_clear = 2131231946;

        public static final int searchbar_icon_search = 2131231947;

        public static final int selector_kill_switch = 2131231981;

        public static final int selector_region = 2131231983;

        public static final int selector_server_search = 2131231984;

        public static final int setting_unchecked = 2131231985;

        public static final int shape_ad = 2131231986;

        public static final int shape_ad_btn_close = 2131231987;

        public static final int shape_ad_btn_home_banner = 2131231988;

        public static final int shape_ad_btn_one = 2131231989;

        public static final int shape_ad_btn_result = 2131231990;

        public static final int shape_ad_btn_second = 2131231991;

        public static final int shape_app_proxy = 2131231994;

        public static final int shape_bg_earn_more_time = 2131231995;

        public static final int shape_bg_main_dialog = 2131231996;

        public static final int shape_bg_main_dialog_top = 2131231997;

        public static final int shape_bg_success_ad_earn = 2131231998;

        public static final int shape_btn_connected_status = 2131231999;

        public static final int shape_buy_bg = 2131232000;

        public static final int shape_buy_month_bg = 2131232001;

        public static final int shape_connect_succeed = 2131232002;

        public static final int shape_feedback_dialog = 2131232003;

        public static final int shape_feedback_input = 2131232004;

        public static final int shape_feedback_line = 2131232005;

        public static final int shape_free_contrast = 2131232006;

        public static final int shape_home_bottom_setting = 2131232007;

        public static final int shape_invitation_code = 2131232008;

        public static final int shape_invitation_code_copy = 2131232009;

        public static final int shape_item_offer = 2131232010;

        public static final int shape_item_offer_point = 2131232011;

        public static final int shape_item_offer_price = 2131232012;

        public static final int shape_item_offer_sub = 2131232013;

        public static final int shape_item_popwindow_upgrade = 2131232014;

        public static final int shape_item_upgrade_now = 2131232015;

        public static final int shape_item_upgrade_preium = 2131232016;

        public static final int shape_learn_more = 2131232017;

        public static final int shape_line_item_in = 2131232018;

        public static final int shape_line_item_out = 2131232019;

        public static final int shape_line_item_sub_out_end = 2131232020;

        public static final int shape_line_item_sub_out_nor = 2131232021;

        public static final int shape_messaging_remote = 2131232022;

        public static final int shape_messaging_system = 2131232023;

        public static final int shape_messaging_user = 2131232024;

        public static final int shape_native_ad = 2131232025;

        public static final int shape_premium_contrast = 2131232026;

        public static final int shape_recommend_buy_bg = 2131232027;

        public static final int shape_redeem_btn_bg = 2131232028;

        public static final int shape_redeem_input = 2131232029;

        public static final int shape_server_search_nor = 2131232031;

        public static final int shape_server_search_selected = 2131232032;

        public static final int shape_support_input = 2131232034;

        public static final int shape_ticket_customer_chat = 2131232035;

        public static final int shape_ticket_user_chat = 2131232036;

        public static final int shape_upgrade_preium = 2131232037;

        public static final int share_icon_more = 2131232038;

        public static final int share_icon_reddit = 2131232039;

        public static final int shop_color_bg = 2131232040;

        public static final int shop_icon_1 = 2131232041;

        public static final int shop_icon_2 = 2131232042;

        public static final int shop_icon_3 = 2131232043;

        public static final int shop_icon_4 = 2131232044;

        public static final int shop_icon_5 = 2131232045;

        public static final int signin_icon_eye_nor = 2131232046;

        public static final int signin_icon_eye_sel = 2131232047;

        public static final int signin_icon_mail = 2131232048;

        public static final int signin_icon_password = 2131232049;

        public static final int switches_off = 2131232050;

        public static final int switches_on = 2131232051;

        public static final int tag_icon_vip = 2131232053;

        public static final int tag_premium = 2131232054;

        public static final int tiktok_icon_1 = 2131232056;

        public static final int tiktok_icon_2 = 2131232057;

        public static final int tiktok_icon_3 = 2131232058;

        public static final int tiktok_icon_4 = 2131232059;

        public static final int user_btn_disable_bg = 2131232161;

        public static final int user_btn_gray = 2131232162;

        public static final int user_btn_light_bg = 2131232163;

        public static final int verify_email_blue_bg = 2131232164;

        public static final int white_0_corner = 2131232168;

        public static final int white_10_corner = 2131232169;

        public static final int white_10_corner_bottom = 2131232170;

        public static final int white_10_corner_top = 2131232171;

        public static final int white_1_corner = 2131232172;

        /**
         * The private constructor keeps this holder a plain namespace, as it does for each of the
         * other holders.
         */
        private DrawableRes() {
        }

    }


    /**
     * These are the view identifiers. Some names differ only by case or by an underscore, such as
     * recyclerView and recyclerview, or btn_signIn, btn_sign_in and btn_signup. Java treats each
     * of these as a separate field with its own value. Several names are also used in other
     * holders (content, title, logo, main_nav, pay, restore, setting, feedback, location), and
     * each of those still has a different number here.
     */
    public static final class IdRes {

        /**
         * This constant and actionbar are separate, 2131361857 and 2131361876.
         */
        public static final int action_bar = 2131361857;

        public static final int actionbar = 2131361876;

        public static final int ad_media = 2131361881;

        public static final int ad_selections = 2131361884;

        public static final int back = 2131361931;

        public static final int banner_body = 2131361934;

        public static final int banner_content_root = 2131361935;

        public static final int banner_image = 2131361938;

        public static final int banner_root = 2131361940;

        public static final int banner_title = 2131361941;

        public static final int body_scroll = 2131362022;

        public static final int bottom_earn_groups = 2131362024;

        public static final int btn_bottom = 2131362035;

        public static final int btn_callto = 2131362036;

        public static final int btn_cancel = 2131362037;

        public static final int btn_change_pwd = 2131362038;

        public static final int btn_confirm = 2131362041;

        public static final int btn_del_confirm = 2131362043;

        public static final int btn_fill_code = 2131362044;

        public static final int btn_get_2_hour = 2131362045;

        public static final int btn_install = 2131362047;

        public static final int btn_invite = 2131362048;

        public static final int btn_learn_more = 2131362049;

        public static final int btn_main_action = 2131362050;

        public static final int btn_reconnect = 2131362051;

        public static final int btn_send = 2131362053;

        public static final int btn_signIn = 2131362054;

        public static final int btn_signUp = 2131362055;

        public static final int btn_sign_in = 2131362056;

        public static final int btn_signup = 2131362057;

        public static final int btn_start = 2131362058;

        public static final int btn_submit = 2131362059;

        public static final int btn_top = 2131362061;

        public static final int btn_upgrade_now = 2131362062;

        public static final int btn_verify = 2131362063;

        public static final int btn_verify_later = 2131362064;

        public static final int button = 2131362065;

        public static final int card_content_root = 2131362072;

        public static final int card_root = 2131362073;

        public static final int channel_list = 2131362083;

        public static final int check = 2131362084;

        public static final int collapse_button = 2131362102;

        public static final int common_alert_dialog_main_layout = 2131362106;

        /**
         * AttrRes.content is a different constant, 2130968913. Both exist side by side because
         * they are in different holders.
         */
        public static final int content = 2131362114;

        public static final int ctv_input_count = 2131362129;

        public static final int ctv_start_15m = 2131362130;

        public static final int ctv_start_2h = 2131362131;

        public static final int ctv_toggle_psw = 2131362132;

        public static final int delay = 2131362144;

        public static final int dialog_action_cancel = 2131362153;

        public static final int dialog_action_choose_a = 2131362154;

        public static final int dialog_action_choose_b = 2131362155;

        public static final int dialog_content_root = 2131362157;

        public static final int dialog_message = 2131362159;

        public static final int dialog_root = 2131362160;

        public static final int dialog_title = 2131362161;

        public static final int direct_servers = 2131362164;

        public static final int drawer_layout = 2131362198;

        public static final int et = 2131362217;

        public static final int et_content_input = 2131362218;

        public static final int et_email_addr = 2131362219;

        public static final int et_feedback = 2131362220;

        public static final int et_fill_code = 2131362221;

        public static final int et_input = 2131362222;

        public static final int et_mail = 2131362223;

        public static final int et_redeem = 2131362224;

        public static final int et_search = 2131362225;

        public static final int et_server = 2131362226;

        public static final int et_user_email = 2131362227;

        public static final int feedback = 2131362235;

        public static final int fit_sys = 2131362245;

        public static final int fl_buy_recommend = 2131362247;

        public static final int fl_connect = 2131362248;

        public static final int fl_discount = 2131362249;

        public static final int fl_home_banner = 2131362250;

        public static final int fl_main = 2131362251;

        public static final int fl_month_buy = 2131362252;

        public static final int fl_result = 2131362254;

        public static final int fr_nav = 2131362261;

        public static final int good_list = 2131362270;

        public static final int goodsList = 2131362271;

        public static final int group_3pay_banner = 2131362274;

        public static final int group_checking_env = 2131362275;

        public static final int group_content_root = 2131362276;

        public static final int group_device_info = 2131362277;

        public static final int group_earn_by_ad_def = 2131362279;

        public static final int group_earn_by_ad_video = 2131362280;

        public static final int group_ip = 2131362281;

        public static final int group_new_share_nav = 2131362282;

        public static final int group_primary_choice = 2131362283;

        public static final int group_res_tips = 2131362284;

        public static final int group_root_earn_more_time = 2131362285;

        public static final int group_subscribe = 2131362286;

        public static final int h5p_ctv_selected = 2131362289;

        public static final int h5p_et_email = 2131362290;

        public static final int h5p_et_password = 2131362291;

        public static final int h5p_iv_supports = 2131362292;

        public static final int h5p_rcv_payments = 2131362293;

        public static final int h5p_section_account_title = 2131362294;

        public static final int h5p_tv_continue = 2131362295;

        public static final int h5p_tv_email = 2131362296;

        public static final int h5p_tv_email_hint = 2131362297;

        public static final int h5p_tv_method_name = 2131362298;

        public static final int h5p_tv_payment_hint = 2131362299;

        public static final int h5p_tv_plan = 2131362300;

        public static final int h5p_tv_resend_email = 2131362301;

        public static final int h5p_tv_signin = 2131362302;

        public static final int h5p_tv_status_message = 2131362303;

        public static final int h5p_tv_status_retry = 2131362304;

        public static final int h5p_tv_support = 2131362305;

        public static final int hit_content = 2131362310;

        public static final int icon = 2131362317;

        public static final int icon_vip = 2131362325;

        public static final int image_content_root = 2131362331;

        public static final int image_root = 2131362333;

        public static final int image_view = 2131362334;

        public static final int input_confirm_pwd = 2131362339;

        public static final int input_email = 2131362340;

        public static final int input_new_pwd = 2131362341;

        public static final int input_old_pwd = 2131362342;

        public static final int input_pwd = 2131362343;

        public static final int item_content = 2131362566;

        public static final int item_image = 2131362568;

        public static final int iv_70_off = 2131362581;

        /**
         * The double underscore is part of the name. A reference spelled with a single underscore
         * does not compile.
         */
        public static final int iv__test_trojan = 2131362582;

        public static final int iv_account_quest = 2131362583;

        public static final int iv_action_icon = 2131362584;

        public static final int iv_ad_speedup = 2131362585;

        public static final int iv_all = 2131362586;

        public static final int iv_app_icon = 2131362587;

        public static final int iv_bg = 2131362588;

        public static final int iv_buy = 2131362591;

        public static final int iv_close = 2131362592;

        public static final int iv_connect = 2131362593;

        public static final int iv_disconnect = 2131362594;

        public static final int iv_dns_select = 2131362595;

        public static final int iv_drag_up = 2131362596;

        public static final int iv_expand = 2131362597;

        public static final int iv_experiment_core = 2131362598;

        public static final int iv_file = 2131362599;

        public static final int iv_free = 2131362600;

        public static final int iv_head = 2131362602;

        public static final int iv_icon = 2131362603;

        public static final int iv_install_tip = 2131362604;

        public static final int iv_ip = 2131362605;

        public static final int iv_line_icon = 2131362606;

        public static final int iv_lock = 2131362608;

        public static final int iv_logo = 2131362609;

        public static final int iv_nav_user = 2131362612;

        public static final int iv_next = 2131362613;

        public static final int iv_pic = 2131362614;

        public static final int iv_proxy_enable = 2131362617;

        public static final int iv_refresh = 2131362618;

        public static final int iv_region = 2131362619;

        public static final int iv_right = 2131362620;

        public static final int iv_select = 2131362621;

        public static final int iv_send = 2131362622;

        public static final int iv_server_icon = 2131362623;

        public static final int iv_show_ad = 2131362624;

        public static final int iv_show_lines = 2131362625;

        public static final int iv_status = 2131362626;

        public static final int iv_success_bg = 2131362628;

        public static final int iv_success_icon = 2131362629;

        public static final int iv_temp_icon = 2131362630;

        public static final int iv_test_server = 2131362631;

        public static final int iv_timer = 2131362632;

        public static final int iv_up = 2131362633;

        public static final int iv_upgrade = 2131362634;

        public static final int iv_vip = 2131362635;

        public static final int line = 2131362653;

        public static final int list = 2131362657;

        public static final int ll_account_status = 2131362661;

        public static final int ll_app_proxy = 2131362662;

        public static final int ll_bg = 2131362663;

        public static final int ll_clear = 2131362664;

        public static final int ll_connect_status = 2131362665;

        public static final int ll_connect_status_small = 2131362666;

        public static final int ll_content = 2131362667;

        public static final int ll_had_login = 2131362668;

        public static final int ll_invitation_code = 2131362669;

        public static final int ll_item = 2131362670;

        public static final int ll_kill_switch = 2131362671;

        public static final int ll_kitkat = 2131362672;

        public static final int ll_line = 2131362673;

        public static final int ll_nav_about = 2131362675;

        public static final int ll_nav_account = 2131362676;

        /**
         * The spelling is exactly as shown. References must match it.
         */
        public static final int ll_nav_devcies = 2131362677;

        public static final int ll_nav_feedback = 2131362678;

        public static final int ll_nav_find_us = 2131362679;

        public static final int ll_nav_help = 2131362680;

        public static final int ll_nav_premium = 2131362681;

        public static final int ll_nav_protocol = 2131362682;

        public static final int ll_nav_proxy = 2131362683;

        public static final int ll_nav_redeem = 2131362684;

        public static final int ll_nav_restore = 2131362685;

        public static final int ll_nav_share = 2131362686;

        public static final int ll_nav_share_v2 = 2131362687;

        public static final int ll_nav_tg = 2131362688;

        public static final int ll_nav_tg_line = 2131362689;

        public static final int ll_nav_tg_v2 = 2131362690;

        public static final int ll_nav_tiktok = 2131362691;

        public static final int ll_net_speed = 2131362692;

        public static final int ll_not_login = 2131362693;

        public static final int ll_pic = 2131362694;

        public static final int ll_raw_user_info = 2131362695;

        public static final int ll_search = 2131362699;

        public static final int ll_sub_bg = 2131362700;

        public static final int ll_time = 2131362701;

        public static final int ll_upgrade_premium = 2131362702;

        public static final int loading_inner = 2131362707;

        public static final int loading_outer = 2131362708;

        public static final int loading_root = 2131362710;

        public static final int location = 2131362712;

        public static final int location_list = 2131362713;

        public static final int location_logo = 2131362714;

        /**
         * DrawableRes.logo is a different constant, 2131231283.
         */
        public static final int logo = 2131362715;

        /**
         * LayoutRes has a constant with the same name, 2131558757, which is a different value from
         * this one.
         */
        public static final int main_nav = 2131362717;

        public static final int message_body = 2131362955;

        public static final int message_title = 2131362956;

        public static final int modal_content_root = 2131362959;

        public static final int modal_root = 2131362960;

        public static final int name = 2131362995;

        /**
         * StringRes.pay is a separate constant, 2131952391.
         */
        public static final int pay = 2131363058;

        public static final int pb_loading = 2131363059;

        public static final int primary_button = 2131363069;

        public static final int progressBar1 = 2131363071;

        public static final int progress_bar = 2131363073;

        public static final int progress_bar_root = 2131363074;

        public static final int rcv_options = 2131363091;

        /**
         * This constant differs from recyclerview on the next line only by case, and the values
         * are 2131363093 and 2131363094. Pick the exact spelling that matches the resource
         * intended.
         */
        public static final int recyclerView = 2131363093;

        public static final int recyclerview = 2131363094;

        /**
         * StringRes.restore is a separate constant, 2131952468.
         */
        public static final int restore = 2131363098;

        public static final int rl_about = 2131363109;

        public static final int rl_ad = 2131363110;

        public static final int rl_change_server = 2131363111;

        public static final int rl_delete_account = 2131363113;

        public static final int rl_language = 2131363114;

        public static final int rl_month = 2131363115;

        public static final int rl_more = 2131363116;

        public static final int rl_private = 2131363117;

        public static final int rl_recommend = 2131363118;

        public static final int rl_service = 2131363119;

        public static final int rl_smartun = 2131363120;

        public static final int rl_test_server = 2131363121;

        public static final int rl_test_trojan = 2131363122;

        public static final int rl_update = 2131363123;

        public static final int root = 2131363124;

        public static final int root_content = 2131363126;

        public static final int root_load_end = 2131363127;

        public static final int root_load_fail = 2131363128;

        public static final int root_loading = 2131363129;

        public static final int scroll_view = 2131363142;

        /**
         * The value rises by 509 over scroll_view (2131363142 to 2131363651), the largest gap in
         * this holder.
         */
        public static final int secondary_button = 2131363651;

        /**
         * StringRes.setting is a separate constant, 2131952723.
         */
        public static final int setting = 2131363655;

        public static final int setting_alabo = 2131363656;

        public static final int setting_de = 2131363657;

        public static final int setting_english = 2131363658;

        public static final int setting_france = 2131363659;

        public static final int setting_portu = 2131363660;

        public static final int setting_posh = 2131363661;

        public static final int setting_russian = 2131363662;

        public static final int setting_spanish = 2131363663;

        public static final int snack_content = 2131363676;

        public static final int space_top = 2131363682;

        public static final int st_change_pwd = 2131363702;

        public static final int st_purchase_history = 2131363703;

        public static final int swipe = 2131363719;

        public static final int tik_action_bar = 2131363753;

        public static final int tipTextView = 2131363757;

        /**
         * AttrRes.title is a separate constant, 2130969947.
         */
        public static final int title = 2131363758;

        public static final int top_sizer = 2131363771;

        public static final int trail_renew_tips = 2131363775;

        public static final int trial_agreement_detail = 2131363786;

        public static final int tv = 2131363788;

        public static final int tv_about = 2131363789;

        public static final int tv_account_status = 2131363790;

        public static final int tv_account_tag = 2131363791;

        public static final int tv_action = 2131363792;

        public static final int tv_action_dismiss = 2131363793;

        public static final int tv_action_text = 2131363794;

        public static final int tv_ad_headline = 2131363795;

        public static final int tv_app_name = 2131363797;

        public static final int tv_available_time = 2131363798;

        public static final int tv_block_ad_hint = 2131363799;

        public static final int tv_body = 2131363800;

        public static final int tv_bottom = 2131363801;

        public static final int tv_cancel = 2131363802;

        public static final int tv_cancel_connection = 2131363803;

        public static final int tv_category_text = 2131363804;

        public static final int tv_confirm = 2131363806;

        public static final int tv_connect_state = 2131363807;

        public static final int tv_connect_status = 2131363808;

        public static final int tv_connect_time = 2131363809;

        public static final int tv_content = 2131363810;

        public static final int tv_copy_code = 2131363811;

        public static final int tv_copy_email_address = 2131363812;

        public static final int tv_copy_report = 2131363813;

        public static final int tv_count = 2131363814;

        public static final int tv_create_account = 2131363815;

        public static final int tv_create_time = 2131363816;

        public static final int tv_delete_account = 2131363817;

        public static final int tv_device_info = 2131363819;

        public static final int tv_device_info_head = 2131363820;

        public static final int tv_dialog_message = 2131363821;

        public static final int tv_dialog_msg = 2131363822;

        public static final int tv_dialog_title = 2131363823;

        public static final int tv_discount = 2131363824;

        public static final int tv_download = 2131363825;

        public static final int tv_email = 2131363826;

        public static final int tv_email_header = 2131363827;

        public static final int tv_email_hint = 2131363828;

        public static final int tv_error = 2131363829;

        public static final int tv_error_large = 2131363830;

        public static final int tv_forget_pwd = 2131363831;

        public static final int tv_free_trial = 2131363832;

        public static final int tv_free_trial_price_tips = 2131363833;

        public static final int tv_hint = 2131363835;

        public static final int tv_ignore_eran = 2131363836;

        public static final int tv_info_msg = 2131363837;

        public static final int tv_input_error = 2131363838;

        public static final int tv_input_header = 2131363839;

        public static final int tv_interstitial_ad_hint = 2131363840;

        public static final int tv_invitation_code = 2131363841;

        public static final int tv_ip = 2131363842;

        public static final int tv_ks = 2131363843;

        public static final int tv_language = 2131363844;

        public static final int tv_language_select = 2131363845;

        public static final int tv_line_name = 2131363846;

        public static final int tv_live_chat = 2131363847;

        public static final int tv_loading_text = 2131363848;

        public static final int tv_logout = 2131363849;

        public static final int tv_main_action_tips = 2131363850;

        public static final int tv_month_buy = 2131363851;

        public static final int tv_month_buy_tips = 2131363852;

        public static final int tv_month_name = 2131363853;

        public static final int tv_month_sub = 2131363854;

        public static final int tv_msg = 2131363855;

        public static final int tv_name = 2131363856;

        public static final int tv_nav_name = 2131363857;

        public static final int tv_net_issues = 2131363858;

        public static final int tv_offer_tips = 2131363859;

        public static final int tv_online = 2131363860;

        public static final int tv_options_header = 2131363861;

        public static final int tv_order_id = 2131363862;

        public static final int tv_order_item = 2131363863;

        public static final int tv_order_price = 2131363864;

        public static final int tv_order_status = 2131363865;

        public static final int tv_order_time = 2131363866;

        public static final int tv_other_err_tips = 2131363867;

        public static final int tv_pay_desc = 2131363868;

        public static final int tv_pay_title = 2131363869;

        public static final int tv_per_month_price = 2131363870;

        public static final int tv_per_year_price = 2131363871;

        public static final int tv_premium_desc = 2131363872;

        public static final int tv_primary_choice = 2131363873;

        public static final int tv_recommend = 2131363878;

        public static final int tv_recommend_name = 2131363879;

        public static final int tv_recommend_tips = 2131363880;

        public static final int tv_region_name = 2131363881;

        public static final int tv_regular_per_year_price = 2131363882;

        public static final int tv_remote_dns = 2131363883;

        public static final int tv_renew_member = 2131363884;

        public static final int tv_resend = 2131363885;

        public static final int tv_rule = 2131363886;

        public static final int tv_secondary_choice = 2131363887;

        public static final int tv_server = 2131363888;

        public static final int tv_server_name = 2131363889;

        public static final int tv_server_type = 2131363890;

        public static final int tv_show_ad = 2131363891;

        public static final int tv_show_lines = 2131363892;

        public static final int tv_signin = 2131363893;

        public static final int tv_status_header = 2131363894;

        public static final int tv_status_text = 2131363895;

        public static final int tv_step3_email = 2131363896;

        public static final int tv_sub = 2131363897;

        public static final int tv_sub_detail = 2131363898;

        public static final int tv_sub_title = 2131363899;

        public static final int tv_submit = 2131363900;

        public static final int tv_subs_tips = 2131363901;

        public static final int tv_switch_net_tips = 2131363903;

        public static final int tv_temp1 = 2131363904;

        public static final int tv_temp_premium = 2131363905;

        public static final int tv_test_server = 2131363906;

        public static final int tv_test_trojan = 2131363907;

        public static final int tv_time = 2131363908;

        public static final int tv_title = 2131363909;

        public static final int tv_top = 2131363910;

        public static final int tv_top_hints = 2131363911;

        public static final int tv_upgrade = 2131363912;

        public static final int tv_upgrade_content = 2131363913;

        public static final int tv_upgrade_month = 2131363914;

        public static final int tv_upgrade_recommend = 2131363915;

        public static final int tv_upgrade_title = 2131363916;

        public static final int tv_upload = 2131363917;

        public static final int tv_user_email_error = 2131363918;

        public static final int tv_version_name = 2131363919;

        public static final int tv_video_ad_hint = 2131363920;

        public static final int tv_year_good = 2131363921;

        public static final int user_background = 2131363927;

        public static final int uvp_upgrade = 2131363928;

        public static final int v_disable_other_always_on = 2131363929;

        public static final int v_reinstall_vpn_profile = 2131363930;

        public static final int view_action_root = 2131363941;

        public static final int view_ad_icon = 2131363942;

        public static final int view_bottom_bg = 2131363943;

        public static final int view_nav_restore = 2131363945;

        public static final int view_premium = 2131363947;

        public static final int web_content = 2131363956;

        public static final int web_error_root = 2131363957;

        public static final int web_error_text = 2131363958;

        private IdRes() {
        }

    }


    /**
     * These are the layout identifiers. Some names match entries in other holders: main_nav is
     * also in IdRes, and tooltips_quick_connect is also in StringRes. The holder class decides
     * which value a reference gets.
     */
    public static final class LayoutRes {

        public static final int activity_about = 2131558428;

        public static final int activity_account = 2131558429;

        public static final int activity_app_proxy = 2131558430;

        public static final int activity_connect_succeed = 2131558431;

        public static final int activity_edit_pwd = 2131558434;

        public static final int activity_fill_invite_code = 2131558435;

        public static final int activity_first_month_sub = 2131558436;

        /**
         * The spelling is exactly as shown. References must match it.
         */
        public static final int activity_forger_password = 2131558437;

        public static final int activity_intelligent_support = 2131558438;

        public static final int activity_invite_friend = 2131558439;

        public static final int activity_kill_switch = 2131558440;

        public static final int activity_language = 2131558441;

        public static final int activity_lines = 2131558442;

        public static final int activity_login = 2131558443;

        public static final int activity_main = 2131558444;

        public static final int activity_notification_list = 2131558445;

        public static final int activity_order = 2131558446;

        public static final int activity_order_list = 2131558447;

        public static final int activity_other_devices = 2131558448;

        public static final int activity_pay_status = 2131558449;

        public static final int activity_payer_list = 2131558450;

        public static final int activity_register = 2131558453;

        public static final int activity_setting = 2131558455;

        public static final int activity_shop = 2131558456;

        public static final int activity_stream_web = 2131558458;

        public static final int activity_submit_request = 2131558459;

        public static final int activity_submit_result = 2131558460;

        public static final int activity_support_detail = 2131558461;

        public static final int activity_support_email = 2131558462;

        public static final int activity_third_pay = 2131558463;

        public static final int activity_third_pay_status = 2131558464;

        public static final int activity_third_pay_success = 2131558465;

        public static final int activity_tik_connect_failed = 2131558466;

        public static final int activity_tik_disconnect = 2131558467;

        public static final int activity_tik_tok_use_guide = 2131558468;

        public static final int activity_transactions_list = 2131558469;

        public static final int activity_upgrade = 2131558470;

        public static final int activity_upgrade_v2 = 2131558471;

        public static final int activity_verify_email = 2131558472;

        public static final int activity_vpn_permission = 2131558473;

        public static final int banner = 2131558480;

        public static final int card = 2131558662;

        public static final int card_landscape_inner = 2131558663;

        public static final int card_portrait_inner = 2131558664;

        public static final int dialog_3pay_confirm = 2131558691;

        public static final int dialog_common_two_btn = 2131558694;

        public static final int dialog_connect_reward = 2131558695;

        public static final int dialog_default_confirm = 2131558696;

        public static final int dialog_del_account_confirm = 2131558697;

        public static final int dialog_earn_more_time = 2131558698;

        public static final int dialog_earn_on_no_more_time = 2131558699;

        public static final int dialog_exit_stream_web_confirm = 2131558700;

        public static final int dialog_feedback = 2131558701;

        public static final int dialog_info_confirm = 2131558702;

        public static final int dialog_push_msg = 2131558704;

        public static final int dialog_push_msg2 = 2131558705;

        public static final int dialog_redeem = 2131558706;

        public static final int dialog_reset_network = 2131558707;

        public static final int dialog_toast_like_tips = 2131558711;

        public static final int dialog_tow_btn_alert = 2131558712;

        public static final int dialog_upgrade = 2131558713;

        public static final int dialog_vertical_confirm = 2131558714;

        public static final int dialog_vpn_permission = 2131558715;

        public static final int empty_view_empty = 2131558716;

        public static final int empty_view_loading = 2131558717;

        public static final int fragment_quick_connect = 2131558718;

        public static final int fragment_startup_subscribe = 2131558719;

        public static final int fragment_subs_discount = 2131558720;

        public static final int image = 2131558721;

        public static final int item_h5p_payment = 2131558726;

        public static final int item_messaging_loading = 2131558727;

        public static final int item_messaging_remote = 2131558728;

        public static final int item_messaging_system_action = 2131558729;

        public static final int item_messaging_system_bubble = 2131558730;

        public static final int item_messaging_user = 2131558731;

        public static final int item_order_list = 2131558732;

        public static final int item_pic = 2131558733;

        public static final int item_region_footer = 2131558734;

        public static final int item_region_head = 2131558735;

        public static final int item_region_quick_category = 2131558736;

        public static final int item_region_quick_item = 2131558737;

        public static final int item_region_sub = 2131558738;

        public static final int item_region_suggestion = 2131558739;

        public static final int item_select_server = 2131558740;

        public static final int item_select_server_header = 2131558741;

        public static final int item_third_app = 2131558742;

        public static final int item_ticket_customer = 2131558743;

        public static final int item_ticket_user = 2131558744;

        public static final int item_upgrade_tip = 2131558745;

        public static final int layout_earn_more_time = 2131558746;

        public static final int main_content = 2131558756;

        public static final int main_nav = 2131558757;

        public static final int modal = 2131558856;

        public static final int modal_portrait_inner = 2131558857;

        public static final int native_ad_connect_result = 2131558911;

        public static final int native_ad_home_banner = 2131558912;

        public static final int notify_connect_status = 2131558932;

        public static final int notify_connect_status_small = 2131558933;

        public static final int popwindow_upgrade = 2131558937;

        /**
         * StringRes.tooltips_quick_connect is a separate constant, 2131952888.
         */
        public static final int tooltips_quick_connect = 2131559143;

        public static final int view_full_loading = 2131559144;

        public static final int view_setting_item = 2131559146;

        public static final int view_user_bg = 2131559147;

        public static final int view_user_input = 2131559149;

        private LayoutRes() {
        }

    }


    /**
     * These are the mipmap identifiers, 2131755008 to 2131755058, in a band above LayoutRes.
     */
    public static final class MipmapRes {

        public static final int ad_clock = 2131755008;

        public static final int ad_tag = 2131755009;

        public static final int bg_ad_type_def = 2131755012;

        public static final int bg_ad_type_video = 2131755013;

        public static final int bg_bubble_white = 2131755014;

        public static final int bg_startup_subscribe = 2131755015;

        public static final int bg_time_title = 2131755016;

        public static final int btn_15m_checked = 2131755017;

        public static final int btn_15m_normal = 2131755018;

        public static final int btn_2h_checked = 2131755019;

        public static final int btn_2h_normal = 2131755020;

        public static final int content_ad_quick_connect = 2131755021;

        public static final int get_2_hours = 2131755022;

        public static final int ic_ad = 2131755023;

        public static final int ic_ad_free = 2131755024;

        public static final int ic_ad_vip = 2131755025;

        /**
         * This is the checked variant of the check-mark pair whose other two states are in
         * DrawableRes.
         */
        public static final int ic_check_mark_v1_checked = 2131755026;

        public static final int ic_closure_gray_white = 2131755027;

        public static final int ic_copy = 2131755028;

        public static final int ic_download_arrow = 2131755029;

        public static final int ic_enhance_options = 2131755030;

        public static final int ic_faster_close_white = 2131755031;

        public static final int ic_fastest_location = 2131755032;

        public static final int ic_free_time_clock = 2131755033;

        public static final int ic_info_big = 2131755034;

        public static final int ic_join_tg = 2131755035;

        public static final int ic_launcher_round = 2131755036;

        public static final int ic_launcher_tik = 2131755037;

        public static final int ic_more_circle = 2131755038;

        public static final int ic_nav_find = 2131755039;

        public static final int ic_quest = 2131755040;

        public static final int ic_refresh = 2131755041;

        public static final int ic_retry = 2131755042;

        public static final int ic_send_v2 = 2131755043;

        public static final int ic_status_exception = 2131755044;

        public static final int ic_status_success = 2131755045;

        public static final int ic_status_success_2 = 2131755046;

        public static final int ic_subscribe_devices = 2131755047;

        public static final int ic_subscribe_speed_up = 2131755048;

        public static final int ic_subscribe_unlimited = 2131755049;

        public static final int ic_subscribe_unlock = 2131755050;

        public static final int ic_time = 2131755051;

        public static final int ic_tips_light = 2131755052;

        public static final int ic_up_double_arrow = 2131755053;

        public static final int ic_upload_arrow = 2131755054;

        public static final int ic_warning_gray = 2131755055;

        public static final int icon_special_location = 2131755056;

        public static final int img_discount_70 = 2131755057;

        public static final int img_discount_title = 2131755058;

        private MipmapRes() {
        }

    }


    /**
     * This holder has a single raw-resource identifier.
     */
    public static final class RawRes {

        public static final int keep = 2131886085;

        private RawRes() {
        }

    }


    /**
     * These are the string identifiers, the largest holder by count. A few names are in upper or
     * mixed case, such as SAVE, SIGNIN, SIGNUP and Submit. Java names are case-sensitive, so these
     * are separate from the lowercase signin, signup and submit. For example, SIGNIN is
     * 2131951618, while signin is 2131952752.
     */
    public static final class StringRes {

        public static final int SAVE = 2131951617;

        public static final int SIGNIN = 2131951618;

        public static final int SIGNUP = 2131951619;

        public static final int Submit = 2131951620;

        public static final int accept = 2131951648;

        public static final int account_has_expired = 2131951649;

        public static final int account_lable = 2131951650;

        public static final int account_setting = 2131951651;

        public static final int account_unregister = 2131951652;

        public static final int action_btn_ignore_not_now = 2131951653;

        public static final int action_connect_with_15min = 2131951654;

        public static final int action_connect_with_2h = 2131951655;

        public static final int action_copy_email_address = 2131951656;

        public static final int action_copy_report_content = 2131951657;

        public static final int action_del_account = 2131951658;

        public static final int action_desc_contact_support = 2131951659;

        public static final int action_desc_reset_network = 2131951660;

        public static final int action_earn_1hour = 2131951661;

        public static final int action_earn_2hour = 2131951662;

        public static final int action_leave = 2131951663;

        public static final int action_no_and_format = 2131951664;

        public static final int action_retry = 2131951665;

        public static final int action_splash = 2131951666;

        public static final int action_subs_buy_now = 2131951667;

        public static final int action_yes_and_format = 2131951669;

        public static final int ad_free = 2131951671;

        public static final int ad_select_2hours = 2131951672;

        public static final int ad_select_free_15mins = 2131951673;

        public static final int ad_select_free_n_mins = 2131951674;

        public static final int admob_google_app_id = 2131951676;

        public static final int after_free_trial_tips = 2131951679;

        public static final int all_data_has_been_loaded = 2131951702;

        public static final int all_devices_available = 2131951703;

        public static final int already_subscribed = 2131951704;

        public static final int app_copyright_detail = 2131951719;

        public static final int app_copyright_name = 2131951720;

        public static final int app_fullname = 2131951721;

        public static final int app_name = 2131951722;

        public static final int app_wechat_send = 2131951726;

        public static final int auto_proto_content = 2131951741;

        public static final int award_rul = 2131951742;

        public static final int award_rules = 2131951743;

        public static final int bank_grade_encryption = 2131951744;

        public static final int bigo_app_id = 2131951796;

        public static final int btn_7_day_free_trial_then_29_29_per_year = 2131951808;

        public static final int btn_action_contact_support = 2131951809;

        public static final int btn_action_get_premium = 2131951810;

        public static final int btn_action_reset_network = 2131951811;

        public static final int btn_action_sign_in = 2131951812;

        public static final int btn_discount_format = 2131951813;

        public static final int btn_discount_tips = 2131951814;

        public static final int btn_free_trial_premium = 2131951815;

        public static final int btn_get_2_hours = 2131951816;

        public static final int buy_now = 2131951817;

        public static final int cancel = 2131951828;

        public static final int canceling = 2131951831;

        /**
         * This constant is separate from cancel, 2131951828. References must use the exact
         * spelling that matches the resource intended.
         */
        public static final int cancle = 2131951832;

        public static final int cancle_order = 2131951833;

        public static final int change_password = 2131951835;

        public static final int change_pwd = 2131951836;

        public static final int change_pwd_for_login = 2131951837;

        public static final int chat_now = 2131951841;

        public static final int chat_online = 2131951842;

        public static final int chat_q_and_a_default_greeting = 2131951843;

        public static final int chat_support = 2131951844;

        public static final int check_email_tips = 2131951845;

        public static final int check_for_updates = 2131951846;

        public static final int check_gp_account = 2131951847;

        public static final int check_log = 2131951848;

        public static final int check_x_account_format = 2131951850;

        public static final int click_to_skip = 2131951852;

        public static final int close = 2131951853;

        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131951854;

        public static final int com_google_firebase_crashlytics_version_control_info = 2131951855;

        public static final int confirm = 2131951877;

        public static final int confirm_pwd_hint = 2131951878;

        public static final int congratulations = 2131951879;

        public static final int connect = 2131951880;

        public static final int connect_success = 2131951882;

        public static final int connect_tip = 2131951883;

        public static final int connected = 2131951884;

        public static final int connected_soon = 2131951885;

        public static final int contact_detail = 2131951886;

        public static final int content_offer_data = 2131951888;

        public static final int content_support_email = 2131951889;

        public static final int copy = 2131951890;

        public static final int copy_success = 2131951891;

        public static final int covering_over = 2131951893;

        public static final int create_account = 2131951894;

        public static final int creation_time = 2131951895;

        public static final int creation_time2 = 2131951896;

        public static final int current_server = 2131951898;

        public static final int customer_support = 2131951899;

        public static final int deal_id = 2131951900;

        public static final int default_web_client_id = 2131951905;

        public static final int desc_check_env = 2131951907;

        public static final int desc_show_lines = 2131951908;

        public static final int desc_udp_relay = 2131951909;

        public static final int details = 2131951910;

        public static final int dialog_title_notice = 2131951911;

        public static final int disconnectting = 2131951915;

        public static final int disconnet = 2131951916;

        public static final int drawer_join_tg = 2131951922;

        public static final int email_has_register_content = 2131951941;

        /**
         * The spelling is exactly as shown, and its pair email_has_register_content sits one below
         * it.
         */
        public static final int email_has_register_tiotle = 2131951942;

        public static final int email_hint = 2131951943;

        public static final int email_invalida_tips = 2131951944;

        public static final int email_not_vertify = 2131951945;

        public static final int email_vertify = 2131951946;

        public static final int encryption = 2131951948;

        public static final int error_creditcard_number_not_valid = 2131951950;

        public static final int error_date_not_valid = 2131951951;

        public static final int error_domain_not_valid = 2131951952;

        public static final int error_email_address_not_valid = 2131951953;

        public static final int error_field_must_not_be_empty = 2131951954;

        public static final int error_ip_not_valid = 2131951956;

        public static final int error_notvalid_personfullname = 2131951957;

        public static final int error_notvalid_personname = 2131951958;

        public static final int error_only_numeric_digits_allowed = 2131951959;

        public static final int error_only_numeric_digits_range_allowed = 2131951960;

        public static final int error_only_standard_letters_are_allowed = 2131951961;

        public static final int error_password_diff = 2131951962;

        public static final int error_phone_not_valid = 2131951963;

        public static final int error_reconnect_tips = 2131951964;

        public static final int error_this_field_cannot_contain_special_character = 2131951965;

        public static final int error_url_not_valid = 2131951966;

        public static final int expire_notice_prefix4 = 2131951967;

        public static final int expire_time = 2131951968;

        public static final int expired_time = 2131951969;

        public static final int facebook_app_id = 2131951973;

        public static final int fail_to_service = 2131951974;

        public static final int faster_speeds = 2131951975;

        public static final int fastest_location = 2131951976;

        public static final int features = 2131951978;

        public static final int feedback = 2131951979;

        public static final int fill_code = 2131951982;

        public static final int fill_code_tip = 2131951983;

        public static final int fill_invite_code = 2131951984;

        public static final int fill_invite_code_tip = 2131951985;

        public static final int find_pwd_email_hint = 2131951986;

        public static final int firebase_database_url = 2131951987;

        public static final int forget_password = 2131951988;

        public static final int forget_pwd_tips = 2131951989;

        public static final int forgot_pwd_title = 2131951990;

        public static final int free = 2131951991;

        public static final int free_location = 2131951992;

        public static final int free_server = 2131951993;

        public static final int game = 2131951994;

        public static final int game_proto_content = 2131951995;

        public static final int gcm_defaultSenderId = 2131951997;

        public static final int gdtslogan = 2131951998;

        public static final int get_40_off = 2131951999;

        public static final int get_membership = 2131952000;

        public static final int get_membership_tip = 2131952001;

        public static final int get_userinfo_error = 2131952005;

        public static final int goods_info = 2131952006;

        public static final int google_api_key = 2131952007;

        public static final int google_app_id = 2131952008;

        public static final int google_crash_reporting_api_key = 2131952009;

        public static final int google_storage_bucket = 2131952010;

        public static final int goto_login = 2131952011;

        public static final int goto_pay = 2131952012;

        public static final int goto_pay2 = 2131952013;

        public static final int goto_register = 2131952014;

        public static final int h5p_action_logout = 2131952019;

        public static final int h5p_action_process_payment = 2131952020;

        public static final int h5p_action_resend_email = 2131952021;

        public static final int h5p_action_sign_in = 2131952022;

        public static final int h5p_action_support = 2131952023;

        public static final int h5p_format_email_registered_sign_in_first = 2131952024;

        public static final int h5p_hint_enter_email = 2131952025;

        public static final int h5p_hit_have_account = 2131952026;

        public static final int h5p_hit_not_you = 2131952027;

        public static final int h5p_hits_enter_email = 2131952028;

        public static final int h5p_hits_invalid_email = 2131952029;

        public static final int h5p_leader_enter_password = 2131952030;

        public static final int h5p_plan_1_month = 2131952031;

        public static final int h5p_plan_1_year = 2131952032;

        public static final int h5p_section_check_email_content = 2131952033;

        public static final int h5p_section_create_your_account = 2131952034;

        public static final int h5p_section_email_sent_to = 2131952035;

        public static final int h5p_section_plan = 2131952036;

        public static final int h5p_section_select_payment = 2131952037;

        public static final int h5p_section_subscribe_successful = 2131952038;

        public static final int h5p_section_your_account_email = 2131952039;

        public static final int h5p_tips_checking_payment = 2131952040;

        public static final int h5p_tips_creating_order = 2131952041;

        public static final int h5p_tips_email_resent_ok = 2131952042;

        public static final int h5p_tips_format_bill_one_month = 2131952043;

        public static final int h5p_tips_format_bill_one_year = 2131952044;

        public static final int h5p_tips_format_bill_subs_intro_then_per_month = 2131952045;

        public static final int h5p_tips_format_bill_subs_intro_then_per_year = 2131952046;

        public static final int h5p_tips_format_bill_subs_per_month = 2131952047;

        public static final int h5p_tips_format_bill_subs_per_year = 2131952048;

        public static final int h5p_tips_format_status_check_fail_error = 2131952049;

        public static final int h5p_tips_load_payment_method_fail_error = 2131952050;

        public static final int h5p_tips_loading_payment_method = 2131952051;

        public static final int h5p_tips_payment_exception = 2131952052;

        public static final int h5p_title_payment = 2131952053;

        public static final int have_account_tips = 2131952056;

        public static final int have_verifyed = 2131952057;

        public static final int header_check_env = 2131952058;

        public static final int header_device_info = 2131952059;

        public static final int header_enhance_options = 2131952060;

        public static final int header_input_issue = 2131952061;

        public static final int header_input_user_email = 2131952062;

        public static final int hidead_time = 2131952064;

        public static final int hint_character_limit_exceeded = 2131952065;

        public static final int hint_free_available_less_than_10m = 2131952066;

        public static final int hint_free_available_less_than_n_minutes = 2131952067;

        public static final int hint_input_issue = 2131952068;

        public static final int hint_input_user_email = 2131952069;

        public static final int hint_invalid_email_format = 2131952070;

        public static final int hint_loading_ad = 2131952071;

        public static final int hint_nav_submit_support = 2131952072;

        public static final int hint_no_ad_load_try_later = 2131952073;

        public static final int hint_reach_free_limit = 2131952074;

        public static final int hint_reply_email = 2131952075;

        public static final int hint_submit_success = 2131952076;

        public static final int hint_support_input_message_field = 2131952077;

        public static final int hint_this_field_required = 2131952078;

        public static final int hit_6x_high_speed_experience = 2131952079;

        public static final int hit_connect_multiple_mainstream_devices = 2131952080;

        public static final int hit_no_commitment_cancel_anytime = 2131952081;

        public static final int hit_no_product_info_reenter_page = 2131952082;

        public static final int hit_save_60 = 2131952083;

        public static final int hit_subscribe_12_months_at = 2131952084;

        public static final int hit_unlimited_connections = 2131952085;

        public static final int hit_unlock_all_regional_high_speed_servers = 2131952086;

        public static final int incorrect_invite_code = 2131952088;

        public static final int install = 2131952090;

        public static final int install_app_tips = 2131952091;

        public static final int install_vpn = 2131952092;

        public static final int invitation_code = 2131952097;

        public static final int invitationcode_content_1 = 2131952098;

        public static final int invitationcode_content_2 = 2131952099;

        public static final int invite_friend = 2131952100;

        public static final int is_login = 2131952101;

        public static final int item = 2131952102;

        public static final int item_save = 2131952103;

        public static final int item_share = 2131952104;

        public static final int label_interstitial_ad_hint = 2131952109;

        public static final int label_video_ad_hint = 2131952110;

        public static final int language = 2131952111;

        public static final int language_ar_txt = 2131952112;

        public static final int language_de_txt = 2131952113;

        public static final int language_en_txt = 2131952114;

        public static final int language_es_txt = 2131952115;

        public static final int language_fa_txt = 2131952116;

        public static final int language_fr_txt = 2131952117;

        public static final int language_pt_txt = 2131952118;

        public static final int language_ru_txt = 2131952119;

        public static final int later_verify = 2131952120;

        public static final int learn = 2131952121;

        public static final int learn_more = 2131952122;

        public static final int legal_password_hint = 2131952123;

        public static final int line_selection = 2131952124;

        public static final int live_support = 2131952126;

        public static final int loading = 2131952127;

        public static final int loading_result = 2131952128;

        public static final int location = 2131952129;

        public static final int log_in_another_device = 2131952130;

        public static final int log_out = 2131952131;

        public static final int log_out_tips = 2131952132;

        public static final int login_hint = 2131952135;

        public static final int login_other_devices = 2131952136;

        public static final int main_location = 2131952159;

        public static final int message_attention_join_telegram_format = 2131952229;

        public static final int mo = 2131952231;

        public static final int much_servers = 2131952331;

        public static final int n_dollar_per_month = 2131952332;

        public static final int n_dollar_per_year = 2131952333;

        public static final int name_official_website = 2131952334;

        public static final int new_password_hint = 2131952338;

        public static final int newest_version = 2131952339;

        public static final int next_time = 2131952340;

        public static final int no = 2131952341;

        public static final int no_adas = 2131952342;

        public static final int no_pay = 2131952344;

        public static final int no_restore_data = 2131952345;

        public static final int no_thanks = 2131952346;

        public static final int normal_upgrade_content = 2131952348;

        public static final int normal_upgrade_guide = 2131952349;

        public static final int not_available_region = 2131952350;

        public static final int not_connected = 2131952351;

        public static final int not_received = 2131952353;

        public static final int nothing_restore = 2131952354;

        public static final int novpn = 2131952360;

        public static final int old_pwd_hint = 2131952370;

        public static final int on_other_devices_tip = 2131952371;

        public static final int open_browser = 2131952372;

        public static final int operator_success = 2131952373;

        public static final int order = 2131952374;

        public static final int order_amount = 2131952375;

        public static final int order_amount2 = 2131952376;

        public static final int order_id = 2131952377;

        public static final int order_id_s = 2131952378;

        public static final int order_list = 2131952379;

        public static final int order_no = 2131952380;

        public static final int order_pay = 2131952381;

        public static final int order_status = 2131952382;

        public static final int order_status_s = 2131952383;

        public static final int paied = 2131952384;

        public static final int password_hint = 2131952385;

        public static final int pay = 2131952391;

        public static final int pay_fail_desc = 2131952392;

        public static final int pay_fail_title = 2131952393;

        public static final int pay_retry = 2131952394;

        public static final int pay_status_success = 2131952395;

        public static final int pay_status_to_refresh = 2131952396;

        public static final int pay_success_tips = 2131952397;

        public static final int paying = 2131952398;

        public static final int paylist = 2131952399;

        public static final int per_year = 2131952400;

        public static final int permission_message = 2131952401;

        public static final int permission_title = 2131952402;

        public static final int pgn_app_id = 2131952403;

        public static final int place_holder_long = 2131952404;

        public static final int premium_account = 2131952407;

        public static final int premium_benfits = 2131952408;

        public static final int premium_server = 2131952409;

        public static final int premium_servers_desc = 2131952410;

        public static final int premuium_server_tip = 2131952411;

        public static final int price_sign = 2131952413;

        public static final int privacy_content = 2131952416;

        public static final int privacy_policy = 2131952417;

        public static final int privacy_policy_kw = 2131952418;

        public static final int privacy_rul = 2131952419;

        public static final int privacy_title = 2131952420;

        public static final int product_info_err = 2131952423;

        public static final int product_name = 2131952424;

        public static final int project_id = 2131952425;

        public static final int protocol = 2131952426;

        public static final int purchase_fail = 2131952428;

        public static final int purchase_history = 2131952429;

        public static final int pwd_reset_title = 2131952431;

        public static final int pwd_too_short_tips = 2131952432;

        public static final int quick_open_connect_title = 2131952434;

        public static final int random = 2131952435;

        public static final int recommend_price = 2131952440;

        public static final int recommend_price_tips = 2131952441;

        public static final int recommend_price_upgrade_tips = 2131952442;

        public static final int recommended = 2131952443;

        public static final int reconnect = 2131952444;

        public static final int reconnect_action_confirm = 2131952445;

        public static final int reconnect_action_confirm_ad = 2131952446;

        public static final int reconnect_action_give_up = 2131952447;

        public static final int reconnect_action_next_time = 2131952448;

        public static final int reconnect_content_tips = 2131952449;

        public static final int reconnect_mode_change_bypass = 2131952450;

        public static final int reconnect_mode_change_proto = 2131952451;

        public static final int reconnect_region_tips_format = 2131952452;

        public static final int reconnect_title = 2131952453;

        public static final int redeem = 2131952454;

        public static final int redeem_code = 2131952455;

        public static final int redeem_code_input_tips = 2131952456;

        public static final int redeem_success = 2131952457;

        public static final int refresh = 2131952458;

        public static final int remote_dns = 2131952460;

        public static final int renew = 2131952461;

        public static final int renew_at = 2131952462;

        public static final int renew_at_help = 2131952463;

        public static final int renewal_membership = 2131952464;

        public static final int resend = 2131952465;

        public static final int resend_s = 2131952466;

        public static final int reset_pwd_content = 2131952467;

        public static final int restore = 2131952468;

        public static final int restore_purchase = 2131952469;

        public static final int restore_purchase_tips = 2131952470;

        public static final int restore_success = 2131952471;

        public static final int review_title = 2131952472;

        public static final int reward_but_on_disconnected = 2131952474;

        public static final int reward_succeed_title = 2131952477;

        /**
         * The value jumps from 2131952477 to 2131952674 here, so the numbers in this holder are
         * not contiguous.
         */
        public static final int search_for_country = 2131952674;

        public static final int send = 2131952711;

        public static final int send_email_to = 2131952712;

        public static final int send_success = 2131952713;

        public static final int send_verify = 2131952714;

        public static final int server_down_tips_format = 2131952715;

        public static final int server_type_free = 2131952718;

        public static final int server_type_vip = 2131952719;

        public static final int servers = 2131952720;

        public static final int servers_worldwide = 2131952721;

        public static final int setting = 2131952723;

        public static final int setting_about = 2131952724;

        public static final int setting_app = 2131952725;

        public static final int setting_app_intro = 2131952726;

        public static final int setting_contact = 2131952728;

        public static final int setting_game = 2131952729;

        public static final int setting_global = 2131952730;

        public static final int setting_global_intro = 2131952731;

        public static final int setting_intro = 2131952732;

        public static final int setting_ip = 2131952733;

        public static final int setting_logs = 2131952734;

        public static final int setting_route = 2131952735;

        public static final int setting_score = 2131952736;

        public static final int setting_service = 2131952737;

        public static final int setting_share = 2131952738;

        public static final int setting_version = 2131952739;

        public static final int settings_experiment_core = 2131952740;

        public static final int share_friend = 2131952742;

        public static final int share_hint = 2131952743;

        public static final int share_save_failed = 2131952744;

        public static final int share_save_success = 2131952745;

        public static final int share_text_with_url_format = 2131952746;

        public static final int sign_in_title = 2131952749;

        public static final int sign_up_free = 2131952750;

        public static final int sign_up_title = 2131952751;

        public static final int signin = 2131952752;

        public static final int signup = 2131952753;

        public static final int speed = 2131952754;

        public static final int speeds_up_to_2gbs = 2131952755;

        public static final int ssw_proto_content = 2131952756;

        public static final int standard = 2131952758;

        public static final int start = 2131952759;

        public static final int state_association = 2131952762;

        public static final int state_connecting = 2131952765;

        public static final int status = 2131952771;

        public static final int streaming = 2131952773;

        public static final int streaming_code = 2131952774;

        public static final int sub_details = 2131952775;

        public static final int sub_details_tips = 2131952776;

        public static final int submit = 2131952777;

        public static final int submit_success = 2131952778;

        public static final int subs_terms = 2131952779;

        public static final int subs_tips = 2131952780;

        public static final int subscription_agreement = 2131952782;

        public static final int subscription_detail_content = 2131952783;

        public static final int subscription_detail_content_privacy_kw = 2131952784;

        public static final int subscription_detail_content_terms_kw = 2131952785;

        public static final int support = 2131952786;

        public static final int support_android_and_above_only = 2131952787;

        public static final int support_devices = 2131952788;

        public static final int support_feedback = 2131952789;

        public static final int support_feedback_tips = 2131952790;

        public static final int support_input_tips = 2131952791;

        public static final int support_offer_tip_format = 2131952792;

        public static final int support_title = 2131952793;

        public static final int tcp_proto_content = 2131952798;

        public static final int terms_of_service = 2131952800;

        public static final int terms_of_service_kw = 2131952801;

        public static final int terms_service_rul = 2131952802;

        public static final int text_about = 2131952803;

        public static final int text_confirm = 2131952805;

        public static final int text_copy_support = 2131952806;

        public static final int text_find_us = 2131952808;

        public static final int text_help_center = 2131952809;

        public static final int text_my_account = 2131952810;

        public static final int text_premium = 2131952811;

        public static final int text_share = 2131952812;

        public static final int text_sign_in = 2131952813;

        public static final int text_tiktok = 2131952814;

        public static final int text_upgrade_premium = 2131952815;

        public static final int then = 2131952816;

        public static final int tiktok_guide_title = 2131952818;

        public static final int tiktok_use_guide_1 = 2131952819;

        public static final int tiktok_use_guide_2 = 2131952820;

        public static final int tiktok_use_guide_3 = 2131952821;

        public static final int tiktok_use_guide_4 = 2131952822;

        public static final int tiktok_use_guide_confirm = 2131952823;

        public static final int tikvpn_name = 2131952824;

        public static final int time = 2131952825;

        public static final int time_out = 2131952826;

        public static final int tips_3payment_failed = 2131952827;

        public static final int tips_3payment_processing = 2131952828;

        public static final int tips_3payment_processing_tips_to_main = 2131952829;

        public static final int tips_3payment_sucessed = 2131952830;

        public static final int tips_available_time_ended = 2131952831;

        public static final int tips_available_time_is_coming_to_an_end = 2131952832;

        public static final int tips_chat_error_input_too_long_format = 2131952833;

        public static final int tips_check_env_checking = 2131952834;

        public static final int tips_confirm_exit_stream_web = 2131952835;

        public static final int tips_copied = 2131952836;

        public static final int tips_copy_report_email_step1 = 2131952837;

        public static final int tips_copy_report_email_step2 = 2131952838;

        public static final int tips_copy_report_email_step3_addr_format = 2131952839;

        public static final int tips_del_account_confirm_email = 2131952840;

        public static final int tips_deleted_account = 2131952841;

        public static final int tips_dialog_delete_account_confirm = 2131952842;

        public static final int tips_dialog_unable_del_subscribed_account = 2131952843;

        public static final int tips_directly_by_connecting = 2131952844;

        public static final int tips_disconnected_confirm_exit_stream_web = 2131952845;

        public static final int tips_disconvering_server = 2131952846;

        public static final int tips_error_account = 2131952847;

        public static final int tips_error_network_issues = 2131952848;

        public static final int tips_error_server_bad_code = 2131952849;

        public static final int tips_failed_to_delete_account_subs = 2131952850;

        public static final int tips_free_trial_m_day_then_n_per_year = 2131952851;

        public static final int tips_ignore_eran_time = 2131952856;

        public static final int tips_logging_out = 2131952857;

        public static final int tips_net_unavailable = 2131952860;

        public static final int tips_offline_switch_auto = 2131952861;

        public static final int tips_reset_sel_server_proto = 2131952862;

        public static final int tips_retry_later = 2131952863;

        public static final int tips_sln_establish = 2131952864;

        public static final int tips_sln_establish_short = 2131952865;

        public static final int tips_sln_free_space = 2131952866;

        public static final int tips_sln_free_space_short = 2131952867;

        public static final int tips_sln_reg_fail = 2131952868;

        public static final int tips_sln_restart_phone = 2131952869;

        public static final int tips_sln_restart_phone_short = 2131952870;

        public static final int tips_status_connecting = 2131952871;

        public static final int tips_status_reset_end = 2131952872;

        public static final int tips_status_reset_successful = 2131952873;

        public static final int tips_status_resetting = 2131952874;

        public static final int tips_suggest_switch_net = 2131952875;

        public static final int tips_view_ad_get_2_hours = 2131952876;

        public static final int title_activity_splash = 2131952877;

        public static final int title_attention = 2131952878;

        public static final int title_module_pay_pilot_region = 2131952880;

        public static final int title_section_check_payment_process = 2131952881;

        public static final int title_tips = 2131952882;

        public static final int title_usage_alert = 2131952883;

        public static final int to_feedback = 2131952884;

        public static final int to_review = 2131952885;

        public static final int toast_hint_is_still_loading_ad_wait = 2131952886;

        public static final int toast_hint_take_rest_until_next_ad = 2131952887;

        public static final int tooltips_quick_connect = 2131952888;

        public static final int trail_account = 2131952889;

        public static final int trail_notice = 2131952890;

        public static final int tran_intro_unavaliable = 2131952891;

        public static final int traning = 2131952892;

        public static final int trial_account = 2131952893;

        public static final int trial_tips = 2131952894;

        public static final int trial_tips_agreement = 2131952895;

        public static final int trial_tips_agreement_privacy_kw = 2131952896;

        public static final int trial_tips_agreement_terms_kw = 2131952897;

        public static final int try_it = 2131952900;

        /**
         * The value jumps from try_it (2131952900) to 2131953036.
         */
        public static final int umeng_sharebutton_more = 2131953036;

        public static final int unlock_more_lines_content = 2131953039;

        public static final int unlock_more_lines_title = 2131953040;

        public static final int unprotected = 2131953041;

        public static final int unverifyed = 2131953042;

        public static final int update_confirm = 2131953044;

        public static final int update_message = 2131953045;

        public static final int update_message_google = 2131953046;

        public static final int update_title = 2131953047;

        public static final int upgrade_now = 2131953048;

        public static final int upgrade_plan = 2131953049;

        public static final int upgrade_premium = 2131953050;

        public static final int upgrade_tikvpn_now = 2131953051;

        public static final int upgrade_to_premium = 2131953052;

        public static final int upload_success = 2131953053;

        public static final int uploading_log = 2131953054;

        public static final int use_on_other_devices = 2131953055;

        public static final int use_on_other_devices_tip = 2131953056;

        public static final int use_on_other_devices_tip_1 = 2131953057;

        public static final int use_on_other_devices_tip_2 = 2131953058;

        public static final int user_name_default = 2131953059;

        public static final int verify_email = 2131953061;

        public static final int verify_email_membership = 2131953062;

        public static final int version = 2131953063;

        public static final int view_paylist = 2131953064;

        public static final int vpn_permission_denied = 2131953065;

        public static final int vpn_permission_tips = 2131953066;

        public static final int vpn_permission_tips_failure = 2131953067;

        public static final int vpn_permission_tips_kiekat = 2131953068;

        public static final int vpn_permission_tips_kiekat_1 = 2131953069;

        public static final int wait_but_success = 2131953070;

        public static final int wait_disconnect = 2131953071;

        public static final int wait_for_rewarded = 2131953072;

        public static final int wait_text = 2131953073;

        public static final int wait_to_resend = 2131953074;

        public static final int waitformoment1 = 2131953075;

        public static final int waiting_tips = 2131953076;

        public static final int warning_text1_format = 2131953077;

        public static final int warning_text2_format = 2131953078;

        public static final int will_expire = 2131953082;

        public static final int yearly_price_tips = 2131953088;

        public static final int your_ip = 2131953091;

        private StringRes() {
        }

    }


    /**
     * These are the style identifiers. StyleRes.SettingItem is a plain int, while
     * StyleableRes.SettingItem is an int[]. Using one where the other is expected fails to
     * compile, so confusing the two shows up at build time.
     */
    public static final class StyleRes {

        public static final int AnimationFromBottom = 2132017163;

        public static final int AppChameleonTheme = 2132017165;

        public static final int AutoSize12To16SpStyle = 2132017166;

        public static final int AutoSize12To20SpStyle = 2132017167;

        public static final int AutoSize9To14SpStyle = 2132017168;

        public static final int AutoSize9To20SpStyle = 2132017169;

        public static final int BottomDialog = 2132017448;

        public static final int BottomDialog_Animation = 2132017449;

        public static final int BottomSheetEnterAnimation = 2132017450;

        public static final int BottomSheetExitAnimation = 2132017451;

        public static final int BubbleEnterAnimation = 2132017452;

        public static final int EditTextStyle_Alignment = 2132017473;

        public static final int Fiam_Card_ActionButton_Primary = 2132017474;

        public static final int Fiam_Card_ActionButton_Secondary = 2132017475;

        public static final int PopAnimationFade = 2132017549;

        public static final int SettingItem = 2132017569;

        public static final int SettingItem2 = 2132017570;

        public static final int Shop_Text = 2132017633;

        public static final int SingleLineTextStyle = 2132017634;

        public static final int SlideAlphaDownExitAnimation = 2132017635;

        public static final int SlideAlphaUpEnterAnimation = 2132017636;

        public static final int SlideDownEnterAnimation = 2132017637;

        public static final int SlideDownExitAnimation = 2132017638;

        public static final int SlideUpEnterAnimation = 2132017639;

        public static final int TextViewStyle_TextDirection = 2132017767;

        public static final int UserEditText = 2132017991;

        public static final int WelcomeContentOverlay = 2132017992;

        public static final int WhiteDivider = 2132017993;

        public static final int Widget_Dialog = 2132018080;

        public static final int input_wrap = 2132018418;

        private StyleRes() {
        }

    }


    /**
     * This holder pairs each attribute-id array with index constants named Array_attribute. Each
     * index constant equals that attribute's position in its array. In every array the AttrRes
     * values are in ascending numeric order. To add an attribute, insert it at its sorted place
     * and renumber every index constant after it in that array.
     */
    public static final class StyleableRes {

        /**
         * This is a blank final, assigned only in the static block below. Java requires that
         * assignment to stay, or the class does not compile.
         */
        public static final int[] RBase;

        /**
         * RBase[0] is AttrRes.radius, 2130969640, the array's only element.
         */
        public static final int RBase_radius = 0;

        /**
         * This one-element array holds AttrRes.title, so its index constant is 0.
         */
        public static final int[] SettingItem;

        public static final int SettingItem_title = 0;

        /**
         * This is the five-attribute array whose index constants follow. Its order comes from the
         * AttrRes values and not from the field order of this holder.
         */
        public static final int[] SettingSelectItem;

        /**
         * Index 0 holds AttrRes.content (2130968913), the lowest of the five values.
         */
        public static final int SettingSelectItem_content = 0;

        /**
         * Index 1 holds AttrRes.is_show_bootom_radius, 2130969229.
         */
        public static final int SettingSelectItem_is_show_bootom_radius = 1;

        /**
         * Index 2 holds AttrRes.is_show_content, 2130969230.
         */
        public static final int SettingSelectItem_is_show_content = 2;

        /**
         * Index 3 holds AttrRes.is_show_top_radius, 2130969234.
         */
        public static final int SettingSelectItem_is_show_top_radius = 3;

        /**
         * As an example, SettingSelectItem[SettingSelectItem_title] is SettingSelectItem[4], which
         * is AttrRes.title, 2130969947. It is last because it is the largest of the five values.
         */
        public static final int SettingSelectItem_title = 4;

        /**
         * This array holds five attributes in ascending value order. The two colour attributes
         * come last, with end before start.
         */
        public static final int[] UserBackground;

        /**
         * Index 0 holds AttrRes.content, the same attribute that SettingSelectItem and UserButton
         * put first.
         */
        public static final int UserBackground_content = 0;

        public static final int UserBackground_is_set_sub_color = 1;

        public static final int UserBackground_sub_content = 2;

        /**
         * Index 3 holds sub_content_color_end (2130969790), which is one below
         * sub_content_color_start.
         */
        public static final int UserBackground_sub_content_color_end = 3;

        /**
         * Index 4 holds sub_content_color_start, 2130969791, the largest value in UserBackground.
         */
        public static final int UserBackground_sub_content_color_start = 4;

        /**
         * This two-element array holds content at 0 and isDark at 1, since 2130968913 is less than
         * 2130969221.
         */
        public static final int[] UserButton;

        public static final int UserButton_content = 0;

        public static final int UserButton_isDark = 1;

        /**
         * This five-element array runs from hint (2130969170) up to left_icon (2130969349).
         */
        public static final int[] UserInput;

        public static final int UserInput_hint = 0;

        public static final int UserInput_is_email = 1;

        public static final int UserInput_is_password = 2;

        /**
         * Index 3 holds AttrRes.is_show_right_icon, 2130969231.
         */
        public static final int UserInput_is_show_right_icon = 3;

        /**
         * Index 4 holds AttrRes.left_icon, 2130969349, the highest value in UserInput.
         */
        public static final int UserInput_left_icon = 4;

        static {
            // This block runs once, when StyleableRes is first initialized. The AttrRes fields it
            // reads are constant variables, so their literal values are compiled in, and reading
            // them does not initialize AttrRes. Each array is a new object, and final fixes only
            // the reference. The index constants assume the elements stay exactly as assigned
            // here.
            RBase = new int[] { AttrRes.radius };
            // This single element makes SettingItem_title equal to 0.
            SettingItem = new int[] { AttrRes.title };
            // The order is ascending: content 2130968913, then is_show_bootom_radius 2130969229,
            // is_show_content 2130969230, is_show_top_radius 2130969234 and title 2130969947. This
            // matches indices 0 to 4.
            SettingSelectItem = new int[] { AttrRes.content, AttrRes.is_show_bootom_radius, AttrRes.is_show_content, AttrRes.is_show_top_radius, AttrRes.title };
            // The order is ascending: content 2130968913, then is_set_sub_color 2130969228,
            // sub_content 2130969789, sub_content_color_end 2130969790 and sub_content_color_start
            // 2130969791. This matches indices 0 to 4.
            UserBackground = new int[] { AttrRes.content, AttrRes.is_set_sub_color, AttrRes.sub_content, AttrRes.sub_content_color_end, AttrRes.sub_content_color_start };
            // content (2130968913) comes before isDark (2130969221), which matches
            // UserButton_content equal to 0 and UserButton_isDark equal to 1.
            UserButton = new int[] { AttrRes.content, AttrRes.isDark };
            // The order is ascending: hint 2130969170, then is_email 2130969226, is_password
            // 2130969227, is_show_right_icon 2130969231 and left_icon 2130969349. This matches
            // indices 0 to 4.
            UserInput = new int[] { AttrRes.hint, AttrRes.is_email, AttrRes.is_password, AttrRes.is_show_right_icon, AttrRes.left_icon };
        }

        private StyleableRes() {
        }

    }


    /**
     * This holder has a single XML-resource identifier, 2132148226, the highest value in the file.
     */
    public static final class XmlRes {

        public static final int gdt_file_path = 2132148226;

        private XmlRes() {
        }

    }

}
