/*
 * Applies an incremental data update to the local database on a background thread while a dialog
 * shows the percentage done. doInBackground opens one transaction and applies each list through
 * its matching DataUpdater method in a fixed order. The transaction is marked successful only
 * after every list is applied. On failure it returns the error text instead of null.
 * onProgressUpdate writes each published percentage into the dialog. onPostExecute dismisses the
 * dialog and shows a failure toast when the result is non-null.
 */
package com.eltevel.wechat.service;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.data.remote.vos.IncrementalUpdateVO;
import com.eltevel.data.remote.vos.Update;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.updater.DataUpdater;

import java.text.NumberFormat;

/**
 * Takes the update object as input, publishes percentage strings, and returns null on success or
 * the exception text on failure.
 */
public class DbUpdateTask extends AsyncTask<IncrementalUpdateVO, String, String> {

    /**
     * Receives progress text and is dismissed on completion; its context is also used for the
     * failure toast.
     */
    private MaterialDialog dialog;

    public DbUpdateTask(Activity activity, MaterialDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    protected void onPostExecute(String s) {
        super.onPostExecute(s);
        dialog.dismiss();
        // A non-null result means doInBackground caught an exception.
        if (s != null) {
            Toast.makeText(dialog.getContext(), "数据同步失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Stage counter for doInBackground: 1 to 6 for the first six lists, then 10 to 12. It is reset
     * to 1 at the start and set to 0 on failure.
     */
    private int theNumber = 1;

    @Override
    protected String doInBackground(IncrementalUpdateVO... vos) {
        try {
            IncrementalUpdateVO vo = vos[0];
            // Lists 1 to 6 are counted directly; lists 10 to 12 are added only when present and
            // non-empty. Example: sizes 3, 0, 2, 0, 0, 0 plus a list10 of 5 give a total of 10.
            int total = vo.list1.size() + vo.list2.size() + vo.list3.size() + vo.list4.size() + vo.list5.size() + vo.list6.size();
            if (vo.list10 != null && !vo.list10.isEmpty()) {
                total += vo.list10.size();
            }
            if (vo.list11 != null && !vo.list11.isEmpty()) {
                total += vo.list11.size();
            }
            if (vo.list12 != null && !vo.list12.isEmpty()) {
                total += vo.list12.size();
            }
            // 1-based index of the record just applied, so the last record reports 100%.
            int i = 1;
            // Every update below runs inside this transaction. An exception skips
            // setTransactionSuccessful, and endTransaction in finally runs on both paths.
            DBManager.getInstance().beginTransaction();
            theNumber = 1;
            // Each block runs only at its stage number and then advances the counter, so the lists
            // are applied in this order.
            if (theNumber == 1) {
                if (vo.list1 != null) {
                    for (Update update : vo.list1) {
                        DataUpdater.updateOrganize(update);
                        publishProgress(total, i++);
                    }
                }
                theNumber++;
            }
            if (theNumber == 2) {
                if (vo.list2 != null) {
                    for (Update update : vo.list2) {
                        DataUpdater.updateWorkGroup(update);
                        publishProgress(total, i++);
                    }
                }
                theNumber++;
            }
            if (theNumber == 3) {
                if (vo.list3 != null) {
                    for (Update update : vo.list3) {
                        DataUpdater.updateConversation(update);
                        publishProgress(total, i++);
                    }
                }
                theNumber++;
            }
            if (theNumber == 4) {
                if (vo.list4 != null) {
                    for (Update update : vo.list4) {
                        DataUpdater.updatePerson(update);
                        publishProgress(total, i++);
                    }
                }
                theNumber++;
            }
            if (theNumber == 5) {
                if (vo.list5 != null) {
                    for (Update update : vo.list5) {
                        DataUpdater.updateOrganizeRelation(update);
                        publishProgress(total, i++);
                    }
                }
                theNumber++;
            }
            if (theNumber == 6) {
                if (vo.list6 != null) {
                    for (Update update : vo.list6) {
                        DataUpdater.updateWorkGroupRelation(update);
                        publishProgress(total, i++);
                    }
                }
                // Jumps from 6 to 10 so the next stage is the one numbered for list10; numbers 7
                // to 9 have no stage.
                theNumber += 4;
            }
            if (theNumber == 10) {
                if (vo.list10 != null) {
                    for (Update update : vo.list10) {
                        DataUpdater.updateGlobalSetting(update);
                        publishProgress(total, i++);
                    }
                }
                theNumber++;
            }
            if (theNumber == 11) {
                if (vo.list11 != null) {
                    for (Update update : vo.list11) {
                        DataUpdater.updateCollection(update);
                        publishProgress(total, i++);
                    }
                }
                theNumber++;
            }
            if (theNumber == 12) {
                if (vo.list12 != null) {
                    for (Update update : vo.list12) {
                        DataUpdater.updateEmoji(update);
                        publishProgress(total, i++);
                    }
                }
            }
            DBManager.getInstance().setTransactionSuccessful();
        } catch (Exception e) {
            theNumber = 0;
            Log.e("DbUpgradeError", "---------------" + e.getMessage(), e);
            // String.valueOf gives a non-null result even when the exception has no message, so
            // onPostExecute still sees a failure.
            return String.valueOf(e);
        } finally {
            DBManager.getInstance().endTransaction();
        }
        return null;
    }

    /**
     * Widening the int arguments to double avoids integer division. The percentage is rounded to a
     * whole number, e.g. done 2 of total 3 gives 66.67, formatted as "67".
     */
    private void publishProgress(double total, double done) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(0);
        String value = numberFormat.format((done / total) * 100);
        publishProgress(value);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        dialog.setContent("正在同步数据," + "已完成(" + values[0] + "%)");
    }
}
