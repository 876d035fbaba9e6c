/*
 * Finds the newest image and video items in the device media store, optionally limited to one
 * album and minus excluded ids, and hands their content Uris to TransferManager. loadAllSelection
 * reads the album, the exclusion list and the count from Intent extras and calls beginSend on the
 * calling thread. It then runs queryMediaUris on a background thread and either sends the Uris or
 * cancels the send when none were found.
 */
package app.media;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.torvenex.mfiles.core.TransferManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class MediaLoader {


    /**
     * Returns at most maxCount Uris, newest DATE_TAKEN first; a query failure is logged and
     * returns whatever was collected before it, possibly an empty list.
     */
    private static ArrayList<Uri> queryMediaUris(Context context, String albumId, boolean isAllAlbums, long[] excludeIds, int maxCount) {
        ArrayList<Uri> result = new ArrayList<>();
        // A zero or negative limit returns an empty list without querying the resolver.
        if (maxCount <= 0) {
            return result;
        }

        Set<Long> excludeSet = new HashSet<>();
        if (excludeIds != null) {
            for (long id : excludeIds) {
                excludeSet.add(id);
            }
        }

        // Images and videos with a non-empty file
        String selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?)"
                + " AND " + MediaStore.MediaColumns.SIZE + ">0";
        List<String> args = new ArrayList<>();
        args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE));
        args.add(String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO));

        // The album filter applies only when not browsing all albums and a non-empty id is given;
        // otherwise every bucket is searched.
        if (!isAllAlbums && albumId != null && albumId.length() > 0) {
            selection += " AND " + MediaStore.Files.FileColumns.BUCKET_ID + "=?";
            args.add(albumId);
        }

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = resolver.query(
                    MediaStore.Files.getContentUri("external"),
                    new String[] { MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.MIME_TYPE },
                    selection,
                    args.toArray(new String[0]),
                    MediaStore.Files.FileColumns.DATE_TAKEN + " DESC");

            if (cursor != null) {
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
                int mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE);
                // Excluded rows don't count toward maxCount: with maxCount 3 and the first two
                // rows excluded, rows three to five are returned.
                while (cursor.moveToNext() && result.size() < maxCount) {
                    long id = cursor.getLong(idColumn);
                    if (excludeSet.contains(id)) {
                        continue;
                    }
                    String mimeType = cursor.getString(mimeColumn);
                    // Videos get a video-collection Uri and everything else, including a null MIME
                    // type, gets an image-collection Uri, each with the row id appended.
                    Uri baseUri = (mimeType != null && mimeType.startsWith("video/"))
                            ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    result.add(ContentUris.withAppendedId(baseUri, id));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on both the success path and the failure path.
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public static void loadAllSelection(final Context context, final Intent intent) {

        if (context == null || intent == null) {
            return;
        }

        // The application context is captured, so the background thread does not hold the
        // passed-in context.
        final Context appContext = context.getApplicationContext();

        final String albumId = intent.getStringExtra("extra_result_album_id");
        final boolean isAllAlbum = intent.getBooleanExtra("extra_result_album_is_all", true);
        final long[] excludedIds = intent.getLongArrayExtra("extra_result_excluded_ids");
        // A missing count defaults to 0, which makes the query return nothing and leads to
        // cancelSend.
        final int selectionCount = intent.getIntExtra("extra_result_selection_count", 0);

        // beginSend runs before the thread starts, and every path of the thread ends in either
        // sendUris or cancelSend.
        TransferManager.getInstance().beginSend(selectionCount);

        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Uri> urls = queryMediaUris(appContext, albumId, isAllAlbum, excludedIds, selectionCount);
                if (!urls.isEmpty()) {
                    TransferManager.getInstance().sendUris(urls, false);
                } else {
                    TransferManager.getInstance().cancelSend();
                }
            }
        }, "matisse-all-selection").start();
    }

}
