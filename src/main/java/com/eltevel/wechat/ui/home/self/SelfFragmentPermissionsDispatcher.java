/*
 * Gates SelfFragment's QR scan behind the camera permission. scanQRCodeWithPermissionCheck runs
 * the scan at once when the permission is held, or else asks for it under request code 15.
 * onRequestPermissionsResult is fed from the fragment's own callback and scans on grant, or shows
 * the settings dialog when the denial can no longer be prompted for.
 */
package com.eltevel.wechat.ui.home.self;

import permissions.dispatcher.PermissionUtils;

final class SelfFragmentPermissionsDispatcher {
  private static final int REQUEST_SCANQRCODE = 15;

  private static final String[] PERMISSION_SCANQRCODE = new String[] {"android.permission.CAMERA"};

  private SelfFragmentPermissionsDispatcher() {
  }

  static void scanQRCodeWithPermissionCheck(SelfFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SCANQRCODE)) {
      target.scanQRCode();
    } else {
      target.requestPermissions(PERMISSION_SCANQRCODE, REQUEST_SCANQRCODE);
    }
  }

  static void onRequestPermissionsResult(SelfFragment target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SCANQRCODE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.scanQRCode();
      } else {
        // A denial for which the rationale can still be shown does nothing here, so the user can
        // simply tap scan again.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCANQRCODE)) {
          target.cameraPermissionNeverAsk();
        }
      }
      break;
      default:
      break;
    }
  }
}
