/*
 * Encodes and decodes the UDP host announcement that UdpDiscovery sends and parses, which carries
 * a listening port and a device name.
 */
package com.torvenex.mfiles.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// Layout: version byte, port as unsigned short, name length byte, UTF-8 name.
public final class DiscoveryPacket {
    public String name = null;
    public int port;

    /**
     * Returns null when name is null or writing fails. The length is written as one byte, so names
     * must stay within 255 UTF-8 bytes; a 6-byte name gives a 10-byte packet.
     */
    public byte[] toBytes() {
        if (this.name != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(baos);
            try {
                output.write(1);
                // writeShort keeps the low 16 bits, which are read back unsigned as 0 to 65535.
                output.writeShort(this.port);
                byte[] bytes = this.name.getBytes("utf-8");
                output.write(bytes.length);
                output.write(bytes);
                return baos.toByteArray();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    baos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void fromBytes(byte[] data) {
        if (data != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            DataInputStream input = new DataInputStream(bais);
            try {
                // The version byte is skipped without checking.
                input.read();
                this.port = input.readUnsignedShort();
                // On a short array, read returns -1 and the array allocation throws; the exception
                // is printed, fields read before it keep their new values, and the rest stay
                // unchanged.
                int nameLen = input.read();
                byte[] buf = new byte[nameLen];
                input.read(buf);
                this.name = new String(buf, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    bais.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    input.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
