/*
 * Shows the app's about screen: a QR code for the download page, the installed version, and a
 * bottom-sheet share board opened from the toolbar's right button. initWidget builds the sheet's
 * five-column grid with a header and a cancel footer, then fills platforms in the same order the
 * adapter lists its share items, so onItemClick can map a tapped position straight to a platform.
 * A dim overlay, blackView, fades with the sheet's slide and collapses the sheet when tapped.
 * Share results come back through onActivityResult to the share SDK, which is released in
 * onDestroy.
 */
package com.eltevel.wechat.ui.about;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.eltevel.common.BindView;
import com.eltevel.common.utils.AppUtil;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.common.utils.SystemTool;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.utils.PicUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.SnsPlatform;

import java.util.ArrayList;

public class AboutActivity extends BaseActivity implements BaseQuickAdapter.OnItemClickListener{

    /**
     * Shared content used by onItemClick for every platform; the SMS branch ignores title and text
     * and puts shareUrl into its own message instead.
     */
    public static String shareUrl = Constant.url.PAGE_DOWNLOAD;
    public static String title = "示例公司在线交流客户端NBLINK来啦";
    public static String text = "在线交流，协同工作，移动办公，带你体验不一样的工作效率";


    @BindView(id = R.id.iv_about_logo)
    private ImageView iv_about_logo;   //二维码
    @BindView(id = R.id.tv_about_version)
    private TextView tv_about_version;    //版本显示
    @BindView(id = R.id.rcv_about_share)
    private RecyclerView rcv_about_share;
    @BindView(id = R.id.blackView)
    public View blackView;

    /**
     * Created in initWidget after the overlay listener is attached; that listener only reads it on
     * a click, by which time it is set.
     */
    private  BottomSheetBehavior behavior;
    /**
     * Indexed by adapter position in onItemClick, so its order must match the item order built in
     * AppInfoShareAdapter: SMS, WeChat, Moments, QQ, Weibo.
     */
    public ArrayList<SnsPlatform> platforms = new ArrayList<>();

    private Bitmap codeBitmap = null;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_about);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle("关于");
        setLeftText("设置");
        setRightText(R.string.forward_share);
        //生成二维码
        codeBitmap = PicUtil.create2DCoderBitmap(this,"", Constant.url.PAGE_DOWNLOAD,500,500);
        iv_about_logo.setImageBitmap(codeBitmap);
        String versionText = "软件版本:" + SystemTool.getAppVersion(this);
        tv_about_version.setText(versionText);
        blackView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });

        behavior = BottomSheetBehavior.from(rcv_about_share);
        behavior.setBottomSheetCallback(new BottomSheetCallback());
        // Five columns fit all five share items in a single row.
        GridLayoutManager layoutManager =  new GridLayoutManager(this,5);
        layoutManager.setAutoMeasureEnabled(true);
        rcv_about_share.setLayoutManager(layoutManager);
        // Starts with an empty list because the adapter's constructor adds its five items to it.
        AppInfoShareAdapter appInfoShareAdapter = new AppInfoShareAdapter(new ArrayList<ShareItem>());
        rcv_about_share.setAdapter(appInfoShareAdapter);
        appInfoShareAdapter.setOnItemClickListener(this);

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        final TextView textView = new TextView(this);
        textView.setText("分享到");
        textView.setTextColor(ContextCompat.getColor(AboutActivity.this,R.color.white));
        textView.setPadding(DensityUtils.dip2px(this, 9),0,DensityUtils.dip2px(this,9),DensityUtils.dip2px(this,9));
        textView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
        textView.setLayoutParams(lp);

        // The header label sits above the grid, and the footer added below sits under it, both
        // inside the sheet.
        appInfoShareAdapter.addHeaderView(textView);

        LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp1.setMargins(DensityUtils.dip2px(this, 9), DensityUtils.dip2px(this, 24), DensityUtils.dip2px(this, 9), 0);
        TextView textView1 = new TextView(this);
        textView1.setText("取消");
        textView1.setTextSize(16);
        textView1.setPadding( DensityUtils.dip2px(this,4), DensityUtils.dip2px(this,8), DensityUtils.dip2px(this,4), DensityUtils.dip2px(this,8));
        textView1.setTextColor(ContextCompat.getColor(AboutActivity.this, R.color.active));
        textView1.setBackgroundResource(R.drawable.round_conner_edittext);
        textView1.setGravity(Gravity.CENTER);
        textView1.setLayoutParams(lp1);
        appInfoShareAdapter.addFooterView(textView1);

        // Cancel only collapses the sheet, the same as tapping the overlay.
        textView1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        initPlatforms();
    }

    private void initPlatforms(){
        platforms.clear();
        platforms.add(SHARE_MEDIA.SMS.toSnsPlatform());
        platforms.add(SHARE_MEDIA.WEIXIN.toSnsPlatform());
        platforms.add(SHARE_MEDIA.WEIXIN_CIRCLE.toSnsPlatform());
        platforms.add(SHARE_MEDIA.QQ.toSnsPlatform());
        platforms.add(SHARE_MEDIA.SINA.toSnsPlatform());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.toolbar_right:    //分享
                // Only the right toolbar button is handled here; every click, including this one,
                // still reaches the base class afterwards.
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                break;
        }
        super.onClick(v);
    }


    @Override
    public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
        // The sheet is collapsed before sharing starts, so the overlay goes away whatever the
        // share outcome.
        behavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        UMWeb web = new UMWeb(shareUrl);
        web.setTitle(title);//标题
        web.setThumb(new UMImage(this, R.mipmap.app_icon));  //缩略图
        web.setDescription(text);//描述
        // Three cases: SMS sends only a text with the link; Weibo is shared only if its package is
        // installed, otherwise a toast says so; every other platform gets the web card with title,
        // thumbnail and description.
        if(platforms.get(position).mPlatform  == SHARE_MEDIA.SMS){
            new ShareAction(this)
                    .withText("示例公司推荐您一起使用企业微信NBLink，下载地址："+shareUrl)
                    .setPlatform(platforms.get(position).mPlatform)
                    .setCallback(shareListener)
                    .share();
        }else if(platforms.get(position).mPlatform == SHARE_MEDIA.SINA ){ //新浪微博专门判断
            if(AppUtil.isAppInstalled(this,"com.sina.weibo")){
                new ShareAction(this)
                        .withText(title)
                        .withMedia(web)
                        .setPlatform(platforms.get(position).mPlatform)
                        .setCallback(shareListener)
                        .share();
            }else {
                Toast.makeText(this,"未安装微博客户端",Toast.LENGTH_SHORT).show();
            }
        }else {
            new ShareAction(this)
                    .withText(title)
                    .withMedia(web)
                    .setPlatform(platforms.get(position).mPlatform)
                    .setCallback(shareListener)
                    .share();
        }

    }
    /**
     * Only errors are acted on: a QQ error is reported as QQ not being installed and a WeChat or
     * Moments error as WeChat not being installed, while errors from other platforms and all
     * start, result and cancel events pass silently.
     */
    private UMShareListener shareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {

        }

        @Override
        public void onResult(SHARE_MEDIA platform) {

        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            if(platform == SHARE_MEDIA.QQ){
                Toast.makeText(AboutActivity.this,"未安装QQ客户端",Toast.LENGTH_SHORT).show();
            }else if(platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE){
                Toast.makeText(AboutActivity.this,"未安装微信客户端",Toast.LENGTH_SHORT).show();
            }

        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results returned by the platform apps to the share SDK so it can report the
        // outcome to shareListener.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the share SDK for this activity once the screen closes.
        UMShareAPI.get(this).release();
    }

    /**
     * Keeps the overlay in step with the sheet: any slide shows it with alpha equal to the slide
     * offset, so halfway open, offset 0.5, gives a half-dark overlay, and reaching collapsed or
     * hidden sets it to GONE so it stops catching touches.
     */
    private class BottomSheetCallback extends BottomSheetBehavior.BottomSheetCallback{

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
           if(newState == BottomSheetBehavior.STATE_COLLAPSED || newState == BottomSheetBehavior.STATE_HIDDEN){
               blackView.setVisibility(View.GONE);
           }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {
            blackView.setVisibility(View.VISIBLE);
            ViewCompat.setAlpha(blackView,slideOffset);
        }
    }

}
