package com.evribex.memescanner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;

import javax.imageio.ImageIO;

import device.MediaStoreProvider;

/** The test phone: a gallery of pictures with words drawn on them, the app, and its scan. */
final class Phone {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A PNG with the word drawn large in black on white. */
    static byte[] png(String word) throws IOException {
        BufferedImage image = new BufferedImage(640, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 640, 200);
        g.setColor(java.awt.Color.BLACK);
        g.setFont(new Font("DejaVu Sans", Font.PLAIN, 72));
        g.drawString(word, 30, 130);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A file in the folder of the external storage holding a picture of the word (any name). */
    static File picture(String folder, String name, String word) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), folder + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), png(word));
        return file;
    }

    static MainActivity launch() throws Exception {
        // FileProvider keeps the storage roots of the first test in a static cache; each test has
        // its own emulated storage.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Taps the scan button (past its 2 s guard) and returns the folder dialog. */
    static AlertDialog folderDialog(MainActivity activity) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        activity.findViewById(R.id.button_first).performClick();
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Ticks the folders at these positions and taps OK. */
    static void tick(AlertDialog dialog, int... positions) {
        for (int position : positions) {
            dialog.getListView().performItemClick(null, position, position);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Creates LocalService as Android does on the request and waits until it stops itself. The
     * start command reaches it in a later message of the main thread than onCreate; here, half a
     * second later.
     */
    static <T extends LocalService> T runService(Class<T> type, Intent request) throws Exception {
        ServiceController<T> created = Robolectric.buildService(type, request).create();
        Thread.sleep(500);
        T service = created.startCommand(0, 1).get();
        long end = System.currentTimeMillis() + 60_000;
        while (!shadowOf(service).isStoppedBySelf()) {
            assertTrue("scan did not end", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
        idle();
        return service;
    }

    /** Ticks the folders in the scan dialog and runs the service the app asked for. */
    static LocalService scan(MainActivity activity, int... positions) throws Exception {
        tick(folderDialog(activity), positions);
        return runService(LocalService.class, shadowOf(activity.getApplication()).getNextStartedService());
    }

    static String read(String name) throws IOException {
        File file = app().getFileStreamPath(name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : null;
    }
}
