/*
 * Plays a single audio URL with MediaPlayer, started by intents from createPlayIntent, and shows
 * an ongoing notification whose Stop action sends STOP back to this service. Every start command
 * first releases any current player and cancels its notification, so a PLAY replaces the track and
 * any other action, STOP included, only ends the service. The static playlist field is set through
 * onPlaylistLoaded or onPlaylistExpanded and is read only when a notification is built, for its
 * content text.
 */
package com.elrerex.charlieputhsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.IOException;

/**
 * Plays one track at a time with MediaPlayer: PLAY replaces what plays, STOP stops it. Shows the
 * track and the title of the playlist that the playlist managers last handed on.
 */
public class AudioService extends Service {
	static final String ACTION_PLAY = "com.elrerex.charlieputhsongs.AudioService.action.PLAY";
	static final String ACTION_STOP = "com.elrerex.charlieputhsongs.AudioService.action.STOP";
	static final String EXTRA_SOURCE = "com.elrerex.charlieputhsongs.AudioService.extra.SOURCE";
	static final String EXTRA_TITLE = "com.elrerex.charlieputhsongs.AudioService.extra.TITLE";

	/**
	 * Volatile so that a value written by the static setters on any thread is seen when a
	 * notification is built; while it is null the notification has no content text.
	 */
	private static volatile Playlist playlist;
	private MediaPlayer player;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	static Intent createPlayIntent(Context context, String source, String title) {
		return new Intent(ACTION_PLAY, null, context, AudioService.class)
				.putExtra(EXTRA_SOURCE, source).putExtra(EXTRA_TITLE, title);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs for every intent, so STOP needs no branch of its own: the release here plus the
		// stopSelf at the end ends playback.
		stopPlayer();
		if (intent != null && ACTION_PLAY.equals(intent.getAction())) {
			player = new MediaPlayer();
			try {
				player.setDataSource(intent.getStringExtra(EXTRA_SOURCE));
				// Playback starts only once the asynchronous preparation finishes; when the track
				// ends, stopSelf leads to onDestroy, which releases the player and cancels the
				// notification.
				player.setOnPreparedListener(MediaPlayer::start);
				player.setOnCompletionListener(done -> stopSelf());
				player.prepareAsync();
				showNotification(intent.getStringExtra(EXTRA_TITLE));
				return START_NOT_STICKY;
			} catch (IOException | RuntimeException e) {
				// A setup failure shows its message in a toast and falls through to stopSelf; the
				// half-built player is still in the field, so onDestroy releases it.
				Toast.makeText(this, getString(R.string.unable_to_play, e.getMessage()), Toast.LENGTH_LONG).show();
			}
		}
		stopSelf();
		return START_NOT_STICKY;
	}

	private void showNotification(String title) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Needed on Android O and later, where a notification is not shown unless its channel
			// exists; creating an existing channel again changes nothing.
			manager.createNotificationChannel(new NotificationChannel("audio_playback",
					getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		PendingIntent stop = PendingIntent.getService(this, 0,
				new Intent(ACTION_STOP, null, this, AudioService.class), PendingIntent.FLAG_IMMUTABLE);
		// Read once into a local so that the null check and the use see the same value even if a
		// setter runs between them.
		Playlist current = playlist;
		Notification notification = new NotificationCompat.Builder(this, "audio_playback")
				.setSmallIcon(android.R.drawable.ic_media_play).setContentTitle(title)
				.setContentText(current != null ? current.title : null).setOngoing(true)
				.addAction(android.R.drawable.ic_media_pause, getString(R.string.stop), stop).build();
		manager.notify(R.id.now_playing_notification, notification);
	}

	private void stopPlayer() {
		if (player != null) {
			player.release();
			player = null;
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(R.id.now_playing_notification);
		}
	}

	@Override
	public void onDestroy() {
		stopPlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
