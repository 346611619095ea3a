/*
 * Tests the photo preview screen that shows filesDir/camera.jpg and can share or save it. The test
 * writes a small JPEG there and registers output streams for the first two MediaStore image rows,
 * so each copy can be compared byte for byte. It then shares, saves, and shares once more through
 * the storage-permission path, which writes a file in public Pictures and hands it out through
 * FileProvider. Share and save run off the main thread, so until() polls for their effects.
 */
package cn.sollelor.fenbeiyi.ui.camera;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.provider.MediaStore.Images.Media.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import cn.sollelor.fenbeiyi.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraBrowseActivityTest {
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 300 × 10 ms, about 3 s, then asserts, so a timeout fails with the condition
        // still false.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    // With no MediaStore provider, Robolectric numbers the inserted rows; the copies go to streams.
    @Test
    public void showsPhotoSharesAfterSavingAndSavesToPictures() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A 40 × 30 image, so a displayed bitmap 40 wide proves the file was loaded.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        Application app = RuntimeEnvironment.getApplication();
        try (FileOutputStream f = app.openFileOutput("camera.jpg", 0)) {
            jpeg.writeTo(f);
        }
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        Uri[] uris = new Uri[2];
        ByteArrayOutputStream[] copies = new ByteArrayOutputStream[2];
        for (int i = 0; i < 2; i++) {
            // Rows 1 and 2: sharing inserts first and saving second, as the assertions below
            // expect.
            uris[i] = Uri.withAppendedPath(EXTERNAL_CONTENT_URI, "" + (i + 1));
            resolver.registerOutputStream(uris[i], copies[i] = new ByteArrayOutputStream());
        }
        CameraBrowseActivity activity = Robolectric.buildActivity(CameraBrowseActivity.class).setup().get();
        assertEquals(40, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.share).performClick();
        // Sharing finishes off the main thread, so wait until some activity has been started.
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(uris[0], send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(jpeg.toByteArray(), copies[0].toByteArray());
        // The first insert is the shared copy; its row holds the relative path, the MIME type and
        // a k5_<digits>.jpg display name.
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/k5decibel", row.getAsString(RELATIVE_PATH));
        assertEquals("image/jpeg", row.getAsString(MIME_TYPE));
        assertTrue(row.getAsString(DISPLAY_NAME).matches("k5_\\d+\\.jpg"));

        activity.findViewById(R.id.save).performClick();
        // The second registered stream matches only after the save has copied the whole image.
        until(() -> Arrays.equals(jpeg.toByteArray(), copies[1].toByteArray()));
        // The saving thread ends once the copy is done; the toast comes from the main thread.
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> Arrays.stream(t.getStackTrace())
                .anyMatch(e -> e.getClassName().equals(CameraBrowseActivity.class.getName()))));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("已保存到手机", ShadowToast.getTextOfLatestToast());

        // Below Android 10 the copy is a file in public Pictures, shared through the app's provider.
        // As on a device, the public folders lie in external storage; the provider's roots, cached
        // for the whole run, are taken again from this test's folders.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Delivers a granted storage permission result directly; the screen then shares again,
        // this time through a file.
        activity.onRequestPermissionsResult(10002, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{0});
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Uri shared = shadowOf(activity).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT)
                .getParcelableExtra(Intent.EXTRA_STREAM);
        // The result is a provider content URI rather than a file path, and reading it returns the
        // original JPEG bytes.
        assertEquals("content", shared.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(shared)) {
            assertArrayEquals(jpeg.toByteArray(), in.readAllBytes());
        }
    }
}
