package com.example.wobinich;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static final int ic_launcher_background = 0x7f05005e;
        public static final int black = 0x7f050021;

        public static final int purple_200 = 0x7f05024f;

        public static final int purple_500 = 0x7f050250;

        public static final int purple_700 = 0x7f050251;

        public static final int teal_200 = 0x7f05025e;
        public static final int teal_700 = 0x7f05025f;

        public static final int white = 0x7f050262;
    }

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher_background = 0x7f070083;

        public static final int ic_launcher_foreground = 0x7f070084;
    }

    public static final class id {
        private id() {}

        public static final int footer = 0x7f0800c1;

        public static final int karte = 0x7f0800e5;

        public static final int linearLayout1 = 0x7f0800ee;

        public static final int spinner_provider = 0x7f080185;

        public static final int textView = 0x7f0801b0;

        public static final int textview_output = 0x7f0801ba;
        public static final int togglebutton_lokalisierung = 0x7f0801c0;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 0x7f0b001c;

        public static final int list_item = 0x7f0b002d;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 0x7f0d0000;

        public static final int ic_launcher_round = 0x7f0d0001;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0f001c;
        public static final int lokalisierung_ist_starten = 0x7f0f0030;
        public static final int standort_lokalisierung_starten = 0x7f0f008e;
        public static final int wie_soll_dein_standort_bestimmt_werden = 0x7f0f0090;
    }

    public static final class style {
        private style() {}

        public static final int Theme_WoBinIch = 0x7f100248;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 0x7f120000;

        public static final int data_extraction_rules = 0x7f120001;
    }
}
