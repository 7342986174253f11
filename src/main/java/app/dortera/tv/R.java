package app.dortera.tv;

public final class R {
    private R() {}

    public static final class string {
        public static int app_name = 0x7f040000;
        public static int press_back_again = 0x7f040001;
        private string() {}
    }

    public static final class color {
        public static int accent = 0x7f010000;
        public static int background = 0x7f010001;
        private color() {}
    }

    public static final class drawable {
        public static int banner = 0x7f020000;
        public static int ic_launcher_foreground = 0x7f020001;
        public static int ic_launcher_monochrome = 0x7f020002;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f030000;
        private mipmap() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f050000;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f060000;
        private xml() {}
    }
}
