/*
 * Lists audio entries of one kind from the media store. doInBackground turns ringtoneType into a
 * selection on the alarm, ringtone or music flag and runs the same query on the internal
 * collection, then the external one. It joins both results with internal entries first, and
 * onPostExecute hands the list to the callback. Each entry holds the media id, the title and a Uri
 * string built from the collection that was queried.
 */
package app.alarm;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import com.renberen.alarmclock.model.RingtoneDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 铃声加载任务
 * </p>
 */
public class RingtoneLoadTask extends AsyncTask<Void, Void, List<RingtoneDetail>> {

    public interface RingtoneCallback {
        /**
         * 任务结束后调用
         *
         * @param ringtoneList 铃声列表
         */
        void onRingtonesLoaded(List<RingtoneDetail> ringtoneList);
    }

    /**
     * A value of 1 selects ringtones, 2 selects music, and any other value selects alarms.
     */
    private final int ringtoneType;
    private final RingtoneCallback mCallback;
    private final ContentResolver contentResolver;

    public RingtoneLoadTask(@NonNull Context context, int ringtoneType, RingtoneCallback callback) {
        this.contentResolver = context.getContentResolver();
        this.ringtoneType = ringtoneType;
        mCallback = callback;
    }

    /**
     * Returns an empty list instead of failing when the query gives no cursor or no rows, or
     * throws. A cancel stops the row loop and keeps the rows read so far.
     */
    private List<RingtoneDetail> queryRingtones(Uri uri, String selection) {
        List<RingtoneDetail> ringtoneList = new ArrayList<>();
        try {
            // 查找所有Ringtone的Uri和Title
            Cursor cursor = contentResolver.query(uri, new String[]{
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.TITLE},
                    selection, null, null);
            if (null != cursor) {
                try {
                    if (cursor.getCount() > 0) {
                        int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                        int titleColumn = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                        while (cursor.moveToNext()) {
                            if (isCancelled()) {
                                break;
                            }
                            long id = cursor.getLong(idColumn);
                            String title = cursor.getString(titleColumn);
                            // The entry's Uri is the collection Uri with the row id appended; for
                            // example, id 42 gives the collection Uri followed by "/42".
                            RingtoneDetail ringtone = new RingtoneDetail(id, title, uri + "/" + id);
                            ringtoneList.add(ringtone);
                        }
                    }
                } finally {
                    // Closing in finally frees the cursor even when a column lookup throws or the
                    // loop breaks on cancel.
                    cursor.close();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ringtoneList;
    }

    @Override
    protected List<RingtoneDetail> doInBackground(Void... params) {
        String selection;
        // For example, ringtoneType 0 or 3 both fall to the default and select alarms.
        switch (ringtoneType) {
            case 1:
                selection = MediaStore.Audio.Media.IS_RINGTONE + " = 1";
                break;
            case 2:
                selection = MediaStore.Audio.Media.IS_MUSIC + " = 1";
                break;
            default:
                selection = MediaStore.Audio.Media.IS_ALARM + " = 1";
                break;
        }
        List<RingtoneDetail> ringtones = new ArrayList<>();
        ringtones.addAll(queryRingtones(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, selection));
        ringtones.addAll(queryRingtones(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, selection));
        return ringtones;
    }

    @Override
    protected void onPostExecute(List<RingtoneDetail> ringtoneList) {
        if (mCallback != null) {
            mCallback.onRingtonesLoaded(ringtoneList);
        }
    }

}
