/*
 * Static helpers for Android screens: finishing an Activity with a result, reading resources and
 * manifest meta-data, and hiding the soft keyboard. Others hand SMS, email and contact actions to
 * other apps through Intents, add and remove calendar events used as alarms, and show an update
 * dialog. The rest list an organization's parent chain and show it in a dialog, start activities,
 * and show toasts. Some helpers take a Context but cast it to Activity or HomeActivity, so callers
 * must pass that type. addClock and removeClock share the calendar URIs and find events through
 * the caller's id stored in original_id.
 */
package com.eltevel.wechat.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.eltevel.data.remote.vos.AppVersionResult;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.MyApp;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Organize;
import com.eltevel.wechat.ui.home.HomeActivity;
import com.eltevel.wechat.widget.CharAvatarView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivityUtil {
    /**
     * Calendar provider content URIs for the events and reminders tables used by addClock and
     * removeClock.
     */
    private static String calanderEventURL = "content://com.android.calendar/events";
    private static String calanderRemiderURL = "content://com.android.calendar/reminders";

    /**
     * 同 返回键逻辑
     *
     * @param activity
     * @param intent
     */
    public static void back(Context activity, Intent intent) {
        back(activity, intent, null);
    }

    /**
     * 返回键逻辑
     *
     * @param activity
     * @param intent
     * @param bundle   数据包
     */
    public static void back(Context activity, Intent intent, Bundle bundle) {
        // The cast fails unless the Context is an Activity. The result is set before finish() so
        // the calling screen receives RESULT_OK and the intent, with the bundle's extras merged in
        // when one is given.
        Activity activity1 = (Activity) activity;
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity1.setResult(Activity.RESULT_OK, intent);
        activity1.finish();
    }

    /**
     * 获取本地string
     *
     * @param activity
     * @param id       string id
     * @return 针对非数组类型
     */
    public static String getString(Context activity, int id) {
        return activity.getResources().getString(id);
    }

    /**
     * 获取资源颜色
     *
     * @param context
     * @param id
     */
    public static int getColor(Context context, int id) {
        return context.getResources().getColor(id);
    }

    /**
     * 获取清单文件Mete-data标签中的字段值
     *
     * @param context
     * @param key
     * @return
     */
    public static String getMetaValue(Context context, String key) {
        // Reads the app's own manifest meta-data bundle. It returns "error key" only when the
        // package cannot be found; for an absent key, Bundle.getString gives null.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            bundle.getString(key);
            return ai.metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "error key";
        }
    }

    /**
     * Activity内部使用，简化使用隐藏键盘的方法
     * 必须在Acitvity内使用
     *
     * @param activity
     */
    public static void hideInput(Activity activity) {
        // Acts only when a view holds focus, because the window token comes from that view.
        // HIDE_NOT_ALWAYS keeps the keyboard up if it was shown with SHOW_FORCED.
        if (activity.getCurrentFocus() != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(activity.getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * @param context
     * @param num
     * @param str
     * @param code----------这里必须传入Activity的对象，不能传Context，否则无法调取返回数据
     */
    public static void sendSms(Context context, String num, String str, int code) {
        // A smsto: URI opens a composer addressed to the number; sms_body prefills the text. A
        // nonzero code starts it for a result, which needs an Activity; zero starts it from any
        // Context.
        Uri uri = Uri.parse("smsto:" + num);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra("sms_body", str);
        intent.putExtra("exit_on_sent", true);
        if (code != 0) {
            ((Activity) context).startActivityForResult(intent, code);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * 发送邮件
     *
     * @param context   上下文
     * @param address   目的地址
     * @param subject   邮件标题
     * @param text      正文
     * @param pahtArray 路径集合
     */
    public static void sendEmail(Context context, String address, String subject, String text, ArrayList<Uri> pahtArray) {
        Intent email = new Intent();
        // With attachments, the mail uses ACTION_SEND for one Uri or ACTION_SEND_MULTIPLE for
        // several, and the recipient goes in EXTRA_EMAIL. Without attachments, ACTION_SENDTO with
        // a mailto: URI carries the recipient. Subject and text are added in both cases.
        if (pahtArray != null && pahtArray.size() > 0) {
            email.putExtra(Intent.EXTRA_EMAIL, new String[]{address}); // 接受人
            if (pahtArray.size() == 1) {
                //单个附件
                email.setAction(Intent.ACTION_SEND);
                email.putExtra(Intent.EXTRA_STREAM, pahtArray.get(0));
            } else if (pahtArray.size() > 1) {
                //多个附件
                email.setAction(Intent.ACTION_SEND_MULTIPLE);
                email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, pahtArray);
            }
            email.setType("image/*");
            email.setType("message/rfc882");
            Intent.createChooser(email, "Choose Email Client");
        } else {
            email.setAction(Intent.ACTION_SENDTO);
            email.setData(Uri.parse("mailto:" + address)); // 接受人
        }
        email.putExtra(Intent.EXTRA_SUBJECT, subject);// 主题
        email.putExtra(Intent.EXTRA_TEXT, text);// 正文
        context.startActivity(email);
    }

    /**
     * 新建联系人方法
     *
     * @param context
     */
    public static void newContact(Context context, String name, String phone) {
        Intent intent = new Intent(Intent.ACTION_INSERT);
        intent.setType("vnd.android.cursor.dir/person");
        intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(android.provider.ContactsContract.Intents.Insert.PHONE, phone);
        context.startActivity(intent);
    }

    /**
     * 已有联系人方法
     *
     * @param context
     */
    public static void existingContact(Context context, String name, String phone) {
        // INSERT_OR_EDIT lets the user pick an existing contact or create one. The number goes
        // into the tertiary phone field.
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType("vnd.android.cursor.item/person");
        intent.putExtra(android.provider.ContactsContract.Intents.Insert.NAME, name);
        intent.putExtra(android.provider.ContactsContract.Intents.Insert.TERTIARY_PHONE, phone);
        context.startActivity(intent);
    }

    /**
     * <p>
     * 向系统添加一个闹钟方法，添加日历事件，以某种形式提醒着来现实一个定时效果
     * </p>
     *
     * @param context
     * @param who     设置谁的定时
     * @param dtStart 闹钟开始时间
     * @param dtEnd   闹钟结束时间（在这个时间内没有关闭闹钟，自动关闭此定时）
     * @param title   闹钟标题
     * @param description 闹钟描述
     * @param how_long 提前多久时间提醒（单位：分钟）
     */
    public static long addClock(Context context, Long who, long dtStart, long dtEnd, String title, String description, int how_long) {
        //1.向日历事件表中加数据
        ContentValues values = new ContentValues();
        // Storing the caller's id in original_id is what lets removeClock find the events added
        // under it.
        values.put("original_id", who);
        values.put("title", title);
        values.put("description", description);
        values.put("calendar_id", 1);
        values.put("dtstart", dtStart);
        values.put("dtend", dtEnd);
        values.put("hasAlarm", 1);
        values.put("eventTimezone", "Asia/Shanghai");//时区
        Uri calanderEvent = context.getContentResolver().insert(Uri.parse(calanderEventURL), values);

        //2.从返回的uri中取刚插入的日历事件id
        String myEventsId = calanderEvent.getLastPathSegment();
        // The insert returns the new row's URI, and its last path segment is the event id. For
        // example, a URI ending in /events/42 gives 42, which the reminder row must reference.
        long eventID = Long.parseLong(myEventsId);

        //3.向日历提醒表插入一条数据
        ContentValues values2 = new ContentValues();
        values2.put("event_id", eventID);
        // The reminder fires how_long minutes before dtStart.
        values2.put("minutes", how_long);//提前多少分钟打响铃
        values2.put("method", 1);//提醒方式
        context.getContentResolver().insert(Uri.parse(calanderRemiderURL), values2);
        // Returns the caller's id rather than the calendar event id; that id is the value
        // removeClock expects.
        return who;
    }

    /**
     * 移除一个闹钟方法
     *
     * @param context
     * @param who     标识
     */
    public static void removeClock(Context context, Long who) {
        // Deletes every event row whose original_id equals the given id.
        context.getContentResolver().delete(Uri.parse(calanderEventURL), "original_id=" + who, null);
    }


    /**
     * 强制更新
     */
    public static void  setForcedUpdate(final Context context, final AppVersionResult appVersionResult, boolean forcedUpdate) {
        // The confirm button casts the context to HomeActivity to start the download, so this
        // dialog must be opened from that screen.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .title(R.string.versionUpdate_hint)
                .content(appVersionResult.updateIntro)
                .positiveText(R.string.confirm)
                .positiveColorRes(R.color.active)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        ((HomeActivity) context).showDownloadDialog(appVersionResult.downloadUrl);
                    }
                });

        // For a forced update, the listener returns true for the back key, which consumes it.
        // Outside taps don't cancel the dialog and no cancel button is added, so confirming is the
        // only way out. Otherwise a cancel button is added.
        if (forcedUpdate) {
            builder.keyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
            builder.canceledOnTouchOutside(false);

        } else {
            builder.negativeColorRes(R.color.active);
            builder.negativeText(R.string.cancel);
        }
        builder.build().show();
    }


    /**
     * 向上查询组织机构名字
     *
     * @param organize
     */
    public static List<List<String>> getOrganizeName(Organize organize) {
        // Walks up parentId links, collecting names. It stops when lookup returns null or reaches
        // an organization whose parentId is the string "null", and that top organization's name is
        // not added. Example: A's parent is B, B's parent is C, and C's parentId is "null". The
        // list grows to [A, B], stops at C, and is reversed to [B, A], topmost first. The outer
        // list holds this single path.
        String s = organize.getName();
        List<List<String>> organizeList = new ArrayList<>();
        List<String> name = new ArrayList<>();
        name.add(s);
        organize = DBManager.getInstance().findById(organize.getParentId(), Organize.class);
        while (null != organize && !TextUtils.equals(organize.getParentId(), "null")) {
            if (null != organize)
                name.add(organize.getName());
            organize = DBManager.getInstance().findById(organize.getParentId(), Organize.class);
        }
        Collections.reverse(name);
        organizeList.add(name);
        return organizeList;
    }

    /**
     * 弹窗显示组织机构名字
     *
     * @param context
     */
    public static void dialogOrganizeName(final Activity context, List<List<String>> organizeName) {
        // The dialog is shown first so its window exists before the custom layout is set into it.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.show();
        Window window = alertDialog.getWindow();
        window.setContentView(R.layout.dialog_organize_name);
        LinearLayout linear = (LinearLayout) window.findViewById(R.id.linearOrganizeName);
        CharAvatarView imageAvatar = (CharAvatarView) window.findViewById(R.id.imageAvatar);
        ImageLoaderUtil.getInstance().displayRoundAvatar("drawable://2131165331", null, imageAvatar);
        // Each path becomes one TextView. Names are joined with "──", the leading separator is
        // cut, and the last name is removed and re-added inside a colored font tag. Example: [B,
        // A] gives "──B──A", then "B──A", then "B──", then "B──" followed by a blue A.
        for (List<String> list : organizeName) {
            String s = "";
            StringBuffer title = new StringBuffer();
            String last = "";
            for (String s1 : list) {
                last = s1;
                title.append("──" + s1);
            }
            s += title.substring(2);
            s = s.replace(last, "");
            s += String.format("<font color='#2B99ED'>%s</font>", last);
            Spanned html = Html.fromHtml(s);
            TextView text = new TextView(context);
            text.setText(html);
            linear.addView(text);
        }
    }

    /**
     * 显示新的界面
     *
     * @param activity
     * @param activityClass
     */
    public static void showActivity(Activity activity,
                                    Class<?> activityClass, Bundle bundle) {
        Intent intent = new Intent();
        intent.putExtras(bundle);
        intent.setClass(activity, activityClass);
        activity.startActivity(intent);
    }

    /**
     * 显示新的带返回数据界面
     *
     * @param activity
     * @param activityClass
     */
    public static void showActivity(Activity activity,
                                    Class<?> activityClass, int requestCode) {
        Intent intent = new Intent();
        intent.setClass(activity, activityClass);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 显示新的带返回数据界面
     *
     * @param activity
     * @param activityClass
     * @param bundle
     * @param requestCode   请求码
     */
    public static void showActivity(Activity activity,
                                    Class<?> activityClass, int requestCode, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClass(activity, activityClass);
        intent.putExtras(bundle);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 显示新的界面
     *
     * @param activity
     * @param activityClass
     */
    public static void showActivity(Activity activity, Class<?> activityClass) {
        Intent intent = new Intent();
        intent.setClass(activity, activityClass);
        activity.startActivity(intent);
    }

    /**
     * 显示新的界面并关闭当前界面
     *
     * @param activity
     * @param activityClass
     */
    public static void skipActivity(Activity activity,
                                    Class<?> activityClass, Bundle bundle) {
        // Starts the new screen before finishing this one, so the current screen leaves the back
        // stack.
        showActivity(activity, activityClass, bundle);
        activity.finish();
    }

    /**
     * 显示新的界面并关闭当前界面
     *
     * @param activity
     * @param activityClass
     */
    public static void skipActivity(Activity activity, Class<?> activityClass) {
        showActivity(activity, activityClass);
        activity.finish();
    }

    /**
     * @param context
     * @param id
     */
    public static void showToast(Context context, int id) {
        Toast.makeText(context, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * @param context
     * @param msg
     */
    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String msg) {
        // Uses the application instance as the Context, so it can be called where no Activity is
        // at hand.
        Toast.makeText(MyApp.instance, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(int msg) {
        Toast.makeText(MyApp.instance, msg, Toast.LENGTH_SHORT).show();
    }
}
