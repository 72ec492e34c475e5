package com.renbevan.template;

public final class R {

    private R() {
    }

    public static final class color {
        public static int card_bg = 2131034114;
        public static int hint_color = 2131034122;
        public static int input_bg = 2131034123;
        public static int login_bg = 2131034124;
        public static int neon_blue = 2131034125;
        public static int neon_purple = 2131034126;

        private color() {
        }
    }

    public static final class drawable {
        public static int circle_purple_bg = 2131165184;
        public static int feature_icon_bg = 2131165266;
        public static int ic_devices_feature = 2131165267;
        public static int ic_history = 2131165268;
        public static int ic_live = 2131165269;
        public static int ic_logo_triangle = 2131165270;
        public static int ic_movie = 2131165271;
        public static int ic_movie_feature = 2131165272;
        public static int ic_secure_feature = 2131165273;
        public static int ic_series = 2131165274;
        public static int ic_settings = 2131165275;
        public static int ic_support_feature = 2131165276;
        public static int ic_tv_feature = 2131165277;
        public static int login_bg_gradient = 2131165278;
        public static int login_button_bg = 2131165279;
        public static int login_button_outline = 2131165280;
        public static int login_card_bg = 2131165281;
        public static int login_input_bg = 2131165282;
        public static int logo = 2131165283;

        private drawable() {
        }
    }

    public static final class id {
        public static int btnLogin = 2131296300;
        public static int etPassword = 2131296306;
        public static int etUsername = 2131296307;
        public static int exo_settings = 2131296347;
        public static int live_mini_player = 2131296373;
        public static int live_view = 2131296374;
        public static int player_container = 2131296385;
        public static int player_movie_title = 2131296386;
        public static int player_view = 2131296387;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_live = 2131427328;
        public static int activity_login = 2131427329;
        public static int activity_player = 2131427330;
        public static int custom_player_controls = 2131427332;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131623936;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131689472;

        private style() {
        }
    }
}
