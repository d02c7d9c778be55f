// Stand-in for the device's media store (authority "media"): it lists the real image and video
// files under the external storage, with the columns _data and _id. The start and the tests
// register it, as a device would provide it.
package device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private static final List<String> IMAGES = List.of("jpg", "jpeg", "png", "gif", "bmp", "webp");
    private static final List<String> VIDEOS = List.of("mp4", "3gp", "mkv", "webm", "mov", "avi");

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Images or videos (by the uri's "images" or "video" segment), ordered by _id. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> paths = new ArrayList<>();
        collect(Environment.getExternalStorageDirectory(),
                "video".equals(uri.getPathSegments().get(1)) ? VIDEOS : IMAGES, paths);
        Collections.sort(paths);
        MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "_id"});
        for (int i = 0; i < paths.size(); i++) {
            cursor.addRow(new Object[]{paths.get(i), i + 1});
        }
        return cursor;
    }

    private static void collect(File dir, List<String> extensions, List<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            if (file.isDirectory()) {
                collect(file, extensions, paths);
            } else if (extensions.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) {
                paths.add(file.getPath());
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
