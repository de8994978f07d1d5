/*
 * Shows the recently used servers from the database and lets the user start or stop syncing with
 * one by tapping it. It also reacts to the sync service's broadcasts. Servers come back from
 * ActivityAddServer (request 0) and ActivityEditServer (request 2) through onActivityResult, which
 * either stores them or starts the service for them. DataUpdateReceiver is registered in onResume
 * and unregistered in onPause. It turns "CS_*" broadcasts into status updates, a saved connection
 * record or a failure dialog, then reloads the list. reloadServerList rebuilds the adapter from
 * the database only when flag_reloadAll is set; otherwise it just redraws the rows already shown.
 */
package be.selvara.clipsync;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

public class ActivityMain extends Activity {

	/**
	 * One receiver instance serves every filter and is kept across pause and resume, so the single
	 * unregisterReceiver in onPause removes all six registrations.
	 */
	private DataUpdateReceiver dataUpdateReceiver;
	public static ListView lvServersRecent;
	public static LinearLayout vwListEmpty;
	public static ServersAdapter serversAdapterRecent;
	public static Button btnAddServer;
	public static View vwHearderRecent;
	public static TextView lblHeaderRecent;
	private SharedPreferences prefs;
	/**
	 * Static, so it outlives this activity instance: the welcome, vote and run-count steps in
	 * onCreate run once per process, not on every re-creation such as a rotation.
	 */
	public static boolean isCreated = false;
	/**
	 * Set whenever the database may hold changes the adapter lacks; reloadServerList clears it
	 * after rebuilding.
	 */
	private boolean flag_reloadAll = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_main);
		prefs = Helper.getPreferences(this);

		vwHearderRecent = findViewById(R.id.header_recent_servers);
		lblHeaderRecent = (TextView) vwHearderRecent.findViewById(R.id.lblHeader);
		lblHeaderRecent.setText(this.getString(R.string.header_recent_servers));

		lvServersRecent = (ListView) findViewById(R.id.listViewRecentServers);
		vwListEmpty = (LinearLayout) findViewById(R.id.vwListEmpty);
		btnAddServer = (Button) findViewById(R.id.btnAddServer);

		// Forcing a full reload here builds this instance's adapter; without it reloadServerList
		// would call notifyDataSetChanged on a missing or stale adapter.
		flag_reloadAll = true;
		reloadServerList();

		if (!isCreated) {

			// The welcome screen keeps appearing until the user ticks its checkbox, which
			// ActivityWelcome stores as "skipwelcome".
			if (!prefs.getBoolean("skipwelcome", false))
				startActivity(new Intent(this, ActivityWelcome.class));

			boolean user_has_updated_just_now = false;
			// A non-empty store without a "voted" key means the app has run before and the vote
			// prompt was never answered; an empty store at this point is not counted.
			if (prefs.getAll().size() > 0 && !prefs.contains("voted")) {
				user_has_updated_just_now = true;
			}
			// True when "voted" is missing or false; ActivityVote sets it to true from either of
			// its buttons.
			boolean user_has_not_been_asked_to_vote = prefs.getBoolean("voted", false) ? false : true;
			// These writes come after the checks above. First run: the store is empty, so no
			// prompt, and these two keys are written. Next process start: the store is non-empty
			// and has no "voted", so the prompt shows.
			prefs.edit().putInt("app_version_code", 6).commit();
			// Each pass adds one run, e.g. a stored 4 becomes 5.
			int num_runs = prefs.getInt("number_of_runs", 0);
			prefs.edit().putInt("number_of_runs", ++num_runs).commit();

			Log.d("clipsync", "INTITAL SETUP SHIT: user_has_not_been_asked_to_vote = " + user_has_not_been_asked_to_vote
					+ " AND user_has_updated_just_now = " + user_has_updated_just_now);

			if (user_has_not_been_asked_to_vote && user_has_updated_just_now) {
				Intent i = new Intent(this, ActivityVote.class);
				startActivity(i);
			}
		}

		isCreated = true;

		Helper.setStatus(this);
		
		
		lvServersRecent.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Server server = (Server) lvServersRecent.getItemAtPosition(position);

				Context context = ActivityMain.this;

				// When Helper.isServiceRunning reports true for the tapped server the service is
				// stopped; otherwise it is started for that server.
				if (Helper.isServiceRunning(ActivityMain.this, server)) {
					Helper.stopClipSyncService(context);
				} else {
					Helper.startClipSyncService(context, server);
				}
				// flag_reloadAll is not set here, so this only redraws the existing rows and does
				// not re-read the database.
				reloadServerList();
			}
		});

		btnAddServer.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityMain.this, ActivityAddServer.class);

				startActivityForResult(i, 0);

			}
		});

		registerForContextMenu(lvServersRecent);
	}


	public void reloadServerList() {

		if (flag_reloadAll) {
			Log.d("clipsync", "reloading server list to the maxxx!");

			Log.d("clipsync", "GETTING ALL SERVERS FROM DB");
			// The database is read only on this full-reload path; the returned list becomes the
			// adapter's backing list.
			ArrayList<Server> servers = DBHelper.getRecentServers(this);


			serversAdapterRecent = new ServersAdapter(this, R.layout.v_listitem_server, servers);

				lvServersRecent.setEmptyView(vwListEmpty);

			lvServersRecent.setAdapter(serversAdapterRecent);
			flag_reloadAll = false;

		}

		// On the short path this only asks the current adapter to redraw, so it relies on an
		// adapter having been built earlier.
		serversAdapterRecent.notifyDataSetChanged();
	}

	@Override
	protected void onResume() {
		super.onResume();
		reloadServerList();

		if (dataUpdateReceiver == null)
			dataUpdateReceiver = new DataUpdateReceiver();
		// Each filter is registered separately on the same receiver, and onReceive tells them
		// apart by the action string.
		registerReceiver(dataUpdateReceiver, new IntentFilter("CS_stop"));
		registerReceiver(dataUpdateReceiver, new IntentFilter("CS_noconnect"));
		registerReceiver(dataUpdateReceiver, new IntentFilter("CS_connected"));
		registerReceiver(dataUpdateReceiver, new IntentFilter("CS_nowifi"));
		registerReceiver(dataUpdateReceiver, new IntentFilter("CS_oldserver"));
		registerReceiver(dataUpdateReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

	}

	@Override
	protected void onPause() {
		super.onPause();
		if (dataUpdateReceiver != null)
			unregisterReceiver(dataUpdateReceiver);

		// A connecting dialog still showing is cancelled so that it does not remain after the
		// activity leaves the screen.
		if (Helper.dialogConnecting != null) {
			Helper.dialogConnecting.cancel();
		}

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		
		Server server = (Server)lvServersRecent.getItemAtPosition(info.position);
		
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.m_context_server, menu);
	    
	    if (Helper.isServiceRunning(this, server)){
	    	// The first item of m_context_server is assumed to be the connect entry handled as
	    	// R.id.connect_server below; it is relabelled when that server's service is running.
	    	menu.getItem(0).setTitle("Disconnect");
	    }
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
	  AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
	  Server server = (Server)lvServersRecent.getItemAtPosition(info.position);
	  
	  switch (item.getItemId()) {
	    
	    case R.id.connect_server:
	    	if (Helper.isServiceRunning(this, server)){
	            Helper.stopClipSyncService(this);
	        }else{
	            Helper.startClipSyncService(this, server);
	        }
	    	
	      return true;
	      
	    case R.id.edit_server:
	    	Intent i = new Intent(this, ActivityEditServer.class);
			i.putExtras(server.toBundle());
			
			startActivityForResult(i, 2);
	      return true;
	    case R.id.delete_server:
	    	// The row leaves the adapter only after the database delete succeeds; if the service
	    	// was syncing with this server it is stopped first.
	    	boolean deleted = DBHelper.deleteServer(server, this);
	    	if (deleted){
	    		if (Helper.isServiceRunning(this, server))
	    			Helper.stopClipSyncService(this);
                serversAdapterRecent.remove(server);
                reloadServerList();
	    	}
	      return true;
	  }
	  
	  return super.onContextItemSelected(item);
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.m_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case R.id.preferences:
			Intent settingsActivity = new Intent(this, ActivityPreferences.class);
			startActivity(settingsActivity);
			return true;
		case R.id.add_server:
			Intent intent = new Intent(this, ActivityAddServer.class);
			startActivityForResult(intent, 0);
			return true;
		case R.id.help:
			Uri uri = Uri.parse("http://appmaker.example/cs");
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {


		// Any OK result marks the list for a full rebuild, which happens at the next
		// reloadServerList call, e.g. in onResume, which Android runs after onActivityResult.
		if (resultCode == Activity.RESULT_OK) {
			flag_reloadAll = true;
			if (requestCode == 0 || requestCode == 2) {
				Bundle extras = data.getExtras();
				// A server picked from the scan list carries no "save_only", so getBoolean yields
				// false and the server is connected to. The key is removed so the Server is built
				// from server fields only.
				boolean saveonly = extras.getBoolean("save_only");
				extras.remove("save_only");
				Server serverToConnect = new Server(extras);

				if (saveonly) {

					DBHelper.saveServer(serverToConnect, this);
					flag_reloadAll = true;

				} else {
					// Connecting does not save here; the server is stored once the service
					// broadcasts "CS_connected" and onServiceConnected runs.
					Helper.startClipSyncService(this, serverToConnect);

				}
			}
		}
	}


	private void onServiceConnected() {

		Helper.setStatus(this);
		// Stamps the current time in milliseconds and the current SSID onto the service's server
		// before saving it, then forces a full reload so the list shows the stored values.
		ClipSyncService.server.lastConnectTime = (new Date()).getTime();
		ClipSyncService.server.ssid = Helper.getSSID(this);
		Log.d("clipsync", "SAVING SERVER " + ClipSyncService.server.name + " TO DB");
		DBHelper.saveServer(ClipSyncService.server, this);
		flag_reloadAll = true;
		reloadServerList();


	}

	private void onConnectionFailed(String reason) {

		Helper.setStatus(this);
		boolean reason_nowifi = reason.equals("CS_nowifi");
		boolean reason_noconnect = reason.equals("CS_noconnect");
		boolean reason_oldserver = reason.equals("CS_oldserver");

		final Server server = ClipSyncService.server;
		// A blank name falls back to the bare IP. Name "Desk" gives "Desk (IP:" followed by the IP
		// and ")".
		String servername = server.name.trim().equals("") ? server.ip : server.name + " (IP:" + server.ip + ")";

		AlertDialog.Builder builder = new AlertDialog.Builder(ActivityMain.this);

		String message = "";
		// If the reason matches none of the three, the message stays empty and the dialog shows
		// only its title and buttons.
		if (reason_noconnect) 
			message = "ClipSync failed to connect to " + servername +
			".\nCheck the IP Address and make sure ClipSync Server is running on your desktop.";
		else if (reason_nowifi) 
			message = "You need to be connected trough WiFi to use ClipSync";
		else if (reason_oldserver) 
			message = "You don't have the latest ClipSync Server running on your desktop. " +
			"Please get it at " 
			+ this.getString(R.string.download_server_url) + " and try again.";
		
		builder.setTitle("Could not connect");
		builder.setIcon(R.drawable.ic_launcher);

		builder.setMessage(message);
		final Activity main = this;
		// "Try Again" toggles the same way as a list tap, so if the service still reports running
		// for this server it is stopped rather than restarted.
		builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				
				if (Helper.isServiceRunning(main, server)) {
		            Helper.stopClipSyncService(main);
		        }else{
		            Helper.startClipSyncService(main, server);
		        }

				dialog.cancel();
				
			}
		});
		// The neutral button depends on the reason: Edit Server for a failed connect, with its
		// result coming back as request 2; WiFi settings for no WiFi; and none for an old server.
		if (reason_noconnect) {
			builder.setNeutralButton("Edit Server", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Intent i = new Intent(main, ActivityEditServer.class);
					i.putExtras(server.toBundle());

					main.startActivityForResult(i, 2);
				}
			});
		} else if (reason_nowifi) {
			builder.setNeutralButton("Open WiFi Settings", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					main.startActivity(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS));
					dialog.cancel();
				}
			});
		}
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.show();



	}

	private class DataUpdateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String msg = intent.getAction();
			// Any action not starting with "android" counts as a ClipSync broadcast; only these
			// dismiss the connecting dialog and reload the list, so a connectivity change just
			// refreshes the status.
			boolean is_csBroadcast = (!msg.startsWith("android"));
			
			if (Helper.dialogConnecting != null && is_csBroadcast) {
				Helper.dialogConnecting.dismiss();
			}

			if (msg.equals("CS_stop")) {

				Helper.cancelNotification(context, 2);
				Helper.setStatus(ActivityMain.this);

			} else
			if (msg.equals("CS_noconnect")) {
				Log.d("clipsync", "Broadcast noconnect received");
				onConnectionFailed("CS_noconnect");
			} else
			if (msg.equals("CS_nowifi")) {
				Log.d("clipsync", "Broadcast nowifi received");
				onConnectionFailed("CS_nowifi");
			} else {

				if (msg.equals("CS_oldserver")) {
					Log.d("clipsync", "Broadcast oldserver received");
					onConnectionFailed("CS_oldserver");
				} else {

					if (msg.equals("CS_connected")) {

						ActivityMain.this.onServiceConnected();

					} else {
						if (msg.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
							Helper.setStatus(ActivityMain.this);
						}
					}
				}
			}

			if (is_csBroadcast)
				reloadServerList();
		}
	}

}
