/*
 * Validates a feedback form and submits it through Api, uploading any attached images first.
 * pickMatterType fetches the matter types and passes a non-empty list to the view's picker. The
 * public addMatter checks the title and type. It then either submits at once with an empty image
 * string, or starts one upload per image and submits from the callback of the last upload to
 * answer. imageCount and imageUrls are shared by all uploads of one call. Every subscription goes
 * into mSubscriptions, so unSubscribe clears pending requests together.
 */
package com.eltevel.wechat.ui.addfeedback;

import android.text.TextUtils;

import com.eltevel.data.remote.request.Api;
import com.eltevel.data.remote.request.ApiException;
import com.eltevel.data.remote.request.ResultObserver;
import com.eltevel.data.remote.vos.ImageResult;
import com.eltevel.data.remote.vos.MatterTypeResult;
import com.eltevel.data.remote.vos.OneValueResult;
import com.eltevel.data.remote.vos.PagingResult;
import com.eltevel.wechat.db.SQLs;

import java.io.File;
import java.util.List;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class AddFeedBackPresenter implements AddFeedBackContract.Presenter {
    private final AddFeedBackContract.View mView;
    private CompositeSubscription mSubscriptions;

    /**
     * Number of uploads that have answered in the current addMatter call; compared with the image
     * list size to detect the last one.
     */
    private int imageCount;
    /**
     * Comma-joined upload results built up across callbacks and sent with the feedback.
     */
    private String imageUrls;

    public AddFeedBackPresenter(AddFeedBackContract.View view) {
        mView = view;
        mSubscriptions = new CompositeSubscription();


    }

    @Override
    public void subscribe() {
        //do nothing
    }

    @Override
    public void unSubscribe() {
        mSubscriptions.clear();
    }

    @Override
    public void pickMatterType() {
        Subscription s = Api.getMatterTypeList(mView.getContext())
                .subscribe(new ResultObserver<PagingResult<MatterTypeResult>>() {
                    @Override
                    protected void onError(ApiException ex) {
                        mView.showToast(ex.getMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(PagingResult<MatterTypeResult> results) {
                        // non records
                        if (results == null || results.array == null)
                            return;

                        List<MatterTypeResult> matterTypeResults = results.array;
                        if(!matterTypeResults.isEmpty()) {
                            mView.showMatterTypePicker(matterTypeResults);
                        }
                    }
                });

        mSubscriptions.add(s);
    }

    @Override
    public void addMatter(final String title,final String content,final List<String> imgPaths,final MatterType type) {
        if(TextUtils.isEmpty(title)) {
            mView.showToast("请输入标题");
            return ;
        }

        if(type == null) {
            mView.showToast("请选择问题反馈类型");
            return ;
        }

        // A list holding only the fixed drawable entry means no image was chosen; any other list
        // is uploaded after that entry is removed.
        if(imgPaths.size() == 1 && TextUtils.equals(imgPaths.get(0), "drawable://2131165464")) {
            // without picture
            addMatter(title, content, "", type.id);
        }else {
            // with picture
            // step 1 :upload pictures
            this.imageUrls = "";
            this.imageCount = 0;
            // Removes the drawable entry from the caller's list, so the size used as the finish
            // count below counts only real files.
            imgPaths.remove("drawable://2131165464");

            mView.showProgressDialog("正在上传图片...");

            // The upload target comes from the locally stored global setting named ossUrl.
            String ossUrl = SQLs.getGlobalSettingValueByName("ossUrl");
            for(int i=0;i<imgPaths.size();i++) {
                Subscription s = Api.uploadImage(mView.getContext(), ossUrl, new File(imgPaths.get(i)), null)
                        .subscribe(new ResultObserver<ImageResult>() {
                            @Override
                            protected void onError(ApiException ex) {
                                // A failed upload only hides the dialog and shows a toast; the
                                // feedback is not submitted, and uploads still running keep
                                // counting.
                                mView.hideProgressDialog();
                                mView.showToast("对不起，上传问题反馈图片失败了！");
                            }

                            @Override
                            public void onCompleted() {

                            }

                            @Override
                            public void onNext(ImageResult result) {
                                // Example with three images: the replies append "a," then "b,";
                                // the third makes imageCount 3 equal to the size, appends "c"
                                // without a comma and submits "a,b,c". URLs are joined in the
                                // order the replies arrive, not in file order.
                                imageCount++;
                                if(imageCount == imgPaths.size()) {
                                    imageUrls += result.html;
                                    addMatter(title, content, imageUrls, type.id);
                                }else {
                                    imageUrls += (result.html + ",");
                                }
                            }
                        });

                mSubscriptions.add(s);
            }
        }
    }

    /**
     * Sends the final request with imageUrls empty or comma-joined; on success it hides the
     * dialog, thanks the user and leaves the screen through the view.
     */
    private void addMatter(String title,String content,String imageUrls, long matterTypeId) {
        mView.showProgressDialog("正在提交您的问题反馈");

        Subscription s = Api.addMatter(mView.getContext(), title, content, imageUrls, matterTypeId)
                .subscribe(new ResultObserver<OneValueResult>() {
                    @Override
                    protected void onError(ApiException ex) {
                        mView.hideProgressDialog();
                        mView.showToast(ex.getMessage());
                    }

                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onNext(OneValueResult result) {
                        mView.hideProgressDialog();
                        mView.showToast("感谢您的反馈!");

                        mView.backToFeedBacksActivity();
                    }
                });
        mSubscriptions.add(s);
    }
}
