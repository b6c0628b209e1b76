/*
 * ORMLite entity for the contents table. obtainContent commits bytes or a file to ContentStorage
 * and wraps the resulting MD5 and path in a Pending content with a fresh urid. save inserts or
 * updates the row through ContentNode's DAO, and the processors move status through the
 * ContentStatus values.
 */
package com.tortarix.mobile.content.db;

import android.util.Base64;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tortarix.mobile.content.ContentNode;
import com.tortarix.mobile.content.ContentStorage;

import java.io.File;
import java.sql.SQLException;
import java.util.UUID;

/**
 * A stored content: its urid on the content node, the MD5 and the path of its file under the
 * storage root, and its upload/download status (stored as the enum's ordinal).
 */
@DatabaseTable(tableName = "contents")
public class Content {

	public enum ContentStatus {
		/**
		 * Stored by ordinal, so reordering these values or inserting new ones changes the meaning
		 * of rows already saved.
		 */
		Pending, Processing, Uploaded, Failed, DownloadPending, DownloadProcessing, Downloaded, DownloadFailed
	}

	/**
	 * Null until the first save, when the database assigns it; later createOrUpdate calls update
	 * the same row.
	 */
	@DatabaseField(generatedId = true)
	Integer id;
	@DatabaseField
	String urid;
	@DatabaseField
	String md5;
	@DatabaseField
	String path;
	@DatabaseField
	int status;

	/**
	 * No-argument constructor that ORMLite needs to fill rows read from the table.
	 */
	Content() {
	}

	public Content(String urid, String md5, String path, ContentStatus status) {
		this.urid = urid;
		this.md5 = md5;
		this.path = path;
		setStatus(status);
	}

	public static int fromContentStatusToInt(ContentStatus status) {
		return status.ordinal();
	}

	/**
	 * A content made here gets a new urid and waits for its upload.
	 */
	public static Content obtainContent(String base64, String type, ContentStorage storage) {
		// Decodes with Base64.DEFAULT; input that is not valid Base64 makes decode throw
		// IllegalArgumentException.
		ContentStorage.ContentFile cf = storage.commit(Base64.decode(base64, Base64.DEFAULT), type);
		return new Content(newUrid(), cf.getMd5(), cf.getPath(), ContentStatus.Pending);
	}

	public static Content obtainContent(String filePath, ContentStorage storage) {
		ContentStorage.ContentFile cf = storage.commit(new File(filePath));
		return new Content(newUrid(), cf.getMd5(), cf.getPath(), ContentStatus.Pending);
	}

	static String newUrid() {
		// Gives a 32-character hex string, which is the UUID with its four dashes removed.
		return UUID.randomUUID().toString().replaceAll("-", "");
	}

	public void setStatus(ContentStatus status) {
		this.status = fromContentStatusToInt(status);
	}

	public void save() throws SQLException {
		ContentNode.app().getContentDao().createOrUpdate(this);
	}

	public boolean isDownloading() {
		return status == fromContentStatusToInt(ContentStatus.DownloadPending)
				|| status == fromContentStatusToInt(ContentStatus.DownloadProcessing);
	}

	public String getUrid() {
		return urid;
	}

	public String getMd5() {
		return md5;
	}

	public String getPath() {
		return path;
	}

	public String accessiableURL() {
		return ContentNode.app().generateAccessURL(urid);
	}
}
