/*
 * Turns an epoch-millisecond instant into a time-of-day string using the platform DateFormat time
 * format, which follows the context's 12- or 24-hour setting.
 */
package alarm;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * Formats alarm times for display.
 */
public class AlarmTimeFormatter {

    /**
     * The time of day of millis, in the device's 12- or 24-hour format.
     */
    public static String formatTriggerTime(@NonNull Context context, long millis) {
        return DateFormat.getTimeFormat(context).format(new Date(millis));
    }
}
