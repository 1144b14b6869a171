/*
 * Crops an image handed in by Uri and saves the result as a JPEG in external storage. onCreate
 * reads the "imageUri" string extra, loads it into the crop view asynchronously and wires the save
 * button. A tap requests a 400 by 400 crop and passes it to saveBitmapAspicture, which writes the
 * file, registers it with MediaStore and returns RESULT_OK to the caller.
 */
package tw.com.ralnoria.www.knot.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import tw.com.ralnoria.www.knot.R;

public class PhotoActivity extends AppCompatActivity {

    private CropImageView mCropImageView;
    TextView buttonSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        mCropImageView = (CropImageView) findViewById(R.id.CropImageView);
        buttonSave = (TextView)findViewById(R.id.buttonSave);

        Bundle bundle = getIntent().getExtras();
        // The caller must supply "imageUri" as a string; Uri.parse turns it into the source for
        // the crop view.
        String imageUriStr = bundle.getString("imageUri");
        Uri imageUri = Uri.parse(imageUriStr);
        Log.i("imageUri", imageUri.toString());

        mCropImageView.setImageUriAsync(imageUri);

        buttonSave.setOnClickListener(onCropImageClick);
    }

    View.OnClickListener onCropImageClick =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Asks the crop view for a 400 by 400 result of the current crop window.
            Bitmap cropped = mCropImageView.getCroppedImage(400, 400);

            saveBitmapAspicture(cropped);
        }
    };

    private void saveBitmapAspicture( Bitmap bitmap )   {

        String root = Environment.getExternalStorageDirectory().toString();
        // A fixed name in the external storage root, so each save overwrites the previous photo.
        File file = new File( root, "KnotPhoto.jpg" );

        OutputStream outStream = null;
        try {

            outStream = new FileOutputStream( file );
            // JPEG quality 85 on a scale of 0 to 100.
            bitmap.compress( Bitmap.CompressFormat.JPEG, 85, outStream );

            outStream.flush();
            outStream.close();

            // insertImage adds the saved file to the media gallery, using the file name as both
            // title and description.
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
            // The result and finish come only after a good write; on an IOException the screen
            // stays open and no result is set.
            setResult(Activity.RESULT_OK);
            finish();

        }
        catch( FileNotFoundException e ) {
            e.printStackTrace();
        }
        catch( IOException e ) {
            e.printStackTrace();
        }
        finally {
            // Closes the file when writing failed; after a good close this does nothing.
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
