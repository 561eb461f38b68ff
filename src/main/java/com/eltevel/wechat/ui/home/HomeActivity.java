/*
 * Runs the five-tab home screen: a ViewPager of five fragments is kept in step with a RadioGroup
 * of tab buttons, each side driving the other through a page-selection listener and a
 * checked-change listener. During widget setup it binds the XMPP service when an access token is
 * cached, rebuilds an outdated local database, checks for an APK update and fetches the net-disk
 * token, in that order. The fragments array is shared state: the pager adapter rewrites it with
 * the instances actually attached, and result forwarding and data-update hooks call those entries
 * only while they are added. A static reference to the live instance is set in initData and
 * cleared in onDestroy.
 */
package com.eltevel.wechat.ui.home;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.common.BindView;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.forNetDisk.TokenResult;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.db.models.Attachment;
import com.eltevel.wechat.db.models.Collection;
import com.eltevel.wechat.db.models.Conversation;
import com.eltevel.wechat.db.models.Emoji;
import com.eltevel.wechat.db.models.GlobalSetting;
import com.eltevel.wechat.db.models.Message;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.db.models.Person;
import com.eltevel.wechat.db.models.Relation;
import com.eltevel.wechat.db.models.WorkGroup;
import com.eltevel.wechat.service.XmppService;
import com.eltevel.wechat.ui.home.app.AppFragment;
import com.eltevel.wechat.ui.home.contact.ContactFragment;
import com.eltevel.wechat.ui.home.message.MessageFragment;
import com.eltevel.wechat.ui.home.news.NewsFragment;
import com.eltevel.wechat.ui.home.self.SelfFragment;
import com.eltevel.wechat.updater.ApkUpdater;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.DbUpgradeUtil;

/**
 * 首页：消息、门户、通讯录、应用、我。进入时登录XMPP、检查版本、升级数据库并获取网盘令牌。
 */
public class HomeActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    /**
     * The live home screen; SettingActivity finishes it on logout.
     */
    public static Activity myActivity;

    /**
     * Indexed by tab position, so its order must match both the fragments array and the
     * RadioGroup's children.
     */
    private static final String[] TITLES = new String[]{"消息", "门户", "通讯录", "应用", "我"};

    @BindView(id = R.id.vp_home)
    private ViewPager vp_home;
    @BindView(id = R.id.rg_home_tabs)
    private RadioGroup rg_home_tabs;
    @BindView(id = R.id.tv_home_unread)
    private TextView tv_home_unread;

    /**
     * The pager adapter replaces entries in instantiateItem, so after a restore this holds the
     * fragments the FragmentManager reattached rather than the fresh ones built in initData.
     */
    private Fragment[] fragments;
    private XmppService xmppService;
    /**
     * True only when bindService succeeded; onDestroy unbinds only then, since unbinding a
     * connection that was never bound throws.
     */
    private boolean isBounded = false;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_home);
    }

    @Override
    protected void initData() {
        super.initData();
        // Set before anything else so other screens can reach this activity; onDestroy clears it
        // only if it still points here.
        myActivity = this;
        // Creation order fixes the tab positions: 0 messages, 1 portal, 2 contacts, 3 apps, 4 me.
        fragments = new Fragment[]{MessageFragment.newInstance(), NewsFragment.newInstance(),
                ContactFragment.newInstance(), AppFragment.newInstance(), SelfFragment.newInstance()};
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        hideLeftButton();
        setRightIcon(R.drawable.home_add);

        // A limit of length minus one (4) keeps all five tabs alive off screen, so their views and
        // receivers survive tab switches.
        vp_home.setOffscreenPageLimit(fragments.length - 1);
        vp_home.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // When the FragmentManager already holds a fragment for this position, as after
                // the activity is recreated, super returns that one instead of calling getItem;
                // writing it back keeps the array pointing at the attached instance.
                Fragment fragment = (Fragment) super.instantiateItem(container, position);
                fragments[position] = fragment;
                return fragment;
            }

            @Override
            public int getCount() {
                return fragments.length;
            }
        });
        // Swiping checks the matching tab, which assumes the RadioGroup's children are exactly the
        // tab buttons in page order.
        vp_home.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ((RadioButton) rg_home_tabs.getChildAt(position)).setChecked(true);
            }
        });
        // The listener is set before the first tab is checked, so that check runs onCheckedChanged
        // and applies page 0's title and toolbar.
        rg_home_tabs.setOnCheckedChangeListener(this);
        ((RadioButton) rg_home_tabs.getChildAt(0)).setChecked(true);

        // Messages arrive through the XMPP service while Home lives.
        if (!TextUtils.isEmpty(Cache.getConstant(this, "accesstoken"))) {
            // Bound only when an access token is cached; BIND_AUTO_CREATE creates the service if
            // needed, and the result is kept for onDestroy.
            isBounded = bindService(new Intent(this, XmppService.class), serviceConnection, BIND_AUTO_CREATE);
        }
        // Runs synchronously before the update check and token request, behind a dialog that
        // cannot be cancelled.
        upgradeDatabase();
        ApkUpdater.checkVersion(this);
        getNetDiskToken();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Maps the checked id back to the button's index; an id that matches no child gives -1,
        // which is ignored.
        int position = group.indexOfChild(group.findViewById(checkedId));
        if (position < 0)
            return;
        // Passing false switches pages without the scroll animation.
        vp_home.setCurrentItem(position, false);
        setTitle(TITLES[position]);
        // The portal and Me tabs draw their own header with the same menu.
        if (position == 1 || position == 4) {
            hideToolbar();
        } else {
            showToolbar();
        }
    }

    /**
     * The contacts tab starts the frequent-contacts picker from this activity (request 101); its
     * result is handed on so the tab reloads.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the contacts tab's picker result is passed on, and only while that fragment is
        // added.
        if (requestCode == Constant.pickType.CONTACT_MODIFY_COLLECTION && fragments[2].isAdded())
            fragments[2].onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Badge on the message tab; counts above 99 show "99+".
     */
    public void showUnreadCount(long count) {
        // For example 5 shows "5" and 150 shows "99+", while 0 or a negative count hides the
        // badge.
        if (count > 0) {
            tv_home_unread.setVisibility(View.VISIBLE);
            tv_home_unread.setText(count > 99 ? "99+" : "" + count);
        } else {
            tv_home_unread.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onIncrementalDataUpdated() {
        super.onIncrementalDataUpdated();
        // fragments[0] is the MessageFragment created in initData or the instance restored in its
        // place; it reloads only while attached.
        if (fragments[0].isAdded())
            ((MessageFragment) fragments[0]).updateData();
    }

    /**
     * Confirmed in the version dialog: downloads the new APK with a progress dialog, then opens the
     * installer.
     */
    public void showDownloadDialog(String url) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("正在下载");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A maximum of 100 gives the bar a 0 to 100 range for the updater to fill.
        progressDialog.setMax(100);
        // Not cancelable, so the dialog stays up for the whole download.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new ApkUpdater(this, progressDialog).downloadApk(url);
    }

    /**
     * After an app update the user's database can be older than Constant.DATABASE_VERSION: its
     * tables are rebuilt to the current models, then refilled from the server.
     */
    private void upgradeDatabase() {
        // A null name ends the upgrade, as does a stored version already at or above the current
        // one; for example a stored version of 3 against a constant of 4 goes on to the rebuild.
        String dbName = DBManager.genDbName(Cache.getConstant(this, "userId"));
        if (dbName == null || DbUpgradeUtil.getDbVersion(this, dbName) >= Constant.DATABASE_VERSION)
            return;
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .content("正在升级数据库...")
                .progress(true, 0)
                .widgetColorRes(R.color.active)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .build();
        dialog.show();
        // The database is opened directly here; DBManager's shared instance is cleared only after
        // the rebuild and the version bump.
        SQLiteDatabase db = openOrCreateDatabase(dbName, MODE_PRIVATE, null);
        Class<?>[] tables = new Class<?>[]{Organize.class, WorkGroup.class, Conversation.class, Person.class,
                Relation.class, GlobalSetting.class, Collection.class, Emoji.class, Message.class, Attachment.class};
        // Each model class's table is brought up to that class under the class's simple name, for
        // example Person.class to the table Person.
        for (Class<?> table : tables) {
            DbUpgradeUtil.updateTable(db, table, table.getSimpleName());
        }
        // Recording the current version makes the next launch's check return early, so the rebuild
        // runs once per upgrade.
        db.setVersion(Constant.DATABASE_VERSION);
        // Drops the shared DBManager instance so later access does not keep using one from before
        // the tables were rebuilt.
        DBManager.clearInstance();
        // The code string is passed through unchanged, and the dialog goes with it; the database
        // is closed as soon as this call returns.
        DbUpgradeUtil.updateIncrementalData(db, this, "1,2,3,4,5,6,10,11,12", dialog);
        db.close();
    }

    /**
     * Fetches the personal net-disk token and caches it as "netdiskToken" for the net-disk screens.
     */
    private void getNetDiskToken() {
        // The net-disk base URL comes from the global settings table, with a fixed default passed
        // as the second argument.
        String netDiscUrl = SQLs.getGlobalSettingValueByName("netDiscUrl", "http://netdisk.example/");
        Api.getUserToken(this, netDiscUrl, Constant.appId.NETDISK).subscribe(new ResultObserver<TokenResult>() {
            // Errors and completion are ignored, so a failed request leaves any previously cached
            // token in place.
            @Override
            protected void onError(ApiException ex) {

            }

            @Override
            public void onCompleted() {

            }

            @Override
            public void onNext(TokenResult result) {
                // Only a non-null result with a non-empty token overwrites the cache.
                if (result != null && !TextUtils.isEmpty(result.token)) {
                    Cache.addConstant(HomeActivity.this, "netdiskToken", result.token);
                }
            }
        });
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Called once the bind connects; it logs in with the cached user id only when the
            // service is not already authenticated, so rebinding does not start a second login.
            xmppService = ((XmppService.XmppBinder) service).getService();
            if (!xmppService.isAuthenticated()) {
                xmppService.login(Cache.getConstant(HomeActivity.this, "userId"));
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service's process goes away; the binding stays registered, so
            // isBounded is left as it is.
            xmppService = null;
        }
    };

    @Override
    protected void onDestroy() {
        if (isBounded) {
            unbindService(serviceConnection);
            isBounded = false;
        }
        // Another HomeActivity may have replaced the static reference meanwhile, so this instance
        // clears only its own entry.
        if (myActivity == this)
            myActivity = null;
        super.onDestroy();
    }
}
