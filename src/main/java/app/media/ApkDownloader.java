/*
 * Downloads an update APK over HTTP or HTTPS on a background thread, checks it, and reports to a
 * listener on the main thread. download() starts a worker that runs downloadToFile(). That method
 * streams into a part file while hashing, checks size and MD5, renames the file, and hands it to
 * verifyApk() for package, version and signer checks. The downloading flag, the cancelled flag and
 * the active Call are shared between the worker and cancel(). cancel() marks the run and aborts
 * the call, after which the listener hears nothing more.
 */
package app.media;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torvenex.mfiles.entity.VersionInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ApkDownloader {

  private final Context appContext;
  /**
   * Every listener callback is posted here, so listener code runs on the main looper and never on
   * the download thread.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final OkHttpClient client = new OkHttpClient();
  /**
   * Set by cancel() and reset at each start; the worker's callbacks check it, so a cancelled run
   * reports no progress, success or error.
   */
  private final AtomicBoolean cancelled = new AtomicBoolean(false);
  /**
   * True from the start of a run until its worker finishes, and while it is set download() ignores
   * new requests.
   */
  private volatile boolean downloading;
  /**
   * Lets cancel(), running on another thread, abort a blocked connect or read; the worker clears
   * it when it ends.
   */
  private volatile Call activeCall;

  public interface DownloadListener {
    void onProgress(long downloaded, long total);
    void onSuccess(File file);
    void onError(Exception e);
  }

  public ApkDownloader(Context context) {
    appContext = context.getApplicationContext();
  }

  public void download(VersionInfo versionInfo, DownloadListener listener) {
    // A second call during a run returns without any callback.
    if (downloading) return;
    // An invalid URL fails through onError without setting the flag, so a later call can still
    // start.
    if (!isValidUrl(versionInfo.download_url)) {
      handler.post(() -> listener.onError(new IllegalArgumentException("Invalid download url")));
      return;
    }
    downloading = true;
    // Reset so that a cancel() from an earlier run doesn't silence this run.
    cancelled.set(false);
    new Thread(() -> {
      try {
        File apk = downloadToFile(versionInfo, listener);
        // Cleared before success is posted, so the listener already sees isDownloading() false.
        downloading = false;
        if (!cancelled.get()) handler.post(() -> listener.onSuccess(apk));
      } catch (Exception e) {
        downloading = false;
        DebugLog.error("ApkDownloader", "download failed: " + e.getMessage());
        if (!cancelled.get()) handler.post(() -> listener.onError(e));
      } finally {
        activeCall = null;
      }
    }, "mfiles-apk-download").start();
  }

  public boolean isDownloading() { return downloading; }

  /**
   * Cancelling the Call unblocks a pending read; the flag suppresses later callbacks, so the
   * listener gets neither success nor error. The worker clears the downloading flag when it ends,
   * so a new download cannot start while it still holds the part file and the call.
   */
  public void cancel() {
    cancelled.set(true);
    Call call = activeCall;
    if (call != null) call.cancel();
  }

  private File downloadToFile(VersionInfo versionInfo, DownloadListener listener) throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
    File targetDir = getUpdateDir();
    if (targetDir == null || (!targetDir.exists() && !targetDir.mkdirs())) {
      throw new IOException("Unable to create update directory");
    }
    File target = new File(targetDir, "mfiles-update.apk");
    File temp = new File(targetDir, "mfiles-update.apk.part");
    if (temp.exists() && !temp.delete()) throw new IOException("Unable to clear partial update");

    Request request = new Request.Builder().url(versionInfo.download_url).build();
    // Stored before execute() so that cancel() can reach the call while it is connecting or
    // reading.
    activeCall = client.newCall(request);
    try (Response response = activeCall.execute()) {
      if (!response.isSuccessful()) throw new IOException("HTTP " + response.code());
      ResponseBody body = response.body();
      if (body == null) throw new IOException("Empty response");
      // The announced size wins when positive; otherwise the server length is used, which OkHttp
      // reports as -1 when unknown, so total may be -1.
      long total = versionInfo.file_size > 0 ? versionInfo.file_size : body.contentLength();
      MessageDigest digest = MessageDigest.getInstance("MD5");
      byte[] buffer = new byte[64 * 1024];
      long downloaded = 0;
      // Starting at 0 makes the first chunk always report. After that, progress is posted at most
      // once per 100 ms: chunks arriving 40 ms and 130 ms after the first report only at 130 ms.
      long lastNotifyTime = 0;
      try (InputStream input = new BufferedInputStream(body.byteStream());
           BufferedOutputStream output = new BufferedOutputStream(new FileOutputStream(temp), buffer.length)) {
        int read;
        while ((read = input.read(buffer)) != -1) {
          // A cancel between reads stops the copy here, and the catch below then deletes the part
          // file.
          if (cancelled.get()) throw new IOException("Download canceled");
          output.write(buffer, 0, read);
          digest.update(buffer, 0, read);
          downloaded += read;
          long now = System.currentTimeMillis();
          if (now - lastNotifyTime >= 100) {
            lastNotifyTime = now;
            notifyProgress(listener, downloaded, total);
          }
        }
      }
      // Reports the final count even when the throttle skipped the last chunk.
      notifyProgress(listener, downloaded, total);
      if (versionInfo.file_size > 0 && downloaded != versionInfo.file_size) throw new IOException("File size mismatch");
      String md5 = toHex(digest.digest());
      // An empty expected hash skips this check; otherwise it is trimmed and lowercased to match
      // toHex's lowercase output.
      if (!TextUtils.isEmpty(versionInfo.md5) && !md5.equals(versionInfo.md5.trim().toLowerCase(Locale.US))) throw new IOException("MD5 mismatch");
      if (target.exists() && !target.delete()) throw new IOException("Unable to replace old update");
      if (!temp.renameTo(target)) throw new IOException("Unable to finish update file");
      verifyApk(target, versionInfo);
      return target;
    } catch (Exception e) {
      // Drop the partial file before passing the failure on
      if (temp.exists()) temp.delete();
      throw e;
    }
  }

  private void notifyProgress(DownloadListener listener, long downloaded, long total) {
    // Checked both before posting and on the main thread, so progress queued before cancel() is
    // dropped.
    if (!cancelled.get()) handler.post(() -> { if (!cancelled.get()) listener.onProgress(downloaded, total); });
  }

  /**
   * Accepts the file only if its package is this app's, its version code equals the announced one
   * when that is positive, its signers equal the installed app's, and it is strictly newer.
   */
  private void verifyApk(File file, VersionInfo versionInfo) throws PackageManager.NameNotFoundException, IOException {
    PackageManager pm = appContext.getPackageManager();
    PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
    if (archive == null || !appContext.getPackageName().equals(archive.packageName)) throw new IOException("Invalid package");
    long newVersionCode = getVersionCode(archive);
    if (versionInfo.version_code > 0 && newVersionCode != versionInfo.version_code) throw new IOException("Update version mismatch");
    PackageInfo current = pm.getPackageInfo(appContext.getPackageName(), PackageManager.GET_SIGNATURES);
    if (!hasSameSigner(archive, current)) throw new IOException("Update signature mismatch");
    if (newVersionCode <= getVersionCode(current)) throw new IOException("Update is not newer");
  }

  private boolean hasSameSigner(PackageInfo archive, PackageInfo current) {
    // Missing or empty signer arrays on either side count as a mismatch.
    if (archive.signatures == null || archive.signatures.length == 0 || current.signatures == null || current.signatures.length == 0) return false;
    Set<Signature> archiveSigners = new HashSet<>(Arrays.asList(archive.signatures));
    Set<Signature> currentSigners = new HashSet<>(Arrays.asList(current.signatures));
    // Set equality ignores order but needs an exact match, so {A} against {A, B} fails.
    return archiveSigners.equals(currentSigners);
  }

  private long getVersionCode(PackageInfo packageInfo) {
    // From Android P the long version code is read; earlier releases only have the int field.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
  }

  private boolean isValidUrl(String url) {
    if (TextUtils.isEmpty(url)) return false;
    Uri uri = Uri.parse(url);
    String scheme = uri.getScheme();
    return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) && !TextUtils.isEmpty(uri.getHost());
  }

  private String toHex(byte[] bytes) {
    StringBuilder builder = new StringBuilder(bytes.length * 2);
    // The 0xff mask stops sign extension, so byte -1 gives "ff"; the 16-byte MD5 yields 32
    // characters.
    for (byte b : bytes) builder.append(String.format(Locale.US, "%02x", b & 0xff));
    return builder.toString();
  }

  private File getUpdateDir() {
    // Falls back to internal files/updates when getExternalFilesDir returns null, as it does when
    // shared storage is unavailable.
    File external = appContext.getExternalFilesDir("updates");
    return external != null ? external : new File(appContext.getFilesDir(), "updates");
  }
}
