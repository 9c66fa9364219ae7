/*
 * Lets the user pick an image by camera or gallery, then crops it to a fixed aspect ratio and size
 * and returns the cropped Bitmap. showChoosePicDialog starts the flow, and the parent Activity or
 * support Fragment launches each step; it must forward its onActivityResult here. Request 1
 * (camera) and request 2 (gallery) both lead to the crop, request 3, whose output is written to
 * tmpFilePath and decoded when it returns. The camera file name in mImageName and the files in
 * photo and tmpImage are kept between these calls, and deleteResultImageFile or onDestroy removes
 * them.
 */
package com.sollavo.crazyad.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChoosePicUtil<T> {
    private File photo, tmpImage;
    private String mImageName, tmpFilePath;
    private AlertDialog mAlertDialog;
    private T mParent;
    private Context mContext;
    private int mAspectX, mAspectY, mOutputX, mOutputY;
    /**
     * Each choice launches its activity and then dismisses the dialog built in
     * showChoosePicDialog, so mAlertDialog must already be set when a button is tapped.
     */
    View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.camera:
                    takePicture();
                    mAlertDialog.dismiss();
                    break;
                case R.id.gallery:
                    choosePicture();
                    mAlertDialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    };

    public ChoosePicUtil(T parent, Context context, int aspectX, int aspectY, int outputX,
            int outputY) {
        mParent = parent;
        mContext = context;
        // The crop target path is fixed once per instance from the creation time to the second, a
        // fourteen-digit name plus .jpg, so every crop from this instance writes the same file.
        tmpFilePath = Environment.getExternalStorageDirectory() + "/" + getStringToday() + ".jpg";
        mAspectX = aspectX;
        mAspectY = aspectY;
        mOutputX = outputX;
        mOutputY = outputY;
    }

    private void choosePicture() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, null);
        galleryIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(galleryIntent, 2);
    }

    private String getStringToday() {
        Date date = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        return format.format(date);
    }

    /**
     * Returns null when the SD card is not mounted or creation throws; if the file already exists,
     * createNewFile returns false and the existing file is reused.
     */
    private File getTempFile() {
        if (Util.isSDCARDMounted()) {
            tmpImage = new File(tmpFilePath);
            try {
                tmpImage.createNewFile();
                return tmpImage;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null when no crop target could be made; the crop then names no output file.
     */
    private Uri getTempUri() {
        File file = getTempFile();
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * A parent that is neither an Activity nor a support Fragment launches nothing, and the flow
     * stops without any error.
     */
    private void startActivityForResult(Intent intent, int request) {
        if (mParent instanceof Activity) {
            ((Activity)mParent).startActivityForResult(intent, request);
        } else if (mParent instanceof Fragment){
            ((Fragment)mParent).startActivityForResult(intent, request);
        }
    }

    private void startPhotoZoom(Uri uri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX,aspectY 是宽高的比例
        intent.putExtra("aspectX", mAspectX);
        intent.putExtra("aspectY", mAspectY);
        // outputX,outputY 是剪裁图片的宽高
        intent.putExtra("outputX", mOutputX);
        intent.putExtra("outputY", mOutputY);
        // The crop is asked both to return data and to write to the output URI; onActivityResult
        // reads the written file, not the returned data.
        intent.putExtra("return-data", true);
        intent.putExtra("output", getTempUri()); // 传入目标文件
        startActivityForResult(intent, 3);
    }

    private void takePicture() {
        // The leading slash matters because onActivityResult rebuilds this path by plain string
        // concatenation with the storage directory.
        mImageName = "/" + getStringToday() + "_photo.jpg";
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File capturedImageFile = new File(Environment.getExternalStorageDirectory(), mImageName);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedImageFile));
        startActivityForResult(cameraIntent, 1);
    }

    public void deleteResultImageFile() {
        if (tmpImage != null && tmpImage.isFile()) {
            tmpImage.delete();
            tmpImage = null;
        }
    }

    public File getResultImageFile() {
        return tmpImage;
    }

    /**
     * Returns a Bitmap only for a non-cancelled request 3 whose file decodes; camera and gallery
     * results only start the crop and return null.
     */
    public Bitmap onActivityResult(int requestCode, int resultCode, Intent data) {
        Bitmap photo = null;
        if (resultCode != Activity.RESULT_CANCELED) {
            if (requestCode == 1) {
                this.photo = new File(Environment.getExternalStorageDirectory() + mImageName);
                startPhotoZoom(Uri.fromFile(this.photo));
            } else {
                // A null Intent ends gallery and crop results early; the camera case comes before
                // this check because it reads its own file.
                if (data == null) {
                    return photo;
                }
                if (requestCode == 2) {
                    startPhotoZoom(data.getData());
                } else if (requestCode == 3) {
                    // Once a crop returns, the full-size camera capture is no longer needed and is
                    // removed.
                    if (this.photo != null && this.photo.isFile()) {
                        this.photo.delete();
                        this.photo = null;
                    }
                    Bundle extras = data.getExtras();
                    if (extras != null) {
                        // The extras only gate this step; the image is decoded from tmpFilePath,
                        // so a crop that wrote nothing yields null.
                        photo = BitmapFactory.decodeFile(tmpFilePath);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        if (photo != null) {
                            photo.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                        }
                    }
                }
            }
        }
        return photo;
    }

    public void onDestroy() {
        if (tmpImage != null && tmpImage.isFile()) {
            tmpImage.delete();
            tmpImage = null;
        }
        if (photo != null && photo.isFile()) {
            photo.delete();
            photo = null;
        }
    }

    public void showChoosePicDialog(String title) {
        mAlertDialog = new AlertDialog.Builder(mContext).create();
        // The dialog is shown before its window gets the custom layout, and the buttons are looked
        // up in that layout afterwards.
        mAlertDialog.show();
        Window window = mAlertDialog.getWindow();
        window.setContentView(R.layout.choose_pic_dialog);
        if (Utils.isNotBlankString(title)) {
            ((TextView) window.findViewById(R.id.title)).setText(title);
        }
        window.findViewById(R.id.camera).setOnClickListener(listener);
        window.findViewById(R.id.gallery).setOnClickListener(listener);
    }
}
