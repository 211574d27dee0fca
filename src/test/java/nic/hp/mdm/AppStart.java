package nic.hp.mdm;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here (README): with the replacement server running, StartActivity is started as
 * the launcher would; its first screen's visible texts are printed and drawn to
 * target/screenshots/start.png. Not part of the test suite (run it with -Dtest=AppStart).
 */
public class AppStart extends AppTest {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        StartActivity activity = start(StartActivity.class);
        idleFor(100);
        System.out.println("---- " + activity.getTitle() + " ----");
        System.out.println(screen(activity));
        View root = activity.getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshots/start.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("---- screenshot: " + png.getPath() + " ----");
    }
}
