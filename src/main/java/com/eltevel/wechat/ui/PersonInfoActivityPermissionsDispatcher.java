/*
 * Places a phone call only when the CALL_PHONE permission is held. If it is not held, the number
 * is kept in a pending request and the permission is requested. callPhoneWithPermissionCheck
 * either calls target.callPhone at once or stores the request and asks the system. The activity
 * must pass its permission result to onRequestPermissionsResult, which grants the stored request.
 * A single static slot holds at most one pending request, and it is emptied after every result for
 * this request code.
 */
package com.eltevel.wechat.ui;

import android.Manifest;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class PersonInfoActivityPermissionsDispatcher {

  private final static int REQUEST_CALLPHONE = 13;

  private static final String[] PERMISSION_CALLPHONE = new String[] {
      Manifest.permission.CALL_PHONE
  };

  private PersonInfoActivityPermissionsDispatcher() {
  }

  static void callPhoneWithPermissionCheck(PersonInfoActivity target, String phoneStr) {

    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLPHONE)) {
      target.callPhone(phoneStr);
    } else {

      // Replacing any earlier pending request means only the most recent number is dialled once
      // the permission arrives.
      PENDING_CALLPHONE = new PersonInfoActivityCallPhonePermissionRequest(target, phoneStr);

      ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
    }
  }

  static void onRequestPermissionsResult(PersonInfoActivity target, int requestCode, int[] grantResults){

    switch (requestCode) {

      case REQUEST_CALLPHONE:

        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_CALLPHONE != null) {
            PENDING_CALLPHONE.grant();
          }
        } else {
          // A denial that still allows a rationale does nothing here, so the user can be asked
          // again later.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLPHONE)) {//点击了不再提醒
            target.callPhonePermissionNeverAsk();
          }
        }

        // Cleared whether the permission was granted or denied, so a later result cannot replay an
        // old number.
        PENDING_CALLPHONE = null;
        break;
    }
  }

  private static GrantableRequest PENDING_CALLPHONE;

  private static final class PersonInfoActivityCallPhonePermissionRequest implements GrantableRequest {

    /**
     * Held weakly so a pending request does not keep a finished activity alive; grant and proceed
     * return early once it is gone.
     */
    private final WeakReference<PersonInfoActivity> weakTarget;
    private final String phoneStr;

    private PersonInfoActivityCallPhonePermissionRequest(PersonInfoActivity target, String phoneStr) {
      this.weakTarget = new WeakReference<>(target);
      this.phoneStr = phoneStr;
    }

    @Override
    public void proceed() {
      PersonInfoActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
    }

    @Override
    public void grant() {
      PersonInfoActivity target = weakTarget.get();
      if (target == null) return;
      target.callPhone(phoneStr);
    }

    @Override
    public void cancel() {

    }
  }
}
