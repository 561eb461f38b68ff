/*
 * Builds the paged emoji panel of the chat input box for one emoji pack, which newInstance passes
 * in the "emojiPack" argument. initData loads the content. The "默认" pack takes the keys of
 * Constant.EMOJI_UNICODE, while "自定义" and every other pack load Emoji rows through DBManager.
 * initWidget relies on initData having set emojiPack; it turns the content into GridView pages,
 * adds one indicator RadioButton per page to rb_emoji_point, and hands the pages to an
 * EmojiPagerAdapter. Unicode pages edit the ChatInputBox taken from the host ChatActivity
 * directly, pack pages report through the OnOperationListener, and update() rebuilds the pack
 * pages from the database.
 */
package com.eltevel.wechat.widget.ChatInputBox;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.eltevel.common.BindView;
import com.eltevel.common.utils.DensityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.app.Constant;
import com.eltevel.wechat.base.BaseFragment;
import com.eltevel.wechat.db.DBManager;
import com.eltevel.wechat.db.models.Emoji;
import com.eltevel.wechat.ui.conversation.chat.ChatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EmojiFragment extends BaseFragment {
    /**
     * Returns true when s equals the string form of any code point in Constant.EMOJI_UNICODE; a
     * null s never matches. Character.toChars yields two chars for a code point above U+FFFF, so a
     * two-char surrogate pair can match. Every call scans the whole map.
     */
    public static boolean isUnicodeEmoji(String s) {
        for (Map.Entry<String, Integer> stringIntegerEntry : Constant.EMOJI_UNICODE.entrySet()) {
            if (TextUtils.equals(s, new String(Character.toChars(Constant.EMOJI_UNICODE.get(stringIntegerEntry.getKey())))))
                return true;
        }
        return false;
    }

    /**
     * Passed into every EmojiAdapter when pack pages are built, so a listener set after initWidget
     * reaches only pages that update() builds later.
     */
    private OnOperationListener listener;

    private EmojiPagerAdapter emojiPagerAdapter;

    @BindView(id = R.id.vp_emoji)
    private ViewPager vp_emoji;

    @BindView(id = R.id.rb_emoji_point)
    private LinearLayout rb_emoji_point;

    /**
     * Pack name read from the arguments; "默认" selects the Unicode path and "自定义" the custom-emoji
     * path in the methods below.
     */
    private String emojiPack;

    /**
     * Database rows for non-default packs; for "自定义" it also holds an inserted Emoji at every
     * index divisible by 8. It stays null for "默认".
     */
    private List<Emoji> emojiList;

    /**
     * Filled only for "默认"; FaceAdapter maps each key back to its code point.
     */
    private List<String> unicodeEmojiList = new ArrayList<>();
    //底部小圆点
    private RadioButton[] pointViews;
    /**
     * Set in onAttach; both FaceAdapter and the delete handler edit this box's text field
     * directly.
     */
    private ChatInputBox chatInputBox;


    /**
     * The pack travels in the arguments Bundle so that initData and initWidget can read it; both
     * skip all work when the arguments are missing.
     */
    public static EmojiFragment newInstance(String emojiPack) {
        final EmojiFragment fragment = new EmojiFragment();
        final Bundle arguments = new Bundle();
        arguments.putString("emojiPack", emojiPack);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the host to be a ChatActivity; any other host throws
        // ClassCastException here.
        chatInputBox = ((ChatActivity) context).getChatInputBox();
    }

    @Override
    protected View inflaterView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_inputbox_face, container, false);
    }

    @Override
    protected void initData() {
        if (getArguments() != null) {
            // Any pack name other than the two special ones becomes a string literal in the WHERE
            // clause of the last branch, with single quotes doubled so that a name containing '
            // stays one literal.
            emojiPack = getArguments().getString("emojiPack");
            if (TextUtils.equals("自定义", emojiPack)) {
                emojiList = DBManager.getInstance().findAllByWhere(Emoji.class,
                        "isCustom='1' and deleted='0' order by indexOrder asc");
                // The loop inserts a new Emoji at each index divisible by 8 while the list grows,
                // so every 8-item page starts with it. Trace with 9 rows: insert at 0 (size 10),
                // insert at 8 (size 11), loop ends; the pages are [E,r1..r7] and [E,r8,r9]. With
                // no rows nothing is inserted.
                for (int i = 0; i < emojiList.size(); i++)
                    if (i % 8 == 0)
                        emojiList.add(i, new Emoji("drawable://2131165359"));

            } else if (TextUtils.equals("默认", emojiPack)) {
                // The default pack needs no query; its order follows the map's key iteration
                // order.
                unicodeEmojiList.addAll(Constant.EMOJI_UNICODE.keySet());
            } else emojiList = DBManager.getInstance().findAllByWhere(Emoji.class,
                    "isCustom='0' and deleted='0' and pack='" + String.valueOf(emojiPack).replace("'", "''") + "' order by indexOrder asc");
        }
    }

    @Override
    protected void initWidget(View root) {
        // Relies on initData having set emojiPack. With no arguments no adapter is created, and
        // update() needs this adapter.
        if (getArguments() != null) {
            List<View> viewList = null;
            // Non-default packs, including "自定义", go through getEmojiPageViews, which yields a
            // single hint page when the pack is empty.
            if (TextUtils.equals("默认", emojiPack)) {
                viewList = getUnicodeEmojiPageViews();
                emojiPagerAdapter = new EmojiPagerAdapter(viewList);
            } else {
                viewList = getEmojiPageViews(emojiPack);
                emojiPagerAdapter = new EmojiPagerAdapter(viewList);
            }
            vp_emoji.setAdapter(emojiPagerAdapter);
            vp_emoji.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // pointViews is null while no dots have been built, for example for an empty
                    // pack whose only page is the hint. The index matches because each page gets
                    // exactly one dot.
                    if (pointViews != null) {
                        pointViews[position].setChecked(true);
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }
    }

    /**
     * Splits unicodeEmojiList into pages of 20 keys. FaceAdapter adds a delete cell, so a full
     * page shows 21 cells in 7 columns, which is three rows. Example: 45 keys give 45/20 = 2
     * pages, plus 1 for the remainder, so 3 pages holding 20, 20 and 5. With no keys it returns an
     * empty list and leaves rb_emoji_point and pointViews untouched.
     */
    private List<View> getUnicodeEmojiPageViews() {
        final List<View> viewList = new ArrayList<>();
        //内容view
        int allPageCount = unicodeEmojiList.size();
        if (allPageCount > 0) {
            int defPageCount = allPageCount / 20 + (allPageCount % 20 == 0 ? 0 : 1);//每页20个item,计算页数
            pointViews = new RadioButton[defPageCount]; //底部小圆点
            rb_emoji_point.removeAllViews();//清空底部小圆点容器
            for (int pageIndex = 0; pageIndex < defPageCount; pageIndex++) {
                int start = pageIndex * 20;
                int end = start + 20;
                if (end > allPageCount)//超出队列长度
                    end = allPageCount;
                // subList returns a view backed by unicodeEmojiList, so that list must not change
                // structurally while the pages are in use.
                final List<String> emojiItemList = unicodeEmojiList.subList(start, end);
                final GridView gridView = new GridView(this.getActivity());
                final FaceAdapter faceAdapter = new FaceAdapter(getContext(), emojiItemList, chatInputBox);
                gridView.setNumColumns(7);
                gridView.setPadding(DensityUtils.dip2px(this.getActivity(), 6),
                        DensityUtils.dip2px(this.getActivity(), 6),
                        DensityUtils.dip2px(this.getActivity(), 6),
                        DensityUtils.dip2px(this.getActivity(), 6));
                gridView.setHorizontalSpacing(DensityUtils.dip2px(this.getActivity(), 2));
                gridView.setVerticalSpacing(DensityUtils.dip2px(this.getActivity(), 8));
                gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                gridView.setBackgroundResource(android.R.color.transparent);
                gridView.setVerticalScrollBarEnabled(false);
                gridView.setGravity(Gravity.CENTER);
                gridView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                gridView.setAdapter(faceAdapter);
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The last cell is FaceAdapter's extra delete cell. It removes the
                        // character before the cursor, or two characters when isUnicodeEmoji finds
                        // that they form a surrogate-pair emoji; nothing happens with the cursor
                        // at 0. Example: with text "ab" followed by a two-char emoji and the
                        // cursor at 4, it deletes the range 2 to 4.
                        if (position == faceAdapter.getCount() - 1) {
                            int selection = chatInputBox.getEditTextBox().getSelectionStart();
                            if (selection > 0) {
                                String text = chatInputBox.getEditTextBox().getText().toString();
                                if (!TextUtils.isEmpty(text)) {
                                    text = text.substring(0, selection);

                                    // text was cut at the cursor, so its length equals selection
                                    // and both delete ranges end exactly at the cursor.
                                    if (text.length() >= 2 && isUnicodeEmoji(text.substring(text.length() - 2)))
                                        chatInputBox.getEditTextBox().getEditableText().delete(text.length() - 2, selection);
                                    else
                                        chatInputBox.getEditTextBox().getEditableText().delete(text.length() - 1, selection);
                                }
                            }
                        }
                    }
                });
                viewList.add(gridView);
                //添加小圆点
                final RadioButton gv_item_point = new RadioButton(getContext());
                //选择器
                gv_item_point.setBackgroundResource(R.drawable.selector_bg_tip);
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(DensityUtils.dip2px(this.getActivity(), 4),
                        DensityUtils.dip2px(this.getActivity(), 4));
                params.gravity = Gravity.CENTER;
                params.leftMargin = DensityUtils.dip2px(this.getActivity(), 2.5f);
                rb_emoji_point.addView(gv_item_point, params);
                // Only the first dot starts checked, matching the ViewPager's initial page 0.
                if (pageIndex == 0) {
                    gv_item_point.setChecked(true);
                }
                pointViews[pageIndex] = gv_item_point;
            }
        }
        return viewList;
    }

    /**
     * Uses the same paging as the Unicode version but with 8 items per page in 4 columns, which is
     * two rows. Each page is backed by an EmojiAdapter that gets the pack name and the current
     * listener. Example: 10 items give 10/8 = 1 page, plus 1, so 2 pages holding 8 and 2. An empty
     * emojiList yields one centered hint TextView instead, with a different text for "自定义". It
     * requires emojiList to be non-null.
     */
    private List<View> getEmojiPageViews(String emojiPack) {
        final List<View> viewList = new ArrayList<>();
        //内容view
        int allPageCount = emojiList.size();
        if (allPageCount > 0) {
            int defPageCount = allPageCount / 8 + (allPageCount % 8 == 0 ? 0 : 1);//内容2行4列，每页8个item,计算页数
            pointViews = new RadioButton[defPageCount]; //底部小圆点
            // Clearing first keeps the dot row in step with the new pointViews array when update()
            // rebuilds the pages.
            rb_emoji_point.removeAllViews();//清空底部小圆点容器
            for (int pageIndex = 0; pageIndex < defPageCount; pageIndex++) {
                int start = pageIndex * 8;
                int end = start + 8;
                if (end > allPageCount)//超出队列长度
                    end = allPageCount;
                List<Emoji> emojiItemList = emojiList.subList(start, end);
                GridView gridView = new GridView(this.getActivity());
                EmojiAdapter emojiAdapter = new EmojiAdapter(this.getActivity(), emojiItemList, emojiPack, listener);
                gridView.setNumColumns(4);
                gridView.setPadding(DensityUtils.dip2px(this.getActivity(), 6),
                        DensityUtils.dip2px(this.getActivity(), 6),
                        DensityUtils.dip2px(this.getActivity(), 6),
                        DensityUtils.dip2px(this.getActivity(), 6));
                gridView.setHorizontalSpacing(DensityUtils.dip2px(this.getActivity(), 2));
                gridView.setVerticalSpacing(DensityUtils.dip2px(this.getActivity(), 4));
                gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
                gridView.setBackgroundResource(android.R.color.transparent);
                gridView.setVerticalScrollBarEnabled(false);
                gridView.setGravity(Gravity.CENTER);
                gridView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                gridView.setAdapter(emojiAdapter);
                viewList.add(gridView);
                //添加小圆点
                RadioButton gv_item_point = new RadioButton(getContext());
                //选择器
                gv_item_point.setBackgroundResource(R.drawable.selector_bg_tip);
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(DensityUtils.dip2px(this.getActivity(), 4),
                        DensityUtils.dip2px(this.getActivity(), 4));
                params.gravity = Gravity.CENTER;
                params.leftMargin = DensityUtils.dip2px(this.getActivity(), 2.5f);
                rb_emoji_point.addView(gv_item_point, params);
                if (pageIndex == 0) {
                    gv_item_point.setChecked(true);
                }
                pointViews[pageIndex] = gv_item_point;
            }
        } else {
            TextView tvHint = new TextView(getContext());
            if (TextUtils.equals("自定义", emojiPack))
                tvHint.setText("暂时没有表情,快去添加吧");
            else tvHint.setText("暂时没有表情");
            tvHint.setTextSize(20);
            tvHint.setTextColor(getResources().getColor(R.color.text_colorPrimaryDark));
            tvHint.setGravity(Gravity.CENTER);
            tvHint.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            viewList.add(tvHint);
        }
        return viewList;
    }

    /**
     * Reloads custom emoji with the same query and every-8th insertion as initData, whatever
     * emojiPack is, then rebuilds all pages and swaps them into the existing adapter. It must run
     * after initWidget, because emojiPagerAdapter is created there.
     */
    public void update() {
        emojiList = DBManager.getInstance().findAllByWhere(Emoji.class,
                "isCustom='1' and deleted='0' order by indexOrder asc");
        for (int i = 0; i < emojiList.size(); i++)
            if (i % 8 == 0)
                emojiList.add(i, new Emoji("drawable://2131165359"));
        List<View> viewList = getEmojiPageViews(emojiPack);
        // replaceAll clears and refills the list the adapter already holds, and its POSITION_NONE
        // makes the ViewPager drop and re-add every page.
        emojiPagerAdapter.replaceAll(viewList);
    }

    /**
     * Affects only pack pages built after this call, because each EmojiAdapter receives the value
     * when it is constructed.
     */
    public void setOnOperationListener(OnOperationListener listener) {
        this.listener = listener;
    }

}
