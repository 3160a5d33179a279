package com.evrovel.sdk;

public final class R
{
    private R()
    {
    }

    public static final class layout
    {
        public static final int activity_renderer = 2131558432;

        private layout()
        {
        }
    }

    public static final class id
    {
        public static final int closeImage = 2131362011;
        public static final int closeZone = 2131362012;
        public static final int countdown = 2131362033;
        public static final int countdownText = 2131362034;
        public static final int cta = 2131362038;
        public static final int ctaCategory = 2131362039;
        public static final int ctaIcon = 2131362040;
        public static final int ctaName = 2131362041;
        public static final int ctaRating = 2131362042;
        public static final int loading = 2131362326;
        public static final int root = 2131362726;
        public static final int star = 2131362814;
        public static final int store = 2131362824;

        private id()
        {
        }
    }

    public static final class drawable
    {
        public static final int close = 2131230965;
        public static final int close_zone = 2131230967;
        public static final int forward = 2131231105;
        public static final int ring = 2131231526;
        public static final int round4 = 2131231527;
        public static final int star = 2131231530;
        public static final int store = 2131231531;

        private drawable()
        {
        }
    }
}
