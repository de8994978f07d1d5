/*
 * Runs one clipboard sync connection at a time. Each start closes any earlier socket, checks WiFi,
 * and gives a fresh socket to a reader thread that connects to the static server, checks the
 * greeting and turns each incoming line into a clipboard clip. Results go back to the main thread
 * through a handler, so only the main thread touches the clipboard and the fields. Local clipboard
 * changes are queued on a single sender thread that writes them to the open writer. Every end or
 * failure is announced by a "CS_" broadcast, and a thread whose socket is no longer the current
 * one ends without effect.
 */
package be.selvara.clipsync;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the phone's clipboard in step with one desktop server. After the desktop's greeting
 * "CLIPSYNC version name", each clip is one line of Base64 of its UTF-8 text, both ways.
 */
public class ClipSyncService extends Service implements ClipboardManager.OnPrimaryClipChangedListener {

	public static final int PORT = 8950;
	/**
	 * Both the connect wait and the greeting read give up after this many milliseconds; once
	 * synced, the link waits with no limit.
	 */
	private static final int TIMEOUT = 3000;
	/** The server it syncs with or last tried. It stays set after the service stops. */
	public static Server server;
	/** The server whose connection is open, null while there is none. */
	public static Server syncing;

	private Handler handler;
	private ClipboardManager clipboard;
	private ExecutorService sender;
	private Socket socket;
	private Writer out;
	/** The last clip from the desktop, which is not sent back. */
	private String received;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		sender = Executors.newSingleThreadExecutor();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A new start replaces any running connection, so the old reader thread later finds its
		// socket replaced and ends quietly.
		disconnect();
		if (!Helper.isWifiConnected(this)) {
			sendBroadcast(new Intent("CS_nowifi"));
			stopSelf();
			return START_NOT_STICKY;
		}
		// The static server is read now, on the main thread, so this thread keeps its target even
		// if a later start changes the field.
		final Server target = server;
		final Socket s = new Socket();
		socket = s;
		new Thread() {
			@Override
			public void run() {
				sync(target, s);
			}
		}.start();
		return START_NOT_STICKY;
	}

	/** Off the main thread: the greeting, then each clip that comes in, until the socket closes. */
	private void sync(final Server target, final Socket s) {
		// Stays the no-connection reason for a refused or timed-out connect and for a greeting
		// that does not parse; only a usable greeting clears it.
		String failure = "CS_noconnect";
		try {
			s.connect(new InetSocketAddress(target.ip, PORT), TIMEOUT);
			s.setSoTimeout(TIMEOUT);
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
			String[] greeting = Helper.parseGreeting(in.readLine());
			// parseGreeting allows at most nine digits, so parseInt cannot overflow; "CLIPSYNC 1
			// Old" gives 1 and the old-server reason.
			if (greeting != null && Integer.parseInt(greeting[0]) < 2) {
				failure = "CS_oldserver";
			} else if (greeting != null) {
				failure = null;
				// Clips may be far apart, so after the greeting a read must not time out.
				s.setSoTimeout(0);
				final Writer writer = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
				handler.post(new Runnable() {
					@Override
					public void run() {
						onConnected(target, s, writer);
					}
				});
				String line;
				while ((line = in.readLine()) != null) {
					// A line that is not valid Base64 throws IllegalArgumentException, which ends
					// the loop like a dropped connection.
					final String text = new String(Base64.decode(line, Base64.DEFAULT), "UTF-8");
					handler.post(new Runnable() {
						@Override
						public void run() {
							// Set before the clip so that the change listener sees the same text
							// and does not echo it back to the desktop.
							received = text;
							clipboard.setPrimaryClip(ClipData.newPlainText("ClipSync", text));
						}
					});
				}
			}
		} catch (IOException | IllegalArgumentException e) {
			Log.d("clipsync", "connection to " + target.ip + " ended: " + e);
		}
		final String reason = failure;
		handler.post(new Runnable() {
			@Override
			public void run() {
				// A socket that was replaced or closed by disconnect ends quietly.
				if (socket != s)
					return;
				// Only a failure before a usable greeting is broadcast; a link that ends after
				// connecting just stops the service, whose onDestroy then broadcasts CS_stop.
				if (reason != null)
					sendBroadcast(new Intent(reason));
				stopSelf();
			}
		});
	}

	private void onConnected(Server target, Socket s, Writer writer) {
		// A connection that was replaced or closed before this post ran is never registered.
		if (socket != s)
			return;
		syncing = target;
		out = writer;
		clipboard.addPrimaryClipChangedListener(this);
		sendBroadcast(new Intent("CS_connected"));

		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(getString(R.string.status_syncing, target))
				.setOngoing(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, ActivityMain.class),
						PendingIntent.FLAG_IMMUTABLE))
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(2, notification);
	}

	@Override
	public void onPrimaryClipChanged() {
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0)
			return;
		final String text = clip.getItemAt(0).coerceToText(this).toString();
		// Text equal to the last incoming clip is never sent, including a later copy of that same
		// text on the phone, until another clip arrives.
		if (text.equals(received))
			return;
		final Writer writer = out;
		// Writes leave the main thread and keep their order on the single sender thread; a failed
		// write is only logged.
		sender.execute(new Runnable() {
			@Override
			public void run() {
				try {
					writer.write(Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP) + "\n");
					writer.flush();
				} catch (IOException e) {
					Log.d("clipsync", "could not send a clip: " + e);
				}
			}
		});
	}

	private void disconnect() {
		clipboard.removePrimaryClipChangedListener(this);
		syncing = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
			socket = null;
		}
	}

	@Override
	public void onDestroy() {
		disconnect();
		sender.shutdown();
		Helper.cancelNotification(this, 2);
		sendBroadcast(new Intent("CS_stop"));
		super.onDestroy();
	}
}
