package com.zalritia.grtts;

public final class R {
    private R() {
    }

    public static final class array {
        public static int voice_names = 2130903040;

        private array() {
        }
    }

    public static final class color {
        public static int black = 2131099681;
        public static int purple_200 = 2131100408;
        public static int purple_500 = 2131100409;
        public static int purple_700 = 2131100410;
        public static int teal_200 = 2131100423;
        public static int teal_700 = 2131100424;
        public static int white = 2131100427;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131230865;
        public static int ic_launcher_foreground = 2131230866;

        private drawable() {
        }
    }

    public static final class id {
        public static int pitchSeekBar = 2131296572;
        public static int pitchText = 2131296573;
        public static int seekBar = 2131296610;
        public static int speedText = 2131296627;
        public static int synthesizeAndPlayCheckBox = 2131296647;
        public static int voiceButton = 2131296709;
        public static int volumeSeekBar = 2131296710;
        public static int volumeText = 2131296711;

        private id() {
        }
    }

    public static final class layout {
        public static int settings_activity = 2131492970;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131755036;
        public static int pitch_text = 2131755168;
        public static int settings_title = 2131755173;
        public static int speed_text = 2131755176;
        public static int voice_button_text = 2131755178;
        public static int volume_text = 2131755179;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Grtts = 2131821095;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
        public static int tts_engine = 2131951618;

        private xml() {
        }
    }
}
