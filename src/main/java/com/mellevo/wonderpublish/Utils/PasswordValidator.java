package com.mellevo.wonderpublish.Utils;

/**
 * Input rules of the sign-in, password, profile and access-code forms. The messages the screens
 * show name the rules: passwords of 6 to 20 characters without spaces, 10-digit mobile numbers,
 * 10-digit access codes.
 */
public class PasswordValidator {

    private static final int MIN_PASSWORD_LENGTH = 6;
    private static final int MAX_PASSWORD_LENGTH = 20;

    /**
     * True when the password has 6 to 20 characters.
     */
    public static boolean isValidLength(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH && password.length() <= MAX_PASSWORD_LENGTH;
    }

    /**
     * True when the text holds a space, tab or other whitespace character anywhere.
     */
    public static boolean containsSpace(String password) {
        if (password == null) {
            return false;
        }
        for (int i = 0; i < password.length(); i++) {
            if (Character.isWhitespace(password.charAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for an Indian mobile number: 10 digits, the first of them 6 to 9.
     */
    public static boolean isValidMobile(String mobile) {
        return mobile != null && mobile.matches("[6-9][0-9]{9}");
    }

    /**
     * The e-mail rule is EmailValidator's.
     */
    public static boolean isValidEmail(String email) {
        return EmailValidator.isValid(email);
    }

    /**
     * True for an access code of exactly 10 digits.
     */
    public static boolean isValidAccessCode(String accessCode) {
        return accessCode != null && accessCode.matches("[0-9]{10}");
    }
}
