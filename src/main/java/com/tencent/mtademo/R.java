package com.tencent.mtademo;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher=0x7f020000;
    }
    public static final class id {
        public static final int AbsoluteLayout1=0x7f07000d;
        public static final int TableLayout1=0x7f070000;
        public static final int btn_catch_native_crash=0x7f07000c;
        public static final int btn_catch_unhandled_exception=0x7f07000b;
        public static final int btn_customevent_args_count=0x7f070001;
        public static final int btn_customevent_args_duration_begin=0x7f070003;
        public static final int btn_customevent_args_duration_end=0x7f070004;
        public static final int btn_customevent_kv_count=0x7f070002;
        public static final int btn_customevent_kv_duration_begin=0x7f070005;
        public static final int btn_customevent_kv_duration_end=0x7f070006;
        public static final int btn_init_nativeCrash=0x7f07000a;
        public static final int btn_monitor_events=0x7f070009;
        public static final int btn_not_sign_in=0x7f070011;
        public static final int btn_report_error=0x7f070007;
        public static final int btn_report_exception=0x7f070008;
        public static final int btn_sign_in=0x7f070010;
        public static final int editText3=0x7f070012;
        public static final int editText4=0x7f070013;
        public static final int menu_settings=0x7f070014;
        public static final int txt_account=0x7f07000e;
        public static final int txt_passwd=0x7f07000f;
    }
    public static final class layout {
        public static final int activity_first=0x7f030000;
        public static final int activity_mtamain=0x7f030001;
    }
    public static final class menu {
        public static final int activity_first=0x7f060000;
        public static final int activity_mtamain=0x7f060001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello_world=0x7f040001;
        public static final int menu_settings=0x7f040002;
        public static final int title_activity_first=0x7f040003;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
}
