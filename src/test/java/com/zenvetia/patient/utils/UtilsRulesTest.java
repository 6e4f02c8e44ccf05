/*
 * Each test feeds fixed inputs to one group of helpers and checks the exact outputs, including
 * null, empty, refused and out-of-range cases. The time tests work from the current clock, so
 * their expected values shift with it.
 */
package com.zenvetia.patient.utils;

import android.content.Context;

import com.zenvetia.patient.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the jobs rest on: relative times and durations, message decoding, cookies, stored objects. */
@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

    @Test
    public void relativeTimesFollowTodayYesterdayThisYearAndOlder() {
        long now = System.currentTimeMillis();
        long dayStart = TimeUtils.getDayStart(new Date(now)).getTime();
        // One second ago is shown as the just-now text.
        assertEquals("刚刚", TimeUtils.formatRelativeTime(now - 1000));
        // 90 minutes rounds down to one hour when it is still today
        long ninety = now - 90 * 60 * 1000;
        // Before 01:30 the 90 minutes reach into yesterday. At 00:40, ninety is 23:10 the day
        // before and shows as yesterday 23:10.
        assertEquals(ninety >= dayStart ? "1小时前" : "昨天 " + new SimpleDateFormat("HH:mm").format(new Date(ninety)),
                TimeUtils.formatRelativeTime(ninety));
        // One hour before today's start is 23:00 yesterday.
        long yesterday = dayStart - 3600 * 1000;
        assertEquals("昨天 23:00", TimeUtils.formatRelativeTime(yesterday));
        // One day before this year's start is 31 December of last year, shown as a full yyyy.MM.dd
        // date.
        long lastYear = TimeUtils.getYearStart(new Date(now)).getTime() - 24 * 3600 * 1000;
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date(lastYear)), TimeUtils.formatRelativeTime(lastYear));
    }

    @Test
    public void durationsPadAndCap() {
        assertEquals("00:00", TimeUtils.formatDuration(0));
        // The argument is in seconds: 125 is 2 min 5 s, and under an hour no hours field appears.
        assertEquals("02:05", TimeUtils.formatDuration(125));
        assertEquals("01:02:05", TimeUtils.formatDuration(3725));
        // 360000 seconds is 100 hours, more than two digits hold, so it is capped at 99:59:59.
        assertEquals("99:59:59", TimeUtils.formatDuration(360000));
    }

    @Test
    public void decodeReadsFourPartsThreePartsOrNothing() {
        ParsedMessage full = MessageCodec.decode(MessageCodec.encode("hi", "x"));
        assertEquals("hi", full.getContent());
        assertEquals("x", full.getExtra());
        // Three parts joined by $$-_-## decode too, with the content taken from the middle part.
        ParsedMessage noExtra = MessageCodec.decode("0_0$$-_-##hello$$-_-##123");
        assertEquals("hello", noExtra.getContent());
        // The same string with a leading 1_0 decodes to nothing.
        assertNull(MessageCodec.decode("1_0$$-_-##hello$$-_-##123"));
        assertNull(MessageCodec.decode("plain text"));
    }

    @Test
    public void sessionCookieKeepsIdAndDomainOrGivesNothing() {
        // Path is dropped, while JSESSIONID and Domain are kept.
        assertEquals("JSESSIONID=abc; Domain=.example.org",
                SessionUtils.parseSessionCookie("JSESSIONID=abc; Path=/; Domain=.example.org"));
        assertEquals("JSESSIONID=abc", SessionUtils.parseSessionCookie("JSESSIONID=abc; Path=/"));
        // Without JSESSIONID, and for null, the result is the empty string.
        assertEquals("", SessionUtils.parseSessionCookie("other=1; Path=/"));
        assertEquals("", SessionUtils.parseSessionCookie(null));

        Context context = RuntimeEnvironment.getApplication();
        SessionUtils.saveSessionId(context, "JSESSIONID=abc");
        // The string "null" is not saved, so the earlier id stays both in memory and in
        // preferences.
        SessionUtils.saveSessionId(context, "null");
        assertEquals("JSESSIONID=abc", AppContext.sessionId);
        assertEquals("JSESSIONID=abc", PrefsUtil.getString(context, "XZ_SESSION_ID"));
    }

    @Test
    public void storedObjectsAndListsRoundTrip() {
        Context context = RuntimeEnvironment.getApplication();
        PrefsListUtil.appendToList(context, "list", "a");
        PrefsListUtil.appendToList(context, "list", "b");
        // Appended items are read back as one stored list, in append order.
        assertEquals(Arrays.asList("a", "b"), PrefsUtil.getObject(context, "list"));

        // Storing null succeeds and removes the value.
        assertTrue(PrefsUtil.putObject(context, "list", null));
        assertNull(PrefsUtil.getObject(context, "list"));
        // an object that cannot be serialized is not stored
        assertFalse(PrefsUtil.putObject(context, "list", new Object()));
        // The refused put leaves the key empty, as before.
        assertNull(PrefsUtil.getObject(context, "list"));
        // A missing int reads as -1.
        assertEquals(-1, PrefsUtil.getInt(context, "missing"));
    }
}
