/*
 * Fills each list row from the Server at its position and reuses a recycled row when one is given;
 * the syncing mark follows the service's current connection by IP.
 */
package be.selvara.clipsync;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A row per server: name, IP, the WiFi network and time of the last connection, and a mark on the
 * server that is syncing.
 */
public class ServersAdapter extends ArrayAdapter<Server> {

	private int resource;

	public ServersAdapter(Context context, int resource, ArrayList<Server> servers) {
		super(context, resource, servers);
		this.resource = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null)
			v = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		Server server = getItem(position);

		((TextView) v.findViewById(R.id.lblServerName)).setText(server.toString());
		((TextView) v.findViewById(R.id.lblServerIP)).setText(server.ip);
		// The comma is added only when both parts exist; example: "HomeNet" with a time gives
		// "HomeNet, " and the date, an empty SSID gives the date alone, and time 0 gives the SSID
		// alone.
		String details = server.ssid;
		if (server.lastConnectTime > 0)
			details += (details.equals("") ? "" : ", ")
					+ DateFormat.getDateTimeInstance().format(new Date(server.lastConnectTime));
		((TextView) v.findViewById(R.id.lblServerDetails)).setText(details);
		v.findViewById(R.id.lblServerSyncing).setVisibility(
				Helper.isServiceRunning(getContext(), server) ? View.VISIBLE : View.GONE);
		return v;
	}
}
