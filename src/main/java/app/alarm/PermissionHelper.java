package app.alarm;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renberen.alarmclock.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * 权限请求辅助工具类
 * </p>
 */
public class PermissionHelper {

    public interface PermissionCallback {
        /**
         * 当权限请求结果为通过时调用
         */
        void onGranted();

        /**
         * 当权限请求结果为拒绝时调用
         */
        void onDenied();
    }

    /**
     * Both result handlers match only on these codes, so the host Activity must not reuse them.
     */
    private final static int REQUEST_CODE = 1994;
    private final static int REQUEST_CODE_DETAILS = 6794;

    /**
     * Holds the permissions passed to the latest requestPermissions that needed asking.
     * onActivityResult rechecks all of them.
     */
    private final List<String> requestedPermissions = new ArrayList<>();
    private final Activity activity;

    private String title;
    private String message;
    private boolean showNegativeButton;

    private PermissionCallback callback;

    public PermissionHelper(@NonNull Activity activity) {
        this.activity = activity;
    }

    private void openAppSettings(DialogInterface dialog, int which) {
        // The "package:" URI opens this app's details screen.
        Uri uri = Uri.parse("package:" + activity.getPackageName());
        Intent detailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
        activity.startActivityForResult(detailsIntent, REQUEST_CODE_DETAILS);
    }

    private void onDialogCancelled(DialogInterface dialog) {
        callback.onDenied();
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        // cancel(), not dismiss(), so the cancel listener runs and onDenied fires.
        dialog.cancel();
    }

    /**
     * <p>
     * 在 {@code Activity} 调用 {@link Activity#onActivityResult(int, int, Intent)} 时，
     * 按顺序向上传递
     * </p>
     *
     * @param requestCode 请求代码。见{@link Activity#onActivityResult(int, int, Intent)}
     * @return 如本帮助类处理则返回 {@code true}
     */
    public boolean onActivityResult(int requestCode) {
        // No callback means requestPermissions never ran; returning false leaves the code to the
        // Activity.
        if (callback == null) {
            return false;
        }
        // The result code is ignored and grants are rechecked, because the user may have changed
        // them in settings.
        if (requestCode == REQUEST_CODE_DETAILS) {
            List<String> deniedList = new ArrayList<>();
            for (String permission : requestedPermissions) {
                int grantResult = ContextCompat.checkSelfPermission(activity, permission);
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    deniedList.add(permission);
                }
            }
            if (deniedList.isEmpty()) {
                callback.onGranted();
            } else {
                // Asks again for what is still denied, so onRequestPermissionsResult can show the
                // dialog again.
                ActivityCompat.requestPermissions(
                        activity, deniedList.toArray(new String[0]), REQUEST_CODE);
            }
            return true;
        }
        return false;
    }

    /**
     * <p>
     * 在 {@code Activity} 调用
     * {@link Activity#onRequestPermissionsResult(int, String[], int[])} 时，
     * 按顺序向上传递
     * </p>
     * 注意：若权限请求结果为通过，则会回调 {@link PermissionCallback#onGranted()}。<br>
     * 若权限请求结果为拒绝，则会弹出提示并引导用户自行允许。<br>
     * <ul>
     * <li>
     * 若用户点击“确定”，则会前往应用程序信息页，并在处理结束后回调
     * {@link #onActivityResult(int)}
     * </li>
     * <li>
     * 若用户取消或使用返回键，则会直接回调 {@link PermissionCallback#onDenied()}
     * </li>
     * </ul>
     *
     * @param requestCode  请求代码。见
     *                     {@link Activity#onRequestPermissionsResult(int, String[], int[])}
     * @param permissions  权限列表。见
     *                     {@link Activity#onRequestPermissionsResult(int, String[], int[])}
     * @param grantResults 权限授予结果列表。见
     *                     {@link Activity#onRequestPermissionsResult(int, String[], int[])}
     * @return 如本帮助类处理则返回 {@code true}
     */
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                              @NonNull int[] grantResults) {
        if (callback == null) {
            return false;
        }
        if (requestCode == REQUEST_CODE) {
            List<String> deniedList = new ArrayList<>();
            for (int i = 0; i < permissions.length; i++) {
                // permissions and grantResults are parallel.
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    deniedList.add(permissions[i]);
                }
            }
            if (permissions.length == 0) {
                // An interrupted request arrives with empty arrays and counts as a cancellation.
                callback.onDenied();
            } else if (deniedList.isEmpty()) {
                callback.onGranted();
            } else {
                // The dialog cannot be cancelled by Back or an outside touch. Without the negative
                // button, the only way out is settings; with it, cancelling leads to onDenied.
                AlertDialog.Builder builder = new MaterialAlertDialogBuilder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok,
                                (dialog, which) -> openAppSettings(dialog, which))
                        .setCancelable(false)
                        .setOnCancelListener(dialog -> onDialogCancelled(dialog));
                if (showNegativeButton) {
                    builder.setNegativeButton(R.string.cancel,
                            (dialog, which) -> dismissDialog(dialog, which));
                }
                builder.show();
            }
            return true;
        }

        return false;
    }

    /**
     * <p>
     * 请求权限，若全部权限都已授予则直接回调 {@link PermissionCallback#onGranted()}
     * </p>
     *
     * @param callback    回调方法
     * @param permissions 需要请求的权限列表
     */
    public void requestPermissions(PermissionCallback callback, String... permissions) {
        // A null callback is replaced by a no-op, so later calls need no null check.
        if (callback == null) {
            this.callback = new PermissionCallback() {
                @Override
                public void onGranted() {
                }

                @Override
                public void onDenied() {
                }
            };
        } else {
            this.callback = callback;
        }
        List<String> deniedList = new ArrayList<>();
        for (String permission : permissions) {
            int grantResult = ContextCompat.checkSelfPermission(activity, permission);
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                deniedList.add(permission);
            }
        }
        // When everything is already granted, no system request is made and requestedPermissions
        // is left unchanged.
        if (deniedList.isEmpty()) {
            this.callback.onGranted();
            return;
        }
        // Records every permission of this request, not just the denied ones, so the settings
        // recheck covers them all. An earlier request's permissions are dropped.
        requestedPermissions.clear();
        Collections.addAll(requestedPermissions, permissions);
        ActivityCompat.requestPermissions(activity, deniedList.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * 设置是否显示弹出框的取消按钮
     *
     * @param showNegativeButton true 显示取消按钮，false 不显示（默认）
     */
    public void setShowNegativeButton(boolean showNegativeButton) {
        this.showNegativeButton = showNegativeButton;
    }

    /**
     * 设置弹出框的内容
     *
     * @param messageRes 弹出框的内容
     */
    public void setMessageRes(@StringRes int messageRes) {
        setMessage(activity.getString(messageRes));
    }

    /**
     * 设置弹出框的内容
     *
     * @param message 弹出框的内容
     */
    public void setMessage(String message) {
        this.message = message;
    }

}
