/*
 * Shows a directory's files in a list with browsing, sorting, multi-select and file actions,
 * starting from external storage or from the inbox folder depending on the launching intent.
 * loadFiles rebuilds fileItems from currentDir, applySortMode orders it using the saved sort type,
 * and the anonymous BaseAdapter draws rows from that shared list. Selection state lives in both
 * each FileItem's selected flag and the selectedItems list, and setSelectionMode, selectAll,
 * toggleItem and loadFiles each reset or update the two together before refreshing the UI. Copy,
 * move and APK installs go through other activities and come back through onActivityResult, which
 * reloads the list or resumes the install.
 */
package com.torvenex.mfiles.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.base.BaseActivity;
import com.torvenex.mfiles.core.TransferManager;
import com.torvenex.mfiles.widget.ConfirmDialog;
import com.torvenex.mfiles.widget.InputDialog;
import com.torvenex.mfiles.widget.refresh.HiRefreshLayout;
import com.torvenex.mfiles.widget.refresh.HiTextOverView;
import com.torvenex.mfiles.widget.refresh.RefreshListener;
import com.umeng.analytics.MobclickAgent;
import com.zhihu.matisse.internal.ui.widget.CheckView;

import app.media.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class FilesActivity extends BaseActivity {

    private ListView          listView      = null;
    private HiRefreshLayout   refreshLayout = null;
    private BaseAdapter       adapter       = null;
    /**
     * Backing list for the adapter; every sort reorders it in place, and each reload replaces all
     * of its items.
     */
    private final ArrayList<FileItem> fileItems     = new ArrayList<>();
    private final File        externalDir   = Environment.getExternalStorageDirectory();
    private final File        inboxDir      = new File(FileUtils.getInboxPath());
    private File              currentDir    = null;
    private TextView          titleView     = null;
    private ImageButton       moreButton    = null;
    private ImageButton       backButton    = null;

    private ImageButton cancelButton = null;
    private ImageButton selectAllButton = null;
    private TextView selectedCountView = null;
    private LinearLayout bottomBar = null;
    private boolean selectionMode = false;
    private boolean allSelected = false;
    /**
     * Holds the same FileItem objects as fileItems, so each entry here must also have its selected
     * flag set to true.
     */
    private final ArrayList<FileItem> selectedItems = new ArrayList<>();

    private LinearLayout shareAction = null;
    private LinearLayout copyAction = null;
    private LinearLayout moveAction = null;
    private LinearLayout deleteAction = null;
    private LinearLayout moreAction = null;
    private boolean               inboxFlag     = false;
    /**
     * focusRequested makes the first-focus setup run once per activity. focusPosition is the row
     * drawn as activated on a television, kept in range by loadFiles.
     */
    private boolean               focusRequested = false;
    private int                   focusPosition  = 0;

    /**
     * APK waiting for the unknown-sources permission screen to return; onActivityResult reads it
     * to start the install.
     */
    private File pendingInstallFile = null;

    /**
     * Request codes that tell onActivityResult which launched screen is returning: the copy/move
     * target picker or the install permission settings.
     */
    private final static int SELECT_REQUEST_CODE = 1002;
    private final static int INSTALL_PERMISSION_REQUEST_CODE = 1005;


    private void updateSelectionUi() {
        // A single directory in the selection disables sharing, because shareSelected only sends
        // files; copy, move and delete accept folders too.
        boolean hasSelection = !selectedItems.isEmpty();
        boolean hasFolderSelection = false;
        for (FileItem item : selectedItems) {
            if (item.file.isDirectory()) {
                hasFolderSelection = true;
                break;
            }
        }
        setActionEnabled(shareAction, hasSelection && !hasFolderSelection);
        setActionEnabled(copyAction, hasSelection);
        setActionEnabled(moveAction, hasSelection);
        setActionEnabled(deleteAction, hasSelection);
        setActionEnabled(moreAction, true);
        selectAllButton.setImageResource(allSelected ? R.drawable.ic_select_all_filled_24dp : R.drawable.ic_select_all_outline_24dp);
        selectAllButton.setContentDescription(getString(allSelected ? R.string.file_deselect_all : R.string.file_select_all));
        // With an empty folder there is nothing to select, so the select-all button is disabled.
        selectAllButton.setEnabled(!fileItems.isEmpty());
        if (selectionMode) {
            if (hasSelection) {
                // The count is formatted as an integer with locale grouping, so 1200 selected
                // items shows as "1,200".
                String count = NumberFormat.getIntegerInstance(Locale.CHINA).format(selectedItems.size());
                selectedCountView.setText(getString(R.string.file_selected_count, count));
            } else {
                selectedCountView.setText(R.string.file_selected_none);
            }
            selectedCountView.setVisibility(View.VISIBLE);
        } else {
            selectedCountView.setVisibility(View.GONE);
        }
    }

    private void updateToolbarVisibility() {
    // Selection mode swaps the normal toolbar (back, menu, title) for the selection controls and
    // the bottom action bar, and the reverse when it ends.
    backButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
    moreButton.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
    titleView.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
    cancelButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
    selectAllButton.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
    bottomBar.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
    }

    private void updateTitle() {
        // At the external storage root a fixed app title is shown; any other folder, including the
        // inbox root, shows its own name.
        if (currentDir.equals(externalDir)) {
            titleView.setText(R.string.activity_title_files);
        } else {
            titleView.setText(currentDir.getName());
        }
    }

    private void shareSelected() {
        if (selectedItems.isEmpty()) {
            return;
        }
        ArrayList<Uri> uris = new ArrayList<>();
        // A directory anywhere in the selection ends the method without sharing anything; the
        // share action is normally disabled then by updateSelectionUi.
        for (FileItem item : selectedItems) {
            if (item.file.isDirectory()) {
                return;
            }
            // Files are exposed as content URIs through the FileProvider whose authority is the
            // package name plus ".provider", and the read grant added below lets the receiving app
            // open them.
            Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", item.file);
            uris.add(uri);
        }
        Intent intent;
        // One file is sent with its own MIME type; several files use SEND_MULTIPLE with a wildcard
        // type, since they may differ.
        if (uris.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            intent.setType(FileUtils.getMimeType(selectedItems.get(0).file));
        } else {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType("*/*");
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getString(R.string.menu_share)));
    }
    /**
     * Filter for hidden files
     */
    private static class HiddenFilesFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // The hidden-files setting is read again for each name, so a change takes effect on
            // the next reload; names starting with a dot count as hidden.
            if (AppSettings.getInstance().isShowHiddenFiles()) {
                return true;
            } else {
                return !name.startsWith(".");
            }
        }
    }

    /**
     * One list row: a file or directory plus whether it is checked in selection mode.
     */
    private static class FileItem {
        public File file = null;
        public boolean selected = false;
    }

    /**
     * Main-looper handler that receives the refresh-finished message (what = 1000) posted from the
     * pull-to-refresh thread.
     */
    private Handler          handler = null;

    private void registerLocalReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        // Only this action is received, and only from senders inside this app through the local
        // broadcast manager; the receiver is removed again in onDestroy.
        intentFilter.addAction("android.intent.action.TRANSFER_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, intentFilter);
    }

    private void showMoreMenu() {
        PopupMenu popupMenu = new PopupMenu(this, moreButton);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        // Normal-mode menu: enter selection mode or pick a sort key, where picking the same key
        // again reverses its direction.
        inflater.inflate(R.menu.menu_inbox_normal, menu);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                switch (id) {
                    case R.id.action_select:
                        setSelectionMode(true);
                        break;
                    case R.id.action_name:
                        sortByName();
                        break;
                    case R.id.action_size:
                        sortBySize();
                        break;
                    case R.id.action_date:
                        sortByDate();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        popupMenu.show();
    }

    private void showSelectionMenu() {
        PopupMenu popupMenu = new PopupMenu(this, moreAction);
        MenuInflater inflater = popupMenu.getMenuInflater();
        Menu menu = popupMenu.getMenu();
        inflater.inflate(R.menu.menu_inbox_selection_more, menu);
        boolean single = selectedItems.size() == 1;
        // Rename needs exactly one item; sending also needs an active transfer connection from
        // TransferManager.
        menu.findItem(R.id.action_ren).setEnabled(single);
        menu.findItem(R.id.action_send).setEnabled(!selectedItems.isEmpty() && TransferManager.getInstance().isConnected());
        popupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            if (id == R.id.action_ren) {
                MobclickAgent.onEvent(FilesActivity.this, "event_files_action_rename");
                renameSelected();
            } else if (id == R.id.action_send) {
                transferSelected();
            }
            return false;
        });
        popupMenu.show();
    }

    private void sortByName() {
        MobclickAgent.onEvent(FilesActivity.this, "event_files_sort_name");
        // Toggles between sort type 1 and 2 (name, ascending and descending). From any other type,
        // such as 3 for date, it starts at 1, so pressing twice goes 3 → 1 → 2.
        int sortType = AppSettings.getInstance().getSortType();
        if (sortType == 1) {
            sortType = 2;
        } else {
            sortType = 1;
        }
        // sort & save
        AppSettings.getInstance().setSortType(sortType);
        applySortMode();
    }

    private void sortBySize() {
        MobclickAgent.onEvent(FilesActivity.this, "event_files_sort_size");
        // Toggles between sort type 5 and 6 (size); any other current type starts at 5.
        int sortType = AppSettings.getInstance().getSortType();
        if (sortType == 5) {
            sortType = 6;
        } else {
            sortType = 5;
        }
        // sort & save
        AppSettings.getInstance().setSortType(sortType);
        applySortMode();
    }

    private void sortByDate() {
        MobclickAgent.onEvent(FilesActivity.this, "event_files_sort_date");
        // Toggles between sort type 3 and 4 (date); any other current type starts at 3.
        int sortType = AppSettings.getInstance().getSortType();
        if (sortType == 3) {
            sortType = 4;
        } else {
            sortType = 3;
        }
        // sort & save
        AppSettings.getInstance().setSortType(sortType);
        applySortMode();
    }
    
    private void renameSelected() {
        if (selectedItems.size() != 1) {
            return;
        }
        // The file is kept before selectAll(false) clears selectedItems, because the dialog
        // callback runs later, when the selection is already gone.
        final File file = selectedItems.get(0).file;
        selectAll(false);
        try {
            // Showing a dialog on a finishing or destroyed activity would fail, so the dialog is
            // skipped then.
            if (!isFinishing() && !isDestroyed()) {
                InputDialog dialog = new InputDialog(FilesActivity.this, getString(R.string.alert_title_rename), file.getName(),
                        text -> renameFile(file, text));
                dialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unRegisterLocalReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
    }

    /**
     * Sorts fileItems by the saved type and redraws; called both by the sort menu and at the end
     * of every loadFiles.
     */
    private void applySortMode() {
        // get sort type
        int sortType = AppSettings.getInstance().getSortType();
        // sort
        applySortType(sortType);
        // update UI
        adapter.notifyDataSetChanged();
    }

    private void applySortType(int sortType) {
        // A sort type outside 1–6 matches no case and leaves fileItems in the order listFiles
        // returned, which the platform does not define.
        switch (sortType) {
            case 1:
                sortFilesByName(true);
                break;
            case 2:
                sortFilesByName(false);
                break;
            case 5:
                sortFilesBySize(true);
                break;
            case 6:
                sortFilesBySize(false);
                break;
            case 3:
                sortByDateOrder(true);
                break;
            case 4:
                sortByDateOrder(false);
                break;
        }
    }

    private void sortFilesByName(final boolean asc) {
        Collections.sort(fileItems, new Comparator<FileItem>() {
            public int compare(FileItem fileA, FileItem fileB) {
                String nameA = fileA.file.getName();
                String nameB = fileB.file.getName();
                if (asc) {
                    // String.compareTo is case-sensitive, so all uppercase names come before
                    // lowercase ones: "Zeta" sorts before "alpha".
                    return nameA.compareTo(nameB);
                } else {
                    return nameB.compareTo(nameA);
                }
            }
        });
    }

    private void sortFilesBySize(final boolean asc) {
        Collections.sort(fileItems, new Comparator<FileItem>() {
            public int compare(FileItem fileA, FileItem fileB) {
                // Sizes are boxed to use Long.compareTo, which avoids the overflow that
                // subtracting two longs could cause.
                Long sizeA = fileA.file.length();
                Long sizeB = fileB.file.length();
                if (asc) {
                    return sizeA.compareTo(sizeB);
                } else {
                    return sizeB.compareTo(sizeA);
                }
            }
        });
    }

    private void setSelectionMode(boolean enabled) {
        // The analytics event is recorded on every call, including calls that change nothing and
        // return early.
        MobclickAgent.onEvent(this, "event_files_select");
        if (selectionMode == enabled) {
            return;
        }
        selectionMode = enabled;
        // Entering or leaving selection mode always starts with nothing checked, so both
        // selectedItems and every item's flag are reset.
        selectedItems.clear();
        allSelected = false;
        for (FileItem item : fileItems) {
            item.selected = false;
        }
        updateToolbarVisibility();
        updateSelectionUi();
        adapter.notifyDataSetChanged();
    }

    private void deleteSelected() {
        // Selection mode stays on after deleting; loadFiles rebuilds the list and clears the
        // selection so the deleted items leave no stale entries.
        for (FileItem item : selectedItems) {
            FileUtils.deleteFile(item.file);
        }
        selectedItems.clear();
        loadFiles();
    }

    private void copyOrMoveSelected(boolean moveMode) {
        if (selectedItems.size() == 0) {
            return;
        }
        // The selected files go to TargetFilesActivity as a serializable list with a flag for
        // moving rather than copying; its result comes back under SELECT_REQUEST_CODE and triggers
        // a reload.
        ArrayList<File> files = new ArrayList<>();
        for (FileItem item : selectedItems) {
            files.add(item.file);
        }
        Intent intent = new Intent(FilesActivity.this, TargetFilesActivity.class);
        intent.putExtra("checkedFiles", files);
        intent.putExtra("cut", moveMode);
        startActivityForResult(intent, SELECT_REQUEST_CODE);
    }

    private void sortByDateOrder(final boolean asc) {
        Collections.sort(fileItems, new Comparator<FileItem>() {
            public int compare(FileItem fileA, FileItem fileB) {
                // With asc true, dateB is compared to dateA, so the most recently modified files
                // come first; asc false puts the oldest first.
                Long dateA = fileA.file.lastModified();
                Long dateB = fileB.file.lastModified();
                if (asc) {
                    return dateB.compareTo(dateA);
                } else {
                    return dateA.compareTo(dateB);
                }
            }
        });
    }

    private void renameFile(File file, String text) {
        // rename file name
        File newFile = new File(currentDir.getAbsolutePath() + File.separator + text);
        // A name that another file already has is refused, so that file is not replaced.
        if (!newFile.exists()) {
            file.renameTo(newFile);
        }
        // quit selection mode
        setSelectionMode(false);
        // refresh
        loadFiles();
    }

    private void transferSelected() {
        MobclickAgent.onEvent(FilesActivity.this, "event_files_transfer");
        if (selectedItems.size() > 0) {
            // Absolute paths of every selected item, directories included, are handed to
            // TransferManager in one call.
            ArrayList<String> files = new ArrayList<>(selectedItems.size());
            for (FileItem item : selectedItems) {
                files.add(item.file.getAbsolutePath());
            }
            TransferManager.getInstance().sendFiles(files, true);
            // setSelectionMode(false) below clears the selection as well, so the list is empty
            // either way once sending has started.
            selectedItems.clear();
            // quit
            setSelectionMode(false);
        }
    }

    private void selectAll(boolean enabled) {
        // Clearing first avoids duplicates when select-all runs while some items are already
        // selected.
        selectedItems.clear();
        allSelected = enabled;
        if (enabled) {
            selectedItems.addAll(fileItems);
        }
        for (FileItem item : fileItems) {
            item.selected = enabled;
        }
        updateSelectionUi();
        adapter.notifyDataSetChanged();
    }

    private void toggleItem(FileItem item) {
        item.selected = !item.selected;
        if (item.selected) {
            selectedItems.add(item);
        } else {
            selectedItems.remove(item);
        }
        // Select-all turns on only when every row is checked, e.g. 3 of 3; unchecking one gives 2
        // of 3 and turns it off. An empty list never counts as all selected.
        allSelected = !fileItems.isEmpty() && selectedItems.size() == fileItems.size();
        updateSelectionUi();
        adapter.notifyDataSetChanged();
    }
    @Override
    @SuppressLint("HandlerLeak")
    protected void initEvent() {

        refreshLayout.setRefreshListener(new RefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh waits 100 ms off the main thread, then hands over to the handler, which
                // completes the refresh animation, leaves selection mode and reloads on the main
                // thread.
                new Thread(() -> {
                    try {
                        Thread.sleep(100);
                        Message message = Message.obtain();
                        message.what = 1000;
                        handler.sendMessage(message);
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
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                // In selection mode a tap only checks or unchecks the row; otherwise a file is
                // opened and a directory becomes currentDir and is loaded.
                FileItem item = (FileItem) adapter.getItem(index);
                if (selectionMode) {
                    toggleItem(item);
                    return;
                }
                if (item.file.isFile()) {
                    openFile(item.file);
                } else {
                    currentDir = item.file;
                    updateTitle();
                    loadFiles();
                }
            }
        });

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int index, long id) {
                // Only on a television does the D-pad selection move the highlighted row;
                // redrawing updates each row's activated state from focusPosition.
                if (!isTelevision() || index == focusPosition) {
                    return;
                }
                focusPosition = index;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int index, long id) {
                // A long press starts selection mode with the pressed row already checked; when
                // selection mode is already on it does nothing, but still consumes the event.
                if (!selectionMode) {
                    setSelectionMode(true);
                    toggleItem(fileItems.get(index));
                }
                return true;
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves selection mode, then goes up one folder; at the root navigateUp
                // returns false and the activity closes.
                setSelectionMode(false);
                if (!navigateUp()) {
                    finish();
                }
            }
        });

        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });

        cancelButton.setOnClickListener(v -> setSelectionMode(false));
        selectAllButton.setOnClickListener(v -> selectAll(!allSelected));
        shareAction.setOnClickListener(v -> shareSelected());
        copyAction.setOnClickListener(v -> copyOrMoveSelected(false));
        moveAction.setOnClickListener(v -> copyOrMoveSelected(true));
        deleteAction.setOnClickListener(v -> confirmDelete());
        moreAction.setOnClickListener(v -> showSelectionMenu());

        // Created at the end of initEvent; the refresh thread only uses it after a refresh starts,
        // so it is set by then.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1000: {
                        refreshLayout.refreshComplete();
                        setSelectionMode(false);
                        loadFiles();
                    }
                    break;
                }
            }
        };
    }

    @Override
    protected void initViews() {
        // The layout is set and every view is looked up here, and the later update methods depend
        // on these views being non-null.
        setContentView(R.layout.activity_files);
        listView = findViewById(R.id.list_view);
        setupListView();
        refreshLayout = findViewById(R.id.refresh_layout);
        refreshLayout.setRefreshOverView(new HiTextOverView(this));
        titleView = findViewById(R.id.title_tv);
        // icons
        moreButton = findViewById(R.id.more_btn);
        moreButton.setImageResource(R.drawable.ic_menu_dark_24dp);

        backButton = findViewById(R.id.back_btn);
        backButton.setImageResource(R.drawable.ic_back_dark_24dp);

        cancelButton = findViewById(R.id.cancel_btn);
        selectAllButton = findViewById(R.id.select_all_btn);
        selectedCountView = findViewById(R.id.selected_count_tv);
        bottomBar = findViewById(R.id.bottom_bar);

        // get item
        shareAction = bottomBar.findViewById(R.id.share_btn_action);
        copyAction = bottomBar.findViewById(R.id.copy_btn_action);
        moveAction = bottomBar.findViewById(R.id.move_btn_action);
        deleteAction = bottomBar.findViewById(R.id.delete_btn_action);
        moreAction = bottomBar.findViewById(R.id.more_btn_action);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Returning from the unknown-sources settings: if permission was granted the pending
            // APK is opened with the package installer, otherwise a toast explains that installing
            // is not allowed.
            case INSTALL_PERMISSION_REQUEST_CODE: {
                if (resultCode == RESULT_OK) {
                    if (pendingInstallFile != null) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pendingInstallFile);
                        intent.setDataAndType(uri, FileUtils.getMimeType(pendingInstallFile));
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(this, this.getString(R.string.no_install_permission), Toast.LENGTH_SHORT).show();
                }
            } break;
            case SELECT_REQUEST_CODE:
            // Request code 1003 is handled the same way as a return from the target picker: leave
            // selection mode and reload.
            case 1003: {
                setSelectionMode(false);
                loadFiles();
            } break;
        }
    }

    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Only broadcast type 5 triggers a reload, and only while the inbox folder is shown;
            // other folders and other types are ignored.
            int type = bundle.getInt("type");
            if (type == 5) {
                if (currentDir != null) {
                    if (currentDir.equals(inboxDir)) {
                        loadFiles();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The inboxFlag extra chooses the start and root folder; a missing start folder is
        // created, but only one level deep with mkdir.
        inboxFlag = intent.getBooleanExtra("inboxFlag", false);
        if (inboxFlag) {
            currentDir = inboxDir;
            if (!currentDir.exists()) {
                inboxDir.mkdir();
            }
        } else {
            if (!externalDir.exists()) {
                externalDir.mkdir();
            }
            currentDir = externalDir;
        }
        // The adapter must exist before loadFiles, because loadFiles ends in applySortMode, which
        // calls notifyDataSetChanged on it.
        setupAdapter();
        updateTitle();
        loadFiles();
        registerLocalReceiver();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterLocalReceiver();
    }

    @Override
    protected boolean onKeyBack() {
        // A back key first leaves selection mode, then climbs one folder per press; at the root
        // navigateUp returns false.
        if (selectionMode) {
            setSelectionMode(false);
            return true;
        }
        return navigateUp();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Only the first window focus on a television runs this, so focus is not moved back to the
        // top each time the window regains focus.
        if (!hasFocus || !isTelevision() || focusRequested) {
            return;
        }
        focusRequested = true;
        // After a 120 ms delay the list takes focus and selects row 0 when there are rows, so
        // D-pad navigation starts at the top.
        listView.postDelayed(() -> {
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

    /**
     * Caches a row's views in the row's tag so a recycled row skips the findViewById lookups.
     */
    private static class ViewHolder {
        ImageView iconView;
        TextView  nameView;
        TextView  dateView;
        TextView  sizeView;
        CheckView checkView;
    }

    private ViewHolder createViewHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.iconView = view.findViewById(R.id.icon_iv);
        holder.nameView = view.findViewById(R.id.name_tv);
        holder.dateView = view.findViewById(R.id.date_tv);
        holder.sizeView = view.findViewById(R.id.size_tv);
        holder.checkView = view.findViewById(R.id.check_iv);
        // The check mark is compact and shows no selection number, since only checked or unchecked
        // matters here.
        holder.checkView.setCompactStyle(true);
        holder.checkView.setCountable(false);
        view.setTag(holder);
        return holder;
    }

    private void setupListView() {
        if (isTelevision()) {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            listView.setSelector(android.R.color.transparent);
            listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            listView.setFocusableInTouchMode(true);
        } else {
            listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            listView.setSelector(android.R.color.transparent);
        }
    }

    private void setupAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return fileItems.size();
            }

            @Override
            public Object getItem(int index) {
                return fileItems.get(index);
            }

            @Override
            public long getItemId(int index) {
                return index;
            }

            @Override
            public View getView(int index, View convertView, ViewGroup parent) {
                // A recycled view without a ViewHolder tag cannot be bound, so a fresh row is
                // inflated for it instead.
                FileItem item = (FileItem) getItem(index);
                View view = null;
                if (convertView == null) {
                    view = inflateItemView(parent);
                    ViewHolder holder = createViewHolder(view);
                    bindItemView(holder, item);
                } else {
                    view = convertView;
                    ViewHolder holder = (ViewHolder) view.getTag();
                    if (holder != null) {
                        bindItemView(holder, item);
                    } else {
                        view = inflateItemView(parent);
                        holder = createViewHolder(view);
                        bindItemView(holder, item);
                    }
                }
                // On a television the focus background is applied and only the row at
                // focusPosition is activated; on other devices any such state left on a recycled
                // row is cleared.
                if (isTelevision()) {
                    view.setBackgroundResource(R.drawable.bg_host_focus);
                    view.setActivated(index == focusPosition);
                } else {
                    view.setBackground(null);
                    view.setActivated(false);
                }
                return view;
            }
        };
        listView.setAdapter(adapter);
    }

    private View inflateItemView(ViewGroup parent) {
        return LayoutInflater.from(this).inflate(R.layout.item_inbox_file, parent, false);
    }

    private void bindItemView(ViewHolder holder, FileItem item) {
        holder.nameView.setText(item.file.getName());
        holder.dateView.setText(FileUtils.formatDate(item.file.lastModified()));
        // The checkbox is shown only in selection mode, and its checked state comes from the
        // item's selected flag.
        holder.checkView.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        holder.checkView.setChecked(item.selected);
        // A recycled row drops the thumbnail it was loading, so that image cannot land on this row.
        Glide.with(this).clear(holder.iconView);
        if (item.file.isDirectory()) {
            holder.iconView.setImageResource(R.mipmap.ic_folder);
            // Directories show a folder icon and no size; INVISIBLE rather than GONE keeps the row
            // layout the same.
            holder.sizeView.setVisibility(View.INVISIBLE);
        } else {
            int fileType = FileUtils.getFileTypeCode(item.file.getName());
            // An image gets a Glide thumbnail loaded from the file itself. Every other type
            // uses a fixed icon resource.
            if (fileType == FileUtils.TYPE_IMAGE) {
                Glide.with(this).load(item.file).into(holder.iconView);
            } else {
                holder.iconView.setImageResource(FileUtils.getFileIconRes(item.file.getName()));
            }
            // Files show their formatted byte length from File.length().
            holder.sizeView.setText(FileUtils.formatSize(item.file.length()));
            holder.sizeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isTelevision() {
        // A device counts as a television if it reports either the leanback or the television
        // system feature.
        PackageManager pm = getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
    }

    private boolean navigateUp() {
        // The root depends on how the activity was opened: inbox mode stops at the inbox folder,
        // otherwise at external storage.
        File rootDir = inboxFlag ? inboxDir : externalDir;
        if (currentDir.equals(rootDir)) {
            return false;
        }
        // Going up resets selection, title and list together, so the new folder starts with
        // nothing checked.
        currentDir = currentDir.getParentFile();
        setSelectionMode(false);
        updateTitle();
        loadFiles();
        return true;
    }

    private void setActionEnabled(View view, boolean visible) {
        // Disabled actions stay visible but are dimmed to 35% opacity.
        view.setEnabled(visible);
        view.setAlpha(visible ? 1f : 0.35f);
    }

    private void confirmDelete() {
        // With nothing selected no dialog is shown; files are deleted only after confirmation, and
        // cancelling does nothing.
        if (selectedItems.size() == 0) {
            return;
        }
        // show a dialog
        ConfirmDialog confirmDialog = new ConfirmDialog(FilesActivity.this,
                getString(R.string.alert_title_note),
                getString(R.string.alert_msg_delete_files_desc),
                new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm() {
                        deleteSelected();
                    }
                });
        confirmDialog.show();
    }
    /**
     * Loads the files & directories of the current directory
     */
    private void loadFiles() {
        // clean; the rebuilt items are unselected, so the selection starts afresh with them
        fileItems.clear();
        selectedItems.clear();
        allSelected = false;
        // With no current folder the list stays empty, and there is no sort or UI update.
        if (currentDir == null) {
            return;
        }
        // find
        File[] files = currentDir.listFiles(new HiddenFilesFilter());
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file == null) {
                    continue;
                }
                FileItem item = new FileItem();
                item.file = file;
                fileItems.add(item);
            }
        }
        // Keeps the television highlight inside the new list: with 4 items and focusPosition 9 it
        // becomes 3; with no items it becomes 0.
        if (focusPosition >= fileItems.size()) {
            focusPosition = Math.max(0, fileItems.size() - 1);
        }
        applySortMode();
        updateSelectionUi();
    }
    private void openFile(File file) {
        MobclickAgent.onEvent(this, "event_files_open");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // From Android N, files are given to other apps through FileProvider content URIs;
            // older versions pass a file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int fileType = FileUtils.getFileTypeCode(file.getName());
                // On Android O and later, an APK first needs permission to install packages.
                // Without it, the settings screen opens, and the file is kept in
                // pendingInstallFile for onActivityResult.
                if (fileType == FileUtils.TYPE_APK && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if(getPackageManager().canRequestPackageInstalls()){
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        Uri data = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                        intent.setDataAndType(data, FileUtils.getMimeType(file));
                    } else {
                        pendingInstallFile = file;
                        Uri packageURI = Uri.parse("package:" + getPackageName());
                        intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                        intent.setData(packageURI);
                        startActivityForResult(intent, INSTALL_PERMISSION_REQUEST_CODE);
                        return;
                    }
                } else {
                    Uri data = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
                    intent.setDataAndType(data, FileUtils.getMimeType(file));
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else {
                Uri data = Uri.fromFile(file);
                intent.setDataAndType(data, FileUtils.getMimeType(file));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
