package com.beltatia.free.online.games.suspects.notifications;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int notification_icon = 2131231188;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131886170;
    }
}
