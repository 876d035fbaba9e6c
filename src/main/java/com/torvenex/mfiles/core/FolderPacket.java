/*
 * Encodes a folder's relative path as main type 1, sub-type 3, then its UTF-8 bytes; decode reads
 * the same layout back into text.
 */
package com.torvenex.mfiles.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

// 文件夹消息定义
// 打包和解包
public final class FolderPacket {
	public String text = null; // 文件夹的相对路径
	
	// 打包
	public byte[] encode() {
		// Without text there is nothing to send, so null is returned. Null also comes back when
		// writing fails.
		if (text!=null) {
			byte[] data = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			try {
				// 主类型
				dos.write(1);
				// 子类型
				dos.write(3);
				// There is no length prefix: the path runs to the end of the array, so "docs"
				// encodes as 6 bytes.
				dos.write(text.getBytes("utf-8"));
				
				data = baos.toByteArray();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					baos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					dos.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			return data;
		}
		return null;
	}
	
	// 解包
	public void decode(byte[] data) {
		if (data!=null) {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			DataInputStream dis = new DataInputStream(bais);
			try {
				dis.read(); // 跳过主类型
				dis.read(); // 跳过子类型
				// Everything after the two type bytes is the path. The type bytes are not
				// compared, and an array shorter than two bytes throws, which is caught and leaves
				// text unchanged.
				byte[] buff = new byte[data.length-2]; // 跳过前面2个字节
				dis.read(buff);
				
				text = new String(buff, "utf-8");
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				try {
					bais.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				try {
					dis.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
