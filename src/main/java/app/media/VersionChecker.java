/*
 * Checks a remote version file for a newer app build and leads the user from that result to a
 * download or a web page. checkUpdate fetches the JSON on a worker thread and posts it through
 * mHandler to the main thread. There handleVersionJson parses it, compares it with the installed
 * package's version code or name, and picks a dialog. A direct http or https link leads to
 * UpdateDialog, ApkDownloader and then ApkInstaller; otherwise a ConfirmDialog opens the page URL
 * in a browser. mChecking keeps checks from overlapping, and cancel() stops the request, the
 * download and the download dialog.
 */
package app.media;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.entity.VersionInfo;
import com.torvenex.mfiles.widget.ConfirmDialog;
import com.torvenex.mfiles.widget.PrivacyNoticeDialog;
import com.torvenex.mfiles.widget.UpdateDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class VersionChecker {
    private static final String TAG = "VersionChecker";
    /**
     * Codes of the messages the worker thread posts to mHandler; the success message carries the
     * raw JSON string as obj.
     */
    private static final int MSG_VERSION_SUCCESS = 1000;
    private static final int MSG_VERSION_ERROR = 1001;

    private final Activity mActivity;
    /**
     * When false, failures and the "no newer version" case stay silent, and only an available
     * update shows a dialog.
     */
    private final boolean mShowErrors;
    private final Handler mHandler;
    private final OkHttpClient mHttpClient = new OkHttpClient();
    /**
     * Written by the worker thread and read by cancel(), hence volatile; it is reset to null once
     * the request ends.
     */
    private volatile Call mCheckCall;
    private ApkDownloader mDownloader;
    private UpdateDialog mDownloadDialog;
    /**
     * Set by checkUpdate and cleared only on the main thread when either message is handled, so
     * every finished request, successful or not, allows the next check.
     */
    private boolean mChecking = false;

    public VersionChecker(Activity activity, boolean showErrors) {
        mShowErrors = showErrors;
        mActivity = activity;
        // Results of the background check are delivered to the main thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_VERSION_SUCCESS:
                        handleVersionJson((String) msg.obj);
                        break;
                    case MSG_VERSION_ERROR:
                        mChecking = false;
                        if (mShowErrors) {
                            Toast.makeText(mActivity, R.string.alert_msg_update_check_failed, Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
            }
        };
    }

    /**
     * Uses the long version code from Android P on; the 0 returned when the lookup fails makes any
     * positive remote version_code count as newer.
     */
    private long getVersionCode() {
        try {
            PackageInfo packageInfo = mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.error(TAG, "get version code failed");
            return 0;
        }
    }

    private String getVersionName() {
        try {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.error(TAG, "get version name failed");
            return "";
        }
    }

    private boolean isActivityAlive() {
        // isDestroyed exists only from JELLY_BEAN_MR1, so older releases rely on isFinishing
        // alone.
        return !mActivity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !mActivity.isDestroyed());
    }

    private void showNoUpdateDialog() {
        try {
            showDialog(new PrivacyNoticeDialog(mActivity,
                    getString(R.string.alert_title_note),
                    getString(R.string.alert_msg_update_has_no_newer)));
        } catch (Exception exception) {
            DebugLog.error(TAG, "show no update dialog failed: " + exception.getMessage());
        }
    }

    private void cancelDownload() {
        if (mDownloader != null) {
            mDownloader.cancel();
        }
    }

    private void showUpdateDialog(VersionInfo versionInfo) {
        // Without a usable direct download link, point the user to the web page instead.
        if (!isValidUrl(versionInfo.download_url)) {
            showWebUpdateDialog(versionInfo);
            return;
        }
        // Kept in a field so cancel() can dismiss it; confirming starts the download inside this
        // same dialog, and cancelling stops any download in progress.
        mDownloadDialog = new UpdateDialog(mActivity, versionInfo, new UpdateDialog.UpdateDialogListener() {
            @Override
            public void onConfirm(UpdateDialog dialog) {
                startDownload(versionInfo, dialog);
            }

            @Override
            public void onCancel() {
                cancelDownload();
            }
        });
        showDialog(mDownloadDialog);
    }

    private void handleVersionJson(String response) {
        // Cleared before parsing so that a malformed response still lets a later checkUpdate run.
        mChecking = false;
        try {
            VersionInfo remote = GsonUtils.fromJson(response, VersionInfo.class);
            if (remote == null || TextUtils.isEmpty(remote.version)) {
                throw new IllegalArgumentException("Invalid version json");
            }
            // The check time is recorded only once the response has parsed with a version, whether
            // or not that version turns out newer.
            AppSettings.getInstance().setLastUpdateCheckMs(System.currentTimeMillis());
            if (isNewerVersion(remote)) {
                showUpdateDialog(remote);
            } else if (mShowErrors) {
                showNoUpdateDialog();
            }
        } catch (Exception exception) {
            DebugLog.error(TAG, "parse version failed: " + exception.getMessage());
            if (mShowErrors) {
                Toast.makeText(mActivity, R.string.alert_msg_update_check_failed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private boolean isValidUrl(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }
        Uri uri = Uri.parse(value);
        String scheme = uri.getScheme();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && !TextUtils.isEmpty(uri.getHost());
    }

    /**
     * May be called at any stage: a running request then fails in the worker and reports through
     * MSG_VERSION_ERROR, which resets mChecking.
     */
    public void cancel() {
        if (mCheckCall != null) {
            mCheckCall.cancel();
        }
        cancelDownload();
        if (mDownloadDialog != null && mDownloadDialog.isShowing()) {
            mDownloadDialog.dismiss();
        }
        mDownloadDialog = null;
    }

    public void checkUpdate() {
        if (mChecking) {
            return;
        }
        mChecking = true;
        new Thread(() -> {
            // The timestamp query makes every request URL distinct, so a response cached for an
            // earlier check is not matched.
            String url = AppSettings.getInstance().getVersionUrl() + "?t=" + System.currentTimeMillis();
            Request request = new Request.Builder().url(url).build();
            mCheckCall = mHttpClient.newCall(request);
            try (Response response = mCheckCall.execute()) {
                ResponseBody body = response.body();
                // A non-2xx status, a missing body or an empty body all become an IOException, so
                // they take the single error path below.
                if (!response.isSuccessful() || body == null) {
                    throw new IOException("HTTP " + response.code());
                }
                String json = body.string();
                if (TextUtils.isEmpty(json)) {
                    throw new IOException("Empty version json");
                }
                mHandler.obtainMessage(MSG_VERSION_SUCCESS, json).sendToTarget();
            } catch (Exception exception) {
                DebugLog.error(TAG, "check version failed: " + exception.getMessage());
                mHandler.obtainMessage(MSG_VERSION_ERROR).sendToTarget();
            } finally {
                // Runs after the message has been posted, whether the call succeeded, failed or
                // was cancelled.
                mCheckCall = null;
            }
        }, "mfiles-version-check").start();
    }

    /**
     * The downloader is created once and reused; if it is already downloading, a repeated confirm
     * is ignored instead of starting a second transfer.
     */
    private void startDownload(VersionInfo versionInfo, UpdateDialog dialog) {
        if (mDownloader == null) {
            mDownloader = new ApkDownloader(mActivity);
        }
        if (mDownloader.isDownloading()) {
            return;
        }
        dialog.showDownloading();
        mDownloader.download(versionInfo, new ApkDownloader.DownloadListener() {
            @Override
            public void onProgress(long downloaded, long total) {
                dialog.updateProgress(downloaded, total);
            }

            @Override
            public void onSuccess(File apk) {
                // If the activity is gone when the file arrives, nothing is shown or installed.
                if (isActivityAlive()) {
                    dialog.showDownloadComplete();
                    dialog.dismiss();
                    ApkInstaller.install(mActivity, apk);
                }
            }

            @Override
            public void onError(Exception exception) {
                DebugLog.error(TAG, "update download failed: " + exception.getMessage());
                if (isActivityAlive()) {
                    dialog.showDownloadFailed();
                }
            }
        });
    }

    /**
     * Used when there is no usable download link; the body joins the "newer version" text, the
     * installed version name and the trimmed change list.
     */
    private void showWebUpdateDialog(VersionInfo versionInfo) {
        String content = getString(R.string.alert_msg_update_has_newer) + "\n\n"
                + getFormattedString(R.string.alert_msg_update_current, getVersionName()) + "\n"
                + formatUpdateContent(versionInfo.update_content);
        try {
            showDialog(new ConfirmDialog(mActivity,
                    getString(R.string.alert_title_note),
                    content,
                    new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            // With no page URL, confirming just closes the dialog without opening
                            // anything.
                            if (!TextUtils.isEmpty(versionInfo.page_url)) {
                                openUpdatePage(versionInfo.page_url);
                            }
                        }

                        @Override
                        public void onCancel() {
                        }
                    }));
        } catch (Exception exception) {
            DebugLog.error(TAG, "show web update dialog failed: " + exception.getMessage());
        }
    }

    private String formatUpdateContent(List<String> updateContent) {
        List<String> lines = new ArrayList<>();
        if (updateContent != null) {
            for (String item : updateContent) {
                // Null, empty and whitespace-only entries are dropped, so [" fix crash ", "", "
                // "] yields "fix crash", and an all-blank or null list falls back to the
                // empty-content string.
                if (!TextUtils.isEmpty(item) && !TextUtils.isEmpty(item.trim())) {
                    lines.add(item.trim());
                }
            }
        }
        if (lines.isEmpty()) {
            return getString(R.string.alert_msg_update_content_empty);
        }
        return TextUtils.join("\n", lines);
    }

    private void openUpdatePage(String pageUrl) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pageUrl));
            // NEW_TASK lets the viewer open as its own task; if no app can handle the URL, the
            // exception is only logged.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mActivity.startActivity(intent);
        } catch (Exception exception) {
            DebugLog.error(TAG, "open update page failed: " + exception.getMessage());
        }
    }

    // Prefers the numeric version code; falls back to comparing version names.
    private boolean isNewerVersion(VersionInfo remote) {
        // A remote code of 0 or less means the JSON gave none, so the comparison falls back to
        // version names.
        if (remote.version_code > 0) {
            return remote.version_code > getVersionCode();
        }
        return compareVersions(remote.version, getVersionName()) > 0;
    }

    // Compares dotted version strings part by part; missing or non-numeric parts count as 0.
    private int compareVersions(String remote, String local) {
        // Example: "1.10" against "1.9" compares 10 with 9 and returns 1; "2.0" against "2" treats
        // the missing part as 0 and returns 0; "1.2-beta" against "1.2" reads its second part as 0
        // and returns -1.
        String[] remoteParts = remote.split("\\.");
        String[] localParts = local.split("\\.");
        int maxLength = Math.max(remoteParts.length, localParts.length);
        for (int i = 0; i < maxLength; i++) {
            int remoteValue = parseVersionPart(remoteParts, i);
            int localValue = parseVersionPart(localParts, i);
            if (remoteValue != localValue) {
                return remoteValue > localValue ? 1 : -1;
            }
        }
        return 0;
    }

    private int parseVersionPart(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index]);
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * Every dialog goes through here, so none is shown on a finishing or destroyed activity.
     */
    private void showDialog(Dialog dialog) {
        if (isActivityAlive()) {
            dialog.show();
        }
    }

    private String getString(int resId) {
        return mActivity.getString(resId);
    }

    private String getFormattedString(int resId, Object... formatArgs) {
        return mActivity.getString(resId, formatArgs);
    }
}
