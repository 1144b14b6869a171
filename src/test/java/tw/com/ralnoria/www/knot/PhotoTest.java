/*
 * Checks that the photo screen, given a file Uri in the imageUri extra, crops the picture it
 * loads, writes KnotPhoto.jpg to external storage and finishes with RESULT_OK.
 */
package tw.com.ralnoria.www.knot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import tw.com.ralnoria.www.knot.activities.PhotoActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make Robolectric really encode and decode the bitmaps, so the saved file's size
 * can be read back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends KnotTestSupport {

    @Test
    public void saveWritesTheCroppedPhoto() throws Exception {
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        File file = new File(app.getCacheDir(), "picture.png");
        try (OutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, PhotoActivity.class).putExtra("imageUri", Uri.fromFile(file).toString());
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        // The picture loads off the UI thread, so Save is clicked only once the image view has a
        // drawable.
        waitFor("the picture", 5, () -> ((ImageView) photo.findViewById(R.id.CropImageView)).getDrawable() != null);
        click(photo, R.id.buttonSave);

        assertEquals(Activity.RESULT_OK, shadowOf(photo).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(new File(Environment.getExternalStorageDirectory(), "KnotPhoto.jpg").getPath());
        // The 300 x 200 picture gives a centred 200 x 200 square, starting 50 pixels in, which
        // comes back saved at 400 x 400.
        assertEquals(400, saved.getWidth());
        assertEquals(400, saved.getHeight());
    }
}
