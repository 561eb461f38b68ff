/*
 * Requests incremental changes for the chosen data types through Api.getIncrementalUpdates and
 * applies them to the local database, reporting progress through a Handler. update() builds the
 * request string by asking getUpdateParams for each type's largest stored lut value. When a result
 * arrives, the apply step runs on a single-thread executor and writes every record inside one
 * database transaction, in a fixed type order. It calls publishProgress after each record. The
 * Handler receives START, then one UPDATING message per record, then END; it gets ERROR instead if
 * the request or any write fails.
 */
package com.eltevel.wechat.updater;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.eltevel.common.database.DbModel;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.IncrementalUpdateVO;
import com.eltevel.data.remote.vos.Update;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Collection;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Emoji;
import com.eltevel.wechat.db.models.GlobalSetting;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.Relation;
import com.eltevel.wechat.db.models.WorkGroup;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class IncrementalDataUpdater {

    /**
     * Values of Message.what sent to the caller's Handler. UPDATING messages also carry the batch
     * total in arg1 and the 1-based record index in arg2.
     */
    public static final int MSG_WHAT_UPDATE_START = 0;// 开始
    public static final int MSG_WHAT_UPDATING = 1;// 更新中
    public static final int MSG_WHAT_UPDATE_END = 2;// 结束
    public static final int MSG_WHAT_UPDATE_ERROR = 3;// 发生错误

    /**
     * Type codes a caller passes to update(). Each one becomes the key of a code:lut pair in the
     * request, and its number matches the listN field of the result that holds that type's changes
     * (for example, 5 pairs with list5).
     */
    public final static String PARAMS_ORGANIZE = "1";// 组织机构
    public final static String PARAMS_WORKGROUP = "2";// 工作组
    public final static String PARAMS_CONVERSATION = "3";// 会话
    public final static String PARAMS_PERSON = "4";// 同事
    public final static String PARAMS_RELATION_ORGANIZE = "5";// 组织机构同事关系
    public final static String PARAMS_RELATION_WORKGROUP = "6";// 工作组同事关系
    public final static String PARAMS_GLOBAL_SETTING = "10";// 全局设置数据
    public final static String PARAMS_COLLECTION = "11";// 收藏
    public final static String PARAMS_EMOJI = "12";//emoji
    /**
     * Static stage counter for the apply step. It is reset to 1 at the start of each run and moves
     * from one type block to the next, jumping from 6 to 10 because no codes 7 to 9 exist. It is
     * set to 0 when a write fails, and it is shared by every run in the process.
     */
    private static int theNumber = 1;// 当前处理到的数据类型

    /**
     * Takes any number of PARAMS_ codes, in the order they should appear in the request. Results
     * and failures are only reported through the Handler, never returned.
     */
    public static void update(final Context context, final Handler handler, String... params) {
        StringBuffer str = new StringBuffer();
        for (String p : params) {
            str.append(getUpdateParams(p));
        }

        // Each getUpdateParams piece ends with a comma, so the last character is dropped. With
        // codes "1" and "4", a stored max lut of 1500 for organizations and no row model for
        // people, the request becomes "1:1500,4:0". With no codes it stays an empty string.
        String ss = "";
        if (str.length() > 0) {
            ss = str.substring(0, str.length() - 1);
        }
        Api.getIncrementalUpdates(context, ss).subscribe(new ResultObserver<IncrementalUpdateVO>() {
            @Override
            protected void onError(ApiException e) {
                handler.sendEmptyMessage(MSG_WHAT_UPDATE_ERROR);
            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(final IncrementalUpdateVO incrementalUpdateVO) {

                // Each result gets a fresh single-thread executor, so database writes run off the
                // thread that delivers onNext. Calling shutdown() after execute() still lets the
                // queued task run to the end, and then the thread exits.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(MSG_WHAT_UPDATE_START);
                        // The transaction covers every record of every type. It is marked
                        // successful only after the last record is written, so a failure part-way
                        // leaves it unmarked when endTransaction runs.
                        DBManager.getInstance().beginTransaction();
                        try {
                            // count totals all non-null lists before any write, so every progress
                            // message has the same denominator. For example, 2 organizations and 3
                            // people give count 5 and messages (5,1) through (5,5).
                            int count = 0;
                            if (null != incrementalUpdateVO.list1) {
                                count += incrementalUpdateVO.list1.size();
                            }
                            if (null != incrementalUpdateVO.list2) {
                                count += incrementalUpdateVO.list2.size();
                            }
                            if (null != incrementalUpdateVO.list3) {
                                count += incrementalUpdateVO.list3.size();
                            }
                            if (null != incrementalUpdateVO.list4) {
                                count += incrementalUpdateVO.list4.size();
                            }
                            if (null != incrementalUpdateVO.list5) {
                                count += incrementalUpdateVO.list5.size();
                            }
                            if (null != incrementalUpdateVO.list6) {
                                count += incrementalUpdateVO.list6.size();
                            }
                            if (null != incrementalUpdateVO.list10) {
                                count += incrementalUpdateVO.list10.size();
                            }
                            if (null != incrementalUpdateVO.list11) {
                                count += incrementalUpdateVO.list11.size();
                            }
                            if (null != incrementalUpdateVO.list12) {
                                count += incrementalUpdateVO.list12.size();
                            }
                            // current is 1-based and keeps counting across types, running from 1
                            // to count over the whole batch.
                            int current = 1;
                            theNumber = 1;
                            // Order of application: organizations, work groups, conversations,
                            // people, organization relations, work group relations, global
                            // settings, collections, emoji. A null list is skipped, but theNumber
                            // still advances, so later types are still applied.
                            if (theNumber == 1) {
                                if (null != incrementalUpdateVO.list1) {
                                    for (Update s : incrementalUpdateVO.list1) {
                                        DataUpdater.updateOrganize(s);
                                        publishProgress(count, current, handler);
                                        current++;
                                    }
                                }
                                theNumber++;
                            }
                            if (theNumber == 2) {
                                if (null != incrementalUpdateVO.list2) {
                                    for (Update s : incrementalUpdateVO.list2) {
                                        DataUpdater.updateWorkGroup(s);
                                        publishProgress(count, current, handler);
                                        current++;
                                    }
                                }
                                theNumber++;
                            }
                            if (theNumber == 3) {
                                if (null != incrementalUpdateVO.list3) {
                                    for (Update s : incrementalUpdateVO.list3) {
                                        DataUpdater.updateConversation(s);
                                        publishProgress(count, current, handler);
                                        current++;
                                    }
                                }
                                theNumber++;
                            }
                            if (theNumber == 4) {
                                if (null != incrementalUpdateVO.list4) {
                                    for (Update s : incrementalUpdateVO.list4) {
                                        DataUpdater.updatePerson(s);
                                        publishProgress(count, current, handler);
                                        current++;
                                    }
                                }
                                theNumber++;
                            }
                            if (theNumber == 5) {
                                if (null != incrementalUpdateVO.list5) {
                                    for (Update s : incrementalUpdateVO.list5) {
                                        DataUpdater.updateOrganizeRelation(s);
                                        publishProgress(count, current, handler);
                                        current++;
                                    }
                                }
                                theNumber++;
                            }
                            if (theNumber == 6) {
                                if (null != incrementalUpdateVO.list6) {
                                    for (Update s : incrementalUpdateVO.list6) {
                                        DataUpdater.updateWorkGroupRelation(s);
                                        publishProgress(count, current, handler);
                                        current++;
                                    }
                                }
                                // Jumps from stage 6 to stage 10 to match list10 and the next type
                                // code.
                                theNumber += 4;
                            }
                            if (theNumber == 10) {
                                if (null != incrementalUpdateVO.list10) {
                                    for (Update s : incrementalUpdateVO.list10) {
                                        DataUpdater.updateGlobalSetting(s);
                                        publishProgress(count, current, handler);
                                        current++;
                                    }
                                }
                                theNumber++;
                            }
                            if (theNumber == 11) {
                                if (null != incrementalUpdateVO.list11) {
                                    for (Update s : incrementalUpdateVO.list11) {
                                        DataUpdater.updateCollection(s);
                                        publishProgress(count, current, handler);
                                        current++;
                                    }
                                }
                                theNumber++;
                            }
                            if (theNumber == 12) {
                                if (null != incrementalUpdateVO.list12) {
                                    for (Update s : incrementalUpdateVO.list12) {
                                        DataUpdater.updateEmoji(s);
                                        publishProgress(count, current, handler);
                                        current++;
                                    }
                                }
                            }


                            // Reached only when every write succeeded. END is sent after the
                            // transaction is marked successful but before endTransaction runs in
                            // finally.
                            DBManager.getInstance().setTransactionSuccessful();
                            handler.sendEmptyMessage(MSG_WHAT_UPDATE_END);
                        } catch (Exception e) {
                            theNumber = 0;
                            handler.sendEmptyMessage(MSG_WHAT_UPDATE_ERROR);
                        } finally {
                            // Runs on success and failure alike, closing the transaction begun
                            // before the try.
                            DBManager.getInstance().endTransaction();
                        }
                    }
                });
                executor.shutdown();
            }

        });
    }

    /**
     * Sends one UPDATING message with the batch total in arg1 and this record's position in arg2,
     * using Message.obtain to take a pooled message. Does nothing when the handler is null.
     */
    private static void publishProgress(int count, int current, Handler handler) {
        if (null != handler) {
            Message msg = Message.obtain();
            msg.what = MSG_WHAT_UPDATING;
            msg.arg1 = count;
            msg.arg2 = current;
            handler.sendMessage(msg);
        }
    }

    /**
     * Builds one "code:lut," piece for a type code. It runs a raw SQL query for the largest lut,
     * cast to integer, in the table named after the model class's simple name. Codes 5 and 6 both
     * read the Relation table, so they send the same value.
     */
    private static String getUpdateParams(String params) {
        String key = "";
        String sql = "select max(cast(lut as integer)) from ";
        switch (params) {
            case PARAMS_ORGANIZE:
                DBManager.getInstance().findById(
                        "", Organize.class);
                sql += Organize.class.getSimpleName();
                break;
            case PARAMS_WORKGROUP:
                DBManager.getInstance().findById(
                        "", WorkGroup.class);
                sql += WorkGroup.class.getSimpleName();
                break;
            case PARAMS_CONVERSATION:
                DBManager.getInstance().findById(
                        "", Conversation.class);
                sql += Conversation.class.getSimpleName();
                break;
            case PARAMS_PERSON:
                DBManager.getInstance().findById("", Person.class);
                sql += Person.class.getSimpleName();
                break;
            case PARAMS_RELATION_ORGANIZE:
            case PARAMS_RELATION_WORKGROUP:
                DBManager.getInstance().findById("",
                        Relation.class);
                sql += Relation.class.getSimpleName();
                break;
            case PARAMS_GLOBAL_SETTING:
                DBManager.getInstance().findById("",
                        GlobalSetting.class);
                sql += GlobalSetting.class.getSimpleName();
                break;
            case PARAMS_COLLECTION:
                DBManager.getInstance().findById("", Collection.class);
                sql += Collection.class.getSimpleName();
                break;
            case PARAMS_EMOJI:
                DBManager.getInstance().findById("", Emoji.class);
                sql += Emoji.class.getSimpleName();
                break;
            default:
                break;
        }
        DbModel dbModel = DBManager.getInstance().findDbModelBySQL(sql);
        String value = "0";
        // With no DbModel the value stays "0". Otherwise the column is read back under the same
        // expression text used in the select.
        if (null != dbModel) {
            value = dbModel.getLong("max(cast(lut as integer))") + "";
        }
        key += params;
        return key + ":" + value + ",";
    }
}
