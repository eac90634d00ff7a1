/*
 * Checks helpers from the app core: the icon colour chosen for a bar colour, how a colour is
 * darkened, and the same-day test on dates.
 */
package com.wellaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.core.support.ColorHelper;
import app.core.util.ColorUtils;
import app.core.util.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class CoreRulesTest {

    @Test
    public void darkBarsGetWhiteIconsAndPressedColoursAreDarker() {
        assertEquals(Color.WHITE, ColorUtils.contrastColor("#1E5B94"));
        assertEquals(Color.BLACK, ColorUtils.contrastColor("#FFEB3B"));
        // Darkening by 0.2 keeps 80 percent of each channel: 100 becomes 80, 50 becomes 40, and 0
        // stays 0.
        assertEquals(Color.rgb(80, 40, 0), ColorHelper.darken(Color.rgb(100, 50, 0), 0.2d));
    }

    @Test
    public void sameDayComparesCalendarDays() {
        Calendar early = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 0, 5);
        Calendar late = new GregorianCalendar(2026, Calendar.DECEMBER, 16, 23, 55);
        Calendar next = new GregorianCalendar(2026, Calendar.DECEMBER, 17, 0, 5);
        Calendar yearAgo = new GregorianCalendar(2025, Calendar.DECEMBER, 16, 0, 5);
        assertTrue(DateUtils.isSameDay(early.getTime(), late.getTime()));
        // Five minutes before and after midnight fall on different days, and the same date a year
        // earlier also differs, so the year counts too.
        assertFalse(DateUtils.isSameDay(late.getTime(), next.getTime()));
        assertFalse(DateUtils.isSameDay(early.getTime(), yearAgo.getTime()));
    }
}
