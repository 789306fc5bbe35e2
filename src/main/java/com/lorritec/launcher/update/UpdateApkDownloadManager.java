/*
 * Downloads an update APK through the system DownloadManager into the public Downloads folder, and
 * installs it once the file is there and passes a check against the installed launcher package.
 * startDownload works on a background executor: a valid copy already on disk is installed at once
 * and the listener is told; otherwise a download is queued and its id is kept. The object is also
 * the receiver for download-complete broadcasts, so register must be called before the download
 * finishes for onReceive to match the id, run the same install check, toast on failure and call
 * onComplete. start registers and starts the download; stop undoes register on the same
 * application context.
 */
package com.lorritec.launcher.update;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import common.util.system.service.SystemServiceLocator;

import com.lorritec.launcher.R;
import com.lorritec.launcher.app.LauncherApplication;
import com.lorritec.launcher.executor.BackgroundExecutor;
import com.lorritec.launcher.launcher.ToastUtils;
import com.lorritec.launcher.mode.info.UpdateInfo;
import com.lorritec.launcher.util.DeviceUtils;

import java.io.File;
import java.util.Arrays;

public class UpdateApkDownloadManager extends BroadcastReceiver {
    public interface DownloadListener {
        public void onComplete();
    }

    private String url;
    private String fileName;
    /**
     * Stays -1 until a download is queued; onReceive only acts on a broadcast whose id equals this
     * value.
     */
    private volatile long downloadId;
    private Context context = LauncherApplication.appContext;
    private DownloadListener callback;

    public UpdateApkDownloadManager(UpdateInfo updateInfo, DownloadListener listener) {
        this.callback = listener;
        downloadId = -1;
        url = updateInfo.downloadUrl;
        // The name joins the target version and md5, so each update release gets its own file; for
        // example, version 5 with md5 "ab12" gives "JWANLauncher_5_ab12.apk".
        StringBuilder sb = new StringBuilder();
        sb.append("JWANLauncher_");
        sb.append(updateInfo.targetVersion);
        sb.append("_"+ updateInfo.md5);
        sb.append(".apk");
        fileName = sb.toString();
    }

    public void register() {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        context.registerReceiver(this, filter);
    }

    public void stop() {
        context.unregisterReceiver(this);
    }

    public void start() {
        register();
        startDownload();
    }

    // 删除以前下载的其他版本安装包
    public void deleteOldApk() {
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (files != null) {
            for (File f : files) {
                String name = f.getName();
                if (name.startsWith("JWANLauncher_") && name.endsWith(".apk") && !name.equals(fileName)) {
                    f.delete();
                }
            }
        }
    }

    // 开始进行下载
    public void startDownload() {
        BackgroundExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                // With a null or empty url nothing happens, and the listener is never called.
                if (!TextUtils.isEmpty(url)) {
                    // 优先检查一下文件是否已经下载完毕，如果完毕的话，直接进行安装
                    boolean isInstallApk = installLocalApkIfValid();
                    if (isInstallApk) {
                        callback.onComplete();
                    } else {
                        // Runs only when no valid copy was found (an invalid one has just been
                        // deleted), so the download writes to the same name that
                        // installLocalApkIfValid looks for later.
                        DownloadManager dm = (DownloadManager) SystemServiceLocator.getSystemService(context, Context.DOWNLOAD_SERVICE);
                        Uri uri = Uri.parse(url);
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        // 在系统下载目录设置目标存放路径
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                        // 开始下载
                        downloadId = dm.enqueue(request);
                    }
                }
            }
        });
    }

    // 检查apk包是否有效
    private boolean isValidUpdateApk(File file) {
        // The file counts as valid only when it parses as a package, its versionCode is at least
        // the installed one (equal is accepted), and the bytes of its first signature match the
        // installed package's first signature. Any exception, such as the installed package not
        // being found, leaves the result false.
        boolean isValid = false;
        final PackageManager pm = context.getPackageManager();
        try {
            PackageInfo updatePkgInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
            if (updatePkgInfo != null) {
                final Signature[] updateSigs = updatePkgInfo.signatures;
                final PackageInfo oldPkgInfo = pm.getPackageInfo("com.lorritec.launcher", PackageManager.GET_SIGNATURES);
                final Signature[] oldSigs = oldPkgInfo.signatures;
                if (updatePkgInfo.versionCode >= oldPkgInfo.versionCode && updateSigs != null && oldSigs != null && Arrays.equals(updateSigs[0].toByteArray(), oldSigs[0].toByteArray())) {
                    isValid = true;
                }
            }
        } catch (Exception e) {
        }
        return isValid;
    }

    // 如果文件已经下载完毕，则进行安装
    private boolean installLocalApkIfValid() {
        // Looks for the file under the fixed name in the Downloads folder. An invalid file is
        // deleted, so the next startDownload fetches it again instead of reusing it. A valid one
        // goes to DeviceUtils.installApkFile and the method returns true.
        boolean isInstallApk = false;
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
        if (f.exists()) {
            boolean isValid = isValidUpdateApk(f);
            if (!isValid) {
                // 无效就删除
                f.delete();
            } else {
                // 有效则进行安装
                DeviceUtils.installApkFile(context, f);
                isInstallApk = true;
            }
        }
        return isInstallApk;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null)
            return;
        // A broadcast with no id extra yields 0, which never equals the initial -1.
        long appDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        if (downloadId == appDownloadId) {
            // Parsing the archive and checking signatures is moved off the thread that delivers
            // the broadcast.
            BackgroundExecutor.getInstance().execute(new Runnable() {

                @Override
                public void run() {
                    boolean isInstallApk = installLocalApkIfValid();
                    if(!isInstallApk){
                        // The toast is posted to the main looper because this code runs on the
                        // executor thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                ToastUtils.showToast(UpdateApkDownloadManager.this.context, UpdateApkDownloadManager.this.context.getString(R.string.update_check_apk_err));
                            }
                        });
                    }
                    // Called whether or not the install started, so callers hear about the end of
                    // every download that matches the id.
                    callback.onComplete();
                }
            });
        }
    }
}
