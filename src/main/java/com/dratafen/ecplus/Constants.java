/*
 * Holds shared constants, such as the block size for downloading update packages.
 */
package com.dratafen.ecplus;

/**
 * 全局常量.
 */
public final class Constants {
	/** 更新包分段下载时每段的字节数 */
	public static final int DOWNLOAD_BLOCK = 4096;

	private Constants() {
	}
}
