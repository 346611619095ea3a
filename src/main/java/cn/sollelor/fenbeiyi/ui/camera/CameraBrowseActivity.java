/*
 * Shows the snapshot that CameraActivity wrote to the private file camera.jpg, and lets the user
 * save it to the shared Pictures/k5decibel folder or share it. Saving runs on a worker thread and
 * takes one of two paths by API level. From Android 10 it inserts through MediaStore; below that
 * it writes the file directly, behind the storage permission. Both paths set mUri, which sharing
 * needs. A share tap with no mUri saves first, then comes back to sharePicture once the copy
 * succeeds.
 */
package cn.sollelor.fenbeiyi.ui.camera;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cn.sollelor.fenbeiyi.R;
import cn.sollelor.fenbeiyi.utils.PermissionUtils;
import cn.sollelor.fenbeiyi.widget.popup.PermissionDesPopup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CameraBrowseActivity extends AppCompatActivity {
    private ImageView mImageView;
    private LinearLayout mBtnShare;
    private LinearLayout mBtnSave;

    /**
     * Content Uri of the last saved copy. It is null until a save succeeds and is reset to null
     * when writing fails, so the next share saves again.
     */
    private Uri mUri;

    /**
     * Request codes record whether the user tapped save or share, so the right action can resume
     * after the storage permission is granted.
     */
    private static final int RECORD_CODE_PERMISSION = 10001;
    private static final int RECORD_CODE_PERMISSION_SHARE = 10002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_browse);

        mImageView = findViewById(R.id.image);
        mBtnShare = findViewById(R.id.share);
        mBtnSave = findViewById(R.id.save);
        //加载照片
        try {
            // The photo is decoded once, here. If the file is missing the image stays empty, but
            // save and share still try to copy the file.
            FileInputStream fis = openFileInput("camera.jpg");
            Bitmap bitmap = BitmapFactory.decodeStream(fis);
            mImageView.setImageBitmap(bitmap);
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        //分享事件
        mBtnShare.setOnClickListener(view -> sharePicture());
        //保存事件
        mBtnSave.setOnClickListener(view -> savePicture(false));
    }


    private void sharePicture() {
        // Every share after the first reuses the saved Uri, so repeat shares write no new copies.
        if (mUri == null) {
            savePicture(true);
        } else {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, mUri);
            // Grants the receiving app read access to the content Uri for this intent.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, "分享到"));
        }
    }

    private void savePicture(boolean isShare) {
        // Android 10 (API 29) and above write through MediaStore with no storage permission. Older
        // versions need WRITE_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT < 29) {
            if (PermissionUtils.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {//如果有必须权限
                savePictureBelowQ(isShare);
            } else {
                PermissionDesPopup.show(this, PermissionDesPopup.TYPE_STORAGE);
                if (isShare)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RECORD_CODE_PERMISSION_SHARE);
                else
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RECORD_CODE_PERMISSION);
            }
        } else {
            savePictureQUp(isShare);
        }
    }

//复制拍照的图片到安卓默认目录
    private void savePictureQUp(boolean isShare) {
        new Thread(() -> {
            //时间作为文件名
            String fileName = "k5_" + System.currentTimeMillis() + ".jpg";
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH places the entry under Pictures/k5decibel, and MediaStore creates that
            // folder when needed.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "k5decibel");
            mUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            //写入文件
            if (mUri == null || TextUtils.isEmpty(mUri.toString())) {
                // The Toast is shown from the main thread, so this worker thread can end.
                runOnUiThread(() -> Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show());
            } else {
                try {
                    FileInputStream in = openFileInput("camera.jpg");//预览图
                    OutputStream out = getContentResolver().openOutputStream(mUri);
                    int byteread;
                    byte[] buffer = new byte[1024];
                    // Copies in 1024-byte chunks until read returns -1 at the end of the file.
                    while ((byteread = in.read(buffer)) > 0) {
                        out.write(buffer, 0, byteread);
                    }
                    out.close();
                    in.close();
                    if (isShare) {
                        // mUri is set by now, so sharePicture takes its send branch instead of
                        // saving again.
                        sharePicture();
                    } else {
                        runOnUiThread(() -> Toast.makeText(this, "已保存到手机", Toast.LENGTH_SHORT).show());
                    }
                } catch (IOException e) {
                    // Cleared so that a later share does not point at an entry whose write failed.
                    mUri = null;
                    runOnUiThread(() -> Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show());
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void savePictureBelowQ(boolean isShare) {
        new Thread(() -> {
            //文件和完整路径
            String allPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "k5decibel";
            String fileName = "k5_" + System.currentTimeMillis() + ".jpg";
            //判断文件夹是否存在，不存在新建
            File dir = new File(allPath);
            if (!dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }
            //目标文件
            File file = new File(allPath, fileName);
            // The Uri is set before writing, so a later share points at this file. It is a content
            // Uri, since a file Uri may not leave the app from Android 7.
            mUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
            //写入文件
            try {
                FileInputStream in = openFileInput("camera.jpg");//预览图
                FileOutputStream out = new FileOutputStream(file);//要保存的文件
                int byteread;
                byte[] buffer = new byte[1024];
                while ((byteread = in.read(buffer)) > 0) {
                    out.write(buffer, 0, byteread);
                }
                out.close();
                in.close();
                if (isShare) {
                    // Same hand-off as on the Android 10 path: the share intent now has a Uri to
                    // send.
                    sharePicture();
                } else {
                    runOnUiThread(() -> Toast.makeText(this, "已保存到手机", Toast.LENGTH_SHORT).show());
                }
            } catch (IOException e) {
                // As on the Android 10 path, a failed copy clears mUri so the next share retries
                // the save.
                mUri = null;
                runOnUiThread(() -> Toast.makeText(this, "保存失败！", Toast.LENGTH_SHORT).show());
                e.printStackTrace();
            }
        }).start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionDesPopup.close();
        // The result arrays are not read. The method checks the permission directly and resumes
        // the save, sharing afterwards only for the share request code. If the permission is still
        // denied, nothing happens.
        if (PermissionUtils.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            savePictureBelowQ(requestCode == RECORD_CODE_PERMISSION_SHARE);
    }
}
