/*
 * Launches the radio activity through the host and lays its window out at a fixed 480x800. It then
 * prints the title and description of every row the list created and asserts that at least one
 * exists. The drawn window is saved as a PNG screenshot. The layout has to come before reading the
 * rows and before drawing, because the RecyclerView only adds row views during layout.
 */
package com.mivorio.dev137436.app443465;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertTrue;

/** The start example: launches the radio screen as the launcher would, prints its rows and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void startsTheRadioScreen() throws Exception {
        Host host = new Host();
        Radio87191 radio = host.launch().get();
        RecyclerView list = radio.findViewById(R.id.recycler);
        host.settle();

        View root = radio.getWindow().getDecorView();
        // Exact 480x800 measure specs give a repeatable size for both the row count and the
        // screenshot.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("row " + i + ": " + ((TextView) row.findViewById(R.id.title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.description)).getText());
        }
        assertTrue(list.getChildCount() > 0);

        // The bitmap takes the decor view's size, which is only non-zero after the layout above.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The screenshot.dir system property picks the output folder; without it the file goes to
        // target/screenshots.
        File file = new File(System.getProperty("screenshot.dir", "target/screenshots"), "radio.png");
        // The parent folder may not exist yet, and FileOutputStream would fail without it.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
