/*
 * Stores the known servers in one SQLite table and maps its rows to Server objects; each static
 * call opens its own helper and closes it before returning.
 */
package be.selvara.clipsync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The recent servers, one row per server.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String TABLE = "servers";

	public DBHelper(Context context) {
		// Database file and schema version 1; onCreate builds the table the first time it is
		// opened.
		super(context, "clipsync.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ip TEXT NOT NULL, "
				+ "name TEXT NOT NULL, ssid TEXT NOT NULL, last_connect INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/** Most recently connected first. */
	public static ArrayList<Server> getRecentServers(Context context) {
		ArrayList<Server> servers = new ArrayList<Server>();
		DBHelper helper = new DBHelper(context);
		Cursor c = helper.getReadableDatabase().query(TABLE, new String[] { "_id", "ip", "name", "ssid", "last_connect" },
				null, null, null, null, "last_connect DESC");
		while (c.moveToNext()) {
			Server server = new Server();
			server.id = c.getLong(0);
			server.ip = c.getString(1);
			server.name = c.getString(2);
			server.ssid = c.getString(3);
			server.lastConnectTime = c.getLong(4);
			servers.add(server);
		}
		c.close();
		helper.close();
		return servers;
	}

	/**
	 * Updates the server's own row, else the row with its IP, else inserts it, so that one server
	 * is never stored twice.
	 */
	public static void saveServer(Server server, Context context) {
		ContentValues values = new ContentValues();
		values.put("ip", server.ip);
		values.put("name", server.name);
		values.put("ssid", server.ssid);
		values.put("last_connect", server.lastConnectTime);
		DBHelper helper = new DBHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();
		int rows = db.update(TABLE, values, "_id = ?", new String[] { String.valueOf(server.id) });
		if (rows == 0)
			rows = db.update(TABLE, values, "ip = ?", new String[] { server.ip });
		if (rows == 0)
			server.id = db.insert(TABLE, null, values);
		helper.close();
	}

	public static boolean deleteServer(Server server, Context context) {
		DBHelper helper = new DBHelper(context);
		// Deletes by id only, so a server that was never stored (id -1) deletes nothing and
		// returns false.
		int rows = helper.getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(server.id) });
		helper.close();
		return rows > 0;
	}
}
