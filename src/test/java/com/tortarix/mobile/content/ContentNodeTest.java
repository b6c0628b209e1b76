/*
 * Checks the content node in five areas. Files created on the device are stored under their MD5
 * and uploaded. Unknown ids are fetched from the harness server, attributes first and data second.
 * Page requests for content are served from the local copy, and LoadEXIF reads tags from a stored
 * JPEG. Failed or interrupted transfers resume after a restart. Every test starts the server and
 * app, waits for ContentNode.app() to exist, and follows progress by polling each row's status
 * column through is().
 */
package com.tortarix.mobile.content;

import static com.tortarix.mobile.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.webkit.WebResourceResponse;

import com.tortarix.mobile.Application;
import com.tortarix.mobile.TortarixIceWebViewClient;
import com.tortarix.mobile.content.db.Content;
import com.tortarix.mobile.content.db.Content.ContentStatus;

import java.io.File;
import java.math.BigInteger;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CordovaWebView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentNodeTest {
	static final String NOTE = "Hello from the content node.\n"; // stubs/data/contents/demo-note
	// a JPEG holding only an EXIF block with Make = "Tortx"
	static final String JPEG = "FFD8FFE10028457869660000" + "4D4D002A000000080001010F0002000000060000001A00000000"
			+ "546F72747800FFD9";

	@Before
	public void start() {
		server();
		launch();
		idleUntil(() -> ContentNode.app() != null, 10000);
	}

	/**
	 * Compares the raw status column with the integer that Content maps s to. A database error
	 * counts as not yet, so callers keep polling.
	 */
	static boolean is(String urid, ContentStatus s) {
		try {
			return ContentNode.app().getContentDao().queryRawValue("select status from contents where urid = ?",
					urid) == Content.fromContentStatusToInt(s);
		} catch (SQLException e) {
			return false;
		}
	}

	static String md5(byte[] b) throws Exception {
		// Signum 1 treats the digest as a positive number, and %032x restores leading zeros. A
		// digest starting with byte 0x0a therefore still yields 32 hex digits beginning "0a".
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b)));
	}

	static Content createFile(String name, byte[] bytes) throws Exception {
		// Writes into the app cache directory so createByFile receives an ordinary local path.
		File f = new File(Application.app.getCacheDir(), name);
		Files.write(f.toPath(), bytes);
		return ContentNode.app().createByFile(f.getPath());
	}

	static String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), "utf-8");
	}

	static String exif(CordovaWebView wv, String args) {
		// processResultAction replies through a callback. The helper waits for it and returns the
		// raw JavaScript, whether it reports success or failure.
		String id = exec(wv, "PagePlugin", "processResultAction", "[{\"action\":\"LoadEXIF\",\"args\":" + args + "}]");
		idleUntil(() -> callbackFor(wv, id) != null, 10000);
		return callbackFor(wv, id);
	}

	@Test
	public void createdFileIsStoredUnderItsMd5AndUploadedByTheCreateSlot() throws Exception {
		byte[] take = "ID3 a recorded take".getBytes("utf-8");
		Content c = createFile("take.mp3", take);
		String md5 = md5(take);
		assertEquals(md5, c.getMd5());
		// Stored paths shard by the first two hex digits of the MD5. They end in a 32-digit hex
		// name followed by the original file name, here .take.mp3.
		assertTrue(c.getPath(), c.getPath().matches("/" + md5.charAt(0) + "/" + md5.charAt(1) + "/[0-9a-f]{32}\\.take\\.mp3"));
		assertEquals("ID3 a recorded take", read(ContentNode.app().contentFileFromContent(c).getFullPath()));

		// The upload runs on its own. Once the row is Uploaded, the server must hold the bytes as
		// data and an attributes.json mentioning the MD5.
		idleUntil(() -> is(c.getUrid(), ContentStatus.Uploaded), 10000);
		File dir = new File(server().getDataDir(), "contents/" + c.getUrid());
		assertEquals("ID3 a recorded take", read(new File(dir, "data").getPath()));
		assertTrue(read(new File(dir, "attributes.json").getPath()).contains(md5));
	}

	@Test
	public void loadExifAnswersTheTagsOfAStoredJpegAndErrorsOtherwise() throws Exception {
		// The first byte has its top bit set, so BigInteger prepends a zero sign byte, which
		// copyOfRange removes.
		byte[] signed = new BigInteger(JPEG, 16).toByteArray();
		byte[] jpeg = Arrays.copyOfRange(signed, 1, signed.length);
		// Content made from Base64 takes the given extension, so its path ends in .jpg.
		Content c = ContentNode.app().createByBase64File(Base64.encodeToString(jpeg, Base64.DEFAULT), "jpg");
		assertTrue(c.getPath().matches("/" + c.getMd5().substring(0, 1) + "/" + c.getMd5().charAt(1) + "/[0-9a-f]{32}\\.jpg"));
		CordovaWebView wv = topStageActivity().getWebView();

		String ok = exif(wv, "{\"urid\":\"" + c.getUrid() + "\"}");
		assertTrue(ok, ok.contains("', true,") && ok.contains("\"Make\":\"Tortx\""));

		// A pending row has no file yet. With no urid, an unknown urid, or this row, LoadEXIF must
		// answer with the failure flag.
		new Content("coming", "00", "/0/0/coming.jpg", ContentStatus.DownloadPending).save();
		for (String args : new String[] { "{}", "{\"urid\":\"nope\"}", "{\"urid\":\"coming\"}" }) {
			String js = exif(wv, args);
			assertTrue(args + " -> " + js, js.contains("', false,"));
		}
	}

	@Test
	public void unknownUridIsFetchedAttributesFirstThenFile() throws Exception {
		// The synchronous fetch returns once the attributes arrive, so the row already has its MD5
		// while the file is still downloading. An id the server lacks gives null.
		Content c = ContentNode.app().loadWithSyncFetch("demo-note");
		assertTrue(c.isDownloading());
		assertEquals("be29639bac261f5012f62333f618a270", c.getMd5());
		assertNull(ContentNode.app().loadWithSyncFetch("no-such-content"));

		idleUntil(() -> is("demo-note", ContentStatus.Downloaded), 10000);
		assertEquals(NOTE, read(ContentNode.app().contentFileFromContent(c).getFullPath()));
	}

	@Test
	public void pageRequestsForContentAreAnsweredFromTheLocalFile() throws Exception {
		CordovaWebView wv = topStageActivity().getWebView();
		TortarixIceWebViewClient client = (TortarixIceWebViewClient) shadowOf(wv).getWebViewClient();
		String access = ContentNode.site + "/content_node/contents/demo-note/access";

		List<Integer> percents = new CopyOnWriteArrayList<Integer>();
		// Null means the file is not local yet. The listener receives download percentages, ending
		// at 100.
		assertNull(ContentNode.app().prepareContentForURL(access, (urid, p) -> percents.add(p)));
		idleUntil(() -> is("demo-note", ContentStatus.Downloaded), 10000);
		assertEquals(100, (int) percents.get(percents.size() - 1));

		// After the download, the web view client answers both the access URL and the
		// __tortarix_content form from the local file.
		WebResourceResponse r = client.shouldInterceptRequest(wv, access);
		assertEquals(NOTE, IOUtils.toString(r.getData(), "utf-8"));
		r = client.shouldInterceptRequest(wv, "http://__tortarix_content/demo-note");
		assertEquals(NOTE, IOUtils.toString(r.getData(), "utf-8"));
	}

	@Test
	public void failedAndInterruptedWorkIsRolledBackAndResumedAtNextStart() throws Exception {
		// Binding port 0 picks a free port. Closing it leaves a site address with nothing
		// listening, so the new file's upload ends Failed.
		ServerSocket closed = new ServerSocket(0);
		ContentNode.setSite("http://localhost:" + closed.getLocalPort());
		closed.close();
		Content up = createFile("late.txt", "sent later".getBytes("utf-8"));
		idleUntil(() -> is(up.getUrid(), ContentStatus.Failed), 10000);
		// These rows look like work a previous run left unfinished: one mid-download, and one
		// never started for an id expected to fail.
		new Content("demo-note", "be29639bac261f5012f62333f618a270", "/b/e/x.note.txt",
				ContentStatus.DownloadProcessing).save();
		new Content("gone", "00", "/0/0/gone.txt", ContentStatus.DownloadPending).save();

		// On restart, the node must retry the failed upload, finish the interrupted download into
		// the path already recorded, and mark the other id DownloadFailed. The assertions expect
		// the relaunched node to reach the harness server again.
		launch();
		idleUntil(() -> ContentNode.app() != null, 10000);
		idleUntil(() -> is(up.getUrid(), ContentStatus.Uploaded) && is("demo-note", ContentStatus.Downloaded)
				&& is("gone", ContentStatus.DownloadFailed), 10000);
		assertEquals(NOTE, read(ContentNode.app().getStorage().rootPath + "/b/e/x.note.txt"));
	}

	@Test
	public void accessUrlsAreRecognisedByHostAndPathAndYieldTheirUrid() throws Exception {
		ContentNode n = ContentNode.app();
		// A URL is recognised by its host together with a path ending in /access, even with a port
		// or query added. Another host or an /attributes ending is rejected, and a trailing slash
		// still yields the urid.
		assertTrue(n.isContentAccessURL(ContentNode.site + "/content_node/contents/ab12/access"));
		assertTrue(n.isContentAccessURL("https://edge.content-node.example:81/any/access?x=1"));
		assertFalse(n.isContentAccessURL("http://elsewhere.example/content_node/contents/ab12/access"));
		assertFalse(n.isContentAccessURL(ContentNode.site + "/content_node/contents/ab12/attributes"));
		assertEquals("ab12", n.readURIDFromAccessURL(ContentNode.site + "/content_node/contents/ab12/access/"));
		assertEquals(n.generateAccessURL("ab12"), n.accessiableURL("ab12"));
	}
}
