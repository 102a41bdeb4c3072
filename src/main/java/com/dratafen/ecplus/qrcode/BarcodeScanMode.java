package com.dratafen.ecplus.qrcode;

/**
 * 条码扫描模式.
 */
public enum BarcodeScanMode {
	/** 二维码模式. */
	QRCode,
	/** 一维码（条码）模式. */
	Barcode
}
