/*
 * Lets a subclass get a picture from the camera or gallery, asking for runtime permissions first
 * on Android 6.0 and later, and hands the result to setImage. onGetPhotoClick either requests
 * permissions or opens the picker. checkPermissionsGranted both tests the grants and, when they
 * suffice, opens the dialog or the gallery itself, so it also serves as the follow-up in
 * onRequestPermissionsResult. onActivityResult decodes the chosen image, scales it through
 * PictureUtil, saves it and passes the bitmap with the saved path to the subclass.
 */
package com.wellenor.android.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

import com.wellenor.android.R;
import com.wellenor.android.util.PictureUtil;

import java.io.BufferedInputStream;
import java.io.InputStream;

public abstract class PictureActivity extends BaseActivity {
    /**
     * These codes separate this class's permission request and picker result from other requests
     * handled in the same callbacks.
     */
    private final int REQUEST_PERMISSION_CODE = 1001;
    private final int REQUEST_IMAGE = 1002;
    private PictureUtil pictureUtil;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate because every picker path and onActivityResult use it.
        pictureUtil = new PictureUtil();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_IMAGE:
                if (resultCode == RESULT_OK) {
                    try {
                        Bitmap bm;
                        // A result intent is decoded from the content Uri it carries; when no
                        // intent comes back, pictureUtil supplies the bitmap instead.
                        if (data != null) {
                            InputStream inputStream = getContentResolver().openInputStream(data.getData());
                            BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
                            bm = BitmapFactory.decodeStream(bufferedInputStream);
                            bufferedInputStream.close();
                        } else {
                            bm = pictureUtil.getBitmap(this);
                        }
                        if (bm != null) {
                            // Scaled by pictureUtil with 512 as its argument before saving, so
                            // setImage receives the scaled bitmap and the path pictureUtil saved
                            // it to.
                            bm = pictureUtil.resizeBitmapProp(bm, 512);
                            pictureUtil.saveImage(bm);
                            setImage(bm, pictureUtil.getDefaultImagePath());
                        } else {
                            showAlert(getString(R.string.get_photo_fail_warn));
                        }
                    } catch (Exception e) {
                        showAlert(getString(R.string.get_photo_fail_warn));
                        e.printStackTrace();
                    }
                }
                break;
            // Any other request code, including one a subclass started, closes the activity when
            // its result is not RESULT_OK.
            default:
                if (resultCode != RESULT_OK) {
                    finish();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                // checkPermissionsGranted opens the picker itself when the grants suffice, so only
                // failure needs handling here.
                boolean success = checkPermissionsGranted();
                if (!success) {
                    showAlert(getString(R.string.get_photo_permission_fail));
                }
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onGetPhotoClick(View view) {
        // Before Android 6.0 permissions are granted at install time, so the dialog opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean success = checkPermissionsGranted();
            if (!success) {
                // Requested only when the check failed; when it passed, the check has already
                // opened the picker.
                String[] permissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE };
                requestPermissions(permissions, REQUEST_PERMISSION_CODE);
            }
        } else {
            showChoosePhotoDialog();
        }
    }

    protected boolean checkPermissionsGranted() {
        // Stays false below Android 6.0, where onGetPhotoClick does not call this method.
        boolean granted = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean cameraGranted = checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
            boolean storageGranted = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            // Camera plus both storage grants offer the choice dialog; storage alone opens the
            // gallery with intent 1, the same one the gallery option uses; camera alone returns
            // false. Example: camera granted but read storage denied gives false.
            if (cameraGranted && storageGranted) {
                granted = true;
                showChoosePhotoDialog();
            } else if (storageGranted) {
                granted = true;
                startActivityForResult(pictureUtil.getImageIntent(1), REQUEST_IMAGE);
            }
        }
        return granted;
    }

    protected void showChoosePhotoDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.alert_choose_photo, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(view);
        final AlertDialog alertDialog = dialogBuilder.create();
        // The transparent window background lets the inflated layout define the visible shape.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Not cancelable, so only the three options close it; each option dismisses the dialog
        // before starting its picker.
        alertDialog.setCancelable(false);
        alertDialog.show();
        view.findViewById(R.id.tv_dialog_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                startActivityForResult(pictureUtil.getImageIntent(0), REQUEST_IMAGE);
            }
        });
        view.findViewById(R.id.tv_dialog_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                startActivityForResult(pictureUtil.getImageIntent(1), REQUEST_IMAGE);
            }
        });
        view.findViewById(R.id.tv_dialog_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
    }

    /**
     * Called after the scaled bitmap has been saved, with pictureUtil's default image path.
     */
    protected abstract void setImage(final Bitmap image, final String imagePath);

    private String getRealPathFromURI(Uri uri) {
        String path = "unknown";
        Uri filePathUri = uri;
        if (uri.getScheme().toString().compareTo("content") == 0) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                path = Uri.parse(cursor.getString(column_index)).getLastPathSegment().toString();
            }
        } else if (uri.getScheme().compareTo("file") == 0) {
            path = filePathUri.getLastPathSegment().toString();
        } else {
            path = path + "_" + filePathUri.getLastPathSegment();
        }
        return path;
    }
}
