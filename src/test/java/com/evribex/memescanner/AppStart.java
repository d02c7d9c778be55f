/*
 * Runs the app once on the host instead of checking it. The emulated external storage and the
 * media provider are prepared first, then MainActivity is built and the main looper idled, and
 * only then are the title, the status and the drawn window read.
 */
package com.evribex.memescanner;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;

import device.MediaStoreProvider;

/**
 * The start (README): runs MainActivity under Robolectric, the host here, with the pictures of the
 * folder named by -Dgallery as the phone's gallery; prints the title and the first screen's status
 * and saves a screenshot of the window to -Dscreenshot (target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        File gallery = new File(System.getProperty("gallery", "."));
        // The copy goes to a folder under the emulated external storage that has the same last
        // name as the gallery folder.
        File folder = new File(Environment.getExternalStorageDirectory(), gallery.getAbsoluteFile().getName());
        folder.mkdirs();
        // listFiles gives null when the gallery is not a readable directory, and the next line
        // turns that into no pictures. Subfolders are skipped.
        File[] pictures = gallery.listFiles(File::isFile);
        for (File picture : pictures == null ? new File[0] : pictures) {
            // Without a copy option, Files.copy throws if the target already exists.
            Files.copy(picture.toPath(), new File(folder, picture.getName()).toPath());
        }
        // Any MediaStore query the app makes under the standard authority is answered by
        // MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work posted to the main thread during setup, so the status printed below is the one
        // left after those updates.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.textfortschritt)).getText());

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The class's NATIVE graphics mode is
        // what makes draw produce real pixels.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // A relative default path resolves against the working directory.
        File file = new File(System.getProperty("screenshot", "target/screenshot.png"));
        try (OutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
