/*
 * Runs the web service while this screen is open and shows how to reach it: onCreate starts
 * WebService and onDestroy stops it. initViews starts loadAddresses, which collects the LAN
 * addresses on a background thread and turns each into an http URL on port 3000. It joins the URLs
 * with newlines and posts the text to messageHandler on the main looper. The handler shows the
 * first URL with a QR code and keeps the full text in address, which copyAddress puts on the
 * clipboard.
 */
package com.torvenex.mfiles.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.encoding.EncodingHandler;
import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.BaseActivity;
import com.torvenex.mfiles.base.IFApplication;
import com.torvenex.mfiles.core.WebService;

import app.media.NetUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class WebServerActivity extends BaseActivity {
	/**
	 * Newline-joined URLs from the last lookup, or null when none was found; copyAddress copies
	 * the whole text, not just the shown line.
	 */
	private String address;
	private Handler messageHandler;
	private View addressCard;
	private TextView ipInfoText;
	private ImageView qrImage;
	private ImageButton backButton;
	private View copyAction;
	private TextView titleText;


	private void loadAddresses() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					ArrayList<String> ipList = new ArrayList<>();
					List<InetAddress> inetAddressList = NetUtils.getAllLanAddresses();
					if(inetAddressList != null) {
						for(InetAddress sub : inetAddressList) {
							String ip = sub.getHostAddress();
							ipList.add(ip);
						}
					}
					StringBuilder stringBuilder = new StringBuilder();
					for(int i = 0; i < ipList.size(); i++) {
						stringBuilder.append("http://" + ipList.get(i) + ":3000");
						if(i != ipList.size() - 1) {
							stringBuilder.append("\n");
						}
					}
					Message message = Message.obtain();
					message.what = 2000;
					message.obj = stringBuilder.toString();
					// Views may only be touched on the main thread, so the text is passed through
					// the handler rather than set here; message code 2000 is the only one the
					// handler acts on.
					messageHandler.sendMessage(message);
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}).start();
	}

	private void copyAddress() {
		// Nothing happens until a non-empty address has arrived, so a tap before the lookup
		// finishes is ignored.
		if(address != null && address.length() != 0) {
			try {
				ClipboardManager clipboardManager = (ClipboardManager) IFApplication.getInstance()
						.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboardManager.setPrimaryClip(ClipData.newPlainText("Label", address));
				Toast.makeText(this, R.string.tips_pasteboard_copy, Toast.LENGTH_SHORT).show();
			} catch(Exception exception) {
				exception.printStackTrace();
			}
		}
	}

	@Override
	protected void initEvent() {
	}

	@Override
	protected void initViews() {
		setContentView(R.layout.activity_webserver);
		titleText = findViewById(R.id.title_tv);
		titleText.setText(R.string.activity_title_wifi_transfer);
		backButton = findViewById(R.id.left_btn);
		backButton.setImageResource(R.drawable.ic_back_dark_24dp);
		ipInfoText = findViewById(R.id.ip_info);
		qrImage = findViewById(R.id.qr_iv);
		addressCard = findViewById(R.id.address_card);
		copyAction = findViewById(R.id.copy_action);
		copyAction.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				copyAddress();
			}
		});
		addressCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				copyAddress();
			}
		});
		messageHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				super.handleMessage(message);
				switch(message.what) {
					case 2000:
						String address = (String) message.obj;
						// A blank result clears both the text and the QR image and nulls address,
						// which turns later copy taps into no-ops.
						if(address == null || address.trim().length() == 0) {
							WebServerActivity.this.address = null;
							ipInfoText.setText(R.string.wifi_transfer_address_empty);
							qrImage.setImageDrawable(null);
						} else {
							WebServerActivity.this.address = address;
							String[] lines = address.split("\n");
							// Only the first URL is shown and encoded, as a 640 by 640 QR bitmap.
							if(lines.length > 0) {
								ipInfoText.setText(lines[0]);
								Bitmap qrBitmap = EncodingHandler.createQRCode(lines[0], 640, 640, null);
								qrImage.setImageBitmap(qrBitmap);
							}
						}
						break;
				}
			}
		};
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadAddresses();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebService.startWebService(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WebService.stopWebService(this);
	}
}
