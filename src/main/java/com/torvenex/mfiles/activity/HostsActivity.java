/*
 * Runs the pairing screen: it shows this device's QR code and address, a list of saved hosts, a
 * list of hosts reported by local broadcasts, and a manual ip:port entry. A host picked from
 * either list or typed in goes to AppSettings.selectHost, then TransferManager.connectToSavedHost.
 * The saved list is a copy of AppSettings' hosts, rebuilt in place by reloadListData so the
 * adapter holding it sees each change after notifyDataSetChanged. A local receiver, live from
 * onCreate to onDestroy, adds scanned hosts, refreshes the disconnect button or closes the screen.
 * The QR bitmap is built on a worker thread and applied on the main thread through handler.
 */
package com.torvenex.mfiles.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.encoding.EncodingHandler;
import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.base.BaseActivity;
import com.torvenex.mfiles.core.TransferManager;
import com.torvenex.mfiles.entity.Host;
import com.torvenex.mfiles.entity.QRHostInfo;
import com.torvenex.mfiles.widget.ConfirmDialog;
import com.torvenex.mfiles.widget.InputDialog;
import com.torvenex.mfiles.widget.MaxHeightListView;
import com.umeng.analytics.MobclickAgent;

import app.media.GsonUtils;
import app.media.NetUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class HostsActivity extends BaseActivity {
    private MaxHeightListView hostListView = null;
    private MaxHeightListView scanListView = null;
    private ImageButton clearHistoryButton = null;
    /**
     * Not final, but HostAdapter keeps this exact list object, so it is only ever changed in
     * place; a new list assigned here would not reach the history view.
     */
    private ArrayList<Host> historyHosts = new ArrayList<>();
    /**
     * Filled only by type 4000 broadcasts while this screen lives; duplicates are dropped in
     * addScannedHost and nothing here saves them.
     */
    private final ArrayList<Host> scannedHosts = new ArrayList<>();
    private BaseAdapter historyAdapter = null;
    private BaseAdapter scannedAdapter = null;
    private ImageButton backButton;
    /**
     * 本地QR码显示
     */
    private ImageView qrCodeView;
    private TextView localDeviceName;
    private TextView localIpAddress;
    private TextView scanEmpty;
    private TextView historyEmpty;
    private View scanListCard;
    private TextView disconnectButton;
    /**
     * Bound to the main looper so the QR worker thread can hand results to views; its pending
     * posts are dropped in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_hosts);
        getWindow().setStatusBarColor(getResources().getColor(R.color.home_page_bg));
        hostListView = findViewById(R.id.listview);
        scanListView = findViewById(R.id.lv_scan_host);
        clearHistoryButton = findViewById(R.id.clear_history);
        backButton = findViewById(R.id.left_btn);
        qrCodeView = findViewById(R.id.local_qr_code);
        localDeviceName = findViewById(R.id.local_device_name);
        localIpAddress = findViewById(R.id.local_ip_address);
        scanEmpty = findViewById(R.id.scan_empty);
        historyEmpty = findViewById(R.id.history_empty);
        scanListCard = findViewById(R.id.scan_list_card);
        disconnectButton = findViewById(R.id.disconnect_button);
        // Clips the list content to the card's outline so rows do not draw past the card shape.
        scanListCard.setClipToOutline(true);
        findViewById(R.id.history_list_card).setClipToOutline(true);
        configureListView(hostListView);
        configureListView(scanListView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything after this call uses the views looked up in initViews.
        super.onCreate(savedInstanceState);
        // Adapters come first, because later steps and the receiver call updateEmptyViews and
        // notify these adapters.
        setAdapter();
        registerLocalReceiver();
        generateQrCode();
        updateDisconnectButton();
    }

    @Override
    protected void initEvent() {
        hostListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The position indexes historyHosts directly because the adapter shows that same
                // list.
                Host host = historyHosts.get(position);
                AppSettings.getInstance().selectHost(host);
                // connectToSavedHost takes no host, so the selection must be stored first.
                TransferManager.getInstance().connectToSavedHost();
            }
        });
        hostListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long id) {
                //删除
                ConfirmDialog confirmDialog = new ConfirmDialog(HostsActivity.this, HostsActivity.this.getString(R.string.alert_title_note), HostsActivity.this.getString(R.string.alert_msg_delete_host_desc), new ConfirmDialog.ConfirmListener() {
                    @Override
                    public void onConfirm() {
                        deleteHost(position);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
                confirmDialog.show();
                // Returning true consumes the long press so the item click does not also start a
                // connection.
                return true;
            }
        });
        scanListView.setOnItemClickListener((parent, view, position, id) -> {
            MobclickAgent.onEvent(HostsActivity.this, "event_pair_click");
            Host host = scannedHosts.get(position);
            AppSettings.getInstance().selectHost(host);
            TransferManager.getInstance().connectToSavedHost();
        });
        clearHistoryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no history the button does nothing; it is also hidden by updateEmptyViews.
                if (historyHosts.size() > 0) {
                    ConfirmDialog confirmDialog = new ConfirmDialog(HostsActivity.this, HostsActivity.this.getString(R.string.alert_title_note), HostsActivity.this.getString(R.string.alert_msg_clear_host_desc), new ConfirmDialog.ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            clearAllHosts();
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
                    confirmDialog.show();
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.manual_input).setOnClickListener(v -> showManualInput());
        disconnectButton.setOnClickListener(v -> TransferManager.getInstance().disconnect());

    }

    private void clearAllHosts() {
        MobclickAgent.onEvent(HostsActivity.this, "event_pair_clear");
        // Disconnects before the hosts are cleared, then reloads the copy and refreshes the list
        // and empty views.
        TransferManager.getInstance().disconnect();
        AppSettings.getInstance().clearHosts();
        reloadListData();
        historyAdapter.notifyDataSetChanged();
        updateEmptyViews();
    }

    private void deleteHost(int position) {
        MobclickAgent.onEvent(HostsActivity.this, "event_pair_del");
        // Guards against a position that no longer exists if the list shrank while the confirm
        // dialog was open.
        if (position < historyHosts.size()) {
            Host host = historyHosts.get(position);
            // Removes the host from the list AppSettings returns, then calls saveSettings and
            // rebuilds the local copy from AppSettings.
            AppSettings.getInstance().getSavedHosts().remove(host);
            AppSettings.getInstance().saveSettings();
            reloadListData();
            historyAdapter.notifyDataSetChanged();
            updateEmptyViews();
        }
    }

    private void setAdapter() {
        reloadListData();
        historyAdapter = new HostAdapter(historyHosts);
        scannedAdapter = new HostAdapter(scannedHosts);
        hostListView.setAdapter(historyAdapter);
        scanListView.setAdapter(scannedAdapter);
        updateEmptyViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any QR result still queued so it is not applied to views after destroy.
        handler.removeCallbacksAndMessages(null);
        unRegisterLocalReceiver();
    }

    private void registerLocalReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.TRANSFER_BROADCAST");
        // Receives through LocalBroadcastManager, so only broadcasts sent inside this app arrive,
        // and onReceive runs on the main thread.
        LocalBroadcastManager.getInstance(this).registerReceiver(localReceiver, filter);
    }

    private void unRegisterLocalReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(localReceiver);
    }

    private void generateQrCode() {
        // Address lookup and QR encoding run off the main thread; all view updates are posted back
        // through handler.
        new Thread(() -> {
            try {
                ArrayList<String> localhosts = new ArrayList<>();
                List<InetAddress> addresses = NetUtils.getLocalAddresses();
                // A null address list leaves hosts empty, which later shows the
                // network-unavailable text.
                if (addresses != null) {
                    for (InetAddress inetAddress : addresses) {
                        localhosts.add(inetAddress.getHostAddress());
                    }
                }
                QRHostInfo info = new QRHostInfo();
                info.hosts = localhosts;
                info.name = NetUtils.getDeviceModel();
                info.port = 8080;
                // Payload is a fixed prefix, a '?', then info as JSON with every local address,
                // the device model and port 8080; it is drawn as a 600 by 600 bitmap.
                String url = "iTransfer.Pair.QRcode" + "?" + GsonUtils.toJson(info);
                Bitmap qrCodeBitmap = EncodingHandler.createQRCode(url, 600, 600, null);
                handler.post(() -> {
                    qrCodeView.setImageBitmap(qrCodeBitmap);
                    localDeviceName.setText(getString(R.string.connect_device_name_prefix) + info.name);
                    if (info.hosts != null && !info.hosts.isEmpty()) {
                        localIpAddress.setText(info.hosts.get(0) + ":" + info.port);
                    } else {
                        localIpAddress.setText(R.string.connect_network_unavailable);
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure while gathering addresses or encoding leaves the QR image unset and
                // shows the network-unavailable text.
                handler.post(() -> localIpAddress.setText(R.string.connect_network_unavailable));
            }
        }).start();
    }

    private void reloadListData() {
        ArrayList<Host> savedHosts = AppSettings.getInstance().getSavedHosts();
        // Cleared and refilled rather than replaced, keeping the list object the adapter holds; a
        // null or empty saved list leaves it empty.
        historyHosts.clear();
        if (savedHosts != null && savedHosts.size() > 0) {
            historyHosts.addAll(savedHosts);
        }
    }

    private final BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // Type 2 closes the screen, type 3 refreshes the disconnect button, type 4000 carries
            // a found host in its extras; any other type is ignored.
            int type = bundle.getInt("type");
            if (type == 2) {
                finish();
            } else if (type == 3) {
                updateDisconnectButton();
            } else if (type == 4000) {
                Host host = new Host();
                host.ip = intent.getStringExtra("ip");
                host.name = intent.getStringExtra("name");
                // A missing port extra gives 0.
                host.port = intent.getIntExtra("port", 0);
                addScannedHost(host);
            }
        }
    };

    /**
     * Shows one host per row as its name and "ip:port"; it shares its list with the activity, so
     * the owner must call notifyDataSetChanged after each change.
     */
    private class HostAdapter extends BaseAdapter {
        private final ArrayList<Host> hosts;

        public HostAdapter(ArrayList<Host> list) {
            this.hosts = list;
        }

        @Override
        public int getCount() {
            return hosts.size();
        }

        @Override
        public Object getItem(int position) {
            return hosts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when there is no recycled view; the ViewHolder in the tag
            // saves repeated findViewById calls.
            if (convertView == null) {
                convertView = HostsActivity.this
                        .getLayoutInflater().inflate(R.layout.item_host, null);
                viewHolder = new HostsActivity.ViewHolder();
                viewHolder.nameView = convertView.findViewById(R.id.name_tv);
                viewHolder.ipView = convertView.findViewById(R.id.ip_tv);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (HostsActivity.ViewHolder) convertView.getTag();
            }
            Host host = hosts.get(position);
            viewHolder.nameView.setText(host.name);
            viewHolder.ipView.setText(host.ip + ":" + host.port);
            return convertView;
        }
    }

    /**
     * True when the device reports either the leanback or the television feature.
     */
    private boolean isTelevision() {
        PackageManager packageManager = getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION);
    }

    private void addScannedHost(Host host) {
        // Duplicate detection relies on the equals method of Host, so a host broadcast twice shows
        // once only when Host equality matches it.
        if (scannedHosts.contains(host)) {
            return;
        }
        scannedHosts.add(host);
        scannedAdapter.notifyDataSetChanged();
        updateEmptyViews();
    }

    private void configureListView(GridView listView) {
        // Keeps focus on the list itself rather than on views inside a row, so remote or key
        // navigation moves between rows.
        listView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        boolean tv = isTelevision();
        if (tv) {
            // On a TV, single choice with a visible selector shows which row has focus; the
            // selector stays transparent on touch devices.
            listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            listView.setSelector(R.drawable.bg_host_focus);
            listView.setFocusableInTouchMode(false);
        } else {
            listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
            listView.setSelector(android.R.color.transparent);
        }
    }

    private void showManualInput() {
        MobclickAgent.onEvent(this, "event_pair_input");
        try {
            // The dialog is not shown if the activity is finishing or destroyed; its result goes
            // to connectManualInput.
            if (!this.isFinishing() && !this.isDestroyed()) {
                InputDialog inputDialog = new InputDialog(this, this.getString(R.string.alert_title_input_id), content -> connectManualInput(content));
                inputDialog.show();
            }

        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void connectManualInput(String content) {
        if (content == null) {
            return;
        }
        String str = content.trim();
        String[] split = str.split(":");
        if (split.length != 2) {
            return;
        }
        try {
            int port = Integer.parseInt(split[1]);
            if (port < 3000 || port > 0xFFFF) {
                return;
            }
            Host host = new Host();
            // The address doubles as the display name since the user typed no name.
            host.ip = split[0];
            host.name = split[0];
            host.port = port;
            AppSettings.getInstance().selectHost(host);
            TransferManager.getInstance().connectToSavedHost();
        } catch (Exception e) {
            Toast.makeText(this, this.getString(R.string.alert_title_input_id), Toast.LENGTH_SHORT).show();
        }
    }

    private void updateDisconnectButton() {
        // Visible only while TransferManager reports a connection; called at start and on each
        // type 3 broadcast.
        disconnectButton.setVisibility(TransferManager.getInstance().isConnected() ? View.VISIBLE : View.GONE);
    }

    private void updateEmptyViews() {
        boolean scanEmptyVisible = scannedHosts.isEmpty();
        scanEmpty.setVisibility(scanEmptyVisible ? View.VISIBLE : View.GONE);
        // With no scanned hosts the whole scan card is removed and its empty text is shown
        // instead.
        scanListCard.setVisibility(scanEmptyVisible ? View.GONE : View.VISIBLE);
        historyEmpty.setVisibility(historyHosts.isEmpty() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE, so the header keeps its layout when the button is hidden.
        clearHistoryButton.setVisibility(historyHosts.isEmpty() ? View.INVISIBLE : View.VISIBLE);
    }

    private static class ViewHolder {
        TextView nameView;
        TextView ipView;
    }
}
