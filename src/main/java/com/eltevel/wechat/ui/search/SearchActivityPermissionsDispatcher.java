/*
 * Guards voice search behind the `RECORD_AUDIO` permission. `startSearchWithPermissionCheck` calls
 * `SearchActivity.startSearch` directly when the permission is held, and otherwise requests it
 * under `REQUEST_STARTSEARCH`. The activity forwards its permission result here. The search then
 * starts if permission was granted, or the settings dialog opens when the user has said not to be
 * asked again.
 */
package com.eltevel.wechat.ui.search;

import android.Manifest;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class SearchActivityPermissionsDispatcher {
  /**
   * Must differ from any other request code the activity uses, because
   * `onRequestPermissionsResult` matches results by this code alone.
   */
  private static final int REQUEST_STARTSEARCH = 14;

  private static final String[] PERMISSION_STARTSEARCH = new String[]{Manifest.permission.RECORD_AUDIO};

  private SearchActivityPermissionsDispatcher() {
  }

  static void startSearchWithPermissionCheck(@NonNull SearchActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_STARTSEARCH)) {
      target.startSearch();
    } else {
      ActivityCompat.requestPermissions(target, PERMISSION_STARTSEARCH, REQUEST_STARTSEARCH);
    }
  }

  static void onRequestPermissionsResult(@NonNull SearchActivity target, int requestCode, @NonNull int[] grantResults) {
    switch (requestCode) {
      case REQUEST_STARTSEARCH:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.startSearch();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTSEARCH))  {
          target.recordAudioPermissionNeverAsk();
        } 
        break;
      default:
        break;
    }
  }
}
