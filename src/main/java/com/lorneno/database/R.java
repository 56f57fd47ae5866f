package com.lorneno.database;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int not_connected = 2131755169;

        private string() {
        }
    }
}
