/*
 * Plays an internet radio stream through a local StreamProxy and shows the current title. onCreate
 * starts the proxy, sets playUrl to its loopback address, listens for call state and launches
 * GetStream, which prepares the shared MediaPlayer off the UI thread and starts it in
 * onPostExecute. GetStream.onPreExecute also schedules Updater, whose Timer posts a GetTitle every
 * ten seconds to fetch and clean the title. stopButton tears playback down for the Stop button,
 * phone calls and failed prepares: it stops the player and proxy when playing, cancels the timer
 * and the pending GetStream, and restores the stopped UI.
 */
package it.quavotor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class MainActivity extends Activity implements
		View.OnClickListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnBufferingUpdateListener {

	private MediaPlayer mediaPlayer;
	private Button btnPlay;
	/**
	 * Set true when a proxy is first created and never cleared here; with proxyIsRunning false it
	 * tells Play to build a new proxy after stopButton dropped the old one.
	 */
	private boolean flag_proxy;
	private Button btnStop;
	private AudioManager audioManager;
	public String risposta_chiamata;
	private SeekBar volControl;
	private int maxVolume, curVolume;
	public TextView onAirNow;
	private StreamProxy proxy;
	/**
	 * Goes false together with proxy becoming null in stopButton, and true again when Play
	 * recreates the proxy.
	 */
	private boolean proxyIsRunning = false;
	private AnimationDrawable header_animation;
	private Timer timing;
	/**
	 * The current stream task; onCancelled compares against it to tell a failed prepare from one
	 * stopped by stopButton, which sets it to null.
	 */
	private GetStream getStream;
	private Button playing;
	/**
	 * Handed to setDataSource: first Costanti.URL, then replaced in onCreate by the proxy's
	 * loopback address.
	 */
	private String playUrl;
	private TextView txtPlayStatus;
	public ImageView header; 
	private Button stopped;
	/**
	 * The same id is used to post in onKeyDown and to cancel in onResume, so a new post replaces
	 * the earlier one.
	 */
	private static final int NOTIFICATION_ID = 1;
	private ImageView info;
	private ImageView btn_facebook;
	private ImageView btn_twitter;
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	NotificationManager mNotificationManager = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// While playing, BACK or HOME posts an ongoing notification whose intent brings this
		// activity back on top (CLEAR_TOP with SINGLE_TOP, replacing any earlier pending intent)
		// and moves the task to the background, keeping the activity and player alive; when not
		// playing, the process exits.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				|| (keyCode == KeyEvent.KEYCODE_HOME)) {
			if (mediaPlayer.isPlaying()) {
				Notification notice = new Notification(R.drawable.icon,
						Costanti.MSG_TITLE, System.currentTimeMillis());
				notice.setLatestEventInfo(getApplicationContext(),
						Costanti.MSG_TITLE, Costanti.MSG_NOTIFY,
						PendingIntent.getActivity(
								this,
								0,
								new Intent(getApplicationContext(),
										MainActivity.class)
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
												| Intent.FLAG_ACTIVITY_SINGLE_TOP),
								PendingIntent.FLAG_CANCEL_CURRENT));
				// FLAG_ONGOING_EVENT keeps the user from dismissing the notification.
				notice.flags |= Notification.FLAG_ONGOING_EVENT;
				mNotificationManager.notify(NOTIFICATION_ID, notice);

				moveTaskToBack(true);
			} else {
				System.exit(0);
			}

		}

		// always handled as HOME, so BACK does not finish the activity
		return super.onKeyDown(KeyEvent.KEYCODE_HOME, event);
	}

	/**
	 * Returning to the activity, by the notification or any other way, removes the playback
	 * notification.
	 */
	public void onResume() {
		if (mNotificationManager != null) {
			mNotificationManager.cancel(NOTIFICATION_ID);
		}
		super.onResume();

	}

	
	 /**
	  * run executes on the Timer's own thread, so it posts to the TextView and each tick starts a
	  * fresh GetTitle on the UI thread, where AsyncTask and view updates belong.
	  */
	 public static class Updater extends TimerTask {
		    final TextView subject;

		    public Updater(final TextView subject) {
		        this.subject = subject;
		    }


		    @Override
		    public void run() {
		    	subject.post(new Runnable() {
		            public void run() {
		            	new GetTitle(subject).execute();
		            }
		        });
		        
		    }


		/**
		 * Fetches the title page once: doInBackground keeps the body in risp, and onPostExecute
		 * writes clearTitle(risp) in white. On a network or protocol failure risp stays null,
		 * clearTitle returns an empty string and the title goes blank.
		 */
		class GetTitle extends AsyncTask<String, Void, Void> {

			private String risp;
			private TextView titolo;

			public GetTitle(TextView titolo) {
				this.titolo = titolo;
			}

			@Override
			protected Void doInBackground(String... urls) {

				// The title request goes straight to the stream server, not through the proxy.
				String url_titolo = "http://stream.example:8400/7.html";
				HttpClient httpclient = new DefaultHttpClient();

				// Prepare a request object
				HttpGet httpget = new HttpGet(url_titolo);
				httpget.setHeader(
						"User-Agent",
						"GET /7.html HTTP/1.0\r\nUser-Agent: XML Getter (Mozilla Compatible)\r\n\r\n");
				HttpResponse response;
				try {
					// Execute the request
					response = httpclient.execute(httpget);
					risp = EntityUtils.toString(response.getEntity());

				} catch (ClientProtocolException e) {
				} catch (IOException e) {
				}

				return null;
			}

			protected void onPostExecute(Void unused) {
				titolo.setTextColor(Color.WHITE);
				titolo.setText(clearTitle(risp));
			}
		}
	}

	private class GetStream extends AsyncTask<String, Void, Void> {

		/**
		 * Each task makes its own dialog and dismisses it in onPostExecute or onCancelled, so no
		 * dialog outlives its task.
		 */
		private ProgressDialog Dialog = new ProgressDialog(MainActivity.this);

		@Override
		protected void onPreExecute() {
			onAirNow.setText("loading title...");
			playing.setVisibility(View.VISIBLE);
			stopped.setVisibility(View.INVISIBLE);
			Dialog.setMessage(Costanti.MSG_COLLEGAMENTO);
			Dialog.show();
			header.setVisibility(View.VISIBLE);
			// A new Timer is created on every start, and the one of an earlier start is cancelled.
			// The first title request comes after DELAY (100 ms), then every PERIOD (10000 ms).
			if (timing != null)
				timing.cancel();
			timing = new Timer();
			timing.schedule(new Updater(onAirNow), Costanti.DELAY,
					Costanti.PERIOD);

		}

		@Override
		protected Void doInBackground(String... urls) {

			try {
				// setDataSource needs an idle player; onCreate and Play both reset it before
				// starting a task. prepare blocks until the stream is ready, which is why this
				// runs in the background.
				mediaPlayer.setDataSource(playUrl);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.prepare();
				// Stop while preparing cancels the task: the player goes back to idle and is not started.
				if (isCancelled())
					mediaPlayer.reset();

			} catch (Exception e) {
				// cancel(true) makes onCancelled run instead of onPostExecute, so the player is
				// not started and the error path runs.
				cancel(true);
			}
			return null;
		}

		/**
		 * A task that is still the current one was cancelled by a failed prepare: the stopped state
		 * and MSG_ERRORE are shown. Stop has already shown the stopped state of the others.
		 */
		@Override
		protected void onCancelled() {
			Dialog.dismiss();
			if (getStream == this) {
				stopButton();
				Toast.makeText(MainActivity.this, Costanti.MSG_ERRORE,
						Toast.LENGTH_LONG).show();
			}
		}

		protected void onPostExecute(Void unused) {
			Dialog.dismiss();
			// start_sound toggles; after prepare the player is not playing, so it starts.
			start_sound();

		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.main);

		// Kept in a field so onKeyDown can post and onResume cancel the notification.
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Adding Listener
		btnPlay = (Button) findViewById(R.id.button1);
		btnStop = (Button) findViewById(R.id.button2);
		playing = (Button) findViewById(R.id.button3);
		// playing and stopped are status indicators with no click listener; both stay hidden until
		// the first start or stop.
		playing.setVisibility(View.INVISIBLE);
		stopped = (Button) findViewById(R.id.button4);
		stopped.setVisibility(View.INVISIBLE);

		txtPlayStatus = (TextView) findViewById(R.id.view_main_text_status);
		onAirNow = (TextView) findViewById(R.id.textView2);
		info = (ImageView)findViewById(R.id.imageView4);
		
		btn_facebook = (ImageView)findViewById(R.id.imageViewFB);
		btn_twitter = (ImageView)findViewById(R.id.imageViewTwitter);
		header = (ImageView) findViewById(R.id.imageView1);
		createHeader();

		
		info.setOnClickListener(this);
		btn_facebook.setOnClickListener(this);
		btn_twitter.setOnClickListener(this);
		btnPlay.setOnClickListener(this);
		btnStop.setOnClickListener(this);
		
		txtPlayStatus.setText(Costanti.MSG_TITLE);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.reset();

		// Getting the user sound settings
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// The seek bar spans 0 to maxVolume of the music stream, one step per system volume step;
		// with max 15 and current 7 the thumb starts at 7 of 15.
		maxVolume = audioManager
				.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Volume Settings
		volControl = (SeekBar) findViewById(R.id.seekVolume);
		volControl.setMax(maxVolume);
		volControl.setProgress(curVolume);

		// Volume Controller
		volControl
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Flags 0 change the volume without showing the system volume UI. The
						// listener is attached after setProgress, so the initial value is not
						// written back.
						audioManager
								.setStreamVolume(AudioManager.STREAM_MUSIC,
										progress, 0);
					}
				});

		playUrl = Costanti.URL;
		// start the proxy
		if (proxy == null) {
			proxy = new StreamProxy();
			proxy.init();
			proxy.start();
			flag_proxy = true;
			proxyIsRunning = true;
		}

		playUrl = String.format("http://127.0.0.1:%d/%s", proxy.getPort(),
				Costanti.URL);

		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Call-state changes reach TeleListener, which stops playback when a call rings or is
		// answered.
		mTelephonyMgr.listen(new TeleListener(), PhoneStateListener.LISTEN_CALL_STATE);

		mediaPlayer.reset();	
		header.setVisibility(View.INVISIBLE);
		// Playback starts by itself on launch when a network is active or connecting; otherwise
		// only the no-network toast appears and Play must be pressed later.
		if (isOnline()) {
			getStream = new GetStream();
			getStream.execute();
		}
		else Toast.makeText(MainActivity.this,
				Costanti.MSG_NO_NETWORK,
				Toast.LENGTH_LONG).show();
	
	}

	
	/**
	 * Posted by createHeader, so the animation starts on a later pass of the UI thread's queue,
	 * after onCreate has returned.
	 */
	class StarterHeader implements Runnable {
		public void run() {
			header_animation.start();
		}
	}


@Override
public void onClick(View v) {
	
	// An exception in any branch is logged and swallowed, leaving the UI as it was at that point.
	try {
		switch (v.getId()) {
		
		case R.id.imageViewTwitter:
			Uri uri = Uri.parse("https://mobile.twitter.com/#!/RadioExample");
			final Intent intent_twiter = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent_twiter);
			
			break;
		 case R.id.imageViewFB:
			final Intent intent_facebook = new Intent(this, Facebook.class);
			startActivity(intent_facebook);
			break;
		 // Play resets the player and, when stopButton has dropped the proxy (flag_proxy true,
		 // proxyIsRunning false), builds a new one and rebuilds playUrl with its port before a new
		 // GetStream starts.
		 case R.id.button1:
				if (isOnline()) {
					onAirNow.setTextColor(Color.WHITE);
					mediaPlayer.reset();
					playing.setVisibility(View.VISIBLE);
					stopped.setVisibility(View.INVISIBLE);
					

					if (flag_proxy && !proxyIsRunning) {
						if (proxy == null) {
							proxy = new StreamProxy();
							proxy.init();
							proxy.start();
							flag_proxy = true;
							proxyIsRunning = true;
						}
						playUrl = String.format("http://127.0.0.1:%d/%s",
								proxy.getPort(), Costanti.URL);

					}
					
					// The new task becomes current, so only its failure shows MSG_ERRORE.
					getStream = new GetStream();
					getStream.execute();
					
					txtPlayStatus.setText(Costanti.MSG_TITLE);
					onAirNow.setVisibility(View.VISIBLE);
					
					
				} else Toast.makeText(MainActivity.this, Costanti.MSG_NO_NETWORK,
						Toast.LENGTH_LONG).show();
				break;

			case R.id.button2:
				stopButton();
				break;
			case R.id.imageView4:
				 final Intent intent_info = new Intent(this, Info.class);
				startActivity(intent_info);
				break;
		}
	} catch (Exception e) {
		Log.e("OnClick", "exc", e);
	}
	
}
/**
 * The player is stopped and reset, and the proxy dropped, only while the player is playing; the UI
 * changes and the timer and task cancels happen on every call.
 */
private void stopButton() {
	onAirNow.setText("");
	onAirNow.setTextColor(Color.WHITE);
	playing.setVisibility(View.INVISIBLE);
	stopped.setVisibility(View.VISIBLE);
	if (mediaPlayer.isPlaying()) {
		if (flag_proxy) {
			// Clearing proxy and proxyIsRunning is what makes the next Play create a fresh proxy.
			proxy.stop();
			proxy = null;
			proxyIsRunning = false;
			}
		mediaPlayer.stop();
		// reset returns the player to idle so the next setDataSource is accepted.
		mediaPlayer.reset();
	}
	// no timer exists if the stream was never started
	if (timing != null)
		timing.cancel();
	// a stream still preparing is not started when prepare ends
	if (getStream != null)
		getStream.cancel(false);
	// With getStream null, the cancelled task is no longer current, so its onCancelled shows no
	// error toast.
	getStream = null;
	header.setVisibility(View.INVISIBLE);
	txtPlayStatus.setText(Costanti.MSG_PLAY);
	onAirNow.setVisibility(View.INVISIBLE);
}

class TeleListener extends PhoneStateListener {
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);
		
		// Ringing and off-hook both stop playback as Stop does, then show MSG_CHIAMATA in yellow
		// in place of the title; idle does nothing, so playback does not resume after the call.
		switch (state) {
		case TelephonyManager.CALL_STATE_RINGING:
			stopButton();
			// stopButton hid and cleared onAirNow, so it is made visible again for the message.
			onAirNow.setVisibility(View.VISIBLE);
			onAirNow.setTextColor(Color.YELLOW);
			onAirNow.setText(Costanti.MSG_CHIAMATA);

			
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			stopButton();
			onAirNow.setVisibility(View.VISIBLE);
			onAirNow.setTextColor(Color.YELLOW);
			onAirNow.setText(Costanti.MSG_CHIAMATA);
			
			break;
		case TelephonyManager.CALL_STATE_IDLE:
			break;
		default:
			
			break;
		
		}
		
	}
}

	public void createHeader() {

		// Frames testa_scura, testa, testa_scura, testa last 100, 100, 100 and 3000 ms: a quick
		// flicker, then a 3 s hold, so one loop takes 3.3 s.
		header_animation = new AnimationDrawable();
		header_animation.addFrame(
				getResources().getDrawable(R.drawable.testa_scura), 100);
		header_animation.addFrame(getResources()
				.getDrawable(R.drawable.testa), 100);
		header_animation.addFrame(
				getResources().getDrawable(R.drawable.testa_scura), 100);
		header_animation.addFrame(getResources()
				.getDrawable(R.drawable.testa), 3000);
		header_animation.setOneShot(false);
		header.setBackgroundDrawable(header_animation);
		header.post(new StarterHeader());

	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as online; no active network gives null and
		// false.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	private static String clearTitle(String titolo) {
		String titolo_body;
		try {
			// Keeps what lies between <body> and </body>, then removes each run of one to three
			// digits followed by a comma. For example, "<html><body>12,1,Song</body></html>"
			// becomes "12,1,Song" and then "Song".
			titolo_body = titolo.replaceAll(".*<body>", "");
			titolo_body = titolo_body.replaceAll("</body>.*", "");
			titolo_body = titolo_body.replaceAll("[0-9]{1,3},", "");
			// Each listed character is replaced by the letter and apostrophe written next to it.
			titolo_body = titolo_body.replaceAll("‡", "a'");
			titolo_body = titolo_body.replaceAll("Ë", "e'");
			titolo_body = titolo_body.replaceAll("È", "e'");
			titolo_body = titolo_body.replaceAll("Ï", "i'");
			titolo_body = titolo_body.replaceAll("Ú", "o'");
			titolo_body = titolo_body.replaceAll("˘", "u'");
			titolo_body = titolo_body.replaceAll("¿", "A'");
			titolo_body = titolo_body.replaceAll("»", "E'");
			titolo_body = titolo_body.replaceAll("Ã", "I'");
			titolo_body = titolo_body.replaceAll("“", "O'");
			titolo_body = titolo_body.replaceAll("Ÿ", "U'");

			// A title longer than 70 characters keeps only its first 70; a 95-character title
			// keeps characters 0 to 69.
			if (titolo_body.length() > Costanti.MAX_LEN_TITLE)
				titolo_body = titolo_body.substring(0, Costanti.MAX_LEN_TITLE);
		} catch (NullPointerException e) {
			// A null input, from a failed fetch in GetTitle, ends here and yields an empty title.
			System.out.println("NPE encountered in body");
			return "";
		}
		return titolo_body;

	}

	public void start_sound() {

			// Toggles: starts a player that is not playing and pauses one that is.
			if (!mediaPlayer.isPlaying())
				mediaPlayer.start();
			
			else
				mediaPlayer.pause();

		}
	@Override
	public void onCompletion(MediaPlayer mp) {
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}
}
