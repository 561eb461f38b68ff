/*
 * Shows a QR code for joining a work group. A long press on the code opens a bottom sheet that
 * saves it to the gallery, and the right toolbar button shares it to conversations picked in
 * PickActivity. The presenter's subscribe calls back showGroupQRCode, which renders the bitmap on
 * a background thread. The activity owns that bitmap, recycles it in onDestroy, and uses the
 * destroyed flag to handle a render that finishes late. Shared messages are sent elsewhere, and
 * their outcome arrives through a local broadcast that this screen turns into toasts.
 */
package com.eltevel.wechat.ui.conversation.qrcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.PicUtil;

import java.util.List;

public class GroupQRCodeActivity extends BaseActivity implements GroupQRCodeContract.View, View.OnLongClickListener {
    @BindView(click = true, id = R.id.btn_save_qrcode_cancel)
    public Button btn_save_qrcode_cancel;
    @BindView(click = true, id = R.id.btn_save_qrcode_confirm)
    public Button btn_save_qrcode_confirm;
    @BindView(id = R.id.iv_group_qrCode)
    private ImageView iv_group_qrCode;
    @BindView(id = R.id.blackView)
    public View blackView;
    @BindView(id = R.id.layout_save_qrcode)
    public LinearLayout layout_save_qrcode;

    private GroupQRCodePresenter mPresenter;
    private String workGroupName;
    private String workGroupId;
    private Bitmap codeBitmap;
    /**
     * Set in onDestroy and checked by the render callback. Both run on the main thread, so the
     * check and the recycle can't interleave.
     */
    private boolean destroyed;
    private BottomSheetBehavior saveQrcodeBehavior;

    /**
     * Reacts to every MESSAGE_SEND_FINISHED broadcast while registered. State "3" shows a failure
     * toast, state "1" shows a success toast, and any other state is ignored.
     */
    private BroadcastReceiver messageSendedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Message message = (Message) intent.getExtras().getSerializable("message");
            if (TextUtils.equals("3", message.getState())) {
                showToast("分享失败");
            } else if (TextUtils.equals("1", message.getState())) {
                showToast("已分享");
            }
        }
    };

    @Override
    protected void setRootView() {
        setContentView(R.layout.fragment_conversation_qrcode);
    }

    @Override
    protected void initData() {
        super.initData();
        workGroupName = getIntent().getExtras().getString("workGroupName");
        workGroupId = getIntent().getExtras().getString("workGroupId");
        // mPresenter must exist before initWidget calls mPresenter.subscribe().
        mPresenter = new GroupQRCodePresenter(this);
    }

    @Override
    protected void initWidget() {
        super.initWidget();

        setTitle("群二维码");
        setRightText("分享");
        iv_group_qrCode.setOnLongClickListener(this);
        // The bottom sheet is opened by a long press and collapsed by either of its buttons. The
        // callback keeps the dim overlay in step with it.
        saveQrcodeBehavior = BottomSheetBehavior.from(layout_save_qrcode);
        saveQrcodeBehavior.setBottomSheetCallback(new BottomSheetCallback());
        // Registered here and unregistered in onDestroy.
        registerMessageSendedReceiver();
        mPresenter.subscribe();
    }


    @Override
    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showGroupQRCode() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = PicUtil.create2DCoderBitmap(GroupQRCodeActivity.this, workGroupName,
                        "icwechat://joinworkgroup/" + workGroupId,
                        DensityUtils.getScreenW(GroupQRCodeActivity.this) * 2 / 3,
                        DensityUtils.getScreenW(GroupQRCodeActivity.this) * 2 / 3);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the screen was destroyed during rendering, onDestroy has already run
                        // and won't see this bitmap, so it is recycled here instead of being
                        // shown.
                        if (destroyed) {
                            if (bitmap != null) {
                                bitmap.recycle();
                            }
                            return;
                        }
                        codeBitmap = bitmap;
                        iv_group_qrCode.setImageBitmap(codeBitmap);
                    }
                });
            }
        }).start();
    }


    @Override
    public boolean onLongClick(View v) {
        saveQrcodeBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Returning false leaves the long press unconsumed.
        return false;
    }

    @Override
    public void onClick(View view) {
        int i = view.getId();
        if (i == R.id.btn_save_qrcode_confirm) {
            saveQrcodeBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            PicUtil.saveImageToGallery(GroupQRCodeActivity.this, codeBitmap);
        } else if (i == R.id.btn_save_qrcode_cancel) {
            saveQrcodeBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else if (i == R.id.toolbar_right) {
            Bundle bundle = new Bundle();
            bundle.putInt("pickType", Constant.pickType.CONVERSATION_SHARE_QRCODE);
            // The request code equals the pick type, which is how onActivityResult recognises the
            // answer.
            ActivityUtil.showActivity(this, PickActivity.class, Constant.pickType.CONVERSATION_SHARE_QRCODE, bundle);
        }

        super.onClick(view);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks, null data, other request codes and an empty selection all skip sharing.
        if (data != null) {
            if (requestCode == Constant.pickType.CONVERSATION_SHARE_QRCODE && resultCode == RESULT_OK) {
                List<Conversation> selConversations = data.getExtras().getParcelableArrayList("selectedConversations");
                if (selConversations == null || selConversations.isEmpty()) {
                    return;
                }
                mPresenter.shareQRCode(selConversations, codeBitmap);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is set before the bitmap is recycled, so a render callback that runs after this
        // point drops its own bitmap.
        destroyed = true;
        if (codeBitmap != null) {
            codeBitmap.recycle();
        }
        codeBitmap = null;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageSendedReceiver);
    }

    private void registerMessageSendedReceiver() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.eltevel.wechat.action.MESSAGE_SEND_FINISHED");
        broadcastManager.registerReceiver(messageSendedReceiver, intentFilter);
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * Hides the dim overlay once the sheet is collapsed or hidden. While the sheet slides, the
     * overlay is visible with alpha equal to slideOffset, so halfway up it is at 0.5.
     */
    private class BottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback {
        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_COLLAPSED ||
                    newState == BottomSheetBehavior.STATE_HIDDEN) {
                blackView.setVisibility(View.GONE);
            }
        }


        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            blackView.setVisibility(View.VISIBLE);
            ViewCompat.setAlpha(blackView, slideOffset);

        }
    }
}
