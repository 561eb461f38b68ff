/*
 * Runs the phone-call action in HistoryWorkGroupConversationActivity only once the CALL_PHONE
 * runtime permission is held. callPhoneWithPermissionCheck either calls the activity straight away
 * or parks the call in a static pending request and asks the system for the permission. The
 * activity must forward its permission result to onRequestPermissionsResult, which runs the parked
 * call on grant and clears it on either outcome.
 */
package com.eltevel.wechat.ui.historyworkgroup;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class HistoryWorkGroupConversationActivityPermissionsDispatcher {

    /**
     * Request code that onRequestPermissionsResult matches against, so it must differ from any
     * other request code the activity uses.
     */
    private static final int REQUEST_CALLPHONE = 8;

    private static final String[] PERMISSION_CALLPHONE =
            new String[]{"android.permission.CALL_PHONE"};

    /**
     * Shared by both static methods; a second request made before the result arrives replaces the
     * first, so only the latest number is called.
     */
    private static GrantableRequest PENDING_CALLPHONE;

    private HistoryWorkGroupConversationActivityPermissionsDispatcher() {
    }

    static void callPhoneWithPermissionCheck(HistoryWorkGroupConversationActivity target,
                                             String entity) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLPHONE)) {
            target.callPhone(entity);
        } else {
            PENDING_CALLPHONE = new HistoryWorkGroupConversationActivityCallPhonePermissionRequest(
                    target, entity);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
        }
    }

    static void onRequestPermissionsResult(HistoryWorkGroupConversationActivity target,
                                           int requestCode, int[] grantResults) {
        switch (requestCode) {

            case REQUEST_CALLPHONE:
                // Every result must be granted; on denial the never-ask callback fires only when
                // the system would no longer show a rationale, which is the case once the user has
                // chosen not to be asked again.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    if (PENDING_CALLPHONE != null) {
                        PENDING_CALLPHONE.grant();
                    }
                } else {
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target,
                            PERMISSION_CALLPHONE)) {
                        target.callPhonePermissionNeverAsk();
                    }
                }
                PENDING_CALLPHONE = null;
                break;
            default:
                break;
        }
    }

    private static final class HistoryWorkGroupConversationActivityCallPhonePermissionRequest implements GrantableRequest {

        /**
         * Held weakly so a parked request does not keep a finished activity alive; grant and
         * proceed do nothing once it has been collected.
         */
        private final WeakReference<HistoryWorkGroupConversationActivity> weakTarget;

        private final String phoneStr;

        private HistoryWorkGroupConversationActivityCallPhonePermissionRequest(HistoryWorkGroupConversationActivity target,
                                                                               String entity) {
            this.weakTarget = new WeakReference<>(target);
            this.phoneStr = entity;
        }

        @Override
        public void proceed() {
            HistoryWorkGroupConversationActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
        }

        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            HistoryWorkGroupConversationActivity target = weakTarget.get();
            if (target == null) {
                return;
            }
            target.callPhone(this.phoneStr);
        }
    }
}
