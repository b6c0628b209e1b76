/*
 * A single process-wide ContentNode, created by initApp, ties together file storage, an ORMLite
 * DAO over a SQLite database, an event bus and a thread pool, all for content rows keyed by urid.
 * The constructor first sets up the storage directory and database path. It builds the schema when
 * the database file is absent, then obtains the DAO. afterInitialize then moves interrupted or
 * failed rows back to pending states and restarts their processors. Web views test whether a URL
 * is an access URL and read the urid from it. They then either get the stored file as a
 * WebResourceResponse, or get null while a RemoteFetcher downloads it in the background.
 */
package com.tortarix.mobile.content;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.tortarix.mobile.Application;
import com.tortarix.mobile.async.Processor;
import com.tortarix.mobile.content.db.Content;
import com.tortarix.mobile.content.db.ContentDBHelper;
import com.tortarix.mobile.content.processor.ContentPreparer;
import com.tortarix.mobile.content.processor.ContentProcessor;
import com.tortarix.mobile.content.processor.RemoteFetcher;
import com.tortarix.mobile.content.processor.UploadProcessor;
import com.tortarix.mobile.event.Event;
import com.tortarix.mobile.event.EventBus;
import com.tortarix.mobile.util.PackageHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ContentNode {
	/**
	 * Base URL used to build access URLs and, through its host, to recognise them; being static,
	 * setSite changes it for every instance at once.
	 */
	public static String site = "http://edge.content-node.example";

	static String TAG = "ContentNode";

	ContentStorage storage;
	ContentDBHelper dbHelper;
	EventBus eventBus;
	Processor asyncProcessor;
	Dao<Content, Integer> contentDao;
	PackageHelper packageHelper;

	/**
	 * Last reported download progress per urid; getDownloadPercents returns null for a urid that
	 * was never reported.
	 */
	Map<String, Integer> downloadPercents = new HashMap<String, Integer>();

	public static void setSite(String _site) {
		site = _site;
	}

	public static ContentNode app;

	/**
	 * Only the first call builds the node; later calls keep that instance and ignore their
	 * arguments. app is assigned before afterInitialize runs, so processors started there can
	 * already reach ContentNode.app.
	 */
	public static void initApp(Context context, EventBus eventBus,
			Processor asyncProcessor) {
		if (app == null) {
			app = new ContentNode(context, eventBus, asyncProcessor);
			app.afterInitialize();
		}
	}

	public static ContentNode app() {
		return app;
	}

	/**
	 * A string that does not parse as a URI yields false instead of an exception.
	 */
	public boolean isContentAccessURL(String url) {
		URI uri;
		try {
			uri = new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return false;
		}
		return isContentAccessURL(uri);
	}

	/**
	 * A URI matches when its path ends with "/access" and its host is either the fixed edge host
	 * or the host of the current site; scheme, port and query are not checked. E.g.
	 * ".../contents/ab12/access" matches, while ".../contents/ab12/access/" does not.
	 */
	public boolean isContentAccessURL(URI uri) {
		URI contentURI = URI.create(ContentNode.site);

		if (uri.getHost() != null
				&& uri.getHost().equals("edge.content-node.example")
				&& uri.getPath() != null && uri.getPath().endsWith("/access")) {
			return true;
		} else if (uri.getHost() != null
				&& uri.getHost().equals(contentURI.getHost())
				&& uri.getPath() != null && uri.getPath().endsWith("/access")) {
			return true;
		}

		return false;
	}

	public ContentDBHelper getDBHelper() {
		return this.dbHelper;
	}

	public EventBus getEventBus() {
		return this.eventBus;
	}

	public Processor getAsyncProcessor() {
		return this.asyncProcessor;
	}

	public PackageHelper getPackageHelper() {
		return packageHelper;
	}

	public ContentStorage getStorage() {
		return this.storage;
	}

	public ContentNode(Context context, EventBus eventBus,
			Processor asyncProcessor) {
		super();
		this.eventBus = eventBus;
		this.asyncProcessor = asyncProcessor;
		this.packageHelper = new PackageHelper(context);

		initializeContentStorage();

		File dbFile = new File(ContentDBHelper.DATABASE_PATH);

		// When the database file is missing, it is created here and onCreate builds the schema
		// directly, before the helper used for normal access is constructed.
		if (!dbFile.exists()) {
			SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(
					ContentDBHelper.DATABASE_PATH, null);
			ContentDBHelper orm = new ContentDBHelper(context);
			orm.onCreate(db);
			db.close();
		}

		this.dbHelper = new ContentDBHelper(context);
		// A failure here is only logged and leaves contentDao null.
		try {
			this.contentDao = this.dbHelper.getContentDao();
		} catch (java.sql.SQLException e) {
			e.printStackTrace();
		}

		Log.d(TAG, "ContentNode is initialized");

	}

	public void setDownloadPercents(String urid, Integer p) {
		this.downloadPercents.put(urid, p);
	}

	public Integer getDownloadPercents(String urid) {
		return this.downloadPercents.get(urid);
	}

	/**
	 * Order matters: the rollback turns stuck or failed rows into pending ones, so both start
	 * methods then pick them up; an SQLException in any step skips the steps after it.
	 */
	public void afterInitialize() {
		try {
			rollbackErrorContents();
			startDownloadPendingContents();
			startPendingContents();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The row is persisted before TortarixContentCreate is sent. dispatchMessage delivers on the
	 * calling thread, not through the message queue.
	 */
	public Content createByBase64File(final String fileContent,
			final String fileType) throws SQLException {
		Content content = Content.obtainContent(fileContent, fileType, storage);
		getDBHelper().getContentDao().create(content);

		final Message m = Message.obtain(eventBus,
				Event.TortarixContentCreate.intValue(), 0, 0, content);
		eventBus.dispatchMessage(m);

		return content;
	}

	/**
	 * Same flow as createByBase64File, but the data comes from a file path.
	 */
	public Content createByFile(final String filePath) throws SQLException {
		Content content = Content.obtainContent(filePath, storage);
		getDBHelper().getContentDao().create(content);

		final Message m = Message.obtain(eventBus,
				Event.TortarixContentCreate.intValue(), 0, 0, content);
		eventBus.dispatchMessage(m);

		return content;
	}

	/**
	 * Rows left in DownloadFailed or DownloadProcessing go back to DownloadPending, and rows in
	 * Failed or Processing go back to Pending; each row is saved on its own.
	 */
	public void rollbackErrorContents() throws SQLException {

		PreparedQuery<Content> downloadingQuery = getContentDao().queryBuilder()
				.where()
				.eq("status", Content.fromContentStatusToInt(Content.ContentStatus.DownloadFailed)).or()
				.eq("status", Content.fromContentStatusToInt(Content.ContentStatus.DownloadProcessing))
				.prepare();

		for (Content c : getContentDao().query(downloadingQuery)) {
			c.setStatus(Content.ContentStatus.DownloadPending);
			c.save();
		}

		downloadingQuery = getContentDao().queryBuilder().where()
				.eq("status", Content.fromContentStatusToInt(Content.ContentStatus.Failed))
				.or()
				.eq("status", Content.fromContentStatusToInt(Content.ContentStatus.Processing))
				.prepare();

		for (Content c : getContentDao().query(downloadingQuery)) {
			c.setStatus(Content.ContentStatus.Pending);
			c.save();
		}

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public WebResourceResponse loadToWeb(String urid) {

		Content c = null;
		WebResourceResponse response = null;

		try {
			c = load(urid);
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (c != null) {
			if (c.isDownloading()) {
			} else {
				ContentStorage.ContentFile cf = this.contentFileFromContent(c);
				InputStream is = cf.getDataStream();
				if (is != null) {
					response = new WebResourceResponse(
							MimeTypeMap.getSingleton().getMimeTypeFromExtension(
									MimeTypeMap.getFileExtensionFromUrl(cf.getFullPath())),
							"utf-8", is);
				}
			}
		}

		return response;
	}

	/**
	 * One UploadProcessor is started per Pending row, all sharing the async processor's thread
	 * pool.
	 */
	public void startPendingContents() throws SQLException {
		PreparedQuery<Content> pendingQuery = getContentDao().queryBuilder()
				.where()
				.eq("status", Content.fromContentStatusToInt(Content.ContentStatus.Pending))
				.prepare();

		for (Content c : getContentDao().query(pendingQuery)) {
			UploadProcessor up = new UploadProcessor(c, getAsyncProcessor()
					.getThreadPool(), getEventBus());
			up.start();
		}
	}

	/**
	 * One ContentPreparer is started per DownloadPending row.
	 */
	public void startDownloadPendingContents() throws SQLException {
		PreparedQuery<Content> pendingQuery = getContentDao().queryBuilder()
				.where()
				.eq("status",
						Content.fromContentStatusToInt(Content.ContentStatus.DownloadPending))
				.prepare();

		for (Content c : getContentDao().query(pendingQuery)) {
			ContentPreparer cp = new ContentPreparer(c, getAsyncProcessor()
					.getThreadPool(), getEventBus());
			cp.start();
		}
	}

	/**
	 * Returns the first row whose urid matches, or null when there is none; any further matches
	 * are ignored.
	 */
	public Content load(String urid) throws SQLException {
		PreparedQuery<Content> contentQuery = getContentDao().queryBuilder()
				.where().eq("urid", urid).prepare();

		List<Content> queryedContents = getContentDao().query(contentQuery);

		if (queryedContents.size() > 0) {
			return queryedContents.get(0);
		}

		return null;
	}

	/**
	 * On a local miss, the attributes are fetched synchronously on the calling thread and a
	 * ContentPreparer is started for them. The fetched object is returned at once while
	 * preparation runs in the background; fetch errors are logged and give null.
	 */
	public Content loadWithSyncFetch(String urid) throws SQLException {
		Content c = load(urid);

		if (c == null) {
			try {
				c = RemoteFetcher.fetchRemoteContentAttr(urid);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (c != null) {
				ContentPreparer cp = new ContentPreparer(c,
						getAsyncProcessor().getThreadPool(), getEventBus());
				cp.start();
			}
		}

		return c;
	}

	/**
	 * For an unknown urid, the URL is built from site in the same format as generateAccessURL; a
	 * known content builds its own.
	 */
	public String accessiableURL(String urid) throws SQLException {

		Content c = load(urid);
		if (c == null)
			return String.format("%s/content_node/contents/%s/access",
					ContentNode.site, urid);

		return c.accessiableURL();
	}

	public Dao<Content, Integer> getContentDao() {
		return contentDao;
	}

	public ContentStorage.ContentFile contentFileFromContent(Content content) {
		return this.storage.contentFileFromContent(content);
	}

	/**
	 * Must run before any database access because it decides DATABASE_PATH. The storage root and
	 * the database share the private "TortarixContent" directory.
	 */
	protected void initializeContentStorage() {

		File dir = Application.app.getDir("TortarixContent",
				Context.MODE_PRIVATE);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		ContentDBHelper.DATABASE_PATH = dir.getPath() + File.separator
				+ "db.sqlite3";

		storage = new ContentStorage(dir.getPath());
	}

	public WebResourceResponse prepareURL(String url) {
		return prepareURL(url, null);
	}

	/**
	 * Blocking variant: the remote attributes are fetched on the calling thread. The preparer runs
	 * on the Application's processor and event bus rather than this node's. Any SQL, JSON or IO
	 * failure gives null.
	 */
	public Content prepaeContentForURLSync(String url) {
		String urid = readURIDFromAccessURL(url);
		Content content = null;
		try {
			content = load(urid);
			if (content == null) {
				content = RemoteFetcher.fetchRemoteContentAttr(urid);
				ContentPreparer cp = new ContentPreparer(content, Application.app
						.getAsyncProcessor().getThreadPool(), Application.app
						.getEventBus());
				cp.start();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			content = null;
		} catch (JSONException e) {
			e.printStackTrace();
			content = null;
		} catch (IOException e) {
			e.printStackTrace();
			content = null;
		}
		return content;
	}

	/**
	 * Returns the content only when it is stored locally and not downloading, otherwise null. On a
	 * miss, an asynchronous RemoteFetcher is started that reports progress through callback, so
	 * the caller has to ask again later.
	 */
	public Content prepareContentForURL(String url, ContentProcessor.Callback callback) {
		String urid = readURIDFromAccessURL(url);

		Content content = null;

		try {
			content = load(urid);

			if (content == null) {
				RemoteFetcher rf = new RemoteFetcher(urid, getAsyncProcessor()
						.getThreadPool(), getEventBus());
				rf.setOnPercentCallback(callback);
				rf.start();
				content = null;
			} else if (content.isDownloading()) {
				content = null;
			}
		} catch (SQLException e) {
			e.printStackTrace();
			content = null;
		}
		return content;
	}

	/**
	 * Null means the content is not ready yet; a non-null result streams the stored file.
	 */
	public WebResourceResponse prepareURL(String url, ContentProcessor.Callback callback) {
		Content c = prepareContentForURL(url, callback);
		return c == null ? null : loadToWeb(c.getUrid());
	}

	/**
	 * Unlike contentFileFromContent, this also creates the parent directories and deletes any
	 * existing file at the path, so the caller writes into an empty file.
	 */
	public ContentStorage.ContentFile allocateContentFileFromContent(Content content) {
		return this.storage.allocateContentFileFromContent(content);
	}

	public String generateAccessURL(String urid) {
		return String.format("%s/content_node/contents/%s/access",
				ContentNode.site, urid);
	}

	/**
	 * E.g. ".../content_node/contents/ab12/access" gives "ab12". A trailing slash gives the same
	 * result, because split drops trailing empty strings.
	 */
	protected String readURIDFromAccessURL(String url) {
		// access URLs look like "<site>/content_node/contents/<urid>/access"
		String[] urlParts = url.split("/");
		return urlParts[urlParts.length - 2]; // the second last element
	}

	/**
	 * Deletes every content row; the stored files are not touched here.
	 */
	public void cleanContents() {
		try {
			getContentDao().delete(getContentDao().queryForAll());
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
}
