/*
 * Supplies the pages of the chat input panel. In EMOTION_MODE there is one EmojiFragment per pack
 * name, titled with that name; in any other mode there is a single FunctionFragment. Each fragment
 * receives the listener held at the moment it is created.
 */
package com.eltevel.wechat.widget.ChatInputBox;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

public class ChatInputCategoryAdapter extends FragmentStatePagerAdapter {
	private OnOperationListener listener;
	private List<String> pageTitles;
	private ChatInputBox chatInputBox;
	/**
	 * Fixed at construction. ChatInputBox passes its panel type here.
	 */
	private final int sMode;

	public ChatInputCategoryAdapter(FragmentManager fm,
			ChatInputBox chatInputBox, List<String> pages, int mode) {
		super(fm);
		sMode = mode;
		pageTitles = pages;
		this.chatInputBox = chatInputBox;
	}

	@Override
	public int getCount() {
        if(sMode == EMOTION_MODE){
		return pageTitles.size();}
        return 1;
	}

	public static final int EMOTION_MODE = 1;

	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
        if(sMode == EMOTION_MODE){
		String pack = pageTitles.get(position);
		fragment = EmojiFragment.newInstance(pack);
		((EmojiFragment)fragment).setOnOperationListener(listener);
        }
		else {
            fragment = new FunctionFragment();
            ((FunctionFragment)fragment).setOnOperationListener(listener);
        }
		return fragment;
	}

	/**
	 * Affects only fragments created after this call.
	 */
	public void setOnOperationListener(OnOperationListener listener) {
		this.listener = listener;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles come from the pack list in every mode.
		return pageTitles.get(position);
	}
}
