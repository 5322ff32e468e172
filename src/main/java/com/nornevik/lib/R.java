package com.nornevik.lib;

public final class R {
    public static final class string {
        public static final int app_name=2131165209;
        public static final int downloadfile_sdcard_no_more_space=2131165436;
        /** 默认图片文件夹
         */
        public static final int kb_default_picdic=2131166509;
        public static final int kb_favorites_messagebox_title = 2131166510;
        public static final int kb_favorites_messagebox_twotitle=2131166511;
        public static final int kb_net_error = 2131166512;
        public static final int kb_uploadtask_messagebox_title=2131166513;
        public static final int kb_uploadtask_messagebox_twotitle=2131166514;
        /**
         * 同名文件
         */
        public static final int str_conflict=2131166515;
        public static final int message_lan_download=2131165889;
        public static final int message_server_no_more_space=2131165939;
        public static final int net_connect_3g=2131165970;
        public static final int net_connect_gprs=2131165971;
    }
}
