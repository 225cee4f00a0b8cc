package com.belsalix.app;

public final class R {
    private R() {}

    public static final class color {
        public static int accent_primary = 0x7f020000;
        public static int bg_app = 0x7f020003;
        public static int surface_card = 0x7f020008;
        public static int text_primary = 0x7f020009;

        private color() {}
    }

    public static final class drawable {
        public static int brand_mark = 0x7f040000;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        public static int obd_diagnosis = 0x7f08004a;

        private string() {}
    }

    public static final class style {
        public static int Theme_BelsaLix = 0x7f090008;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0b0000;
        public static int data_extraction_rules = 0x7f0b0001;

        private xml() {}
    }
}
