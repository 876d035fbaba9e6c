/*
 * Lets the user browse external storage and pick files, returning their absolute paths to the
 * caller as a result. Tapping a folder opens it and tapping a file returns that one file at once.
 * A long press or the menu's select entry switches to a selection mode where taps toggle
 * checkmarks and the confirm button returns every checked path. The flat `items` list feeds the
 * list adapter, `selectedItems` holds the checked subset, and `updateViews` plus
 * `notifyDataSetChanged` must follow any change to either so the toolbar and rows stay in step.
 * The current folder, mode and checked paths are saved and restored across recreation.
 */
package com.torvenex.mfiles.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.base.BaseActivity;
import com.torvenex.mfiles.widget.refresh.HiRefreshLayout;
import com.torvenex.mfiles.widget.refresh.HiTextOverView;
import com.torvenex.mfiles.widget.refresh.RefreshListener;
import com.zhihu.matisse.internal.ui.widget.CheckView;

import app.media.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Simple file browser for picking one or more files.
 */
public class PickFilesActivity extends BaseActivity {

    /**
     * One row of the list; `selected` mirrors whether the same object is in `selectedItems`.
     */
    private static final class FileItem {
        File file;
        boolean selected;
    }

    private static final class ViewHolder {
        ImageView icon;
        TextView name;
        TextView date;
        TextView size;
        CheckView check;
    }

    /**
     * Hides dot-prefixed entries unless the show-hidden setting is on; the setting is read on
     * every call, so a reload picks up a change.
     */
    private static final class HiddenFileFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            return AppSettings.getInstance().isShowHiddenFiles() || !name.startsWith(".");
        }
    }

    /**
     * Upper limit for navigation: `navigateUp` stops here instead of climbing above it.
     */
    private final File rootDir = Environment.getExternalStorageDirectory();
    private final ArrayList<FileItem> items = new ArrayList<>();
    /**
     * Holds the very same objects as `items`; removal relies on identity, since `FileItem` does
     * not override `equals`.
     */
    private final ArrayList<FileItem> selectedItems = new ArrayList<>();
    /**
     * Paths read from the saved state, used only by `restoreSelection` to re-check rows after
     * recreation.
     */
    private final Set<String> savedPaths = new HashSet<>();

    private File currentDir;
    private BaseAdapter adapter;
    private ListView listView;
    private HiRefreshLayout refreshLayout;
    private ImageButton backBtn;
    private ImageButton moreBtn;
    private ImageButton selectAllBtn;
    private ImageButton cancelBtn;
    private TextView titleTv;
    private TextView selectedCountTv;
    private TextView confirmBtn;
    private View bottomBar;
    private Handler handler;
    private boolean selectionMode;
    private boolean allSelected;
    /**
     * Selection mode read from the saved state; applied by `restoreSelection` rather than by
     * `setSelectionMode`, which would wipe the selection.
     */
    private boolean restoreSelectionMode;
    private boolean focusRequested;
    /**
     * Row shown as activated on a TV; kept inside the list bounds by `loadFiles`.
     */
    private int focusedIndex;

    /**
     * Back first leaves selection mode, then climbs one folder; returning false at the root lets
     * the base class handle back as usual.
     */
    @Override
    protected boolean onKeyBack() {
        if (selectionMode) {
            setSelectionMode(false);
            return true;
        }
        return navigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("current_directory");
            currentDir = path == null ? rootDir : new File(path);
            restoreSelectionMode = savedInstanceState.getBoolean("selection_mode", false);
            ArrayList<String> paths = savedInstanceState.getStringArrayList("selected_paths");
            if (paths != null) {
                savedPaths.addAll(paths);
            }
        } else {
            currentDir = rootDir;
        }
        // A folder deleted while the activity was gone would list nothing, so fall back to the
        // root.
        if (!currentDir.exists()) {
            currentDir = rootDir;
        }
        // The order matters: the adapter must exist before `loadFiles`, whose sort calls
        // `adapter.notifyDataSetChanged`, and `restoreSelection` can only match saved paths once
        // `items` is filled.
        initAdapter();
        loadFiles();
        restoreSelection();
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_pick_files);
        listView = findViewById(R.id.list_view);
        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setRefreshOverView(new HiTextOverView(this));
        backBtn = findViewById(R.id.back_btn);
        moreBtn = findViewById(R.id.more_btn);
        selectAllBtn = findViewById(R.id.select_all_btn);
        cancelBtn = findViewById(R.id.cancel_btn);
        titleTv = findViewById(R.id.title_tv);
        selectedCountTv = findViewById(R.id.selected_count_tv);
        confirmBtn = findViewById(R.id.confirm_btn);
        bottomBar = findViewById(R.id.bottom_bar);
        initListView();
    }

    /**
     * On a TV, rows themselves take no focus; the list keeps focus and highlights the row through
     * `focusedIndex` instead.
     */
    private void initListView() {
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.setSelector(android.R.color.transparent);
        if (isTelevision()) {
            listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            listView.setFocusableInTouchMode(true);
        }
    }

    /**
     * Needs `listView` to be bound already, since the adapter is attached to it here.
     */
    private void initAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // Reuses a recycled row and its holder when one is given, inflating a new row only
            // when none is.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ViewHolder holder;
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(PickFilesActivity.this)
                            .inflate(R.layout.item_pick_file, parent, false);
                    holder = createViewHolder(view);
                    view.setTag(holder);
                } else {
                    holder = (ViewHolder) view.getTag();
                }
                bindItem(holder, items.get(position));
                // On a TV the focus background is applied and only the row at `focusedIndex` is
                // activated; elsewhere both are reset so a recycled row carries no stale state.
                if (isTelevision()) {
                    view.setBackgroundResource(R.drawable.bg_host_focus);
                    view.setActivated(position == focusedIndex);
                } else {
                    view.setBackground(null);
                    view.setActivated(false);
                }
                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    /**
     * Counts as a TV when either the leanback or the television feature is present.
     */
    private boolean isTelevision() {
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
    }

    @Override
    protected void initEvent() {
        refreshLayout.setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                // The reload is delayed about 100 ms on a worker thread and then posted to the
                // main looper, because `handleMessage` touches views. `handler` is only created
                // later in `initEvent`, which is fine since no refresh can start before then.
                new Thread(() -> {
                    try {
                        Thread.sleep(100);
                        handler.sendEmptyMessage(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public boolean enableRefresh() {
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem item = items.get(position);
                // In selection mode a tap only toggles the row, even on folders, so the user
                // cannot open folders while picking.
                if (selectionMode) {
                    toggleItem(item);
                    return;
                }
                if (item.file.isDirectory()) {
                    currentDir = item.file;
                    updateTitle();
                    loadFiles();
                    return;
                }

                // A plain file tap returns just that file and ends the activity.
                finishWithResult(Collections.singletonList(item.file.getAbsolutePath()));
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Enters selection mode with the pressed row already checked; returning true
                // consumes the press so no click follows it.
                if (!selectionMode) {
                    setSelectionMode(true);
                    toggleItem(items.get(position));
                }
                return true;
            }
        });
        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // On a TV, moving the focus redraws the list so the activated background follows
                // the focused row.
                if (isTelevision() && position != focusedIndex) {
                    focusedIndex = position;
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        backBtn.setOnClickListener(v -> {
            // At the root there is nothing to climb, so the button closes the activity.
            if (!navigateUp()) {
                finish();
            }
        });
        moreBtn.setOnClickListener(v -> showMoreMenu());
        selectAllBtn.setOnClickListener(v -> toggleSelectAll());
        cancelBtn.setOnClickListener(v -> setSelectionMode(false));
        confirmBtn.setOnClickListener(v -> {
            // Does nothing while nothing is checked, matching the disabled state set in
            // `updateViews`.
            if (!selectedItems.isEmpty()) {
                finishWithResult(getSelectedPaths());
            }
        });
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Message 1000 is the refresh completion posted above: it stops the spinner,
                // leaves selection mode and lists the folder again.
                if (msg.what == 1000) {
                    refreshLayout.refreshComplete();
                    setSelectionMode(false);
                    loadFiles();
                }
            }
        };
    }

    private boolean navigateUp() {
        // Also false when `currentDir` is null, so callers treat that case like the root.
        if (currentDir == null || currentDir.equals(rootDir)) {
            return false;
        }
        currentDir = currentDir.getParentFile();
        updateTitle();
        loadFiles();
        return true;
    }

    private void loadFiles() {
        // The list is rebuilt from scratch, so any `FileItem` kept in `selectedItems` from before
        // no longer appears in it; callers leave selection mode first or do not reload while in
        // it.
        items.clear();
        File[] files = currentDir.listFiles(new HiddenFileFilter());
        // `listFiles` returns null when the folder cannot be read, leaving an empty list.
        if (files != null) {
            for (File f : files) {
                if (f == null) {
                    continue;
                }
                FileItem item = new FileItem();
                item.file = f;
                items.add(item);
            }
        }
        // Clamps the TV focus to the new list, e.g. 5 entries and a focus of 7 gives 4; an empty
        // folder gives 0.
        if (focusedIndex >= items.size()) {
            focusedIndex = Math.max(0, items.size() - 1);
        }
        sortItems();
        updateViews();
    }

    private void restoreSelection() {
        if (!restoreSelectionMode) {
            updateViews();
            return;
        }
        selectionMode = true;
        // Checks each row whose absolute path was saved; paths that vanished meanwhile are
        // silently dropped.
        for (FileItem item : items) {
            if (savedPaths.contains(item.file.getAbsolutePath())) {
                item.selected = true;
                selectedItems.add(item);
            }
        }
        allSelected = !items.isEmpty() && selectedItems.size() == items.size();
        updateViews();
        adapter.notifyDataSetChanged();
    }

    private void updateTitle() {
        if (currentDir == null || currentDir.equals(rootDir)) {
            titleTv.setText(R.string.activity_title_files);
        } else {
            titleTv.setText(currentDir.getName());
        }
    }

    /**
     * Returns early when the mode is unchanged; otherwise any change, entering or leaving, starts
     * with no checked rows.
     */
    private void setSelectionMode(boolean enabled) {
        if (selectionMode == enabled) {
            return;
        }
        selectionMode = enabled;
        clearSelection();
        updateViews();
        adapter.notifyDataSetChanged();
    }

    private void clearSelection() {
        for (FileItem item : items) {
            item.selected = false;
        }
        selectedItems.clear();
        allSelected = false;
    }

    private void showMoreMenu() {
        // The menu is not offered while picking; the button is also hidden then by `updateViews`.
        if (selectionMode) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, moreBtn);
        popupMenu.getMenuInflater().inflate(R.menu.menu_pick_files, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.action_select:
                    setSelectionMode(true);
                    break;
                case R.id.action_name:
                    switchSortKey(1, 2);
                    break;
                case R.id.action_date:
                    switchSortKey(3, 4);
                    break;
                case R.id.action_size:
                    switchSortKey(5, 6);
                    break;
            }
            // Returning false reports the item click as not consumed.
            return false;
        });
        popupMenu.show();
    }

    // Switches between the ascending and descending variant of a sort key.
    private void switchSortKey(int ascending, int descending) {
        int old = AppSettings.getInstance().getSortType();
        AppSettings.getInstance().setSortType(old == ascending ? descending : ascending);
        sortItems();
    }

    private void sortItems() {
        final int sortType = AppSettings.getInstance().getSortType();
        // The sort type is read once before sorting, so every comparison uses the same key.
        Collections.sort(items, new Comparator<FileItem>() {
            @Override
            public int compare(FileItem f1, FileItem f2) {
                // Folders always come before files regardless of the key; e.g. a folder of size 0
                // still precedes a file of size 10 in descending size order.
                if (f1.file.isDirectory() != f2.file.isDirectory()) {
                    return f1.file.isDirectory() ? -1 : 1;
                }
                // 1/2: name, 3/4: date, 5/6: size (ascending/descending)
                switch (sortType) {
                    // Any unknown sort type falls through to ascending by name, ignoring case.
                    default:
                    case 1:
                        return f1.file.getName().compareToIgnoreCase(f2.file.getName());
                    case 2:
                        return f2.file.getName().compareToIgnoreCase(f1.file.getName());
                    case 3:
                        return Long.compare(f1.file.lastModified(), f2.file.lastModified());
                    case 4:
                        return Long.compare(f2.file.lastModified(), f1.file.lastModified());
                    case 5:
                        return Long.compare(f1.file.length(), f2.file.length());
                    case 6:
                        return Long.compare(f2.file.length(), f1.file.length());
                }
            }
        });
        adapter.notifyDataSetChanged();
    }

    /**
     * Flips one row and keeps `selectedItems` in step with it, then refreshes the toolbar and
     * rows.
     */
    private void toggleItem(FileItem item) {
        item.selected = !item.selected;
        if (item.selected) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
        updateSelectAllState();
    }

    private void toggleSelectAll() {
        // If everything is checked this clears all rows, otherwise it checks all rows, even when
        // only some were checked before.
        boolean selectAll = !allSelected;
        for (FileItem item : items) {
            item.selected = selectAll;
        }
        selectedItems.clear();
        if (selectAll) {
            selectedItems.addAll(items);
        }
        updateSelectAllState();
    }

    private void updateSelectAllState() {
        // An empty folder never counts as all selected, so the toolbar shows the select-all state
        // rather than deselect-all.
        allSelected = !items.isEmpty() && selectedItems.size() == items.size();
        updateViews();
        adapter.notifyDataSetChanged();
    }

    private void updateViews() {
        // Selection mode swaps the normal title bar for the selection toolbar and the bottom bar
        // holding the confirm button.
        backBtn.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        moreBtn.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        titleTv.setVisibility(selectionMode ? View.GONE : View.VISIBLE);

        selectAllBtn.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        cancelBtn.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(selectionMode ? View.VISIBLE : View.GONE);

        selectAllBtn.setImageResource(allSelected
                ? R.drawable.ic_select_all_filled_24dp
                : R.drawable.ic_select_all_outline_24dp);
        selectAllBtn.setContentDescription(getString(allSelected
                ? R.string.file_deselect_all
                : R.string.file_select_all));
        // Select-all is disabled in an empty folder, where it would have nothing to toggle.
        selectAllBtn.setEnabled(!items.isEmpty());

        confirmBtn.setEnabled(!selectedItems.isEmpty());
        if (selectionMode) {
            // With nothing checked a fixed text is shown; otherwise the count is formatted as a
            // grouped integer and inserted into the count string.
            if (selectedItems.isEmpty()) {
                selectedCountTv.setText(R.string.file_selected_none);
            } else {
                String count = NumberFormat.getIntegerInstance(Locale.CHINA).format(selectedItems.size());
                selectedCountTv.setText(getString(R.string.file_selected_count, count));
            }
            selectedCountTv.setVisibility(View.VISIBLE);
        } else {
            selectedCountTv.setVisibility(View.GONE);
        }

        // The title is refreshed here as well, so every view update also covers a folder change.
        updateTitle();
    }

    /**
     * Paths come out in the order the rows were checked, not in list order.
     */
    private ArrayList<String> getSelectedPaths() {
        ArrayList<String> paths = new ArrayList<>(selectedItems.size());
        for (FileItem item : selectedItems) {
            paths.add(item.file.getAbsolutePath());
        }
        return paths;
    }

    private void finishWithResult(List<String> paths) {
        Intent data = new Intent();
        // The list is copied into an `ArrayList` because the extra requires one and a singleton
        // list from a tap is not.
        data.putStringArrayListExtra("selectedFiles", new ArrayList<>(paths));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in `onCreate`.
        outState.putString("current_directory", currentDir.getAbsolutePath());
        outState.putBoolean("selection_mode", selectionMode);
        outState.putStringArrayList("selected_paths", getSelectedPaths());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs only once per activity instance: after a short delay the list takes focus and its
        // first row is selected so a remote can move through it.
        if (hasFocus && isTelevision() && !focusRequested) {
            focusRequested = true;
            listView.postDelayed(() -> {
                // The delayed task may run after the activity started closing, so it does nothing
                // then.
                if (isFinishing()) {
                    return;
                }
                listView.setFocusableInTouchMode(true);
                listView.requestFocus();
                if (listView.getAdapter() != null && listView.getAdapter().getCount() > 0) {
                    listView.setSelection(0);
                }
            }, 120);
        }
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.icon = view.findViewById(R.id.icon_iv);
        holder.name = view.findViewById(R.id.name_tv);
        holder.date = view.findViewById(R.id.date_tv);
        holder.size = view.findViewById(R.id.size_tv);
        holder.check = view.findViewById(R.id.check_iv);
        // Uses the compact, non-numbered style so each row shows a plain checkmark.
        holder.check.setCompactStyle(true);
        holder.check.setCountable(false);
        return holder;
    }

    private void bindItem(ViewHolder holder, FileItem item) {
        holder.name.setText(item.file.getName());
        holder.date.setText(FileUtils.formatDate(item.file.lastModified()));
        // The checkmark shows only in selection mode but is always set, so a recycled row never
        // keeps another row's state.
        holder.check.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.check.setChecked(item.selected);
        holder.check.setEnabled(true);
        // A recycled row drops the thumbnail it was loading, so that image cannot land on this row.
        Glide.with(this).clear(holder.icon);
        if (item.file.isDirectory()) {
            holder.icon.setImageResource(R.mipmap.ic_folder);
            // `INVISIBLE` rather than `GONE` keeps the size slot's space, so folder rows lay out
            // like file rows.
            holder.size.setVisibility(View.INVISIBLE);
            return;
        }
        // Images get a thumbnail loaded from the file itself.
        if (FileUtils.getFileTypeCode(item.file.getName()) == FileUtils.TYPE_IMAGE) {
            Glide.with(this).load(item.file).into(holder.icon);
        } else {
            holder.icon.setImageResource(FileUtils.getFileIconRes(item.file.getName()));
        }
        // Size is read from the file at bind time, so it reflects the file as it is now, not when
        // listed.
        holder.size.setText(FileUtils.formatSize(item.file.length()));
        holder.size.setVisibility(View.VISIBLE);
    }
}
