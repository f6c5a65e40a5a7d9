/*
 * Checks how ChapterElementsModel hands back its link and name fields, and that they survive a
 * Parcel round trip. Each test builds its model from JSON with BookResponseParser.
 */
package com.android.wslibrary.models;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.android.wslibrary.parsing.BookResponseParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A chapter resource as the screens pass it on and read it again.
 */
@RunWith(RobolectricTestRunner.class)
public class ChapterElementsModelTest {

    @Test
    public void aResourcePassedToAnotherScreenKeepsItsDownloadLinksAndThumbnail() {
        // The stored link has "#" after the scheme; the getters are expected to return it with ":"
        // both before and after parcelling.
        ChapterElementsModel video = BookResponseParser.fromJson("{\"id\":\"1002\",\"resType\":\"Reference Videos\","
                + "\"downloadlink1\":\"https#//cdn.example/heat-360.mp4\",\"videoThumbnail\":\"https://cdn.example/heat.jpg\"}",
                ChapterElementsModel.class);
        Parcel parcel = Parcel.obtain();
        video.writeToParcel(parcel, 0);
        // Writing moves the parcel's position to the end, so it is reset to 0 before the creator
        // reads.
        parcel.setDataPosition(0);
        ChapterElementsModel passed = ChapterElementsModel.CREATOR.createFromParcel(parcel);

        assertEquals("https://cdn.example/heat-360.mp4", passed.getDownloadlink1());
        assertEquals("https://cdn.example/heat.jpg", passed.getVideoThumbnail());
        assertEquals("Reference Videos", passed.getResType());
    }

    @Test
    public void aLinkOrNameReadTwiceReadsTheSame() {
        ChapterElementsModel resource = BookResponseParser.fromJson(
                "{\"resLink\":\"https#//site.example/rates%252550\",\"resName\":\"Rates 50%2525\"}", ChapterElementsModel.class);

        // Each "%2525" in the stored text comes back as "%25", decoded once. Reading twice checks
        // that a getter leaves the stored value unchanged, so a second read does not decode it
        // again.
        assertEquals("https://site.example/rates%2550", resource.getResLink());
        assertEquals("https://site.example/rates%2550", resource.getResLink());
        assertEquals("Rates 50%25", resource.getResName());
        assertEquals("Rates 50%25", resource.getResName());
    }
}
