package pl.weldevo.relaxingmusiczenmeditation;

public final class R {
    public static final class attr {
    }
    public static final class color {
        public static int colorAccent=0x7f050000;
        public static int colorPrimary=0x7f050001;
        public static int colorPrimaryDark=0x7f050002;
    }
    public static final class dimen {
        public static int activity_horizontal_margin=0x7f040000;
        public static int activity_vertical_margin=0x7f040001;
    }
    public static final class drawable {
        public static int ic_notification=0x7f020000;
    }
    public static final class id {
        public static int closeButton=0x7f080005;
        public static int layout=0x7f080000;
        public static int nextButton=0x7f080004;
        public static int openButton=0x7f080006;
        public static int playButton=0x7f080002;
        public static int prevButton=0x7f080001;
        public static int stopButton=0x7f080003;
    }
    public static final class layout {
        public static int notification_layout=0x7f030000;
    }
    public static final class string {
        public static int action_settings=0x7f060000;
        public static int app_name=0x7f060001;
        public static int hello_world=0x7f060002;
    }
    public static final class style {
        public static int AppTheme=0x7f070000;
    }
}
