package com.bravato.stubs;

import com.Login.AppHelper;
import com.PreferenceHelper;

/**
 * Stand-in for the app's Cognito sign-in (a sign-in service: not rebuilt). It stores a user's
 * Cognito sub in the app's preferences, as sign-in leaves it for AppHelper.getCognitoSub().
 */
public class SignIn {
    public static void signIn(String cognitoSub) {
        PreferenceHelper.write(AppHelper.COGNITO_SUB_KEY, cognitoSub);
    }
}
