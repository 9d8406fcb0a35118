package com.sytavan.cow2d;

public final class R {
    private R() {}

    public static final class mipmap {
        public static int app_icon = 2131623936;
        public static int app_icon_round = 2131623937;
        public static int ic_launcher = 2131623938;
        public static int ic_launcher_foreground = 2131623939;
        public static int ic_launcher_round = 2131623940;
        public static int ic_notification = 2131623941;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131755041;
        public static int game_view_content_description = 2131755050;

        private string() {}
    }
}
