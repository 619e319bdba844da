package com.elrilia.mobile;

public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int blue_deep = 2130837506;
        public static int blue_gradient_end = 2130837507;
        public static int blue_gradient_start = 2130837508;
        public static int blue_light = 2130837509;
        public static int blue_primary = 2130837510;
        public static int green = 2130837513;
        public static int off_white = 2130837516;
        public static int red = 2130837517;
        public static int text_primary = 2130837518;
        public static int text_secondary = 2130837519;
        public static int white = 2130837522;
    }

    public static final class dimen {
        private dimen() {
        }

        public static int bottom_nav_height = 2130903040;
        public static int card_elevation = 2130903041;
        public static int padding_large = 2130903064;
        public static int padding_medium = 2130903065;
        public static int padding_small = 2130903066;
        public static int relay_switch_height = 2130903067;
        public static int relay_switch_width = 2130903068;
        public static int relay_thumb_size = 2130903069;
        public static int top_bar_height = 2130903070;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher = 2130968582;
        public static int ic_launcher_background = 2130968583;
        public static int ic_launcher_foreground = 2130968584;
        public static int ic_launcher_round = 2130968585;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131230720;
        public static int ic_launcher_round = 2131230721;
    }

    public static final class string {
        private string() {
        }

        public static int all_off = 2131296256;
        public static int all_on = 2131296257;
        public static int app_name = 2131296259;
        public static int connect = 2131296274;
        public static int device_control = 2131296308;
        public static int device_list = 2131296309;
        public static int device_name = 2131296310;
        public static int device_settings = 2131296311;
        public static int discover = 2131296313;
        public static int enter_pin = 2131296315;
        public static int login = 2131296319;
        public static int minutes = 2131296321;
        public static int save_device = 2131296328;
        public static int seconds = 2131296330;
        public static int timer = 2131296350;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_Control4Relay = 2131361800;
    }

    public static final class xml {
        private xml() {
        }

        public static int backup_rules = 2131492864;
        public static int data_extraction_rules = 2131492865;
        public static int network_security_config = 2131492866;
    }
}
