package com.dorritia.modpicker;

public final class R {
    private R() {
    }
}
