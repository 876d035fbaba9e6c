/*
 * Keeps the app's settings in a lazily created singleton backed by the private "App"
 * SharedPreferences. The constructor reads every stored value into fields once. Each setter
 * updates its field and then calls saveSettings, which rewrites all cached fields, with the host
 * list as Gson JSON, and commits. Saved hosts form an ordered list with newly added or promoted
 * hosts first. The current host lives only in memory. The floating-view and save-to-album flags
 * are not cached: they are read and written straight through preferences.
 */
package com.torvenex.mfiles.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.torvenex.mfiles.entity.Host;
import com.torvenex.mfiles.entity.QRHostInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;

public final class AppSettings {
	private static AppSettings instance = null;
	/**
	 * Not synchronized. The first call must come after IFApplication.onCreate has set its
	 * instance, because the constructor reaches preferences through it.
	 */
	public static AppSettings getInstance() {
		if (instance==null) {
			instance = new AppSettings();
		}
		return instance;
	}
	
	private final SharedPreferences preferences;
	private AppSettings() {
		preferences = IFApplication.getInstance().getSharedPreferences("App", Context.MODE_PRIVATE);
		loadPreferences();
	}

	private final ArrayList<Host> savedHosts = new ArrayList<>();
	private Host currentHost = null;
	/**
	 * A missing or empty "SavedHosts" string leaves the list empty. The other defaults are sort
	 * type 1 and button position -1, -1, matching the field initialisers.
	 */
	@SuppressWarnings("unchecked")
	private void loadPreferences() {
		String json = preferences.getString("SavedHosts", "");
		if (json!=null && json.length()>0) {
			Gson gson = new Gson();
			Type type = new TypeToken<ArrayList<Host>>() {}.getType();
			ArrayList<Host> list = gson.fromJson(json, type);
			if (list!=null && list.size()>0) {
				savedHosts.addAll(list);
			}
		}
		syncPasteboard = preferences.getBoolean("SyncPasteboard", false);
		showHiddenFiles = preferences.getBoolean("ShowHiddenFiles", false);
		sortType = preferences.getInt("SortType", 1);
		privacyAgreed = preferences.getBoolean("PrivacyAgreed", false);
		lastUpdateCheckMs = preferences.getLong("LastUpdateCheckMS", 0);
		transferButtonX = preferences.getFloat("TransferStatusButtonX", -1f);
		transferButtonY = preferences.getFloat("TransferStatusButtonY", -1f);
	}
	
	/**
	 * A null host is ignored. A host already in the list (by Host.equals) becomes current without
	 * being moved or saved. A new host is inserted at index 0 and all settings are persisted.
	 */
	public void selectHost(Host host) {
		if (host!=null) {
			currentHost = host;
			if (!savedHosts.contains(host)) {
				savedHosts.add(0, host); // 插到前面
				saveSettings();
			}
		}
	}
	public ArrayList<Host> getSavedHosts() {
		return savedHosts;
	}
	
	// 浮动按钮
	public void setShowFloatingView(boolean flag) {
		// Stored at once with apply. The saveSettings call that follows also commits every cached
		// field.
		preferences.edit().putBoolean("ShowFloatingView", flag).apply();
		saveSettings();
	}
	public boolean isShowFloatingView() {
		return preferences.getBoolean("ShowFloatingView", false);
	}
	// 保存到相册
	public void setSaveToAlbum(boolean flag) {
		preferences.edit().putBoolean("SaveToAlbum", flag).apply();
		saveSettings();
	}
	public boolean isSaveToAlbum() {
		return preferences.getBoolean("SaveToAlbum", false);
	}

	// 是否显示隐藏文件
	private boolean showHiddenFiles;
	public void setShowHiddenFiles(boolean value) {
		showHiddenFiles = value;
		saveSettings();
	}
	public boolean isShowHiddenFiles() {
		return showHiddenFiles;
	}
	
	// 同步剪切板
	private boolean syncPasteboard;
	public void setSyncPasteboard(boolean value) {
		syncPasteboard = value;
		saveSettings();
	}
	
	public boolean isSyncPasteboard() {
		return syncPasteboard;
	}
	
	// 排序类型
	private int sortType;
	public void setSortType(int value) {
		sortType = value;
		saveSettings();
	}
	public int getSortType() {
		return sortType;
	}
	
	// 浮窗按钮位置
	private float transferButtonX = -1;
	private float transferButtonY = -1;
	public void setTransferButtonPosition(float x, float y) {
		transferButtonX = x;
		transferButtonY = y;
		saveSettings();
	}
	public float getTransferButtonX() {
		return transferButtonX;
	}
	public float getTransferButtonY() {
		return transferButtonY;
	}
	
	// 是否同意过隐私条款
	private boolean privacyAgreed;
	public void setPrivacyAgreed(boolean value) {
		privacyAgreed = value;
		saveSettings();
	}
	public boolean isPrivacyAgreed() {
		return privacyAgreed;
	}
	
	// 版本信息的地址, 可由设置改指
	public String getVersionUrl() {
		// Read on every call, so a stored "VersionUrl" preference replaces the built-in default as
		// soon as it is written.
		return preferences.getString("VersionUrl", "https://mfiles.example/android_version.json");
	}

	// 上次检查更新的时间
	private long lastUpdateCheckMs;
	public void setLastUpdateCheckMs(long ms) {
		lastUpdateCheckMs = ms;
		saveSettings();
	}
	public long getLastUpdateCheckMs() {
		return lastUpdateCheckMs;
	}
	
	// 导入地址列表
	public void importHosts(QRHostInfo info) {
		// Hosts not already present are appended at the end, so the existing order is kept.
		// Nothing is written to preferences here: the import stays in memory until some call
		// reaches saveSettings. A null list from toHosts adds nothing.
		ArrayList<Host> list = info.toHosts();
		if (list!=null) {
			for (Host host : list) {
				if (!savedHosts.contains(host)) {
					savedHosts.add(host);
				}
			}
		}
	}
	
	public void clearHosts() {
		currentHost = null;
		savedHosts.clear();
		
		saveSettings();
	}
	
	/**
	 * Writes every cached field in one editor and commits synchronously on the calling thread, so
	 * once it returns the stored values match memory. The whole host list is serialized again on
	 * each call.
	 */
	public void saveSettings() {
		Editor editor = preferences.edit();
		
		// 地址列表
		Gson gson = new Gson();
		String json = gson.toJson(savedHosts);
		
		editor.putString("SavedHosts", json);	
		editor.putBoolean("SyncPasteboard", syncPasteboard);
		editor.putBoolean("ShowHiddenFiles", showHiddenFiles);
		editor.putInt("SortType", sortType);
		editor.putBoolean("PrivacyAgreed", privacyAgreed);
		editor.putLong("LastUpdateCheckMS", lastUpdateCheckMs);
		editor.putFloat("TransferStatusButtonX", transferButtonX);
		editor.putFloat("TransferStatusButtonY", transferButtonY);
		
		editor.commit();
	}
	
	public Host getCurrentHost() {
		return currentHost;
	}
	
	/**
	 * Moves the current host to index 0; for example, [A, B, C] with current C becomes [C, A, B].
	 * The new order is only in memory until saveSettings runs.
	 */
	public void promoteCurrentHost() {
		if (currentHost!=null) {
			savedHosts.remove(currentHost);
			savedHosts.add(0, currentHost);
		}
	}
}
