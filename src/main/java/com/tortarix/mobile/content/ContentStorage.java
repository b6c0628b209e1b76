/*
 * Stores content files under one root directory, in two directory levels named by the first two
 * characters of the content's MD5. Each file gets a random UUID-based name, so identical content
 * can be stored more than once. Each commit hashes the data, builds "/a/b/<uuid>.<suffix>", clears
 * the target with preparePath and writes the bytes. It returns a ContentFile of md5, relative path
 * and root, or null on an I/O failure. ContentFile turns these fields back into a full path, a
 * stream or a Base64 string.
 */
package com.tortarix.mobile.content;

import android.util.Base64;

import com.tortarix.mobile.content.db.Content;
import com.tortarix.mobile.util.MD5Helper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

public class ContentStorage {

	/**
	 * Relative paths already begin with "/", so full paths read like "root//a/b/name", which the
	 * file system accepts.
	 */
	String rootPath;

	public class ContentFile {
		String md5;
		String path;
		String rootPath;

		public ContentFile(String md5, String path, String rootPath) {
			super();
			this.md5 = md5;
			this.path = path;
			this.rootPath = rootPath;
		}

		public String getFullPath() {
			return String.format("%s/%s", rootPath, path);
		}

		public String getMd5() {
			return md5;
		}

		public String getPath() {
			return path;
		}

		public String getRootPath() {
			return rootPath;
		}

		/**
		 * Reads the whole file into memory; gives null when reading fails.
		 */
		public String getBase64String() {
			String s;
			try {
				s = Base64.encodeToString(
						FileUtils.readFileToByteArray(new File(getFullPath())),
						Base64.DEFAULT);
			} catch (IOException e) {
				e.printStackTrace();
				s = null;
			}
			return s;
		}

		/**
		 * The caller must close the stream; null when the file does not exist.
		 */
		public InputStream getDataStream() {
			FileInputStream is;
			try {
				is = new FileInputStream(getFullPath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				is = null;
			}
			return is;
		}

		/**
		 * Opening truncates any existing file; null when it cannot be opened.
		 */
		public FileOutputStream getOutputStream() {
			FileOutputStream os;
			try {
				os = new FileOutputStream(getFullPath());
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				os = null;
			}
			return os;
		}
	}

	public ContentStorage(String rootPath) {
		super();
		this.rootPath = rootPath;
	}

	/**
	 * The file is only committed when its absolute path contains a dot that is not the last
	 * character. The stored name appends the whole original name, so "/tmp/x.png" becomes
	 * "<uuid>.x.png", while "/tmp/x." gives null.
	 */
	public ContentFile commit(File f) {

		String md5 = MD5Helper.md5ForFile(f);
		char prefix0 = md5.charAt(0);
		char prefix1 = md5.charAt(1);

		ContentFile file;

		String extention = null;
		String filename = f.getAbsolutePath();

		if (filename != null && filename.length() > 0) {
			int dot = filename.lastIndexOf('.');
			if (dot > -1 && dot < (filename.length() - 1)) {
				extention = filename.substring(dot + 1);
			}
		}

		String simpleFileName = f.getName();
		String randomFileName;

		if (extention == null)
			file = null;
		else {
			randomFileName = UUID.randomUUID().toString().replaceAll("-", "");
			randomFileName = String.format("%s.%s", randomFileName, simpleFileName);

			String generatedPath = String.format("/%c/%c/%s",
					prefix0, prefix1, randomFileName);

			file = commit(md5, generatedPath, f);
		}
		return file;
	}

	/**
	 * fileType becomes the suffix: the UUID without dashes is 32 characters, so "png" yields "<32
	 * chars>.png" under the two MD5-named directories.
	 */
	public ContentFile commit(byte[] fileContent, String fileType) {

		String md5 = MD5Helper.md5ForBytes(fileContent);
		char prefix0 = md5.charAt(0);
		char prefix1 = md5.charAt(1);

		String randomFileName = UUID.randomUUID().toString().replaceAll("-", "");
		randomFileName = String.format("%s.%s", randomFileName, fileType);

		String generatedPath = String.format("/%c/%c/%s",
				prefix0, prefix1, randomFileName);

		return commit(md5, generatedPath, fileContent);
	}

	public ContentFile contentFileFromContent(Content content) {
		return new ContentFile(content.getMd5(), content.getPath(), rootPath);
	}

	public ContentFile allocateContentFileFromContent(Content content) {
		ContentFile cf = contentFileFromContent(content);
		preparePath(cf);
		return cf;
	}

	public void preparePath(ContentFile cf) {
		preparePath(cf.getFullPath());
	}

	/**
	 * Creates any missing parent directories and removes an existing file, so the write that
	 * follows starts from nothing.
	 */
	private void preparePath(String fullPath) {
		File file = new File(fullPath);

		File dirPath = file.getParentFile();

		if (!dirPath.exists()) {
			dirPath.mkdirs();
		}

		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * path is relative to rootPath; the file is overwritten in one write, and any failure gives
	 * null.
	 */
	public ContentFile commit(String md5, String path, byte[] fileContent) {

		String fullPath = String.format("%s/%s", rootPath, path);

		preparePath(fullPath);

		File file = new File(fullPath);

		ContentFile result;

		try (FileOutputStream fos = new FileOutputStream(file, false)) {
			fos.write(fileContent);
			fos.flush();

			result = new ContentFile(md5, path, rootPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	/**
	 * Copies in 1024-byte chunks until read returns no more bytes; a source that cannot be opened
	 * gives null.
	 */
	public ContentFile commit(String md5, String path, File f) {
		String fullPath = String.format("%s/%s", rootPath, path);

		preparePath(fullPath);

		File file = new File(fullPath);

		ContentFile result;

		try (FileInputStream fis = new FileInputStream(f);
				FileOutputStream fos = new FileOutputStream(file, false)) {

			byte[] buf = new byte[1024];
			int len;

			while ((len = fis.read(buf)) > 0) {
				fos.write(buf, 0, len);
			}

			fos.flush();

			result = new ContentFile(md5, path, rootPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = null;
		} catch (IOException e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}
}
