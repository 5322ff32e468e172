package com.samsung.multidevicecloud.contactssync;

public final class R {

    public static final class string {
        public static final int app_name = 2131165209;
        public static final int message_server_no_more_space = 2131165939;
        public static final int message_lan_download = 2131165889;
        public static final int downloadfile_sdcard_no_more_space = 2131165436;
        public static final int net_connect_gprs = 2131165971;
        public static final int net_connect_3g = 2131165970;
        public static final int sync_adapter_account_auth_action = 2131166516;
        public static final int kb_default_picdic = 2131166509;
        public static final int sync_adapter_query_contact_count_err_socket = 2131166523;
        public static final int kb_net_error = 2131166512;
        public static final int sync_adapter_query_contact_count_err_host = 2131166522;
        public static final int kb_favorites_messagebox_twotitle = 2131166511;
        public static final int sync_adapter_pref_acc_settings_summary = 2131166520;
        public static final int kb_favorites_messagebox_title = 2131166510;

        public static final int sync_adapter_account_type = 2131166517;
        public static final int sync_adapter_query_contact_count_err_unknown = 2131166524;
        public static final int kb_uploadtask_messagebox_twotitle = 2131166514;
        public static final int str_conflict = 2131166515;
        public static final int kb_uploadtask_messagebox_title = 2131166513;
        
        public static final int sync_adapter_label = 2131166518;
        public static final int sync_adapter_pref_category = 2131166521;
        public static final int sync_adapter_query_contact_count_failed = 2131166525;

        public static final int sync_adapter_pref_acc_settings = 2131166519;
        public string() {
        }
    }

    public static final class style {
        public static final int AppTheme = 2131230722;
        public style(){}
    }

}
