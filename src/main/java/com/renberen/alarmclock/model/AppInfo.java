/*
 * Describes an installed app for selection lists: package name, display label and ApplicationInfo.
 * Its icon is loaded on a background thread on first use and cached after the first success. Only
 * the package, name and ApplicationInfo go into a Parcel, so an instance received through toIntent
 * and fromIntent starts without an icon and loads it again when asked. Instances sort by name,
 * ignoring case.
 */
package com.renberen.alarmclock.model;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.util.ObjectsCompat;

import app.alarm.AppIconLoadTask;

public class AppInfo implements Parcelable, Comparable<AppInfo> {
    private String packageName;
    private String appName;
    private ApplicationInfo applicationInfo;
    private Drawable icon;
    /**
     * Non-null while a load is pending or after one succeeded. It is reset to null only when a
     * load yields no drawable, which lets the next loadIconInto try again.
     */
    private AsyncTask iconLoadTask;

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel source) {
            return new AppInfo(source);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    public AppInfo(String packageName) {
        this.packageName = packageName;
    }

    protected AppInfo(Parcel in) {
        packageName = in.readString();
        appName = in.readString();
        applicationInfo = in.readParcelable(ApplicationInfo.class.getClassLoader());
    }

    public static Intent toIntent(AppInfo app) {
        return new Intent().putExtra("extra_app_info", app);
    }

    public static AppInfo fromIntent(Intent intent) {
        return intent.getParcelableExtra("extra_app_info");
    }

    /**
     * Callback from AppIconLoadTask. A null result clears the task so a retry is possible; a
     * non-null result is cached, and later loadIconInto calls set it directly.
     */
    private void applyIcon(Drawable drawable) {
        if (drawable == null) {
            iconLoadTask = null;
        } else {
            icon = drawable;
        }
    }

    @Override
    public int compareTo(@NonNull AppInfo o) {
        // Requires appName to be set on this instance; "Clock" and "clock" compare equal.
        return appName.compareToIgnoreCase(o.appName);
    }

    /**
     * Includes the cached icon, so once an instance's icon has loaded, it no longer equals an
     * otherwise identical instance without one.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        AppInfo appInfo = (AppInfo) other;
        return ObjectsCompat.equals(packageName, appInfo.packageName) &&
                ObjectsCompat.equals(appName, appInfo.appName) &&
                ObjectsCompat.equals(applicationInfo, appInfo.applicationInfo) &&
                ObjectsCompat.equals(icon, appInfo.icon);
    }

    public String getAppName() {
        return appName;
    }

    @Override
    public int hashCode() {
        return ObjectsCompat.hash(packageName, appName, applicationInfo, icon);
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * While a load is pending, a further call returns at once and leaves its view unchanged. Only
     * the view from the call that started the task goes to AppIconLoadTask. THREAD_POOL_EXECUTOR
     * lets several icons load in parallel instead of queuing on AsyncTask's serial default.
     */
    public void loadIconInto(@NonNull ImageView imageView) {
        if (icon != null) {
            imageView.setImageDrawable(icon);
        } else {
            // skip already running task
            if (iconLoadTask != null) {
                return;
            }

            iconLoadTask = new AppIconLoadTask(imageView, this::applyIcon)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, applicationInfo);
        }
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setApplicationInfo(ApplicationInfo applicationInfo) {
        this.applicationInfo = applicationInfo;
    }

    @NonNull
    @Override
    public String toString() {
        return "AppInfo{" +
                "packageName='" + packageName + '\'' +
                ", appName='" + appName + '\'' +
                ", applicationInfo=" + applicationInfo +
                ", appIcon=" + icon +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Leaves out the icon and task, matching the Parcel constructor's three reads.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeParcelable(applicationInfo, flags);
    }
}
