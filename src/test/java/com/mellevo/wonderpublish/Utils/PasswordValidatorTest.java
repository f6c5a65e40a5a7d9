/*
 * Checks the rules of PasswordValidator and EmailValidator. Passwords are checked for length and
 * spaces, mobile numbers and access codes for ten digits, and email addresses for a name and a
 * domain.
 */
package com.mellevo.wonderpublish.Utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PasswordValidatorTest {

    @Test
    public void passwordsHaveSixToTwentyCharactersWithoutSpaces() {
        // The length bounds are inclusive: 5 characters fail, 6 and 20 pass, 21 fail, and null
        // also fails.
        assertFalse(PasswordValidator.isValidLength("abcde"));
        assertTrue(PasswordValidator.isValidLength("abcdef"));
        assertTrue(PasswordValidator.isValidLength("abcdefghijklmnopqrst"));
        assertFalse(PasswordValidator.isValidLength("abcdefghijklmnopqrstu"));
        assertFalse(PasswordValidator.isValidLength(null));
        assertTrue(PasswordValidator.containsSpace("abc def"));
        // A tab counts as a space, so any whitespace character is refused.
        assertTrue(PasswordValidator.containsSpace("abcdef\t"));
        assertFalse(PasswordValidator.containsSpace("abcdef"));
    }

    @Test
    public void mobileNumbersAndAccessCodesHaveTenDigits() {
        assertTrue(PasswordValidator.isValidMobile("9000000001"));
        assertTrue(PasswordValidator.isValidMobile("6123456789"));
        // A ten-digit number starting with 5 is refused, while numbers starting with 6 or 9 pass.
        assertFalse(PasswordValidator.isValidMobile("5123456789"));
        assertFalse(PasswordValidator.isValidMobile("900000001"));
        assertFalse(PasswordValidator.isValidMobile("90000000012"));
        assertFalse(PasswordValidator.isValidMobile("90000a0001"));
        // An access code may start with 0, which a mobile number could not, and letters or dashes
        // make it invalid.
        assertTrue(PasswordValidator.isValidAccessCode("0123456789"));
        assertFalse(PasswordValidator.isValidAccessCode("012345678"));
        assertFalse(PasswordValidator.isValidAccessCode("GK-CODE-12"));
    }

    @Test
    public void emailAddressesNeedANameAndADomain() {
        assertTrue(EmailValidator.isValid("student@example.com"));
        assertFalse(EmailValidator.isValid("student@"));
        assertFalse(EmailValidator.isValid("student example.com"));
        assertFalse(EmailValidator.isValid(""));
        assertFalse(EmailValidator.isValid(null));
        assertTrue(PasswordValidator.isValidEmail("student@example.com"));
        // A mobile number is not accepted as an email address.
        assertFalse(PasswordValidator.isValidEmail("9000000001"));
    }
}
