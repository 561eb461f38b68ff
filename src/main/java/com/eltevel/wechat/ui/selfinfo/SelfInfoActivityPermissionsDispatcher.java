/*
 * Puts the camera action behind a runtime check for camera and both storage permissions. If all
 * are held it calls selectImageFromCamera at once; otherwise it requests them under code 16, and
 * the activity forwards the answer back here.
 */
package com.eltevel.wechat.ui.selfinfo;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SelfInfoActivityPermissionsDispatcher {
  private static final int REQUEST_SELECTIMAGEFROMCAMERA = 16;

  private static final String[] PERMISSION_SELECTIMAGEFROMCAMERA = new String[] {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

  private SelfInfoActivityPermissionsDispatcher() {
  }

  static void selectImageFromCameraWithPermissionCheck(SelfInfoActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SELECTIMAGEFROMCAMERA)) {
      target.selectImageFromCamera();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SELECTIMAGEFROMCAMERA, REQUEST_SELECTIMAGEFROMCAMERA);
    }
  }

  static void onRequestPermissionsResult(SelfInfoActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SELECTIMAGEFROMCAMERA:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.selectImageFromCamera();
      } else {
        // With no rationale to show, as after never ask again, the settings dialog appears; any
        // other denial does nothing.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SELECTIMAGEFROMCAMERA)) {
          target.cameraPermissionNeverAsk();
        }
      }
      break;
    }
  }
}
