/*
 * Classifies files by extension and maps that class to a MIME type and an icon, formats sizes and
 * dates for display, and deletes, copies or moves files and whole folder trees. getExtension feeds
 * getFileTypeCode. Both getMimeType and getFileIconRes switch on getFileTypeCode, so adding an
 * extension there changes type, icon and MIME handling together. copyFile and deleteFile recurse
 * through folders, and moveFile falls back on them when a rename fails. All methods are static and
 * keep no state.
 */
package app.media;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.torvenex.mfiles.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File helpers shared by the file screens and the transfer code.
 */
public final class FileUtils {
    /**
     * getMimeType and getFileIconRes compare against these constants, not against the bare
     * numbers.
     */
    public static final int TYPE_OTHER = 0;
    public static final int TYPE_IMAGE = 10;
    public static final int TYPE_VIDEO = 11;
    public static final int TYPE_APK = 18;

    /**
     * The inbox: where received files land. Created when missing.
     */
    public static String getInboxPath() {
        // The mfiles folder sits at the top of external storage, and mkdirs also creates missing
        // parents. Its result is not checked: the absolute path is returned either way.
        File inbox = new File(Environment.getExternalStorageDirectory(), "mfiles");
        if (!inbox.exists()) {
            inbox.mkdirs();
        }
        return inbox.getAbsolutePath();
    }

    /**
     * Takes the text after the last dot, lowercased with Locale.US so the result doesn't vary with
     * the device language. "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz", and a name with no dot
     * gives "".
     */
    private static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
    }

    public static String getMimeType(File file) {
        String extension = getExtension(file.getName());
        // APKs are matched through getFileTypeCode and given the package-archive type directly,
        // ahead of the MimeTypeMap lookup.
        if (getFileTypeCode(file.getName()) == TYPE_APK) {
            return "application/vnd.android.package-archive";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "*/*" : type;
    }

    /**
     * 10 for images, 11 for videos, 18 for APKs, 0 for anything else, judged by the extension.
     */
    public static int getFileTypeCode(String name) {
        // Matching uses the lowercased extension only. "clip.MOV" is a video, and a file named
        // just "png" with no dot is other.
        switch (getExtension(name)) {
            case "jpg": case "jpeg": case "png": case "gif": case "bmp": case "webp": case "heic":
                return TYPE_IMAGE;
            case "mp4": case "mkv": case "mov": case "avi": case "3gp": case "webm":
                return TYPE_VIDEO;
            case "apk":
                return TYPE_APK;
            default:
                return TYPE_OTHER;
        }
    }

    public static int getFileIconRes(String name) {
        // Uses the same grouping as getFileTypeCode, so every TYPE_OTHER name, including unknown
        // extensions, gets the generic icon.
        switch (getFileTypeCode(name)) {
            case TYPE_IMAGE:
                return R.drawable.ic_file_image;
            case TYPE_VIDEO:
                return R.drawable.ic_file_video;
            case TYPE_APK:
                return R.drawable.ic_file_apk;
            default:
                return R.drawable.ic_file_other;
        }
    }

    public static String formatDate(long millis) {
        // A formatter is built per call, so no SimpleDateFormat, which isn't thread-safe, is
        // shared between threads. The pattern gives 24-hour time in the device's time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
    }

    /**
     * Bytes below 1 KB as they are, larger sizes in KB, MB or GB with one decimal.
     */
    public static String formatSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        // Sizes from 1024 bytes up start in KB and are divided down while they reach 1024,
        // stopping at TB. 1536 gives "1.5 KB", 5242880 gives "5.0 MB", and anything at or above
        // 1024 TB stays in TB. Negative values, being below 1024, print as bytes.
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * Deletes a file, or a folder with all it holds.
     */
    public static boolean deleteFile(File file) {
        // Children are deleted first because File.delete removes only empty folders. Their results
        // are not collected: the return value is whether file itself is gone, which fails if a
        // child remains. listFiles gives null for a plain file or an unreadable folder, which
        // skips the loop.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /**
     * Copies a file or a folder, with all it holds, into the folder dir. A folder is not copied
     * into itself.
     */
    public static boolean copyFile(File source, File dir) {
        // The copy always lands under source's own name inside dir.
        File target = new File(dir, source.getName());
        try {
            if (source.isDirectory()) {
                // Refuses when dir is the folder itself or lies inside it; otherwise the recursion
                // would keep copying its own output.
                if (isInside(dir, source)) {
                    return false;
                }
                target.mkdirs();
                File[] children = source.listFiles();
                // ok turns false at the first failed child, but the remaining children are still
                // tried.
                boolean ok = true;
                if (children != null) {
                    for (File child : children) {
                        ok &= copyFile(child, target);
                    }
                }
                return ok;
            }
            // A file is never copied onto itself, e.g. when dir is already its parent, because
            // opening the FileOutputStream would truncate the source before it is read.
            if (target.getCanonicalPath().equals(source.getCanonicalPath())) {
                return false;
            }
            try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
                // Copies in 64 KB chunks. try-with-resources closes both streams even when a read
                // or write throws.
                byte[] buffer = new byte[64 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
            return true;
        } catch (IOException e) {
            // Any I/O failure, including a canonical-path lookup, is printed and turned into
            // false.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Moves a file or a folder into the folder dir: a rename where it can, else a copy and delete.
     */
    public static boolean moveFile(File source, File dir) {
        File target = new File(dir, source.getName());
        // A move into the item's own folder is refused before any rename.
        if (target.getAbsolutePath().equals(source.getAbsolutePath())) {
            return false;
        }
        // renameTo fails, for example, across storage volumes. In that case the item is copied,
        // and the source is deleted only when every part of the copy succeeded, so a failed copy
        // leaves the source in place.
        if (source.renameTo(target)) {
            return true;
        }
        return copyFile(source, dir) && deleteFile(source);
    }

    private static boolean isInside(File dir, File folder) throws IOException {
        // Both paths are canonical, which resolves ".." and links, and both end in a separator so
        // "/sd/ab" is not taken to be inside "/sd/a". For folder "/sd/a", dir "/sd/a/b" gives
        // true, and dir "/sd/a" itself also gives true.
        String folderPath = folder.getCanonicalPath() + File.separator;
        return (dir.getCanonicalPath() + File.separator).startsWith(folderPath);
    }
}
