/*
 * Robolectric tests of MainActivity and of the Info and Facebook activities it opens. start()
 * installs a media info provider that never reads a stream and builds MainActivity through
 * setup(). Each test then drives views by id and checks shadows for dialogs, toasts, intents,
 * music volume and call state. Child activities are built from the Intent that a click on
 * MainActivity recorded. After every test that built an activity, button2 is pressed.
 */
package it.quavotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.net.Socket;
import java.util.Timer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private MainActivity activity;

	private void start() {
		// Every data source gets an empty MediaInfo without its URL being opened, so the player's
		// preparation needs no server; setup() then runs create, start, resume and visible.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo());
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void stopTimer() {
		// activity stays null when a test failed before start(); otherwise button2 is pressed, so
		// what setup() started does not carry over into the next test.
		if (activity != null)
			activity.findViewById(R.id.button2).performClick();
	}

	private TextView status() {
		return (TextView) activity.findViewById(R.id.view_main_text_status);
	}

	private Intent click(int id) {
		activity.findViewById(id).performClick();
		// Robolectric records the Intent instead of launching anything; this returns that Intent,
		// or null when the click started nothing.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startShowsMainScreenAndConnects() throws Exception {
		start();
		assertEquals(Costanti.MSG_TITLE, status().getText().toString());

		// The header background is expected to be a four-frame animation whose first two frames
		// come from the dark and the normal head drawables.
		AnimationDrawable header = (AnimationDrawable) activity.header.getBackground();
		assertEquals(4, header.getNumberOfFrames());
		assertEquals(R.drawable.testa_scura, shadowOf(header.getFrame(0)).getCreatedFromResId());
		assertEquals(R.drawable.testa, shadowOf(header.getFrame(1)).getCreatedFromResId());

		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		SeekBar volume = (SeekBar) activity.findViewById(R.id.seekVolume);
		// The volume bar must span the music stream's full range and start at its current level.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
		assertEquals(audio.getStreamVolume(AudioManager.STREAM_MUSIC), volume.getProgress());

		StreamProxy proxy = ReflectionHelpers.getField(activity, "proxy");
		new Socket("127.0.0.1", proxy.getPort()).close();

		// The latest dialog must be the connecting one, and button3 must be visible at this point.
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(Costanti.MSG_COLLEGAMENTO, shadowOf(dialog).getMessage().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button3).getVisibility());
	}

	@Test
	public void playTwiceCancelsFirstTitleTimer() {
		start();
		// java.util.Timer.schedule throws IllegalStateException on a cancelled timer, so reaching
		// fail() means clicking button1 left the timer read before the click uncancelled.
		Timer first = ReflectionHelpers.getField(activity, "timing");
		click(R.id.button1);
		try {
			first.schedule(new MainActivity.Updater(activity.onAirNow), 0);
			fail("first title timer still runs");
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void noNetworkShowsToastAndDoesNotConnect() {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The network is removed before start() so that onCreate already finds none.
		shadowOf(cm).setActiveNetworkInfo(null);
		start();
		assertEquals(Costanti.MSG_NO_NETWORK, ShadowToast.getTextOfLatestToast());
		// The reset means the next assertion can only pass on a toast raised by the click on
		// button1.
		ShadowToast.reset();
		activity.findViewById(R.id.button1).performClick();
		assertEquals(Costanti.MSG_NO_NETWORK, ShadowToast.getTextOfLatestToast());
		// No connecting dialog may have been shown, either at start or on the click.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void volumeBarSetsMusicVolume() {
		start();
		AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
		((SeekBar) activity.findViewById(R.id.seekVolume)).setProgress(3);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void twitterOpensPageInBrowser() {
		start();
		// The button is expected to open the page as a plain VIEW intent, left to whatever app
		// handles the link.
		Intent intent = click(R.id.imageViewTwitter);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("https://mobile.twitter.com/#!/RadioExample", intent.getDataString());
	}

	@Test
	public void facebookPageLoadsWithProgress() {
		start();
		// The child activity gets the Intent the click produced, as it would when launched by the
		// app.
		Activity facebook = Robolectric.buildActivity(Facebook.class, click(R.id.imageViewFB)).setup().get();
		WebView web = (WebView) facebook.findViewById(R.id.webViewFB);
		ProgressBar progress = (ProgressBar) facebook.findViewById(R.id.progressBar1);
		assertEquals("https://m.facebook.com/radioexample", shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		// Any progress below 100 keeps the bar visible and showing that value; reaching 100 hides
		// it.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(View.VISIBLE, progress.getVisibility());
		assertEquals(40, progress.getProgress());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.INVISIBLE, progress.getVisibility());

		// An http link is taken over, so the call returns true, and it is loaded again in the same
		// view under https.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://m.facebook.com/x"));
		assertEquals("https://m.facebook.com/x", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void infoPageShowsWaitWhileLoading() {
		start();
		Activity info = Robolectric.buildActivity(Info.class, click(R.id.imageView4)).setup().get();
		WebView web = (WebView) info.findViewById(R.id.webview);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(Costanti.URL_INFO, shadowOf(web).getLastLoadedUrl());
		assertTrue(Costanti.URL_INFO.startsWith("https://"));
		assertEquals(Costanti.MSG_INFO_WAIT, shadowOf(dialog).getMessage().toString());
		assertTrue(dialog.isShowing());
		// The wait dialog stays up until onPageFinished, which Info's client answers by dismissing
		// it.
		shadowOf(web).getWebViewClient().onPageFinished(web, Costanti.URL_INFO);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void incomingCallStopsAndShowsMessage() {
		start();
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		for (int state : new int[] { TelephonyManager.CALL_STATE_RINGING, TelephonyManager.CALL_STATE_OFFHOOK }) {
			// Clearing the text on each pass ensures the call message was set again by this state
			// change and not left over from the ringing pass.
			activity.onAirNow.setText("");
			shadowOf(phone).setCallState(state);
			assertEquals(Costanti.MSG_CHIAMATA, activity.onAirNow.getText().toString());
			assertEquals(Color.YELLOW, activity.onAirNow.getCurrentTextColor());
			assertEquals(View.VISIBLE, activity.onAirNow.getVisibility());
			assertEquals(Costanti.MSG_PLAY, status().getText().toString());
			assertEquals(View.VISIBLE, activity.findViewById(R.id.button4).getVisibility());
		}
		// Going back to idle must leave the call message in place.
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(Costanti.MSG_CHIAMATA, activity.onAirNow.getText().toString());
	}
}
