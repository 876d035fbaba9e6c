/*
 * Shows live progress of the current send and receive transfers, and forwards content shared into
 * the app to the transfer manager. After start-up, a local broadcast receiver drives everything:
 * some broadcast types rebuild mStates from the manager's send and receive states and refresh the
 * list, and others act on a pending QR scan or retry a pending share. A share intent is kept in
 * systemShareData. It is handled only once trySendShareIntent finds a connection and
 * handleSystemShareIntent finds file access. Until then it stays pending while a connection, the
 * hosts page or a permission request is started. The two request codes route both permission
 * dialogs and activity results back into the same flows.
 */
package com.torvenex.mfiles.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.activity.CaptureActivity;
import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.base.BaseActivity;
import com.torvenex.mfiles.core.TransferManager;
import com.torvenex.mfiles.core.TransferStats;
import com.torvenex.mfiles.entity.Host;
import com.torvenex.mfiles.entity.QRHostInfo;
import com.umeng.analytics.MobclickAgent;

import app.media.common.util.CommonUtils;
import app.media.DebugLog;
import app.media.FileUtils;
import app.media.GsonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 传输进度 Activity
 */
public class ProgressActivity extends BaseActivity {

    private ListView mListView;
    /**
     * Stats of the transfers to show, rebuilt as a new list by reloadListData each time.
     */
    private List<TransferStats> mStates;
    private BaseAdapter mAdapter;

    /**
     * Set while a delayed list refresh is queued, so delayUpdateUI schedules at most one at a
     * time; updateUI clears it.
     */
    private boolean isWaiting;

    private ImageButton mBackBtn;

    /**
     * Host info from a scanned QR code, held while a connection attempt to its hosts runs; the
     * receiver imports it on type 6 and drops it on type 2, and openQRPage clears it before a new
     * scan.
     */
    private QRHostInfo mPendingQrInfo;

    /**
     * Share intent waiting for a connection or file access; trySendShareIntent takes it out before
     * handling, and handleSystemShareIntent puts it back when access is missing.
     */
    private Intent systemShareData;

    /**
     * Each code serves both as a permission request code and as a startActivityForResult code, so
     * onRequestPermissionsResult and onActivityResult both branch on it.
     */
    final int MF_PERMISSION_CAMERA = 1001;
    final int MF_PERMISSION_STORAGE_RW = 1002;

    public ProgressActivity() {
        mListView = null;
        mStates = null;
        mAdapter = null;
        isWaiting = false;
    }

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_progress);
        mListView = findViewById(R.id.listview);
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.activity_title_progress);
        mBackBtn = findViewById(R.id.left_btn);
        mBackBtn.setImageResource(R.drawable.ic_back_dark_24dp);
    }

    @Override
    protected void initEvent() {
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A non-OK result from the scanner ends here. The all-files-access settings page reports
        // no OK, so its branch checks the access itself.
        if (resultCode != RESULT_OK && requestCode != MF_PERMISSION_STORAGE_RW) {
            return;
        }
        if (requestCode == MF_PERMISSION_CAMERA) {// 扫描二维码
            if (data == null) {
                return;
            }
            // parseQRResult turns the scanner's raw extra into a string; an empty string ends
            // handling here with nothing saved or connected.
            String result = CommonUtils.parseQRResult(data.getStringExtra("result"));
            if (result.length() > 0) {
                QRHostInfo info = GsonUtils.fromJson(result, QRHostInfo.class);
                ArrayList<Host> allHosts = info.toHosts();
                // With no hosts to try, the info is saved at once; otherwise saving waits for the
                // result of the connection attempt, which arrives as a broadcast handled in
                // mReceiver.
                if (allHosts == null || allHosts.isEmpty()) {
                    // 保存到配置，直接打开配对页面
                    AppSettings.getInstance().importHosts(info);
                    openHostsPage();
                } else {
                    // 尝试连接一下，然后根据连接情况执行后续操作
                    mPendingQrInfo = info;
                    TransferManager.getInstance().connectToHosts(allHosts);
                }
            }
        } else if (requestCode == MF_PERMISSION_STORAGE_RW) {// 需要获取文件读写的全部权限
            // Below Android 11 the storage request answers through onRequestPermissionsResult
            // instead, so this branch does nothing there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                if (Environment.isExternalStorageManager()) {
                    trySendShareIntent();
                } else {
                    Toast.makeText(this, R.string.no_storage_rw_permission, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter is set before the receiver is registered, so mAdapter is already non-null
        // when the first broadcast can call updateUI.
        setAdapter();
        registerLocalReceiver();// 注册接收广播
        // The launching intent is treated as a possible share; actions other than send,
        // send-multiple and view pass through handleSystemShareIntent without sending anything.
        systemShareData = getIntent();
        trySendShareIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterLocalReceiver();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A newer share replaces any share still pending.
        systemShareData = intent;
        trySendShareIntent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == MF_PERMISSION_STORAGE_RW) {
            // Android 11 及以上通过设置页面授权，结果在 onActivityResult 中处理
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                trySendShareIntent();
            } else {
                Toast.makeText(this, R.string.no_storage_rw_permission, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == MF_PERMISSION_CAMERA) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // openQRPage checks the camera permission again before it starts the scanner, so a
                // granted result reaches the scanner by the same path as a first attempt.
                openQRPage();
            } else {
                Toast.makeText(this, R.string.no_camera_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /*
    处理属于传输范围的分享数据
     */
    private void handleSystemShareIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        // The analytics event is recorded for each non-null intent that reaches here, including
        // ones that only trigger a permission request and come back later.
        MobclickAgent.onEvent(ProgressActivity.this, "event_transfer_shares");

        // Without access, this only requests it and returns without sending anything in this call;
        // the share stays pending for the call that follows the grant.
        if (!checkFileRWPermissions()) {
            systemShareData = intent;
            requestFileRWPermissions(MF_PERMISSION_STORAGE_RW);
            return;
        }

        // An intent has a single action, so at most one of the three branches below adds to
        // fileUris and sends.
        ArrayList<Uri> fileUris = new ArrayList<>();

        String action = intent.getAction();
        String type = intent.getType();
        // 分享单个文件
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // A stream extra takes priority; the text path is tried only when it is absent and the
            // type is exactly text/plain.
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (uri != null) {//分享文件
                fileUris.add(uri);
                TransferManager.getInstance().sendUris(fileUris, false);
            } else if (type.equals("text/plain")) {
                try {
                    // Only the first clip item's text is sent; an item whose getText returns null
                    // throws inside the try, the trace is printed, and nothing is sent.
                    ClipData clipData = intent.getClipData();
                    if (clipData != null && clipData.getItemCount() > 0) {
                        ClipData.Item item = clipData.getItemAt(0);
                        String text = item.getText().toString();
                        TransferManager.getInstance().sendText(text);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // 分享多个文件
        if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // Every URI from the multiple-stream extra goes out in a single sendUris call.
            fileUris.addAll(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
            TransferManager.getInstance().sendUris(fileUris, false);
        }
        // 处理其他功能的 view
        if (Intent.ACTION_VIEW.equals(action) && type != null) {
            // For a view intent the file comes from the intent's data URI rather than from a
            // stream extra.
            Uri data = intent.getData();
            if (data != null) {
                fileUris.add(data);
                TransferManager.getInstance().sendUris(fileUris, false);
            }
        }
    }

    private void openQRPage() {
        // Clearing first means host info from an earlier scan can no longer be imported by a later
        // type 6 broadcast.
        mPendingQrInfo = null;
        if (checkCameraPermissions()) {
            Intent intent = new Intent(this, CaptureActivity.class);
            // The scanner's result comes back in onActivityResult under the same code.
            startActivityForResult(intent, MF_PERMISSION_CAMERA);
        } else {
            requestCameraPermissions(MF_PERMISSION_CAMERA);
        }
    }

    private void openHostsPage() {
        Intent intent = new Intent(this, HostsActivity.class);
        startActivity(intent);
    }

    private void registerLocalReceiver() {
        IntentFilter filter = new IntentFilter();
        // Registered with LocalBroadcastManager, so only broadcasts with this action sent inside
        // this app's process reach mReceiver.
        filter.addAction("android.intent.action.TRANSFER_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
    }

    private void unRegisterLocalReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private void setAdapter() {
        // Loading the list first keeps mStates non-null for the adapter's first getCount.
        reloadListData();
        mAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                // reloadListData replaces mStates rather than mutating it, so notifyDataSetChanged
                // must follow a reload.
                return mStates.size();
            }

            @Override
            public Object getItem(int position) {
                return mStates.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Every row reports the same id, since rows map to positions in a list rebuilt on
                // each reload.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ProgressViewHolder holder;
                // On first use a row is inflated and its views cached in a holder stored as the
                // tag; on later reuse the holder is read back from the tag.
                if (convertView == null) {
                    convertView = getLayoutInflater().inflate(R.layout.item_progress, null);
                    holder = new ProgressViewHolder();
                    holder.backgroundLayout = convertView.findViewById(R.id.bg_rl);
                    holder.typeView = convertView.findViewById(R.id.type_tv);
                    holder.itemsView = convertView.findViewById(R.id.items_tv);
                    holder.titleView = convertView.findViewById(R.id.title_tv);
                    holder.speedView = convertView.findViewById(R.id.speed_tv);
                    convertView.setTag(holder);
                } else {
                    holder = (ProgressViewHolder) convertView.getTag();
                }
                TransferStats item = mStates.get(position);
                // The row's current height is passed on so that the progress background can be
                // sized to it.
                updateItem(holder, item, convertView.getHeight());
                return convertView;
            }
        };
        mListView.setAdapter(mAdapter);
    }

    private void updateItem(ProgressViewHolder holder, TransferStats item, int height) {
        DebugLog.debug("====" + item.getSpeed());
        // Speed is divided by one million before formatting, so 2,500,000 becomes 2.5.
        String speed = String.format(getString(R.string.item_progress_speed_fmt), item.getSpeed() / (1000 * 1000.0));
        String totalStr = FileUtils.formatSize(item.getTotalSize());
        String transStr = FileUtils.formatSize(item.getTransferred());
        String etaStr = stringFromRemainSeconds(item.getEta());
        String desc = String.format(getString(R.string.item_progress_speed_desc_fmt),
                speed, transStr, totalStr, etaStr);
        String info = String.format(getString(R.string.item_progress_items_fmt), item.objectCount);
        // While active is set, the row shows the preparing texts in place of the status and speed
        // description.
        if (item.active) {
            holder.typeView.setText(R.string.item_progress_preparing);
            holder.titleView.setText(R.string.item_progress_preparing_title);
            holder.speedView.setText(R.string.item_progress_preparing_desc);
        } else {
            // State 0 is labelled as upload, and any other value as download.
            if (item.state == 0) {
                holder.typeView.setText(R.string.item_progress_uploading);
            } else {
                holder.typeView.setText(R.string.item_progress_downloading);
            }
            holder.titleView.setText(item.status);
            holder.speedView.setText(desc);
        }
        holder.itemsView.setText(info);
        // Screen metrics are read again each time a row is bound.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.backgroundLayout.getLayoutParams();
        // The background bar spans a fraction of the full screen width, not of the row: on a
        // 1080-pixel screen, progress 0.4 gives 432 pixels.
        params.width = (int)(screenWidth * item.getProgress());
        params.height = height;
        holder.backgroundLayout.setLayoutParams(params);
    }

    private void reloadListData() {
        // Send state comes before receive state and inactive ones are left out, so the list holds
        // zero to two entries.
        mStates = new ArrayList<>(2);
        if (TransferManager.getInstance().getSendState().isActive())
            mStates.add(TransferManager.getInstance().getSendState());
        if (TransferManager.getInstance().getReceiveState().isActive())
            mStates.add(TransferManager.getInstance().getReceiveState());
    }

    private String stringFromRemainSeconds(long remainSec) {
        String desc;
        // Below one minute the time is shown in seconds, and anything under one second, including
        // zero or negative, is shown as 1.
        if (remainSec < 60) {
            if (remainSec < 1) {
                remainSec = 1;
            }
            desc = String.format(getString(R.string.item_progress_fmt_sec), remainSec);
        } else if (remainSec < 60 * 60) {
            // Minutes are whole and rounded down: 150 seconds shows as 2.
            desc = String.format(getString(R.string.item_progress_fmt_min), remainSec / 60);
        } else {
            // Hours are whole and rounded down: 5,400 seconds gives 1 with the single-hour format,
            // while 7,200 or more uses the other format, which is always given 2.
            long remainHour = remainSec / (60 * 60);
            if (remainHour < 2) {
                desc = String.format(getString(R.string.item_progress_fmt_hour), remainHour);
            } else {
                desc = String.format(getString(R.string.item_progress_fmt_hour_more), 2);
            }
        }
        return desc;
    }

    private void trySendShareIntent() {
        if (TransferManager.getInstance().isConnected()) {
            Intent intent = systemShareData;
            // Taking the intent out before handling keeps a later call from sending it a second
            // time.
            systemShareData = null;
            handleSystemShareIntent(intent);
        } else {
            // With no saved hosts, the user gets a hint and the hosts page instead of a connection
            // attempt; otherwise a connection is started, and the receiver calls back here on type
            // 2.
            if (AppSettings.getInstance().getSavedHosts().size() == 0) {
                showHintDialog();
                openHostsPage();
            } else {
                TransferManager.getInstance().connect();
            }
        }
    }

    private void showHintDialog() {
        String desc = getString(R.string.tips_need_connect);
        Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
    }

    // 广播接收器
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only types 10, 3, 5, 11, 6, 7 and 2 are acted on; any other value is ignored.
            int type = intent.getExtras().getInt("type");
            if (type == 10) {
                delayUpdateUI();// 更新 UI
            } else if (type == 3
                    || type == 5
                    || type == 11) {
                // These types rebuild the list and refresh at once, then ask the media scanner to
                // index the inbox folder.
                reloadListData();
                updateUI();// 更新 UI
                scanFiles();// 搜索文件，告诉系统有新的文件。
            } else if (type == 6) {
                // A pending QR scan is imported, and the hosts page opened, only once the
                // connection attempt has reported; without a pending scan, the connect hint is
                // shown.
                if (mPendingQrInfo != null) {
                    AppSettings.getInstance().importHosts(mPendingQrInfo);
                    mPendingQrInfo = null;
                    openHostsPage();
                } else {
                    showHintDialog();
                }
            } else if (type == 7) {
                showHintDialog();
            } else if (type == 2) {
                // Any pending QR info is dropped without being imported, and a pending share is
                // retried.
                mPendingQrInfo = null;
                trySendShareIntent();
            }
        }
    };

    /*
    更新 UI
     */
    private void delayUpdateUI() {
        // A refresh request that arrives while one is queued is dropped, so a burst of type 10
        // broadcasts yields at most one refresh per 500 ms.
        if (isWaiting) {
            return;
        }
        isWaiting = true;
        // The Handler is bound to the calling thread's looper; LocalBroadcastManager delivers on
        // the main thread, so the refresh runs there.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        }, 500);
    }

    /*
    广播调用，更新 UI
     */
    private void updateUI() {
        mAdapter.notifyDataSetChanged();
        // The flag is cleared here whichever path called updateUI, so the next type 10 broadcast
        // can queue another delayed refresh.
        isWaiting = false;
    }

    /**
     * Holds the views of one recycled row, so getView looks them up only when the row is inflated.
     */
    private static class ProgressViewHolder {
        RelativeLayout backgroundLayout;

        TextView typeView;

        TextView itemsView;

        TextView titleView;

        TextView speedView;
    }

    private void scanFiles() {
        // 通知系统扫描文件夹，更新媒体数据库
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        // The inbox folder is passed as a file URI in the media-scan broadcast, which is sent
        // system-wide rather than locally.
        Uri scanFileData = Uri.fromFile(new File(FileUtils.getInboxPath()));
        scanFileIntent.setData(scanFileData);
        this.sendBroadcast(scanFileIntent);
    }

    private boolean checkCameraPermissions() {
        int result = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        return result == PackageManager.PERMISSION_GRANTED;
    }

    private boolean checkFileRWPermissions() {
        // From Android 11 on, only all-files access counts; below it, both the read and the write
        // runtime permissions must be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return readPermission == PackageManager.PERMISSION_GRANTED &&
                writePermission == PackageManager.PERMISSION_GRANTED;
    }

    /*
    请求相机权限
     */
    private void requestCameraPermissions(int code) {
        String permissions[] = new String[]{Manifest.permission.CAMERA};
        ActivityCompat.requestPermissions(this, permissions, code);
    }

    /*
    请求文件读写权限
     */
    private void requestFileRWPermissions(int code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The general all-files settings page is tried first; if starting it throws, the page
            // for this package opens instead. The request code is the same either way, so the
            // result reaches onActivityResult.
            try {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                startActivityForResult(intent, code);
            } catch (Exception e) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, code);
            }
        } else {
            // Below Android 11, both permissions are asked for in one dialog and answered in
            // onRequestPermissionsResult.
            String[] permissions = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            ActivityCompat.requestPermissions(this, permissions, code);
        }
    }

}
