/*
 * Lists the net-disk file messages of one conversation and lets the user open a file, or select
 * several to forward to conversations or copy into a net-disk folder. The activity is the View of
 * NetDiskFileContract. Its presenter loads data in subscribe and on every search text change, then
 * calls back showData, showEmptyView and the other view methods, which switch the MultiStateView.
 * The toolbar right button toggles multi-choice mode through updateViews, which shows or hides the
 * bottom forward/upload bar. In multi-choice mode an item click toggles its selection; otherwise
 * it opens the file's type "4" attachment URL. The forward and upload buttons start picker
 * activities, and onActivityResult hands the picker's result and the adapter's selection to the
 * presenter.
 */
package com.eltevel.wechat.ui.conversation.netdiskfile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.annotation.Autowired;
import com.alibaba.android.arouter.launcher.ARouter;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.UrlOpenService;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.data.remote.vos.forXMPP.AttachmentVO;
import com.eltevel.data.remote.vos.forXMPP.MessageVO;
import com.eltevel.imagebrowser.view.DividerDecoration;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.ui.netdisk.NetDiskFileListActivity;
import com.eltevel.wechat.ui.pick.PickActivity;
import com.eltevel.wechat.utils.ActivityUtil;
import com.kennyc.view.MultiStateView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class NetDiskFileActivity extends BaseActivity implements NetDiskFileContract.View, SearchView.OnQueryTextListener, BaseQuickAdapter.OnItemClickListener {

    private String conversationId;
    @BindView(id = R.id.searchView)
    private SearchView searchView;
    /**
     * Bottom bar holding the forward and upload buttons. It is visible only while multi-choice
     * mode is on.
     */
    @BindView(id = R.id.layout_netDiskFileOperation)
    private LinearLayout layout_netDiskFileOperation;   //布局-转发/上传
    @BindView(id = R.id.rcv_conversation_netDiskFile)
    private RecyclerView rcv_conversation_netDiskFile;
    @BindView(id = R.id.multiStateView)
    private MultiStateView multiStateView;
    @BindView(id = R.id.ib_group_file_forward, click = true)
    private ImageButton groupFileForward;   //转发
    @BindView(id = R.id.ib_group_file_upload, click = true)
    private ImageButton groupFileUpload;    //上传


    private NetDiskFileAdapter netDiskFileAdapter;
    @Autowired
    UrlOpenService urlOpenService;

    private NetDiskFileContract.Presenter mPresenter;

    @Override
    protected void setRootView() {
        setContentView(R.layout.fragment_conversation_netdisk_file);
    }

    @Override
    protected void initData() {
        super.initData();
        // Like the other extras reads, this needs the launching intent to carry extras. The
        // presenter reads this id through getConversationId.
        conversationId = getIntent().getExtras().getString("conversationId");
        mPresenter = new NetDiskFilePresenter(this);
        // The adapter starts with an empty list and multi-choice off. The first data arrives
        // through showData.
        netDiskFileAdapter = new NetDiskFileAdapter(new ArrayList<MessageVO>(), false);
        netDiskFileAdapter.setOnItemClickListener(this);
        // Fills urlOpenService, which item clicks need in order to open attachment URLs.
        ARouter.getInstance().inject(this);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("网盘文件");
        setRightText(R.string.conversation_info_edit_text);
        // Reaches the SearchView's private mSearchPlate field by reflection to remove its
        // background. Any failure, such as the field being absent, is only printed, and the
        // default background stays.
        Class searchViewClass = searchView.getClass();
        try {
            Field mSearchPlate = searchViewClass.getDeclaredField("mSearchPlate");
            mSearchPlate.setAccessible(true);
            View mSearchEditFrame = (View) mSearchPlate.get(searchView);
            mSearchEditFrame.setBackgroundResource(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The field is expanded and kept expanded. clearFocus then ensures it does not start out
        // focused.
        searchView.setIconified(false);
        searchView.setIconifiedByDefault(false);
        searchView.setQueryHint("搜索");
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);
        ((SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text)).setTextSize(16);

        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setAutoMeasureEnabled(true);
        rcv_conversation_netDiskFile.setLayoutManager(manager);
        // The divider height is 0.5 dp converted to pixels for the current screen density.
        rcv_conversation_netDiskFile.addItemDecoration(new DividerDecoration(getContext(), 1, DensityUtils.dip2px(getContext(), 0.5f), R.color.divider, false));
        rcv_conversation_netDiskFile.setAdapter(netDiskFileAdapter);

        // The retry button inside the error view switches to the loading state and runs the same
        // subscribe call as the first load.
        multiStateView.getView(MultiStateView.VIEW_STATE_ERROR).findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
                mPresenter.subscribe();
            }
        });

        mPresenter.subscribe();
    }

    @Override
    public String getConversationId() {
        return conversationId;
    }

    @Override
    public void showData(List<MessageVO> data) {
        netDiskFileAdapter.setNewData(data);
        multiStateView.setViewState(MultiStateView.VIEW_STATE_CONTENT);
    }

    @Override
    public void showLoadingView() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_LOADING);
    }

    @Override
    public void showEmptyView() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_EMPTY);
    }

    @Override
    public void showErrorView() {
        multiStateView.setViewState(MultiStateView.VIEW_STATE_ERROR);
    }

    @Override
    public void showToast(String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit to SearchView's default handling. Filtering already
        // happens on each text change.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Every change reloads through the presenter, including clearing the field, which passes
        // an empty filter.
        mPresenter.loadNetDiskFiles(newText);
        return false;
    }

    @Override
    public void onClick(View v) {
        Bundle bundle;
        switch (v.getId()) {
            case R.id.ib_group_file_forward: {
                bundle = new Bundle();
                // The same constant is both the bundle value and the request code, so
                // onActivityResult can tell which picker returned.
                bundle.putInt("pickType", Constant.pickType.CONVERSATION_SHARE_NETDISK_FILE);
                ActivityUtil.showActivity(this, PickActivity.class, Constant.pickType.CONVERSATION_SHARE_NETDISK_FILE, bundle);
                break;
            }
            case R.id.ib_group_file_upload: {
                bundle = new Bundle();
                // This screen receives the constant under the key "type", not "pickType" as the
                // forward picker does.
                bundle.putInt("type", Constant.pickType.NETDISK_FILE_SAVE);
                ActivityUtil.showActivity(this, NetDiskFileListActivity.class, Constant.pickType.NETDISK_FILE_SAVE, bundle);
                break;
            }
            case R.id.toolbar_right: {
                // updateViews takes the current mode and switches to the opposite one.
                updateViews(netDiskFileAdapter.isEnableMultichoice());
                break;
            }
            default: {
                break;
            }
        }
        super.onClick(v);
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        MessageVO value = netDiskFileAdapter.getItem(position);
        if (netDiskFileAdapter.isEnableMultichoice()) {    //进入了多选状态
            // Selection is keyed by messageId, so this click flips the stored state for that
            // message. The adapter does not refresh the row itself, so notifyItemChanged follows.
            if (netDiskFileAdapter.isItemChecked(value.messageId)) {
                netDiskFileAdapter.setItemChecked(value, false);  //修改数据index的勾选状态为false
            } else {
                netDiskFileAdapter.setItemChecked(value, true);   //修改数据index的勾选状态为true
            }
            netDiskFileAdapter.notifyItemChanged(position);

            // Both buttons are enabled only while at least one item is selected. For example,
            // unchecking the last selected item disables both.
            if (netDiskFileAdapter.getCheckedItemCount() > 0) {
                enableGroupFileOperationButtons(true);
            } else {
                enableGroupFileOperationButtons(false);
            }
        } else {
            //没有进入多选状态，，，点击 找到附件，并跳转链接进行查看
            AttachmentVO attachmentVO = null;
            // The loop keeps the last attachment whose type is "4". If none matches, or its url is
            // empty, the click does nothing.
            for (AttachmentVO attachment : value.attachments) {
                if (attachment.type.equals("4")) {
                    attachmentVO = attachment;
                }
            }
            String url = attachmentVO != null ? attachmentVO.url : null;
            if (attachmentVO != null && !TextUtils.isEmpty(url)) {
                urlOpenService.open(null, url, null, this);
            }
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies that carry data reach the presenter.
        if (data != null && requestCode == Constant.pickType.CONVERSATION_SHARE_NETDISK_FILE && resultCode == RESULT_OK) {
            List<Conversation> selectedConversations = data.getExtras().getParcelableArrayList("selectedConversations");
            // An empty selection returns before the updateViews call below, so the mode and the
            // selection stay as they were.
            if (selectedConversations == null || selectedConversations.isEmpty()) return;
            //选择完成,进行文件转发
            mPresenter.shareNetDiskFile(selectedConversations, netDiskFileAdapter.getSelectedMessageVOs());
        } else if (data != null && requestCode == Constant.pickType.NETDISK_FILE_SAVE && resultCode == RESULT_OK) {
            //进行文件上传至网盘
            long fid = data.getExtras().getLong("fid");
            // getLong yields 0 if "fid" is missing. The map passed is the adapter's own selection
            // map, and the updateViews call below clears it.
            mPresenter.copyNetDiskFile(fid, netDiskFileAdapter.getSelectedMessageVOs());
        }
        // Runs for every other result, including a cancelled picker, and toggles the mode each
        // time.
        updateViews(netDiskFileAdapter.isEnableMultichoice());
    }

    /**
     * 更新界面布局
     */
    private void updateViews(boolean enableMultichoice) {
        // When the mode is off, the bar is shown, the right text becomes cancel, and multi-choice
        // turns on. When it is on, the reverse happens. Either way the adapter empties the
        // selection.
        if (!enableMultichoice) {  //------->未进入多选状态
            showGroupFileOperationLayout();
            setRightText(R.string.cancel);
        } else {  //---------------------->已经进入多选状态
            hideGroupFileOperationLayout();
            setRightText(R.string.conversation_info_edit_text);
        }
        netDiskFileAdapter.setEnableMultichoice(!enableMultichoice);
    }

    /**
     * 显示底部转发/上传布局
     */
    public void showGroupFileOperationLayout() {
        // Slides the bar from one parent height below its place (y factor 1.0 of the parent) up to
        // its final position (0.0) over 250 ms.
        TranslateAnimation anim1 = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_PARENT, 1.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f);
        anim1.setDuration(250);
        // The buttons start disabled because entering multi-choice mode clears the selection.
        enableGroupFileOperationButtons(false);
        layout_netDiskFileOperation.setVisibility(View.VISIBLE);
        layout_netDiskFileOperation.startAnimation(anim1);
    }

    /**
     * 隐藏底部转发/上传布局
     */
    public void hideGroupFileOperationLayout() {
        layout_netDiskFileOperation.setVisibility(View.GONE);
    }

    /**
     * 转发/上传的可用状态
     */
    public void enableGroupFileOperationButtons(boolean enable) {
        // Both buttons share one enabled state, and each switches between its "ok" and "no" icon
        // to match.
        groupFileForward.setEnabled(enable);
        groupFileUpload.setEnabled(enable);
        groupFileForward.setImageResource(enable ? R.drawable.group_forward_ok : R.drawable.group_forward_no);
        groupFileUpload.setImageResource(enable ? R.drawable.group_upload_ok : R.drawable.group_upload_no);
    }

}
