/*
 * Hands a downloaded APK to the system installer from an activity. On Android O and later without
 * install permission, it first sends the user to the unknown-sources setting. install() keeps the
 * file in static pendingApk and opens that setting with request code 1006. The activity must pass
 * the result to onPermissionResult(), which resumes through launchInstaller().
 */
package app.media;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.torvenex.mfiles.R;

import java.io.File;

public final class ApkInstaller {

  /**
   * Static, so it outlives the activity that asked for permission; it holds one file and is
   * cleared when the result arrives or the setting fails to open.
   */
  private static File pendingApk;

  public static void install(Activity activity, File apk) {
    // Quietly ignores null input, a missing file, or an activity that is finishing or destroyed;
    // isDestroyed() needs API 17.
    if (activity == null || apk == null || !apk.exists() || activity.isFinishing() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && activity.isDestroyed())) return;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
      pendingApk = apk;
      Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()));
      try {
        activity.startActivityForResult(intent, 1006);
      } catch (Exception e) {
        pendingApk = null;
        DebugLog.error("ApkInstaller", "open install permission failed: " + e.getMessage());
        Toast.makeText(activity, R.string.no_install_permission, Toast.LENGTH_SHORT).show();
      }
      return;
    }
    launchInstaller(activity, apk);
  }

  public static boolean onPermissionResult(Activity activity, int requestCode) {
    // Returns false for other request codes so the caller can handle them itself.
    if (requestCode != 1006) return false;
    File apk = pendingApk;
    pendingApk = null;
    if (apk != null && apk.exists()) {
      // Checked again because the user can come back from settings without granting it.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.getPackageManager().canRequestPackageInstalls()) {
        Toast.makeText(activity, R.string.no_install_permission, Toast.LENGTH_SHORT).show();
      } else {
        launchInstaller(activity, apk);
      }
    }
    return true;
  }

  private static void launchInstaller(Activity activity, File apk) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      Uri uri;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // From Android N a FileProvider content URI is used, and the authority must match a
        // provider declared as packageName + ".provider".
        uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", apk);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The URI is also put in ClipData so that the read grant covers it.
        intent.setClipData(ClipData.newRawUri("", uri));
      } else {
        uri = Uri.fromFile(apk);
      }
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
      // Throwing here sends the no-installer case to the same toast as other launch failures.
      if (intent.resolveActivity(activity.getPackageManager()) == null) throw new IllegalStateException("No installer activity");
      activity.startActivity(intent);
    } catch (Exception e) {
      DebugLog.error("ApkInstaller", "launch installer failed: " + e.getMessage());
      Toast.makeText(activity, R.string.alert_msg_update_install_failed, Toast.LENGTH_SHORT).show();
    }
  }
}
