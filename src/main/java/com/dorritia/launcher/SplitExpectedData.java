/*
 * Holds package-private expected-digest constants: SHA256 is a 64-character lowercase hex string,
 * and the six legacy fields are empty strings as written.
 */
package com.dorritia.launcher;

final class SplitExpectedData {
    static final String SHA256 = "c367ae38db2ba09fc3ddb1de428bb1782664916905565bb68b1e850ac4ee09f5";
    static final String LEGACY_SHA256 = "";
    static final String SECOND_LEGACY_SHA256 = "";
    static final String THIRD_LEGACY_SHA256 = "";
    static final String FOURTH_LEGACY_SHA256 = "";
    static final String FIFTH_LEGACY_SHA256 = "";
    static final String SIXTH_LEGACY_SHA256 = "";
}
