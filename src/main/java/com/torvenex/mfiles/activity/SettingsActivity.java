/*
 * Shows the app's settings screen. initViews loads the layout, fills each checkbox from the
 * AppSettings singleton and trims the screen on television devices. initEvent then wires each
 * checkbox to write its new state back to AppSettings, and the floating-view checkbox also shows
 * or hides the FloatingClipButton at once. One VersionChecker is created on the first
 * version-check tap, reused for later taps and cancelled in onDestroy. Every activity result is
 * handed to ApkInstaller with its request code.
 */
package com.torvenex.mfiles.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.torvenex.mfiles.R;
import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.base.BaseActivity;
import com.torvenex.mfiles.widget.FloatingClipButton;

import app.media.ApkInstaller;
import app.media.common.util.SystemSettings;
import app.media.VersionChecker;

public class SettingsActivity extends BaseActivity {
	
	private CheckBox showHiddenSwitch = null;
	private CheckBox syncClipboardSwitch = null;
	private CheckBox floatingViewSwitch;
	private ImageButton backButton;
	private CheckBox saveAlbumSwitch;
	private TextView backgroundClipboardText;
	private TextView checkVersionText;
	/**
	 * Stays null until the first version-check tap, and is set back to null in onDestroy after
	 * being cancelled.
	 */
	private VersionChecker versionChecker = null;

	/**
	 * Repeated taps reuse the same instance, so a second tap calls checkUpdate on the existing
	 * checker rather than building a new one.
	 */
	private void checkVersion() {
		if(versionChecker == null) {
			versionChecker = new VersionChecker(this, true);
		}

		versionChecker.checkUpdate();
	}


	@Override
	protected void initEvent() {
		// Each listener writes straight through to AppSettings, so a change is stored as soon as
		// the box is toggled; there is no separate save or cancel step.
		syncClipboardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.getInstance().setSyncPasteboard(isChecked);
			}
		});
		showHiddenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings.getInstance().setShowHiddenFiles(isChecked);
			}
		});
		// Besides storing the choice, this applies it to the floating button right away, so the
		// change shows without leaving the screen.
		floatingViewSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
			AppSettings.getInstance().setShowFloatingView(isChecked);
			FloatingClipButton.getInstance().setFloatingVisible(isChecked);
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		saveAlbumSwitch.setOnCheckedChangeListener((buttonView, isChecked) ->
				AppSettings.getInstance().setSaveToAlbum(isChecked));
		// Hands off to SystemSettings.openAppSettings with this activity as context; on television
		// this text is hidden, so the handler is never reached there.
		backgroundClipboardText.setOnClickListener(v -> SystemSettings.openAppSettings(SettingsActivity.this));
		checkVersionText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkVersion();
			}
		});
	}



	@SuppressLint("HandlerLeak")
	@Override
	protected void initViews() {
		setContentView(R.layout.activity_settings);
		showHiddenSwitch = findViewById(R.id.checkbox_show_hidden_files);
		syncClipboardSwitch = findViewById(R.id.checkbox_sync_pasteboard);
		floatingViewSwitch = findViewById(R.id.checkbox_show_floating_view);
		saveAlbumSwitch = findViewById(R.id.checkbox_switch_save_ablum_function);
		
		// States are restored here, before initEvent attaches listeners (initEvent needs the
		// fields assigned in this method), so restoring them does not write anything back to
		// AppSettings.
		showHiddenSwitch.setChecked(AppSettings.getInstance().isShowHiddenFiles());
		syncClipboardSwitch.setChecked(AppSettings.getInstance().isSyncPasteboard());
		floatingViewSwitch.setChecked(AppSettings.getInstance().isShowFloatingView());
		saveAlbumSwitch.setChecked(AppSettings.getInstance().isSaveToAlbum());
		((TextView) findViewById(R.id.title_tv)).setText(R.string.activity_title_settings);
		backButton = findViewById(R.id.left_btn);
		backButton.setImageResource(R.drawable.ic_back_dark_24dp);
		backgroundClipboardText = findViewById(R.id.textview_background_write_clipboard);
		checkVersionText = findViewById(R.id.textview_check_version);
		View headerBar = findViewById(R.id.header_bar);
		// Both lookups are null-checked, so a layout without a header bar or right button still
		// works; when present, the right button is kept out of focus traversal.
		if(headerBar != null) {
			ImageButton rightButton = headerBar.findViewById(R.id.right_btn);
			if(rightButton != null) {
				rightButton.setFocusable(false);
			}
		}
		// On television each checkbox gets a focus background, and the background-clipboard and
		// floating-view rows are hidden along with their tips and dividers; tips and dividers may
		// be absent, but the floating-view row must exist in the layout.
		if(isTelevision()) {
			showHiddenSwitch.setBackgroundResource(R.drawable.bg_settings_switch_focus);
			syncClipboardSwitch.setBackgroundResource(R.drawable.bg_settings_switch_focus);
			floatingViewSwitch.setBackgroundResource(R.drawable.bg_settings_switch_focus);
			saveAlbumSwitch.setBackgroundResource(R.drawable.bg_settings_switch_focus);
			backgroundClipboardText.setVisibility(View.GONE);
			TextView backgroundHelp = findViewById(R.id.textview_background_write_clipboard_tip);
			if(backgroundHelp != null) {
				backgroundHelp.setVisibility(View.GONE);
			}
			View backgroundDivider = findViewById(R.id.view_background_write_clipboard_divider);
			if(backgroundDivider != null) {
				backgroundDivider.setVisibility(View.GONE);
			}
			findViewById(R.id.view_show_floating_view_row).setVisibility(View.GONE);
			TextView floatingHelp = findViewById(R.id.textview_show_floating_view_tip);
			if(floatingHelp != null) {
				floatingHelp.setVisibility(View.GONE);
			}
			View floatingDivider = findViewById(R.id.view_show_floating_view_divider);
			if(floatingDivider != null) {
				floatingDivider.setVisibility(View.GONE);
			}
		}
	}

	private boolean isTelevision() {
		PackageManager packageManager = getPackageManager();
		// Masking uiMode with UI_MODE_TYPE_MASK drops the night-mode bits so only the device type
		// is compared; any one of the three checks is enough, e.g. a device reporting the leanback
		// feature counts even when its uiMode type is normal.
		int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK;
		return packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
				|| packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
				|| uiMode == Configuration.UI_MODE_TYPE_TELEVISION;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result reaches ApkInstaller whatever its request or result code, and ApkInstaller
		// receives only the request code.
		ApkInstaller.onPermissionResult(SettingsActivity.this, requestCode);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Stops any check still running and drops the reference before the activity goes away.
		if(versionChecker != null) {
			versionChecker.cancel();
			versionChecker = null;
		}
		super.onDestroy();
	}
	
}
