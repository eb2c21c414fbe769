package com.priveza.wbcl;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2131034145;
        public static int gray = 2131034204;
        public static int green = 2131034205;
        public static int white = 2131034856;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 2131165322;
        public static int launch_background = 2131165331;
        public static int rounded_background = 2131165404;
    }

    public static final class id {
        private id() {}

        public static int agreeButton = 2131230791;
        public static int back = 2131230808;
        public static int dialog_layout = 2131230872;
        public static int error = 2131230901;
        public static int exit = 2131230902;
        public static int fab = 2131230906;
        public static int forward = 2131230921;
        public static int loading = 2131230965;
        public static int loadingText = 2131230966;
        public static int privacyWebView = 2131231080;
        public static int progressBar = 2131231081;
        public static int refresh = 2131231087;
        public static int retry = 2131231089;
        public static int rl = 2131231095;
        public static int wv = 2131231226;
    }

    public static final class layout {
        private layout() {}

        public static int activity_main = 2131427356;
        public static int dialog_privacy_webview = 2131427373;
        public static int popup_menu = 2131427431;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int logo = 2131558400;
    }

    public static final class string {
        private string() {}

        public static int agree = 2131689499;
        public static int app_name = 2131689501;
        public static int back = 2131689503;
        public static int cancel = 2131689510;
        public static int confirm = 2131689515;
        public static int confirm_title = 2131689516;
        public static int description = 2131689517;
        public static int error = 2131689518;
        public static int exit = 2131689521;
        public static int exit_app = 2131689522;
        public static int forward = 2131689526;
        public static int loading = 2131689530;
        public static int loading_bg = 2131689531;
        public static int msg = 2131689570;
        public static int refresh = 2131689638;
        public static int retry = 2131689639;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Client = 2131755097;
        public static int SplashTheme = 2131755412;
        public static int Theme_Client = 2131755555;
    }

    public static final class xml {
        private xml() {}

        public static int network_security_config = 2131886080;
    }
}
