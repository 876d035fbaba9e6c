/*
 * Home screen. BaseActivity's onCreate builds the card views and wires each card to a screen, a
 * picker or a TransferManager call. This class's onCreate then registers a local broadcast
 * receiver and, once the privacy terms are agreed, starts the floating button, update check and
 * link. Picker and scanner results come back through onActivityResult and go to TransferManager. A
 * scanned pairing code waits in pendingQrInfo until the receiver hears type 2, when its hosts are
 * imported and saved. The same receiver refreshes the hosts card's subtitle on every broadcast.
 */
package com.torvenex.mfiles.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.activity.CaptureActivity;
import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.base.BaseActivity;
import com.torvenex.mfiles.base.IFApplication;
import com.torvenex.mfiles.core.TransferManager;
import com.torvenex.mfiles.entity.QRHostInfo;
import com.torvenex.mfiles.widget.FloatingClipButton;
import com.torvenex.mfiles.widget.HomeActionView;
import com.torvenex.mfiles.widget.PrivacyDialog;
import com.zhihu.matisse.ui.PickerActivity;

import app.media.ApkInstaller;
import app.media.GlideImageEngine;
import app.media.GsonUtils;
import app.media.MediaLoader;
import app.media.VersionChecker;
import app.media.common.util.CommonUtils;

/**
 * 首页: 各功能入口
 */
public class MainActivity extends BaseActivity {
    /**
     * These codes are told apart in onActivityResult. They must stay distinct, and
     * ApkInstaller.onPermissionResult sees every result before them.
     */
    private static final int REQUEST_SCAN = 1001;
    private static final int REQUEST_PICK_FILES = 1002;
    private static final int REQUEST_PICK_MEDIA = 1003;

    /**
     * Set in initViews, which runs inside super.onCreate, so updateHostsCard can use it from
     * onCreate on.
     */
    private HomeActionView hostsCard;
    /**
     * Scanned pairing info, imported once one of its hosts connects (type 2).
     */
    private QRHostInfo pendingQrInfo;

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_main);
        hostsCard = findViewById(R.id.card_hosts);
    }

    @Override
    protected void initEvent() {
        open(R.id.card_hosts, new Intent(this, HostsActivity.class));
        open(R.id.card_qrcode, new Intent(this, QRCodeActivity.class));
        open(R.id.card_inbox, new Intent(this, FilesActivity.class).putExtra("inboxFlag", true));
        open(R.id.card_files, new Intent(this, FilesActivity.class));
        open(R.id.card_wifi, new Intent(this, WebServerActivity.class));
        open(R.id.card_settings, new Intent(this, SettingsActivity.class));
        open(R.id.card_help, new Intent(this, WebViewActivity.class));
        // The scanner, file picker and media picker report back through onActivityResult. The
        // clipboard card sends straight away.
        findViewById(R.id.card_scan).setOnClickListener(v -> startActivityForResult(new Intent(this, CaptureActivity.class), REQUEST_SCAN));
        findViewById(R.id.card_send_files).setOnClickListener(v -> startActivityForResult(new Intent(this, PickFilesActivity.class), REQUEST_PICK_FILES));
        findViewById(R.id.card_send_media).setOnClickListener(v -> PickerActivity.start(this, new GlideImageEngine(), REQUEST_PICK_MEDIA));
        findViewById(R.id.card_send_clip).setOnClickListener(v -> TransferManager.getInstance().sendClipboard());
    }

    private void open(int cardId, Intent intent) {
        // The intent is built once in initEvent and reused for every tap.
        findViewById(cardId).setOnClickListener(v -> startActivity(intent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the app as running for as long as this screen lives; onDestroy clears the flag.
        IFApplication.getInstance().setRunning(true);
        // Registered before the link is started, so broadcasts from start are not missed. Senders
        // must use exactly this action.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("android.intent.action.TRANSFER_BROADCAST"));
        // Fills in the subtitle before any broadcast arrives.
        updateHostsCard();
        // Nothing that links, checks for updates or shows the floating button runs until the terms
        // are agreed. A refusal closes the screen.
        if (AppSettings.getInstance().isPrivacyAgreed()) {
            start();
        } else {
            PrivacyDialog.getInstance().setListener(new PrivacyDialog.PrivacyDialogListener() {
                @Override
                public void onAgree() {
                    // The agreement is stored before start, so the dialog isn't shown on the next
                    // launch.
                    AppSettings.getInstance().setPrivacyAgreed(true);
                    start();
                }

                @Override
                public void onRefuse() {
                    finish();
                }

                @Override
                public void onUserAgreementClick() {
                    // PrivacyFlag picks the document ProtocolActivity shows: false for the user
                    // agreement, true for the privacy policy.
                    startActivity(new Intent(MainActivity.this, ProtocolActivity.class).putExtra("PrivacyFlag", false));
                }

                @Override
                public void onPrivacyPolicyClick() {
                    startActivity(new Intent(MainActivity.this, ProtocolActivity.class).putExtra("PrivacyFlag", true));
                }
            }).show(this);
        }
    }

    /**
     * Runs once the privacy terms are agreed: the floating button, the daily silent update check,
     * and the link to the last host (which also starts discovery and the server while unlinked).
     */
    private void start() {
        if (AppSettings.getInstance().isShowFloatingView()) {
            FloatingClipButton.getInstance().setFloatingVisible(true);
        }
        // The product is one day in milliseconds, 86,400,000. Only a gap longer than that since
        // the last recorded check starts a new one.
        if (System.currentTimeMillis() - AppSettings.getInstance().getLastUpdateCheckMs() > 24 * 60 * 60 * 1000L) {
            new VersionChecker(this, false).checkUpdate();
        }
        TransferManager.getInstance().connect();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration from onCreate so the receiver doesn't outlive the activity. The
        // dialog is dismissed for the same reason.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        PrivacyDialog.getInstance().dismiss();
        IFApplication.getInstance().setRunning(false);
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Clipboard sync is requested on gaining focus, because from Android 10 an app may
            // read the clipboard only while it has focus.
            TransferManager.getInstance().requestClipboardSync();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The install permission page (an update offered at start) comes back without RESULT_OK.
        if (ApkInstaller.onPermissionResult(this, requestCode) || resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_PICK_FILES) {
            // selectedFiles is the list of paths returned by PickFilesActivity.
            TransferManager.getInstance().sendFiles(data.getStringArrayListExtra("selectedFiles"), true);
        } else if (requestCode == REQUEST_PICK_MEDIA) {
            // MediaLoader reads the media picker's selection from the result intent.
            MediaLoader.loadAllSelection(this, data);
        } else if (requestCode == REQUEST_SCAN) {
            String text = data.getStringExtra("result");
            // Text without the pairing prefix gives "", which skips JSON parsing. A parsed code
            // without hosts is treated like any other text.
            String json = CommonUtils.parseQRResult(text);
            QRHostInfo info = json.length() > 0 ? GsonUtils.fromJson(json, QRHostInfo.class) : null;
            if (info != null && info.hosts != null) {
                // The code is kept until a link to one of its hosts reports type 2. Nothing is
                // imported yet, so a code whose hosts never connect leaves the saved list
                // unchanged.
                pendingQrInfo = info;
                TransferManager.getInstance().connectToHosts(info.toHosts());
            } else if (text != null && text.length() > 0) {
                // Any other non-empty scan opens QRResultActivity with the raw text. An empty
                // result does nothing.
                startActivity(new Intent(this, QRResultActivity.class).putExtra("result", text));
            }
        }
    }

    private void updateHostsCard() {
        String peer = TransferManager.getInstance().getPeerName();
        // An incoming link has no selected host, so no name: it reads as connected.
        if (peer == null && TransferManager.getInstance().isConnected()) {
            peer = getString(R.string.tips_connected);
        }
        // Falls back on the generic description when there is neither a peer name nor a link.
        hostsCard.setSubtitle(peer != null ? peer : getString(R.string.home_hosts_desc));
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a type reads as 0 and only refreshes the card.
            int type = intent.getIntExtra("type", 0);
            if (type == 2 && pendingQrInfo != null) {
                // Imports, saves, then clears, so a later type 2 imports nothing more.
                // HostsActivity then opens showing the imported list.
                AppSettings.getInstance().importHosts(pendingQrInfo);
                AppSettings.getInstance().saveSettings();
                pendingQrInfo = null;
                startActivity(new Intent(MainActivity.this, HostsActivity.class));
            } else if (type == 6) {
                // Type 6 drops the pending code without importing it.
                pendingQrInfo = null;
            }
            updateHostsCard();
        }
    };
}
