/*
 * Quick Settings tile that shows and toggles the TransferManager connection. While the tile is
 * listening, it registers a local broadcast receiver for the transfer action and redraws the tile
 * on each broadcast. onStopListening unregisters that receiver, keeping registration paired with
 * onStartListening. A click disconnects when the tile shows active and connects otherwise. The
 * redrawn state appears when a broadcast arrives or listening starts again.
 */
package com.torvenex.mfiles.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.media.DebugLog;

public class TransferTileService extends TileService {

    private final BroadcastReceiver transferReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The "type" extra is read only for logging; the tile state comes from
            // TransferManager, not from the intent.
            DebugLog.error("TransferTileService", "onReceive type="+intent.getExtras().getInt("type"));
            refreshTile();
        }
    };

    private void stopReceiving() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(transferReceiver);
    }

    private void refreshTile() {
        // getQsTile can return null while the tile is not bound; nothing is drawn then.
        Tile tile = getQsTile();
        if (tile==null) {
            return;
        }

        tile.setState(TransferManager.getInstance().isConnected() ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }

    @Override
    public void onTileAdded() {
    }

    @Override
    public void onTileRemoved() {
    }

    @Override
    public void onClick() {
        DebugLog.error("TransferTileService", "onClick");
        Tile tile = getQsTile();
        if (tile==null) {
            return;
        }

        if (tile.getState() == Tile.STATE_ACTIVE) {
            TransferManager.getInstance().disconnect();
        } else {
            TransferManager.getInstance().connect();
        }
    }

    @Override
    public void onStartListening() {
        DebugLog.error("TransferTileService", "onStartListening");

        startReceiving();
        refreshTile();
    }

    @Override
    public void onStopListening() {
        DebugLog.error("TransferTileService", "onStopListening");

        stopReceiving();
    }

    private void startReceiving() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.TRANSFER_BROADCAST");
        LocalBroadcastManager.getInstance(this).registerReceiver(transferReceiver, filter);
    }
}
