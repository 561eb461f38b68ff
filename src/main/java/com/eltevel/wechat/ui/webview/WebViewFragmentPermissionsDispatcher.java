/*
 * Guards WebViewFragment actions behind Android runtime permissions using the
 * PermissionsDispatcher helper library. Each WithPermissionCheck method runs its action at once
 * when every permission in its group is already held; otherwise it asks the fragment to request
 * them under a per-action request code. The fragment's permission-result callback must be
 * forwarded to onRequestPermissionsResult, which matches the code and either reruns the action or
 * reports a permanent denial. Actions that take an argument park it in a static pending request,
 * so the value survives until the result arrives.
 */
package com.eltevel.wechat.ui.webview;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class WebViewFragmentPermissionsDispatcher {
  /**
   * Each action has its own request code (18 to 24), so onRequestPermissionsResult can tell which
   * action a result belongs to; the codes must stay distinct.
   */
  private static final int REQUEST_ADDSCHEDULEEVENT = 18;

  private static final int REQUEST_CALLPHONE = 19;

  private static final int REQUEST_ENABLERECORDBUTTON = 20;

  private static final int REQUEST_SCANQRCODE = 21;

  private static final int REQUEST_SELECTIMAGEFROMCAMERA = 22;

  private static final int REQUEST_SELECTIMAGEFROMLOCAL = 23;

  private static final int REQUEST_STARTLOCATION = 24;

  /**
   * A group counts as held only when all of its permissions are granted. For example, a camera
   * pick needs both CAMERA and WRITE_EXTERNAL_STORAGE.
   */
  private static final String[] PERMISSION_ADDSCHEDULEEVENT = new String[] {"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"};

  private static final String[] PERMISSION_CALLPHONE = new String[] {"android.permission.CALL_PHONE"};

  private static final String[] PERMISSION_ENABLERECORDBUTTON = new String[] {"android.permission.RECORD_AUDIO"};

  private static final String[] PERMISSION_SCANQRCODE = new String[] {"android.permission.CAMERA"};

  private static final String[] PERMISSION_SELECTIMAGEFROMCAMERA = new String[] {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final String[] PERMISSION_SELECTIMAGEFROMLOCAL = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final String[] PERMISSION_STARTLOCATION = new String[] {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION"};

  /**
   * Holds the pending call for each action that carries an argument, one slot per action, shared
   * by all fragment instances. A second call before the result arrives replaces the first.
   */
  private static GrantableRequest PENDING_ADDSCHEDULEEVENT;

  private static GrantableRequest PENDING_CALLPHONE;

  private static GrantableRequest PENDING_SCANQRCODE;

  private WebViewFragmentPermissionsDispatcher() {
  }

  /**
   * Actions without arguments store no pending state; on a grant the result handler simply calls
   * the fragment method again.
   */
  static void selectImageFromLocalWithPermissionCheck(WebViewFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SELECTIMAGEFROMLOCAL)) {
      target.selectImageFromLocal();
    } else {
      target.requestPermissions(PERMISSION_SELECTIMAGEFROMLOCAL, REQUEST_SELECTIMAGEFROMLOCAL);
    }
  }

  static void selectImageFromCameraWithPermissionCheck(WebViewFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SELECTIMAGEFROMCAMERA)) {
      target.selectImageFromCamera();
    } else {
      target.requestPermissions(PERMISSION_SELECTIMAGEFROMCAMERA, REQUEST_SELECTIMAGEFROMCAMERA);
    }
  }

  /**
   * Example: scanQRCodeWithPermissionCheck(target, true) without CAMERA stores true in
   * PENDING_SCANQRCODE and requests code 21. When the grant arrives, the handler runs
   * target.scanQRCode(true).
   */
  static void scanQRCodeWithPermissionCheck(WebViewFragment target, Boolean getUrl) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_SCANQRCODE)) {
      target.scanQRCode(getUrl);
    } else {
      // The request must be stored before requestPermissions is called, so the argument is there
      // when the result callback fires.
      PENDING_SCANQRCODE = new WebViewFragmentScanQRCodePermissionRequest(target, getUrl);
      target.requestPermissions(PERMISSION_SCANQRCODE, REQUEST_SCANQRCODE);
    }
  }

  static void startLocationWithPermissionCheck(WebViewFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_STARTLOCATION)) {
      target.startLocation();
    } else {
      target.requestPermissions(PERMISSION_STARTLOCATION, REQUEST_STARTLOCATION);
    }
  }

  static void callPhoneWithPermissionCheck(WebViewFragment target, String phoneStr) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_CALLPHONE)) {
      target.callPhone(phoneStr);
    } else {
      PENDING_CALLPHONE = new WebViewFragmentCallPhonePermissionRequest(target, phoneStr);
      target.requestPermissions(PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
    }
  }

  static void enableRecordButtonWithPermissionCheck(WebViewFragment target) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ENABLERECORDBUTTON)) {
      target.enableRecordButton();
    } else {
      target.requestPermissions(PERMISSION_ENABLERECORDBUTTON, REQUEST_ENABLERECORDBUTTON);
    }
  }

  static void addScheduleEventWithPermissionCheck(WebViewFragment target, Object data) {
    if (PermissionUtils.hasSelfPermissions(target.getActivity(), PERMISSION_ADDSCHEDULEEVENT)) {
      target.addScheduleEvent(data);
    } else {
      PENDING_ADDSCHEDULEEVENT = new WebViewFragmentAddScheduleEventPermissionRequest(target, data);
      target.requestPermissions(PERMISSION_ADDSCHEDULEEVENT, REQUEST_ADDSCHEDULEEVENT);
    }
  }

  /**
   * Routes a permission result by request code; unknown codes fall to default and are ignored. The
   * permissions array is not passed in, so each case re-checks its own constant group.
   */
  static void onRequestPermissionsResult(WebViewFragment target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_ADDSCHEDULEEVENT:
      // verifyPermissions is true only when every entry in grantResults reports granted.
      if (PermissionUtils.verifyPermissions(grantResults)) {
        // The null check covers a result that arrives after the pending slot was already cleared
        // by an earlier result for the same code.
        if (PENDING_ADDSCHEDULEEVENT != null) {
          PENDING_ADDSCHEDULEEVENT.grant();
        }
      }
      // The slot is cleared on grant and on denial alike, so a stale argument is never replayed by
      // a later result.
      PENDING_ADDSCHEDULEEVENT = null;
      break;
      case REQUEST_CALLPHONE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if (PENDING_CALLPHONE != null) {
          PENDING_CALLPHONE.grant();
        }
      }
      else {
        // Never Ask Again
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLPHONE)) {
          target.callPhonePermissionNeverAsk();
        }
      }
      PENDING_CALLPHONE = null;
      break;
      // Without pending state, a grant calls enableRecordButton directly, with no argument to
      // restore.
      case REQUEST_ENABLERECORDBUTTON:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.enableRecordButton();
      }
      else {
        // Never Ask Again
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ENABLERECORDBUTTON)) {
          target.recordAudioPermissionNeverAsk();
        }
      }
      break;
      case REQUEST_SCANQRCODE:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        if (PENDING_SCANQRCODE != null) {
          PENDING_SCANQRCODE.grant();
        }
      }
      else {
        // Never Ask Again
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SCANQRCODE)) {
          target.scanCameraPermissionNeverAsk();
        }
      }
      PENDING_SCANQRCODE = null;
      break;
      case REQUEST_SELECTIMAGEFROMCAMERA:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.selectImageFromCamera();
      }
      else {
        // Never Ask Again
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SELECTIMAGEFROMCAMERA)) {
          target.cameraPermissionNeverAsk();
        }
      }
      break;
      case REQUEST_SELECTIMAGEFROMLOCAL:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.selectImageFromLocal();
      }
      else {
        // Never Ask Again
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SELECTIMAGEFROMLOCAL)) {
          target.storagePermissionNeverAsk();
        }
      }
      break;
      case REQUEST_STARTLOCATION:
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.startLocation();
      }
      else {
        // Never Ask Again
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_STARTLOCATION)) {
          target.locationPermissionNeverAsk();
        }
      }
      break;
      default:
      break;
    }
  }

  /**
   * Carries the schedule data for a calendar request. It holds only a weak reference to the
   * fragment, so a pending request does not keep the fragment alive.
   */
  private static final class WebViewFragmentAddScheduleEventPermissionRequest implements GrantableRequest {
    private final WeakReference<WebViewFragment> weakTarget;

    private final Object data;

    private WebViewFragmentAddScheduleEventPermissionRequest(WebViewFragment target, Object data) {
      this.weakTarget = new WeakReference<>(target);
      this.data = data;
    }

    /**
     * Issues the calendar permission request again for the same fragment; it does nothing if the
     * fragment has been collected.
     */
    @Override
    public void proceed() {
      WebViewFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_ADDSCHEDULEEVENT, REQUEST_ADDSCHEDULEEVENT);
    }

    /**
     * Does nothing, so a cancelled request leaves the pending slot as it is until the next result
     * clears it.
     */
    @Override
    public void cancel() {
    }

    /**
     * Runs addScheduleEvent with the saved data. If the fragment is already gone, the call is
     * skipped silently.
     */
    @Override
    public void grant() {
      WebViewFragment target = weakTarget.get();
      if (target == null) return;
      target.addScheduleEvent(data);
    }
  }

  /**
   * Stores the number to dial until the CALL_PHONE result arrives. Its proceed and grant methods
   * follow the same weak-reference pattern as the calendar request.
   */
  private static final class WebViewFragmentCallPhonePermissionRequest implements GrantableRequest {
    private final WeakReference<WebViewFragment> weakTarget;

    private final String phoneStr;

    private WebViewFragmentCallPhonePermissionRequest(WebViewFragment target, String phoneStr) {
      this.weakTarget = new WeakReference<>(target);
      this.phoneStr = phoneStr;
    }

    @Override
    public void proceed() {
      WebViewFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
    }

    @Override
    public void cancel() {
    }

    @Override
    public void grant() {
      WebViewFragment target = weakTarget.get();
      if (target == null) return;
      target.callPhone(phoneStr);
    }
  }

  /**
   * Keeps the boxed Boolean as given, so a null getUrl reaches scanQRCode unchanged.
   */
  private static final class WebViewFragmentScanQRCodePermissionRequest implements GrantableRequest {
    private final WeakReference<WebViewFragment> weakTarget;

    private final Boolean getUrl;

    private WebViewFragmentScanQRCodePermissionRequest(WebViewFragment target, Boolean getUrl) {
      this.weakTarget = new WeakReference<>(target);
      this.getUrl = getUrl;
    }

    @Override
    public void proceed() {
      WebViewFragment target = weakTarget.get();
      if (target == null) return;
      target.requestPermissions(PERMISSION_SCANQRCODE, REQUEST_SCANQRCODE);
    }

    @Override
    public void cancel() {
    }

    /**
     * Replays scanQRCode with the saved flag, provided the fragment is still reachable.
     */
    @Override
    public void grant() {
      WebViewFragment target = weakTarget.get();
      if (target == null) return;
      target.scanQRCode(getUrl);
    }
  }
}
