/*
 * Builds, in the background, a list of the apps that have a launcher activity, leaving out this
 * app. doInBackground queries launcher activities and drops those of this package. It then looks
 * up each remaining package's ApplicationInfo and label to fill an AppInfo, and onPostExecute
 * hands the list to the callback. Both loops stop early once the task is cancelled, so a cancelled
 * run returns only what was built so far.
 */
package app.alarm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.renberen.alarmclock.model.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 应用程序列表加载任务
 * </p>
 */
public class InstalledAppsTask extends AsyncTask<Void, Void, List<AppInfo>> {

    public interface AppListCallback {
        /**
         * 任务结束后调用
         *
         * @param appInfoList 应用程序列表
         */
        void onAppsLoaded(List<AppInfo> appInfoList);
    }

    private final PackageManager mPackageManager;
    private final String mPackageName;
    private final AppListCallback mCallback;

    public InstalledAppsTask(@NonNull Context context, AppListCallback callback) {
        mPackageManager = context.getPackageManager();
        mPackageName = context.getPackageName();
        mCallback = callback;
    }

    @Override
    protected List<AppInfo> doInBackground(Void... params) {
        List<AppInfo> installedAppsList = new ArrayList<>();
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resInfoList = mPackageManager.queryIntentActivities(main, 0);
        // Walking backward lets remove(i) drop an entry without shifting the indexes still to
        // visit; for example, removing index 3 leaves indexes 0 to 2 in place.
        for (int i = resInfoList.size() - 1; i >= 0; i--) {
            if (isCancelled()) {
                break;
            }
            ResolveInfo info = resInfoList.get(i);
            if (mPackageName.equals(info.activityInfo.packageName)) {
                resInfoList.remove(i);
            }
        }
        // Each ResolveInfo gives its own AppInfo, so a package with several launcher activities
        // appears once per activity.
        for (ResolveInfo resolveInfo : resInfoList) {
            if (isCancelled()) {
                break;
            }
            try {
                AppInfo appInfo = new AppInfo(resolveInfo.activityInfo.packageName);
                // MATCH_UNINSTALLED_PACKAGES also lets the lookup find packages that were
                // uninstalled but still have their data kept.
                ApplicationInfo applicationInfo =
                        mPackageManager.getApplicationInfo(resolveInfo.activityInfo.packageName,
                                PackageManager.MATCH_UNINSTALLED_PACKAGES);
                appInfo.setApplicationInfo(applicationInfo);
                appInfo.setAppName(mPackageManager.getApplicationLabel(applicationInfo).toString());
                installedAppsList.add(appInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return installedAppsList;
    }

    @Override
    protected void onPostExecute(List<AppInfo> installedApps) {
        if (mCallback != null) {
            mCallback.onAppsLoaded(installedApps);
        }
    }

}
