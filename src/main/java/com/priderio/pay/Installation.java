/*
 * Gives a per-install id. The first call writes a random UUID to the INSTALLATION file in the
 * app's files directory, and each call returns that file's contents, so the id stays the same
 * while the file exists. I/O failures are rethrown as RuntimeException.
 */
package com.priderio.pay;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.UUID;

public class Installation {
	private static final String INSTALLATION = "INSTALLATION";

	public synchronized static String Get_id(Context context) {
		File installation = new File(context.getFilesDir(), INSTALLATION);
		try {
			if (!installation.exists()) {
				try (FileOutputStream out = new FileOutputStream(installation)) {
					out.write(UUID.randomUUID().toString().getBytes());
				}
			}
			try (RandomAccessFile f = new RandomAccessFile(installation, "r")) {
				byte[] bytes = new byte[(int) f.length()];
				f.readFully(bytes);
				return new String(bytes);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
