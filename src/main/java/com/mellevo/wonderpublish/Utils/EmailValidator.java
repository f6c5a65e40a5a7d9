package com.mellevo.wonderpublish.Utils;

import android.util.Patterns;

/**
 * The e-mail address check of the sign-in, profile and support screens.
 */
public class EmailValidator {

    /**
     * True for a text of the form name@domain.tld.
     */
    public static boolean isValid(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
