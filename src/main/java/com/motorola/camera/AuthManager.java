/*
 * Checks the device's Google accounts for one whose name ends with a fixed domain suffix.
 */
package com.motorola.camera;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Log;

public class AuthManager {

    private static final String TAG = AccountManager.class.getSimpleName();
    private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
    private static final String USER_DOMAIN_MOTOROLA = "@corp.example";
    private Account[] mAccounts;

    public AuthManager(Context context) {
        AccountManager acctManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // Accounts are captured once, here, so accounts added later are not seen by this instance.
        mAccounts = acctManager.getAccountsByType(ACCOUNT_TYPE_GOOGLE);
    }

    /**
     *
     * @return true if the user has a corporate google account, false if no such account is found
     */
    public boolean isUserAMotorolan() {
        boolean isMotorolan = false;
        // Stops at the first match, and an empty account array returns false.
        for (Account acct: mAccounts) {
            if (acct.name.endsWith(USER_DOMAIN_MOTOROLA)) {
                isMotorolan = true;
                break;
            }
        }
        if (Util.DEBUG) Log.d(TAG, "corporate account on device: " + isMotorolan);
        return isMotorolan;
    }
}
