package com.wellenor.android.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Builds the camera and gallery intents and keeps the photo files in the app's pictures folder:
 * the camera writes to one file, and the chosen image is saved, resized, to another.
 */
public class PictureUtil {

    private File getFolder() {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Wellenor");
        folder.mkdirs();
        return folder;
    }

    private File getCameraFile() {
        return new File(getFolder(), "camera_photo.jpg");
    }

    /**
     * 0 asks the camera for a photo written to the camera file; any other value opens the gallery.
     */
    public Intent getImageIntent(int source) {
        if (source == 0) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile()));
            return intent;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        return intent;
    }

    /**
     * The photo the camera wrote, for camera results that carry no data. Null when none was written.
     */
    public Bitmap getBitmap(Context context) throws IOException {
        File file = getCameraFile();
        if (!file.exists()) {
            return null;
        }
        try (InputStream in = context.getContentResolver().openInputStream(Uri.fromFile(file))) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Scales the bitmap so that its longer side is maxSize, keeping the proportions.
     */
    public Bitmap resizeBitmapProp(Bitmap bitmap, int maxSize) {
        float ratio = (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * ratio));
        int height = Math.max(1, Math.round(bitmap.getHeight() * ratio));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes the bitmap as a JPEG to getDefaultImagePath().
     */
    public void saveImage(Bitmap bitmap) throws IOException {
        try (FileOutputStream out = new FileOutputStream(getDefaultImagePath())) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    public String getDefaultImagePath() {
        return new File(getFolder(), "avatar.jpg").getAbsolutePath();
    }
}
