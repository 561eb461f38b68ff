/*
 * Pages through a list of images passed in the intent, starting at a given position. The user can
 * check or uncheck each page in the shared ImagePicker selection. The counter, send button and
 * check box are refreshed from that shared selection after every page change and toggle. Sending
 * returns the selection and the original flag with RESULT_CODE_ITEMS. Back returns only the
 * original flag with RESULT_CANCELED, so the caller can sync its own checkbox.
 */
package com.eltevel.wechat.ui.ImagePicker.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevel.common.utils.DensityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.ImagePicker.ImagePicker;
import com.eltevel.wechat.ui.ImagePicker.bean.ImageItem;
import com.eltevel.wechat.ui.ImagePicker.view.SuperCheckBox;

import java.util.ArrayList;

/**
 * 图片预览：左右滑动查看 extra_image_items；"发送"以 1005 返回已选图片和是否原图，返回键只带回是否原图
 */
public class ImagePreviewActivity extends AppCompatActivity implements View.OnClickListener {
    private ImagePicker imagePicker;
    /**
     * This is the list being paged; the selection itself lives in ImagePicker, and the two can
     * differ.
     */
    private ArrayList<ImageItem> mImageItems;
    /**
     * Index of the visible page, kept current by onPageSelected.
     */
    private int mCurrentPosition;
    private TextView tv_des;
    private Button btn_ok;
    private SuperCheckBox cb_origin;
    private SuperCheckBox cb_check;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.imagepicker_activity_preview);
        imagePicker = ImagePicker.getInstance();
        mCurrentPosition = getIntent().getIntExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, 0);
        mImageItems = (ArrayList<ImageItem>) getIntent().getSerializableExtra(ImagePicker.EXTRA_IMAGE_ITEMS);
        // A missing extra becomes an empty list. The pager is then blank and the counter reads
        // 1/0.
        if (mImageItems == null) mImageItems = new ArrayList<>();

        tv_des = (TextView) findViewById(R.id.ip_tv_des);
        findViewById(R.id.ip_btn_back).setOnClickListener(this);
        btn_ok = (Button) findViewById(R.id.ip_btn_ok);
        btn_ok.setOnClickListener(this);
        cb_origin = (SuperCheckBox) findViewById(R.id.ip_cb_origin);
        cb_origin.setVisibility(imagePicker.isOriginal() ? View.VISIBLE : View.GONE);
        // The caller's checkbox state is carried in, so returning by either send or back keeps
        // both screens in step.
        cb_origin.setChecked(getIntent().getBooleanExtra(ImagePicker.EXTRA_ORIGIN, false));
        cb_check = (SuperCheckBox) findViewById(R.id.ip_cb_check);
        cb_check.setVisibility(imagePicker.isMultiMode() ? View.VISIBLE : View.GONE);
        cb_check.setOnClickListener(this);

        ViewPager viewPager = (ViewPager) findViewById(R.id.ip_viewpager);
        viewPager.setAdapter(new ImagePageAdapter());
        // The page listener is attached after this jump, so the first page's views come from the
        // explicit updateViews call below.
        viewPager.setCurrentItem(mCurrentPosition, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mCurrentPosition = position;
                updateViews();
            }
        });
        updateViews();
    }

    private void updateViews() {
        // For example, the third of five pages shows 3/5.
        tv_des.setText((mCurrentPosition + 1) + "/" + mImageItems.size());
        int count = imagePicker.getSelectedImages().size();
        // The count and limit appear only in multi mode; single mode always shows the plain label.
        btn_ok.setText(imagePicker.isMultiMode() && count > 0 ? "发送(" + count + "/" + imagePicker.getSelectLimit() + ")" : "发送");
        // Guarded because an empty list has no current item to look up.
        if (!mImageItems.isEmpty()) cb_check.setChecked(imagePicker.isSelect(mImageItems.get(mCurrentPosition)));
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ip_btn_back) {
            onBackPressed();
        } else if (id == R.id.ip_btn_ok) {
            // 没有选中时发送当前这张
            if (imagePicker.getSelectedImages().isEmpty() && !mImageItems.isEmpty()) {
                // With nothing checked, the visible page is added, so send always returns at least
                // one image when the list has any.
                imagePicker.addSelectedImageItem(mCurrentPosition, mImageItems.get(mCurrentPosition), true);
            }
            Intent intent = new Intent();
            intent.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, imagePicker.getSelectedImages());
            intent.putExtra(ImagePicker.EXTRA_ORIGIN, cb_origin.isChecked());
            setResult(ImagePicker.RESULT_CODE_ITEMS, intent);
            finish();
        } else if (id == R.id.ip_cb_check) {
            // Same rule as the grid: adding is refused at the limit, and removing always goes
            // through.
            ImageItem item = mImageItems.get(mCurrentPosition);
            boolean isAdd = !imagePicker.isSelect(item);
            if (isAdd && imagePicker.getSelectedImages().size() >= imagePicker.getSelectLimit()) {
                Toast.makeText(this, "最多选择" + imagePicker.getSelectLimit() + "张图片", Toast.LENGTH_SHORT).show();
            } else {
                imagePicker.addSelectedImageItem(mCurrentPosition, item, isAdd);
            }
            updateViews();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra(ImagePicker.EXTRA_ORIGIN, cb_origin.isChecked());
        // RESULT_CANCELED still carries EXTRA_ORIGIN, which the grid's REQUEST_PREVIEW branch
        // reads to update its checkbox.
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private class ImagePageAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return mImageItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own ImageView, so identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(container.getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Pages load at screen size rather than original size, so a large photo is not decoded
            // at full resolution.
            imagePicker.getImageLoader().displayImage("file://" + mImageItems.get(position).path, imageView,
                    DensityUtils.getScreenW(ImagePreviewActivity.this), DensityUtils.getScreenH(ImagePreviewActivity.this));
            container.addView(imageView);
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the ImageView that instantiateItem added and returned.
            container.removeView((View) object);
        }
    }
}
