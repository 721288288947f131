package com.intuit.security;

public final class R {
    public static final class drawable {
        public static final int icon=0x7f02008d;
        public static final int vault=0x7f0200ab;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
}
