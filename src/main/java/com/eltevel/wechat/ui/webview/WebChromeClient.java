/*
 * Chrome client that keeps a web page's header bar in step with loading and handles upload
 * requests from the page. On each progress tick it sets the more, close and back buttons from
 * rootUrl, the current URL and the operational and closeable flags. It shows the progress bar
 * until 100, then sets the header title. Old and new file chooser callbacks store the WebView's
 * ValueCallback on the WebViewFragment and open a system picker, whose result goes back to that
 * fragment.
 */
package com.eltevel.wechat.ui.webview;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eltevel.wechat.R;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.utils.Cache;

public class WebChromeClient extends android.webkit.WebChromeClient
{
    private ProgressBar progressBar;

    private TextView leftTextView;

    private TextView headerTextView;

    private TextView closeTextView;

    private TextView moreTextView;

    private WebViewFragment webViewFragment;

    private String rootUrl;

    private boolean operational;

    private boolean closeable;

    private String netDiscUrl;//个人网盘链接

    public WebChromeClient(WebViewFragment webViewFragment, String rootUrl, boolean operational, boolean closeable,
                           ProgressBar progressBar, TextView leftTextView, TextView headerTextView, TextView closeTextView, TextView moreTextView)
    {
        this.webViewFragment = webViewFragment;
        this.rootUrl = rootUrl;
        this.operational = operational;
        this.closeable = closeable;
        this.progressBar = progressBar;
        this.leftTextView = leftTextView;//返回按钮
        this.headerTextView = headerTextView;//中间标题
        this.closeTextView = closeTextView;
        this.moreTextView = moreTextView;//更多
        // Read once, when the client is built, from global settings with a fallback default. Pages
        // whose URL starts with this value get a fixed header title.
        this.netDiscUrl = SQLs.getGlobalSettingValueByName("netDiscUrl", "http://pan.company.example/");//获取系统设置中个人网盘的链接
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress)
    {
        // The more button is shown only on closeable, operational screens that are not on one
        // fixed page. Otherwise it is made invisible, but again only if closeable, so
        // non-closeable screens never change it.
        if (!TextUtils.equals(rootUrl, "https://wechat.company.example/privacy/guide.html") && operational) {
            if (closeable) {
                moreTextView.setBackgroundResource(R.drawable.more);
                moreTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if(closeable){
                moreTextView.setVisibility(View.INVISIBLE);
            }
        }

        if(closeable){//关闭按钮的显示和隐藏
           // Close is hidden on the root page and shown once the current URL differs. For example,
           // it appears after following any link away from rootUrl.
           if(TextUtils.equals(view.getUrl(), rootUrl)){
               closeTextView.setVisibility(View.INVISIBLE);
           }else{
               closeTextView.setVisibility(View.VISIBLE);
           }
        }


        // Non-closeable screens hide back on the root URL and on a fixed set of news-page
        // prefixes, and show it elsewhere. Closeable screens always show it.
        if (!closeable) {
            if (!TextUtils.isEmpty(view.getUrl()) &&
                    (TextUtils.equals(view.getUrl(), rootUrl) ||
                        view.getUrl().startsWith("http://mobiletest.company.example:9080/move/chart/news.html")||
                        view.getUrl().startsWith("http://mobile.company.example/move/chart/news.html")||
                        view.getUrl().startsWith("https://mobile.company.example/move/chart/news.html"))
            ) {
                leftTextView.setVisibility(View.INVISIBLE);
            } else {
                leftTextView.setVisibility(View.VISIBLE);
            }
        }else {
            leftTextView.setVisibility(View.VISIBLE);
        }

        if (newProgress == 100)
        {
            progressBar.setVisibility(View.GONE);

            // Titles that are null, contain either apps API path, or start with resize are
            // ignored, so the previous header text stays.
            if(view.getTitle()!=null && (!view.getTitle().contains("/api/apps/myApps")) && (!view.getTitle().contains("/api/apps/allApps"))&&(!view.getTitle().startsWith("resize")))
            {
                if(headerTextView!= null) {
                    //个人网盘参数处理
                    if(!TextUtils.isEmpty(view.getUrl()) && view.getUrl().startsWith(netDiscUrl))
                    {
                        headerTextView.setText("查看分享");
                    }
                    else if (closeable) {
                        headerTextView.setText(view.getTitle());
                    }
                }
            }
        }
        else
        {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(newProgress);
        }

        super.onProgressChanged(view, newProgress);
    }

    // File chooser entry points called by the WebView
    public void openFileChooser(ValueCallback uploadMsg, String acceptType)
    {
        // Single-Uri callbacks go to setUploadMessage, and the Uri[] callback from
        // onShowFileChooser goes to setUploadMessageAboveL, so the fragment knows which one to
        // answer.
        webViewFragment.setUploadMessage(uploadMsg);
        openFileChooser();
    }

    @Override
    public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        webViewFragment.setUploadMessageAboveL(filePathCallback);
        openFileChooser();
        // Returning true tells the WebView the callback will be answered later, from the
        // fragment's activity result.
        return true;
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture)
    {
        webViewFragment.setUploadMessage(uploadMsg);
        openFileChooser();
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        webViewFragment.setUploadMessage(uploadMsg);
        openFileChooser();
    }

    private void openFileChooser()
    {
        Cache.addConstant(webViewFragment.getContext(), "push_state", "true");
        Cache.addConstant(webViewFragment.getContext(), "update_state", "off");

        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        // Started from the fragment with request code 259, and its result handling must match that
        // code. WebViewActivity also forwards every activity result to this fragment.
        webViewFragment.startActivityForResult(Intent.createChooser(i, "File Chooser"), 259);
    }
}
