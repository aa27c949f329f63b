/*
 * Builds the calling-code prefix for phone-number accounts from the saved country.
 */
package com.oe.platform.android.util;

import com.peldebex.widget.country.Country;

/**
 * The calling code put in front of a phone number account, e.g. "+86-".
 */
public final class PhoneUtils {

    private PhoneUtils() {
    }

    /** The country the login page saved last (preferences "acc", key "country"); China when none. */
    public static String getCountryCode() {
        Country country = Country.parse(UiUtils.getPref("acc", "country", null));
        // When nothing is parsed the code is 86, so the result is "+86-".
        return "+" + (country != null ? country.code : 86) + "-";
    }
}
