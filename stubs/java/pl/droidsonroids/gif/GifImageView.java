// Stand-in for pl.droidsonroids.gif (android-gif-drawable; its native decoder cannot load on the JVM under
// Robolectric): the ImageView the layouts name, showing a GifDrawable (its first frame) like any drawable.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context) {
        super(context);
    }

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GifImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
