/*
 * A Robolectric test on a 360x640 dp screen with native graphics. It builds the Audio485366
 * activity through setup and visible, lets DeviceHost run pending work, renders the decor view to
 * target/screen.png, and prints the title of each row in the list. It asserts nothing, so it fails
 * only if a step throws.
 */
package com.mivorio.dev786971.haithamzam.app916758;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the device would: opens the playlist screen, draws it into
 * target/screen.png and prints each row's title.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        final DeviceHost device = new DeviceHost();
        final Audio485366 activity = Robolectric.buildActivity(Audio485366.class).setup().visible().get();
        // Runs after the activity is visible and before drawing, so the picture and the printed
        // rows show the state after that work.
        device.run();

        final View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode is what makes draw
        // produce real pixels.
        final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target folder first, so the stream below can open the file.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        // getChildCount counts only rows the RecyclerView has laid out, so rows below the visible
        // area are not printed.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println(((TextView) recycler.getChildAt(i).findViewById(R.id.title)).getText());
        }
    }
}
