package com.zalvetia.vcammini;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static int dateformat_labels = 2130771968;

        public static int dateformat_values = 2130771969;

        public static int language_icons = 2130771970;

        public static int language_labels = 2130771971;

        public static int language_values = 2130771972;

        public static int measurement_unit_labels = 2130771973;

        public static int measurement_unit_values = 2130771974;
    }

    public static final class attr {
        private attr() {}

        public static int cusType = 2130837505;

        public static int icons = 2130837517;

        public static int labels = 2130837519;

        public static int levelNum = 2130837520;

        public static int state_selected = 2130837524;

        public static int title = 2130837525;

        public static int values = 2130837527;
    }

    public static final class color {
        private color() {}

        public static int almost_almost_dark = 2130903040;

        public static int almost_dark = 2130903041;

        public static int bg_act_browse_filelist_item = 2130903044;

        public static int bg_act_browse_filelist_item_txt_size = 2130903045;

        public static int bg_value_indicator = 2130903046;

        public static int black = 2130903047;

        public static int black2 = 2130903048;

        public static int black_tp_15 = 2130903049;

        public static int black_tp_30 = 2130903050;

        public static int black_tp_50 = 2130903051;

        public static int black_tp_70 = 2130903052;

        public static int black_tp_80 = 2130903053;

        public static int black_tp_90 = 2130903054;

        public static int bright_yellow = 2130903055;

        public static int c1 = 2130903056;

        public static int c2 = 2130903057;

        public static int c3 = 2130903058;

        public static int c4 = 2130903059;

        public static int c5 = 2130903060;

        public static int c_n_1 = 2130903061;

        public static int c_n_2 = 2130903062;

        public static int c_n_3 = 2130903063;

        public static int c_n_4 = 2130903064;

        public static int color_region_panel_title = 2130903067;

        public static int color_region_selected_item = 2130903068;

        public static int color_region_selected_time_item = 2130903069;

        public static int color_region_title = 2130903070;

        public static int dark_brown = 2130903071;

        public static int dark_dark_yellow = 2130903072;

        public static int dark_grey = 2130903073;

        public static int dark_yellow = 2130903074;

        public static int grey1 = 2130903075;

        public static int grey2 = 2130903076;

        public static int grey3 = 2130903077;

        public static int grey4 = 2130903078;

        public static int highlight_white = 2130903079;

        public static int light_brown = 2130903080;

        public static int light_grey = 2130903081;

        public static int pure_white = 2130903084;

        public static int pure_yellow = 2130903085;

        public static int red = 2130903086;

        public static int s1 = 2130903087;

        public static int s1_c1 = 2130903088;

        public static int s1_c1_tp_30 = 2130903089;

        public static int s1_c1_tp_50 = 2130903090;

        public static int s1_c1_tp_80 = 2130903091;

        public static int s1_c2 = 2130903092;

        public static int s1_c2_tp_30 = 2130903093;

        public static int s1_c2_tp_50 = 2130903094;

        public static int s1_c2_tp_80 = 2130903095;

        public static int s1_c3 = 2130903096;

        public static int s1_c4 = 2130903097;

        public static int s1_c4_tp_20 = 2130903098;

        public static int s1_c4_tp_30 = 2130903099;

        public static int s1_c4_tp_50 = 2130903100;

        public static int s2 = 2130903101;

        public static int s2_c1 = 2130903102;

        public static int s2_c1_tp_15 = 2130903103;

        public static int s2_c1_tp_30 = 2130903104;

        public static int s2_c1_tp_50 = 2130903105;

        public static int s2_c1_tp_80 = 2130903106;

        public static int s2_c2 = 2130903107;

        public static int s2_c3 = 2130903108;

        public static int s2_c4 = 2130903109;

        public static int s2_c4_tp_50 = 2130903110;

        public static int s3 = 2130903111;

        public static int s3_c1 = 2130903112;

        public static int s3_c1_tp_15 = 2130903113;

        public static int s3_c1_tp_30 = 2130903114;

        public static int s3_c1_tp_50 = 2130903115;

        public static int s3_c2 = 2130903116;

        public static int s3_c2_tp_30 = 2130903117;

        public static int s3_c3 = 2130903118;

        public static int s3_c4 = 2130903119;

        public static int s3_tp_30 = 2130903120;

        public static int white = 2130903121;

        public static int white_tp_15 = 2130903122;

        public static int white_tp_30 = 2130903123;

        public static int white_tp_5 = 2130903124;

        public static int white_tp_50 = 2130903125;

        public static int white_tp_80 = 2130903126;
    }

    public static final class dimen {
        private dimen() {}

        public static int feature_switch_width = 2130968583;

        public static int menu_space_vertical = 2130968584;

        public static int region_panel_width = 2130968600;

        public static int status_bar_height = 2130968601;

        public static int value_indicator_width = 2130968602;
    }

    public static final class drawable {
        private drawable() {}

        public static int anim_status_bar_sdcard = 2131034112;

        public static int anim_status_bar_usb = 2131034113;

        public static int arrow_down = 2131034114;

        public static int arrow_left = 2131034115;

        public static int arrow_right = 2131034116;

        public static int arrow_up = 2131034117;

        public static int battery = 2131034118;

        public static int battery_full = 2131034119;

        public static int battery_orig = 2131034120;

        public static int bg_act_system_list_update_files = 2131034121;

        public static int bg_act_system_main_area = 2131034122;

        public static int bg_checkbox = 2131034123;

        public static int bg_display_bar_bw = 2131034124;

        public static int bg_display_bar_cls = 2131034125;

        public static int bg_display_bar_gr = 2131034126;

        public static int bg_display_params_bar = 2131034127;

        public static int bg_display_params_bar_black_white = 2131034128;

        public static int bg_display_params_bar_indicator_dot = 2131034129;

        public static int bg_image_flash = 2131034130;

        public static int bg_input_field = 2131034131;

        public static int bg_input_popup_title = 2131034132;

        public static int bg_player_seek_bar = 2131034133;

        public static int bg_popup_info = 2131034134;

        public static int bg_progress = 2131034135;

        public static int bg_progress_fill = 2131034136;

        public static int bg_storage_item = 2131034137;

        public static int bg_switch_thumb = 2131034138;

        public static int bg_switch_thumb_offf = 2131034139;

        public static int bg_switch_thumb_onn = 2131034140;

        public static int bg_switchh = 2131034141;

        public static int bg_switchh2 = 2131034142;

        public static int bg_switchh2_bk = 2131034143;

        public static int bg_switchh2_bk2 = 2131034144;

        public static int bg_switchh_copy = 2131034145;

        public static int bg_switchhh = 2131034146;

        public static int bg_value_indicator = 2131034147;

        public static int bg_view_region_select_panel = 2131034148;

        public static int bg_view_region_select_panel_item = 2131034149;

        public static int bg_wifi_ssid = 2131034150;

        public static int blackok = 2131034151;

        public static int blank = 2131034152;

        public static int camera = 2131034153;

        public static int camera_flash_info = 2131034154;

        public static int checkbox_checked = 2131034155;

        public static int checkbox_unchecked = 2131034156;

        public static int file_list_item_selector = 2131034157;

        public static int flag_ar = 2131034158;

        public static int flag_cn = 2131034159;

        public static int flag_cs = 2131034160;

        public static int flag_da = 2131034161;

        public static int flag_de = 2131034162;

        public static int flag_el = 2131034163;

        public static int flag_es = 2131034164;

        public static int flag_fi = 2131034165;

        public static int flag_fr = 2131034166;

        public static int flag_hr = 2131034167;

        public static int flag_is = 2131034168;

        public static int flag_it = 2131034169;

        public static int flag_iw = 2131034170;

        public static int flag_ja = 2131034171;

        public static int flag_ko = 2131034172;

        public static int flag_lt = 2131034173;

        public static int flag_nb = 2131034174;

        public static int flag_nl = 2131034175;

        public static int flag_pl = 2131034176;

        public static int flag_pt = 2131034177;

        public static int flag_ro = 2131034178;

        public static int flag_ru = 2131034179;

        public static int flag_sv = 2131034180;

        public static int flag_tr = 2131034181;

        public static int flag_us = 2131034182;

        public static int flash_light = 2131034183;

        public static int ic_launcher = 2131034190;

        public static int icon_lights = 2131034191;

        public static int icon_menu_across = 2131034192;

        public static int icon_menu_arrow_down = 2131034193;

        public static int icon_menu_arrow_left = 2131034194;

        public static int icon_menu_arrow_right = 2131034195;

        public static int icon_menu_arrow_up = 2131034196;

        public static int icon_menu_copy = 2131034197;

        public static int icon_menu_delete = 2131034198;

        public static int icon_menu_display = 2131034199;

        public static int icon_menu_feature = 2131034200;

        public static int icon_menu_files = 2131034201;

        public static int icon_menu_lights = 2131034202;

        public static int icon_menu_lights_down = 2131034203;

        public static int icon_menu_lights_up = 2131034204;

        public static int icon_menu_next = 2131034205;

        public static int icon_menu_ok = 2131034206;

        public static int icon_menu_osd = 2131034207;

        public static int icon_menu_play = 2131034208;

        public static int icon_menu_region = 2131034209;

        public static int icon_menu_select = 2131034210;

        public static int icon_menu_select_all = 2131034211;

        public static int icon_menu_setup = 2131034212;

        public static int icon_menu_storage = 2131034213;

        public static int icon_menu_system = 2131034214;

        public static int icon_menu_usb = 2131034215;

        public static int icon_menu_voice_down = 2131034216;

        public static int icon_menu_voice_up = 2131034217;

        public static int icon_menu_wifi_toggle = 2131034218;

        public static int icon_movie_small = 2131034219;

        public static int icon_photo = 2131034220;

        public static int icon_picture_small = 2131034221;

        public static int icon_play_small = 2131034222;

        public static int icon_player_paly = 2131034223;

        public static int icon_player_pause = 2131034224;

        public static int icon_player_play = 2131034225;

        public static int icon_player_stop = 2131034226;

        public static int icon_sdcard = 2131034227;

        public static int icon_sonde = 2131034228;

        public static int icon_status_arrow = 2131034229;

        public static int icon_status_bar_battery_flash = 2131034230;

        public static int icon_status_bar_battery_flash_bk = 2131034231;

        public static int icon_status_bar_sonde = 2131034232;

        public static int icon_status_bar_usb = 2131034233;

        public static int icon_status_bar_wifi = 2131034234;

        public static int icon_status_bar_zoom_2x = 2131034235;

        public static int icon_status_hotspot = 2131034236;

        public static int icon_status_micro = 2131034237;

        public static int icon_status_micro_bk = 2131034238;

        public static int icon_status_sdcard = 2131034239;

        public static int icon_status_setting = 2131034240;

        public static int icon_status_storage = 2131034241;

        public static int icon_status_wifi = 2131034242;

        public static int icon_usb = 2131034243;

        public static int icon_voice = 2131034244;

        public static int icon_wifi_lock = 2131034245;

        public static int icon_wifi_signal_1 = 2131034246;

        public static int icon_wifi_signal_2 = 2131034247;

        public static int icon_wifi_signal_3 = 2131034248;

        public static int icon_work1 = 2131034249;

        public static int icon_work2 = 2131034250;

        public static int icon_work3 = 2131034251;

        public static int icon_work4 = 2131034252;

        public static int icon_zero_dist = 2131034253;

        public static int indicator_dot = 2131034254;

        public static int info_40_40 = 2131034255;

        public static int info_80_80 = 2131034256;

        public static int menu_bar_bg = 2131034257;

        public static int menu_button = 2131034258;

        public static int menu_check = 2131034259;

        public static int menu_check_all = 2131034260;

        public static int menu_copy = 2131034261;

        public static int menu_delete = 2131034262;

        public static int menu_display = 2131034263;

        public static int menu_files = 2131034264;

        public static int menu_hotspot = 2131034265;

        public static int menu_lights = 2131034266;

        public static int menu_ok = 2131034267;

        public static int menu_play = 2131034268;

        public static int menu_play_2 = 2131034269;

        public static int menu_sdcard = 2131034270;

        public static int menu_setup = 2131034271;

        public static int menu_setup_feature = 2131034272;

        public static int menu_setup_region = 2131034273;

        public static int menu_setup_storage = 2131034274;

        public static int menu_setup_system = 2131034275;

        public static int menu_setup_wifi = 2131034276;

        public static int menu_sound_loud = 2131034277;

        public static int menu_sound_quiet = 2131034278;

        public static int menu_text_label_bg = 2131034279;

        public static int menu_usb = 2131034280;

        public static int menu_voice_loud = 2131034281;

        public static int menu_voice_quiet = 2131034282;

        public static int menu_wifi = 2131034283;

        public static int microphone = 2131034284;

        public static int more = 2131034285;

        public static int pause = 2131034299;

        public static int play_dot = 2131034300;

        public static int progress = 2131034301;

        public static int progress_background_fill = 2131034302;

        public static int progress_fill = 2131034303;

        public static int progress_thumb = 2131034304;

        public static int record = 2131034305;

        public static int record_animation = 2131034306;

        public static int record_xml9 = 2131034307;

        public static int resume = 2131034308;

        public static int single_label_picker_bg = 2131034309;

        public static int single_label_picker_bg_focus = 2131034310;

        public static int single_label_picker_bg_notfocus = 2131034311;

        public static int single_label_picker_center_item_bg = 2131034312;

        public static int single_label_picker_center_item_bg_focus = 2131034313;

        public static int single_label_picker_center_item_bg_notfocus = 2131034314;

        public static int single_label_picker_toplabel_bg = 2131034315;

        public static int status_bar_bg = 2131034316;

        public static int status_pause = 2131034317;

        public static int status_pause_animation = 2131034318;

        public static int status_record = 2131034319;

        public static int status_record_back = 2131034320;

        public static int status_sonde = 2131034321;

        public static int status_voiceover = 2131034322;

        public static int status_wifi = 2131034323;

        public static int status_wifi_hotspot = 2131034324;

        public static int status_zoom = 2131034325;

        public static int stop = 2131034326;

        public static int wifi = 2131034327;

        public static int wifi_orig = 2131034328;

        public static int working = 2131034329;
    }

    public static final class id {
        private id() {}

        public static int act_browser_free_space = 2131099681;

        public static int act_browser_imageview = 2131099682;

        public static int act_browser_percentview = 2131099683;

        public static int act_browser_picture_icon_small = 2131099684;

        public static int act_browser_picture_label = 2131099685;

        public static int act_browser_picture_num = 2131099686;

        public static int act_browser_storage_icon = 2131099687;

        public static int act_browser_storage_info = 2131099688;

        public static int act_browser_surfaceview = 2131099689;

        public static int act_browser_textureViewContainer = 2131099690;

        public static int act_browser_video_icon_small = 2131099691;

        public static int act_browser_video_label = 2131099692;

        public static int act_browser_video_num = 2131099693;

        public static int act_image_view = 2131099694;

        public static int act_system_camera_textview = 2131099695;

        public static int act_system_mcu = 2131099696;

        public static int act_system_tp2825 = 2131099697;

        public static int act_system_update_files = 2131099698;

        public static int act_system_update_noti_mess = 2131099699;

        public static int act_system_version_textview = 2131099700;

        public static int act_wifisetup_ssid_field = 2131099701;

        public static int act_wifisetup_ssid_label = 2131099702;

        public static int activity_wifisetup_wifi_switcher = 2131099708;

        public static int audio_controls = 2131099710;

        public static int backup_switch = 2131099711;

        public static int controls_root = 2131099714;

        public static int date_line = 2131099715;

        public static int debug_text_view = 2131099716;

        public static int display_params_indicator = 2131099718;

        public static int fast_forward_speed = 2131099720;

        public static int file_list = 2131099721;

        public static int for_keyboard = 2131099722;

        public static int hz33k_switch = 2131099725;

        public static int hz512_switch = 2131099726;

        public static int hz640_switch = 2131099727;

        public static int icon = 2131099728;

        public static int image_flash_info = 2131099730;

        public static int info_popup_message = 2131099732;

        public static int info_popup_window = 2131099733;

        public static int input_popup_field = 2131099734;

        public static int input_popup_field_wrap = 2131099735;

        public static int input_popup_title = 2131099736;

        public static int input_popup_window = 2131099737;

        public static int item_list = 2131099739;

        public static int item_list_scoll = 2131099740;

        public static int label = 2131099741;

        public static int language_picker = 2131099742;

        public static int left_status_bar = 2131099743;

        public static int list_update_view_textview = 2131099746;

        public static int loading_ssid = 2131099747;

        public static int loading_window = 2131099748;

        public static int lock = 2131099749;

        public static int measurement_picker = 2131099750;

        public static int menu_btn = 2131099751;

        public static int menu_label = 2131099752;

        public static int message = 2131099753;

        public static int num_1 = 2131099758;

        public static int num_2 = 2131099759;

        public static int num_3 = 2131099760;

        public static int num_4 = 2131099761;

        public static int num_5 = 2131099762;

        public static int num_6 = 2131099763;

        public static int num_7 = 2131099764;

        public static int osd_date_switch = 2131099765;

        public static int osd_distance_switch = 2131099766;

        public static int osd_time_switch = 2131099767;

        public static int picture_info_panel = 2131099768;

        public static int picture_switch = 2131099769;

        public static int play_status_bar = 2131099770;

        public static int play_surface_container = 2131099771;

        public static int player_remain = 2131099772;

        public static int player_state_view = 2131099773;

        public static int player_status = 2131099774;

        public static int preview_surface_container = 2131099775;

        public static int progressBar = 2131099776;

        public static int progressNotiText = 2131099777;

        public static int progressRemainEst = 2131099778;

        public static int progressStatus = 2131099779;

        public static int progressValue = 2131099780;

        public static int progressWin = 2131099781;

        public static int retry_button = 2131099783;

        public static int right_status_bar = 2131099786;

        public static int root = 2131099787;

        public static int sdcard_available_space = 2131099788;

        public static int sdcard_backup = 2131099789;

        public static int sdcard_bar = 2131099790;

        public static int sdcard_barview = 2131099791;

        public static int sdcard_total_space = 2131099792;

        public static int seekBar = 2131099793;

        public static int select_freqency_text = 2131099794;

        public static int shutdown_counter_message = 2131099795;

        public static int shutdown_counter_window = 2131099796;

        public static int shutter = 2131099797;

        public static int six_btns = 2131099798;

        public static int status_backup = 2131099799;

        public static int status_bar = 2131099800;

        public static int status_battery = 2131099801;

        public static int status_icon = 2131099802;

        public static int status_label = 2131099803;

        public static int status_label2 = 2131099804;

        public static int status_label_icon = 2131099805;

        public static int status_last_time_label = 2131099806;

        public static int status_page = 2131099807;

        public static int status_pause = 2131099808;

        public static int status_record = 2131099809;

        public static int status_record_animation = 2131099810;

        public static int status_sdcard = 2131099811;

        public static int status_sonde_33k = 2131099812;

        public static int status_sonde_512 = 2131099813;

        public static int status_sonde_640 = 2131099814;

        public static int status_usb = 2131099815;

        public static int status_voiceover = 2131099816;

        public static int status_wifi_normal = 2131099817;

        public static int status_zoom = 2131099818;

        public static int subtitles = 2131099819;

        public static int surface_view = 2131099820;

        public static int text_controls = 2131099836;

        public static int time_format_picker = 2131099838;

        public static int time_picker = 2131099839;

        public static int title = 2131099840;

        public static int triggers_level_0 = 2131099841;

        public static int triggers_level_1 = 2131099842;

        public static int triggers_level_2 = 2131099843;

        public static int usb_available_space = 2131099844;

        public static int usb_bar = 2131099845;

        public static int usb_barview = 2131099846;

        public static int usb_or_sdcard_to_fm_window = 2131099847;

        public static int usb_total_space = 2131099848;

        public static int value_indicator = 2131099849;

        public static int verbose_log_controls = 2131099850;

        public static int video_controls = 2131099851;

        public static int video_frame = 2131099852;

        public static int video_switch = 2131099853;

        public static int videos_info_panel = 2131099854;

        public static int view_display_param_bar_label = 2131099855;

        public static int view_display_param_bar_solid_indicator = 2131099856;

        public static int view_display_param_bar_solid_indicator_num = 2131099857;

        public static int view_filelist_item_check = 2131099858;

        public static int view_filelist_item_name = 2131099859;

        public static int view_filelist_item_size = 2131099860;

        public static int view_filelist_item_snapshot = 2131099861;

        public static int view_filelist_item_snapshot_wrapper = 2131099862;

        public static int view_filelist_video_hover_icon = 2131099863;

        public static int view_image_flash_img = 2131099864;

        public static int view_menu = 2131099865;

        public static int view_usb_or_sdcard_to_fm_noti_text = 2131099870;

        public static int view_wifisetup_ssid_item = 2131099871;

        public static int view_wifisetup_ssid_level = 2131099872;

        public static int wifisetup_hotspot_ssidpasswd = 2131099873;

        public static int wifisetup_left_panel = 2131099874;

        public static int wifisetup_ssid_list = 2131099875;
    }

    public static final class layout {
        private layout() {}

        public static int activity_browse = 2131230720;

        public static int activity_exo_play = 2131230721;

        public static int activity_feature = 2131230722;

        public static int activity_play = 2131230723;

        public static int activity_record = 2131230724;

        public static int activity_region = 2131230725;

        public static int activity_storage = 2131230726;

        public static int activity_system = 2131230727;

        public static int activity_view = 2131230728;

        public static int activity_wifisetup = 2131230729;

        public static int component_six_buttons = 2131230730;

        public static int list_update_view = 2131230734;

        public static int status_bar = 2131230741;

        public static int view_display_param_bar_layout = 2131230742;

        public static int view_file_view_list_item = 2131230743;

        public static int view_image_flash_info = 2131230744;

        public static int view_info_popup = 2131230745;

        public static int view_input_popup = 2131230746;

        public static int view_loading = 2131230747;

        public static int view_menu_button = 2131230748;

        public static int view_playback_status = 2131230749;

        public static int view_progress_win = 2131230750;

        public static int view_region_datetime_panel = 2131230751;

        public static int view_region_select_panel = 2131230752;

        public static int view_region_select_panel_item_icon = 2131230753;

        public static int view_shutdown_counter = 2131230754;

        public static int view_single_label_picker = 2131230755;

        public static int view_usb_or_sdcard_fm = 2131230756;

        public static int view_wifi_setup_ssid_view_list_item = 2131230757;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131296257;

        public static int back_light = 2131296258;

        public static int brightness = 2131296259;

        public static int camera_type = 2131296267;

        public static int color = 2131296268;

        public static int contrast = 2131296269;

        public static int copy = 2131296270;

        public static int delete = 2131296271;

        public static int display = 2131296272;

        public static int drive_format_info = 2131296273;

        public static int drive_reinsert_after_format = 2131296274;

        public static int erase = 2131296275;

        public static int feature = 2131296276;

        public static int files = 2131296277;

        public static int foot = 2131296278;

        public static int format = 2131296279;

        public static int free = 2131296280;

        public static int hotspot = 2131296281;

        public static int hue = 2131296282;

        public static int hz33k = 2131296283;

        public static int hz512 = 2131296284;

        public static int hz640 = 2131296285;

        public static int io_too_slow = 2131296286;

        public static int keyboard = 2131296287;

        public static int keyboard_info = 2131296288;

        public static int langage = 2131296289;

        public static int lights = 2131296290;

        public static int loading = 2131296291;

        public static int measurement = 2131296292;

        public static int meter = 2131296293;

        public static int no = 2131296294;

        public static int not_present = 2131296295;

        public static int nothing_to_erase = 2131296296;

        public static int off = 2131296297;

        public static int on = 2131296298;

        public static int osd = 2131296299;

        public static int osddate = 2131296300;

        public static int osddistance = 2131296301;

        public static int osdtime = 2131296302;

        public static int page = 2131296303;

        public static int password = 2131296304;

        public static int pictures = 2131296305;

        public static int play = 2131296306;

        public static int position = 2131296307;

        public static int region = 2131296308;

        public static int rename = 2131296309;

        public static int reset = 2131296310;

        public static int saturation = 2131296311;

        public static int save_as = 2131296312;

        public static int scroll_down = 2131296313;

        public static int scroll_up = 2131296314;

        public static int sd_backup = 2131296315;

        public static int sdcard = 2131296316;

        public static int sdcard_device_space = 2131296317;

        public static int select = 2131296318;

        public static int select_all = 2131296319;

        public static int select_storage_to_fm = 2131296320;

        public static int sentence_are_you_sure_to_delete = 2131296321;

        public static int sentence_are_you_sure_to_erase = 2131296322;

        public static int sentence_are_you_sure_to_format = 2131296323;

        public static int sentence_are_you_sure_to_format_unknow_sdcard = 2131296324;

        public static int sentence_are_you_sure_to_format_unknow_usb = 2131296325;

        public static int sentence_are_you_sure_to_reset = 2131296326;

        public static int sentence_battery_low = 2131296327;

        public static int sentence_copy_done = 2131296328;

        public static int sentence_dont_have_enough_space = 2131296329;

        public static int sentence_file_corrupted = 2131296330;

        public static int sentence_file_deleted = 2131296331;

        public static int sentence_file_failed_to_copy = 2131296332;

        public static int sentence_file_name_cant_contain_this_character = 2131296333;

        public static int sentence_file_name_cant_start_with_dot = 2131296334;

        public static int sentence_file_saved_successfully = 2131296335;

        public static int sentence_format = 2131296336;

        public static int sentence_loading_file = 2131296337;

        public static int sentence_mcu_updating_failed = 2131296338;

        public static int sentence_menu_diabled_when_recording = 2131296339;

        public static int sentence_no_enough_space = 2131296340;

        public static int sentence_no_sdcard_warning = 2131296341;

        public static int sentence_no_usb_sdcard_warning = 2131296342;

        public static int sentence_no_usb_warning = 2131296343;

        public static int sentence_only_sdcard_warning = 2131296344;

        public static int sentence_only_sdcard_warning_for_camera = 2131296345;

        public static int sentence_reset_done = 2131296346;

        public static int sentence_select_osd_and_frequency = 2131296347;

        public static int sentence_to_create_a_new_avi_file = 2131296348;

        public static int sentence_update_error_mcu_file_read_failed = 2131296349;

        public static int sentence_update_error_mcu_launch_failed = 2131296350;

        public static int sentence_update_error_updatezip_move_failed = 2131296351;

        public static int sentence_update_file_read_failed = 2131296352;

        public static int sentence_update_file_unzip_failed = 2131296353;

        public static int sentence_update_noti_mess = 2131296354;

        public static int sentence_updating_failed = 2131296355;

        public static int sentence_updating_mcu = 2131296356;

        public static int sentence_updating_system = 2131296357;

        public static int sentence_updating_system_done = 2131296358;

        public static int sentence_would_you_like_to_overwrite = 2131296359;

        public static int setting_status = 2131296360;

        public static int setup = 2131296361;

        public static int sharpness = 2131296362;

        public static int software_upgrade = 2131296363;

        public static int sonde_off = 2131296364;

        public static int space_full = 2131296365;

        public static int ssid = 2131296366;

        public static int status_backup = 2131296367;

        public static int storage = 2131296369;

        public static int storage_status = 2131296370;

        public static int succ_updating = 2131296371;

        public static int system = 2131296372;

        public static int time = 2131296373;

        public static int time_format = 2131296374;

        public static int update = 2131296375;

        public static int updating = 2131296376;

        public static int usb = 2131296377;

        public static int usb_device_space = 2131296378;

        public static int usb_with_sd_backup = 2131296379;

        public static int version = 2131296380;

        public static int version_dig = 2131296381;

        public static int videos = 2131296382;

        public static int wifi = 2131296383;

        public static int wifi_connect_failed = 2131296384;

        public static int wifi_connect_success = 2131296385;

        public static int wifi_connectting = 2131296386;

        public static int write_file_error = 2131296387;

        public static int yes = 2131296388;

        public static int zero_distance = 2131296389;
    }

    public static final class style {
        private style() {}

        public static int AppBaseTheme = 2131361792;

        public static int AppTheme = 2131361793;

        public static int StatusBarItem = 2131361794;

        public static int StatusBarLabelArrow = 2131361795;

        public static int SwitchTextAppearance = 2131361796;

        public static int Theme_Transparent = 2131361802;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] DisplayParamBarView = { 2130837505 };

        public static int DisplayParamBarView_cusType = 0;

        public static int[] ValueIndicator = { 2130837520 };

        public static int ValueIndicator_levelNum = 0;

        public static int[] ViewNum = { 2130837524 };

        public static int ViewNum_state_selected = 0;

        public static int[] ViewSelectPanel = { 2130837517, 2130837519, 2130837525, 2130837527 };

        public static int ViewSelectPanelItem_state_selected = 0;

        public static int ViewSelectPanel_icons = 0;

        public static int ViewSelectPanel_labels = 1;

        public static int ViewSelectPanel_title = 2;

        public static int ViewSelectPanel_values = 3;

        public static int[] ViewSelectPanelItem = { 2130837524 };
    }

    public static final class xml {
        private xml() {}

        public static int device_filter = 2131492864;
    }
}
