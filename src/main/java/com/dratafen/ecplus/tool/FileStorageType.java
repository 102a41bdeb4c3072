package com.dratafen.ecplus.tool;

/**
 * 文件存储位置.
 */
public enum FileStorageType {
	/** 设备自带的外部存储(SD卡) */
	InternalSd
}
