package com.Login;

import com.PreferenceHelper;

/**
 * Holds what sign-in leaves behind. Sign-in keeps the user's Cognito sub in the app's preferences.
 */
public class AppHelper {
    public static final String COGNITO_SUB_KEY = "Cognito_Sub";

    public static String getCognitoSub() {
        return PreferenceHelper.read(COGNITO_SUB_KEY, null);
    }
}
