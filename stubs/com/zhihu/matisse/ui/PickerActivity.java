package com.zhihu.matisse.ui;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvenex.mfiles.R;
import com.zhihu.matisse.engine.ImageEngine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the media picker library's picker screen (no registry here serves it). It lists
 * the media store's images and videos through the image engine it is handed, and OK returns the
 * selection as an album selection: the whole library, less the ids left unselected, with the count.
 */
public class PickerActivity extends Activity {
    private static ImageEngine engine;
    private final ArrayList<Long> ids = new ArrayList<>();
    private final ArrayList<Uri> uris = new ArrayList<>();
    private final Set<Long> selected = new HashSet<>();

    public static void start(Activity activity, ImageEngine imageEngine, int requestCode) {
        engine = imageEngine;
        activity.startActivityForResult(new Intent(activity, PickerActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadMedia();
        int size = getResources().getDisplayMetrics().widthPixels / 3;
        GridView grid = new GridView(this);
        grid.setNumColumns(3);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return uris.size();
            }

            public Object getItem(int position) {
                return uris.get(position);
            }

            public long getItemId(int position) {
                return ids.get(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView view = convertView != null ? (ImageView) convertView : new ImageView(PickerActivity.this);
                view.setLayoutParams(new GridView.LayoutParams(size, size));
                view.setAlpha(selected.contains(ids.get(position)) ? 1f : 0.5f);
                engine.loadThumbnail(PickerActivity.this, size, null, view, uris.get(position));
                return view;
            }
        });
        grid.setOnItemClickListener((parent, view, position, id) -> {
            if (!selected.remove(id)) {
                selected.add(id);
            }
            view.setAlpha(selected.contains(id) ? 1f : 0.5f);
        });
        Button ok = new Button(this);
        ok.setId(android.R.id.button1);
        ok.setText(R.string.btn_confirm);
        ok.setOnClickListener(v -> finishWithSelection());
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(ok);
        layout.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
    }

    private void loadMedia() {
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
        String[] args = {String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
        try (Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[]{MediaStore.Files.FileColumns._ID}, selection, args, null)) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                ids.add(id);
                uris.add(ContentUris.withAppendedId(MediaStore.Files.getContentUri("external"), id));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void finishWithSelection() {
        long[] excluded = new long[ids.size() - selected.size()];
        int i = 0;
        for (long id : ids) {
            if (!selected.contains(id)) {
                excluded[i++] = id;
            }
        }
        Intent data = new Intent();
        data.putExtra("extra_result_album_is_all", true);
        data.putExtra("extra_result_excluded_ids", excluded);
        data.putExtra("extra_result_selection_count", selected.size());
        setResult(RESULT_OK, data);
        finish();
    }
}
