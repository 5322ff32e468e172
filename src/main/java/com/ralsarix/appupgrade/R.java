package com.ralsarix.appupgrade;

public final class R {
    public static final class color {
        public static final int appupgrade_bt_background_normal=0x7f0a0002;
        public static final int appupgrade_bt_background_pressed=0x7f0a0003;
        public static final int appupgrade_bt_textcolor_normal=0x7f0a0004;
        public static final int appupgrade_bt_textcolor_pressed=0x7f0a0005;
    }
    public static final class drawable {
        public static final int appupgrade_bt_background=0x7f020005;
        public static final int appupgrade_bt_textcolor=0x7f020006;
    }
    public static final class id {
        public static final int bt_left=0x7f0c0035;
        public static final int bt_right=0x7f0c0037;
        public static final int cb_recommend_upgrade=0x7f0c0032;
        public static final int divide2=0x7f0c0036;
        public static final int pb_download_process=0x7f0c0034;
        public static final int tv_content=0x7f0c0031;
        public static final int tv_content_version=0x7f0c0030;
        public static final int tv_download_tip=0x7f0c0033;
        public static final int tv_force_upgrade_tip=0x7f0c002f;
        public static final int tv_title=0x7f0c002e;
    }
    public static final class layout {
        public static final int appupgrade_dialog=0x7f030008;
    }
    public static final class string {
        public static final int appupgrade_bt_cancel=0x7f07051d;
        public static final int appupgrade_bt_nexttip=0x7f07051e;
        public static final int appupgrade_bt_retry=0x7f07051f;
        public static final int appupgrade_bt_upgrade=0x7f070520;
        public static final int appupgrade_content_version=0x7f070521;
        public static final int appupgrade_download_done=0x7f070522;
        public static final int appupgrade_download_failure=0x7f070523;
        public static final int appupgrade_download_progress=0x7f070524;
        public static final int appupgrade_forceupgrade_tip=0x7f070525;
        public static final int appupgrade_name=0x7f070526;
        public static final int appupgrade_notification_fail=0x7f070527;
        public static final int appupgrade_notification_ok=0x7f070528;
        public static final int appupgrade_notification_progress=0x7f070529;
        public static final int appupgrade_recommend_upgrade=0x7f07052a;
        public static final int appupgrade_title_downloadupdate=0x7f07052b;
        public static final int appupgrade_title_newupdate=0x7f07052c;
    }
}
