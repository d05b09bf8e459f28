package com.lorrorex.games;

public final class R {

    private R() {}

    public static final class color {
        private color() {}

        public static int launcher_background = 0x7f020004;

        public static int lorrorex_control_text = 0x7f020007;
    }

    public static final class drawable {
        private drawable() {}

        public static int banner = 0x7f040000;

        public static int device_phone = 0x7f040001;

        public static int device_tv = 0x7f040002;

        public static int icon = 0x7f040009;

        public static int login_lock = 0x7f04000a;

        public static int login_user = 0x7f04000b;

        public static int lorrorex_brand = 0x7f040019;

        public static int lorrorex_catalog_loading = 0x7f04001a;

        public static int lorrorex_control_background = 0x7f04001b;

        public static int lorrorex_dialog_surface = 0x7f04001c;

        public static int lorrorex_launcher_art = 0x7f04001d;

        public static int lorrorex_launcher_banner = 0x7f04001e;

        public static int lorrorex_login_logo = 0x7f04001f;

        public static int lorrorex_login_reference = 0x7f040020;

        public static int lorrorex_login_scene = 0x7f040021;
    }

    public static final class id {
        private id() {}

        public static int performance_hd = 0x7f050037;

        public static int performance_light = 0x7f050038;

        public static int performance_original = 0x7f050039;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_lorrorex = 0x7f080000;
    }

    public static final class raw {
        private raw() {}

        public static int isrg_root_x1 = 0x7f090000;

        public static int ps1_test_intro = 0x7f090001;
    }

    public static final class style {
        private style() {}

        public static int RutraButton = 0x7f0b0000;

        public static int RutraDialog = 0x7f0b0001;

        public static int RutraInput = 0x7f0b0002;

        public static int RutraTheme = 0x7f0b0003;
    }

    public static final class xml {
        private xml() {}

        public static int data_extraction_rules = 0x7f0d0000;

        public static int network_security_config = 0x7f0d0001;

        public static int update_paths = 0x7f0d0002;
    }
}
