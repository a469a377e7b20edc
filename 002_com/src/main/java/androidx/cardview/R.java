package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        public static final int cardBackgroundColor = 2130968705;
        public static final int cardCornerRadius = 2130968706;
        public static final int cardElevation = 2130968707;
        public static final int cardMaxElevation = 2130968709;
        public static final int cardPreventCornerOverlap = 2130968710;
        public static final int cardUseCompatPadding = 2130968711;
        public static final int cardViewStyle = 2130968712;
        public static final int contentPadding = 2130968818;
        public static final int contentPaddingBottom = 2130968819;
        public static final int contentPaddingLeft = 2130968821;
        public static final int contentPaddingRight = 2130968822;
        public static final int contentPaddingTop = 2130968824;

        private attr() {
        }
    }

    public static final class color {
        public static final int cardview_dark_background = 2131099689;
        public static final int cardview_light_background = 2131099690;
        public static final int cardview_shadow_end_color = 2131099691;
        public static final int cardview_shadow_start_color = 2131099692;

        private color() {
        }
    }

    public static final class dimen {
        public static final int cardview_compat_inset_shadow = 2131165268;
        public static final int cardview_default_elevation = 2131165269;
        public static final int cardview_default_radius = 2131165270;

        private dimen() {
        }
    }

    public static final class style {
        public static final int Base_CardView = 2131820559;
        public static final int CardView = 2131820774;
        public static final int CardView_Dark = 2131820775;
        public static final int CardView_Light = 2131820776;

        private style() {
        }
    }

    public static final class styleable {
        public static final int[] CardView;
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;

        private styleable() {
        }

        static {
            int[] attrs = new int[13];
            attrs[0] = 16843071;
            attrs[1] = 16843072;
            attrs[2] = 2130968705;
            attrs[3] = 2130968706;
            attrs[4] = 2130968707;
            attrs[5] = 2130968709;
            attrs[6] = 2130968710;
            attrs[7] = 2130968711;
            attrs[8] = 2130968818;
            attrs[9] = 2130968819;
            attrs[10] = 2130968821;
            attrs[11] = 2130968822;
            attrs[12] = 2130968824;
            CardView = attrs;
        }
    }
}
