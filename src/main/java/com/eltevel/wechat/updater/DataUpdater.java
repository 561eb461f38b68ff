/*
 * Pulls incremental changes from the server and applies them to the local database. A caller
 * passes a comma-separated list of type codes. Each code becomes a "code:lut" pair, where lut is
 * the highest stored lut of the matching table, or 0 when reset is requested. The pairs are joined
 * and sent through Api.getIncrementalUpdates. The response is applied on a fresh single-thread
 * executor inside one DBManager transaction: lists 1–6 and 10–12 go in fixed order to per-table
 * methods, which find the row by id and then save, update or delete it. The listener learns
 * whether the request and the whole apply pass succeeded.
 */
package com.eltevel.wechat.updater;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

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

public class DataUpdater {

    /**
     * 增量更新参数定义
     */
    public static final String PARAMS_ORGANIZE = "1";//Organize

    /**
     * Each code is a key in the request string and a case in getUpdateParams, and it matches the
     * list number read from IncrementalUpdateVO in the apply pass.
     */
    public static final String PARAMS_WORKGROUP = "2";//WorkGroup

    public static final String PARAMS_CONVERSATION = "3";//Conversation

    public static final String PARAMS_PERSON = "4";//Person

    /**
     * Codes 5 and 6 both map to the Relation table, so both send the same max lut, taken over
     * organize and work group relations together.
     */
    public static final String PARAMS_RELATION_ORGANIZE = "5";//Relation

    public static final String PARAMS_RELATION_WORKGROUP = "6";//Relation

    /**
     * Codes 7 to 9 have no constant here, and the apply pass jumps straight from stage 6 to stage
     * 10.
     */
    public static final String PARAMS_GLOBAL_SETTING = "10";//GlobalSetting设置

    public static final String PARAMS_COLLECTION = "11";//Collection收藏

    public static final String PARAMS_EMOJI = "12";//Emoji

    /**
     *
     * @param params 增量更新参数，以逗号分隔，如：1,2,3
     */
    public static void update(Context context, String params, DataUpdateListener listener){
        // Uses reset=false, so every code is paired with the newest lut already stored locally.
        update(context, false, params, listener);
    }

    /**
     * params must be non-null because split is called on it. With reset set to true, "1,4" becomes
     * "1:0,4:0," and the stored data is ignored. Otherwise each segment comes from
     * getUpdateParams, which already ends in a comma.
     */
    public static void update(Context context, boolean reset, String params, final DataUpdateListener resultListener){

        StringBuffer sb = new StringBuffer();
        String[] incs = params.split(",");
        for (String inc : incs) {
            if(reset){
                sb.append(inc);
                sb.append(":");
                sb.append("0");
                sb.append(",");
            }else{
                sb.append(getUpdateParams(inc));
            }
        }
        // The trailing comma of the last segment is cut off, so "1:0,4:0," is sent as "1:0,4:0".
        // An empty builder sends an empty string.
        Api.getIncrementalUpdates(context, sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "")
                .subscribe(new ResultObserver<IncrementalUpdateVO>() {
            @Override
            protected void onError(ApiException error) {
                // A failed request reports false without touching the database.
                resultListener.onResult(false);
            }

            @Override
            public void onNext(IncrementalUpdateVO list) {
                // The whole payload goes to the private overload, which applies it on its own
                // worker thread.
                update(list, resultListener);
            }

            // Completion does nothing, because the listener is already called from onError or from
            // the worker after the apply pass.
            @Override
            public void onCompleted() {

            }
        });
    }

    /**
     * Stage counter for the apply pass. It is set to 1 at the start of every pass, moves through
     * 1–6 and then 10–12, and is set to 0 when a stage throws.
     */
    private static int theNumber = 1;
    private static void update(final IncrementalUpdateVO incrementalUpdateVO, final DataUpdateListener resultListener){
        // A new executor is created for each response. The shutdown below lets the queued task run
        // to the end and then lets the thread finish.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = false;
                try {
                    // Every list is applied inside this single transaction. Any exception skips
                    // setTransactionSuccessful, and success stays false.
                    DBManager.getInstance().beginTransaction();
                    theNumber = 1;
                    // Each stage runs only when the counter holds its number, and then it advances
                    // the counter. Because the counter starts at 1 and only these blocks change
                    // it, the stages run in the order organizations, work groups, conversations,
                    // persons, organize relations, work group relations, settings, collections,
                    // emoji. A null list is skipped, but the counter still advances.
                    if (theNumber == 1){
                        if (incrementalUpdateVO.list1 != null) {
                            for (Update update : incrementalUpdateVO.list1) {
                                updateOrganize(update);
                            }
                        }

                        theNumber++;
                    }

                    if (theNumber == 2){
                        if(incrementalUpdateVO.list2 != null) {
                            for (Update update : incrementalUpdateVO.list2) {
                                updateWorkGroup(update);
                            }
                        }
                        theNumber++;
                    }

                    if (theNumber == 3){
                        if(incrementalUpdateVO.list3 != null) {
                            for (Update update : incrementalUpdateVO.list3) {
                                updateConversation(update);
                            }
                        }
                        theNumber++;
                    }

                    if (theNumber == 4){
                        if(incrementalUpdateVO.list4 != null) {
                            for (Update update : incrementalUpdateVO.list4) {
                                updatePerson(update);
                            }
                        }
                        theNumber++;
                    }

                    if (theNumber == 5){
                        if(incrementalUpdateVO.list5 != null) {
                            for (Update update : incrementalUpdateVO.list5) {
                                updateOrganizeRelation(update);
                            }
                        }
                        theNumber++;
                    }

                    // After this stage the counter moves from 6 to 10, so the settings block runs
                    // next.
                    if (theNumber == 6){
                        if(incrementalUpdateVO.list6 != null) {
                            for (Update update : incrementalUpdateVO.list6) {
                                updateWorkGroupRelation(update);
                            }
                        }

                        // 跳过 7、8、9，直接到 10
                        theNumber += 4;
                    }

                    if (theNumber == 10){
                        if(incrementalUpdateVO.list10 != null) {
                            for (Update update : incrementalUpdateVO.list10) {
                                updateGlobalSetting(update);
                            }
                        }
                        theNumber++;
                    }

                    if (theNumber == 11){
                        if(incrementalUpdateVO.list11 != null) {
                            for (Update update : incrementalUpdateVO.list11) {
                                updateCollection(update);
                            }
                        }
                        theNumber++;
                    }

                    // This is the last stage, so it does not advance the counter.
                    if (theNumber == 12){
                        if(incrementalUpdateVO.list12 != null) {
                            for (Update update : incrementalUpdateVO.list12) {
                                updateEmoji(update);
                            }
                        }
                    }
                    // Reached only when no per-row method threw in any stage.
                    DBManager.getInstance().setTransactionSuccessful();
                    success = true;
                }catch (Exception e){
                    theNumber = 0;
                    Log.e("UpdateError", "---------------" + e.getMessage(), e);
                }finally{
                    // Runs on both the success and the exception path, so the transaction is
                    // always ended before the listener is called.
                    DBManager.getInstance().endTransaction();
                }
                // The listener is called on the worker thread, after endTransaction in the
                // finally block runs.
                if(resultListener != null){
                    resultListener.onResult(success);
                }
            }
        });
        executor.shutdown();
    }

    /**
     * Builds one "type:maxLut," segment. lut is cast to integer so that values stored as text
     * compare as numbers. For example, Person rows with lut "90" and "250" give the SQL max 250
     * and the segment "4:250,". Codes 5 and 6 share one case, so both read the Relation table.
     */
    private static String getUpdateParams(String type){
        String sql = "select max(cast(lut as integer)) from ";
        switch (type) {
            case PARAMS_ORGANIZE:
                DBManager.getInstance().findById("", Organize.class);
                sql += Organize.class.getSimpleName();
                break;
            case PARAMS_WORKGROUP:
                DBManager.getInstance().findById("", WorkGroup.class);
                sql += WorkGroup.class.getSimpleName();
                break;
            case PARAMS_CONVERSATION:
                DBManager.getInstance().findById("", Conversation.class);
                sql += Conversation.class.getSimpleName();
                break;
            case PARAMS_PERSON:
                DBManager.getInstance().findById("", Person.class);
                sql += Person.class.getSimpleName();
                break;
            case PARAMS_RELATION_ORGANIZE:
            case PARAMS_RELATION_WORKGROUP:
                DBManager.getInstance().findById("", Relation.class);
                sql += Relation.class.getSimpleName();
                break;
            case PARAMS_GLOBAL_SETTING:
                DBManager.getInstance().findById("", GlobalSetting.class);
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
        }
        // The key passed to getLong is the same expression text as the selected column.
        DbModel model = DBManager.getInstance().findDbModelBySQL(sql);
        StringBuffer buffer = new StringBuffer();
        buffer.append(type);
        buffer.append(":");
        // When no model comes back, the type is sent with 0.
        buffer.append(model == null ? "0" : model.getLong("max(cast(lut as integer))"));
        buffer.append(",");
        return buffer.toString();
    }

    /**
     * Pattern shared by most table updaters. update.deleted must be non-null, since equals is
     * called on it, and any exception fails the whole pass. A found row is deleted or replaced by
     * a row built from the update. A missing row is saved unless the update marks it deleted.
     */
    public static void updateGlobalSetting(Update update) {
        GlobalSetting setting = DBManager.getInstance().findById(update.id, GlobalSetting.class);
        if (setting != null) {
            if (update.deleted.equals("1")) {
                // Before the delete, a newer delete lut is copied onto the rows holding the
                // table's current max lut, so the next getUpdateParams does not send an older
                // value. For example: row A has lut 100, row B has lut 300, and A is deleted at
                // lut 400. B's lut becomes 400, A is removed, and the next request sends 400.
                if (update.lut > setting.getLut()) {
                    DBManager.getInstance().execSQL("update GlobalSetting set lut='" + update.lut + "' where cast(lut as integer) = (select max(cast(lut as integer)) from GlobalSetting)");
                }
                DBManager.getInstance().delete(setting);
            } else {
                DBManager.getInstance().update(getGlobalSetting(update));
            }
        } else {
            // A delete for a row that does not exist locally is ignored.
            if (!update.deleted.equals("1")) DBManager.getInstance().save(getGlobalSetting(update));
        }
    }

    /**
     * Same flow as updateGlobalSetting, on the Collection table, with the lut written without
     * quotes.
     */
    public static void updateCollection(Update update) {
        Collection collection = DBManager.getInstance().findById(update.id, Collection.class);
        if (collection != null) {
            if (update.deleted.equals("1")) {
                if (update.lut > collection.getLut()) {
                    DBManager.getInstance().execSQL("update Collection set lut=" + update.lut + " where cast(lut as integer) = (select max(cast(lut as integer)) from Collection)");
                }
                DBManager.getInstance().delete(collection);
            } else {
                DBManager.getInstance().update(getCollection(update));
            }
        } else {
            if (!update.deleted.equals("1")) DBManager.getInstance().save(getCollection(update));
        }
    }

    /**
     * Same flow as updateGlobalSetting, on the Emoji table.
     */
    public static void updateEmoji(Update update) {
        Emoji emoji = DBManager.getInstance().findById(update.id, Emoji.class);
        if (emoji != null) {
            if (update.deleted.equals("1")) {
                if (update.lut > emoji.getLut()) {
                    DBManager.getInstance().execSQL("update Emoji set lut='" + update.lut + "' where cast(lut as integer) = (select max(cast(lut as integer)) from Emoji)");
                }
                DBManager.getInstance().delete(emoji);
            } else {
                DBManager.getInstance().update(getEmoji(update));
            }
        } else {
            if (!update.deleted.equals("1")) DBManager.getInstance().save(getEmoji(update));
        }
    }

    /**
     * Same flow as updateGlobalSetting, on the Organize table.
     */
    public static void updateOrganize(Update update) {
        Organize organize = DBManager.getInstance().findById(update.id, Organize.class);
        if (organize != null) {
            if (update.deleted.equals("1")) {
                if (update.lut > organize.getLut()) {
                    DBManager.getInstance().execSQL("update Organize set lut='" + update.lut + "' where cast(lut as integer) = (select max(cast(lut as integer)) from Organize)");
                }
                DBManager.getInstance().delete(organize);
            } else {
                DBManager.getInstance().update(getNewOrganize(update));
            }
        } else {
            if (!update.deleted.equals("1")) {
                DBManager.getInstance().save(getNewOrganize(update));
            }
        }
    }

    /**
     * Unlike the other updaters, a delete here only marks the row with deleted "1" and keeps it,
     * and no lut is copied onto other rows. A missing conversation is saved even when the update
     * marks it deleted.
     */
    public static void updateConversation(Update update) {
        Conversation conversation = DBManager.getInstance().findById(update.id, Conversation.class);
        if (conversation != null) {
            if (update.deleted.equals("1")) {
                conversation.setDeleted("1");
                DBManager.getInstance().update(conversation);
            } else {
                Conversation newConversation = getNewConversation(update);
                // lastMsgTime and topIndex are kept from the stored row. This also overrides the
                // topIndex that getNewConversation sets for target type "4".
                newConversation.setLastMsgTime(conversation.getLastMsgTime());
                newConversation.setTopIndex(conversation.getTopIndex());
                DBManager.getInstance().update(newConversation);
            }
        } else {
            Conversation newConversation = getNewConversation(update);
            DBManager.getInstance().save(newConversation);
        }
    }

    /**
     * Uses the Relation table like updateOrganizeRelation. Only the factory method differs, and
     * both factories pass the same fields.
     */
    public static void updateWorkGroupRelation(Update update) {
        Relation relation = DBManager.getInstance().findById(update.id, Relation.class);
        if (relation != null) {
            if (update.deleted.equals("1")) {
                if (update.lut > relation.getLut()) {
                    DBManager.getInstance().execSQL("update Relation set lut='" + update.lut + "' where cast(lut as integer) = (select max(cast(lut as integer)) from Relation)");
                }
                DBManager.getInstance().delete(relation);
            } else {
                DBManager.getInstance().update(getNewWorkGroupRelation(update));
            }
        } else {
            if (!update.deleted.equals("1")) DBManager.getInstance().save(getNewWorkGroupRelation(update));
        }
    }

    public static void updateOrganizeRelation(Update update) {
        Relation relation = DBManager.getInstance().findById(update.id, Relation.class);
        if (relation != null) {
            if (update.deleted.equals("1")) {
                if (update.lut > relation.getLut()) {
                    DBManager.getInstance().execSQL("update Relation set lut='" + update.lut + "' where cast(lut as integer) = (select max(cast(lut as integer)) from Relation)");
                }
                DBManager.getInstance().delete(relation);
            } else {
                DBManager.getInstance().update(getNewOrganizeRelation(update));
            }
        } else {
            if (!update.deleted.equals("1")) DBManager.getInstance().save(getNewOrganizeRelation(update));
        }
    }

    public static void updateWorkGroup(Update update) {
        WorkGroup workGroup = DBManager.getInstance().findById(update.id, WorkGroup.class);
        if (workGroup != null) {
            if (update.deleted.equals("1")) {
                if (update.lut > workGroup.getLut()) {
                    DBManager.getInstance().execSQL("update WorkGroup set lut='" + update.lut + "' where cast(lut as integer) = (select max(cast(lut as integer)) from WorkGroup)");
                }
                DBManager.getInstance().delete(workGroup);
            } else {
                DBManager.getInstance().update(getNewWorkGroup(update));
            }
        } else {
            if (!update.deleted.equals("1")) {
                DBManager.getInstance().save(getNewWorkGroup(update));
            }
        }
    }

    /**
     * The deleted flag is never acted on here. The row is always saved or updated, and the flag is
     * stored as a field of the Person.
     */
    public static void updatePerson(Update update) {
        Person person = DBManager.getInstance().findById(update.id, Person.class);
        if (person != null) {
            DBManager.getInstance().update(getNewPerson(update));
        } else {
            DBManager.getInstance().save(getNewPerson(update));
        }
    }

    public static WorkGroup getNewWorkGroup(Update update) {
        // update.id + "" turns the id into its string form, which the model constructors take as
        // the id.
        WorkGroup workGroup = new WorkGroup(update.id + "", update.name, update.avatar, update.deleted, update.lut, update.notice, update.noticeTime, update.noticerId);
        return workGroup;
    }

    public static GlobalSetting getGlobalSetting(Update update) {
        // Passes the update's fields through as they arrive, with the id in string form.
        GlobalSetting setting = new GlobalSetting(update.id + "", update.name, update.value, update.description, update.lut, update.deleted);
        return setting;
    }

    public static Collection getCollection(Update update) {
        // targetId, content and collectionType are passed through unchanged, along with lut and
        // deleted.
        Collection collection = new Collection(update.id + "", update.targetId, update.content, update.collectionType, update.lut, update.deleted);
        return collection;
    }

    public static Emoji getEmoji(Update update) {
        // Passes display and ordering fields (width, height, indexOrder, packIndex) through as
        // they arrive.
        Emoji emoji = new Emoji(update.id + "", update.name, update.avatar, update.isCustom, update.pack, update.lut, update.deleted, update.width, update.height, update.indexOrder, update.packIndex);
        return emoji;
    }

    public static Person getNewPerson(Update update) {
        // TextUtils.isEmpty is true for both null and "", so every text field is stored as ""
        // rather than null. lut is passed through as is.
        Person person = new Person(
                update.id + "",
                TextUtils.isEmpty(update.name) ? "" : update.name,
                TextUtils.isEmpty(update.avatar) ? "" : update.avatar,
                TextUtils.isEmpty(update.character) ? "" : update.character,
                TextUtils.isEmpty(update.jobNum) ? "" : update.jobNum,
                TextUtils.isEmpty(update.gender) ? "" : update.gender,
                TextUtils.isEmpty(update.email) ? "" : update.email,
                TextUtils.isEmpty(update.mobileNum) ? "" : update.mobileNum,
                TextUtils.isEmpty(update.workNum) ? "" : update.workNum,
                TextUtils.isEmpty(update.shortNum) ? "" : update.shortNum,
                TextUtils.isEmpty(update.duty) ? "" : update.duty,
                TextUtils.isEmpty(update.signature) ? "" : update.signature,
                TextUtils.isEmpty(update.deleted) ? "" : update.deleted,
                TextUtils.isEmpty(update.hasInstalled) ? "" : update.hasInstalled,
                update.lut,
                TextUtils.isEmpty(update.visible) ? "" : update.visible,
                TextUtils.isEmpty(update.office) ? "" : update.office,
                TextUtils.isEmpty(update.isSilent) ? "" : update.isSilent
        );
        return person;
    }

    public static Organize getNewOrganize(Update update) {
        // parentId is turned into a string the same way as id.
        Organize organize = new Organize(update.id + "", update.name, update.avatar, update.indexOrder, update.organizeType, update.parentId + "", update.deleted, update.visible, update.lut);
        return organize;
    }

    public static Conversation getNewConversation(Update update) {
        Conversation conversation = new Conversation(update.id + "", update.targetId, update.targetType, update.title, update.avatar, update.character, update.content, update.lut, update.deleted, update.silent);
        // Conversations with target type "4" get topIndex "2147483647", which is
        // Integer.MAX_VALUE. update.targetType must be non-null here.
        if (update.targetType.equals("4")) conversation.setTopIndex("2147483647");
        return conversation;
    }

    public static Relation getNewOrganizeRelation(Update update) {
        // groupId and userId are turned into strings. The same Relation constructor and field
        // order are used by getNewWorkGroupRelation.
        Relation relation=new Relation(update.id + "", update.groupId + "", update.userId + "", update.lut, update.role, update.deleted, update.jobNum, update.indexOrder,update.flag);
        return relation;
    }

    public static Relation getNewWorkGroupRelation(Update update) {
        Relation relation = new Relation(update.id + "", update.groupId + "", update.userId + "", update.lut, update.role, update.deleted,update.jobNum,update.indexOrder,update.flag);
        return relation;
    }
}
