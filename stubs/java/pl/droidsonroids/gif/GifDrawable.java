// Stand-in for pl.droidsonroids.gif (android-gif-drawable; its native decoder cannot load on the JVM under
// Robolectric): a drawable of the GIF's first frame, decoded with BitmapFactory. It does not animate.
package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes only the first frame with BitmapFactory and never animates, unlike the library's
 * GifDrawable, which decodes and plays every frame natively; undecodable input throws IOException
 * here.
 */
public class GifDrawable extends BitmapDrawable {

    public GifDrawable(File file) throws IOException {
        this(file.getPath());
    }

    public GifDrawable(String filePath) throws IOException {
        super((Resources) null, check(new File(filePath).isFile() ? BitmapFactory.decodeFile(filePath) : missing(filePath)));
    }

    public GifDrawable(InputStream stream) throws IOException {
        super((Resources) null, check(BitmapFactory.decodeStream(stream)));
    }

    public GifDrawable(byte[] bytes) throws IOException {
        super((Resources) null, check(BitmapFactory.decodeByteArray(bytes, 0, bytes.length)));
    }

    public GifDrawable(Resources res, int id) throws IOException {
        super(res, check(BitmapFactory.decodeResource(res, id)));
    }

    private static Bitmap missing(String filePath) throws FileNotFoundException {
        throw new FileNotFoundException(filePath);
    }

    private static Bitmap check(Bitmap frame) throws IOException {
        if (frame == null) {
            throw new IOException("not a decodable GIF");
        }
        return frame;
    }
}
