/*
 * Runs SLDemoApplication under Robolectric against GameAdServer, a local HTTP server that the app
 * reaches through the JVM proxy properties. Each test waits for GameAd's work thread both before
 * it starts and after it ends. After the wait, the test restores the server root and the proxy
 * port, so the next test sees the sample data again. Tests change the served list with serve(),
 * rerun GameAd with restart(), then check GameAd's answers and the files it writes under .droidga
 * on external storage.
 */
package com.syvirex.minigolf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/*
 * The app as Android starts it (Robolectric creates SLDemoApplication from the manifest), with the
 * game-ad list server's stand-in serving the sample data in stubs/ unless a test serves its own list.
 */
@RunWith(RobolectricTestRunner.class)
public class SLDemoApplicationTest {

	/**
	 * This path is relative to the working directory of the test run, and the server maps each
	 * request path onto it.
	 */
	private static final File SAMPLE_DATA = new File("stubs");
	private static final String MARKET_SEARCH = "market://search?q=pub:\"Sample Games\"";
	private static final String PID = "a1234567890123";

	/**
	 * Static, so one server, started once for the class, answers every test. GameAdServer.mRoot is
	 * static too, so a test can repoint it without restarting the server.
	 */
	private static GameAdServer mServer;
	private static String mServerPort;

	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	@BeforeClass
	public static void startServer() throws IOException {
		mServer = new GameAdServer(SAMPLE_DATA);
		// Read after the constructor has set the property, so tests that point the proxy elsewhere
		// can restore the live port.
		mServerPort = System.getProperty("http.proxyPort");
	}

	@AfterClass
	public static void stopServer() {
		mServer.stop();
	}

	@Before
	public void waitForStart() throws InterruptedException {
		// Makes sure no GameAd work thread is still running while the test begins its assertions.
		waitForGameAd();
	}

	@After
	public void serveSampleData() throws InterruptedException {
		waitForGameAd();
		GameAdServer.mRoot = SAMPLE_DATA;
		System.setProperty("http.proxyPort", mServerPort);
	}

	@Test
	public void startPromotesTheFirstOtherGame() throws IOException {
		assertTrue(RuntimeEnvironment.getApplication() instanceof SLDemoApplication);
		assertEquals("3009,\n", read("gad_install"));

		assertTrue(GameAd.checkShowGameAd());
		assertEquals(3001, GameAd.getShowGameId());
		assertEquals("market://details?id=com.example.g3001", GameAd.getShowGameUrl());
		assertArrayEquals(Files.readAllBytes(new File(SAMPLE_DATA, "game_ad/list/3001.jpg").toPath()),
				Files.readAllBytes(new File(GameAd.getLocalImgFullNameById(3001)).toPath()));
		assertEquals("3001\n\n", read("gad_gs"));
	}

	@Test
	public void shownGameStaysShownWithItsLinkReadAnew() throws Exception {
		// Uses CRLF line endings. The shown game stays 3001, but its link is taken from this
		// list's #3001# line rather than the sample one.
		serve("3009,3002,3001,\r\n#3001#http://example.org/g3001\r\n#3002#market://details?id=com.example.g3002\r\n");
		restart();

		assertTrue(GameAd.checkShowGameAd());
		assertEquals(3001, GameAd.getShowGameId());
		assertEquals("http://example.org/g3001", GameAd.getShowGameUrl());
	}

	@Test
	public void clickPromotesTheNextGameUntilEveryGameIsClicked() throws Exception {
		GameAd.doGameAdClick();
		assertFalse(GameAd.checkShowGameAd());
		assertEquals("3001\n3001,\n", read("gad_gs"));

		restart();
		assertTrue(GameAd.checkShowGameAd());
		assertEquals(3002, GameAd.getShowGameId());

		GameAd.doGameAdClick();
		restart();
		assertFalse(GameAd.checkShowGameAd());
		// Once 3001 and 3002 have both been clicked, gad_gs reads "-1\n\n". The following restart
		// shows 3001 again.
		assertEquals("-1\n\n", read("gad_gs"));

		restart();
		assertTrue(GameAd.checkShowGameAd());
		assertEquals(3001, GameAd.getShowGameId());
	}

	@Test
	public void moreGamesAreTheListsLinksElseTheMarketSearch() throws Exception {
		assertEquals("market://search?q=pub:Other", GameAd.getMoreGameUrl());
		assertEquals(MARKET_SEARCH, GameAd.getMoreGameUrl2());
		assertEquals("http://example.org/more", GameAd.getMoreGameWebUrl());
		assertTrue(GameAd.isCallWebView(GameAd.getMoreGameWebUrl()));
		assertFalse(GameAd.isCallWebView(GameAd.getMoreGameUrl()));

		// The empty temp folder makes every request a 404, so all three more-game links fall back
		// to MARKET_SEARCH.
		GameAdServer.mRoot = mFolder.getRoot();
		restart();
		assertEquals(MARKET_SEARCH, GameAd.getMoreGameUrl());
		assertEquals(MARKET_SEARCH, GameAd.getMoreGameUrl2());
		assertEquals(MARKET_SEARCH, GameAd.getMoreGameWebUrl());
	}

	@Test
	public void publisherIdIsSavedForTheNextStart() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		assertEquals(PID, app.getSharedPreferences("com.syvirex.minigolf.key", Context.MODE_PRIVATE).getString("pId", null));
		assertEquals("YOUR_AD_PUBLISHER_ID", SLDemoApplication.getCurrentAdPid());

		app.onCreate();
		waitForGameAd();
		assertEquals(PID, SLDemoApplication.getCurrentAdPid());

		// The "#@" line supplies a pid. After the restart, getAdPid() is AD_PID_NONE, yet the
		// saved preference still holds PID.
		serve("3009,\n#@a12345678#3009#market://details?id=com.syvirex.minigolf\n");
		restart();
		assertEquals(GameAd.AD_PID_NONE, GameAd.getAdPid());
		assertEquals(PID, app.getSharedPreferences("com.syvirex.minigolf.key", Context.MODE_PRIVATE).getString("pId", null));
	}

	@Test
	public void endStopsThePictureDownload() throws Exception {
		File dir = serve("3009,3005,\n#3005#market://details?id=com.example.g3005\n");
		// A 1 MiB picture keeps the download running long enough for end() to cut it off. The loop
		// then polls, for at least 10000 ms, until the _ad.p part file appears.
		Files.write(new File(dir, "3005.jpg").toPath(), new byte[1024 * 1024]);
		GameAd.doGameAdClick();
		GameAd.reset();
		File part = new File(Environment.getExternalStorageDirectory(), ".droidga/_ad.p");
		for (int i = 0; i < 10000 && !part.exists(); i++) {
			Thread.sleep(1);
		}
		GameAd.end();
		waitForGameAd();

		assertTrue(part.exists());
		assertFalse(new File(GameAd.getLocalImgFullNameById(3005)).exists());
		assertFalse(GameAd.checkShowGameAd());
	}

	@Test
	public void onTerminateClearsTheGamePlaySession() {
		SLDemoApplication.setGamePlaySessionMode(1);
		SLDemoApplication.setGamePlaySessionStatus(SLDemoApplication.GamePlaySessionStatus.CHALLENGE);
		RuntimeEnvironment.getApplication().onTerminate();

		assertNull(SLDemoApplication.getGamePlaySessionMode());
		assertNull(SLDemoApplication.getGamePlaySessionStatus());
	}

	@Test
	public void unreachableServerOrMissingPictureShowsNothing() throws Exception {
		// Binding port 0 and then closing the socket leaves a free port with nothing listening, so
		// every connection is refused.
		ServerSocket closed = new ServerSocket(0);
		System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
		closed.close();
		restart();
		assertFalse(GameAd.checkShowGameAd());
		assertEquals(MARKET_SEARCH, GameAd.getMoreGameUrl());
		assertEquals(GameAd.AD_PID_NONE, GameAd.getAdPid());

		System.setProperty("http.proxyPort", mServerPort);
		GameAd.doGameAdClick();
		// The folder holds no 3007.jpg, so the picture request gets a 404.
		serve("3009,3007,\n#3007#market://details?id=com.example.g3007\n");
		restart();
		assertFalse(GameAd.checkShowGameAd());
		assertEquals("3001\n3001,\n", read("gad_gs"));
	}

	/** Serves the list from a folder of the test's own, where its pictures go too. */
	private File serve(String list) throws IOException {
		// This matches the request path game_ad/list/ under mRoot, because the server resolves URI
		// paths against mRoot.
		File dir = new File(mFolder.getRoot(), "game_ad/list");
		dir.mkdirs();
		Files.write(new File(dir, "game_list.txt").toPath(), list.getBytes());
		GameAdServer.mRoot = mFolder.getRoot();
		return dir;
	}

	private static void restart() throws InterruptedException {
		GameAd.reset();
		waitForGameAd();
	}

	/** Waits for GameAd's work thread to end. */
	private static void waitForGameAd() throws InterruptedException {
		// Joins every live thread whose class is GameAd$1, the name Java gives GameAd's first
		// anonymous class, waiting up to 30 s for each.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().equals(GameAd.class.getName() + "$1")) {
				thread.join(30000);
			}
		}
	}

	private static String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), ".droidga/" + name).toPath()));
	}
}
