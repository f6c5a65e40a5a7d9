/*
 * Checks that PublishSharedPrefs keeps a secure value in its WonderPublishSP preferences file
 * under the key hshd, in a form that does not hold the plain text. The value must read back with
 * the same second argument, and a later write of the string "null" must leave the earlier value in
 * place.
 */
package com.android.wslibrary.prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.android.wslibrary.LibraryTestSupport;
import com.android.wslibrary.Mellevo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PublishSharedPrefsTest {

    @Test
    public void keepsSecureValueEncryptedAndReadsItBack() {
        LibraryTestSupport.initLibrary();
        Context context = Mellevo.getInstance().getContext();
        PublishSharedPrefs prefs = PublishSharedPrefs.getInstance(context);
        prefs.setKeys("device-keys");
        prefs.setSecureValue("s3cret pass", "user@example.com");

        // Reads the preferences file directly, not through the class, so the test sees what is
        // actually stored.
        String stored = context.getSharedPreferences("WonderPublishSP", Context.MODE_PRIVATE).getString("hshd", "");
        assertFalse(stored.isEmpty());
        assertFalse(stored.contains("s3cret"));
        assertEquals("s3cret pass", prefs.getSecureValue("user@example.com"));

        prefs.setSecureValue("null", "user@example.com");
        assertEquals("s3cret pass", prefs.getSecureValue("user@example.com"));
    }
}
