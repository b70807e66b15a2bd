/*
 * IntentService that downloads an APK from the URL in the start intent, shows whole-percent
 * progress in a notification, checks the file's MD5 against the expected value and, on a match,
 * opens the system installer. The expected MD5 also names the saved file, so one value decides
 * both where the file goes and whether it is kept. onHandleIntent runs on the IntentService worker
 * thread and sets up the notification fields that updateProgress relies on. On a mismatch the file
 * is deleted; on any exception the error is logged and the notification removed.
 */
package com.dalretro.updater;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.dalretro.MainApplication;
import com.dalretro.R;
import com.dalretro.utils.Constants;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

public class DownloadService extends IntentService {
    private final static String TAG = "DownloadService";
    private final static int NOTIFICATION_ID = 100;
    /**
     * Chunk size for both the download loop and the MD5 pass: 10240 bytes.
     */
    private final static int BUFFER_SIZE = 10 * 1024;
    private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;

    public DownloadService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Manager and builder are set here for each handled intent, before updateProgress can use
        // them.
        mNotifyManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        // The notification shows the app label as title and the app icon.
        String title = getString(getApplicationInfo().labelRes);
        int iconId = getApplicationInfo().icon;
        mBuilder.setContentTitle(title).setSmallIcon(iconId);

        String urlStr = intent.getStringExtra(Constants.APK_DOWNLOAD_URL);
        // The expected MD5 doubles as the file name; a null value saves to "null.apk" and then
        // fails matchesMd5.
        String saveName = intent.getStringExtra(Constants.APK_MD5);
        intent.getStringExtra(Constants.APK_FILESIZE);

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            //设置是否向HttpURLConnection输出，如果是post请求，参数要放在http正文内，因此需要设为true
            conn.setDoOutput(false);
            conn.setConnectTimeout(10 * 1000);
            conn.setReadTimeout(10 * 1000);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            // identity asks the server not to compress the body, so getContentLength matches the
            // bytes actually read and the percentage stays meaningful.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.connect();

            // -1 when the server sends no length; progress then stays at 0 throughout.
            long totalLength = conn.getContentLength();
            long receivedLength = 0;
            inputStream = conn.getInputStream();

            // Saved in the external storage root as <md5>.apk.
            File file = new File(Environment.getExternalStorageDirectory(), saveName + ".apk");
            fileOutputStream = new FileOutputStream(file);

            byte[] buf = new byte[BUFFER_SIZE];
            int bytesRead = 0;
            int lastProgress = 0;
            while ((bytesRead = inputStream.read(buf)) != -1) {
                receivedLength += bytesRead;
                fileOutputStream.write(buf, 0, bytesRead);

                // Example: 5,000,000 of 20,000,000 bytes gives 25; receivedLength is a long, so
                // the multiply by 100 cannot overflow an int before the divide.
                int progress = totalLength > 0 ? (int) (receivedLength * 100 / totalLength) : 0;
                // Reposting only when the whole percent changes keeps notification updates to one
                // per percent rather than one per chunk.
                if (progress != lastProgress) {
                    updateProgress(progress);
                }
                lastProgress = progress;
            }
            // Closed before hashing so every written byte is in the file; the finally block closes
            // it again, which has no effect on a closed stream.
            fileOutputStream.close();
            if (matchesMd5(file, saveName)) {
                //安装
                installApk(file);
            } else {
                file.delete();
                Logger.e(TAG, "apk file md5 mismatch");
            }
            // Removed once the check is done, whether the file was installed or deleted.
            mNotifyManager.cancel(NOTIFICATION_ID);

        } catch (Exception ex) {
            Logger.e(ex, TAG + ": download apk file error");
            mNotifyManager.cancel(NOTIFICATION_ID);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException exx) {
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException exx) {
                }
            }
        }

    }

    /**
     * Returns false for a null expected value or any read or digest error, so a check that cannot
     * run counts as a mismatch.
     */
    private boolean matchesMd5(File file, String expected) {
        if (expected == null) {
            return false;
        }
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buf = new byte[BUFFER_SIZE];
            int n;
            while ((n = in.read(buf)) != -1) {
                digest.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                // Each digest byte becomes two lowercase hex digits, giving 32 characters; the
                // comparison ignores case and trims the expected value.
                sb.append(String.format("%02x", b));
            }
            return sb.toString().equalsIgnoreCase(expected.trim());
        } catch (Exception e) {
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException exx) {
                }
            }
        }
    }

    private void updateProgress(int progress) {
        mBuilder.setContentText(
                getString(R.string.android_auto_update_download_progress,
                        progress)).setProgress(100, progress, false);
        // The content intent wraps an empty Intent, and FLAG_CANCEL_CURRENT replaces the previous
        // pending intent on each update.
        PendingIntent pendingintent = PendingIntent.getActivity(this, 0,
                new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
        mBuilder.setContentIntent(pendingintent);
        mNotifyManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void installApk(File file) {
        Intent intent = new Intent();
        // Needed because the activity is started from the application context, not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //判断版本大于等于7.0
            // 生成文件的uri，跟xml文件中provider标签provider下的路径相关
            Uri uri = FileProvider.getUriForFile(MainApplication.getInstance(),
                    MainApplication.getInstance().getApplicationContext()
                            .getPackageName() + ".provider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 赋予默认的读取权限
            intent.setDataAndType(uri, MainApplication.getInstance().getContentResolver()
                    .getType(uri));
        } else {
            //版本在7.0以下
            intent.setDataAndType(Uri.fromFile(file), getMIMEType(file));
        }
        try {
            //跳转页面
            MainApplication.getInstance().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            // Shown when no installed app can handle the intent; the text says no program was
            // found to open this type of file.
            Toast.makeText(MainApplication.getInstance(), "没有找到打开此类文件的程序",
                    Toast.LENGTH_SHORT).show();
        }
    }

    // 获取文件mimetype
    public String getMIMEType(File file) {
        String fileName = file.getName();
        // Takes the text after the last dot, lowercased: "Abc.APK" gives "apk"; a name with no dot
        // gives the whole name, since lastIndexOf returns -1.
        String extension = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length()).toLowerCase();
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }
}
