/*
 * Checks how Utils treats status codes. Only 200 counts as success, while 0, 401 and null are
 * refused, and 0, 401, 400 and 503 each give their own user-facing message.
 */
package com.mellevo.wonderpublish.Views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.wslibrary.Mellevo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void statusCodesGiveTheirMessages() {
        // The library is initialised with the application before any Utils call.
        Mellevo.init(RuntimeEnvironment.getApplication(), "21");
        assertTrue(Utils.checkResultSuccess(200));
        assertFalse(Utils.checkResultSuccess(0));
        assertFalse(Utils.checkResultSuccess(401));
        // A null status is refused rather than raising an error.
        assertFalse(Utils.checkResultSuccess(null));
        assertEquals("No internet connection. Check your connection and try again.", Utils.getErrorMessage(0));
        assertEquals("Your session has expired. Please log in again.", Utils.getErrorMessage(401));
        assertEquals("The request could not be processed.", Utils.getErrorMessage(400));
        assertEquals("The server could not answer. Please try again later.", Utils.getErrorMessage(503));
    }
}
