package ru.rennerio.app;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 2131296257;
        private string() {}
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f020004;
        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;
        private mipmap() {}
    }

    public static final class style {
        public static int Theme_RenneRio = 2131361802;
        private style() {}
    }
}
