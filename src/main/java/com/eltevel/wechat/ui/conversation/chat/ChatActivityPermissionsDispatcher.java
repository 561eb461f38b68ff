/*
 * Guards four ChatActivity actions behind Android runtime permissions. Each WithPermissionCheck
 * method runs its action immediately when the permissions are held, or otherwise requests them
 * under its own request code. onRequestPermissionsResult receives the activity's permission
 * results, maps the code back to its action, and runs the action when everything was granted. On a
 * denial where no rationale should be shown, it calls the matching never-ask handler instead. Only
 * the phone call takes an argument, so its number is parked in PENDING_CALLPHONE between the
 * request and the result.
 */
package com.eltevel.wechat.ui.conversation.chat;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class ChatActivityPermissionsDispatcher {

    private static final String[] PERMISSION_CALLPHONE = new String[]{"android.permission.CALL_PHONE"};

    /**
     * Request codes 3 to 6 are how onRequestPermissionsResult tells results apart, so each value
     * must differ from the others.
     */
    private static final int REQUEST_CALLPHONE = 3;

    /**
     * One static slot: a second call request made before the first result arrives replaces the
     * first number.
     */
    private static GrantableRequest PENDING_CALLPHONE;

    private static final String[] PERMISSION_ENABLERECORDBUTTON = new String[]{"android.permission.RECORD_AUDIO"};

    private static final int REQUEST_ENABLERECORDBUTTON = 4;

    /**
     * The camera action needs both permissions; a partial grant counts as denial.
     */
    private static final String[] PERMISSION_SELECTIMAGEFROMCAMERA = new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_SELECTIMAGEFROMCAMERA = 5;

    private static final String[] PERMISSION_SELECTIMAGEFROMLOCAL = new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    private static final int REQUEST_SELECTIMAGEFROMLOCAL = 6;

    private ChatActivityPermissionsDispatcher() {
    }

    static void selectImageFromLocalWithPermissionCheck(ChatActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SELECTIMAGEFROMLOCAL)) {
            target.selectImageFromLocal();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SELECTIMAGEFROMLOCAL, REQUEST_SELECTIMAGEFROMLOCAL);
        }
    }

    static void selectImageFromCameraWithPermissionCheck(ChatActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SELECTIMAGEFROMCAMERA)) {
            target.selectImageFromCamera();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_SELECTIMAGEFROMCAMERA, REQUEST_SELECTIMAGEFROMCAMERA);
        }
    }

    static void callPhoneWithPermissionCheck(ChatActivity target, String phoneStr) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLPHONE)) {
            target.callPhone(phoneStr);
        } else {
            // The number is stored so it can still be dialled when the grant arrives later in
            // onRequestPermissionsResult.
            PENDING_CALLPHONE = new ChatActivityCallPhonePermissionRequest(target, phoneStr);
            ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
        }
    }

    static void enableRecordButtonWithPermissionCheck(ChatActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_ENABLERECORDBUTTON)) {
            target.enableRecordButton();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_ENABLERECORDBUTTON, REQUEST_ENABLERECORDBUTTON);
        }
    }

    static void onRequestPermissionsResult(ChatActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_SELECTIMAGEFROMLOCAL:
                // verifyPermissions is true only when every result is granted; an empty result
                // array counts as not granted.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.selectImageFromLocal();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SELECTIMAGEFROMLOCAL)) {
                    target.storagePermissionNeverAsk();
                }
                break;
            case REQUEST_SELECTIMAGEFROMCAMERA:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.selectImageFromCamera();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SELECTIMAGEFROMCAMERA)) {
                    target.cameraPermissionNeverAsk();
                }
                break;
            case REQUEST_ENABLERECORDBUTTON:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.enableRecordButton();
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_ENABLERECORDBUTTON)) {
                    target.recordAudioPermissionNeverAsk();
                }
                break;
            case REQUEST_CALLPHONE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    // Skipped when no call is pending, so a result for this code without a stored
                    // request dials nothing.
                    if (PENDING_CALLPHONE != null) {
                        PENDING_CALLPHONE.grant();
                    }
                } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLPHONE)) {
                    target.callPhonePermissionNeverAsk();
                }
                // Cleared whatever the outcome, so an old number is never dialled by a later
                // grant.
                PENDING_CALLPHONE = null;
                break;
            default:
                break;
        }
    }

    private static final class ChatActivityCallPhonePermissionRequest implements GrantableRequest {

        /**
         * Weak, so the static pending request does not keep a finished activity in memory; grant
         * and proceed do nothing once it has been collected.
         */
        private final WeakReference<ChatActivity> weakTarget;

        private final String phoneStr;

        private ChatActivityCallPhonePermissionRequest(ChatActivity target, String phoneStr) {
            this.weakTarget = new WeakReference<ChatActivity>(target);
            this.phoneStr = phoneStr;
        }

        @Override
        public void grant() {
            ChatActivity target = weakTarget.get();
            if (target == null) return;
            target.callPhone(phoneStr);
        }

        @Override
        public void proceed() {
            ChatActivity target = weakTarget.get();
            if (target == null) return;
            // Re-issues the same request under the same code, so the result lands in the
            // REQUEST_CALLPHONE branch again.
            ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
        }

        @Override
        public void cancel() {

        }
    }
}
