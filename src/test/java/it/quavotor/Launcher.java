package it.quavotor;

import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app with Robolectric as the Android host, against the radio server stand-in of
 * stubs/: launches MainActivity, runs its main looper for about 12 s and prints what it shows.
 * Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

	/** The host's MediaPlayer: a source whose stream starts with audio bytes is playable. */
	static MediaInfo readStreamStart(DataSource source) {
		String url = ReflectionHelpers.getField(source, "dataSource");
		try (InputStream in = new URL(url).openStream()) {
			if (in.read(new byte[4096]) > 0)
				return new MediaInfo(Integer.MAX_VALUE, 0);
		} catch (IOException e) {
		}
		return null;
	}

	/** Runs the main looper until the condition holds or the time is up. */
	static void runLooper(BooleanSupplier until, long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; !until.getAsBoolean()
				&& System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void start() throws InterruptedException {
		ShadowMediaPlayer.setMediaInfoProvider(Launcher::readStreamStart);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		runLooper(() -> false, 12000);
		MediaPlayer player = ReflectionHelpers.getField(activity, "mediaPlayer");
		System.out.println("Status: " + ((TextView) activity.findViewById(R.id.view_main_text_status)).getText());
		System.out.println("Now playing: " + activity.onAirNow.getText());
		System.out.println("Player playing: " + player.isPlaying());
	}
}
