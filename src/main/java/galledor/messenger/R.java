package galledor.messenger;

public final class R {

    public static final class drawable {
        public static int ic_launcher_background = 2131165386;
        public static int ic_launcher_foreground = 2131165387;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int tone_busy = 2131689489;
        public static int tone_chime = 2131689490;
        public static int tone_end = 2131689491;
        public static int tone_fail = 2131689492;
        public static int tone_in_app = 2131689493;
        public static int tone_ringback = 2131689494;

        private raw() {
        }
    }

    public static final class string {
        public static int gcm_defaultSenderId = 2131755139;
        public static int google_api_key = 2131755140;
        public static int google_app_id = 2131755141;
        public static int google_crash_reporting_api_key = 2131755142;
        public static int google_storage_bucket = 2131755143;
        public static int project_id = 2131755220;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Messenger = 2131820850;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int file_paths = 2131951618;
        public static int network_security_config = 2131951619;

        private xml() {
        }
    }

    private R() {
    }
}
