/*
 * Collects static calls shared by the screens. Starting sync stores the target in
 * ClipSyncService.server before startService, because onStartCommand reads it from there, and
 * shows a connecting dialog when called from an activity. The service's static syncing field
 * drives the status line and the syncing check. The nested ListServers task probes every host of
 * the phone's /24 WiFi network for a ClipSync greeting and fills the add-server screen's static
 * adapter and empty label.
 */
package be.selvara.clipsync;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Calls that the screens share: preferences, the sync service, the status line and the LAN scan.
 */
public class Helper {

	/**
	 * Set only when sync is started from an activity, and it keeps the last dialog shown.
	 */
	public static ProgressDialog dialogConnecting;

	public static SharedPreferences getPreferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static void startClipSyncService(Context context, Server server) {
		ClipSyncService.server = server;
		if (context instanceof Activity)
			dialogConnecting = ProgressDialog.show(context, "", context.getString(R.string.connecting, server), true, true);
		context.startService(new Intent(context, ClipSyncService.class));
	}

	public static void stopClipSyncService(Context context) {
		context.stopService(new Intent(context, ClipSyncService.class));
	}

	/** True while the service syncs with a server of that IP. */
	public static boolean isServiceRunning(Context context, Server server) {
		// Compares by IP, so a stored row and a scanned copy of the same desktop both count as
		// syncing.
		return ClipSyncService.syncing != null && ClipSyncService.syncing.ip.equals(server.ip);
	}

	/** The main screen's status line: no WiFi, syncing, or not connected. */
	public static void setStatus(Activity activity) {
		TextView lblStatus = (TextView) activity.findViewById(R.id.lblServiceStatus);
		if (!isWifiConnected(activity))
			lblStatus.setText(R.string.status_nowifi);
		else if (ClipSyncService.syncing != null)
			lblStatus.setText(activity.getString(R.string.status_syncing, ClipSyncService.syncing));
		else
			lblStatus.setText(R.string.status_not_connected);
	}

	public static void cancelNotification(Context context, int id) {
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
	}

	/** The WiFi network's name, "" when it is unknown. */
	public static String getSSID(Context context) {
		String ssid = wifiManager(context).getConnectionInfo().getSSID();
		if (ssid == null || ssid.equals(WifiManager.UNKNOWN_SSID))
			return "";
		// The connection info wraps a named network in double quotes; removing them stores the
		// bare SSID.
		return ssid.replace("\"", "");
	}

	static boolean isWifiConnected(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// No WiFi network info at all counts as not connected.
		return wifi != null && wifi.isConnected();
	}

	private static WifiManager wifiManager(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/** Version and name from the desktop's greeting "CLIPSYNC version name", or null. */
	static String[] parseGreeting(String line) {
		// The digit limit keeps the version within int range; example: "CLIPSYNC 2 Office PC"
		// gives {"2", "Office PC"}, "CLIPSYNC 2" gives {"2", ""}, and an HTTP status line gives
		// null.
		if (line == null || !line.matches("CLIPSYNC \\d{1,9}( .*)?"))
			return null;
		// A limit of 3 keeps the spaces inside the name.
		String[] parts = line.split(" ", 3);
		return new String[] { parts[1], parts.length > 2 ? parts[2] : "" };
	}

	/** Lists in ActivityAddServer the desktop servers that greet on the phone's WiFi /24 network. */
	public static class ListServers extends AsyncTask<Void, Void, ArrayList<Server>> {

		private ActivityAddServer activity;

		public ListServers(ActivityAddServer activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			ActivityAddServer.lblEmptyText.setText(R.string.searching);
		}

		@Override
		protected ArrayList<Server> doInBackground(Void... params) {
			int ip = wifiManager(activity).getConnectionInfo().getIpAddress();
			// An address of 0 means the phone has none, which onPostExecute shows as needing WiFi.
			if (ip == 0)
				return null;
			// WifiInfo holds the address low byte first.
			String network = (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + ".";
			// 254 probes run 64 at a time, and each takes at most 500 ms to connect plus 1000 ms
			// for the greeting, so the scan ends within about four rounds, around 6 s.
			ExecutorService pool = Executors.newFixedThreadPool(64);
			ArrayList<Future<Server>> answers = new ArrayList<Future<Server>>();
			// Hosts 0 and 255 are skipped; the phone's own address is probed like any other.
			for (int host = 1; host < 255; host++) {
				final String address = network + host;
				answers.add(pool.submit(new Callable<Server>() {
					@Override
					public Server call() {
						return greet(address);
					}
				}));
			}
			ArrayList<Server> servers = new ArrayList<Server>();
			try {
				// Futures are read in submit order, so servers are listed by host number whatever
				// order they answer in.
				for (Future<Server> answer : answers)
					if (answer.get() != null)
						servers.add(answer.get());
			} catch (InterruptedException | ExecutionException e) {
				// On interruption the partial list is dropped and the screen reports that none
				// were found.
				servers.clear();
			}
			pool.shutdownNow();
			return servers;
		}

		private static Server greet(String address) {
			// Every probe has its own socket, which the finally block closes whatever the outcome.
			Socket socket = new Socket();
			try {
				socket.connect(new InetSocketAddress(address, ClipSyncService.PORT), 500);
				socket.setSoTimeout(1000);
				String[] greeting = parseGreeting(
						new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8")).readLine());
				if (greeting == null)
					return null;
				// A scanned server has no id or SSID yet; only its address and greeted name are
				// set.
				Server server = new Server();
				server.ip = address;
				server.name = greeting[1];
				return server;
			} catch (IOException e) {
				return null;
			} finally {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Server> servers) {
			if (servers == null) {
				ActivityAddServer.lblEmptyText.setText(R.string.wifi_needed);
				return;
			}
			// Clearing first means that overlapping scans leave one copy of each server.
			ActivityAddServer.serverListArrayAdapter.clear();
			ActivityAddServer.serverListArrayAdapter.addAll(servers);
			if (servers.isEmpty())
				ActivityAddServer.lblEmptyText.setText(R.string.no_servers_found);
		}
	}
}
