/*
 * Shows this device's pairing details as text and as a QR code, and closes when a transfer
 * broadcast of type 2 arrives. loadHostInfo gathers local addresses, the device model and port
 * 8080 on a background thread, then passes them as message 2000 to a main-thread Handler, which
 * builds the text and renders the code. The Handler is created in initViews before loadHostInfo is
 * called, so the worker thread has it to post to.
 */
package com.torvenex.mfiles.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.zxing.encoding.EncodingHandler;
import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.BaseActivity;
import com.torvenex.mfiles.entity.QRHostInfo;

import app.media.GsonUtils;
import app.media.NetUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/*
主机二维码界面
*/
public class QRCodeActivity extends BaseActivity {

    private ImageButton backButton;

    private ImageView qrImageView;

    private TextView pairInfoView;

    /**
     * Created on the main looper, so the view updates triggered by the worker's message run on the
     * UI thread.
     */
    private Handler handler;

    // 广播接收器
    private final BroadcastReceiver hostInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = intent.getExtras().getInt("type");
            // Any other broadcast type leaves the page open.
            if (type == 2) {
                finish();
            }
        }
    };

    @Override
    protected void initViews() {
        setContentView(R.layout.activity_qrcode);
        ((TextView) findViewById(R.id.title_tv)).setText(R.string.activity_title_qrcode);
        backButton = findViewById(R.id.left_btn);
        backButton.setImageResource(R.drawable.ic_back_dark_24dp);
        qrImageView = findViewById(R.id.image_iv);
        pairInfoView = findViewById(R.id.pair_info);
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Only messages with code 2000, the one loadHostInfo sends, are handled.
                if (msg.what != 2000) {
                    return;
                }
                try {
                    QRHostInfo info = (QRHostInfo) msg.obj;
                    // The text lists the name, then the port, then one address per line, with
                    // blank lines between the sections.
                    String text = getString(R.string.qrcode_host_name) + info.name + "\n\n";
                    text = text + getString(R.string.qrcode_host_port) + info.port + "\n\n";
                    text = text + getString(R.string.qrcode_host_ips) + "\n\n";
                    for (String host : info.hosts) {
                        text = text + host;
                        text = text + "\n";
                    }
                    pairInfoView.setText(text);

                    // The QR payload is a fixed prefix followed by the host info as JSON, drawn as
                    // an 800 by 800 bitmap; if encoding throws, the exception is caught, the image
                    // stays unset and the text already set stays shown.
                    String key = "iTransfer.Pair.QRcode?" + GsonUtils.toJson(info);
                    int w = 800;
                    int h = 800;
                    Bitmap qrBitmap = EncodingHandler.createQRCode(key, w, h, null);
                    qrImageView.setImageBitmap(qrBitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        loadHostInfo();
    }

    @Override
    protected void initEvent() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerLocalReceiver();// 注册接收广播
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unRegisterLocalReceiver();
    }

    private void loadHostInfo() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ArrayList<String> ips = new ArrayList<>();
                    // When no address list comes back, the info is still sent, with an empty hosts
                    // list.
                    List<InetAddress> hosts = NetUtils.getLocalAddresses();
                    if (hosts != null) {
                        for (InetAddress host : hosts) {
                            ips.add(host.getHostAddress());
                        }
                    }
                    QRHostInfo info = new QRHostInfo();
                    info.hosts = ips;
                    info.name = NetUtils.getDeviceModel();
                    // The port is a fixed value set here, not read from any setting.
                    info.port = 8080;
                    Message msg = Message.obtain();
                    msg.what = 2000;
                    msg.obj = info;
                    // sendMessage hands the info to the main thread; a failure anywhere before
                    // this point is printed and nothing is shown.
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void registerLocalReceiver() {
        IntentFilter filter = new IntentFilter();
        // Listens for the same local action as the progress page's receiver.
        filter.addAction("android.intent.action.TRANSFER_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(hostInfoReceiver, filter);
    }

    private void unRegisterLocalReceiver() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hostInfoReceiver);
    }
}
