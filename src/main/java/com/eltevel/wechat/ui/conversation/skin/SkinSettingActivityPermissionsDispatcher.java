/*
 * Runs selectImageFromCamera only when the camera permission and both storage permissions are
 * granted, asking for them under request code 17 if needed. When the answer comes back and all are
 * granted, the camera starts. A denial with no rationale to show leads to the never-ask dialog,
 * and other denials or request codes do nothing.
 */
package com.eltevel.wechat.ui.conversation.skin;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SkinSettingActivityPermissionsDispatcher {
  private static final int REQUEST_SELECTIMAGEFROMCAMERA = 17;

  private static final String[] PERMISSION_SELECTIMAGEFROMCAMERA = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

  private SkinSettingActivityPermissionsDispatcher() {
  }

  static void selectImageFromCameraWithPermissionCheck(SkinSettingActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SELECTIMAGEFROMCAMERA)) {
      target.selectImageFromCamera();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SELECTIMAGEFROMCAMERA, REQUEST_SELECTIMAGEFROMCAMERA);
    }
  }

  static void onRequestPermissionsResult(SkinSettingActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SELECTIMAGEFROMCAMERA:
      // verifyPermissions requires every result to be granted, so a single denial fails the check.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.selectImageFromCamera();
      } else {
        // After a denial, a false rationale result means the system will not ask again, so the
        // user is pointed to the settings page instead.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SELECTIMAGEFROMCAMERA)) {
          target.cameraPermissionNeverAsk();
        }
      }
      break;
      default:
      break;
    }
  }
}
