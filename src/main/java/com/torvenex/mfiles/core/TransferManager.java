/*
 * Singleton that moves text, clipboard contents and files to and from a peer over the streams of a
 * ConnectionManager. Outgoing work becomes SendTask objects in readyTasks, or in pendingTasks
 * while offline, and one send thread per connection drains them in order. Every frame is a 4-byte
 * big-endian length followed by the body, written under writeLock. A receive thread reads frames
 * and handleFrame dispatches them on their second byte. Events reach the UI as local broadcasts
 * whose int "type" extra says what happened, and transferReceiver listens on the same action, so
 * some of this class's own broadcasts come back to it.
 */
package com.torvenex.mfiles.core;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.torvenex.mfiles.base.AppSettings;
import com.torvenex.mfiles.base.IFApplication;
import com.torvenex.mfiles.entity.Host;

import app.media.DebugLog;
import app.media.FileUtils;
import app.media.ItemInfo;
import app.media.MediaUtils;
import app.media.SizeRange;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 文件传输管理器(单例)
 * 
 */
public final class TransferManager {

    // static
    // members----------------------------------------------------------------------------
    private static final TransferManager instance = new TransferManager();

    // methods-----------------------------------------------------------------------------
    private
    void
    clearQueues() {
        // Drops both queues, so files queued while offline are lost once a disconnect happens.
        synchronized (queueLock) {
            this.readyTasks.clear();
            this.pendingTasks.clear();
        }
    }

    /**
     * Takes the oldest ready task, first in first out, or returns null when the queue is empty so
     * the send loop can sleep.
     */
    private
    synchronized
    SendTask pollTask() {
        SendTask task = null;
        synchronized (queueLock) {
            if (false == this.readyTasks.isEmpty()) {
                task = this.readyTasks.firstElement();
                this.readyTasks.removeElementAt(0);
            }
        }
        return task;
    }

    /**
     * 获取传输管理器
     */
    public static TransferManager getInstance() {
        return instance;
    }

    /**
     * The stream is captured once, so this thread keeps reading the link it started on even after
     * the client opens a new one.
     */
    private void startReceiveLoop() {
        final BufferedInputStream input = this.client.getInput();
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    // A null frame means the stream ended, a read failed, the link dropped or the
                    // length was out of range; any of these ends the loop.
                    byte[] bytes = readFrame(input);
                    if (null == bytes)
                        break;
                    handleFrame(bytes);
                }
                // A link closed by a switch to another host is already let go of: the new link stays.
                if (input == client.getInput() || null == client.getCurrentHost())
                    disconnect();
            }
        });
        t.start();
    }

    /**
     * Reads the 4-byte length header as a big-endian int, then exactly that many body bytes; for
     * example, header 00 00 00 1C yields a 28-byte body.
     */
    private byte[] readFrame(BufferedInputStream input) {
        byte[] bytes = readBytes(input, 4);
        if (null == bytes)
            return null;
        int bodyLength = 0;
        try {
            // 解析数据
            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            DataInputStream dis = new DataInputStream(bais);
            bodyLength = dis.readInt();
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return readBytes(input, bodyLength);
    }

    /**
     * Listens on the same action that broadcastType and broadcastText send, so type 4 and type
     * 2000 events raised in handleFrame come back to transferReceiver.
     */
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.TRANSFER_BROADCAST");

        LocalBroadcastManager.getInstance(IFApplication.getInstance())
                .registerReceiver(transferReceiver, filter);
    }

    /**
     * Runs tasks one at a time, so a long file list delays any text queued behind it.
     */
    public void startSendLoop() {
        final BufferedOutputStream output = this.client.getOutput();
        Thread t = new Thread(new Runnable() {
            public void run() {
                // The loop exits once the client has a different output stream, so after a
                // reconnect only the loop started by onConnected keeps polling.
                while (isConnected() && output == client.getOutput()) {
                    DebugLog.debug("-------->StartSendTaskLoop");
                    SendTask task = pollTask();
                    if (null != task) {
                        DebugLog.debug("-------->doTask");
                        runTask(task);
                    } else {
                        try {
                            DebugLog.debug("-------->doWait");
                            // When idle, the queue is checked again after one second, so a new
                            // task can wait up to that long before it starts.
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        t.start();
    }

    /**
     * 请求发送剪切板
     */
    public void requestClipboardSync() {
        if (false == AppSettings.getInstance().isSyncPasteboard()) {
            return;
        }
        if (false == this.isConnected()) {
            return;
        }
        // Broadcasting 3000 makes transferReceiver call sendClipboard, which reads the clipboard
        // outside this caller's thread.
        this.broadcastType(3000);
    }

    /**
     * 开始连接
     */
    public void connect() {
        // 若已连接成功, 则直接返回
        if (true == this.isConnected())
            return;

        // 开启服务器 开始发现
        this.client.startServer();
        // Discovery runs even when no saved host exists, so peers can still be found.
        this.client.startDiscovery();

        // 连接到保存的第一个主机
        ArrayList<Host> hosts = AppSettings.getInstance().getSavedHosts();
        // Only the first saved host is tried; the type 2 broadcast moves the current host forward
        // in that list.
        if (hosts.size() > 0) {
            Host host = hosts.get(0);
            this.client.connectTo(host);
        }
    }

    /**
     * 断开当前连接
     */
    public synchronized void disconnect() {
        // Both progress states and both queues are reset, so a later connection starts clean.
        this.client.disconnect();
        this.sendState.reset();
        this.receiveState.reset();

        // 清空任务队列
        this.clearQueues();

        // Clean up temporary file if it exists
        if (this.tempFile != null && this.tempFile.exists()) {
            // A half-written album temp file would otherwise stay in the inbox, because only a
            // final chunk deletes it.
            boolean deleted = this.tempFile.delete();
            this.tempFile = null;
            DebugLog.debug("FileTransfer", "Temp file deleted on disconnect: " + deleted);
        }
    }

    public synchronized boolean isConnected() {
        return this.client.isConnected();
    }

    /**
     * 获取对端的名称
     * 
     * @return 返回对端名称
     */
    public synchronized String getPeerName() {
        return this.client.getConnectedHostName();
    }

    /**
     * 获取接收状态
     * 
     * @return TransferStats
     */
    public synchronized TransferStats getReceiveState() {
        return this.receiveState;
    }

    /**
     * 获取发送状态
     * 
     * @return TransferStats
     */
    public synchronized TransferStats getSendState() {
        return this.sendState;
    }

    /**
     * 发送心跳包
     */
    public void sendAck() {
        if (false == this.isConnected())
            return;

        // The heartbeat is written on the executor, so the onStale callback returns without
        // waiting for the socket write.
        executor.execute(new Runnable() {
            public void run() {
                // The link may drop between queuing the heartbeat and running it, so it is checked
                // again.
                if (false == isConnected())
                    return;

                HeartbeatPacket packet = new HeartbeatPacket();
                writeFrame(packet.getBytes());

            }
        });
    }

    public void sendClipboard() {
        if (false == this.isConnected()) {
            // Broadcast 7 is sent when offline and broadcast 8 when the clipboard is empty; unlike
            // file lists, clipboard text is never kept for later.
            this.broadcastType(7);
            return;
        }
        // Read from pasteboard
        String text = MediaUtils.readClipboardText();
        if (text == null || text.length() == 0) {
            this.broadcastType(8);
            return;
        }

        // pendingText is the last text received from the peer, stored by transferReceiver on type
        // 4.
        if (null != this.pendingText && true == this.pendingText.equals(text)) {
            // 若剪切板内容与对端发来的消息完全一致, 则不发送
            return;
        }

        // Send if text is different
        SendTask task = new SendTask();
        task.type = SendTask.TASK_TYPE_TEXT;
        task.payload = text;
        enqueueTask(task);
    }

    /**
     * 连接到当前主机
     */
    public void connectToSavedHost() {
        Host host = AppSettings.getInstance().getCurrentHost();
        if (null != host) {
            this.client.connectTo(host);
        }
    }

    /**
     * 连接到指定主机
     * 
     * @param hosts
     *            主机列表
     */
    public void connectToHosts(List<Host> hosts) {
        this.client.connectToHosts(hosts);
    }

    /**
     * 发送文本
     * 
     * @param text
     *            文本内容
     */
    public void sendText(String text) {

        // Text sent while offline is dropped after broadcast 7, not kept as pending.
        if (false == this.isConnected()) {
            this.broadcastType(7);
            return;
        }

        // If empty, return
        if (text == null || text.length() == 0) {
            return;
        }

        // Send text

        SendTask task = new SendTask();
        task.type = SendTask.TASK_TYPE_TEXT;
        task.payload = text;
        this.enqueueTask(task);
    }

    /**
     * 发送URI列表
     * 
     * @param list
     *            URI列表
     * @param keepDirectoryStructure
     *            是否保持目录结构
     */
    public void sendUris(List<Uri> list, boolean keepDirectoryStructure) {
        // Return now if no URIs
        if (list == null || list.isEmpty()) {
            return;
        }

        // Get list of file paths
        ArrayList<String> paths = new ArrayList<String>();
        for (Uri uri : list) {
            String s = uri.toString();
            if (s != null && s.length() > 0)
                paths.add(s);
        }

        // Start the file transfer
        this.sendFiles(paths, keepDirectoryStructure);
    }

    /**
     * The instance is built when the class loads, so IFApplication.getInstance() must already
     * return the application before the first getInstance call.
     */
    private TransferManager() {

        this.sendState.state = 0;
        // The send and receive states start with different state values, 0 and 1.
        this.receiveState.state = 1;
        this.registerReceiver();
    }

    /**
     * Offline tasks wait here until onConnected or the next enqueueTask moves them to readyTasks.
     */
    private synchronized void addPendingTask(SendTask task) {
        synchronized (queueLock) {
            this.pendingTasks.add(task);
        }
    }

    private void broadcastType(int type) {
        // Package intent
        Intent newint = new Intent("android.intent.action.TRANSFER_BROADCAST");
        newint.putExtra("type", type);

        // Send to main activity
        LocalBroadcastManager.getInstance(IFApplication.getInstance())
                .sendBroadcast(newint);
    }

    /**
     * 发送文件列表
     * 
     * @param paths
     *            文件路径列表
     * @param keepDirectoryStructure
     *            是否保持目录结构
     */
    public void sendFiles(List<String> paths, boolean keepDirectoryStructure) {
        // If empty, return
        if (paths == null || paths.size() == 0) {
            return;
        }

        // Get parent dir
        String firstPath = paths.get(0);
        // With keepDirectoryStructure, the parent of the first path becomes the base that every
        // name sent is made relative to.
        File firstFile = new File(firstPath);

        // Create file send task
        SendTask task = new SendTask();
        task.type = SendTask.TASK_TYPE_FILES;
        task.payload = paths;
        if (keepDirectoryStructure) {
            task.parentDir = firstFile.getParent();
        }

        // Check connected status
        if (false == this.isConnected()) {

            // The task is kept rather than dropped, unlike text; progress is not started until a
            // link exists.
            this.broadcastType(7);

            // 若当前未连接, 则将任务放到pending中
            this.addPendingTask(task);
            return;
        }

        // Create send state
        this.beginSend(paths.size());

        // Send files
        this.enqueueTask(task);
    }

    /**
     * Save file to phone album
     */
    private void saveToAlbum(final String filePath) {
        // Run on main thread
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(filePath);
                    MediaUtils.addToAlbum(file);

                    // Delete original file if setting is enabled
                    if (AppSettings.getInstance().isSaveToAlbum() && file.exists()) {
                        boolean deleted = file.delete();
                        if (deleted) {
                            DebugLog.debug("SaveToAlbum",
                                    "Original file deleted after album save (fallback): " + filePath);
                        } else {
                            DebugLog.debug("SaveToAlbum",
                                    "Failed to delete original file (fallback): " + filePath);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    DebugLog.error("SaveToAlbum",
                            "Error saving to album: " + ex.getMessage());
                }
            }
        });
    }

    // Socket Writer
    private void writeFrame(byte[] bytes) {
        if (null == bytes)
            return;
        if (false == this.isConnected())
            return;
        // The lock keeps each length prefix next to its own body when the heartbeat executor and
        // the send thread write at the same time.
        synchronized (this.writeLock) {
            try {

                // 发送数据
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);

                // The length is encoded separately as a 4-byte big-endian int; a 28-byte body is
                // preceded by 00 00 00 1C.
                dos.writeInt(bytes.length);
                byte[] bytesLength = baos.toByteArray();

            // 关闭流
            baos.close();
            dos.close();

                // write data to wire
                this.client.getOutput()
                        .write(bytesLength);
                this.client.getOutput()
                        .write(bytes);
                this.client.getOutput()
                        .flush();

                // update sending time
                this.client.touchSendTime();

                // if the packet is not a ACK packet, touch keep-alive time as well.
                if (bytes.length > 1 && bytes[1] != 0x06) { // 非心跳包
                    this.client.touchKeepAliveTime();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any write failure tears down the whole link, which also clears both queues.
                this.disconnect();
            }
        }
    }

    /**
     * 发送请求状态
     * 
     * @param objectCount
     *            对象数量(文件/文件夹)
     */
    public synchronized void beginSend(long objectCount) {
        // Only one send session is active at a time, and counts of zero or less are ignored.
        if (false == this.isConnected())
            return;
        if (0 >= objectCount)
            return;
        if (true == this.sendState.isActive())
            return;
        this.sendState.startTransfer(objectCount);

        this.broadcastType(11);
    }

    /**
     * 取消发送
     */
    public synchronized void cancelSend() {
        // Only the progress state is reset and broadcast; tasks already queued or running are left
        // alone.
        if (false == this.sendState.active)
            return;
        this.sendState.reset();

        this.broadcastType(11);
    }

    private void broadcastText(int type, String text) {
        // Package intent
        Intent newint = new Intent("android.intent.action.TRANSFER_BROADCAST");
        newint.putExtra("type", type);
        newint.putExtra("text", text);

        // Send to main activity
        LocalBroadcastManager.getInstance(IFApplication.getInstance())
                .sendBroadcast(newint);
    }

    /**
     * Both Vectors are changed only under queueLock, so moving tasks from pending to ready happens
     * as one step.
     */
    private Vector<SendTask> readyTasks = new Vector<SendTask>();
    private Vector<SendTask> pendingTasks = new Vector<SendTask>(); // 待发送的任务列表
    private final Object queueLock = new Object();
    private final Object writeLock = new Object();

    private synchronized void enqueueTask(SendTask task) {
        synchronized(queueLock) {
            // Older pending tasks go ahead of the new one, so tasks keep the order they were
            // requested in.
            this.readyTasks.addAll(this.pendingTasks);
            this.pendingTasks.clear();

            this.readyTasks.add(task);
        }
    }

    /**
     * A single thread, so heartbeats are written one after another.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    private TransferStats receiveState = new TransferStats();
    private TransferStats sendState = new TransferStats();
    /**
     * Compared against the local clipboard in sendClipboard and written to the clipboard on the
     * main thread.
     */
    private String pendingText = null;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared across chunk frames: a chunk at offset 0 starts a new file, and later chunks append
     * to whatever this refers to, so chunks must arrive in order and one file at a time.
     */
    private File tempFile = null; // Track temp file being written

    /**
     * payload is a String for text tasks and a List of path strings for file tasks; parentDir is
     * set only for file tasks that keep their directory structure.
     */
    private static class SendTask {
        private static final int TASK_TYPE_NONE = 0;
        private static final int TASK_TYPE_FILES = 2;
        private static final int TASK_TYPE_TEXT = 1;

        private int type = TASK_TYPE_NONE;
        private Object payload = null;
        private String parentDir = null;
    }

    private void handleFrame(byte[] data) {
        if (null == data)
            return;

        // 解析数据
        byte packetType = data[0];
        // Only module 1 frames are understood; any other module is reported with broadcast 1 and
        // dropped.
        if (packetType != 1) {
            // 未知数据, 通知界面
            this.broadcastType(1);
            return;
        }
        byte sub = data[1];
        // An unrecognised sub-type falls out of the switch and is ignored.
        switch (sub) {
            case 1: {
                TextPacket packet = new TextPacket();
                packet.fromBytes(data);
                this.broadcastText(4, packet.text);
            }
                break;
            case 2: {
                FileChunk fileChunk = new FileChunk();
                fileChunk.fromBytes(data);

                // album or not?
                boolean toAlbum = (FileUtils.getFileTypeCode(fileChunk.name) == FileUtils.TYPE_VIDEO)
                        || (FileUtils.getFileTypeCode(fileChunk.name) == FileUtils.TYPE_IMAGE);

                // Check setting for album saving
                boolean saveToAlbum = AppSettings.getInstance().isSaveToAlbum();

                try {
                    // Direct write to album if setting is enabled
                    if (saveToAlbum && toAlbum) {
                        // For first chunk, create temp file
                        if (fileChunk.offset == 0) {
                            try {
                                tempFile = new File(FileUtils.getInboxPath(), "temp_" + System.currentTimeMillis());
                                if (tempFile.exists()) {
                                    tempFile.delete();
                                }
                                tempFile.createNewFile();
                                DebugLog.debug("FileTransfer", "Created temp file for direct album save: " + fileChunk.name + " (" + fileChunk.totalSize + " bytes)");
                            } catch (Exception ex) {
                                DebugLog.error("FileTransfer", "Failed to create temp file for: " + fileChunk.name + " (" + fileChunk.totalSize + " bytes), using fallback method. Error: " + ex.getMessage());
                                // Fall back to regular save, will copy to album afterwards
                                tempFile = null;
                            }
                        }

                        // If tempFile is still available (creation succeeded), write chunk to it
                        if (tempFile != null) {
                            try {
                                FileOutputStream fos = new FileOutputStream(tempFile, true);
                                try {
                                    fos.write(fileChunk.data);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                            
                                // At the last chunk, copy to album and delete temp file
                                if ((fileChunk.offset + fileChunk.data.length) == fileChunk.totalSize) {
                                    String savedPath = MediaUtils.addToAlbum(fileChunk.name, tempFile);
                                    // Always delete temp file
                                    if (tempFile.exists()) {
                                        tempFile.delete();
                                    }
                                
                                    tempFile = null;
                                
                                    if (savedPath != null) {
                                        DebugLog.debug("FileTransfer", "File saved directly to album: " + fileChunk.name);
                                    } else {
                                        DebugLog.error("FileTransfer", "Failed to save file to album: " + fileChunk.name);
                                    }
                                }
                            } catch (Exception ex) {
                                DebugLog.error("FileTransfer", "Error processing file data: " + ex.getMessage());
                                // After a failed write the rest of this file still arrives, but
                                // with tempFile cleared its later chunks go to the inbox fallback
                                // under the sent name.
                                if (tempFile != null && tempFile.exists()) {
                                    tempFile.delete();
                                }
                                tempFile = null;
                            }
                        } else {
                            // If temp file creation failed, fall back to saving to app directory first
                            File file = resolveInSaveDirectory(FileUtils.getInboxPath(), fileChunk.name);
                            if (null == file) {
                                throw new IOException("Invalid file name: " + fileChunk.name);
                            }

                            // If starting from 0, delete any existing file
                            if (0 == fileChunk.offset) {
                                if (file.exists()) {
                                    file.delete();
                                }
                                file.createNewFile();
                            }

                            // Write the data chunk
                            FileOutputStream fos = new FileOutputStream(file, true);
                            try {
                                fos.write(fileChunk.data);
                                fos.flush();
                            } finally {
                                fos.close();
                            }

                            // If this is the last chunk, copy to album
                            if ((fileChunk.offset + fileChunk.data.length) == fileChunk.totalSize) {
                                // Copy to album (fallback method)
                                broadcastText(2000, file.getAbsolutePath());
                                DebugLog.debug("FileTransfer", "File saved to app directory (fallback), will copy to album: " + fileChunk.name);
                            }
                        }
                    } else {
                        // Regular behavior: save to app directory
                        File file = resolveInSaveDirectory(FileUtils.getInboxPath(), fileChunk.name);
                        if (null == file) {
                            throw new IOException("Invalid file name: " + fileChunk.name);
                        }

                        // If starting from 0, delete any existing file
                        if (0 == fileChunk.offset) {
                            if (file.exists()) {
                                file.delete();
                            }
                            // createNewFile needs the parent folder to exist; for nested names,
                            // the folder frame handled in case 3 creates it first.
                            file.createNewFile();
                        }

                        // Write the data chunk
                        FileOutputStream fos = new FileOutputStream(file, true);
                        try {
                            fos.write(fileChunk.data);
                            fos.flush();
                        } finally {
                            fos.close();
                        }

                        // Log saved file for debugging
                        if ((fileChunk.offset + fileChunk.data.length) == fileChunk.totalSize) {
                            DebugLog.debug("FileTransfer", "File saved to app directory: " + fileChunk.name);
                        }
                    }

                    // update transfer state
                    long totalWritten = this.receiveState.getTransferred();
                    totalWritten += fileChunk.data.length;
                    this.receiveState.updateTransferred(totalWritten);
                    this.receiveState.status = MediaUtils.getStatus(fileChunk.name);

                    // notify activity
                    this.broadcastType(10);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
                break;
            case 3: {
                // A folder frame carries a name relative to the inbox; it is checked the same way
                // as file names, and unsafe names are silently skipped.
                FolderPacket packet = new FolderPacket();
                packet.decode(data);

                String absoluteDir = FileUtils.getInboxPath();
                File parent = resolveInSaveDirectory(absoluteDir, packet.text);
                if (null != parent && false == parent.exists()) {
                    parent.mkdirs();
                }
            }
                break;
            case 4: {

                StatsPacket packet = new StatsPacket();
                packet.fromBytes(data);

                // These totals let later progress updates be shown against the whole session,
                // because the sender sends them before any chunk.
                this.receiveState.objectCount = packet.objectCount;
                this.receiveState.setTotalSize(packet.totalSize);

                this.broadcastType(11);
            }
                break;
            case 5: {
                // 断开传输
                this.receiveState.reset();
                this.broadcastType(5);
            }
                break;
        }
    }

    /**
     * Canonical paths resolve ".." and links before comparing. With base /data/inbox, the name
     * "../x" becomes /data/x and returns null. Adding the separator to the prefix stops
     * /data/inbox2/x from passing as inside /data/inbox. A name that resolves to the base itself
     * returns the base.
     */
    private static File resolveInSaveDirectory(String baseDir, String name) {
        try {
            File base = new File(baseDir);
            File target = new File(base, name);
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            if (targetPath.equals(basePath) || targetPath.startsWith(prefix))
                return target;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private byte[] readBytes(BufferedInputStream input, int length) {
        if (false == this.isConnected())
            return null;

        // 最大10MB
        if (length < 0 || length > 10485760)
            return null;

        // Receive time is refreshed before the blocking read, not after data arrives.
        this.client.touchReceiveTime();
        byte[] bytes = new byte[length];
        int offset = 0;
        do {
            int read;
            try {
                // length counts the bytes still missing and offset where they go, so partial reads
                // fill the buffer in order.
                read = input.read(bytes, offset, length);
            } catch (Exception e) {
                e.printStackTrace();
                // A read exception is handled like end of stream: the frame is abandoned and the
                // receive loop stops.
                read = 0;
            }
            if (read <= 0)
                return null;
            length -= read;
            offset += read;
        } while (length > 0);
        return bytes;
    }

    @SuppressWarnings("unchecked")
    private void runTask(SendTask task) {
        int type = task.type;
        if (type == SendTask.TASK_TYPE_TEXT) {
            TextPacket packet = new TextPacket();
            packet.text = (String) task.payload;
            this.writeFrame(packet.toBytes());
            // Broadcast 5 follows every text task and every file list.
            this.broadcastType(5);
        } else if (type == SendTask.TASK_TYPE_FILES) {
            // Runs on the send thread and blocks it until every file and the finish frame are
            // written.
            this.sendFileList((List<String>) task.payload, task.parentDir);
        }
    }

    /**
     * 发送单个文件或目录
     * 
     * @param path
     *            文件路径或content URI
     * @param parentDir
     *            父目录, 用于计算相对路径
     */
    private void sendPath(String path, String parentDir) {
        if (false == this.isConnected())
            return;
        if (null == path)
            return;

        try {
            boolean isContentUri = path.startsWith("content://");
            long offset = 0L;
            // Content URIs send only the provider's display name, never a relative path, so their
            // directory structure is not kept.
            if (isContentUri) {
                ItemInfo info = MediaUtils.getItemInfo(path);
                if (null == info)
                    return;
                InputStream is = MediaUtils.openInputStream(path);
                if (null == is)
                    return;
                long totalSize = info.size;
                if (totalSize < 0L) {
                    DebugLog.debug("====>fileSize is tool large **");
                    is.close();
                    return;
                }
                // An empty item still sends one empty chunk, so the receiver creates the file and
                // sees it as complete.
                if (totalSize == 0L) {
                    FileChunk chunk = new FileChunk();
                    chunk.name = info.name;
                    chunk.totalSize = 0L;
                    chunk.offset = 0L;
                    chunk.data = new byte[0];
                    this.writeFrame(chunk.toBytes());
                    is.close();
                    return;
                }
                // Each read becomes one chunk holding exactly the bytes read, so chunks are at
                // most 1 MiB.
                byte[] buffer = new byte[1048576];
                while (this.isConnected()) {
                    int read = is.read(buffer);
                    if (read < 0 || read > 1048576)
                        break;
                    FileChunk chunk = new FileChunk();
                    chunk.name = info.name;
                    chunk.totalSize = totalSize;
                    chunk.offset = offset;
                    byte[] chunkData = new byte[read];
                    System.arraycopy(buffer, 0, chunkData, 0, read);
                    chunk.data = chunkData;
                    this.writeFrame(chunk.toBytes());
                    long totalSent = this.sendState.getTransferred();
                    this.sendState.updateTransferred(totalSent + chunk.data.length);
                    this.sendState.status = MediaUtils.getStatus(chunk.name);
                    DebugLog.debug("fileName=" + chunk.name);
                    this.broadcastType(10);
                    offset += read;
                    // Sending stops at the declared size even if the stream has more, so offsets
                    // never pass totalSize.
                    if (offset >= totalSize)
                        break;
                }
                if (is != null) {
                    is.close();
                }
                return;
            }

            File file = new File(path);
            if (false == file.isDirectory()) {
                InputStream is = MediaUtils.openInputStream(path);
                if (null == is)
                    return;
                long length = file.length();
                if (length < 0L) {
                    DebugLog.debug("====>fileSize is tool large **");
                    is.close();
                    return;
                }
                if (length == 0L) {
                    FileChunk chunk = new FileChunk();
                    // Names are relative to parentDir, so the receiver rebuilds the same tree
                    // under its inbox.
                    chunk.name = MediaUtils.getRelativePath(path, parentDir);
                    chunk.totalSize = 0L;
                    chunk.offset = 0L;
                    chunk.data = new byte[0];
                    this.writeFrame(chunk.toBytes());
                    is.close();
                    return;
                }
                byte[] buffer = new byte[1048576];
                while (this.isConnected()) {
                    int read = is.read(buffer);
                    if (read < 0 || read > 1048576)
                        break;
                    FileChunk chunk = new FileChunk();
                    chunk.name = MediaUtils.getRelativePath(path, parentDir);
                    chunk.totalSize = length;
                    chunk.offset = offset;
                    byte[] chunkData = new byte[read];
                    System.arraycopy(buffer, 0, chunkData, 0, read);
                    chunk.data = chunkData;
                    this.writeFrame(chunk.toBytes());
                    long totalSent = this.sendState.getTransferred();
                    this.sendState.updateTransferred(chunk.data.length + totalSent);
                    this.sendState.status = MediaUtils.getStatus(chunk.name);
                    DebugLog.debug("fileName=" + chunk.name);
                    this.broadcastType(10);
                    offset += read;
                    if (offset >= length)
                        break;
                }
                if (is != null) {
                    is.close();
                }
                return;
            }

            // 目录: 先发送目录信息, 再逐个发送其中的文件
            FolderPacket dirPacket = new FolderPacket();
            dirPacket.text = MediaUtils.getRelativePath(path, parentDir);
            // The folder frame goes before the children, so the receiver has created the folder
            // before their chunks arrive.
            this.writeFrame(dirPacket.encode());
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    // Recursion keeps the original parentDir, so deep names stay relative to the
                    // top-level base.
                    this.sendPath(child.getAbsolutePath(), parentDir);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendFileList(List<String> paths, String parentDir) {
        // This starts a session only when sendFiles has not already started one, for example for
        // tasks that were pending while offline.
        this.beginSend(paths.size());

        // 统计对象数量与总大小
        File[] files = new File[paths.size()];
        long totalSize = 0L;
        long contentCount = 0L;
        try {
            int index = 0;
            for (String path : paths) {
                // Metadata lookups can be slow, so keep-alive time is refreshed for each path.
                this.client.touchKeepAliveTime();
                if (path.startsWith("content://")) {
                    ItemInfo info = MediaUtils.getItemInfo(path);
                    if (info != null && info.size >= 0L) {
                        contentCount += 1L;
                        totalSize += info.size;
                    }
                    continue;
                }
                files[index] = new File(path);
                index++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        StatsPacket stats = new StatsPacket();
        try {
            // Content items and plain paths in one list are counted together.
            if (contentCount > 0L) {
                stats.totalSize = totalSize;
                stats.objectCount = contentCount;
            }
            SizeRange range = new SizeRange();
            MediaUtils.calculateSize(files, range);
            stats.totalSize += range.size;
            stats.objectCount += range.count;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Totals are sent before any chunk, so the receiver's case 4 sets up its progress first.
        this.writeFrame(stats.toBytes());
        this.sendState.objectCount = stats.objectCount;
        this.sendState.setTotalSize(stats.totalSize);
        this.broadcastType(11);

        for (String path : paths) {
            this.sendPath(path, parentDir);
        }

        // The finish frame ends the receiver's session; the local send state is reset even if some
        // paths failed.
        this.writeFrame(new FinishPacket().toBytes());
        this.sendState.reset();
        this.broadcastType(5);
    }

    private final ConnectionManager client =
            new ConnectionManager(
                    new ConnectionManager.ConnectionListener() {

                        // Called when the link drops; queues and both progress states are cleared,
                        // just as in disconnect.
                        public void onDisconnected() {
                            clearQueues();
                            sendState.reset();
                            receiveState.reset();
                        }

                        public void onStale() {
                            // A stale link is probed with a heartbeat rather than dropped.
                            sendAck();
                        }

                        public void onConnected() {

                            // The host that just connected becomes the selected host in settings.
                            Host host = client.getCurrentHost();
                            if (host != null)
                                AppSettings.getInstance().selectHost(host);

                            sendState.reset();
                            receiveState.reset();
                            // 待发送的任务在连接后发出
                            synchronized (queueLock) {
                                // Tasks queued while offline are moved to the ready queue before
                                // the send loop starts, so they go out first.
                                readyTasks.addAll(pendingTasks);
                                pendingTasks.clear();
                            }
                            // Each connection gets new reader and sender threads; the older loops
                            // stop once the client's streams change.
                            startReceiveLoop();
                            startSendLoop();
                        }
                    }
            );

    private final BroadcastReceiver transferReceiver =
            new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    // Every broadcast on this action from this class carries the "type" extra, so
                    // the extras are present.
                    int type = intent.getExtras().getInt("type");

                    if (type == 4) {
                        try {
                            // Storing the text before setting the clipboard lets sendClipboard
                            // skip sending the same text back to the peer.
                            pendingText = intent.getStringExtra("text");
                            mainHandler.post(new Runnable() {
                                public void run() {
                                    try {
                                        ClipboardManager clipboard = (ClipboardManager)
                                                IFApplication.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setPrimaryClip(ClipData.newPlainText(
                                                "Label", pendingText));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else if (type == 2000) {
                        // Handle saving file to album
                        String filePath = intent.getStringExtra("text");
                        saveToAlbum(filePath);
                        // Log for debugging
                        DebugLog.debug("FileTransfer", "SaveToAlbum broadcast received for: "
                                + filePath);
                    } else if (type == 2) {
                        // A successful connection moves the current host forward in the saved list
                        // and saves it, so connect tries it first next time.
                        AppSettings.getInstance().promoteCurrentHost();
                        AppSettings.getInstance().saveSettings();
                    } else if (type == 3000) {
                        sendClipboard();
                    }
                }
            };
}
