/*
 * Converts one text string to and from a byte array laid out as two leading bytes, both written as
 * 1, followed by the UTF-8 bytes of the text.
 */
package com.torvenex.mfiles.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

public final class TextPacket {
    public String text = null;

    /**
     * Returns null when text is null or writing fails. For example, "hi" gives four bytes: 1, 1,
     * then the two UTF-8 bytes of h and i.
     */
    public byte[] toBytes() {
        byte[] result = null;
        if (this.text != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(baos);
            try {
                output.write(1);
                output.write(1);
                output.write(this.text.getBytes("utf-8"));
                result = baos.toByteArray();
                baos.close();
                output.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Skips the first two bytes without checking them and decodes the remaining length minus two
     * as UTF-8 into text. Null input leaves text unchanged.
     */
    public void fromBytes(byte[] bytes) {
        if (bytes != null) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream input = new DataInputStream(bais);
                input.read();
                input.read();
                byte[] data = new byte[bytes.length - 2];
                input.read(data);
                bais.close();
                input.close();
                this.text = new String(data, "utf-8");
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }
}
