package com.dranoto.facemask;

public final class R {

    public static final class xml {
        public static final int content_delivery_paths = 2131623936;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131492864;
        public static final int AppTheme = 2131492865;
    }
}
