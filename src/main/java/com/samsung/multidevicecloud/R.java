package com.samsung.multidevicecloud;

// Resource identifiers, grouped by resource type.
public final class R {
	public static final class styleable {
		public static final int MyView_pointX = 0x00000000;
		public static final int MyView_pointY = 0x00000001;
		public static final int MyView_radius = 0x00000002;
		public static final int RefreshActionItem_badgeBackgroundColor = 0x00000005;
		public static final int RefreshActionItem_badgePosition = 0x00000007;
		public static final int RefreshActionItem_badgeTextStyle = 0x00000006;
		public static final int RefreshActionItem_progressIndicatorBackgroundColor = 0x00000002;
		public static final int RefreshActionItem_progressIndicatorForegroundColor = 0x00000003;
		public static final int RefreshActionItem_progressIndicatorType = 0x00000004;
		public static final int RefreshActionItem_refreshActionItemBackground = 0x00000000;
		public static final int RefreshActionItem_refreshActionItemIcon = 0x00000001;
		public static final int SlidingMenu_behindOffset = 0x00000003;
		public static final int SlidingMenu_behindScrollScale = 0x00000005;
		public static final int SlidingMenu_behindWidth = 0x00000004;
		public static final int SlidingMenu_fadeDegree = 0x0000000b;
		public static final int SlidingMenu_fadeEnabled = 0x0000000a;
		public static final int SlidingMenu_mode = 0x00000000;
		public static final int SlidingMenu_selectorDrawable = 0x0000000d;
		public static final int SlidingMenu_selectorEnabled = 0x0000000c;
		public static final int SlidingMenu_shadowDrawable = 0x00000008;
		public static final int SlidingMenu_shadowWidth = 0x00000009;
		public static final int SlidingMenu_touchModeAbove = 0x00000006;
		public static final int SlidingMenu_touchModeBehind = 0x00000007;
		public static final int SlidingMenu_viewAbove = 0x00000001;
		public static final int SlidingMenu_viewBehind = 0x00000002;
		public static final int[] MyView = { 2130771969, 2130771970, 2130771971 };
		public static final int[] RefreshActionItem = {
				2130771972,
				2130771973,
				2130771974,
				2130771975,
				2130771976,
				2130771977,
				2130771978,
				2130771979 };
		public static final int[] SlidingMenu = {
				2130771980,
				2130771981,
				2130771982,
				2130771983,
				2130771984,
				2130771985,
				2130771986,
				2130771987,
				2130771988,
				2130771989,
				2130771990,
				2130771991,
				2130771992,
				2130771993 };
	}

	public static final class xml {
		public static final int kb_pref_autobackup = 0x7f050000;
		public static final int kb_pref_autoupload = 0x7f050001;
		public static final int kb_pref_setting = 0x7f050002;
	}

	public static final class style {
		public static final int AlertDialogHoloLight = 0x7f080001;
		public static final int AppBaseTheme = 0x7f080000;
		public static final int AppTheme = 0x7f080002;
		public static final int DialogHoloLight = 0x7f080003;
		public static final int Kb_Animation_Activity = 0x7f080004;
		public static final int Kb_Animation_Activity_ActivityOpen = 0x7f080005;
		public static final int Kb_Animation_Activity_SlidingBack = 0x7f080006;
		public static final int Kb_LoginActivity_Open = 0x7f080007;
		public static final int Kb_progressbar_dialog = 0x7f080008;
		public static final int PhotosTheme = 0x7f080009;
		public static final int PhotosTheme_TranslucentActionBar = 0x7f08000a;
		public static final int Theme_FullTranslucent = 0x7f08000b;
		public static final int Theme_Nornevik_Dark = 0x7f08000c;
		public static final int Theme_Nornevik_Light = 0x7f08000d;
		public static final int Theme_Nornevik_Light_Dialog = 0x7f08000e;
		public static final int Theme_Nornevik_Light_SlidingBack = 0x7f08000f;
		public static final int Theme_Nornevik_Light_SlidingBack_homeAsUpIndicator = 0x7f080010;
		public static final int Theme_Nornevik_Light_WithActionMode = 0x7f080011;
		public static final int Theme_Nornevik_Preferene = 0x7f080012;
		public static final int Theme_Nornevik_TitlePreferene = 0x7f080013;
		public static final int Theme_Nornevik_TitlePreferene_homeAsUpIndicator = 0x7f080014;
		public static final int Theme_Translucent = 0x7f080015;
		public static final int Widget = 0x7f080016;
		public static final int Widget_ActionBar = 0x7f080017;
		public static final int Widget_ActionBar_Transparent = 0x7f080018;
		public static final int Widget_Light_ActionBar = 0x7f080019;
		public static final int Widget_Light_ActionBar_Transparent = 0x7f08001a;
		public static final int Widget_PullToRefresh_ProgressBar_Horizontal_Center = 0x7f08001b;
		public static final int Widget_RefreshActionItem = 0x7f08001c;
		public static final int Widget_RefreshActionItem_Dark = 0x7f08001d;
		public static final int Widget_RefreshActionItem_Light = 0x7f08001e;
		public static final int Widget_RefreshActionItem_TextAppearance = 0x7f08001f;
		public static final int kb_AutouploadDialog = 0x7f080020;
		public static final int kb_Preference = 0x7f080021;
		public static final int kb_Preference_CheckBoxPreference = 0x7f080022;
		public static final int kb_TextAppearance = 0x7f080023;
		public static final int kb_TextAppearance_Large = 0x7f080024;
		public static final int kb_TextAppearance_PreferenceLarge = 0x7f080025;
		public static final int kb_TextAppearance_PreferenceSmall = 0x7f080026;
		public static final int kb_TextAppearance_PreferenceTitle = 0x7f080027;
		public static final int kb_TextAppearance_Sherlock_Light_Small = 0x7f080028;
		public static final int kb_TextAppearance_Sherlock_Light_Widget_PopupMenu_Large = 0x7f080029;
		public static final int kb_TextAppearance_Sherlock_Light_Widget_PopupMenu_Small = 0x7f08002a;
		public static final int kb_TextAppearance_Sherlock_Widget_ActionBar_Title = 0x7f08002b;
		public static final int kb_TextAppearance_Sherlock_Widget_ActionMode_Title = 0x7f08002c;
		public static final int kb_TextAppearance_Sherlock_Widget_DropDownItem = 0x7f08002d;
		public static final int kb_TextAppearance_Sherlock_Widget_PopupMenu_Large = 0x7f08002e;
		public static final int kb_TextAppearance_Sherlock_Widget_TextView_SpinnerItem = 0x7f08002f;
		public static final int kb_TextAppearance_Small = 0x7f080030;
		public static final int kb_Widget_Holo_Light_ActionBar_Solid = 0x7f080031;
		public static final int kb_Widget_Sherlock_ActionButton = 0x7f080032;
		public static final int kb_Widget_Sherlock_ActionButton_Overflow = 0x7f080033;
		public static final int kb_Widget_Sherlock_ActionMode = 0x7f080034;
		public static final int kb_Widget_Sherlock_DropDownItem_Spinner = 0x7f080035;
		public static final int kb_Widget_Sherlock_Light_ActionButton_CloseMode = 0x7f080036;
		public static final int kb_Widget_Sherlock_Light_DropDownItem_Spinner = 0x7f080037;
		public static final int kb_Widget_Sherlock_Light_ListPopupWindow = 0x7f080038;
		public static final int kb_Widget_Sherlock_Light_ListView_DropDown = 0x7f080039;
		public static final int kb_Widget_Sherlock_Light_PopupMenu = 0x7f08003a;
		public static final int kb_Widget_Sherlock_Light_Spinner_DropDown_ActionBar = 0x7f08003b;
		public static final int kb_Widget_Sherlock_TextView_SpinnerItem = 0x7f08003c;
		public static final int kb_listview_text_summary = 0x7f08003d;
		public static final int kb_listview_text_title = 0x7f08003e;
		public static final int kb_selection_folder_name = 0x7f08003f;
		public static final int kb_selection_folder_positiontext = 0x7f080040;
		public static final int kb_style_actionbar_menu = 0x7f080041;
		public static final int kb_style_actionbar_title = 0x7f080042;
		public static final int kb_style_button = 0x7f080043;
		public static final int kb_style_button_autouploadprompt = 0x7f080044;
		public static final int kb_style_button_bottom = 0x7f080045;
		public static final int kb_style_button_kanboxlist_operation = 0x7f080046;
		public static final int kb_style_button_upload_cancel = 0x7f080047;
		public static final int kb_style_button_upload_ok = 0x7f080048;
		public static final int kb_style_button_welcome = 0x7f080049;
		public static final int kb_style_checkbox_list = 0x7f08004a;
		public static final int kb_style_checkbox_login = 0x7f08004b;
		public static final int kb_style_contacts_sync_btn = 0x7f08004c;
		public static final int kb_style_contacts_sync_contacts_count = 0x7f08004d;
		public static final int kb_style_contacts_sync_dialog_contacts_count = 0x7f08004e;
		public static final int kb_style_contacts_sync_dialog_rbtn = 0x7f08004f;
		public static final int kb_style_contacts_sync_dialog_text = 0x7f080050;
		public static final int kb_style_contacts_sync_guide_contacts_count = 0x7f080051;
		public static final int kb_style_contacts_sync_guide_place = 0x7f080052;
		public static final int kb_style_contacts_sync_state = 0x7f080053;
		public static final int kb_style_contacts_sync_text = 0x7f080054;
		public static final int kb_style_contextmenu_item = 0x7f080055;
		public static final int kb_style_dialog_button = 0x7f080056;
		public static final int kb_style_divide_tab = 0x7f080057;
		public static final int kb_style_divide_tab_vertical = 0x7f080058;
		public static final int kb_style_edittext = 0x7f080059;
		public static final int kb_style_edittext_check_code = 0x7f08005a;
		public static final int kb_style_edittext_login = 0x7f08005b;
		public static final int kb_style_edittext_search_normal = 0x7f08005c;
		public static final int kb_style_favorite_actionbar_menu = 0x7f08005d;
		public static final int kb_style_gridview = 0x7f08005e;
		public static final int kb_style_listgroup = 0x7f08005f;
		public static final int kb_style_listview = 0x7f080060;
		public static final int kb_style_tab_item = 0x7f080061;
		public static final int kb_style_tab_item_vertical = 0x7f080062;
		public static final int kb_style_text_currentfolder = 0x7f080063;
		public static final int kb_style_text_dialog_message = 0x7f080064;
		public static final int kb_style_text_dialog_title = 0x7f080065;
		public static final int kb_style_textview = 0x7f080066;
		public static final int kb_theme_spinner_dropdown_actionbar = 0x7f080067;
		public static final int single_character_passcode_box = 0x7f080068;
	}

	public static final class string {
		public static final int about_current_version = 0x7f070003;
		public static final int about_current_version_update = 0x7f070004;
		public static final int about_nornevik_version = 0x7f070005;
		public static final int about_qq = 0x7f070006;
		public static final int accept_shared_success = 0x7f070007;
		public static final int accept_sharedfolder_failure = 0x7f070008;
		public static final int accept_sharedfolder_progress = 0x7f070009;
		public static final int account = 0x7f07000a;
		public static final int account_err = 0x7f07000b;
		public static final int account_nornevik = 0x7f07000c;
		public static final int account_none_err = 0x7f07000d;
		public static final int account_unknown = 0x7f07000e;
		public static final int active_account = 0x7f07000f;
		public static final int active_account_error = 0x7f070010;
		public static final int add_photos_to_album = 0x7f070011;
		public static final int add_photos_to_album_tag = 0x7f070012;
		public static final int album_delete_alert = 0x7f070013;
		public static final int all_pics_upload_complete = 0x7f070014;
		public static final int all_task_cacel = 0x7f070015;
		public static final int all_task_clear_history_record = 0x7f070016;
		public static final int all_task_ongoing = 0x7f070017;
		public static final int all_task_pause = 0x7f070018;
		public static final int app_name = 0x7f070019;
		public static final int appupgrade_bt_cancel = 0x7f07051d;
		public static final int appupgrade_bt_nexttip = 0x7f07051e;
		public static final int appupgrade_bt_retry = 0x7f07051f;
		public static final int appupgrade_bt_upgrade = 0x7f070520;
		public static final int appupgrade_content_version = 0x7f070521;
		public static final int appupgrade_download_done = 0x7f070522;
		public static final int appupgrade_download_failure = 0x7f070523;
		public static final int appupgrade_download_progress = 0x7f070524;
		public static final int appupgrade_forceupgrade_tip = 0x7f070525;
		public static final int appupgrade_name = 0x7f070526;
		public static final int appupgrade_notification_fail = 0x7f070527;
		public static final int appupgrade_notification_ok = 0x7f070528;
		public static final int appupgrade_notification_progress = 0x7f070529;
		public static final int appupgrade_recommend_upgrade = 0x7f07052a;
		public static final int appupgrade_title_downloadupdate = 0x7f07052b;
		public static final int appupgrade_title_newupdate = 0x7f07052c;
		public static final int autobackup_net_limit_text = 0x7f07001a;
		public static final int autobackup_notification_message = 0x7f07001b;
		public static final int autobackup_notification_message_noneedupload = 0x7f07001c;
		public static final int autobackup_notification_message_prompt = 0x7f07001d;
		public static final int autobackup_notification_title = 0x7f07001e;
		public static final int autobackup_notification_title_needupload = 0x7f07001f;
		public static final int autobackup_notification_title_nomedia = 0x7f070020;
		public static final int autobackup_notification_title_unupload = 0x7f070021;
		public static final int autobackup_notification_title_uploaded = 0x7f070022;
		public static final int autobackup_notification_title_uploading = 0x7f070023;
		public static final int autobackup_prompt_first_url = 0x7f070024;
		public static final int autobackup_prompt_four = 0x7f070025;
		public static final int autobackup_prompt_message = 0x7f070026;
		public static final int autobackup_prompt_next_end = 0x7f070027;
		public static final int autobackup_prompt_next_head = 0x7f070028;
		public static final int autobackup_prompt_one = 0x7f070029;
		public static final int autobackup_prompt_open_backup = 0x7f07002a;
		public static final int autobackup_prompt_reawrd_space = 0x7f07002b;
		public static final int autobackup_prompt_reawrd_space_last = 0x7f07002c;
		public static final int autobackup_prompt_start_backup_net = 0x7f07002d;
		public static final int autobackup_prompt_three = 0x7f07002e;
		public static final int autobackup_prompt_title = 0x7f07002f;
		public static final int autobackup_prompt_two = 0x7f070030;
		public static final int autobackup_start_uploading_prompt = 0x7f070031;
		public static final int autobackup_state_110 = 0x7f070032;
		public static final int autobackup_state_15 = 0x7f070033;
		public static final int autobackup_state_30 = 0x7f070034;
		public static final int autobackup_state_50 = 0x7f070035;
		public static final int autobackup_state_80 = 0x7f070036;
		public static final int autobackup_state_cannot_upload = 0x7f070037;
		public static final int autobackup_state_no_barrey = 0x7f070038;
		public static final int autobackup_state_no_wifi = 0x7f070039;
		public static final int autobackup_state_no_wifi_3g = 0x7f07003a;
		public static final int autobackup_state_no_wifi_alert = 0x7f07003b;
		public static final int autobackup_state_no_wifi_and_barrey = 0x7f07003c;
		public static final int autobackup_state_no_wifi_and_barrey_no_3g = 0x7f07003d;
		public static final int autobackup_state_prompt_first = 0x7f07003e;
		public static final int autobackup_state_waiting_for_upload = 0x7f07003f;
		public static final int autobackup_state_wifi = 0x7f070040;
		public static final int autobackup_state_wifi_3g = 0x7f070041;
		public static final int autobackup_status_alter_setting = 0x7f070042;
		public static final int autobackup_status_local_status_scan = 0x7f070043;
		public static final int autobackup_status_local_status_three = 0x7f070044;
		public static final int autobackup_status_local_status_two = 0x7f070045;
		public static final int autobackup_status_local_status_uploading_0 = 0x7f070046;
		public static final int autobackup_status_local_status_uploading_1 = 0x7f070047;
		public static final int autobackup_status_local_status_uploading_2 = 0x7f070048;
		public static final int autobackup_status_local_status_uploading_3 = 0x7f070049;
		public static final int autobackup_status_message = 0x7f07004a;
		public static final int autobackup_status_prompt = 0x7f07004b;
		public static final int autobackup_status_scanning_0 = 0x7f07004c;
		public static final int autobackup_status_scanning_1 = 0x7f07004d;
		public static final int autobackup_status_scanning_2 = 0x7f07004e;
		public static final int autobackup_status_scanning_3 = 0x7f07004f;
		public static final int autobackup_status_space_full = 0x7f070050;
		public static final int autobackup_status_space_prompt = 0x7f070051;
		public static final int autobackup_status_space_status = 0x7f070052;
		public static final int autobackup_status_space_status_last = 0x7f070053;
		public static final int autobackup_status_space_title = 0x7f070054;
		public static final int autobackup_status_title = 0x7f070055;
		public static final int autobackup_status_title_new = 0x7f070056;
		public static final int autobackup_status_url = 0x7f070057;
		public static final int autobackup_unUploaded = 0x7f070058;
		public static final int autobackup_un_start = 0x7f070059;
		public static final int autobackup_uploaded = 0x7f07005a;
		public static final int bison_veision_upgrade = 0x7f07005b;
		public static final int bison_veision_upgrade_attention = 0x7f07005c;
		public static final int bison_veision_upgrade_notification_fail = 0x7f07005d;
		public static final int bison_veision_upgrade_notification_ok = 0x7f07005e;
		public static final int bison_veision_upgrade_notification_progress = 0x7f07005f;
		public static final int btn_add_photos = 0x7f070060;
		public static final int btn_agree = 0x7f070061;
		public static final int btn_autoupload_no_prompt = 0x7f070062;
		public static final int btn_autouploadprompt_close = 0x7f070063;
		public static final int btn_back_launcher = 0x7f070064;
		public static final int btn_back_register = 0x7f070065;
		public static final int btn_buy = 0x7f070066;
		public static final int btn_cancel = 0x7f070067;
		public static final int btn_cancel_share_photos_album = 0x7f070068;
		public static final int btn_close_link = 0x7f070069;
		public static final int btn_copy_link = 0x7f07006a;
		public static final int btn_cover = 0x7f07006b;
		public static final int btn_delete = 0x7f07006c;
		public static final int btn_delete_photos = 0x7f07006d;
		public static final int btn_delete_photos_from_album = 0x7f07006e;
		public static final int btn_download = 0x7f07006f;
		public static final int btn_exit = 0x7f070070;
		public static final int btn_find_password = 0x7f070071;
		public static final int btn_finish = 0x7f070072;
		public static final int btn_ignore = 0x7f070073;
		public static final int btn_immedate_backup = 0x7f070074;
		public static final int btn_know = 0x7f070075;
		public static final int btn_light_medal = 0x7f070076;
		public static final int btn_login = 0x7f070077;
		public static final int btn_modify_icon = 0x7f070078;
		public static final int btn_modify_nick = 0x7f070079;
		public static final int btn_neutarl = 0x7f07007a;
		public static final int btn_never = 0x7f07007b;
		public static final int btn_next = 0x7f07007c;
		public static final int btn_next_again = 0x7f07007d;
		public static final int btn_next_retry = 0x7f07007e;
		public static final int btn_no_prompt = 0x7f07007f;
		public static final int btn_ok = 0x7f070080;
		public static final int btn_open = 0x7f070081;
		public static final int btn_order_sure = 0x7f070082;
		public static final int btn_paste = 0x7f070083;
		public static final int btn_pause = 0x7f070084;
		public static final int btn_pay = 0x7f070085;
		public static final int btn_refresh_all = 0x7f070086;
		public static final int btn_register = 0x7f070087;
		public static final int btn_search = 0x7f070088;
		public static final int btn_select = 0x7f070089;
		public static final int btn_select_all = 0x7f07008a;
		public static final int btn_select_favoritesfile = 0x7f07008b;
		public static final int btn_show_detail = 0x7f07008c;
		public static final int btn_text_open_callrecord_backup = 0x7f07008d;
		public static final int btn_unagree = 0x7f07008e;
		public static final int btn_uninstall_after = 0x7f07008f;
		public static final int btn_uninstall_now = 0x7f070090;
		public static final int btn_unselect_all = 0x7f070091;
		public static final int btn_update = 0x7f070092;
		public static final int btn_upgrade = 0x7f070093;
		public static final int btn_upload = 0x7f070094;
		public static final int callrecord_function = 0x7f070095;
		public static final int callrecord_function1 = 0x7f070096;
		public static final int callrecord_tips = 0x7f070097;
		public static final int callrecord_title_selected_default_title = 0x7f070098;
		public static final int cancel_share_photos_album = 0x7f070099;
		public static final int cancel_share_photos_album_alert = 0x7f07009a;
		public static final int cancle_share_photos_album__alert = 0x7f07009b;
		public static final int capital_off = 0x7f07009c;
		public static final int capital_on = 0x7f07009d;
		public static final int check_show_password = 0x7f07009e;
		public static final int check_user_error_conflict_taobao = 0x7f07009f;
		public static final int check_user_error_exist_actived = 0x7f0700a0;
		public static final int check_user_error_exist_not_active = 0x7f0700a1;
		public static final int code_error = 0x7f0700a2;
		public static final int confirm_cancel_downloading = 0x7f0700a3;
		public static final int confirm_cancel_uploading = 0x7f0700a4;
		public static final int confirm_update = 0x7f0700a5;
		public static final int connect_mode_link_3g = 0x7f0700a6;
		public static final int connect_mode_link_gprs = 0x7f0700a7;
		public static final int connect_mode_link_wifi = 0x7f0700a8;
		public static final int connect_mode_unknown = 0x7f0700a9;
		public static final int connect_mode_unlink = 0x7f0700aa;
		public static final int contacts_backup_fail = 0x7f0700ab;
		public static final int contacts_backup_hint = 0x7f0700ac;
		public static final int contacts_backup_prompt = 0x7f0700ad;
		public static final int contacts_backup_success = 0x7f0700ae;
		public static final int contacts_backup_title = 0x7f0700af;
		public static final int contacts_cancel_warn = 0x7f0700b0;
		public static final int contacts_canceling = 0x7f0700b1;
		public static final int contacts_change = 0x7f0700b2;
		public static final int contacts_check_change = 0x7f0700b3;
		public static final int contacts_count_append = 0x7f0700b4;
		public static final int contacts_dialog_backup_content = 0x7f0700b5;
		public static final int contacts_dialog_recover_content = 0x7f0700b6;
		public static final int contacts_dialog_sync_content = 0x7f0700b7;
		public static final int contacts_first_backup = 0x7f0700b8;
		public static final int contacts_last_op = 0x7f0700b9;
	}
}
