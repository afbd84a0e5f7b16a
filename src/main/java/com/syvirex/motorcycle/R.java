package com.syvirex.motorcycle;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int app_icon=0x7f020000;
        public static final int gad_bg_splash=0x7f020001;
        public static final int gad_border=0x7f020002;
        public static final int gad_btn_close=0x7f020003;
        public static final int gad_btn_download=0x7f020004;
        public static final int gad_btn_moregame=0x7f020005;
        public static final int gad_btn_moregame2=0x7f020006;
        public static final int gad_close_down=0x7f020007;
        public static final int gad_close_up=0x7f020008;
        public static final int gad_download_down=0x7f020009;
        public static final int gad_download_up=0x7f02000a;
        public static final int gad_more2_down=0x7f02000b;
        public static final int gad_more2_up=0x7f02000c;
        public static final int gad_more_down=0x7f02000d;
        public static final int gad_more_up=0x7f02000e;
        public static final int icon=0x7f02000f;
    }
    public static final class id {
        public static final int ad_layout=0x7f050008;
        public static final int ad_splash_bg=0x7f050000;
        public static final int ad_splash_border=0x7f050001;
        public static final int ad_splash_layout=0x7f050002;
        public static final int ad_webview=0x7f050007;
        public static final int btn_close=0x7f050003;
        public static final int btn_download=0x7f050005;
        public static final int btn_more2=0x7f050004;
        public static final int tab1=0x7f050006;
    }
    public static final class layout {
        public static final int ad_splash=0x7f030000;
        public static final int ad_web_moregame=0x7f030001;
        public static final int main=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int hello=0x7f040001;
    }
}
