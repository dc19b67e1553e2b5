/*
 * Keeps whether the user accepted the privacy policy as a single boolean in the private
 * UserPreferences SharedPreferences file, read and written through two static helpers.
 */
package com.dratavex.react.module;

import android.content.Context;
import android.content.SharedPreferences;

public class UserInfo {
    /**
     * Returns false until a value has been stored.
     */
    public static boolean isPrivacyPolicyAccepted(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("privacyPolicyAccepted", false);
    }
    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background.
     */
    public static void setPrivacyPolicyAccepted(Context context, boolean accepted) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("privacyPolicyAccepted", accepted);
        editor.apply();
    }
}
