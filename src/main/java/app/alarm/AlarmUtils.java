package app.alarm;

import android.app.ActivityManager;
import android.content.Context;
import android.util.TypedValue;

import androidx.annotation.NonNull;

import com.renberen.alarmclock.R;
import com.renberen.alarmclock.model.Alarm;
import com.renberen.alarmclock.service.AlarmService;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;

/**
 * <p>
 * 闹钟通用工具类
 * </p>
 */
public class AlarmUtils {

    /**
     * 把 DP 单位的尺寸转换为 PX 单位
     */
    public static int dpToPx(@NonNull Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 10 dp at density 1.5 gives 15 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * 检查 {@link AlarmService} 是否正在运行
     *
     * @return 是/否
     */
    public static boolean isAlarmServiceRunning(@NonNull Context context) {
        boolean isRunning = false;
        // 获取应用活动管理器实例
        ActivityManager manager
                = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            String serviceName = AlarmService.class.getName();
            // 获取当前正在运行的服务
            List<ActivityManager.RunningServiceInfo> serviceInfoList =
                    manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo serviceInfo : serviceInfoList) {
                // Matched by class name only, with no package check.
                if (serviceName.equals(serviceInfo.service.getClassName())) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }

    private static void scheduleAlarms(Context context, List<Alarm> alarms) {
        for (Alarm alarm : alarms) {
            AlarmService.startAlarm(context, alarm.getId(), false);
        }
    }

    /**
     * <p>
     * 加载并重新安排所有已启用的闹钟
     * </p>
     *
     * @param context {@link Context}
     */
    public static void scheduleEnabledAlarms(@NonNull Context context) {
        // Uses the application context so the asynchronous load holds no Activity.
        final Context appContext = context.getApplicationContext();
        // The load is asynchronous, so this returns before any alarm is started.
        new AlarmLoadTask(appContext, alarms -> AlarmUtils.scheduleAlarms(appContext, alarms))
                .execute("enabled = 1");
    }

    /**
     * Repeat mask rule. Bit i of the mask is the i-th day button, Monday first, so Monday is bit 0
     * and Sunday is bit 6. dayOfWeek is a Calendar constant: Calendar.MONDAY (2) maps to bit 0 and
     * Calendar.SUNDAY (1) to bit 6.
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
