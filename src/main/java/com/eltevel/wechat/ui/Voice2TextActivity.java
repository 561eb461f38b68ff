/*
 * Turns a chat voice message into text. The last path segment of the message URL is joined to the
 * stored ossUrl to form a download address, and the file is saved in the user's voice cache.
 * SpeechRecognizer is then started on that file. Results arrive in pieces keyed by sn; they are
 * kept in arrival order, and the whole text is shown after each piece. Tapping the text, the
 * cancel button or the toolbar entry stops recognition and closes the screen; onDestroy cancels
 * and destroys the recognizer.
 */
package com.eltevel.wechat.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevel.common.BindView;
import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.utils.Cache;
import com.eltevel.wechat.utils.ImageLoaderUtil;
import com.eltevel.wechat.utils.VoiceJsonParser;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Voice2TextActivity extends BaseActivity{
    @BindView(click = true, id = R.id.tv_voice_text)
    TextView tv_voice_text;
    private SpeechRecognizer speechRecognizer;
    /**
     * The LinkedHashMap keeps pieces in arrival order, so joining its values gives the text in the
     * order it was recognized; a repeated sn replaces its earlier piece in place.
     */
    private HashMap<String, String> mIatResults = new LinkedHashMap<String, String>();
    private String voiceUrl;
    @BindView(click = true, id = R.id.btn_cancel)
    TextView btn_cancel;


    @Override
    protected void setRootView() {
        hideToolbar();
        setContentView(R.layout.activity_voice2text);
    }

    @Override
    protected void initData() {
        super.initData();
        // The launching intent must carry voiceUrl in its extras.
        voiceUrl=getIntent().getExtras().getString("voiceUrl");
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        // Created before voice2Text so that the recognizer exists when the download's onNext
        // starts listening.
        speechRecognizer = SpeechRecognizer.createRecognizer(this, mInitListener);
        voice2Text(voiceUrl);
    }
    //下载语音到本地，开始识别语音文件
    private void voice2Text(final String voiceUrl){
        String ossUrl = SQLs.getGlobalSettingValueByName("ossUrl");
        String[] split = voiceUrl.split("/");
        // Only the file name is kept from the message URL: "a/b/c.wav" splits into
        // ["a","b","c.wav"], and c.wav is appended after ossUrl plus /audio/smallfiles/wav_16000/.
        String voiceUrltmp=ossUrl + "/audio/smallfiles/wav_16000/"+split[split.length-1];
        String userId = Cache.getConstant(Voice2TextActivity.this, "userId");
        Api.downloadFile(Voice2TextActivity.this,voiceUrltmp,ImageLoaderUtil.getInstance().getVoiceCacheDir(userId) ).subscribe(new ResultObserver<File>() {
            @Override
            protected void onError(ApiException e) {
                tv_voice_text.setText("语音下载失败");
            }

            @Override
            public void onNext(File path) {
                // Cleared so that pieces from an earlier recognition are not joined to this file's
                // text.
                mIatResults.clear();
                speechRecognizer.setParameter("audio_source", "-2");
                // The downloaded file's absolute path is passed as the recognizer's input source.
                speechRecognizer.setParameter("asr_source_path", path.getAbsolutePath());
               int ret = speechRecognizer.startListening(mRecognizerListener);
                // A non-zero return means listening did not start, and that code is shown to the
                // user.
                if (ret != 0) {
                    Toast.makeText(Voice2TextActivity.this, "识别失败，错误码：" + ret, Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onCompleted() {

            }
        });

    }

    private InitListener mInitListener = new InitListener() {

        @Override
        public void onInit(int code) {
            if (code != 0) {
                Toast.makeText(Voice2TextActivity.this, "初始化失败，错误码：" + code, Toast.LENGTH_SHORT).show();
            }
        }
    };
    private RecognizerListener mRecognizerListener = new RecognizerListener() {

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
        }

        @Override
        public void onBeginOfSpeech() {
        }


        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            String result = VoiceJsonParser.parseIatResult(results.getResultString());
            // If the JSON cannot be parsed, sn stays null and the piece is stored under the null
            // key, which a LinkedHashMap accepts.
            String sn = null;
            // 读取json结果中的sn字段
            try {
                JSONObject resultJson = new JSONObject(results.getResultString());
                sn = resultJson.optString("sn");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mIatResults.put(sn, result);
            StringBuffer resultBuffer = new StringBuffer();
            for (String key : mIatResults.keySet()) {
                resultBuffer.append(mIatResults.get(key));
            }
            // The cancel button is hidden as soon as any text has arrived.
            btn_cancel.setVisibility(View.GONE);

            tv_voice_text.setText(resultBuffer.toString());
            speechRecognizer.stopListening();
        }

        @Override
        public void onError(SpeechError error) {
            // Every recognizer error shows the same no-speech message, whatever its cause.
            tv_voice_text.setText("您好像没说话哦");
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }
    };

    @Override
    protected void onDestroy() {
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
            speechRecognizer.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // All three ids share one branch that stops listening and finishes the screen.
            case R.id.toolbar_left:
                case R.id.tv_voice_text:
                case R.id.btn_cancel:
                    speechRecognizer.stopListening();
                    finish();
        }
    }
}
