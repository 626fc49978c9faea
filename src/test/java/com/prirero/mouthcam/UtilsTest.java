package com.prirero.mouthcam;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The date and country conversions the patient sync and the member form rely on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void datesConvertBetweenServerAndScreen() {
        // The server's birth date becomes the form's date and back again (sync, then save).
        assertEquals("02/03/2001", Utils.convertDateFormat("yyyy-MM-dd", "MM/dd/yyyy", "2001-02-03"));
        // The inverse conversion restores the server form: 02/03/2001 read as MM/dd/yyyy is 3
        // February 2001, which prints as 2001-02-03.
        assertEquals("2001-02-03", Utils.convertDateFormat("MM/dd/yyyy", "yyyy-MM-dd", "02/03/2001"));
        // A member without a birth date keeps the empty value instead of failing the sync.
        assertEquals("", Utils.convertDateFormat("yyyy-MM-dd", "MM/dd/yyyy", ""));
        // Online media dates, as the online cache stores them.
        assertEquals("03-02-2001 14:05:06", Utils.parseDateToddMMyyyyHHmmss("2001-02-03 14:05:06"));
    }

    @Test
    public void countriesFromCallingOrRegionCode() {
        Context context = ApplicationProvider.getApplicationContext();
        // The sync stores the server's calling code as a region; the form shows the calling code.
        assertEquals("IN", Utils.getCountryNameFromBoth(context, "91"));
        // A leading plus is accepted, and a lower-case region code such as "in" resolves too.
        assertEquals("US", Utils.getCountryNameFromBoth(context, "+1"));
        assertEquals("IN", Utils.getCountryNameFromBoth(context, "in"));
        // Empty input, like null below, gives an empty string rather than a region or a code.
        assertEquals("", Utils.getCountryNameFromBoth(context, ""));
        assertEquals("91", Utils.getCountryCodeFromBoth(context, "IN"));
        assertEquals("44", Utils.getCountryCodeFromBoth(context, "+44"));
        assertEquals("", Utils.getCountryCodeFromBoth(context, null));
    }
}
