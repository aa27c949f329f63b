/*
 * Checks whether an account name is an email address or a bare phone number, and clears the stored
 * account on logout.
 */
package com.oe.platform.android.util;

import android.content.Context;
import android.util.Patterns;

import com.ws.api.Account;

/**
 * Tells what kind of account name the user typed, and forgets the signed-in account on logout.
 */
public final class AccountUtils {

    private AccountUtils() {
    }

    public static boolean isEmail(String account) {
        return account != null && Patterns.EMAIL_ADDRESS.matcher(account).matches();
    }

    /** A plain phone number: digits only, the country code is put in front by the caller. */
    public static boolean isPhoneNumber(String account) {
        // Five to fifteen digits and nothing else: "12345" passes, while "1234" or "+86 12345"
        // fails.
        return account != null && account.matches("\\d{5,15}");
    }

    /** Drops the account in memory and the copy saved where App restores it from (preferences "acc"). */
    public static void clearCache() {
        // Memory is cleared first, then the saved copy, whose removal apply writes out in the
        // background.
        Account.getInstance().clear();
        UiUtils.getAppContext().getSharedPreferences("acc", Context.MODE_PRIVATE).edit().remove("acc").apply();
    }
}
