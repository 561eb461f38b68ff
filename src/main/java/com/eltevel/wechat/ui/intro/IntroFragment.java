/*
 * Builds one introduction slide from a background drawable id and a flag that says whether the
 * slide ends the introduction. Both values travel in the fragment arguments and are copied into
 * fields in onCreate, which onCreateView then reads. On the final slide, a tap anywhere on the
 * slide closes the hosting activity and opens the login screen first when no access token is
 * cached.
 */
package com.eltevel.wechat.ui.intro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.paolorotolo.appintro.ISlideSelectionListener;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.login.LoginActivity;
import com.eltevel.wechat.utils.Cache;

public class IntroFragment extends Fragment implements ISlideSelectionListener {

    /**
     * These keys are shared by the arguments bundle and the saved-state bundle, so both hold the
     * same two entries.
     */
    private static final String BACKGROUND_IMG_ID = "background img";
    private static final String SHOULD_SHOW_BUTTON = "should show button";
    private int backgroundImgId;
    private boolean shouldShowButton;

    /**
     * Values go through setArguments so that the system can rebuild the fragment with the same
     * slide data.
     */
    public static IntroFragment newInstance(int backgroundImgId, boolean shouldShowButton) {
        IntroFragment fragment = new IntroFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(BACKGROUND_IMG_ID, backgroundImgId);
        bundle.putBoolean(SHOULD_SHOW_BUTTON, shouldShowButton);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps backgroundImgId and shouldShowButton across configuration
        // changes without re-reading them.
        setRetainInstance(true);
        // With no arguments the fields keep their defaults: image id 0 and no button.
        if (getArguments() != null && getArguments().size() > 0) {
            backgroundImgId = getArguments().getInt(BACKGROUND_IMG_ID);
            shouldShowButton = getArguments().getBoolean(SHOULD_SHOW_BUTTON);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_intro, container, false);
        View backgroundImg = rootView.findViewById(R.id.ll_background_img);
        // backgroundImgId must be a drawable resource id, because it is passed straight to
        // setBackgroundResource.
        backgroundImg.setBackgroundResource(backgroundImgId);

        if (shouldShowButton) {
            TextView btnFinishIntro = (TextView) rootView.findViewById(R.id.btn_finish_intro);
            btnFinishIntro.setVisibility(View.VISIBLE);
            // The listener sits on the whole root view, so a tap anywhere on the last slide
            // finishes the intro, not only a tap on the button text.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without a stored access token the user has to log in first
                    if (TextUtils.isEmpty(Cache.getConstant(getActivity(), "accesstoken"))) {
                        startActivity(new Intent(getActivity(), LoginActivity.class));
                    }
                    // The intro activity is closed in both cases. When a token exists, it simply
                    // returns to whatever screen lies beneath it.
                    getActivity().finish();
                }
            });
        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(BACKGROUND_IMG_ID, backgroundImgId);
        outState.putBoolean(SHOULD_SHOW_BUTTON, shouldShowButton);
    }

    @Override
    public void onSlideDeselected() {

    }

    @Override
    public void onSlideSelected() {

    }
}
