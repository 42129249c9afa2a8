/*
 * Launches the app in a Robolectric test, prints the main tab titles, the first screen's title and
 * the URL its browser last loaded, then draws the whole window into a bitmap and writes it as a
 * PNG file. NATIVE graphics mode is what makes the drawing produce real pixels instead of an empty
 * image.
 */
package com.gardalio.webtic2;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app: MainActivity under Robolectric, against the stub server. Prints what the first
 * screen shows and saves a picture of it as target/start.png. Run: mvn test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTest {

    @Test
    public void run() throws Exception {
        start();
        System.out.println("Stub server: " + server.url());
        TabWidget tabs = activity.mTabHost.getTabWidget();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + ((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText());
        }
        WebFragment home = (WebFragment) screen();
        System.out.println("Screen: " + ((TextView) home.getView().findViewById(R.id.page_title)).getText()
                + ", page " + shadowOf(home.browser).getLastLoadedUrl());
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws
        // IllegalArgumentException if either side is zero.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/start.png");
    }
}
