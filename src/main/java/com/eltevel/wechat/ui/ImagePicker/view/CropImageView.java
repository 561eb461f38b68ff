/*
 * Draws a bitmap through an image matrix and overlays a darkened mask with a centred rectangular
 * or circular window. Drags and pinches change the matrix. After each change, fixMatrix keeps the
 * image at least as large as the window and covering it. initImage rebuilds the window and matrix
 * whenever the style, window size, bitmap or view size change, and does nothing until both a
 * bitmap and a laid-out size exist. getCropBitmap maps the window back through the inverse matrix
 * to bitmap pixels and scales it to the requested size, optionally masking a circle.
 * saveBitmapToFile writes that result.
 */
package com.eltevel.wechat.ui.ImagePicker.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 裁剪控件：中间是裁剪框（矩形或圆形），框外加遮罩；图片可拖动、双指缩放，始终铺满裁剪框
 */
public class CropImageView extends ImageView {

    public enum Style {
        RECTANGLE, CIRCLE
    }

    /**
     * The window defaults to 250 by 250 and is compared directly with getWidth and getHeight, so
     * these values are pixels.
     */
    private Style mStyle = Style.RECTANGLE;
    private int mFocusWidth = 250;
    private int mFocusHeight = 250;
    private Bitmap mBitmap;
    /**
     * Bitmap-to-view transform shared by drawing, gestures and cropping.
     */
    private Matrix mMatrix = new Matrix();
    /**
     * The window in view coordinates; it stays empty until initImage runs with both a bitmap and a
     * size.
     */
    private RectF mFocusRect = new RectF();
    private Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path mFocusPath = new Path();
    /**
     * Last pointer position, used to turn move events into drag offsets.
     */
    private float mLastX, mLastY;
    private ScaleGestureDetector mScaleDetector;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type lets setImageMatrix alone decide where the bitmap is drawn.
        setScaleType(ScaleType.MATRIX);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(0xAA808080);
        mBorderPaint.setStrokeWidth(2);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Scales about the fingers' focus point; fixMatrix then undoes any shrink below
                // the window or any gap inside it.
                mMatrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                fixMatrix();
                return true;
            }
        });
    }

    public void setFocusStyle(Style style) {
        mStyle = style;
        initImage();
        invalidate();
    }

    public void setFocusWidth(int width) {
        mFocusWidth = width;
        initImage();
    }

    public void setFocusHeight(int height) {
        mFocusHeight = height;
        initImage();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        mBitmap = bm;
        super.setImageBitmap(bm);
        initImage();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change re-centres the image and resets any pan or zoom the user made.
        initImage();
    }

    /**
     * 裁剪框居中，图片按铺满裁剪框缩放并居中
     */
    private void initImage() {
        int viewWidth = getWidth(), viewHeight = getHeight();
        if (mBitmap == null || viewWidth == 0 || viewHeight == 0) return;
        // The window is clamped to the view: a 600px-wide window in a 480px view becomes 480.
        float focusWidth = Math.min(mFocusWidth, viewWidth), focusHeight = Math.min(mFocusHeight, viewHeight);
        // The window is centred. For a 1080x1500 view and a 250x250 window, this gives left 415,
        // top 625, right 665 and bottom 875.
        mFocusRect.set((viewWidth - focusWidth) / 2, (viewHeight - focusHeight) / 2,
                (viewWidth + focusWidth) / 2, (viewHeight + focusHeight) / 2);
        mFocusPath.reset();
        if (mStyle == Style.CIRCLE) {
            // The circle is inscribed in the window, with a radius of half its shorter side.
            mFocusPath.addCircle(mFocusRect.centerX(), mFocusRect.centerY(), Math.min(focusWidth, focusHeight) / 2, Path.Direction.CCW);
        } else {
            mFocusPath.addRect(mFocusRect, Path.Direction.CCW);
        }
        // Fits the whole bitmap into the view unless that would leave it smaller than the window.
        // For a 2000x1000 bitmap, a 1000x1500 view and a 500x500 window, fit = min(0.5, 1.5) = 0.5
        // and minimum = max(0.25, 0.5) = 0.5, so the scale is 0.5 and the image is 1000x500.
        float scale = Math.max(getMinScale(), Math.min((float) viewWidth / mBitmap.getWidth(), (float) viewHeight / mBitmap.getHeight()));
        mMatrix.reset();
        mMatrix.postScale(scale, scale);
        // Centres the scaled bitmap in the view.
        mMatrix.postTranslate((viewWidth - mBitmap.getWidth() * scale) / 2, (viewHeight - mBitmap.getHeight() * scale) / 2);
        setImageMatrix(mMatrix);
    }

    private float getMinScale() {
        // Smallest scale at which both bitmap sides reach the window's sides.
        return Math.max(mFocusRect.width() / mBitmap.getWidth(), mFocusRect.height() / mBitmap.getHeight());
    }

    /**
     * 缩放不小于铺满裁剪框的比例，平移不让裁剪框露出图片外
     */
    private void fixMatrix() {
        RectF imageRect = getImageRect();
        // If a pinch left the image smaller than the window, it is scaled up about the window
        // centre just enough to cover it. For a 400x200 image and a 250x250 window, max(0.625,
        // 1.25) = 1.25 gives 500x250.
        if (imageRect.width() < mFocusRect.width() || imageRect.height() < mFocusRect.height()) {
            float scale = Math.max(mFocusRect.width() / imageRect.width(), mFocusRect.height() / imageRect.height());
            mMatrix.postScale(scale, scale, mFocusRect.centerX(), mFocusRect.centerY());
            imageRect = getImageRect();
        }
        float dx = 0, dy = 0;
        // Pulls back whichever edge has moved inside the window. Only one side per axis can be
        // inside, because the image is now at least as large as the window.
        if (imageRect.left > mFocusRect.left) dx = mFocusRect.left - imageRect.left;
        else if (imageRect.right < mFocusRect.right) dx = mFocusRect.right - imageRect.right;
        if (imageRect.top > mFocusRect.top) dy = mFocusRect.top - imageRect.top;
        else if (imageRect.bottom < mFocusRect.bottom) dy = mFocusRect.bottom - imageRect.bottom;
        mMatrix.postTranslate(dx, dy);
        setImageMatrix(mMatrix);
    }

    private RectF getImageRect() {
        RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        mMatrix.mapRect(rect);
        return rect;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Without a bitmap, default handling applies; otherwise every touch is consumed.
        if (mBitmap == null) return super.onTouchEvent(event);
        // The detector sees each event first, so isInProgress below reflects the current gesture.
        mScaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Only single-finger drags pan the image. During a pinch the last position is
                // still updated, so the drag does not jump when the pinch ends.
                if (event.getPointerCount() == 1 && !mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
                    fixMatrix();
                }
                mLastX = event.getX();
                mLastY = event.getY();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // When a finger lifts, tracking moves to another pointer: index 1 if pointer 0
                // lifted, otherwise index 0. This keeps the next move from jumping.
                mLastX = event.getX(event.getActionIndex() == 0 ? 1 : 0);
                mLastY = event.getY(event.getActionIndex() == 0 ? 1 : 0);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before layout the window is empty, so no mask or border is drawn.
        if (mFocusRect.isEmpty()) return;
        canvas.save();
        canvas.clipRect(0, 0, getWidth(), getHeight());
        Path maskPath = new Path();
        // EVEN_ODD turns the window, which lies inside the full-view rectangle, into a hole, so
        // only the area outside it is darkened.
        maskPath.setFillType(Path.FillType.EVEN_ODD);
        maskPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        maskPath.addPath(mFocusPath);
        Paint maskPaint = new Paint();
        maskPaint.setColor(0xAF000000);
        canvas.drawPath(maskPath, maskPaint);
        canvas.restore();
        // The border is drawn after restore, on top of both the image and the mask.
        canvas.drawPath(mFocusPath, mBorderPaint);
    }

    /**
     * @param expectWidth     输出宽度
     * @param expectHeight    输出高度
     * @param isSaveRectangle 圆形裁剪框时是否按矩形保存
     * @return 裁剪框内的图片，缩放到期望尺寸
     */
    public Bitmap getCropBitmap(int expectWidth, int expectHeight, boolean isSaveRectangle) {
        // Returns null when there is no bitmap or the size is not positive; saveBitmapToFile
        // treats null as failure.
        if (mBitmap == null || expectWidth <= 0 || expectHeight <= 0) return null;
        RectF src = new RectF(mFocusRect);
        if (src.isEmpty()) {
            // 尚未布局时取图片正中与输出等比例的区域
            float scale = Math.min((float) mBitmap.getWidth() / expectWidth, (float) mBitmap.getHeight() / expectHeight);
            src.set(0, 0, expectWidth * scale, expectHeight * scale);
            src.offset((mBitmap.getWidth() - src.width()) / 2, (mBitmap.getHeight() - src.height()) / 2);
        } else {
            Matrix inverse = new Matrix();
            // The inverse matrix carries the window from view coordinates back into bitmap pixels.
            mMatrix.invert(inverse);
            inverse.mapRect(src);
        }
        // Rounding, clamping to the bitmap and a minimum of 1px keep the createBitmap arguments
        // inside the bitmap.
        int left = Math.max(0, Math.round(src.left)), top = Math.max(0, Math.round(src.top));
        int width = Math.max(1, Math.min(mBitmap.getWidth() - left, Math.round(src.width())));
        int height = Math.max(1, Math.min(mBitmap.getHeight() - top, Math.round(src.height())));
        Bitmap cropped = Bitmap.createBitmap(mBitmap, left, top, width, height);
        // Scaled to exactly the requested size, so a window whose aspect differs from the output
        // is stretched.
        Bitmap result = Bitmap.createScaledBitmap(cropped, expectWidth, expectHeight, true);
        if (mStyle == Style.CIRCLE && !isSaveRectangle) {
            Bitmap circle = Bitmap.createBitmap(expectWidth, expectHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(circle);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawColor(Color.TRANSPARENT);
            canvas.drawCircle(expectWidth / 2f, expectHeight / 2f, Math.min(expectWidth, expectHeight) / 2f, paint);
            // SRC_IN keeps the image only where the circle was drawn; everything outside stays
            // transparent.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(result, 0, 0, paint);
            result = circle;
        }
        return result;
    }

    /**
     * 把裁剪结果保存到 folder 下，圆形保存为 png，其余为 jpg
     *
     * @return 保存的文件，失败时为 null
     */
    public File saveBitmapToFile(File folder, int expectWidth, int expectHeight, boolean isSaveRectangle) {
        Bitmap bitmap = getCropBitmap(expectWidth, expectHeight, isSaveRectangle);
        if (bitmap == null) return null;
        // PNG is used only for the masked circle, so its transparent corners survive; JPEG stores
        // no alpha.
        boolean png = mStyle == Style.CIRCLE && !isSaveRectangle;
        if (!folder.exists()) folder.mkdirs();
        // The file name uses the current time in milliseconds, so repeated crops do not overwrite
        // each other.
        File file = new File(folder, "IMG_" + System.currentTimeMillis() + (png ? ".png" : ".jpg"));
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // Quality 90 affects only JPEG; PNG ignores it.
            if (!bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, outputStream)) {
                // If compress fails, the partly written file is removed before reporting failure.
                file.delete();
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // The stream is closed on success, failure and exception alike.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return file;
    }
}
