/*
 * Collects a server IP and display name, either blank for a new entry or filled from the launching
 * intent's extras, and returns them as a Server Bundle with RESULT_OK. The Connect button and the
 * Enter key in the name field call save("connect"), and the Save button calls save("save"). save
 * adds a "save_only" flag that tells the caller whether to only store the server or also start
 * syncing with it. It refuses an empty IP, and for connect it refuses when WiFi is down; in both
 * cases it writes the reason to the status label instead of finishing.
 */
package be.selvara.clipsync;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

public class ActivityEditServer extends Activity {

	public static EditText txtIP;
	public static EditText txtName;
	public static Button btnConnect;
	public static Button btnSave;
	public static View vwActivityHeader;
	public static Server server;
	public static TextView lblStatus;
	/**
	 * Because the flag is static it keeps its last value between launches and is reset only when
	 * the intent has extras; every launch in this document passes extras.
	 */
	public static boolean isNew = false;
	public static ToggleButton toggleBtnService;
	public static TextView lblActivityTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.a_edit_server);

		lblStatus = (TextView) findViewById(R.id.lblStatus);
		txtIP = (EditText) findViewById(R.id.editTextIP);
		txtName = (EditText) findViewById(R.id.editTextName);
		btnConnect = (Button) findViewById(R.id.btnConnectManual);
		btnSave = (Button) findViewById(R.id.btnSave);
		server = new Server();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			isNew = extras.getBoolean("new", false);
		}
		vwActivityHeader = findViewById(R.id.header);
		lblActivityTitle = (TextView) vwActivityHeader.findViewById(R.id.lbl_title);
		if (isNew){
		lblActivityTitle.setText(this.getString(R.string.header_a_editServer_new));
		}else{
			lblActivityTitle.setText(this.getString(R.string.header_a_editServer_edit));
			// In edit mode the extras must hold a server Bundle; the fields are filled from it, so
			// saving keeps the stored values unless the user changes them.
			server = new Server(extras);
			txtIP.setText(server.ip);
			txtName.setText(server.name);
		}

		btnConnect.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save("connect");
			}
		});
		
		btnSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save("save");
			}
		});

		if (isNew) {
			btnSave.setVisibility(View.GONE);
			btnSave.setText("This should be hidden!");
		}
		
		txtName.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					save("connect");
					return true;
				}
				return false;
			}
		});

	}
	
	private void save(String action) {
		server.ip = txtIP.getText().toString().trim();
		server.name = txtName.getText().toString().trim();

		if (server.ip.equals("")) {
			lblStatus.setText("Could not " + action + ". Please fill in the Server IP address.");
			return;
		}
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (!mWifi.isConnected() && action=="connect") {
			lblStatus.setText("Could not " + action + ". You need WiFi connection.");
			return;
		}

		Intent i = new Intent();

		Bundle bundle = server.toBundle();
		// The flag travels in the same Bundle as the server fields, and ActivityMain removes it
		// before rebuilding the Server from the rest.
		bundle.putBoolean("save_only", action.equals("save"));

		i.putExtras(bundle);
		setResult(Activity.RESULT_OK, i);

		finish();
	}
	
	
}
