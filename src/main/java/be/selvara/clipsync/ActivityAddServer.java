/*
 * Lets the user pick a ClipSync server found by a LAN scan, or open a form to enter one by hand,
 * and returns the chosen server to the caller as a Bundle with RESULT_OK. onCreate binds the views
 * to static fields, installs an empty ServersAdapter and starts a scan through listServers.
 * listServers clears the adapter and runs Helper.ListServers. Tapping a listed server returns it
 * at once. The manual path goes through ActivityEditServer with request code 1, and
 * onActivityResult passes that screen's OK result on unchanged, so both paths finish with the same
 * result shape.
 */
package be.selvara.clipsync;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ActivityAddServer extends Activity {

	public static View vwHeaderManual;
	public static View vwActivityHeader;
	public static ServersAdapter serverListArrayAdapter;
	public static View vwListEmpty;
	public static ListView listViewServers;
	public static TextView lblEmptyText;
	public static Button btnManual;
	public static Button btnRefresh;
	public static ImageView imgRefreshServers;
	public static Server server;
	public static TextView lblActivityTitle;
	public static TextView lblManualTitle;
	public static AnimationDrawable animationRefresh;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_add_server);

		vwActivityHeader = findViewById(R.id.header);
		lblActivityTitle = (TextView) vwActivityHeader.findViewById(R.id.lbl_title);
		listViewServers = (ListView) findViewById(R.id.listViewServers);
		vwListEmpty = findViewById(R.id.vwListEmpty);
		lblEmptyText = (TextView) findViewById(R.id.lblEmptyText);
		btnRefresh = (Button) findViewById(R.id.btnRefresh);
		// The adapter starts with an empty list that only the scan fills, so the empty view set
		// next stays visible until servers arrive.
		serverListArrayAdapter = new ServersAdapter(this, R.layout.v_listitem_server, new ArrayList<Server>());
		listViewServers.setEmptyView(vwListEmpty);
		listViewServers.setAdapter(serverListArrayAdapter);
		vwHeaderManual = findViewById(R.id.header_manual_add_server);
		lblManualTitle = (TextView) vwHeaderManual.findViewById(R.id.lblHeader);
		imgRefreshServers = (ImageView) findViewById(R.id.imageViewRefresh);
		btnManual = (Button) findViewById(R.id.btnManual);

		

		btnManual.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ActivityAddServer.this, ActivityEditServer.class);
				// The "new" flag makes ActivityEditServer start with blank fields and hide its
				// Save button, so a manual entry can only come back as a connect request.
				i.putExtra("new", true);
				startActivityForResult(i, 1);
			}
		});
		
		final Activity activity = this;
		imgRefreshServers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(activity, "Scanning for ClipSync Servers in LAN", Toast.LENGTH_SHORT).show();
				listServers();
			}
		});

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(activity, "Scanning for ClipSync Servers in LAN", Toast.LENGTH_SHORT).show();
				listServers();
			}
		});
		
		lblActivityTitle.setText(this.getString(R.string.header_a_addServer));
		lblManualTitle.setText(this.getString(R.string.header_manual_add_server));
		
		listServers();
		
		listViewServers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// The picked server is kept in a static field and its Bundle becomes the result,
				// which ActivityMain turns back into a Server with the Bundle constructor.
				ActivityAddServer.server = (Server) listViewServers.getItemAtPosition(position);
				Intent i = new Intent();
				i.putExtras(ActivityAddServer.server.toBundle());
				setResult(RESULT_OK, i);
				
				finish();
				
			}
			
		});

	}

	private void listServers() {
		// Clearing first keeps a repeated scan from listing the same servers twice; the null check
		// skips the clear when no adapter has been created yet.
		if (serverListArrayAdapter != null) {
			serverListArrayAdapter.clear();
		}
		new Helper.ListServers(this).execute();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Only request code 1, the manual form, is handled; a cancelled form leaves this screen
		// open so a scanned server can still be picked.
		if (requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				
				setResult(RESULT_OK, intent);
				finish();
			}
		}

	}

}
