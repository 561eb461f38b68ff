/*
 * Shows the built-in chat backgrounds in a three-column grid and saves the chosen one for a
 * conversation. The choice is stored in Cache, under 'converstionBackage' plus the conversation
 * id, as a one-digit index. initData reads that key back to preselect a tile. onItemClick moves
 * the single selected flag between Skin items, and the confirm button writes the index and opens
 * the chat.
 */
package com.eltevel.wechat.ui.conversation.skin;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.GridSpacingItemDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.models.Skin;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.PicUtil;

import java.util.ArrayList;
import java.util.List;

public class DefaultSkinLIstActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener {

    @BindView(id = R.id.rcv_skin_bg)
    private RecyclerView rcv_skin_bg;
    /**
     * Index of the checked tile. 6 is the last of the seven labels and is used when no valid index
     * is stored.
     */
    private int selectedPosition = 6;
    private DefaultSkinListAdapter skinListAdapter;
    private List<Skin> skinList = new ArrayList<>();
    private String conversationId;
    @Override
    protected void setRootView() {
        setContentView(R.layout.fragment_conversation_skin_list);
    }

    @Override
    protected void initData() {
        super.initData();
        conversationId = getIntent().getExtras().getString("conversationId");
        int[] defaultItems = PicUtil.getDefaultConversationBgRes();
        String[] descs = new String[]{"蓝色幻想", "田园风光", "浪漫炫紫", "万物初始", "山色空蒙", "浩瀚海洋", "默认"};
        // The same key can hold an image path written by SkinSettingActivity. Only a one-character
        // value is taken as an index, so a stored path leaves the default.
        String constant = Cache.getConstant(this, "converstionBackage" + conversationId);
        if (!TextUtils.isEmpty(constant) && constant.length() == 1)
            selectedPosition = Integer.valueOf(constant);
        // descs must have at least as many entries as the drawable array, which is walked by
        // index. Exactly one Skin, the one at selectedPosition, starts checked.
        for (int i = 0; i < defaultItems.length; ++i) {
            boolean select = false;
            if (i == selectedPosition) {
                select = true;
            }
            skinList.add(new Skin(descs[i], defaultItems[i], select));
        }
        skinListAdapter = new DefaultSkinListAdapter(skinList);
        skinListAdapter.setOnItemClickListener(this);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("选择背景图");
        setRightText(R.string.confirm);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setAutoMeasureEnabled(true);
        rcv_skin_bg.addItemDecoration(new GridSpacingItemDecoration(3, 16, true));
        rcv_skin_bg.setHasFixedSize(true);
        rcv_skin_bg.setLayoutManager(layoutManager);
        // With no item animator, the two notifyItemChanged calls redraw the tiles without a change
        // animation.
        rcv_skin_bg.setItemAnimator(null);
        rcv_skin_bg.setAdapter(skinListAdapter);
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // Unchecks the old tile and checks the new one, notifying both positions so only those two
        // cells rebind. Tapping the already checked tile clears and then sets the same item.
        skinList.get(selectedPosition).setSelected(false);
        adapter.notifyItemChanged(selectedPosition);
        selectedPosition = position;
        skinList.get(selectedPosition).setSelected(true);
        adapter.notifyItemChanged(selectedPosition);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.toolbar_right) {
            // The index is stored as a string such as '3', the single-character form that initData
            // accepts next time.
            Cache.addConstant(this, "converstionBackage" + conversationId, "" + selectedPosition);
            Bundle bundle = new Bundle();
            bundle.putString("conversationId", conversationId);
            ActivityUtil.showActivity(this, ChatActivity.class, bundle);
        }
        super.onClick(v);
    }
}
