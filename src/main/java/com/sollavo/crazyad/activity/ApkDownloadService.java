/*
 * Downloads an APK from the URL in the start intent to one fixed file under the app's external
 * files directory, shows its progress in a single status-bar notification, and opens the package
 * installer when the download completes. onStart checks storage, network and the static
 * downloading flag. checkAndStartDownload then creates a DownloadHandler on the main looper and
 * starts a DownLoadThread. The thread reports only by posting numbered messages to mNotifyHandler,
 * so every notification, Toast and installer launch happens on the main thread. The static
 * downloading flag is shared by the service, the worker and the handler, and is cleared on each
 * failure path and after the installer is started.
 */
package com.sollavo.crazyad.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.sollavo.crazyad.R;
import com.sollavo.crazyad.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class ApkDownloadService extends Service{
    /**
     * The running worker. The thread clears this itself when run ends, and finishCurrentThread
     * clears it when it interrupts a live thread.
     */
    private DownLoadThread mCurrenDownload;
    /**
     * Main-thread handler the worker posts every status message to; it is set to null after
     * success or failure, so the next start builds a fresh one.
     */
    private DownloadHandler mNotifyHandler;
    /**
     * Name of the subfolder of the external files directory that holds the downloaded APK.
     */
    static String CRAZYAD = ".crazyad";
    /**
     * Never assigned, so every notification here uses the int default of zero, and each new one
     * replaces the previous one; removeNotification cancels that same id.
     */
    private static int NOTIFY_ID;

    /**
     * Static so it outlives a single service instance, and volatile because the worker thread
     * writes it while onStart reads it on the main thread. It is set true before a worker starts
     * and set false on an HTTP error, a short or failed transfer, and after the installer is
     * launched.
     */
    private static volatile boolean downloading = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: binding is not supported, so null is returned.
        return null;
    }

    @Override
    public void onDestroy() {
        // Interrupts a still-running worker; the read loop checks isInterrupted between chunks, so
        // it stops at the next read.
        finishCurrentThread();
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // A null intent carries no download URL, so this start request is simply stopped.
        if(intent == null){
            stopSelf(startId);
            return;
        }
        // Checks run in order (storage, then network, then an active download), and the first one
        // that fails shows its Toast and no download starts.
        if(!Utils.hasSdcard()) {
            Toast.makeText(getApplicationContext(), R.string.error_no_sdcard,
                    Toast.LENGTH_SHORT).show();
        } else if(!Utils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(getApplicationContext(), R.string.error_no_network,
                    Toast.LENGTH_SHORT).show();
        } else if(downloading) {
            Toast.makeText(getApplicationContext(), R.string.error_downloading,
                    Toast.LENGTH_SHORT).show();
            stopSelf(startId);
        } else {
            // Builds <external files dir>/.crazyad and creates it if missing before the file name
            // is appended.
            String downLoadFilePath = getExternalFilesDir(null)
                    .getAbsolutePath()
                    + File.separator + CRAZYAD;
            checkDownloadFolder(downLoadFilePath);
            downLoadFilePath += (File.separator + "crazy.apk");
            File apk = new File(downLoadFilePath);
            // Any earlier APK is deleted first, so the length check and the installer see only the
            // new download.
            if(apk.exists()){
                apk.delete();
            }
            // The URL comes from the "down_url" extra without checks; a malformed value surfaces
            // as MalformedURLException in the worker and becomes a failure notification.
            String downloadUrl = intent.getStringExtra("down_url");
            checkAndStartDownload(downloadUrl, downLoadFilePath);
        }
    }

    /**
     * Create the download folder if it does not exist yet.
     * 
     * @param storageRoot Download folder.
     */
    private void checkDownloadFolder(String storageRoot) {
        File downPath = new File(storageRoot);
        if (!downPath.exists()) {
            downPath.mkdirs();
        }
    }
    
    /**
     * Clears the old handler's pending messages and interrupts any previous worker. It then sets
     * the busy flag before the new thread starts, so a second onStart arriving in between is
     * rejected.
     */
    private void checkAndStartDownload(String url, String filePath) {
        // Cancel all messages
        if (mNotifyHandler != null) {
            mNotifyHandler.removeAllMessages();
            mNotifyHandler = null;
        }

        if (mCurrenDownload != null) {
            finishCurrentThread();
        }
        downloading = true;
        // Bound to the main looper so handleMessage, which builds notifications, shows Toasts and
        // starts the installer, runs on the UI thread.
        mNotifyHandler = new DownloadHandler(Looper.getMainLooper());
        mCurrenDownload = new DownLoadThread(url, filePath);
        mCurrenDownload.start();
    }

    /**
     * Interrupting only asks the worker to stop, and the read loop notices at its next chunk. The
     * field is cleared here only when the thread is still alive, because a finished thread has
     * already cleared it in run.
     */
    private void finishCurrentThread() {
        if (mCurrenDownload != null) {
            if (mCurrenDownload.isAlive()) {
                try {
                    mCurrenDownload.interrupt();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
                mCurrenDownload = null;
            }
        }
    }

    /**
     * Draws the drawable stretched to fill a new width×height ARGB bitmap; notifySuccess uses it
     * at 50×50 for the large icon.
     */
    private Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns the text between the last separator and the last dot, so ".../.crazyad/crazy.apk"
     * gives "crazy". It needs a dot after the last separator, which the fixed path built in
     * onStart always has.
     */
    private String getFileName(String filePath) {
        return filePath.substring(filePath.lastIndexOf(File.separator) + 1, filePath.lastIndexOf("."));
    }

    class DownloadHandler extends Handler {
        public DownloadHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes: 0 is success with obj holding the absolute APK path; 1 is a failed
            // transfer; 2 is progress with the percent in arg1; 3 is start; 4 is a non-200 HTTP
            // reply. Apart from success, obj carries the file name used as the notification title.
            switch(msg.what){
            case 0://successfully downloaded
                notifyAndInstall(msg);
                break;
            // A failure ends the service, and the handler reference is dropped so a later start
            // creates a new one.
            case 1://fail
                notifyFail(msg);
                stopSelf();
                mNotifyHandler = null;
                break;
            case 2:
                notifyProgress(msg);
                break;
            case 3://start download
                notifyStartDownload(msg);
                break;
            case 4://Fail caused by bad network
                notifyFailCasedNetError(msg);
                stopSelf();
                break;
            default:
                break;
            }
        }

        /**
         * Opens the system installer through ACTION_VIEW with the APK MIME type on a file URI,
         * replaces the progress notification with a success one, and stops the service.
         * FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the Application
         * context rather than from an activity.
         */
        private void notifyAndInstall(Message msg) {
            downloading = false;
            String filePath = (String)msg.obj;
            final String PACKAGE_INSTALLED_ACTION = "android.intent.action.VIEW";
            // start the installer
            Intent intentForPackage = new Intent();
            intentForPackage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intentForPackage.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intentForPackage.setAction(PACKAGE_INSTALLED_ACTION);
            intentForPackage.setDataAndType(Uri.fromFile(new File(filePath)),
                    "application/vnd.android.package-archive");
            getApplication().startActivity(intentForPackage);
            notifySuccess(filePath);
            mNotifyHandler = null;
            stopSelf();
        }

        /**
         * Remove pending success, failure and progress messages.
         */
        public void removeAllMessages() {
            removeMessages(0);
            removeMessages(1);
            removeMessages(2);
        }
    }

    /**
     * Posts an auto-cancelling failure notification titled with the file name, with the bar frozen
     * at the last percent reported in arg1. Honeycomb and later use the platform builder and older
     * releases the support builder; both post under NOTIFY_ID and so replace the progress
     * notification.
     */
    private void notifyFail(Message msg) {
        Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mPI = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notiBuid = null;
        Notification nf = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notiBuid = new Notification.Builder(this).
                    setProgress(100, msg.arg1, false).
                    setSmallIcon(R.drawable.file_download).
                    setContentIntent(mPI).setContentTitle((String)msg.obj).
                    setContentText(getText(R.string.title_download_apk_fail));
            nf = notiBuid.getNotification();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this).
                    setProgress(100, msg.arg1, false).
                    setSmallIcon(R.drawable.file_download).
                    setContentIntent(mPI).setContentTitle((String)msg.obj).
                    setContentText(getText(R.string.title_download_apk_fail));
            nf = builder.build();
        }
        nf.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFY_ID, nf);
    }

    /**
     * If downloading resource from ad url, the http connection may be not
     * successfully established, or the network is not good enough, such
     * situation cause the interim transfer be interrupted.
     * 
     * @param msg: notification message
     */
    private void notifyFailCasedNetError(Message msg) {
        Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mPI = PendingIntent.getActivity(this, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification.Builder notiBuid = null;
        Notification nf = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notiBuid = new Notification.Builder(this).
                    setProgress(100, msg.arg1, false).
                    setSmallIcon(R.drawable.file_download).
                    setContentIntent(mPI).setContentTitle((String) msg.obj).
                    setContentText(getText(R.string.title_download_apk_fail));
            nf = notiBuid.getNotification();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this).
                    setProgress(100, msg.arg1, false).
                    setSmallIcon(R.drawable.file_download).
                    setContentIntent(mPI).setContentTitle((String) msg.obj).
                    setContentText(getText(R.string.title_download_apk_fail));
            nf = builder.build();
        }
        nf.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager manager = (NotificationManager) getSystemService(
                NOTIFICATION_SERVICE);
        manager.notify(NOTIFY_ID, nf);
    }

    private void notifyProgress(Message msg) {
        notifyProgress(msg.arg1, (String)msg.obj);
    }

    /**
     * Every progress update rebuilds the whole notification under NOTIFY_ID, with the content info
     * being hint_rate formatted with the percent. FLAG_CANCEL_CURRENT replaces the earlier
     * PendingIntent each time.
     */
    private void notifyProgress(int progress, String title) {
        Intent mIntent = new Intent(android.content.Intent.ACTION_VIEW);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent mPI = PendingIntent.getActivity(this, 0, mIntent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        Notification.Builder notiBuid = null;
        Notification nf = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            notiBuid = new Notification.Builder(this).
                    setContentTitle(title).setSmallIcon(R.drawable.file_download).
                    setProgress(100, progress, false).
                    setContentIntent(mPI).setContentInfo(getString(R.string.hint_rate, progress));
            nf = notiBuid.getNotification();
        } else {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this).
                    setContentTitle(title).setSmallIcon(R.drawable.file_download).
                    setProgress(100, progress, false).
                    setContentIntent(mPI).setContentInfo(getString(R.string.hint_rate, progress));
            nf = builder.build();
        }
        // Ongoing, so the user cannot swipe it away while the download runs; the success and
        // failure notifications replace it with auto-cancel ones.
        nf.flags = Notification.FLAG_ONGOING_EVENT;
        NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFY_ID, nf);
    }

    /**
     * Handles message 3: shows a long Toast and a 0% progress notification titled with the file
     * name.
     */
    private void notifyStartDownload(Message msg) {
        Toast.makeText(getApplicationContext(),
                R.string.title_download_apk_start, Toast.LENGTH_LONG).show();
        notifyProgress(0, (String)msg.obj);
    }

    /**
     * Static, so code without a service instance can clear the download notification; it cancels
     * the shared NOTIFY_ID.
     */
    public static void removeNotification(Context context) {
        NotificationManager mNotifyMgr = (NotificationManager) context.
                getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.cancel(NOTIFY_ID);
    }

    /**
     * Tapping the notification opens the installer again for the same file. The title is the file
     * name without its extension, the info shows 100%, and the APK's own icon is added as the
     * large icon when it can be read.
     */
    private void notifySuccess(String filePath) {
        Intent mIntent = new Intent();
        mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.setAction(android.content.Intent.ACTION_VIEW);
        mIntent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String fileName = getFileName(filePath);
        Bitmap largeIcon = getLargeIcon(filePath);
        Notification.Builder builder = null;
        Notification nf = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            builder = new Notification.Builder(this).
                    setContentInfo(getString(R.string.hint_rate, 100)).
                    setContentTitle(fileName).
                    setContentText(getText(R.string.text_download_apk_success)).
                    setContentIntent(pendingIntent).setSmallIcon(R.drawable.file_download);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
            nf = builder.getNotification();
        } else {
            NotificationCompat.Builder builderNew = new NotificationCompat.Builder(this).
                    setContentInfo(getString(R.string.hint_rate, 100)).
                    setContentTitle(fileName).
                    setContentText(getText(R.string.text_download_apk_success)).
                    setContentIntent(pendingIntent).setSmallIcon(R.drawable.file_download);
            if (largeIcon != null) {
                builderNew.setLargeIcon(largeIcon);
            }
            nf = builderNew.build();
        }
        nf.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.notify(NOTIFY_ID, nf);
    }

    /**
     * Get icon from an apk file, or null if the file cannot be parsed.
     */
    private Drawable getIconFromAPKFile(File apkFile) {
        // sourceDir and publicSourceDir are pointed at the archive so the icon resources are read
        // from the uninstalled APK file itself.
        PackageManager pm = getApplicationContext().getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(),
                PackageManager.GET_ACTIVITIES);
        if(null != packageInfo) {
            final ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            applicationInfo.sourceDir = apkFile.getAbsolutePath();
            applicationInfo.publicSourceDir = apkFile.getAbsolutePath();
            try {
                applicationInfo.loadIcon(pm);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
            return pm.getApplicationIcon(packageInfo.applicationInfo);
        }
        return null;
    }

    /**
     * Get large icon.
     */
    private Bitmap getLargeIcon(String localFile) {
        Drawable drawable = null;
        File apk = new File(localFile);
        Bitmap bmp = null;
        if (apk.exists()) {
            drawable = apk.exists() ? getIconFromAPKFile(apk) : null;
        }

        if(drawable != null) {
            bmp = drawableToBitmap(drawable, 50, 50);
        }
        return bmp;
    }

    /**
     * Worker that streams the URL into filePath and reports each state change to the enclosing
     * service's mNotifyHandler, reading that field each time it posts.
     */
    class DownLoadThread extends Thread {
        private String sourceUrl;
        private String filePath;
        private String fileName;
        
        public DownLoadThread(String sourceUrl, String filePath) {
            this.sourceUrl = sourceUrl;
            this.filePath = filePath;
        }

        private void notifyStart() {
            Message msg = mNotifyHandler.obtainMessage(3);
            msg.obj = fileName;
            mNotifyHandler.sendMessage(msg);
        }

        /**
         * This is the entrance of the downloading thread.
         */
        @Override
        public void run() {
            // Run at background priority.
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            // Computed before anything is posted, so every status message can carry the
            // notification title.
            fileName = getFileName(filePath);
            notifyStart();
            try {
                Thread.currentThread().sleep(300);
            } catch (Exception e) {
                e.printStackTrace();
            }
            downApk();
            // Clears the service's reference once work ends, so a later finishCurrentThread finds
            // nothing to interrupt.
            mCurrenDownload = null;
        }
        
        /*
         * Download apk
         */
        private void downApk() {
            InputStream is = null;
            FileOutputStream fos = null;
            URL myURL;
            int fileLength, alreadyDownload = 0;
            boolean downSuccess = true;
            int oldProgressRate = 0;
            try {
                myURL = new URL(sourceUrl);
                HttpURLConnection myCon = (HttpURLConnection) myURL
                        .openConnection();
                myCon.connect();
                // Any status other than 200 sends code 4 with progress 0 and returns before the
                // output file is opened; the finally block still runs.
                if (myCon.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    downloading = false;
                    Message msg = mNotifyHandler.obtainMessage(4);
                    msg.arg1 = 0;
                    msg.obj = fileName;
                    mNotifyHandler.sendMessage(msg);
                    return;
                }
                // getContentLength returns -1 when the server sends no length. Progress then stays
                // at 0, and the final check fails because the byte count cannot equal -1, so the
                // download is reported as failed.
                fileLength = myCon.getContentLength();
                is = myCon.getInputStream();
                fos = new FileOutputStream(filePath);
                byte[] buffer = new byte[128];
                int len = -1;
                long timeNow = System.currentTimeMillis();
                // Reads 128 bytes at a time until read returns -1 at end of stream, or until the
                // thread is interrupted.
                while (!isInterrupted() && (len = is.read(buffer)) >= 0) {
                    fos.write(buffer, 0, len);
                    alreadyDownload += len;
                    // Progress is posted at most about once per second instead of once per chunk.
                    if(System.currentTimeMillis() - timeNow > 1000){
                        timeNow = System.currentTimeMillis();
                        // Example: 3,000,000 of 6,000,000 bytes gives 3,000,000 × 100 / 6,000,000
                        // = 50. The long multiply avoids int overflow once more than about 21 MB
                        // has been read.
                        oldProgressRate = fileLength > 0 ? (int) ((alreadyDownload * 100L) / fileLength) : 0;
                        Message msg = mNotifyHandler.obtainMessage(2);
                        msg.arg1 = oldProgressRate;
                        msg.obj = fileName;
                        mNotifyHandler.sendMessage(msg);
                    }
                }
                // An interrupted loop or a truncated stream leaves fewer bytes than the declared
                // length, so it becomes failure code 1 carrying the last reported percent.
                if (alreadyDownload != fileLength) {
                    downloading = false;
                    downSuccess = false;
                    Message msg = mNotifyHandler.obtainMessage(1);
                    msg.arg1 = oldProgressRate;
                    msg.obj = fileName;
                    mNotifyHandler.sendMessage(msg);
                } else {
                    Message msg = mNotifyHandler.obtainMessage(2);
                    msg.arg1 = 100;
                    mNotifyHandler.sendMessage(msg);
                }
            } catch (MalformedURLException e) {
                downloading = false;
                e.printStackTrace();
                downSuccess = false;
                Message msg = mNotifyHandler.obtainMessage(1);
                msg.arg1 = oldProgressRate;
                msg.obj = fileName;
                mNotifyHandler.sendMessage(msg);
            } catch (IOException e) {
                downloading = false;
                e.printStackTrace();
                downSuccess = false;
                Message msg = mNotifyHandler.obtainMessage(1);
                msg.arg1 = oldProgressRate;
                msg.obj = fileName;
                mNotifyHandler.sendMessage(msg);
            } finally {
                // Runs on every path, including the early return after a non-200 reply.
                closeStream(fos);
                closeStream(is);
            }

            try {
                Thread.currentThread().sleep(200);
            } catch (Exception e) {
            }
            File apk = new File(filePath);
            // The success message is sent only when no failure was flagged and the file exists; it
            // carries the absolute path the installer opens.
            if (downSuccess && apk.exists()) {
                Message msg = mNotifyHandler.obtainMessage(0);
                msg.obj = apk.getAbsolutePath();
                mNotifyHandler.sendMessageDelayed(msg, 10);
            }
        }
        
        @Override
        public boolean equals(Object o) {
            if (o == null) {
                return false;
            }
            if(o instanceof DownLoadThread) {
                if((sourceUrl != null) && (sourceUrl.equalsIgnoreCase(
                        ((DownLoadThread) o).sourceUrl))) {
                    return true;
                }
            }
            return false;
        }
        
        private void closeStream(InputStream is) {
            if(is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        private void closeStream(OutputStream os) {
            if(os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
