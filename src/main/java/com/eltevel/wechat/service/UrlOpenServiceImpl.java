/*
 * Opens an app entry either as a native Android app or as an in-app web page reached through the
 * ARouter "/app/openUrl" route. The two-argument open picks the target from appId and the form of
 * appUrl: an empty URL shows a toast, and a missing appId opens the URL as a built-in web page.
 * With a valid appId, an http(s) URL opens in the web page, a URL with another scheme is started
 * as a deep link, and anything else is launched as a package name. Deep links and web pages first
 * ask the server for an openId through startAPP and add it as a query parameter. init must be
 * called before open, because the package launch and the openId request use the stored context.
 */
package com.eltevel.wechat.service;

import com.alibaba.android.arouter.facade.annotation.Route;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.UrlOpenService;
import com.eltevel.common.utils.SystemTool;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.OneValueResult;

@Route(path = "/service/urlOpen")
public class UrlOpenServiceImpl implements UrlOpenService{

    /**
     * This context is set by init and is used for the package-name launch and the openId request;
     * toasts and navigation use the caller's activity instead.
     */
    private Context mContext;

    @Override
    public void init(Context context) {
        mContext = context;
    }

    @Override
    public void open(String appId, String appUrl, String downloadUrl, Activity sourceActivity) {
        if(TextUtils.isEmpty(appUrl)) {
            Toast.makeText(sourceActivity,"未能获取到该应用的链接",Toast.LENGTH_SHORT).show();
        } else if (!TextUtils.isEmpty(appId) && !appId.equals("null")) {
            if (!appUrl.startsWith("http://") && !appUrl.startsWith("https://")) {
                if (appUrl.contains("://")) {
                    //安卓调起协议
                    startAPP(appId,appUrl,downloadUrl,"android",sourceActivity);
                } else {
                    //packageName
                    try {
                        // appUrl is used as a package name here, and a NullPointerException from
                        // the launcher is reported to the user as the app not being installed.
                        SystemTool.startAppByPackageName(mContext, appUrl);
                    } catch (NullPointerException e) {
                        Toast.makeText(sourceActivity,"应用未安装",Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                //启动webview
                startAPP(appId, appUrl, downloadUrl, "h5", sourceActivity);
            }
        } else {
            //内置h5应用-启动webview
            ARouter.getInstance()
                    .build("/app/openUrl")
                    .withString("rootUrl", appUrl)
                    .withBoolean("operational", true)
                    .navigation();
        }
    }

    //打开扫码对应的应用页面
    @Override
    public void open(String appId, String scanCode) {
        // A scanned code opens a fixed scan endpoint, with appId and scanCode as path segments,
        // directly in the web page without fetching an openId.
        ARouter.getInstance()
                .build("/app/openUrl")
                .withString("rootUrl", "https://app.example/api/app/scan/" + appId + "/" + scanCode)
                .withBoolean("operational",true)
                .navigation();
    }

    private void startAPP(String appId, final String appUrl, final String downloadUrl, final String appType, final Activity sourceActivity) {
       // If the openId request fails, only a toast is shown and nothing is opened.
       Api.getMyAppOpenId(mContext, appId).subscribe(new ResultObserver<OneValueResult>() {
           @Override
           protected void onError(ApiException e) {
               Toast.makeText(sourceActivity,"应用打开失败",Toast.LENGTH_SHORT).show();
           }

           @Override
           public void onNext(OneValueResult result) {
               if (appType.equals("h5")) {
                   Bundle bundle = new Bundle();
                   if (appUrl.contains("?")) {
                       bundle.putString("rootUrl", appUrl + "&openId="+result.value);
                   } else {
                       bundle.putString("rootUrl", appUrl + "?openId="+result.value);
                   }
                   // Request code 108 returns the web page's result to sourceActivity's
                   // onActivityResult.
                   ARouter.getInstance()
                           .build("/app/openUrl")
                           .with(bundle)
                           .navigation(sourceActivity, 108);
               } else if(appType.equals("android")){
                   try {
                       if (appUrl.contains("?")) {
                           SystemTool.startAppByData(sourceActivity, appUrl + "&openId="+result.value);
                       } else {
                           SystemTool.startAppByData(sourceActivity, appUrl + "?openId="+result.value);
                       }
                   } catch (ActivityNotFoundException e) {
                       // If no installed app handles the deep link, downloadUrl is opened with
                       // ACTION_VIEW instead.
                       Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl));
                       sourceActivity.startActivity(in);
                   }
               }
           }

           @Override
           public void onCompleted() {

           }
       });
    }
}
