/*
 * Drives the app's screens and service under Robolectric on a fake WiFi network, with Desktop
 * objects serving as ClipSync servers on loopback addresses. Tests start activities and the
 * service themselves from the intents those screens recorded and hand results back with
 * returnResult. The service and scan threads report to the main looper, so tests poll with
 * idleUntil or scansDone, which run the looper's queued work. The app's static fields survive
 * between tests and are reset in the setup.
 */
package be.selvara.clipsync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The app in use on a phone on WiFi "HomeNet", with desktops of the test's own on loopback addresses. */
@RunWith(RobolectricTestRunner.class)
public class ClipSyncTest {

	/** Greets each phone in turn, queues the clips that it gets, and sends to the phone. */
	static class Desktop {
		/**
		 * Clips from the phone, decoded and in arrival order; tests poll this queue with a
		 * timeout.
		 */
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		final ServerSocket serverSocket;
		/**
		 * The latest accepted connection, which send writes to and the cleanup closes.
		 */
		Socket phone;

		Desktop(String address, String greeting) throws Exception {
			// Binding the service's port on a chosen address lets several desktops run at once on
			// different loopback addresses.
			serverSocket = new ServerSocket(ClipSyncService.PORT, 50, InetAddress.getByName(address));
			new Thread(() -> {
				try {
					// The loop ends only when closing the server socket makes accept throw; every
					// exception is swallowed.
					while (true) {
						phone = serverSocket.accept();
						// The greeting goes out at once, before anything is read.
						phone.getOutputStream().write((greeting + "\n").getBytes("UTF-8"));
						BufferedReader in = new BufferedReader(new InputStreamReader(phone.getInputStream(), "UTF-8"));
						for (String line; (line = in.readLine()) != null;)
							received.add(new String(Base64.decode(line, 0), "UTF-8"));
					}
				} catch (Exception e) {
				}
			}).start();
		}

		void send(String clip) throws Exception {
			// NO_WRAP keeps a clip with newlines on one line.
			phone.getOutputStream().write((Base64.encodeToString(clip.getBytes("UTF-8"), Base64.NO_WRAP) + "\n").getBytes("UTF-8"));
		}
	}

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = Helper.getPreferences(app);
	ArrayList<Desktop> desktops = new ArrayList<Desktop>();
	ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
	NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void pastFirstStartOnWifi() throws Exception {
		// ActivityMain then behaves as already started in this process and opens no welcome or
		// vote screen; tests of the first start set it back to false.
		ActivityMain.isCreated = true;
		// The static field would otherwise carry a connection over from an earlier test.
		ClipSyncService.syncing = null;
		// Address .9 puts the phone on the 127.0.0. network that the scan probes.
		wifi(true, "127.0.0.9");
	}

	@After
	public void closeDesktops() throws Exception {
		for (Desktop desktop : desktops) {
			// Closing the server socket ends its accept loop and frees the port for the next test.
			desktop.serverSocket.close();
			if (desktop.phone != null)
				desktop.phone.close();
		}
	}

	Desktop desktop(String address, String greeting) throws Exception {
		desktops.add(new Desktop(address, greeting));
		return desktops.get(desktops.size() - 1);
	}

	/** WiFi up or down, and the phone's address (none when null). */
	void wifi(boolean up, String address) throws Exception {
		// The NetworkInfo is connected only when up is true, and isWifiConnected reads exactly
		// that.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, up));
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeNet");
		// With no address the connection info reports 0, which the scan treats as having no WiFi.
		if (address != null)
			shadowOf(info).setInetAddress(InetAddress.getByName(address));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	static Server server(String ip, String name, long lastConnectTime) {
		Server server = new Server();
		server.ip = ip;
		server.name = name;
		server.lastConnectTime = lastConnectTime;
		return server;
	}

	static <T extends Activity> T start(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static <T extends Activity> T startForResult(Class<T> screen, Activity from) {
		// Takes the intent the other screen started for a result and starts that screen from it.
		return start(screen, shadowOf(from).peekNextStartedActivityForResult().intent);
	}

	static String startedScreen(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Hands the result that one screen set to the screen that started it, as the system would. */
	static void returnResult(Activity from, Activity to) {
		shadowOf(to).receiveResult(shadowOf(to).getNextStartedActivityForResult().intent,
				shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	ServiceController<ClipSyncService> startedService() {
		// Builds the service from the intent the app last started, then creates it and runs
		// onStartCommand with startId 1.
		return Robolectric.buildService(ClipSyncService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
	}

	static void click(Activity screen, int id) {
		screen.findViewById(id).performClick();
	}

	static void type(Activity screen, int id, String text) {
		screen.<TextView>findViewById(id).setText(text);
	}

	static String text(Activity screen, int id) {
		return screen.<TextView>findViewById(id).getText().toString();
	}

	static String rowText(Activity screen, int list, int position, int id) {
		ListView view = screen.findViewById(list);
		// Builds a fresh row from the adapter rather than reading the list's own children.
		return ((TextView) view.getAdapter().getView(position, null, view).findViewById(id)).getText().toString();
	}

	static int count(Activity screen, int list) {
		return screen.<ListView>findViewById(list).getCount();
	}

	static void idleUntil(Callable<Boolean> condition) throws Exception {
		// Polls every 10 ms for up to 5 s and idles the main looper each time, so runnables posted
		// from background threads get to run.
		for (long end = System.currentTimeMillis() + 5000; !condition.call(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	// Screens and stored servers

	@Test
	public void mainListsRecentServersNewestFirst() {
		ActivityMain main = start(ActivityMain.class, null);
		assertEquals(View.VISIBLE, main.findViewById(R.id.vwListEmpty).getVisibility());

		DBHelper.saveServer(server("10.0.0.2", "Old", 1000), app);
		DBHelper.saveServer(server("10.0.0.3", "", 3000), app);
		// Saved again under its IP, a server keeps its one row.
		DBHelper.saveServer(server("10.0.0.2", "Older", 2000), app);
		// A fresh screen reads the stored rows again.
		main = start(ActivityMain.class, null);
		assertEquals(2, count(main, R.id.listViewRecentServers));
		assertEquals(View.GONE, main.findViewById(R.id.vwListEmpty).getVisibility());
		// Time 3000 is the newest, and its empty name makes the row show the IP.
		assertEquals("10.0.0.3", rowText(main, R.id.listViewRecentServers, 0, R.id.lblServerName));
		assertEquals("Older", rowText(main, R.id.listViewRecentServers, 1, R.id.lblServerName));
	}

	@Test
	public void welcomeShowsAtFirstStartInAProcessUntilSkipped() {
		ActivityMain.isCreated = false;
		// A first start opens the welcome screen; a second start in the same process opens
		// nothing.
		assertEquals(ActivityWelcome.class.getName(), startedScreen(start(ActivityMain.class, null)));
		assertNull(startedScreen(start(ActivityMain.class, null)));

		ActivityWelcome welcome = start(ActivityWelcome.class, null);
		welcome.<CheckBox>findViewById(R.id.cbx_welcome_dontshow).setChecked(true);
		// The checkbox writes the preference at once, before the OK button is pressed.
		assertTrue(prefs.getBoolean("skipwelcome", false));
		click(welcome, R.id.btn_welcome_ok);
		assertTrue(welcome.isFinishing());

		ActivityMain.isCreated = false;
		assertNotEquals(ActivityWelcome.class.getName(), startedScreen(start(ActivityMain.class, null)));
	}

	@Test
	public void voteOpensForAnEarlierUserAndBothButtonsStoreVoted() {
		prefs.edit().putBoolean("skipwelcome", true).commit();
		ActivityMain.isCreated = false;
		// With the welcome skipped and no vote stored, a first start opens the vote screen.
		assertEquals(ActivityVote.class.getName(), startedScreen(start(ActivityMain.class, null)));

		click(start(ActivityVote.class, null), R.id.btn_vote_nok);
		assertTrue(prefs.getBoolean("voted", false));

		// Removing the flag lets the OK button be checked on its own.
		prefs.edit().remove("voted").commit();
		ActivityVote vote = start(ActivityVote.class, null);
		click(vote, R.id.btn_vote_ok);
		assertTrue(shadowOf(vote).getNextStartedActivity().getDataString().endsWith("?id=be.selvara.clipsync"));
		assertTrue(prefs.getBoolean("voted", false));

		ActivityMain.isCreated = false;
		// Once voted, a first start opens no screen.
		assertNull(startedScreen(start(ActivityMain.class, null)));
	}

	static RoboMenuItem contextItem(int id) {
		return new RoboMenuItem(id) {
			@Override
			public AdapterView.AdapterContextMenuInfo getMenuInfo() {
				// Every item made here points at list position 0.
				return new AdapterView.AdapterContextMenuInfo(null, 0, 0);
			}
		};
	}

	@Test
	public void contextMenuEditsTheSameRowAndDeletesIt() {
		DBHelper.saveServer(server("10.0.0.2", "Desk", 1000), app);
		DBHelper.saveServer(server("10.0.0.3", "", 0), app);
		ActivityMain main = start(ActivityMain.class, null);

		main.onContextItemSelected(contextItem(R.id.edit_server));
		ActivityEditServer editor = startForResult(ActivityEditServer.class, main);
		assertEquals("10.0.0.2", text(editor, R.id.editTextIP));
		type(editor, R.id.editTextName, "Work");
		click(editor, R.id.btnSave);
		returnResult(editor, main);
		// The saved edit updates the same row rather than adding a new one.
		assertEquals(2, DBHelper.getRecentServers(app).size());
		assertEquals("Work", DBHelper.getRecentServers(app).get(0).name);

		ClipSyncService.syncing = server("10.0.0.3", "", 0);
		main.onContextItemSelected(contextItem(R.id.delete_server));
		// Deleting a server that is not syncing leaves the service running.
		assertNull(shadowOf(app).getNextStoppedService());
		main.onContextItemSelected(contextItem(R.id.delete_server));
		assertTrue(DBHelper.getRecentServers(app).isEmpty());
		assertEquals(0, count(main, R.id.listViewRecentServers));
		// The second delete removes the syncing server, now at position 0, and stops the service.
		assertNotNull(shadowOf(app).getNextStoppedService());
	}

	@Test
	public void optionsMenuOpensPreferencesAddServerAndHelp() {
		ActivityMain main = start(ActivityMain.class, null);
		shadowOf(main).clickMenuItem(R.id.preferences);
		ActivityPreferences preferences = start(ActivityPreferences.class, shadowOf(main).getNextStartedActivity());
		((CheckBoxPreference) preferences.findPreference("skipwelcome")).setChecked(true);
		// The preference screen's checkbox writes the same skipwelcome key as the welcome screen.
		assertTrue(prefs.getBoolean("skipwelcome", false));

		shadowOf(main).clickMenuItem(R.id.add_server);
		assertNotNull(startForResult(ActivityAddServer.class, main));

		shadowOf(main).clickMenuItem(R.id.help);
		assertEquals("http://appmaker.example/cs", shadowOf(main).getNextStartedActivity().getDataString());
	}

	// Connecting and syncing

	@Test
	public void manualEntryStopsWithoutAnIpOrWifi() throws Exception {
		ActivityEditServer editor = start(ActivityEditServer.class, new Intent().putExtra("new", true));
		type(editor, R.id.editTextIP, "  ");
		click(editor, R.id.btnConnectManual);
		// A blank IP is rejected before any WiFi check.
		assertTrue(text(editor, R.id.lblStatus).contains("fill in the Server IP"));

		wifi(false, null);
		type(editor, R.id.editTextIP, "127.0.0.21");
		click(editor, R.id.btnConnectManual);
		assertTrue(text(editor, R.id.lblStatus).contains("You need WiFi"));
	}

	@Test
	public void manualEntryConnectsSyncsBothWaysAndATapDisconnects() throws Exception {
		// The greeted name differs from the typed one, so the stored name shows which one is kept.
		Desktop desktop = desktop("127.0.0.21", "CLIPSYNC 2 Office PC");
		ActivityMain main = start(ActivityMain.class, null);
		click(main, R.id.btnAddServer);
		ActivityAddServer add = startForResult(ActivityAddServer.class, main);
		click(add, R.id.btnManual);
		ActivityEditServer editor = startForResult(ActivityEditServer.class, add);
		type(editor, R.id.editTextIP, "127.0.0.21");
		type(editor, R.id.editTextName, "Office");
		click(editor, R.id.btnConnectManual);
		// The results travel back up the chain of screens, and only then is the service started
		// from the recorded intent.
		returnResult(editor, add);
		returnResult(add, main);

		var service = startedService();
		// Waits for the connected server to be stored.
		idleUntil(() -> !DBHelper.getRecentServers(app).isEmpty());
		assertFalse(Helper.dialogConnecting.isShowing());
		Server stored = DBHelper.getRecentServers(app).get(0);
		assertEquals("127.0.0.21 Office HomeNet", stored.ip + " " + stored.name + " " + stored.ssid);
		assertTrue(stored.lastConnectTime > 0);
		assertNotNull(shadowOf(notifications).getNotification(2));
		assertEquals("Syncing with Office", text(main, R.id.lblServiceStatus));

		clipboard.setPrimaryClip(ClipData.newPlainText("", "from the phone, é"));
		// The accented character checks UTF-8 on the way out.
		assertEquals("from the phone, é", desktop.received.poll(5, TimeUnit.SECONDS));
		desktop.send("from the desktop\nsecond line");
		// A multi-line clip arrives whole because it travels as one Base64 line.
		idleUntil(() -> clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("second line"));
		// The desktop's clip isn't sent back: the next one that it gets is the phone's next copy.
		clipboard.setPrimaryClip(ClipData.newPlainText("", "again"));
		assertEquals("again", desktop.received.poll(5, TimeUnit.SECONDS));

		// Tapping the syncing server's row stops the service.
		shadowOf(main.<ListView>findViewById(R.id.listViewRecentServers)).performItemClick(0);
		assertNotNull(shadowOf(app).getNextStoppedService());
		// The stop is only recorded, so the test destroys the service itself; onDestroy cancels
		// notification 2, and the status returns to not connected.
		service.destroy();
		idleUntil(() -> shadowOf(notifications).getNotification(2) == null);
		assertEquals("Not connected", text(main, R.id.lblServiceStatus));
	}

	void failedConnection(ActivityMain main, String ip, String message) throws Exception {
		// Started from an activity, so the connecting dialog opens before the failure dialog.
		Helper.startClipSyncService(main, server(ip, "Desk", 0));
		startedService();
		// The connecting dialog comes first.
		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != Helper.dialogConnecting);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Could not connect", shadowOf(dialog).getTitle().toString());
		assertTrue(shadowOf(dialog).getMessage().toString().contains(message));
		// The neutral button closes the dialog and may start another screen, which the caller then
		// checks.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void failedConnectionsOpenTheirDialogs() throws Exception {
		ActivityMain main = start(ActivityMain.class, null);
		// No desktop listens at this address, so the connect fails.
		failedConnection(main, "127.0.0.24", "failed to connect to Desk (IP:127.0.0.24)");
		// After that dialog, the edit screen has been started for the same IP.
		assertEquals("127.0.0.24", startForResult(ActivityEditServer.class, main).server.ip);

		desktop("127.0.0.25", "CLIPSYNC 1 Old");
		// Version 1 is below 2, so the old-server reason is broadcast.
		failedConnection(main, "127.0.0.25", "latest ClipSync Server");
		desktop("127.0.0.26", "HTTP/1.1 400 Bad Request");
		// A reply that is not a ClipSync greeting counts as a failed connection.
		failedConnection(main, "127.0.0.26", "failed to connect");

		wifi(false, null);
		// Without WiFi the service stops before it tries to connect.
		failedConnection(main, "127.0.0.26", "connected trough WiFi");
		assertEquals(android.provider.Settings.ACTION_WIFI_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		assertEquals("No WiFi connection", text(main, R.id.lblServiceStatus));
	}

	// The LAN scan

	/** Waits for the scans that were started, then runs what they hand to the main thread. */
	static void scansDone() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// AsyncTask.execute runs tasks one at a time on this serial executor, so this task runs
		// only after the scans queued before it have finished.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Each scan's onPostExecute then runs on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void scanListsTheDesktopsOfTheNetworkAndAPickConnects() throws Exception {
		desktop("127.0.0.5", "CLIPSYNC 2 Office PC");
		desktop("127.0.0.7", "CLIPSYNC 2 Laptop");
		ActivityMain main = start(ActivityMain.class, null);
		click(main, R.id.btnAddServer);
		ActivityAddServer add = startForResult(ActivityAddServer.class, main);
		click(add, R.id.btnRefresh);
		// Two scans run, yet the list holds each desktop once because each result clears the
		// adapter first.
		click(add, R.id.imageViewRefresh);
		scansDone();
		assertEquals(2, count(add, R.id.listViewServers));
		// Host 5 comes before host 7, since the scan keeps host order.
		assertEquals("Office PC", rowText(add, R.id.listViewServers, 0, R.id.lblServerName));
		assertEquals("Laptop", rowText(add, R.id.listViewServers, 1, R.id.lblServerName));

		// Picking row 1 connects to the laptop at 127.0.0.7.
		shadowOf(add.<ListView>findViewById(R.id.listViewServers)).performItemClick(1);
		returnResult(add, main);
		var service = startedService();
		idleUntil(() -> ClipSyncService.syncing != null);
		assertEquals("127.0.0.7", ClipSyncService.syncing.ip);
		// Started for another server, it switches; that desktop closes the connection, and it stops.
		Helper.startClipSyncService(app, server("127.0.0.5", "", 0));
		service.startCommand(0, 2);
		idleUntil(() -> ClipSyncService.syncing != null && ClipSyncService.syncing.ip.equals("127.0.0.5"));
		// The desktop's close makes readLine return null with no failure reason, so the service
		// stops itself without an error broadcast.
		desktops.get(0).phone.close();
		idleUntil(() -> shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void scanSaysWhenItFindsNoneOrHasNoWifi() throws Exception {
		// Opening the screen starts a scan, and with no desktops it finds none.
		ActivityAddServer add = start(ActivityAddServer.class, null);
		scansDone();
		assertEquals(add.getString(R.string.no_servers_found), text(add, R.id.lblEmptyText));

		// Without an address the scan gets 0 and reports that WiFi is needed.
		wifi(false, null);
		click(add, R.id.btnRefresh);
		scansDone();
		assertEquals(add.getString(R.string.wifi_needed), text(add, R.id.lblEmptyText));
	}
}
