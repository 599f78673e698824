// Stand-in for support-v13 FragmentCompat: runtime permissions for platform android.app.Fragment.
package android.support.v13.app;

import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public class FragmentCompat {

    /** Gets the results on devices before API 23, where the platform Fragment has no such callback. */
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    private FragmentCompat() {
    }

    /**
     * API 23+: the platform fragment asks and later gets onRequestPermissionsResult. Before that,
     * install-time permissions are already decided, so a fragment implementing
     * OnRequestPermissionsResultCallback gets the current grants on the next main-loop turn.
     */
    public static void requestPermissions(final Fragment fragment, final String[] permissions,
                                          final int requestCode) {
        if (Build.VERSION.SDK_INT >= 23) {
            fragment.requestPermissions(permissions, requestCode);
        } else if (fragment instanceof OnRequestPermissionsResultCallback) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    int[] grantResults = new int[permissions.length];
                    Activity activity = fragment.getActivity();
                    for (int i = 0; i < permissions.length; i++) {
                        grantResults[i] = activity != null
                                && activity.getPackageManager().checkPermission(permissions[i],
                                activity.getPackageName()) == PackageManager.PERMISSION_GRANTED
                                ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
                    }
                    ((OnRequestPermissionsResultCallback) fragment)
                            .onRequestPermissionsResult(requestCode, permissions, grantResults);
                }
            });
        }
    }

    /** Always false before API 23, where there is no rationale to show. */
    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String permission) {
        if (Build.VERSION.SDK_INT >= 23) {
            return fragment.shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }
}
