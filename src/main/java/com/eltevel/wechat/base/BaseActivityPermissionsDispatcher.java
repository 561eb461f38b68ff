/*
 * Checks the camera permission before a QR scan and routes the answer back to BaseActivity.
 * scanQRCodeWithPermissionCheck either scans at once or asks the system;
 * BaseActivity.onRequestPermissionsResult then passes the result to onRequestPermissionsResult
 * here, which matches it by request code.
 */
package com.eltevel.wechat.base;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class BaseActivityPermissionsDispatcher {
  /**
   * Must match the code used in requestPermissions so the result reaches the scan case.
   */
  private static final int REQUEST_SCANQRCODE = 2;

  private static final String[] PERMISSION_SCANQRCODE = new String[] {android.Manifest.permission.CAMERA};


  private BaseActivityPermissionsDispatcher() {
  }

  static void scanQRCodeWithPermissionCheck(BaseActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SCANQRCODE)) {
      target.scanQRCode();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_SCANQRCODE, REQUEST_SCANQRCODE);
    }
  }

  static void onRequestPermissionsResult(BaseActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SCANQRCODE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.scanQRCode();
        } else {
          // Shows the settings dialog only when the system would not show a rationale, for example
          // after the user chose not to be asked again.
          if(!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCANQRCODE)) {
              target.cameraPermissionNeverAsk();
          }
        }
        break;
      default:
        break;
    }
  }
}
