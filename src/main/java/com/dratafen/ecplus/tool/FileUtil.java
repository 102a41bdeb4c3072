/*
 * Writes UTF-8 text files under the external storage root; saveContent joins
 * getSdCardRootDirectory with a relative path, so the path must start with a slash.
 */
package com.dratafen.ecplus.tool;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 文件工具.
 */
public final class FileUtil {
	private FileUtil() {
	}

	/** 返回存储位置的根目录路径; InternalSd为外部存储(SD卡)根目录 */
	public static String getSdCardRootDirectory(Context context, FileStorageType storageType) {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * 把内容以UTF-8写入存储根目录下的path文件, 必要时创建上级目录.
	 *
	 * @param path 以'/'开头的相对路径, 如"/ecplus/log/error.log"
	 * @param append true: 追加到文件末尾; false: 替换原内容
	 */
	public static void saveContent(Context context, String content, String path, FileStorageType storageType, boolean append)
			throws IOException {
		File file = new File(getSdCardRootDirectory(context, storageType) + path);
		File dir = file.getParentFile();
		// Creates missing parent directories first; if that fails, an IOException is thrown before
		// the file is opened.
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("无法创建目录: " + dir);
		}
		Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8");
		try {
			writer.write(content);
		} finally {
			// Closed in finally so the file handle is released even if write throws; closing also
			// flushes the encoder's buffer.
			writer.close();
		}
	}
}
