/*
 * Opens the image browser as a full-screen dialog and owns that dialog's lifetime. apply() stores
 * the config. show() builds a TransferLayout around it, shows the dialog and then populates the
 * layout. Closing by dismiss(), by a tap on an image or by the back key runs the dismiss listener,
 * which releases the layout's indicators.
 */
package com.eltevel.imagebrowser.transfer;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Description: 全屏查看大图。apply 设定参数后 show 打开，dismiss 或返回键关闭
 */
public class Transferee {
    private Context context;
    private TransferConfig transConfig;
    private Dialog transDialog;

    private Transferee(Context context) {
        this.context = context;
    }

    /**
     * Each call creates a separate instance, and nothing is shared between them.
     */
    public static Transferee getDefault(Context context) {
        return new Transferee(context);
    }

    public Transferee apply(TransferConfig config) {
        this.transConfig = config;
        return this;
    }

    public void show() {
        // A second show while the dialog is open is ignored, and so is a show before any apply.
        if (isShown() || transConfig == null) return;
        final TransferLayout transferLayout = new TransferLayout(context, this, transConfig);
        transDialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        transDialog.setContentView(transferLayout);
        transDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // This runs on every kind of close, so the indicators are released on each path.
                transferLayout.onRemove();
            }
        });
        // The dialog is shown before the layout builds its pager and indicators. The layout is
        // already the dialog's content, so the indicators attach inside the visible window.
        transDialog.show();
        transferLayout.show();
    }

    public boolean isShown() {
        return transDialog != null && transDialog.isShowing();
    }

    public void dismiss() {
        if (isShown()) transDialog.dismiss();
    }

    /**
     * 长按大图后点击操作项时回调
     */
    public interface OnTransfereeLongClickListener {
        /**
         * @param messageId      当前页在 messageIdList 中的值，没有时为 -1
         * @param operationIndex 点击的操作项在 imageOperationList 中的位置
         */
        void onLongClick(int messageId, int operationIndex);
    }
}
