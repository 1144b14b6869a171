package tw.com.ralnoria.www.knot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

import tw.com.ralnoria.www.knot.watch.KnotWatch;

/**
 * Starts the app (README: the start command): the manifest's launcher activity, with Bluetooth on
 * and the stand-in watch switched on and in range. After the launch screen's delay it prints the
 * texts of the screen that shows and saves it as target/knot-start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KnotStart extends KnotTestSupport {

    @Test
    public void start() throws Exception {
        new KnotWatch("AA:BB:CC:DD:EE:01");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, launcher.activityInfo.name);
        Activity screen = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        idle(2500);

        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + " ==\n" + texts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/knot-start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
