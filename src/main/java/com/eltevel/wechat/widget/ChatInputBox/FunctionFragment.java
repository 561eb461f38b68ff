/*
 * Builds the paged function panel of the chat input box: five built-in actions followed by app
 * integrations read from the "appIntegrationMessage" global setting. initData fills functionItems
 * with maps. initWidget splits them into 8-item, 4-column GridView pages shown by the inner
 * FunctionPagerAdapter, with indicator dots only when there is more than one page. Item clicks go
 * to the OnOperationListener, by index for built-ins and by appId and appUrl for integrations, and
 * ARouter injection of urlOpenService runs last in initWidget.
 */
package com.eltevel.wechat.widget.ChatInputBox;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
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

import com.alibaba.android.arouter.launcher.ARouter;
import com.eltevel.common.UrlOpenService;
import com.eltevel.wechat.R;
import com.eltevel.wechat.db.SQLs;
import com.eltevel.wechat.ui.conversation.chat.ChatSendAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 横向两行
 *
 */
public class FunctionFragment extends Fragment {

    private Activity aty;
    private ViewPager functionPager;
    private LinearLayout pagePointLayout;
    private RadioButton[] pointViews;
    private GridView[] allPageViews;
    private List<Map<String, Object>> functionItems;
    private static final int ITEM_PAGE_COUNT = 8;//每页显示的功能个数
    private OnOperationListener listener;

    UrlOpenService urlOpenService;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData must run before initWidget, because the page count comes from functionItems.
        aty = getActivity();
        final View view = inflater.inflate(R.layout.fragment_inputbox_function, container, false);
        initData();
        initWidget(view);
        return view;
    }

    private void initData() {
        functionItems = new ArrayList<>();
        // imags and names are parallel arrays in the order picture, photo, file share, sms,
        // collect; this index is the position later passed to selectedFunction(int).
        int[] imags = {R.drawable.chat_send_pic, R.drawable.chat_send_photo, R.drawable.chat_send_file, R.drawable.chat_send_sms, R.drawable.chat_send_collect};
        String[] names = {getString(R.string.chat_send_picture), getString(R.string.chat_send_photo), getString(R.string.chat_send_fileShare),
                getString(R.string.chat_send_sms), getString(R.string.chat_send_collect)};
        for (int i = 0; i < imags.length; i++) {
            Map<String, Object> map = new HashMap<>();
            map.put("image", imags[i]);
            map.put("name", names[i]);
            functionItems.add(map);
        }
        String integrations = SQLs.getGlobalSettingValueByName("appIntegrationMessage");
        if (!TextUtils.isEmpty(integrations)) {
            // The setting is a '|'-separated list of records (the pipe is escaped because split
            // takes a regex). Each record is comma-separated as appId, name, image, appUrl and
            // needs at least four fields, or the indexing below throws
            // ArrayIndexOutOfBoundsException.
            String[] appIntegrations = integrations.split("\\|");
            for (int j = 0; j < appIntegrations.length; j++) {
                Map<String, Object> map = new HashMap<>();
                String[] attrs = appIntegrations[j].split(",");
                map.put("appId", attrs[0]);
                // Built-in items carry an int drawable id under "image", while integrations carry
                // the string from the setting.
                map.put("image", attrs[2]);
                map.put("name", attrs[1]);
                map.put("appUrl", attrs[3]);
                functionItems.add(map);
            }
        }
    }

    private void initWidget(View root) {
        functionPager = (ViewPager) root.findViewById(R.id.frag_pager_function);
        pagePointLayout = (LinearLayout) root.findViewById(R.id.frag_point);
        int allPageCount = functionItems.size();

        // Example: 5 built-ins plus 4 integrations give 9 items, so 9/8 = 1 page plus 1 for the
        // remainder: 2 pages holding 8 and 1. With 8 items per page, the five built-ins always
        // land on page 0.
        int defPageCount = allPageCount / ITEM_PAGE_COUNT + (allPageCount % ITEM_PAGE_COUNT == 0 ? 0 : 1);//计算页数
        allPageViews = new GridView[defPageCount];
        pointViews = new RadioButton[defPageCount];
        for (int pageIndex = 0; pageIndex < defPageCount; pageIndex++) {
            // start is final so that the click listener below can use it to turn a page position
            // into an index into functionItems.
            final int start = pageIndex * ITEM_PAGE_COUNT;
            int end = start + ITEM_PAGE_COUNT;
            if (end > allPageCount)//超出队列长度
                end = allPageCount;
            List<Map<String, Object>> itemList = functionItems.subList(start, end);
            GridView gridView = new GridView(getActivity());
            final ChatSendAdapter sendAdapter = new ChatSendAdapter(getActivity(), itemList);
            gridView.setNumColumns(4);
            // These spacings, and the dot sizes below, are raw pixels, unlike the dip conversions
            // in EmojiFragment.
            gridView.setHorizontalSpacing(48);
            gridView.setVerticalSpacing(12);
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setCacheColorHint(0);
            gridView.setBackgroundResource(android.R.color.transparent);
            gridView.setSelector(android.R.color.transparent);
            gridView.setVerticalScrollBarEnabled(false);
            gridView.setGravity(Gravity.CENTER);
            gridView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            gridView.setAdapter(sendAdapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The listener is read at click time. For built-ins the page position is
                    // passed unchanged, and it equals the global index because they all sit on
                    // page 0.
                    if (listener != null) {
                        // the first five items of the whole list are the built-in functions
                        if (start + position <= 4) listener.selectedFunction(position);
                        else {
                            // An integration item missing appId or appUrl is ignored.
                            Map<String, Object> itemMap = (Map<String, Object>) sendAdapter.getItem(position);
                            if (itemMap != null && itemMap.get("appId") != null && itemMap.get("appUrl") != null)
                                listener.selectedFunction((String) itemMap.get("appId"), (String) itemMap.get("appUrl"));
                        }
                    }
                }
            });
            allPageViews[pageIndex] = gridView;

            //add point
            if (defPageCount > 1) {
                // Dots are created only for multi-page panels, so on a single page pointViews
                // holds nulls and onPageSelected skips them.
                RadioButton gv_item_point = new RadioButton(aty);
                //选择器
                gv_item_point.setBackgroundResource(R.drawable.selector_bg_tip);

                RadioGroup.LayoutParams pointParams = new RadioGroup.LayoutParams(12, 12);
                pointParams.gravity = Gravity.CENTER;
                pointParams.leftMargin = 10;

                pagePointLayout.addView(gv_item_point, pointParams);

                if (pageIndex == 0) {
                    gv_item_point.setChecked(true);
                }

                pointViews[pageIndex] = gv_item_point;
            }
        }

        functionPager.setAdapter(new FunctionPagerAdapter(allPageViews));
        functionPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Checks the dot for the new page and unchecks all others explicitly, because the
                // dots sit in a LinearLayout rather than a RadioGroup.
                for (int i = 0; i < pointViews.length; i++) {
                    if (pointViews[i] != null) pointViews[i].setChecked(i == position);
                }
            }
        });

        // Fills urlOpenService through FunctionFragment$$ARouter$$Autowired; the field is
        // package-private so that class can assign it.
        ARouter.getInstance().inject(this);
    }


    /**
     * Each item listener reads this field at click time, so it may be set before or after the view
     * is built.
     */
    public void setOnOperationListener(OnOperationListener listener) {
        this.listener = listener;
    }

    /**
     * Pager over the fixed GridView array built in initWidget. Pages are never rebuilt because
     * getItemPosition keeps the default result. Its View-based overloads cast the container to
     * ViewPager, so it must only serve a ViewPager.
     */
    public class FunctionPagerAdapter extends PagerAdapter {
        private final GridView[] gridViewList;

        public FunctionPagerAdapter(GridView[] gridViews) {
            this.gridViewList = gridViews;
        }

        @Override
        public int getCount() {
            return gridViewList.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);

        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView(gridViewList[position]);
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(gridViewList[position]);
            return gridViewList[position];
        }
    }
}
