package com.evsanor.art;

public final class R {
    public static final class drawable {
        public static final int evsanor_icon = 2131165283;
        public static final int evsanor_mascot = 2131165284;

        private drawable() {
        }
    }

    private R() {
    }
}
