/*
 * Returns a fresh heartbeat message array on each call.
 */
package com.torvenex.mfiles.core;

/**
 * 心跳包: 1字节模块类型1 1字节心跳类型6
 * 
 */
public class HeartbeatPacket {

	public byte[] getBytes() {
		byte[] bytes = { 1, 6 };

		return bytes;
	}

}
