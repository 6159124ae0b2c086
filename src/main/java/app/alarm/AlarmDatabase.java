/*
 * Persists Alarm objects as rows of one SQLite table, alarm, copying each getter into a column on
 * write and each column back into a setter on read. Callers share the helper from getInstance, and
 * every data method is synchronized on it. Writes run in their own transaction and then close the
 * database, while reads copy a cursor into new Alarm objects. Exceptions are printed or swallowed,
 * so failure shows only as a null, false or shorter result, or as an unchanged table.
 */
package app.alarm;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;

import com.renberen.alarmclock.model.Alarm;

import java.util.ArrayList;
import java.util.List;

public class AlarmDatabase extends SQLiteOpenHelper {

    /**
     * Shared helper, created on the first getInstance call and returned by every later one.
     */
    private static AlarmDatabase instance = null;

    private AlarmDatabase(Context context) {
        // Uses the file alarms.db at schema version 1 with the default cursor factory; onCreate
        // runs only when that database is first created.
        super(context, "alarms.db", null, 1);
    }

    public static AlarmDatabase getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so this long-lived helper
            // does not hold an Activity alive.
            instance = new AlarmDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // BIT columns hold 0 or 1 and are read back with getInt(...) == 1. The defaults never
        // apply to rows from insert, which writes every column but _id, and SQLite assigns _id.
        // Because sound is NOT NULL, a null there makes the write fail.
        db.execSQL("CREATE TABLE IF NOT EXISTS alarm(_id INTEGER PRIMARY KEY AUTOINCREMENT, hourOfDay INTEGER, minute INTEGER, repeat INTEGER, sound TEXT NOT NULL, volume INTEGER, increaseVolume BIT DEFAULT (0), vibration BIT DEFAULT (1), snoozeDuration INTEGER, nextSnooze BIGINTEGER, stopMethod BIT DEFAULT (1), solveMathLevel INTEGER, shakeLevel INTEGER, patternLockLevel INTEGER, puzzleLevel INTEGER, label TEXT, autoStartApp TEXT, enabled BIT DEFAULT (1))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Writes every column but _id and stores the new row id in m, so m can later be updated or
     * deleted. SQLiteDatabase.insert returns -1 when the row is rejected, and that becomes m's id.
     * If an exception comes first, m keeps its old id and nothing is committed.
     */
    public synchronized void insert(Alarm m) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("hourOfDay", m.getHourOfDay());
            values.put("minute", m.getMinute());
            values.put("repeat", m.getRepeat());
            values.put("sound", m.getSoundOrEmpty());
            values.put("volume", m.getVolume());
            // ContentValues stores Booleans as 1 or 0 in SQLite, which matches the == 1 checks in
            // the readers.
            values.put("increaseVolume", m.isIncreaseVolume());
            values.put("vibration", m.isVibration());
            values.put("snoozeDuration", m.getSnoozeDuration());
            values.put("nextSnooze", m.getNextSnooze());
            values.put("stopMethod", m.getStopMethod());
            values.put("solveMathLevel", m.getSolveMathLevel());
            values.put("shakeLevel", m.getShakeLevel());
            values.put("patternLockLevel", m.getPatternLockLevel());
            values.put("puzzleLevel", m.getPuzzleLevel());
            values.put("label", m.getLabel());
            values.put("autoStartApp", m.getAutoStartApp());
            values.put("enabled", m.isEnabled());
            int id = (int) db.insert("alarm", null, values);
            m.setId(id);
            // Reached only without an exception; endTransaction in the finally block commits when
            // this is set and rolls back otherwise.
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            // Closed after every write; the next getWritableDatabase or getReadableDatabase call
            // reopens it.
            db.close();
        }
    }

    /**
     * Overwrites every column of the row whose _id equals m's id; an id matching no row changes
     * nothing and raises no error.
     */
    public synchronized void update(Alarm m) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("hourOfDay", m.getHourOfDay());
            values.put("minute", m.getMinute());
            values.put("repeat", m.getRepeat());
            values.put("sound", m.getSoundOrEmpty());
            values.put("volume", m.getVolume());
            values.put("increaseVolume", m.isIncreaseVolume());
            values.put("vibration", m.isVibration());
            values.put("snoozeDuration", m.getSnoozeDuration());
            values.put("nextSnooze", m.getNextSnooze());
            values.put("stopMethod", m.getStopMethod());
            values.put("solveMathLevel", m.getSolveMathLevel());
            values.put("shakeLevel", m.getShakeLevel());
            values.put("patternLockLevel", m.getPatternLockLevel());
            values.put("puzzleLevel", m.getPuzzleLevel());
            values.put("label", m.getLabel());
            values.put("autoStartApp", m.getAutoStartApp());
            values.put("enabled", m.isEnabled());
            db.update("alarm", values, "_id = " + m.getId(), null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * All deletes share one transaction, so an exception part way leaves every row in place. An
     * empty list changes nothing, and a repeated or unknown id deletes zero rows.
     */
    public synchronized void delete(List<Alarm> list) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Alarm alarm : list) {
                db.delete("alarm", "_id = " + alarm.getId(), null);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Counts only enabled rows, so a table holding only disabled alarms counts as empty. Any
     * exception returns false, treating the table as not empty.
     */
    public synchronized boolean isEmpty() {
        try {
            Cursor cursor = getReadableDatabase().query("alarm", null, "enabled = 1", null, null, null, null);
            try {
                return cursor.getCount() == 0;
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the row with this id as a filled Alarm, or null when no row matches or reading
     * fails, for instance when getColumnIndexOrThrow finds no such column.
     */
    public synchronized Alarm getAlarm(int id) {
        try {
            Cursor cursor = getReadableDatabase().query("alarm", null, "_id = " + id, null, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    Alarm alarm = new Alarm();
                    alarm.setId(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
                    alarm.setHourOfDay(cursor.getInt(cursor.getColumnIndexOrThrow("hourOfDay")));
                    alarm.setMinute(cursor.getInt(cursor.getColumnIndexOrThrow("minute")));
                    alarm.setRepeat(cursor.getInt(cursor.getColumnIndexOrThrow("repeat")));
                    alarm.setSound(cursor.getString(cursor.getColumnIndexOrThrow("sound")));
                    alarm.setVolume(cursor.getInt(cursor.getColumnIndexOrThrow("volume")));
                    alarm.setIncreaseVolume(cursor.getInt(cursor.getColumnIndexOrThrow("increaseVolume")) == 1);
                    alarm.setVibration(cursor.getInt(cursor.getColumnIndexOrThrow("vibration")) == 1);
                    alarm.setSnoozeDuration(cursor.getInt(cursor.getColumnIndexOrThrow("snoozeDuration")));
                    // Read as a long to match the BIGINTEGER column, unlike the int columns around
                    // it.
                    alarm.setNextSnooze(cursor.getLong(cursor.getColumnIndexOrThrow("nextSnooze")));
                    alarm.setStopMethod(cursor.getInt(cursor.getColumnIndexOrThrow("stopMethod")));
                    alarm.setSolveMathLevel(cursor.getInt(cursor.getColumnIndexOrThrow("solveMathLevel")));
                    alarm.setShakeLevel(cursor.getInt(cursor.getColumnIndexOrThrow("shakeLevel")));
                    alarm.setPatternLockLevel(cursor.getInt(cursor.getColumnIndexOrThrow("patternLockLevel")));
                    alarm.setPuzzleLevel(cursor.getInt(cursor.getColumnIndexOrThrow("puzzleLevel")));
                    alarm.setLabel(cursor.getString(cursor.getColumnIndexOrThrow("label")));
                    alarm.setAutoStartApp(cursor.getString(cursor.getColumnIndexOrThrow("autoStartApp")));
                    alarm.setEnabled(cursor.getInt(cursor.getColumnIndexOrThrow("enabled")) == 1);
                    return alarm;
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * selection is a raw SQL where clause without arguments, and null selects every row. The list
     * is never null: a failure returns the alarms read before it, possibly none. A non-null task
     * that gets cancelled stops the loop and returns the rows read so far.
     */
    public synchronized List<Alarm> queryAlarms(String selection, AsyncTask task) {
        List<Alarm> arrayList = new ArrayList<>();
        try {
            Cursor cursor = getReadableDatabase().query("alarm", null, selection, null, null, null, null);
            try {
                // Indexes are looked up once per query, not per row; a missing column throws here
                // and the caller gets an empty list.
                int id = cursor.getColumnIndexOrThrow("_id");
                int hourOfDay = cursor.getColumnIndexOrThrow("hourOfDay");
                int minute = cursor.getColumnIndexOrThrow("minute");
                int repeat = cursor.getColumnIndexOrThrow("repeat");
                int sound = cursor.getColumnIndexOrThrow("sound");
                int volume = cursor.getColumnIndexOrThrow("volume");
                int increaseVolume = cursor.getColumnIndexOrThrow("increaseVolume");
                int vibration = cursor.getColumnIndexOrThrow("vibration");
                int snoozeDuration = cursor.getColumnIndexOrThrow("snoozeDuration");
                int nextSnooze = cursor.getColumnIndexOrThrow("nextSnooze");
                int stopMethod = cursor.getColumnIndexOrThrow("stopMethod");
                int solveMathLevel = cursor.getColumnIndexOrThrow("solveMathLevel");
                int shakeLevel = cursor.getColumnIndexOrThrow("shakeLevel");
                int patternLockLevel = cursor.getColumnIndexOrThrow("patternLockLevel");
                int puzzleLevel = cursor.getColumnIndexOrThrow("puzzleLevel");
                int label = cursor.getColumnIndexOrThrow("label");
                int autoStartApp = cursor.getColumnIndexOrThrow("autoStartApp");
                int enabled = cursor.getColumnIndexOrThrow("enabled");
                // Stop early when the calling task has been cancelled
                while (cursor.moveToNext() && (task == null || !task.isCancelled())) {
                    Alarm alarm = new Alarm();
                    alarm.setId(cursor.getInt(id));
                    alarm.setHourOfDay(cursor.getInt(hourOfDay));
                    alarm.setMinute(cursor.getInt(minute));
                    alarm.setRepeat(cursor.getInt(repeat));
                    alarm.setSound(cursor.getString(sound));
                    alarm.setVolume(cursor.getInt(volume));
                    alarm.setIncreaseVolume(cursor.getInt(increaseVolume) == 1);
                    alarm.setVibration(cursor.getInt(vibration) == 1);
                    alarm.setSnoozeDuration(cursor.getInt(snoozeDuration));
                    alarm.setNextSnooze(cursor.getLong(nextSnooze));
                    alarm.setStopMethod(cursor.getInt(stopMethod));
                    alarm.setSolveMathLevel(cursor.getInt(solveMathLevel));
                    alarm.setShakeLevel(cursor.getInt(shakeLevel));
                    alarm.setPatternLockLevel(cursor.getInt(patternLockLevel));
                    alarm.setPuzzleLevel(cursor.getInt(puzzleLevel));
                    alarm.setEnabled(cursor.getInt(enabled) == 1);
                    alarm.setLabel(cursor.getString(label));
                    alarm.setAutoStartApp(cursor.getString(autoStartApp));
                    arrayList.add(alarm);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }
}
