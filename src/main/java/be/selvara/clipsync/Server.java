/*
 * Holds one server's fields with non-null defaults and copies them to and from a Bundle under
 * fixed keys, so a server can travel between screens; toString gives the label used in lists and
 * messages.
 */
package be.selvara.clipsync;

import android.os.Bundle;

/**
 * A desktop server: its address and name, the WiFi network and time of its last connection, and
 * its database row (-1 until it is stored).
 */
public class Server {

	public long id = -1;
	public String ip = "";
	public String name = "";
	public String ssid = "";
	public long lastConnectTime = 0;

	public Server() {
	}

	public Server(Bundle bundle) {
		id = bundle.getLong("id", -1);
		ip = bundle.getString("ip", "");
		name = bundle.getString("name", "");
		ssid = bundle.getString("ssid", "");
		lastConnectTime = bundle.getLong("lastConnectTime", 0);
	}

	public Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putLong("id", id);
		bundle.putString("ip", ip);
		bundle.putString("name", name);
		bundle.putString("ssid", ssid);
		bundle.putLong("lastConnectTime", lastConnectTime);
		return bundle;
	}

	/** The name, or the IP for a server without one. */
	@Override
	public String toString() {
		return name.equals("") ? ip : name;
	}
}
