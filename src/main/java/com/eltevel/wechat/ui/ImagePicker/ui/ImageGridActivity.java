/*
 * Lists device images from MediaStore, newest first, in a grid of square-ish cells. When the
 * camera option is on, a leading camera cell shifts every image index by one. The shared
 * ImagePicker singleton holds the mode, limit and selection. In multi mode, taps toggle checks and
 * OK returns the list. In single mode, a tap replaces the selection and then either returns at
 * once or opens ImageCropActivity. Results from preview, crop and camera arrive in
 * onActivityResult. Any RESULT_CODE_ITEMS result that carries data is forwarded to this screen's
 * own caller.
 */
package com.eltevel.wechat.ui.ImagePicker.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.eltevel.common.utils.DensityUtils;
import com.eltevel.wechat.R;
import com.eltevel.wechat.ui.ImagePicker.ImagePicker;
import com.eltevel.wechat.ui.ImagePicker.bean.ImageItem;
import com.eltevel.wechat.ui.ImagePicker.view.SuperCheckBox;
import com.eltevel.wechat.utils.PicUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 本地相册：列出 MediaStore 中的图片。多选模式下点选后"完成"返回；单选模式下点击即返回，需要裁剪时先进入裁剪
 */
public class ImageGridActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * REQUEST_PREVIEW and REQUEST_CAMERA are matched by code in onActivityResult. A crop result is
     * recognised only by its result code.
     */
    private static final int REQUEST_CAMERA = 1001;
    private static final int REQUEST_PREVIEW = 1003;
    private static final int REQUEST_CROP = 1004;

    /**
     * loadImages reads each column by its index in this array, so the order here must match those
     * reads.
     */
    private static final String[] IMAGE_PROJECTION = {
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.ORIENTATION};

    private ImagePicker imagePicker;
    private ArrayList<ImageItem> images = new ArrayList<>();
    private ImageGridAdapter adapter;
    private Button btn_ok;
    private SuperCheckBox cb_origin;
    private int itemSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ImagePicker state written in onSaveInstanceState is put back before anything below reads
        // the singleton.
        if (savedInstanceState != null) ImagePicker.getInstance().restoreInstanceState(savedInstanceState);
        setContentView(R.layout.imagepicker_activity_grid);
        imagePicker = ImagePicker.getInstance();
        // Cell height for four columns with three 2dp gaps. At 3px per dp on a 1080px screen, the
        // gaps are 3*6 = 18px, and integer division gives (1080 - 18) / 4 = 265.
        itemSize = (DensityUtils.getScreenW(this) - DensityUtils.dip2px(this, 2) * 3) / 4;

        ((TextView) findViewById(R.id.ip_tv_des)).setText("图片");
        findViewById(R.id.ip_btn_back).setOnClickListener(this);
        btn_ok = (Button) findViewById(R.id.ip_btn_ok);
        btn_ok.setOnClickListener(this);
        findViewById(R.id.ip_btn_preview).setOnClickListener(this);
        cb_origin = (SuperCheckBox) findViewById(R.id.ip_cb_origin);
        cb_origin.setVisibility(imagePicker.isOriginal() ? View.VISIBLE : View.GONE);
        // 单选时点击图片即返回，不需要完成和预览
        btn_ok.setVisibility(imagePicker.isMultiMode() ? View.VISIBLE : View.GONE);
        // The footer bar holds preview and the original checkbox, which only matter when several
        // images can be chosen.
        findViewById(R.id.ip_footer_bar).setVisibility(imagePicker.isMultiMode() ? View.VISIBLE : View.GONE);

        // Images are queried on the main thread before the adapter exists, so the first getCount
        // already sees the full list.
        loadImages();
        adapter = new ImageGridAdapter();
        GridView gridView = (GridView) findViewById(R.id.ip_gridview);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);
        // Sets the OK and preview buttons for any selection already present, such as one restored
        // above.
        onSelectedChanged();
    }

    private void loadImages() {
        // There is no selection filter, so every image row in external storage is read, sorted by
        // DATE_ADDED descending.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves images empty, and the grid then shows only the camera cell if that
        // option is enabled.
        if (cursor == null) return;
        while (cursor.moveToNext()) {
            ImageItem imageItem = new ImageItem();
            imageItem.path = cursor.getString(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[0]));
            imageItem.size = cursor.getLong(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[1]));
            imageItem.width = cursor.getInt(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[2]));
            imageItem.height = cursor.getInt(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[3]));
            imageItem.orientation = cursor.getInt(cursor.getColumnIndexOrThrow(IMAGE_PROJECTION[4]));
            // Rows without a file path are skipped, so every grid item and returned item has a
            // path.
            if (imageItem.path != null) images.add(imageItem);
        }
        cursor.close();
    }

    /**
     * Returns 1 when grid position 0 is the camera cell, otherwise 0. Subtract it from a grid
     * position to get an index into images.
     */
    private int cameraOffset() {
        return imagePicker.isShowCamera() ? 1 : 0;
    }

    private void onSelectedChanged() {
        int count = imagePicker.getSelectedImages().size();
        // For example, 2 chosen with a limit of 9 shows 完成(2/9). With none chosen, the plain label
        // shows and both buttons are disabled.
        btn_ok.setText(count > 0 ? "完成(" + count + "/" + imagePicker.getSelectLimit() + ")" : "完成");
        btn_ok.setEnabled(count > 0);
        findViewById(R.id.ip_btn_preview).setEnabled(count > 0);
    }

    /**
     * 多选时切换选中状态，超过上限时提示
     */
    private void toggle(ImageItem item) {
        boolean isAdd = !imagePicker.isSelect(item);
        // Only adding is refused at the limit; unchecking a selected item always goes through.
        if (isAdd && imagePicker.getSelectedImages().size() >= imagePicker.getSelectLimit()) {
            Toast.makeText(this, "最多选择" + imagePicker.getSelectLimit() + "张图片", Toast.LENGTH_SHORT).show();
        } else {
            imagePicker.addSelectedImageItem(item, isAdd);
        }
        // The whole grid is redrawn, because this runs from both the cell click and the checkbox
        // click and either cell must show the new state.
        adapter.notifyDataSetChanged();
        onSelectedChanged();
    }

    /**
     * 单选：需要裁剪时进入裁剪，否则直接返回
     */
    private void pickSingle(ImageItem item) {
        // The tapped item replaces the selection at index 0, which is the entry ImageCropActivity
        // reads.
        imagePicker.clearSelectedImages();
        imagePicker.addSelectedImageItem(0, item, true);
        if (imagePicker.isCrop()) {
            startActivityForResult(new Intent(this, ImageCropActivity.class), REQUEST_CROP);
        } else {
            returnResult();
        }
    }

    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra(ImagePicker.EXTRA_RESULT_ITEMS, imagePicker.getSelectedImages());
        // The original-size flag is read from the checkbox even in single mode, where the checkbox
        // sits in the hidden footer.
        intent.putExtra(ImagePicker.EXTRA_ORIGIN, cb_origin.isChecked());
        setResult(ImagePicker.RESULT_CODE_ITEMS, intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.ip_btn_back) {
            finish();
        } else if (id == R.id.ip_btn_ok) {
            returnResult();
        } else if (id == R.id.ip_btn_preview) {
            Intent intent = new Intent(this, ImagePreviewActivity.class);
            intent.putExtra(ImagePicker.EXTRA_SELECTED_IMAGE_POSITION, 0);
            // A copy is sent, so the preview pages over a fixed list while its checks change the
            // shared selection.
            intent.putExtra(ImagePicker.EXTRA_IMAGE_ITEMS, new ArrayList<>(imagePicker.getSelectedImages()));
            intent.putExtra(ImagePicker.EXTRA_ORIGIN, cb_origin.isChecked());
            startActivityForResult(intent, REQUEST_PREVIEW);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only when cameraOffset is 1 can a position be below it, and then only position 0.
        if (position < cameraOffset()) {
            imagePicker.takePicture(this, REQUEST_CAMERA);
            return;
        }
        // With the camera cell shown, grid position 3 maps to images index 2.
        ImageItem item = images.get(position - cameraOffset());
        if (imagePicker.isMultiMode()) {
            toggle(item);
        } else {
            pickSingle(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        imagePicker.saveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This check comes before the request-code branches, so a completed preview or crop also
        // ends this screen.
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null) {
            // 预览或裁剪完成，结果原样交给调用方
            setResult(ImagePicker.RESULT_CODE_ITEMS, data);
            finish();
        } else if (requestCode == REQUEST_PREVIEW) {
            if (data != null) cb_origin.setChecked(data.getBooleanExtra(ImagePicker.EXTRA_ORIGIN, false));
            adapter.notifyDataSetChanged();
            onSelectedChanged();
        } else if (requestCode == REQUEST_CAMERA && resultCode == RESULT_OK) {
            File file = imagePicker.getTakeImageFile();
            // Without the captured file there is nothing to add, and the grid stays as it was.
            if (file == null) return;
            ImagePicker.galleryAddPic(this, file);
            ImageItem item = new ImageItem();
            item.path = file.getAbsolutePath();
            item.size = file.length();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // A bounds-only decode gives the photo's width and height without loading its pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(item.path, options);
            item.width = options.outWidth;
            item.height = options.outHeight;
            item.orientation = PicUtil.readPictureDegree(item.path);
            // In multi mode the new photo joins the existing selection and everything is returned
            // at once. At the limit, the photo is not added and the screen stays open.
            if (imagePicker.isMultiMode()) {
                if (imagePicker.getSelectedImages().size() >= imagePicker.getSelectLimit()) {
                    Toast.makeText(this, "最多选择" + imagePicker.getSelectLimit() + "张图片", Toast.LENGTH_SHORT).show();
                    return;
                }
                imagePicker.addSelectedImageItem(item, true);
                returnResult();
            } else {
                pickSingle(item);
            }
        }
    }

    private class ImageGridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One extra cell when the camera option is on.
            return images.size() + cameraOffset();
        }

        @Override
        public Object getItem(int position) {
            // null marks the camera cell, and getView relies on that to draw it.
            return position < cameraOffset() ? null : images.get(position - cameraOffset());
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.imagepicker_item_grid, parent, false);
                // The height is fixed to itemSize only on first inflation; recycled views keep it.
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemSize));
            }
            ImageView iv_thumb = (ImageView) convertView.findViewById(R.id.ip_iv_thumb);
            SuperCheckBox cb_check = (SuperCheckBox) convertView.findViewById(R.id.ip_cb_check);
            final ImageItem item = (ImageItem) getItem(position);
            convertView.findViewById(R.id.ip_tv_camera).setVisibility(item == null ? View.VISIBLE : View.GONE);
            if (item == null) {
                iv_thumb.setImageDrawable(null);
                cb_check.setVisibility(View.GONE);
                return convertView;
            }
            cb_check.setVisibility(imagePicker.isMultiMode() ? View.VISIBLE : View.GONE);
            // The listener is removed before setChecked, so restoring this row's state on a
            // recycled view does not fire a callback left from an earlier binding.
            cb_check.setOnCheckedChangeListener(null);
            cb_check.setChecked(imagePicker.isSelect(item));
            // A new listener per bind captures this row's item, so a recycled view toggles the
            // image it now shows.
            cb_check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(item);
                }
            });
            // The thumbnail is requested at cell size, so large photos are not decoded at full
            // resolution for the grid.
            imagePicker.getImageLoader().displayImage("file://" + item.path, iv_thumb, itemSize, itemSize);
            return convertView;
        }
    }
}
