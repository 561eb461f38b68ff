/*
 * Guards AppInfoActivity's phone call behind the CALL_PHONE runtime permission.
 * callPhoneWithPermissionCheck either calls straight away or stores a pending request holding the
 * number and then asks the system. The activity forwards onRequestPermissionsResult here, which
 * runs the pending call when the permission is granted. On a denial with no rationale to show, it
 * opens the never-ask dialog instead. PENDING_CALLPHONE is shared static state holding at most one
 * request, and it is cleared after each result.
 */
package com.eltevel.wechat.ui.work.appinfo;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class AppInfoActivityPermissionsDispatcher {
  private static final int REQUEST_CALLPHONE = 1;

  private static final String[] PERMISSION_CALLPHONE = new String[] {"android.permission.CALL_PHONE"};

  /**
   * A new check replaces any earlier pending request, so only the latest number is called.
   */
  private static GrantableRequest PENDING_CALLPHONE;

  private AppInfoActivityPermissionsDispatcher() {
  }

  static void callPhoneWithPermissionCheck(AppInfoActivity target, String path) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLPHONE)) {
      target.callPhone(path);
    } else {
      PENDING_CALLPHONE = new AppInfoActivityCallPhonePermissionRequest(target, path);
      ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
    }
  }

  static void onRequestPermissionsResult(AppInfoActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CALLPHONE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
      if (PENDING_CALLPHONE != null) {
      PENDING_CALLPHONE.grant();
      }
      } else {
      // A false rationale right after a denial is treated as the user having chosen never to be
      // asked again.
      if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLPHONE)) {
      target.callPhonePermissionNeverAsk();
      }
      }
      PENDING_CALLPHONE = null;
      break;
      default:
      break;
    }
  }

  private static final class AppInfoActivityCallPhonePermissionRequest implements GrantableRequest {
    /**
     * Held weakly so a request kept in a static field does not keep a finished activity alive.
     * Both grant and proceed do nothing once the activity is gone.
     */
    private final WeakReference<AppInfoActivity> weakTarget;

    private final String phoneStr;

    private AppInfoActivityCallPhonePermissionRequest(AppInfoActivity target, String phoneStr) {
      this.weakTarget = new WeakReference<>(target);
      this.phoneStr = phoneStr;
    }

    @Override
    public void proceed() {
      AppInfoActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void grant() {
      AppInfoActivity target = weakTarget.get();
      if (target == null) return;
      target.callPhone(this.phoneStr);
    }
  }
}
