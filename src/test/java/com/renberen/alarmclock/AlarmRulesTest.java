/*
 * Checks Alarm and AlarmUtils rules without any UI: the weekday bit layout of the repeat mask, the
 * next trigger time of a repeating alarm and a snooze that overrides it, and the repeat summary
 * text.
 */
package com.renberen.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renberen.alarmclock.model.Alarm;

import org.junit.Test;

import java.util.Calendar;

import app.alarm.AlarmUtils;

public class AlarmRulesTest extends AppTestBase {

    @Test
    public void weekdayMaskHasMondayAtBitZeroAndSundayAtBitSix() {
        // The bit index is (Calendar day + 5) % 7: Monday 2 gives 0, Saturday 7 gives 5 (32), and
        // Sunday 1 gives 6 (64).
        assertTrue(AlarmUtils.isDayInRepeat(Calendar.MONDAY, 1));
        assertFalse(AlarmUtils.isDayInRepeat(Calendar.TUESDAY, 1));
        assertTrue(AlarmUtils.isDayInRepeat(Calendar.SATURDAY, 32));
        assertTrue(AlarmUtils.isDayInRepeat(Calendar.SUNDAY, 64));
        assertFalse(AlarmUtils.isDayInRepeat(Calendar.SATURDAY, 64));
    }

    @Test
    public void repeatingAlarmRollsToItsNextSetDayAndASnoozeTimeWins() {
        Calendar expected = Calendar.getInstance();
        Alarm alarm = new Alarm();
        expected.set(Calendar.SECOND, 0);
        expected.set(Calendar.MILLISECOND, 0);
        // The time has just passed today, and only the day after tomorrow is set.
        expected.add(Calendar.DATE, 2);
        // The same formula sets only the bit of the day two days on, so the trigger is that date
        // at the current hour and minute with seconds cleared.
        alarm.setRepeat(1 << ((expected.get(Calendar.DAY_OF_WEEK) + 5) % 7));
        assertEquals(expected.getTimeInMillis(), alarm.getTriggerTimeMillis());

        // A set snooze is returned as is, even though 1234 ms is long past.
        alarm.setNextSnooze(1234L);
        assertEquals(1234L, alarm.getTriggerTimeMillis());
    }

    @Test
    public void repeatTextNamesNoneEveryDayOrTheSetDaysMondayFirst() {
        assertEquals("Never", AlarmUtils.describeRepeat(app, 0));
        assertEquals("Every day", AlarmUtils.describeRepeat(app, 0x7F));
        // Bits 0, 2 and 6 are Monday, Wednesday and Sunday, listed Monday first.
        assertEquals("Mon, Wed, Sun", AlarmUtils.describeRepeat(app, 1 | 4 | 64));
    }
}
