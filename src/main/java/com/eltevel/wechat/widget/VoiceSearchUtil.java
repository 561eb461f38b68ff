/*
 * Fills a SearchView from spoken input using the iFlytek cloud recognizer. The constructor creates
 * the recognizer and configures it for JSON results in Mandarin. startSearch shows a dim dialog
 * with a volume icon and starts listening. The listener turns each result into text and merges it
 * with earlier fragments. It then sets the pinyin of the whole text as the query and stops
 * listening. The dialog, the volume icon and the result map are shared between startSearch, the
 * listener and stopSearch. stopSearch destroys the recognizer and nulls the field, so it must be
 * the last call on an instance.
 */
package com.eltevel.wechat.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.eltevel.common.utils.PingYinUtil;
import com.eltevel.wechat.R;
import com.eltevel.wechat.utils.VoiceJsonParser;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceSearchUtil {

    private ImageView iv_voiceVolume;
    private ProgressDialog mIatDialog;
    /**
     * Maps each result's sn to its text. The linked map keeps arrival order, so concatenating its
     * values rebuilds the utterance, and a repeated sn replaces its text in place.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<>();//语音识别结果
    private SpeechRecognizer speechRecognizer;
    private Context mContext;
    private SearchView searchView;

    public VoiceSearchUtil(Context context, SearchView _searchView) {
        mContext = context;
        searchView = _searchView;
        initSpeechRecognizer(context);

    }

    private void initSpeechRecognizer(Context context) {
        // 使用SpeechRecognizer对象，可根据回调消息自定义界面；
        speechRecognizer = SpeechRecognizer.createRecognizer(context, mInitListener);

        //2。设置参数
        // 清空参数
        speechRecognizer.setParameter("params", null);
        // 设置识别引擎
        speechRecognizer.setParameter("engine_type", "cloud");
        // 设置返回结果格式
        speechRecognizer.setParameter("result_type", "json");
        //设置语言
        speechRecognizer.setParameter("language", "zh_cn");
        // 设置语言区域
        speechRecognizer.setParameter("accent", "mandarin");
        speechRecognizer.setParameter("vad_bos", "4000");
        speechRecognizer.setParameter("vad_eos", "1000");
        speechRecognizer.setParameter("asr_ptt", "0");
    }

    /**
     * 初始化语音识别监听器
     */
    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int i) {
            // A non-zero code means the engine did not initialise; the code is shown to the user
            // in a toast.
            if (i != 0) {
                Toast.makeText(mContext, "初始化失败，错误码：" + i, Toast.LENGTH_SHORT).show();
            }
        }
    };

    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            if (mIatDialog != null) {
                mIatDialog.dismiss();
            }

            // The same result string is parsed twice: once for the recognised text and once for
            // its sn key.
            String text = VoiceJsonParser.parseIatResult(results.getResultString());
            String sn = null;
            try {
                JSONObject resultJson = new JSONObject(results.getResultString());
                sn = resultJson.optString("sn");

            } catch (JSONException e) {
                e.printStackTrace();
            }

            mIatResults.put(sn, text);
            StringBuffer resultBuffer = new StringBuffer();
            for (String key : mIatResults.keySet()) {
                resultBuffer.append(mIatResults.get(key));
            }

            if (searchView != null) {
                // Passing false fills the search box without submitting the query.
                searchView.setQuery(PingYinUtil.getPingYin(resultBuffer.toString()), false);
            }

            //停止语音识别
            if (speechRecognizer != null) {
                // Listening is stopped after each delivered result.
                speechRecognizer.stopListening();
            }
        }

        @Override
        public void onError(SpeechError error) {
            if (mIatDialog != null) {
                mIatDialog.dismiss();
            }
        }

        @Override
        public void onEndOfSpeech() {
            if (mIatDialog != null) {
                mIatDialog.dismiss();
            }
        }

        @Override
        public void onBeginOfSpeech() {
        }

        /**
         * 根据录音音量切换音量图标
         */
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            if (iv_voiceVolume != null) {
                // Any positive volume shows the full icon; zero shows the empty one.
                if (volume > 0) {
                    iv_voiceVolume.setImageResource(R.drawable.voice_full);
                } else {
                    iv_voiceVolume.setImageResource(R.drawable.voice_empty);
                }
            }

        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {
        }
    };


    public void startSearch() {
        // Clearing drops fragments from the previous search, so they are not prefixed to the new
        // query.
        mIatResults.clear();
        mIatDialog = new ProgressDialog(mContext);

        Window window = mIatDialog.getWindow();
        window.setBackgroundDrawableResource(R.color.black);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.alpha = 0.3f;//背景明暗显示
        window.setAttributes(lp);


        mIatDialog.show();

        // Set after show() so this layout replaces the one the ProgressDialog installs while being
        // created; the volume icon lookup on the next line depends on it.
        window.setContentView(R.layout.dialog_voice_search);
        iv_voiceVolume = (ImageView) window.findViewById(R.id.iv_voiceVolume);

        speechRecognizer.startListening(mRecognizerListener);

    }

    public void stopSearch() {
        // Clears the results and releases the recognizer; the dialog is dismissed only if one was
        // shown.
        mIatResults.clear();
        speechRecognizer.stopListening();
        speechRecognizer.destroy();
        speechRecognizer=null;

        if (mIatDialog != null) {
            mIatDialog.dismiss();
        }
        mIatDialog =null;

    }


}
