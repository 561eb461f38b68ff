/*
 * Collects a feedback title, content, type and up to four images, then hands them to the presenter
 * on submit. The image grid is backed by imgPaths, which ends with an add placeholder whenever
 * fewer than MAX_IMAGES pictures are present. Tapping the placeholder opens ImagePicker in multi
 * mode with the remaining quota, and tapping a picture removes it. Picker results arrive in
 * onActivityResult and are appended up to the cap. Type options come from the presenter through
 * showMatterTypePicker, and the chosen one is kept until submit.
 */
package com.eltevel.wechat.ui.addfeedback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.eltevel.common.BindView;
import com.eltevel.data.remote.vos.MatterTypeResult;
import com.eltevel.wechat.R;
import com.eltevel.wechat.base.BaseActivity;
import com.eltevel.wechat.ui.ImagePicker.ImagePicker;
import com.eltevel.wechat.ui.ImagePicker.bean.ImageItem;
import com.eltevel.wechat.utils.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 新增问题反馈：标题、类型、内容和图片
 */
public class AddFeedBackActivity extends BaseActivity implements AddFeedBackContract.View, View.OnClickListener {
    /**
     * The "add picture" cell; the presenter drops it before uploading.
     */
    private static final String ADD_IMAGE = "drawable://2131165464";
    /**
     * Caps the number of entries in imgPaths: four pictures, or fewer pictures plus the add cell.
     */
    private static final int MAX_IMAGES = 4;

    @BindView(id = R.id.et_feedback_title)
    private EditText et_feedback_title;
    @BindView(id = R.id.et_feedback_content)
    private EditText et_feedback_content;
    @BindView(id = R.id.tv_feedback_type, click = true)
    private TextView tv_feedback_type;
    @BindView(id = R.id.rv_feedback_images)
    private RecyclerView rv_feedback_images;
    @BindView(id = R.id.btn_feedback_submit, click = true)
    private Button btn_feedback_submit;

    private AddFeedBackContract.Presenter mPresenter;
    private BaseQuickAdapter<String, BaseViewHolder> imageAdapter;
    /**
     * The adapter is built on this same list, so every change here needs notifyDataSetChanged to
     * show.
     */
    private List<String> imgPaths;
    /**
     * Stays null until a type is picked, and is passed to addMatter as it is.
     */
    private MatterType matterType;

    @Override
    protected void setRootView() {
        setContentView(R.layout.activity_add_feedback);
    }

    @Override
    protected void initData() {
        super.initData();
        mPresenter = new AddFeedBackPresenter(this);
        imgPaths = new ArrayList<>();
        // The grid starts with only the add cell.
        imgPaths.add(ADD_IMAGE);
    }

    @Override
    protected void initWidget() {
        super.initWidget();
        setTitle(R.string.title_problem_feedback);
        setLeftText("返回");

        imageAdapter = new BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_add_feedback_image, imgPaths) {
            @Override
            protected void convert(BaseViewHolder helper, String path) {
                ImageView imageView = helper.getView(R.id.iv_feedback_image);
                if (TextUtils.equals(ADD_IMAGE, path)) {
                    imageView.setImageResource(R.drawable.feedback_add_image);
                } else {
                    // Thumbnails are requested at 200x200 rather than full size.
                    ImageLoaderUtil.getInstance().displayImage("file://" + path, imageView, 200, 200);
                }
            }
        };
        imageAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // Tapping the add cell opens the album; tapping a picture removes it.
                if (TextUtils.equals(ADD_IMAGE, imgPaths.get(position))) {
                    // The earlier selection is cleared so the album starts empty; returned images
                    // are appended to imgPaths instead.
                    ImagePicker.getInstance().clearSelectedImages();
                    ImagePicker.getInstance().setMultiMode(true);
                    // The add cell is counted in imgPaths, so the quota is MAX_IMAGES + 1 - size.
                    // Two pictures plus the cell gives 4 + 1 - 3 = 2.
                    ImagePicker.getInstance().setSelectLimit(MAX_IMAGES + 1 - imgPaths.size());
                    // The reply is matched by ImagePicker.RESULT_CODE_ITEMS, not by this request
                    // code.
                    ImagePicker.getInstance().chooseLocalPicture(AddFeedBackActivity.this, 1002);
                } else {
                    imgPaths.remove(position);
                    // Removing a picture from a full grid frees a slot, so the add cell returns;
                    // the contains check prevents a second one.
                    if (!imgPaths.contains(ADD_IMAGE))
                        imgPaths.add(ADD_IMAGE);
                    imageAdapter.notifyDataSetChanged();
                }
            }
        });
        rv_feedback_images.setLayoutManager(new GridLayoutManager(this, 4));
        rv_feedback_images.setAdapter(imageAdapter);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.tv_feedback_type:
                mPresenter.pickMatterType();
                break;
            case R.id.btn_feedback_submit:
                mPresenter.addMatter(et_feedback_title.getText().toString().trim(),
                        et_feedback_content.getText().toString().trim(), new ArrayList<>(imgPaths), matterType);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == ImagePicker.RESULT_CODE_ITEMS && data != null) {
            ArrayList<ImageItem> images = (ArrayList<ImageItem>) data.getSerializableExtra(ImagePicker.EXTRA_RESULT_ITEMS);
            if (images != null) {
                // The add cell is removed first, so new paths go before it and it is re-added at
                // the end only if room remains. For 3 pictures plus the cell and 2 returned, one
                // is added to reach 4, the second is skipped, and no cell comes back.
                imgPaths.remove(ADD_IMAGE);
                for (ImageItem image : images) {
                    if (imgPaths.size() < MAX_IMAGES)
                        imgPaths.add(image.path);
                }
                if (imgPaths.size() < MAX_IMAGES)
                    imgPaths.add(ADD_IMAGE);
                imageAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPresenter.unSubscribe();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showMatterTypePicker(List<MatterTypeResult> matterTypes) {
        // Both lists are filled in the same order, so a dialog position indexes the matching
        // MatterType.
        final List<MatterType> types = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (MatterTypeResult result : matterTypes) {
            MatterType type = new MatterType(result);
            types.add(type);
            names.add(type.getPickerViewText());
        }
        new MaterialDialog.Builder(this)
                .title("问题反馈类型")
                .items(names)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
                        // Each choice replaces the previous type and updates the label.
                        matterType = types.get(position);
                        tv_feedback_type.setText(matterType.getPickerViewText());
                    }
                })
                .show();
    }

    @Override
    public void backToFeedBacksActivity() {
        // This screen sets RESULT_OK only here, then closes back to its caller.
        setResult(Activity.RESULT_OK);
        finish();
    }
}
