/*
 * Computes MD5 digests either by streaming a file through 8 KB reads or over a whole byte array at
 * once, and both paths share one encoder that turns each digest byte into two lower-case hex
 * characters.
 */
package com.tortarix.mobile.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Lower-case hex MD5 of a file or a byte array; null when the file cannot be read.
 */
public class MD5Helper {

	public static String md5ForFile(File f) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(f);
			byte[] buf = new byte[8192];
			int len;
			// read returns -1 at end of stream, which ends the loop; only the len bytes actually
			// read are fed to the digest.
			while ((len = is.read(buf)) > 0) {
				digest.update(buf, 0, len);
			}
			is.close();
			return toHex(digest.digest());
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	public static String md5ForBytes(byte[] bytes) {
		try {
			return toHex(MessageDigest.getInstance("MD5").digest(bytes));
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
	}

	private static String toHex(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// b & 0xff maps the signed byte to 0..255 so %02x always gives two digits, e.g. byte
			// -1 gives ff and byte 10 gives 0a.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
