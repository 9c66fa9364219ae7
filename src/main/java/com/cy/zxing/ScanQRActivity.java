/*
 * Two threads cooperate here: the UI thread owns the camera and mHandler, while a HandlerThread
 * made anew in each onResume owns the Decoder, and the two exchange only Messages. The camera
 * opens only once a preview surface exists, either from surfaceCreated or at resume when the
 * surface survived the pause. onPause releases the camera and quits the decode thread. Autofocus
 * keeps repeating through the auto_focus message, and ViewfinderView gets the decoder's candidate
 * points on the decode thread.
 */
package com.cy.zxing;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sollavo.crazyad.R;
import com.sollavo.crazyad.activity.BaseActivity;
import com.sollavo.crazyad.widget.HeaderBar;

import java.util.EnumMap;
import java.util.Map;

/**
 * Scans a QR code with the camera. One preview frame at a time goes to the decode thread
 * (R.id.decode), which reads it with zxing and answers decode_succeeded or decode_failed; a failure
 * asks the camera for the next frame. A decoded text beeps, shows on the viewfinder for a moment and
 * then opens ScanQRResultActivity (return_scan_result).
 */
public class ScanQRActivity extends BaseActivity implements SurfaceHolder.Callback,
        Camera.PreviewCallback, Camera.AutoFocusCallback, Handler.Callback {
    /**
     * Wait between the end of one autofocus and the start of the next; onAutoFocus schedules it
     * whether or not focus succeeded.
     */
    private static final long AUTO_FOCUS_INTERVAL = 1500L;
    /**
     * How long the hit stays drawn on the viewfinder before the result screen opens.
     */
    private static final long RESULT_SHOW_TIME = 500L;

    /**
     * Built with the activity on the UI thread, so it uses that looper; the decoder's answers and
     * the focus timer both end in handleMessage here.
     */
    private final Handler mHandler = new Handler(this);
    /**
     * Replaced in every onResume by a handler on a fresh decode thread, whose looper onPause
     * quits.
     */
    private Handler mDecodeHandler;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    /**
     * Lets onResume open the camera at once when the surface outlived a pause, because
     * surfaceCreated is not called again in that case.
     */
    private boolean mHasSurface;
    private ViewfinderView mViewfinderView;

    public static void startScanQRActivity(Activity activity) {
        activity.startActivity(new Intent(activity, ScanQRActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_capture);
        ((HeaderBar) findViewById(R.id.header_bar)).setLeftButtonOnClickedListener(this, -1);
        mViewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new thread per resume, because the previous one's looper was quit in onPause and a
        // quit looper cannot run again.
        HandlerThread decodeThread = new HandlerThread("decode");
        decodeThread.start();
        // The decoder sends its answers to mHandler and reports candidate points to the
        // viewfinder.
        mDecodeHandler = new Handler(decodeThread.getLooper(), new Decoder(mHandler, mViewfinderView));
        SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
        if (mHasSurface) {
            openCamera(holder);
        } else {
            // Without a surface the camera waits for surfaceCreated, since setPreviewDisplay needs
            // a live surface.
            holder.addCallback(this);
        }
    }

    @Override
    protected void onPause() {
        // Drops pending auto_focus and return_scan_result messages so nothing calls the released
        // camera or opens the result after the pause.
        mHandler.removeCallbacksAndMessages(null);
        // The quit message is queued behind any frame still waiting, so the decoder finishes that
        // frame first; its answer then finds mCamera null and is ignored.
        mDecodeHandler.sendEmptyMessage(R.id.quit);
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        // When a surface exists the callback stays registered so that surfaceDestroyed can still
        // clear mHasSurface.
        if (!mHasSurface) {
            ((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
        }
        super.onPause();
    }

    private void openCamera(SurfaceHolder holder) {
        try {
            // null when the device has no back camera
            mCamera = Camera.open();
            // Only the on-screen image is turned; the frames passed to onPreviewFrame stay
            // landscape, which is why ViewfinderView rotates the points itself.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
            // Read after startPreview so it matches the frames that will arrive; the decoder needs
            // it to interpret each byte array.
            mPreviewSize = mCamera.getParameters().getPreviewSize();
        } catch (Exception e) {
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
            Toast.makeText(this, "无法打开相机，请检查相机权限", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        mViewfinderView.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
        // Starts the scan loop: the first frame request and the first autofocus.
        mHandler.sendEmptyMessage(R.id.restart_preview);
    }

    private void beep() {
        // A fresh player for each beep, released when its sound ends.
        MediaPlayer player = MediaPlayer.create(this, R.raw.beep);
        // null when the sound cannot be played
        if (player != null) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            player.start();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // a decode answer that comes after onPause closed the camera is dropped
        if (mCamera == null) {
            return true;
        }
        switch (msg.what) {
        case R.id.restart_preview:
            mViewfinderView.drawViewfinder();
            // One-shot: exactly one frame goes to the decoder, and the next is asked for only
            // after its answer, so frames never pile up in the decode queue.
            mCamera.setOneShotPreviewCallback(this);
            mCamera.autoFocus(this);
            break;
        case R.id.auto_focus:
            mCamera.autoFocus(this);
            break;
        case R.id.decode_failed:
            // Asks for the next single frame after a miss; this is what keeps the scan loop going.
            mCamera.setOneShotPreviewCallback(this);
            break;
        case R.id.decode_succeeded:
            // No new frame is requested here, so scanning stops with the first hit.
            beep();
            mViewfinderView.drawResult();
            // The text is handed on after RESULT_SHOW_TIME so the drawn result can be seen first.
            mHandler.sendMessageDelayed(mHandler.obtainMessage(R.id.return_scan_result,
                    ((Result) msg.obj).getText()), RESULT_SHOW_TIME);
            break;
        case R.id.return_scan_result:
            ScanQRResultActivity.startScanQRResultActivity(this, (String) msg.obj);
            // Closing the scanner keeps it out of the back stack behind the result screen.
            finish();
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Runs on the UI thread because the camera was opened there; arg1 and arg2 carry the
        // frame's width and height to the decoder.
        mDecodeHandler.obtainMessage(R.id.decode, mPreviewSize.width, mPreviewSize.height, data).sendToTarget();
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Each finished focus schedules the next auto_focus message, which handleMessage turns
        // into another autoFocus call, so focusing repeats for as long as the camera is open.
        mHandler.sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_btn) {
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A repeated surfaceCreated while the flag is still set does not open the camera a second
        // time.
        if (!mHasSurface) {
            mHasSurface = true;
            openCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mHasSurface = false;
    }

    /** Runs on the decode thread: reads one preview frame, or quits the thread. */
    private static class Decoder implements Handler.Callback {
        /**
         * One reader is reused for every frame, and the finally block resets it between frames.
         */
        private final QRCodeReader mReader = new QRCodeReader();
        private final Map<DecodeHintType, Object> mHints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        private final Handler mResultHandler;

        Decoder(Handler resultHandler, ResultPointCallback pointCallback) {
            mResultHandler = resultHandler;
            // The reader calls this back on the decode thread with candidate finder points while
            // it searches.
            mHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, pointCallback);
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == R.id.quit) {
                // Ends this HandlerThread's loop so the thread can exit.
                Looper.myLooper().quit();
                return true;
            }
            // The frames are NV21: the first width * height bytes are the luminance zxing reads.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource((byte[]) msg.obj,
                    msg.arg1, msg.arg2, 0, 0, msg.arg1, msg.arg2, false);
            try {
                Result result = mReader.decode(new BinaryBitmap(new HybridBinarizer(source)), mHints);
                mResultHandler.obtainMessage(R.id.decode_succeeded, result).sendToTarget();
            } catch (ReaderException e) {
                mResultHandler.sendEmptyMessage(R.id.decode_failed);
            } finally {
                mReader.reset();
            }
            return true;
        }
    }
}
