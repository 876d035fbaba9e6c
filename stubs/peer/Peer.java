package peer;

import com.torvenex.mfiles.core.FileChunk;
import com.torvenex.mfiles.core.FinishPacket;
import com.torvenex.mfiles.core.FolderPacket;
import com.torvenex.mfiles.core.HeartbeatPacket;
import com.torvenex.mfiles.core.StatsPacket;
import com.torvenex.mfiles.core.TextPacket;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the peer: the other device or desktop program that the app connects to. It speaks
 * the app's frame protocol with the app's own packet classes: a 4-byte length, then [1, sub-type,
 * ...], sub-types 1 text, 2 file chunk, 3 folder, 4 stats, 5 end, 6 ack. It accepts one link on
 * its port, acks every 2 s, saves the files and folders it receives under its folder, prints the
 * text it receives, and sends back text or files.
 *
 * Run: Peer PORT FOLDER, then type "text WORDS" or "file PATH" lines.
 */
public class Peer {
    private final File saveDir;
    private ServerSocket server;
    private Socket socket;
    private DataOutputStream output;
    /** Texts received, in order. */
    public final List<String> texts = Collections.synchronizedList(new ArrayList<>());
    /** End frames received: one for each finished transfer. */
    public volatile int transfersDone;

    public Peer(File saveDir) {
        this.saveDir = saveDir;
    }

    public static void main(String[] args) throws Exception {
        Peer peer = new Peer(new File(args[1]));
        peer.listen(Integer.parseInt(args[0]));
        System.out.println("listening on " + args[0]);
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, "utf-8"));
        String line;
        while ((line = reader.readLine()) != null) {
            if (!peer.isConnected()) {
                System.out.println("not connected");
            } else if (line.startsWith("text ")) {
                peer.sendText(line.substring(5));
            } else if (line.startsWith("file ")) {
                peer.sendFile(new File(line.substring(5)));
            }
        }
        peer.close();
    }

    public void listen(int port) throws IOException {
        server = new ServerSocket(port);
        new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    socket = server.accept();
                    output = new DataOutputStream(socket.getOutputStream());
                    System.out.println("connected: " + socket.getRemoteSocketAddress());
                    new Thread(this::keepAlive, "peer-ack").start();
                    DataInputStream input = new DataInputStream(socket.getInputStream());
                    while (true) {
                        byte[] frame = new byte[input.readInt()];
                        input.readFully(frame);
                        handle(frame);
                    }
                } catch (IOException e) {
                    System.out.println("link closed");
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, "peer-read").start();
    }

    public boolean isConnected() {
        return output != null && !socket.isClosed();
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        server.close();
    }

    private void keepAlive() {
        Socket link = socket;
        try {
            while (!link.isClosed()) {
                write(new HeartbeatPacket().getBytes());
                Thread.sleep(2000);
            }
        } catch (Exception e) {
            System.out.println("keep-alive stopped");
        }
    }

    /** Sends one frame: its length, then its bytes. */
    public synchronized void write(byte[] frame) throws IOException {
        output.writeInt(frame.length);
        output.write(frame);
        output.flush();
    }

    private void handle(byte[] frame) throws IOException {
        switch (frame[1]) {
            case 1: {
                TextPacket packet = new TextPacket();
                packet.fromBytes(frame);
                texts.add(packet.text);
                System.out.println("text: " + packet.text);
                break;
            }
            case 2: {
                FileChunk chunk = new FileChunk();
                chunk.fromBytes(frame);
                File file = inside(chunk.name);
                try (FileOutputStream out = new FileOutputStream(file, chunk.offset != 0)) {
                    out.write(chunk.data);
                }
                if (chunk.offset + chunk.data.length == chunk.totalSize) {
                    System.out.println("file: " + file);
                }
                break;
            }
            case 3: {
                FolderPacket packet = new FolderPacket();
                packet.decode(frame);
                inside(packet.text).mkdirs();
                break;
            }
            case 4: {
                StatsPacket stats = new StatsPacket();
                stats.fromBytes(frame);
                System.out.println("incoming: " + stats.objectCount + " items, " + stats.totalSize + " bytes");
                break;
            }
            case 5:
                transfersDone++;
                System.out.println("transfer done");
                break;
            default:
                break;
        }
    }

    private File inside(String name) throws IOException {
        File file = new File(saveDir, name);
        if (!file.getCanonicalPath().startsWith(saveDir.getCanonicalPath() + File.separator)) {
            throw new IOException("name leaves the folder: " + name);
        }
        return file;
    }

    public void sendText(String text) throws IOException {
        TextPacket packet = new TextPacket();
        packet.text = text;
        write(packet.toBytes());
    }

    /**
     * Sends a file or a folder with all it holds: stats, folders, chunks of at most 1 MiB, end.
     */
    public void sendFile(File file) throws IOException {
        long[] totals = new long[2];
        count(file, totals);
        StatsPacket stats = new StatsPacket();
        stats.objectCount = totals[0];
        stats.totalSize = totals[1];
        write(stats.toBytes());
        sendPath(file, file.getParentFile());
        write(new FinishPacket().toBytes());
    }

    /** Adds the items (files and folders) to totals[0] and their bytes to totals[1]. */
    private static void count(File file, long[] totals) {
        totals[0]++;
        File[] children = file.listFiles();
        if (children == null) {
            totals[1] += file.length();
            return;
        }
        for (File child : children) {
            count(child, totals);
        }
    }

    private void sendPath(File file, File parent) throws IOException {
        String name = parent.toPath().relativize(file.toPath()).toString();
        if (file.isDirectory()) {
            FolderPacket folder = new FolderPacket();
            folder.text = name;
            write(folder.encode());
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    sendPath(child, parent);
                }
            }
            return;
        }
        long offset = 0;
        byte[] buffer = new byte[1024 * 1024];
        try (InputStream in = new FileInputStream(file)) {
            do {
                int read = Math.max(0, in.read(buffer));
                FileChunk chunk = new FileChunk();
                chunk.name = name;
                chunk.totalSize = file.length();
                chunk.offset = offset;
                chunk.data = Arrays.copyOf(buffer, read);
                write(chunk.toBytes());
                offset += read;
            } while (offset < file.length());
        }
    }
}
