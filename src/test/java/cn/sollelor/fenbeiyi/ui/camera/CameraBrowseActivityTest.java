package cn.sollelor.fenbeiyi.ui.camera;

import static android.provider.MediaStore.Images.Media.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import cn.sollelor.fenbeiyi.R;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class CameraBrowseActivityTest {
    private static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean());
    }

    // With no MediaStore provider, Robolectric numbers the inserted rows; the copies go to streams.
    @Test
    public void showsPhotoSharesAfterSavingAndSavesToPictures() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
        Application app = RuntimeEnvironment.getApplication();
        try (FileOutputStream f = app.openFileOutput("camera.jpg", 0)) {
            jpeg.writeTo(f);
        }
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        Uri[] uris = new Uri[2];
        ByteArrayOutputStream[] copies = new ByteArrayOutputStream[2];
        for (int i = 0; i < 2; i++) {
            uris[i] = Uri.withAppendedPath(EXTERNAL_CONTENT_URI, "" + (i + 1));
            resolver.registerOutputStream(uris[i], copies[i] = new ByteArrayOutputStream());
        }
        CameraBrowseActivity activity = Robolectric.buildActivity(CameraBrowseActivity.class).setup().get();
        assertEquals(40, ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.image)).getDrawable()).getBitmap().getWidth());

        activity.findViewById(R.id.share).performClick();
        until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        assertEquals(uris[0], send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertArrayEquals(jpeg.toByteArray(), copies[0].toByteArray());
        ContentValues row = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("Pictures/k5decibel", row.getAsString(RELATIVE_PATH));
        assertEquals("image/jpeg", row.getAsString(MIME_TYPE));
        assertTrue(row.getAsString(DISPLAY_NAME).matches("k5_\\d+\\.jpg"));

        activity.findViewById(R.id.save).performClick();
        until(() -> Arrays.equals(jpeg.toByteArray(), copies[1].toByteArray()));
    }
}
