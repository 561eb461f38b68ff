/*
 * Writes a batch of restored server messages into the local database on a background thread,
 * inside one transaction, and reports percent progress in the shared dialog. For each message it
 * either saves a new record with attachments or updates the stored one. In both cases it clears
 * the remote collect flag and sets state by comparing the sender with the cached user id. It also
 * makes the message's conversation visible and undeleted again. The result text is shown as a
 * toast once the dialog is dismissed.
 */
package com.eltevel.wechat.ui.reduction;

import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.utils.Cache;

import java.text.NumberFormat;
import java.util.List;

public class MessageReductionTask extends AsyncTask<PagingResult, String, String> {
    private MaterialDialog progressDialog;

    public MessageReductionTask(MaterialDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    @Override
    protected String doInBackground(PagingResult... params) {
        // Only the first PagingResult passed to execute is processed.
        List<MessageVO> vos = params[0].array;
        try {
            int total = vos.size(), count = 1;
            // The finally block ends the transaction in every case; setTransactionSuccessful is
            // reached only if every message is written without an exception.
            DBManager.getInstance().beginTransaction();
            for (MessageVO vo : vos) {
                Message message = new Message(vo);
                message.setIsRemoteCollect("0");
                String userId = Cache.getConstant(MyApp.instance, "userId");
                // The user's own messages get state 2; others get state 5 and are marked as
                // viewed.
                if (message.getSenderId().equals(userId)) {
                    message.setState("2");
                } else {
                    message.setHasViewed("1");
                    message.setState("5");
                }
                //检测数据库中是否已存本地消息
                Message temp = SQLs.findMessageByMessageId(message.getMessageId());
                // A stored row keeps its own fields and only gets the same flag and state rules,
                // while the freshly built message is discarded.
                if (temp == null) {
                    //本地消息在不存在
                    Message.saveMessageWithAttachments(vo, message);
                } else {
                    temp.setIsRemoteCollect("0");
                    if (temp.getSenderId().equals(userId)) {
                        temp.setState("2");
                    } else {
                        temp.setHasViewed("1");
                        temp.setState("5");
                    }
                    DBManager.getInstance().update(temp);
                }
                Conversation conv = SQLs.selectConversation(message.getConversationId());
                if (conv != null) {
                    conv.setDeleted("0");
                    conv.setIsVisible("1");
                    // The last message time only moves forward: a stored 5000 with a message at
                    // 4000 stays 5000, and a null stored time takes the message time.
                    if (message.getSendTime() != null
                            && (conv.getLastMsgTime() == null || conv.getLastMsgTime() < message.getSendTime())) {
                        conv.setLastMsgTime(message.getSendTime());
                    }
                    DBManager.getInstance().update(conv);
                }
                // count starts at 1 so the last message reports 100: three messages give 33, 67
                // and 100 after rounding to no decimals.
                double percent = (double) count/total;
                NumberFormat nf = NumberFormat.getNumberInstance();
                nf.setMaximumFractionDigits(0);
                publishProgress(nf.format(percent * 100));
                count++;
            }
            DBManager.getInstance().setTransactionSuccessful();
        } catch (Exception e) {
            Log.e("DataReductError", "---------------" + e.getMessage(), e);
            return "数据还原失败！";
        } finally {
            DBManager.getInstance().endTransaction();
        }
        return "数据还原成功！";
    }

    @Override
    protected void onPostExecute(String aVoid) {
        super.onPostExecute(aVoid);
        progressDialog.dismiss();
        // The dialog's context is used for the toast because the task holds no other context.
        Toast.makeText(progressDialog.getContext(), aVoid, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // Runs on the main thread with the latest percent text from publishProgress.
        progressDialog.setContent("正在还原..." + "(已完成"+values[0]+"%)");
    }
}
