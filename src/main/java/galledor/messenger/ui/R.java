package galledor.messenger.ui;

public final class R {

    public static final class drawable {
        public static int ic_stat_messenger = 2131165388;
        public static int welcome_logo = 2131165480;
        public static int wp_beige = 2131165481;
        public static int wp_cats = 2131165482;
        public static int wp_coffee = 2131165483;
        public static int wp_doodles = 2131165484;
        public static int wp_dots = 2131165485;
        public static int wp_geometry = 2131165486;
        public static int wp_hearts = 2131165487;
        public static int wp_lavender = 2131165488;
        public static int wp_leaves = 2131165489;
        public static int wp_lightgrey = 2131165490;
        public static int wp_mint = 2131165491;
        public static int wp_night = 2131165492;
        public static int wp_peach = 2131165493;
        public static int wp_sky = 2131165494;
        public static int wp_sunset = 2131165495;
        public static int wp_waves = 2131165496;

        private drawable() {
        }
    }

    private R() {
    }
}
