package app.alarm;

import android.content.Context;

import androidx.annotation.NonNull;

import com.renberen.alarmclock.R;

import java.text.DateFormatSymbols;
import java.util.Calendar;

/**
 * Repeat mask rules. Bit i of the mask is the i-th day button, Monday first, so Monday is bit 0
 * and Sunday is bit 6.
 */
public class AlarmUtils2 {

    /**
     * dayOfWeek is a Calendar constant. Calendar.MONDAY (2) maps to bit 0 and Calendar.SUNDAY (1)
     * to bit 6.
     */
    public static boolean isDayInRepeat(int dayOfWeek, int repeat) {
        return (repeat & (1 << ((dayOfWeek + 5) % 7))) != 0;
    }

    /**
     * A word for no repeat or every day, otherwise the short names of the set days, Monday first,
     * from the default locale.
     */
    public static String describeRepeat(@NonNull Context context, int repeat) {
        if (repeat == 0) {
            return context.getString(R.string.never);
        }
        if (repeat == 0x7F) {
            return context.getString(R.string.every_day);
        }
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            if ((repeat & (1 << i)) != 0) {
                if (text.length() > 0) {
                    text.append(", ");
                }
                // Bit 6 is Sunday; bits 0 to 5 are Monday to Saturday.
                text.append(names[i == 6 ? Calendar.SUNDAY : Calendar.MONDAY + i]);
            }
        }
        return text.toString();
    }
}
