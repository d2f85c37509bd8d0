package com.zalrira.watcher3d;

public final class R {
    private R() {}

    public static final class anim {
        public static final int bullet_bottom_dialog_enter = 2130771968;

        public static final int bullet_bottom_dialog_exit = 2130771969;

        public static final int cj_pay_activity_add_in_animation = 2130771970;

        public static final int cj_pay_activity_fade_in_animation = 2130771971;

        public static final int cj_pay_activity_fade_out_animation = 2130771972;

        public static final int cj_pay_activity_remove_out_animation = 2130771973;

        public static final int cj_pay_expo_easeout_interpolator = 2130771974;

        public static final int cj_pay_fragment_down_out_animation = 2130771975;

        public static final int cj_pay_fragment_up_in_animation = 2130771976;

        public static final int cj_pay_quadratic_easein_interpolator = 2130771977;

        public static final int cj_pay_slide_in_from_bottom_with_bezier = 2130771978;

        public static final int cj_pay_slide_out_to_bottom_with_bezier = 2130771979;

        public static final int cj_pay_slide_right_in = 2130771980;

        public static final int ec_alpha_in = 2130771981;

        public static final int ec_alpha_out = 2130771982;

        public static final int ec_base_enter = 2130771983;

        public static final int ec_base_exit = 2130771984;

        public static final int ec_bottom_in = 2130771985;

        public static final int ec_bottom_out = 2130771986;

        public static final int ec_commerce_activity_in = 2130771987;

        public static final int ec_commerce_activity_out = 2130771988;

        public static final int ec_commerce_pre_out = 2130771989;

        public static final int ec_pop_bottom_in = 2130771990;

        public static final int ec_pop_bottom_out = 2130771991;

        public static final int ec_pop_slide_in = 2130771992;

        public static final int ec_pop_slide_out = 2130771993;

        public static final int ec_slide_in = 2130771994;

        public static final int ec_slide_out = 2130771995;

        public static final int ec_zoom_in = 2130771996;

        public static final int ec_zoom_out = 2130771997;

        public static final int shopping_popup_fade_in = 2130771998;

        public static final int shopping_popup_fade_out = 2130771999;

        private anim() {}
    }

    public static final class array {
        public static final int ext_to_exp = 2130837504;

        public static final int ext_to_save = 2130837505;

        private array() {}
    }

    public static final class attr {
        public static final int behavior_fitToContents = 2130903040;

        public static final int behavior_hideable = 2130903041;

        public static final int behavior_peekHeight = 2130903042;

        public static final int behavior_skipCollapsed = 2130903043;

        private attr() {}
    }

    public static final class color {
        public static final int btnColor = 2130968576;

        public static final int ec_store_window_background = 2130968577;

        public static final int pressedBtnColor = 2130968578;

        public static final int viewColor = 2130968579;

        public static final int workbenchAccent = 2130968580;

        public static final int workbenchMuted = 2130968581;

        public static final int workbenchPanel = 2130968582;

        public static final int workbenchStroke = 2130968583;

        public static final int workbenchText = 2130968584;

        private color() {}
    }

    public static final class drawable {
        public static final int auth_button = 2131034112;

        public static final int auth_field = 2131034113;

        public static final int auth_tab = 2131034114;

        public static final int close_l = 2131034115;

        public static final int close_p = 2131034116;

        public static final int fit = 2131034117;

        public static final int ic_account = 2131034118;

        public static final int ic_guide_close = 2131034119;

        public static final int ic_hide = 2131034120;

        public static final int ic_launcher = 2131034121;

        public static final int ic_mass = 2131034122;

        public static final int ic_measure = 2131034123;

        public static final int ic_point_line = 2131034124;

        public static final int ic_point_point = 2131034125;

        public static final int ic_properties = 2131034126;

        public static final int ic_quotation = 2131034127;

        public static final int ic_quote_back = 2131034128;

        public static final int ic_quote_expand = 2131034129;

        public static final int ic_quote_export = 2131034130;

        public static final int ic_quote_history = 2131034131;

        public static final int ic_section = 2131034132;

        public static final int ic_select = 2131034133;

        public static final int ic_share_chat = 2131034134;

        public static final int ic_show = 2131034135;

        public static final int ic_tree = 2131034136;

        public static final int info = 2131034137;

        public static final int info_image = 2131034138;

        public static final int live_loading_anim = 2131034139;

        public static final int live_loading_background = 2131034140;

        public static final int message = 2131034141;

        public static final int open = 2131034142;

        public static final int open_l = 2131034143;

        public static final int open_p = 2131034144;

        public static final int proj_back = 2131034145;

        public static final int proj_bottom = 2131034146;

        public static final int proj_front = 2131034147;

        public static final int proj_left = 2131034148;

        public static final int proj_right = 2131034149;

        public static final int proj_top = 2131034150;

        public static final int tool_button = 2131034151;

        public static final int tt_adl_action_bg = 2131034152;

        public static final int tt_adl_action_new_bg = 2131034153;

        public static final int tt_adl_download_progress_bar_horizontal = 2131034154;

        public static final int tt_adl_download_progress_bar_horizontal_new = 2131034155;

        public static final int tt_adl_install_action_bg = 2131034156;

        public static final int tt_ugen_rating_star = 2131034157;

        public static final int view = 2131034158;

        public static final int workbench_panel = 2131034159;

        public static final int workbench_rail = 2131034160;

        private drawable() {}
    }

    public static final class id {
        public static final int account_button = 2131099648;

        public static final int auth_error = 2131099649;

        public static final int auth_forms = 2131099650;

        public static final int auth_tab_login = 2131099651;

        public static final int auth_tab_register = 2131099652;

        public static final int auth_tab_reset = 2131099653;

        public static final int auto = 2131099654;

        public static final int banner_container = 2131099655;

        public static final int context_panel = 2131099656;

        public static final int custom_view = 2131099657;

        public static final int fit = 2131099658;

        public static final int hide = 2131099659;

        public static final int hide_selected_action = 2131099660;

        public static final int info = 2131099661;

        public static final int info_view = 2131099662;

        public static final int left_tool_rail = 2131099663;

        public static final int live_progress_cancel = 2131099664;

        public static final int lock = 2131099665;

        public static final int login_password = 2131099666;

        public static final int login_submit = 2131099667;

        public static final int login_username = 2131099668;

        public static final int mass = 2131099669;

        public static final int measure = 2131099670;

        public static final int measure_off = 2131099671;

        public static final int measure_panel = 2131099672;

        public static final int measure_point_face = 2131099673;

        public static final int measure_point_line = 2131099674;

        public static final int measure_point_point = 2131099675;

        public static final int mesh_high_q = 2131099676;

        public static final int mesh_low_q = 2131099677;

        public static final int mesh_none = 2131099678;

        public static final int mesh_norm_q = 2131099679;

        public static final int message = 2131099680;

        public static final int message_view = 2131099681;

        public static final int model_title = 2131099682;

        public static final int open = 2131099683;

        public static final int part_tree = 2131099684;

        public static final int parts = 2131099685;

        public static final int progress_bar = 2131099686;

        public static final int proj_back = 2131099687;

        public static final int proj_bottom = 2131099688;

        public static final int proj_front = 2131099689;

        public static final int proj_left = 2131099690;

        public static final int proj_right = 2131099691;

        public static final int proj_top = 2131099692;

        public static final int properties = 2131099693;

        public static final int properties_close = 2131099694;

        public static final int properties_panel = 2131099695;

        public static final int property_area = 2131099696;

        public static final int property_centroid = 2131099697;

        public static final int property_density = 2131099698;

        public static final int property_dimensions = 2131099699;

        public static final int property_name = 2131099700;

        public static final int property_path = 2131099701;

        public static final int property_type = 2131099702;

        public static final int property_volume = 2131099703;

        public static final int property_weight = 2131099704;

        public static final int quotation = 2131099705;

        public static final int register_code = 2131099706;

        public static final int register_email = 2131099707;

        public static final int register_inviter = 2131099708;

        public static final int register_password = 2131099709;

        public static final int register_processes = 2131099710;

        public static final int register_role = 2131099711;

        public static final int register_send_code = 2131099712;

        public static final int register_submit = 2131099713;

        public static final int register_username = 2131099714;

        public static final int reset_code = 2131099715;

        public static final int reset_email = 2131099716;

        public static final int reset_password = 2131099717;

        public static final int reset_send_code = 2131099718;

        public static final int reset_submit = 2131099719;

        public static final int restore = 2131099720;

        public static final int role_design = 2131099721;

        public static final int role_manufacturing = 2131099722;

        public static final int save = 2131099723;

        public static final int save_model = 2131099724;

        public static final int screenshot = 2131099725;

        public static final int section = 2131099726;

        public static final int section_off = 2131099727;

        public static final int section_offset_panel = 2131099728;

        public static final int section_panel = 2131099729;

        public static final int section_reset = 2131099730;

        public static final int section_seek = 2131099731;

        public static final int section_x = 2131099732;

        public static final int section_y = 2131099733;

        public static final int section_z = 2131099734;

        public static final int settings = 2131099735;

        public static final int share_model = 2131099736;

        public static final int splash_ad_container = 2131099737;

        public static final int startup_fallback = 2131099738;

        public static final int startup_progress = 2131099739;

        public static final int startup_retry = 2131099740;

        public static final int startup_status = 2131099741;

        public static final int status_view = 2131099742;

        public static final int submenu_group = 2131099743;

        public static final int tree_close = 2131099744;

        public static final int tree_collapse = 2131099745;

        public static final int tree_expand = 2131099746;

        public static final int tree_panel = 2131099747;

        public static final int tt_appdownloader_action = 2131099748;

        public static final int tt_appdownloader_desc = 2131099749;

        public static final int tt_appdownloader_download_progress = 2131099750;

        public static final int tt_appdownloader_download_progress_new = 2131099751;

        public static final int tt_appdownloader_download_size = 2131099752;

        public static final int tt_appdownloader_download_status = 2131099753;

        public static final int tt_appdownloader_download_success = 2131099754;

        public static final int tt_appdownloader_download_success_size = 2131099755;

        public static final int tt_appdownloader_download_success_status = 2131099756;

        public static final int tt_appdownloader_download_text = 2131099757;

        public static final int tt_appdownloader_icon = 2131099758;

        public static final int tt_appdownloader_root = 2131099759;

        public static final int tt_install_button = 2131099760;

        public static final int tt_install_desc = 2131099761;

        public static final int tt_install_icon = 2131099762;

        public static final int tt_install_root = 2131099763;

        public static final int tt_install_subtitle = 2131099764;

        public static final int view = 2131099765;

        public static final int view1 = 2131099766;

        public static final int view2 = 2131099767;

        public static final int view3 = 2131099768;

        public static final int view_group = 2131099769;

        public static final int visibility_panel = 2131099770;

        private id() {}
    }

    public static final class layout {
        public static final int activity_auth = 2131165184;

        public static final int activity_main = 2131165185;

        public static final int activity_startup = 2131165186;

        public static final int live_init_progress_dialog = 2131165187;

        public static final int tt_adl_notification_layout = 2131165188;

        public static final int tt_install_notification_layout = 2131165189;

        private layout() {}
    }

    public static final class mipmap {
        public static final int live_loading = 2131230720;

        public static final int live_loading_cancel = 2131230721;

        private mipmap() {}
    }

    public static final class raw {
        public static final int zeus_keep_res_live = 2131296256;

        private raw() {}
    }

    public static final class string {
        public static final int account = 2131361792;

        public static final int actual_properties = 2131361793;

        public static final int ad_privacy_message = 2131361794;

        public static final int ad_privacy_policy = 2131361795;

        public static final int ad_privacy_title = 2131361796;

        public static final int agree = 2131361797;

        public static final int alipay_standard_sdk_loading = 2131361798;

        public static final int alipay_standard_sdk_loading_go_auth = 2131361799;

        public static final int alipay_standard_sdk_loading_go_pay = 2131361800;

        public static final int app_download_url = 2131361801;

        public static final int app_name = 2131361802;

        public static final int area_label = 2131361803;

        public static final int assembly_type = 2131361804;

        public static final int auth_code = 2131361805;

        public static final int auth_code_sent = 2131361806;

        public static final int auth_email = 2131361807;

        public static final int auth_invalid_code = 2131361808;

        public static final int auth_invalid_email = 2131361809;

        public static final int auth_invalid_login = 2131361810;

        public static final int auth_invalid_password = 2131361811;

        public static final int auth_invalid_username = 2131361812;

        public static final int auth_login = 2131361813;

        public static final int auth_new_password = 2131361814;

        public static final int auth_password = 2131361815;

        public static final int auth_register = 2131361816;

        public static final int auth_resend_seconds = 2131361817;

        public static final int auth_reset_done = 2131361818;

        public static final int auth_reset_password = 2131361819;

        public static final int auth_send_code = 2131361820;

        public static final int auth_username = 2131361821;

        public static final int axis_x = 2131361822;

        public static final int axis_y = 2131361823;

        public static final int axis_z = 2131361824;

        public static final int browse_model_directory = 2131361825;

        public static final int browse_models = 2131361826;

        public static final int calculate = 2131361827;

        public static final int centroid_label = 2131361828;

        public static final int choose_model_file = 2131361829;

        public static final int choose_model_folder = 2131361830;

        public static final int close_panel = 2131361831;

        public static final int collapse_all = 2131361832;

        public static final int color_title = 2131361833;

        public static final int decline = 2131361834;

        public static final int density_label = 2131361835;

        public static final int density_title = 2131361836;

        public static final int dimensions_label = 2131361837;

        public static final int expand_all = 2131361838;

        public static final int file_folder_access_message = 2131361839;

        public static final int file_folder_access_title = 2131361840;

        public static final int file_read_access_message = 2131361841;

        public static final int file_read_access_title = 2131361842;

        public static final int file_read_settings_message = 2131361843;

        public static final int file_save_access_message = 2131361844;

        public static final int file_save_access_title = 2131361845;

        public static final int fit_model = 2131361846;

        public static final int hidden_lines_title = 2131361847;

        public static final int hide_selected = 2131361848;

        public static final int import_model_file = 2131361849;

        public static final int info_html = 2131361850;

        public static final int invalid_density = 2131361851;

        public static final int live_in_loading = 2131361852;

        public static final int live_in_loading_failed = 2131361853;

        public static final int logout = 2131361854;

        public static final int mass_tool = 2131361855;

        public static final int material_title = 2131361856;

        public static final int measure_tool = 2131361857;

        public static final int message_tool = 2131361858;

        public static final int model_default = 2131361859;

        public static final int model_files = 2131361860;

        public static final int model_folder_unavailable = 2131361861;

        public static final int model_loading = 2131361862;

        public static final int model_picker_unavailable = 2131361863;

        public static final int model_read_failed = 2131361864;

        public static final int model_read_permission_denied = 2131361865;

        public static final int model_visibility = 2131361866;

        public static final int no_selection = 2131361867;

        public static final int no_supported_models = 2131361868;

        public static final int node_properties = 2131361869;

        public static final int node_type = 2131361870;

        public static final int open_model = 2131361871;

        public static final int parent_folder = 2131361872;

        public static final int part_fallback = 2131361873;

        public static final int part_selection = 2131361874;

        public static final int part_type = 2131361875;

        public static final int path_instances = 2131361876;

        public static final int permission_continue = 2131361877;

        public static final int permission_settings = 2131361878;

        public static final int permission_settings_unavailable = 2131361879;

        public static final int point_to_line = 2131361880;

        public static final int point_to_point = 2131361881;

        public static final int property_unavailable = 2131361882;

        public static final int recent_models = 2131361883;

        public static final int retry = 2131361884;

        public static final int section_off = 2131361885;

        public static final int section_offset = 2131361886;

        public static final int section_reset = 2131361887;

        public static final int section_tool = 2131361888;

        public static final int show_all = 2131361889;

        public static final int show_part = 2131361890;

        public static final int status_ready = 2131361891;

        public static final int structure_tree = 2131361892;

        public static final int support_email = 2131361893;

        public static final int transparency_title = 2131361894;

        public static final int unsupported_model = 2131361895;

        public static final int view_back = 2131361896;

        public static final int view_bottom = 2131361897;

        public static final int view_front = 2131361898;

        public static final int view_left = 2131361899;

        public static final int view_right = 2131361900;

        public static final int view_tool = 2131361901;

        public static final int view_top = 2131361902;

        public static final int volume_label = 2131361903;

        public static final int wechat_model_import_required = 2131361904;

        public static final int weight_label = 2131361905;

        public static final int wireframe_shading_title = 2131361906;

        private string() {}
    }

    public static final class style {
        public static final int AlphaAnimation = 2131427328;

        public static final int BottomAnimation = 2131427329;

        public static final int Bullet_Bottom_Dialog_Animation = 2131427330;

        public static final int Dialog_BottomSheet_Transparent = 2131427331;

        public static final int ECBaseDialogFragmentAnimation = 2131427333;

        public static final int ECBottomInWindowAnimation = 2131427334;

        public static final int ECBottomOutWindowAnimation = 2131427335;

        public static final int ECHalfScreenAnchorV4Anime = 2131427336;

        public static final int ECSlideInWindowAnimation = 2131427337;

        public static final int ECSlideOutWindowAnimation = 2131427338;

        public static final int EC_Widget_Design_BottomSheet_Modal = 2131427332;

        public static final int ExpandAnimation = 2131427339;

        public static final int LivePromotionNoAnimationStyle = 2131427340;

        public static final int PopupWindowFadeAnimationStyle = 2131427341;

        public static final int SKUPanelDialogAnimation = 2131427342;

        public static final int SlideAnimation = 2131427343;

        public static final int StoreAppBottomSheetStyle = 2131427344;

        public static final int bottom_sheet_anime = 2131427345;

        public static final int commerce_dialog_dim_non_enter_animation = 2131427346;

        public static final int ec_sku_prerender_dialog_anim = 2131427347;

        private style() {}
    }

    public static final class styleable {
        /** Attribute ids of BottomSheetBehavior_Layout, indexed by the constants below. */
        public static final int[] BottomSheetBehavior_Layout = { 2130903040, 2130903041, 2130903042, 2130903043 };

        public static final int BottomSheetBehavior_Layout_behavior_fitToContents = 0;

        public static final int BottomSheetBehavior_Layout_behavior_hideable = 1;

        public static final int BottomSheetBehavior_Layout_behavior_peekHeight = 2;

        public static final int BottomSheetBehavior_Layout_behavior_skipCollapsed = 3;

        private styleable() {}
    }

    public static final class xml {
        public static final int ad_image_network_security = 2131558400;

        private xml() {}
    }
}
