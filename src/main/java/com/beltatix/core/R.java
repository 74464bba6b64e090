package com.beltatix.core;

public final class R {
    public static final class anim {
        public static final int floating0 = 2130968576;
        public static final int floating1 = 2130968577;
        public static final int pulse = 2130968578;
        public static final int shake = 2130968579;
        public static final int slide_in = 2130968580;
    }
    public static final class attr {
        public static final int fontStyle = 2130772018;
    }
    public static final class drawable {
        public static final int bg_arsen = 2130837505;
        public static final int bg_white_transparent = 2130837507;
    }
    public static final class id {
        public static final int prototype = 2131492886;
    }
    public static final class string {
        public static final int cancel = 2131230773;
        public static final int ok = 2131230772;
        public static final int rate_negative = 2131230776;
        public static final int rate_never = 2131230777;
        public static final int rate_positive = 2131230775;
        public static final int rating_content = 2131230774;
    }
    public static final class style {
        public static final int btn_arsen = 2131296264;
        public static final int btn_white_transparent = 2131296265;
    }
    public static final class styleable {
        public static final int[] TypefacedTextView = { 2130772018 };
        public static final int TypefacedTextView_fontStyle = 0;
    }
}
