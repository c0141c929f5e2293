package com.selvodor.tournament;

public final class R {
    private R() {}

    public static final class color {
        public static int clash_gold = 0x7f060030;

        private color() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f001e;

        public static int default_web_client_id = 0x7f0f003b;

        public static int gcm_defaultSenderId = 0x7f0f0047;

        public static int google_api_key = 0x7f0f004b;

        public static int google_app_id = 0x7f0f004c;

        public static int google_crash_reporting_api_key = 0x7f0f004d;

        public static int google_storage_bucket = 0x7f0f004e;

        public static int project_id = 0x7f0f004f;

        private string() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0d0000;

        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}
    }
}
