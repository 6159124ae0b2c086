/*
 * Loads one app's icon in the background and shows it in an ImageView held by a weak reference, so
 * a pending task does not keep the view alive. doInBackground reads the icon through the view's
 * own PackageManager. onPostExecute calls the callback before setting the drawable, and still
 * calls the callback when the view is gone.
 */
package app.alarm;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;

/**
 * <p>
 * 应用程序图标加载任务
 * </p>
 */
public class AppIconLoadTask extends AsyncTask<ApplicationInfo, Void, Drawable> {

    public interface IconCallback {
        /**
         * 任务结束后调用
         *
         * @param icon 图标
         */
        void onIconLoaded(Drawable icon);
    }

    private final WeakReference<ImageView> mImageViewRef;
    private final IconCallback mCallback;

    public AppIconLoadTask(@NonNull ImageView imageView, IconCallback callback) {
        mImageViewRef = new WeakReference<>(imageView);
        mCallback = callback;
    }

    @Override
    protected Drawable doInBackground(ApplicationInfo... params) {
        ImageView imageView = mImageViewRef.get();
        // If the view was already collected or no ApplicationInfo was given, null is returned and
        // passed to the callback and the view.
        if (imageView != null && params[0] != null) {
            PackageManager packageManager = imageView.getContext().getPackageManager();
            return packageManager.getApplicationIcon(params[0]);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Drawable drawable) {
        ImageView imageView = mImageViewRef.get();
        if (imageView != null) {
            if (mCallback != null) {
                mCallback.onIconLoaded(drawable);
            }
            imageView.setImageDrawable(drawable);
        } else if (mCallback != null) {
            mCallback.onIconLoaded(drawable);
        }
    }

}
