/*
 * Places a phone call only once the CALL_PHONE permission is held. callPhoneWithPermissionCheck
 * either calls the activity at once or stores a pending request and asks the system.
 * onRequestPermissionsResult, which the activity must forward its results to, then completes or
 * drops that request. The pending request is static state shared by both methods, and it is
 * cleared after each result for request code 7.
 */
package com.eltevel.wechat.ui.collection;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class CollectionListActivityPermissionsDispatcher {

  private static final int REQUEST_CALLPHONE = 7;

  private static final String[] PERMISSION_CALLPHONE = {"android.permission.CALL_PHONE"};

  /**
   * Holds the call that is waiting for the user's answer. Only one is kept, so a second check made
   * before a result arrives replaces the first number.
   */
  private static GrantableRequest PENDING_CALLPHONE;

  private CollectionListActivityPermissionsDispatcher() {}

  static void callPhoneWithPermissionCheck(com.eltevel.wechat.ui.collection.CollectionListActivity target,
      String phoneStr) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLPHONE)) {
      target.callPhone(phoneStr);
    } else {
      PENDING_CALLPHONE = new CollectionListActivityCallPhonePermissionRequest(target, phoneStr);
      ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
    }
  }

  static void onRequestPermissionsResult(com.eltevel.wechat.ui.collection.CollectionListActivity target,
      int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CALLPHONE:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_CALLPHONE != null) {
            PENDING_CALLPHONE.grant();
          }
        } else {
          // A denial with no rationale to show is taken as the user choosing never to be asked
          // again. A plain denial does nothing further.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLPHONE)) {
            target.callPhonePermissionNeverAsk();
          }
        }
        // Cleared on both grant and denial, so a later result cannot replay an old number.
        PENDING_CALLPHONE = null;
        break;
      default:
        break;
    }
  }

  private static final class CollectionListActivityCallPhonePermissionRequest implements GrantableRequest {

    /**
     * Held weakly so a pending request does not keep a finished activity alive. proceed and grant
     * do nothing once the activity has been collected.
     */
    private final WeakReference<com.eltevel.wechat.ui.collection.CollectionListActivity> weakTarget;

    private final String phoneStr;

    private CollectionListActivityCallPhonePermissionRequest(com.eltevel.wechat.ui.collection.CollectionListActivity target,
        String phoneStr) {
      this.weakTarget = new WeakReference<com.eltevel.wechat.ui.collection.CollectionListActivity>(target);
      this.phoneStr = phoneStr;
    }

    @Override
    public void proceed() {
      com.eltevel.wechat.ui.collection.CollectionListActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
    }

    @Override
    public void grant() {
      com.eltevel.wechat.ui.collection.CollectionListActivity target = weakTarget.get();
      if (target == null) return;
      target.callPhone(phoneStr);
    }

    @Override
    public void cancel() {
    }
  }
}
