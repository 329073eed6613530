package cc.dorledex.major1.callback;

import java.util.List;

/**
 * Result of BaseActivity.askPermissions: all granted, or the ones denied.
 */
public interface PermissionListener {

    void onGranted();

    void onDenied(List<String> deniedPermissions);
}
