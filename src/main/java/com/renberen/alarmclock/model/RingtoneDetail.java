/*
 * Holds one audio item's media id, title and content URI string, for ringtone lists and for
 * returning a choice between activities. fromUri builds one by asking the content resolver for a
 * URI's id and title. toIntent and fromIntent carry it under the extra_ringtone_detail key, and
 * compareTo orders by title, ignoring case.
 */
package com.renberen.alarmclock.model;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

public class RingtoneDetail implements Parcelable, Comparable<RingtoneDetail> {
    private long id;
    private String title;
    private String uri;

    public RingtoneDetail(long id, String title, String uri) {
        this.id = id;
        this.title = title;
        this.uri = uri;
    }

    protected RingtoneDetail(Parcel in) {
        id = in.readLong();
        title = in.readString();
        uri = in.readString();
    }

    public static final Creator<RingtoneDetail> CREATOR = new Creator<RingtoneDetail>() {
        @Override
        public RingtoneDetail createFromParcel(Parcel in) {
            return new RingtoneDetail(in);
        }

        @Override
        public RingtoneDetail[] newArray(int size) {
            return new RingtoneDetail[size];
        }
    };

    /**
     * Returns null when the query gives no cursor or no rows, or throws; any exception is printed
     * and swallowed. The finally block closes the cursor even on the early return. The id is read
     * with getInt and widened to long, and the URI string is kept as passed rather than read from
     * the row.
     */
    public static RingtoneDetail fromUri(@NonNull Context context, String uri) {
        try {
            Cursor cursor = context.getContentResolver()
                    .query(Uri.parse(uri), new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.TITLE}, null, null, null);

            if (cursor != null) {
                try {
                    if (cursor.getCount() < 1 || !cursor.moveToFirst()) {
                        return null;
                    }

                    int id = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns._ID));
                    String title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));

                    return new RingtoneDetail(id, title, uri);
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    public static Intent toIntent(RingtoneDetail ringtone) {
        return new Intent().putExtra("extra_ringtone_detail", ringtone);
    }

    public static RingtoneDetail fromIntent(Intent data) {
        return data.getParcelableExtra("extra_ringtone_detail");
    }

    /**
     * Requires a non-null title on this instance.
     */
    @Override
    public int compareTo(@NonNull RingtoneDetail o) {
        return title.compareToIgnoreCase(o.title);
    }

    public long getId() {
        return id;
    }

    /**
     * Handles null title and uri; all three fields must match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RingtoneDetail that = (RingtoneDetail) o;

        if (id != that.id) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;
        return uri != null ? uri.equals(that.uri) : that.uri == null;

    }

    /**
     * Folds the 64-bit id into 32 bits by xoring its high and low halves. It then mixes in title
     * and uri with the multiplier 31, using 0 for a null string.
     */
    @Override
    public int hashCode() {
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (uri != null ? uri.hashCode() : 0);
        return result;
    }

    public String getTitle() {
        return title;
    }

    public String getUri() {
        return uri;
    }

    @NonNull
    @Override
    public String toString() {
        return "RingtoneDetail{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", uri='" + uri + '\'' +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, title and uri in the order the Parcel constructor reads them.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(uri);
    }
}
