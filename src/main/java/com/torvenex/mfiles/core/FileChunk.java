/*
 * Packs one slice of a file into a frame body and reads it back. The layout is module byte 1, type
 * byte 2, a big-endian short name length, the UTF-8 name, an 8-byte total size, an 8-byte offset,
 * then the data to the end of the array. For example, name "a.txt" (5 bytes) with 3 data bytes
 * gives 1+1+2+5+8+8+3 = 28 bytes.
 */
package com.torvenex.mfiles.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * 文件数据块 数据格式说明: 1字节模块类型1 1字节块类型: 本协议定义为2 2字节: 文件名长度 文件名 8字节: 总大小 8字节: 偏移量 整块数据
 * 
 */
public final class FileChunk {
	// initialize--------------------------------------------------------------------------------
	public FileChunk() {
	}

	// encoding/decoding-------------------------------------------------------------------------
	// Sender side
	public byte[] toBytes() {
		// Without both a name and data there is nothing to encode, and writeFrame drops a null
		// result, so no frame is sent.
		if (null == name || null == data)
			return null;

		ByteArrayOutputStream optStream = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(optStream);
		try {
			os.write(1);
			os.write(2);

			byte[] bytesName = name.getBytes("utf-8");
			int nameLen = bytesName.length;

			// write file name
			os.writeShort((short) nameLen);
			os.write(bytesName);

			// write total size
			os.writeLong(this.totalSize);

			// write offset
			os.writeLong(this.offset);

			// write rest data
			os.write(this.data);

			return optStream.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				optStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				os.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	

	// Receiver side
	public void fromBytes(byte[] bytes) {
		if (null == bytes)
			return;

		ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
		DataInputStream is = new DataInputStream(inputStream);
		try {
			// read header
			is.read();
			is.read();

			// read file name
			int nameLength = is.readShort();
			byte[] bytesName = new byte[nameLength];
			is.read(bytesName);
			this.name = new String(bytesName, "utf-8");

			// total size
			this.totalSize = is.readLong();

			// offset
			this.offset = is.readLong();

			// rest
			this.data = new byte[bytes.length - 1 - 1 - 2 - nameLength - 8 - 8];
			// The data length is not stored; it is everything left after the 20 fixed bytes and
			// the name. In the 28-byte example, 28 - 20 - 5 = 3.
			is.read(this.data);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	

	// public
	// fields------------------------------------------------------------------------------
	public String name = null;
	/**
	 * Byte position of this slice within the whole file; 0 marks the first chunk.
	 */
	public long offset = 0L;
	/**
	 * Length of the whole file, repeated in every chunk so the receiver can spot the last one.
	 */
	public long totalSize = 0L;
	public byte[] data = null;
}
