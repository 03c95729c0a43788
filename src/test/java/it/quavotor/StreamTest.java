package it.quavotor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import shoutcast.ShoutcastServer;

/** Tests that run against the radio server stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class StreamTest {

	private static final String TITLE = "Artista - Canzone";
	private final byte[] audio = new byte[20000];
	private ShoutcastServer server;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void startServer() throws IOException {
		// Seed 7 makes the audio identical on every run; the server writes these bytes over and
		// over.
		new Random(7).nextBytes(audio);
		server = new ShoutcastServer(audio, TITLE, 128);
		ShadowMediaPlayer.setMediaInfoProvider(Launcher::readStreamStart);
	}

	@After
	public void stopAll() throws IOException {
		// Closing the server ends its accept loop; button2 is pressed only when an activity was
		// built.
		server.close();
		if (activity != null)
			click(R.id.button2);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	private MediaPlayer player() {
		return ReflectionHelpers.getField(activity, "mediaPlayer");
	}

	private static boolean listening(int port) {
		try {
			// A successful connect means something is accepting on the port; a refused connect
			// throws and counts as not listening.
			new Socket("127.0.0.1", port).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private String playUrl() {
		StreamProxy proxy = ReflectionHelpers.getField(activity, "proxy");
		// StreamProxy treats everything after the first slash of the request path as the URL to
		// fetch, so this asks it for the server's stream root; the port changes with each new
		// proxy.
		return "http://127.0.0.1:" + proxy.getPort() + "/http://stream.example:8400";
	}

	private void waitForPlayer() throws InterruptedException {
		// The loop polls for up to 5 s; the player must then be playing and must have been given
		// the proxy URL rather than the server's own.
		Launcher.runLooper(() -> player().isPlaying(), 5000);
		assertTrue(player().isPlaying());
		assertEquals(DataSource.toDataSource(playUrl()), shadowOf(player()).getDataSource());
	}

	private void startPlaying() throws InterruptedException {
		// setup() runs the whole start-up lifecycle; controller is kept for tests that pause and
		// resume later.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitForPlayer();
	}

	private String status() {
		return ((TextView) activity.findViewById(R.id.view_main_text_status)).getText().toString();
	}

	@Test
	public void connectsAndPlaysThroughProxy() throws InterruptedException {
		// Only create() runs at first, so the connecting state can be checked before start and
		// resume let the player finish.
		controller = Robolectric.buildActivity(MainActivity.class).create();
		activity = controller.get();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(Costanti.MSG_COLLEGAMENTO, shadowOf(dialog).getMessage().toString());
		assertEquals("loading title...", activity.onAirNow.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button3).getVisibility());
		assertEquals(View.VISIBLE, activity.header.getVisibility());

		// The rest of the lifecycle is run by hand; the connecting dialog must be gone once the
		// player plays.
		controller.start().resume().visible();
		waitForPlayer();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void serverDownEndsConnectingWithError() throws Exception {
		// With the server closed before the activity exists, the proxied request yields no audio
		// and readStreamStart returns null.
		server.close();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The test waits until the status is back to the play message, then expects the dialog
		// gone, an error toast and button4 shown.
		Launcher.runLooper(() -> Costanti.MSG_PLAY.equals(status()), 5000);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Costanti.MSG_ERRORE, ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button4).getVisibility());
	}

	@Test
	public void proxyRelaysShoutcastStreamAsHttp() throws Exception {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		HttpURLConnection connection = (HttpURLConnection) new URL(playUrl()).openConnection();
		// HttpURLConnection accepts only an HTTP status line; the 200 comes from the proxy
		// rewriting the server's ICY status line, and the server's lower-case content-type header
		// passes through unchanged.
		assertEquals(200, connection.getResponseCode());
		assertEquals("audio/mpeg", connection.getContentType());
		// 20010 bytes are read: the first 20000 are one full pass of the audio, and the last 10
		// must equal its first 10, proving the server's loop is relayed byte for byte across the
		// repeat.
		byte[] read = new byte[audio.length + 10];
		new DataInputStream(connection.getInputStream()).readFully(read);
		assertArrayEquals(audio, Arrays.copyOf(read, audio.length));
		assertArrayEquals(Arrays.copyOf(audio, 10), Arrays.copyOfRange(read, audio.length, read.length));
		connection.disconnect();
	}

	@Test
	public void titleComesFromServerOrIsEmpty() throws Exception {
		startPlaying();
		// The test waits for the title the server reports, which must show in white.
		Launcher.runLooper(() -> TITLE.equals(activity.onAirNow.getText().toString()), 5000);
		assertEquals(TITLE, activity.onAirNow.getText().toString());
		assertEquals(Color.WHITE, activity.onAirNow.getCurrentTextColor());

		server.close();
		// With the server gone, one direct Updater run must clear the title to an empty string.
		new MainActivity.Updater(activity.onAirNow).run();
		Launcher.runLooper(() -> !TITLE.equals(activity.onAirNow.getText().toString()), 5000);
		assertEquals("", activity.onAirNow.getText().toString());
	}

	@Test
	public void stopButtonStopsPlayerProxyAndTitle() throws Exception {
		startPlaying();
		String url = playUrl();
		click(R.id.button2);
		assertFalse(player().isPlaying());
		// Stopping must drop the activity's reference to its proxy.
		assertNull(ReflectionHelpers.getField(activity, "proxy"));
		// a closed listener goes once the proxy thread leaves accept(), just after stop()
		int port = new URL(url).getPort();
		Launcher.runLooper(() -> !listening(port), 5000);
		assertFalse("proxy still listening", listening(port));
		assertEquals(Costanti.MSG_PLAY, status());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button4).getVisibility());
		assertEquals(View.INVISIBLE, activity.onAirNow.getVisibility());
	}

	@Test
	public void stopWhilePreparingDoesNotStartPlayer() throws Exception {
		CountDownLatch preparing = new CountDownLatch(1);
		// The provider blocks on the latch, holding the player's preparation while button2 is
		// clicked; releasing it afterwards checks that a preparation which ends after stop leaves
		// the player idle and not playing.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				preparing.await();
			} catch (InterruptedException e) {
			}
			return Launcher.readStreamStart(source);
		});
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(R.id.button2);
		preparing.countDown();
		Launcher.runLooper(() -> !ShadowDialog.getLatestDialog().isShowing(), 5000);
		assertFalse(player().isPlaying());
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player()).getState());
	}

	@Test
	public void playAgainUsesNewProxy() throws Exception {
		startPlaying();
		String url = playUrl();
		click(R.id.button2);
		click(R.id.button1);
		waitForPlayer();
		// StreamProxy binds port 0 and the system picks the port, so the new proxy's URL is
		// expected to differ from the first.
		assertNotEquals(url, playUrl());
		assertEquals(Costanti.MSG_TITLE, status());
	}

	@Test
	public void backWhilePlayingLeavesNotificationUntilResume() throws Exception {
		startPlaying();
		// Back while playing must post an ongoing notification that leads back to MainActivity and
		// move the task to the back.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(manager).getAllNotifications().get(0);
		assertEquals(Costanti.MSG_TITLE, shadowOf(notice).getContentTitle().toString());
		assertEquals(Costanti.MSG_NOTIFY, shadowOf(notice).getContentText().toString());
		assertTrue(shadowOf(notice).isOngoing());
		assertEquals(MainActivity.class.getName(),
				shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(shadowOf(activity).isTaskMovedToBack());

		// Pausing and then resuming must clear that notification.
		controller.pause().resume();
		assertEquals(0, shadowOf(manager).size());
	}

	private static String clearTitle(String page) {
		// clearTitle is reached on MainActivity through reflection.
		return ReflectionHelpers.callStaticMethod(MainActivity.class, "clearTitle",
				ClassParameter.from(String.class, page));
	}

	@Test
	public void clearTitleKeepsBodyWithoutCountersMapsLettersAndCuts() {
		// The six counters that the server puts before the title are dropped along with the tags,
		// and the letters after them are mapped to the plain forms expected here.
		assertEquals("Perche' e' a' U'",
				clearTitle("<html><head></head><body>3,1,12,32,2,128,PerchË È ‡ Ÿ</body></html>"));
		// An 80-character title must be cut to its first 70 characters, and a null page gives an
		// empty string.
		String longTitle = "abcdefghij".repeat(8);
		assertEquals(longTitle.substring(0, 70), clearTitle("<body>" + longTitle + "</body>"));
		assertEquals("", clearTitle(null));
	}
}
