package ro.evvarel.pos;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int ic_launcher_background = 0x7f050040;
        public static int splash_background = 0x7f05005d;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_foreground = 0x7f070072;
        public static int logo_1click = 0x7f070073;
        public static int logo_1click_dark = 0x7f070074;
        public static int splash_fundal = 0x7f070082;
        public static int splash_logo = 0x7f070083;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f0d001c;
        public static int bon_adaos = 0x7f0d001d;
    }

    public static final class style {
        private style() {}
        public static int Theme_PosTablet = 0x7f0e010f;
    }

    public static final class xml {
        private xml() {}
        public static int fisiere_partajate = 0x7f100000;
    }
}
