package com.dorritia.controllervibration;

public final class R {
    private R() {}
}
