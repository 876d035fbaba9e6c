/*
 * Exercises the file browser, the target-folder picker and the multi-file picker on a fixed tree
 * under Robolectric's external storage directory, rebuilt before each test. Helpers read the
 * visible names row by row, answer the latest popup menu, drive the target-folder screen and fake
 * pull-to-refresh gestures. Each test chains these in order and checks both the list on screen and
 * the files on disk. Sort choices are checked against the sizes and modification times set here,
 * and choosing the same sort twice reverses it.
 */
package com.torvenex.mfiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.torvenex.mfiles.activity.FilesActivity;
import com.torvenex.mfiles.activity.PickFilesActivity;
import com.torvenex.mfiles.activity.TargetFilesActivity;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.widget.refresh.HiRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The file browser, copy and move; its sort and selection rules. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * External storage root; every test works on the tree setUp leaves here.
     */
    private File root;

    @Before
    public void setUp() throws Exception {
        TestSupport.localOnly();
        root = Environment.getExternalStorageDirectory();
        // b.txt is the larger and oldest file and a.txt the smaller and newest, so name, date and
        // size orders all differ.
        TransferTest.write(new File(root, "b.txt"), 30);
        new File(root, "b.txt").setLastModified(1_000_000_000_000L);
        TransferTest.write(new File(root, "a.txt"), 10);
        new File(root, "a.txt").setLastModified(1_600_000_000_000L);
        TransferTest.write(new File(root, "folder/inner.txt"), 5);
        // Writing inner.txt creates folder, so the folder's time is set only afterwards, where the
        // write cannot overwrite it.
        new File(root, "folder").setLastModified(1_300_000_000_000L);
        // .hidden stays out of listings until the hidden-files setting is on.
        TransferTest.write(new File(root, ".hidden"), 1);
        new File(root, ".hidden").setLastModified(1_300_000_000_000L);
        // mfiles stays empty and serves as the move target.
        new File(root, "mfiles").mkdirs();
        new File(root, "mfiles").setLastModified(1_200_000_000_000L);
    }

    static List<String> names(ListView list) {
        // Each row is built fresh with no recycled view and its name text read, so the result
        // follows the adapter's current order.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name_tv)).getText().toString());
        }
        return names;
    }

    private static void menu(int itemId) {
        // Fires the item on the most recent popup directly, so a click that opened that popup must
        // come first.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }

    /** Picks the folder in the TargetFilesActivity that files started, confirms, and hands back its result. */
    private static void chooseTarget(FilesActivity files, String folder, String done) {
        // Runs the intent FilesActivity just started as TargetFilesActivity and picks the row
        // whose name matches.
        Intent pick = shadowOf(files).getNextStartedActivity();
        TargetFilesActivity target = Robolectric.buildActivity(TargetFilesActivity.class, pick).setup().get();
        ListView folders = target.findViewById(R.id.list_view);
        folders.performItemClick(null, names(folders).indexOf(folder), 0);
        target.findViewById(R.id.right_btn).performClick();
        TestSupport.idleUntil(done, target::isFinishing, 3000);
        // A canceled result is handed back to FilesActivity; the callers then check the outcome on
        // disk.
        shadowOf(files).receiveResult(pick, Activity.RESULT_CANCELED, null);
    }

    private static void pull(HiRefreshLayout layout, float distance) {
        // All four events share one timestamp; the 2 px move starts the drag and the next move
        // sets the pulled distance, so distance alone decides whether a refresh fires.
        long now = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 12, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
    }

    @Test
    public void browsesSortsTogglesAndShowsHiddenFilesBySetting() {
        ActivityController<FilesActivity> controller = Robolectric.buildActivity(FilesActivity.class).setup();
        FilesActivity files = controller.get();
        ListView list = files.findViewById(R.id.list_view);
        // Default order with .hidden left out: a.txt, b.txt, folder, mfiles.
        assertEquals(Arrays.asList("a.txt", "b.txt", "folder", "mfiles"), names(list));
        files.findViewById(R.id.more_btn).performClick();
        // Choosing name reverses that order and stores sort type 2.
        menu(R.id.action_name);
        assertEquals(Arrays.asList("mfiles", "folder", "b.txt", "a.txt"), names(list));
        assertEquals(2, AppSettings.getInstance().getSortType());
        files.findViewById(R.id.more_btn).performClick();
        // Date puts the newest first by the times from setUp: a.txt, folder, mfiles, b.txt;
        // choosing it again reverses the list.
        menu(R.id.action_date);
        assertEquals(Arrays.asList("a.txt", "folder", "mfiles", "b.txt"), names(list));
        files.findViewById(R.id.more_btn).performClick();
        menu(R.id.action_date);
        assertEquals(Arrays.asList("b.txt", "mfiles", "folder", "a.txt"), names(list));
        files.findViewById(R.id.more_btn).performClick();
        // Size puts a.txt (10 bytes) before b.txt (30 bytes), and a second choice reverses the
        // pair.
        menu(R.id.action_size);
        assertTrue(names(list).indexOf("a.txt") < names(list).indexOf("b.txt"));
        files.findViewById(R.id.more_btn).performClick();
        menu(R.id.action_size);
        assertTrue(names(list).indexOf("b.txt") < names(list).indexOf("a.txt"));
        // The stored choice lives in the App preferences under SortType.
        assertEquals(6, files.getSharedPreferences("App", 0).getInt("SortType", 0));

        // Pulling the list down reloads it, now with the hidden file.
        AppSettings.getInstance().setShowHiddenFiles(true);
        HiRefreshLayout refresh = files.findViewById(R.id.refresh_layout);
        // A 5 px pull is too short to reload, so the new setting has no effect yet and 4 entries
        // remain.
        pull(refresh, 5);
        TestSupport.idleFor(300);
        assertEquals(4, list.getAdapter().getCount());
        // A 400 px pull reloads, now with the hidden file as a fifth entry.
        pull(refresh, 400);
        TestSupport.idleUntil("refreshed", () -> list.getAdapter().getCount() == 5, 3000);
        assertTrue(names(list).contains(".hidden"));

        // Into a folder and back up; at the root the back key closes the screen.
        list.performItemClick(null, names(list).indexOf("folder"), 0);
        // Tapping a folder opens it and titles the screen with its name.
        assertEquals("folder", ((TextView) files.findViewById(R.id.title_tv)).getText().toString());
        assertEquals(Arrays.asList("inner.txt"), names(list));
        // Inside a folder the back key is consumed and goes up one level, back to the 5 root
        // entries.
        assertTrue(files.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(5, list.getAdapter().getCount());
        // At the root a full back press, down then up, closes the screen instead.
        files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        files.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(files.isFinishing());
    }

    @Test
    public void selectsSharesDeletesRenamesCopiesMovesAndOpens() {
        FilesActivity files = Robolectric.buildActivity(FilesActivity.class).setup().get();
        ListView list = files.findViewById(R.id.list_view);
        TextView count = files.findViewById(R.id.selected_count_tv);
        // A long press on row 0 starts selection mode with a.txt, first in the default order.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        assertEquals("1 selected", count.getText().toString());
        files.findViewById(R.id.select_all_btn).performClick();
        // Select all covers the 4 visible entries, .hidden excluded, and share stays disabled for
        // this selection.
        assertEquals("4 selected", count.getText().toString());
        assertFalse(files.findViewById(R.id.share_btn_action).isEnabled());
        // Pressing select all again clears the selection.
        files.findViewById(R.id.select_all_btn).performClick();
        assertEquals(files.getString(R.string.file_selected_none), count.getText().toString());

        // Share a file through the FileProvider.
        list.performItemClick(null, 0, 0);
        files.findViewById(R.id.share_btn_action).performClick();
        // Share starts a chooser whose EXTRA_INTENT is the real share intent, carrying a
        // FileProvider content URI under storage.
        Intent shared = shadowOf(files).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.torvenex.mfiles.provider/storage/a.txt", stream.toString());

        // Rename: an empty name is refused, as is another file's name; a new one is taken.
        files.findViewById(R.id.more_btn_action).performClick();
        menu(R.id.action_ren);
        ((EditText) TestSupport.latestDialog().findViewById(R.id.tv_content)).setText("b.txt");
        TestSupport.latestDialog().findViewById(R.id.tv_confirm).performClick();
        assertEquals(10, new File(root, "a.txt").length());
        assertEquals(30, new File(root, "b.txt").length());
        // a.txt is selected again before the next rename.
        list.getOnItemLongClickListener().onItemLongClick(list, null, names(list).indexOf("a.txt"), 0);
        files.findViewById(R.id.more_btn_action).performClick();
        menu(R.id.action_ren);
        Dialog rename = TestSupport.latestDialog();
        ((EditText) rename.findViewById(R.id.tv_content)).setText("");
        // An empty name shows a toast and keeps the dialog open for another try.
        rename.findViewById(R.id.tv_confirm).performClick();
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
        assertTrue(rename.isShowing());
        ((EditText) rename.findViewById(R.id.tv_content)).setText("c.txt");
        rename.findViewById(R.id.tv_confirm).performClick();
        assertTrue(new File(root, "c.txt").exists());
        assertFalse(new File(root, "a.txt").exists());

        // Delete after the confirm.
        list.getOnItemLongClickListener().onItemLongClick(list, null, names(list).indexOf("b.txt"), 0);
        // Delete asks first; only the confirm button removes b.txt.
        files.findViewById(R.id.delete_btn_action).performClick();
        TestSupport.latestDialog().findViewById(R.id.tv_confirm).performClick();
        assertFalse(new File(root, "b.txt").exists());

        // Copy, then move, into a folder chosen in TargetFilesActivity.
        list.performItemClick(null, names(list).indexOf("c.txt"), 0);
        // A copy keeps its source, so c.txt then exists in both places.
        files.findViewById(R.id.copy_btn_action).performClick();
        chooseTarget(files, "folder", "copied");
        assertTrue(new File(root, "folder/c.txt").exists());
        assertTrue(new File(root, "c.txt").exists());

        list.getOnItemLongClickListener().onItemLongClick(list, null, names(list).indexOf("folder"), 0);
        // Moving a folder takes its whole tree into mfiles and drops it from the listing.
        files.findViewById(R.id.move_btn_action).performClick();
        chooseTarget(files, "mfiles", "moved");
        assertTrue(new File(root, "mfiles/folder/inner.txt").exists());
        assertFalse(new File(root, "folder").exists());
        assertFalse(names(list).contains("folder"));

        // An APK asks for the install permission before it opens.
        new File(root, "c.txt").renameTo(new File(root, "app.apk"));
        // The rename happened outside the app, so a full pull is needed before app.apk is listed.
        pull(files.findViewById(R.id.refresh_layout), 400);
        TestSupport.idleUntil("apk listed", () -> names(list).contains("app.apk"), 3000);
        list.performItemClick(null, names(list).indexOf("app.apk"), 0);
        Intent ask = shadowOf(files).getNextStartedActivity();
        // Opening an APK first sends the user to the unknown-sources setting.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ask.getAction());
        // Once install requests are allowed and the setting screen returns, the file opens with
        // the APK MIME type.
        shadowOf(files.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(files).receiveResult(ask, Activity.RESULT_OK, null);
        Intent open = shadowOf(files).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", open.getType());
    }

    private static View row(ListView list, int position, View recycled) {
        // Binds the row at position into recycled, or into a new view when null, then gives it a
        // fixed 400 by 100 size as a laid-out list would.
        View row = list.getAdapter().getView(position, recycled, list);
        row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 400, 100);
        return row;
    }

    @Test
    public void pickerKeepsItsFolderAndSelectionAcrossRecreation() throws Exception {
        // one.png is the only image, so only its row loads a thumbnail.
        TransferTest.write(new File(root, "one.png"), 50);
        ActivityController<PickFilesActivity> controller = Robolectric.buildActivity(PickFilesActivity.class).setup();
        ListView list = controller.get().findViewById(R.id.list_view);
        // A row that began a thumbnail and is then reused for a folder keeps the folder's icon,
        // while a row that stays on the image gets it. Rows are bound by place, before any other
        // bind of the image could have it cached.
        View reused = row(list, 0, null);
        // Folders come first in the picker, so position 0 is folder and position 4 is one.png;
        // reused is bound folder, then image, then folder again.
        row(list, 4, reused);
        row(list, 0, reused);
        // A separate fresh row for the image must end with a drawable not created from a resource
        // id, which is the loaded thumbnail.
        ImageView image = row(list, 4, null).findViewById(R.id.icon_iv);
        TestSupport.idleUntil("thumbnail", () -> image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == -1, 5000);
        // A further idle gives any load started for reused time to land before its icon is
        // checked.
        TestSupport.idleFor(300);
        assertEquals(R.mipmap.ic_folder, shadowOf(((ImageView) reused.findViewById(R.id.icon_iv)).getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList("folder", "mfiles", "a.txt", "b.txt", "one.png"), names(list));
        // Opens folder, then long-presses its first row, inner.txt, to select it.
        list.performItemClick(null, names(list).indexOf("folder"), 0);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // Recreation must keep both the open folder and the selection.
        controller.recreate();
        PickFilesActivity again = controller.get();
        assertEquals("1 selected", ((TextView) again.findViewById(R.id.selected_count_tv)).getText().toString());
        again.findViewById(R.id.confirm_btn).performClick();
        // The result carries absolute paths under selectedFiles.
        assertEquals(Arrays.asList(new File(root, "folder/inner.txt").getAbsolutePath()),
                shadowOf(again).getResultIntent().getStringArrayListExtra("selectedFiles"));
    }
}
