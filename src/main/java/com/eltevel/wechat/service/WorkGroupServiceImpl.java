/*
 * Opens the chat for a work group, registered with ARouter under "/service/workGroup". If the
 * local database says the current user is not a member, it first joins through the API and
 * refreshes local data. init must run before joinWorkGroup, because mContext is used for the cache
 * lookup, the join request and the refresh. Every successful path ends in enterConversation, which
 * starts ChatActivity with the conversation id found for the group.
 */
package com.eltevel.wechat.service;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.eltevel.common.WorkGroupService;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.Result;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.updater.DataUpdateListener;
import com.eltevel.wechat.updater.DataUpdater;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;

@Route(path = "/service/workGroup")
public class WorkGroupServiceImpl implements WorkGroupService {
    /**
     * Set only by init; used for everything except starting the activity and showing toasts.
     */
    private Context mContext;
    @Override
    public void init(Context context) {
        mContext = context;
    }

    @Override
    public void joinWorkGroup(String groupId, Activity activity) {
        // Membership comes from the local database, with the user id read from the cache, so a
        // stale local copy can trigger a join request for a group the user already belongs to.
        boolean isMember = SQLs.isGroupMember(Cache.getConstant(mContext, "userId"), groupId);
        if(!isMember){
            Api.joinWorkGroup(mContext,groupId)
                    .subscribe(new ResultObserver<Result>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onNext(Result result) {
                            // The refresh runs before enterConversation, which looks the
                            // conversation up in the local database. If the refresh reports
                            // failure, nothing further happens and no message is shown.
                            DataUpdater.update(mContext, "2,3,6", new DataUpdateListener() {
                                @Override
                                public void onResult(boolean success) {

                                    if(success){
                                        enterConversation(activity,groupId);
                                    }

                                }
                            });
                        }

                        @Override
                        protected void onError(ApiException ex) {
                            // A failed join is shown as a toast on the calling activity, and no
                            // navigation happens.
                            Toast.makeText(activity,ex.getMessage(),Toast.LENGTH_SHORT).show();
                        }
                    });
        }
        else {
            enterConversation(activity,groupId);
        }
    }

    /**
     * The conversation is looked up by the group id. When no local row exists, the method returns
     * silently without opening anything.
     */
    private void enterConversation(Activity activity,String groupId){
        Conversation conversation = SQLs.getConversation(groupId);
        if(conversation != null){
            Bundle bundle = new Bundle();
            bundle.putString("conversationId", conversation.getId());
            ActivityUtil.skipActivity(activity, ChatActivity.class,bundle);
        }
    }
}
