/*
 * Loads alarms off the main thread and returns them on it. doInBackground passes an optional where
 * clause to the shared AlarmDatabase query, and onPostExecute gives the resulting list to the
 * callback when one was given.
 */
package app.alarm;

import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.renberen.alarmclock.model.Alarm;

import java.util.List;

/**
 * <p>
 * 闹钟加载任务
 * </p>
 */
public class AlarmLoadTask extends AsyncTask<String, Void, List<Alarm>> {

    public interface AlarmLoadCallback {
        /**
         * 任务结束时调用
         *
         * @param alarms 闹钟列表
         */
        void onAlarmsLoaded(List<Alarm> alarms);
    }

    private final AlarmLoadCallback mCallback;
    private final AlarmDatabase mAlarmDatabase;

    public AlarmLoadTask(@NonNull Context context, AlarmLoadCallback callback) {
        mAlarmDatabase = AlarmDatabase.getInstance(context);
        mCallback = callback;
    }

    @Override
    protected List<Alarm> doInBackground(String... params) {
        String where = null;
        if (params != null && params.length >= 1) {
            where = params[0];
        }
        // Only params[0] is used as the filter, for example "enabled = 1"; with no params, where
        // stays null. The task itself is also passed to the query.
        return mAlarmDatabase.queryAlarms(where, this);
    }

    @Override
    protected void onPostExecute(List<Alarm> alarms) {
        if (mCallback != null) {
            mCallback.onAlarmsLoaded(alarms);
        }
    }

}
