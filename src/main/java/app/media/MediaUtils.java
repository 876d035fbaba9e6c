package app.media;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.torvenex.mfiles.base.IFApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Media, clipboard and path helpers of the transfer code.
 */
public final class MediaUtils {

    /**
     * The clipboard's text, or null when it holds none.
     */
    public static String readClipboardText() {
        // Uses the application context, so no activity is needed. Only the first clip item is
        // read, and coerceToText turns items holding a URI or intent into text as well.
        ClipboardManager clipboard = (ClipboardManager) IFApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            return null;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(IFApplication.getInstance());
        return text == null ? null : text.toString();
    }

    public static void addToAlbum(File file) {
        addToAlbum(file.getName(), file);
    }

    /**
     * Moves an image or video into the public Pictures or Movies folder under name and has the
     * media store scan it. Returns the saved path, or null on failure.
     */
    public static String addToAlbum(String name, File file) {
        // The album is chosen by name, not by the file's own name. "clip.mp4" goes to
        // Movies/mfiles; every other name, images included, goes to Pictures/mfiles.
        String folder = FileUtils.getFileTypeCode(name) == FileUtils.TYPE_VIDEO
                ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
        File album = new File(Environment.getExternalStoragePublicDirectory(folder), "mfiles");
        album.mkdirs();
        File saved = new File(album, new File(name).getName());
        // Two steps must both succeed. First the file moves into the album under its current name,
        // then it is renamed to the last part of name, so "dir/photo.jpg" is saved as "photo.jpg".
        // Either failure returns null without a scan.
        if (!FileUtils.moveFile(file, album) || !new File(album, file.getName()).renameTo(saved)) {
            return null;
        }
        // Scanning registers the saved file so gallery apps list it. The call is asynchronous and
        // its callback is not used.
        MediaScannerConnection.scanFile(IFApplication.getInstance(), new String[]{saved.getAbsolutePath()}, null, null);
        return saved.getAbsolutePath();
    }

    /**
     * The text a transfer row shows for the item being sent or received: its file name.
     */
    public static String getStatus(String name) {
        // Strips any folders, so "a/b/c.txt" shows as "c.txt". Null gives an empty string.
        return name == null ? "" : new File(name).getName();
    }

    /**
     * Name and size of a content URI or a file path; null when it can't be read.
     */
    public static ItemInfo getItemInfo(String path) {
        ItemInfo info = new ItemInfo();
        if (!path.startsWith("content://")) {
            File file = new File(path);
            if (!file.exists()) {
                return null;
            }
            info.name = file.getName();
            info.size = file.length();
            return info;
        }
        Uri uri = Uri.parse(path);
        try (Cursor cursor = IFApplication.getInstance().getContentResolver().query(uri, null, null, null, null)) {
            // A null or empty cursor means the provider has no row for the URI. try-with-resources
            // closes the cursor and skips a null one.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            int sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE);
            // Falls back on the URI's last path segment when the provider gives no display name.
            if (nameColumn >= 0 && cursor.getString(nameColumn) != null) {
                info.name = cursor.getString(nameColumn);
            } else {
                info.name = uri.getLastPathSegment();
            }
            // -1 marks an unknown size when the provider has no size column.
            info.size = sizeColumn >= 0 ? cursor.getLong(sizeColumn) : -1;
            return info;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The caller owns the returned stream and must close it. Null means the URI couldn't be opened
     * or the file is missing.
     */
    public static InputStream openInputStream(String path) {
        try {
            if (path.startsWith("content://")) {
                return IFApplication.getInstance().getContentResolver().openInputStream(Uri.parse(path));
            }
            return new FileInputStream(path);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The path below parentDir ("folder/file.txt"); the bare name when there is no parentDir or the
     * path is not under it.
     */
    public static String getRelativePath(String path, String parentDir) {
        // For a content URI the display name is used, since a URI has no folders relative to
        // parentDir.
        if (path.startsWith("content://")) {
            ItemInfo info = getItemInfo(path);
            return info == null ? Uri.parse(path).getLastPathSegment() : info.name;
        }
        if (parentDir != null) {
            // The separator keeps a sibling from matching. With parentDir "/sd/docs",
            // "/sd/docs/a/b.txt" gives "a/b.txt", while "/sd/docs2/x" gives just "x".
            String prefix = parentDir.endsWith(File.separator) ? parentDir : parentDir + File.separator;
            if (path.startsWith(prefix)) {
                return path.substring(prefix.length());
            }
        }
        return new File(path).getName();
    }

    /**
     * Adds up the files and folders, with all they hold: range.size gets the byte size and
     * range.count the number of items. Null entries are skipped.
     */
    public static void calculateSize(File[] files, SizeRange range) {
        // Null arrays come from listFiles on unreadable folders and are ignored.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file == null || !file.exists()) {
                continue;
            }
            // Folders are counted as items alongside their files. A folder holding files of 10 and
            // 20 bytes adds 3 to count and 30 to size. Values add to whatever range already holds.
            range.count++;
            if (file.isDirectory()) {
                calculateSize(file.listFiles(), range);
            } else {
                range.size += file.length();
            }
        }
    }
}
