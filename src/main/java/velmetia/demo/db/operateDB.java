package velmetia.demo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import velmetia.demo.HttpApi;

/**
 * The app's SQLite store: timer rows in table vin, signed-in users in table user.
 * The where and clause strings that callers pass are SQL whose values they have already
 * quoted with sqlEscapeString.
 */
public class operateDB extends SQLiteOpenHelper {

	public operateDB(Context context) {
		super(context, "velmetia.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table vin (vin text, type text, start_time text, end_time text,"
				+ " status text, username text)");
		db.execSQL("create table user (serverurl text, username text, password text, islast integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Replaces the rows that where selects with this one, under the signed-in user's name.
	 */
	public void saveVinInfo(VinInfo vinInfo, String where) {
		ContentValues values = new ContentValues();
		values.put("vin", vinInfo.getVin());
		values.put("type", vinInfo.getType());
		values.put("start_time", vinInfo.getStart_time());
		values.put("end_time", vinInfo.getEnd_time());
		values.put("status", vinInfo.getStatus());
		values.put("username", HttpApi.getUserInfo().getUsername());
		replace("vin", where, values);
	}

	/**
	 * Replaces the rows of table user that where selects with this user.
	 */
	public void saveUserInfo(UserInfo userInfo, String where, boolean isLast) {
		ContentValues values = new ContentValues();
		values.put("serverurl", userInfo.getServerUrl());
		values.put("username", userInfo.getUsername());
		values.put("password", userInfo.getPassword());
		values.put("islast", isLast ? 1 : 0);
		replace("user", where, values);
	}

	private void replace(String table, String where, ContentValues values) {
		deleteWhere(table, where);
		getWritableDatabase().insert(table, null, values);
		close();
	}

	public List<VinInfo> queryVinInfo(String where) {
		List<VinInfo> list = new ArrayList<VinInfo>();
		Cursor cursor = getReadableDatabase().rawQuery("select * from vin " + where, null);
		while (cursor.moveToNext()) {
			VinInfo vinInfo = new VinInfo();
			vinInfo.setVin(cursor.getString(cursor.getColumnIndexOrThrow("vin")));
			vinInfo.setType(cursor.getString(cursor.getColumnIndexOrThrow("type")));
			vinInfo.setStart_time(cursor.getString(cursor.getColumnIndexOrThrow("start_time")));
			vinInfo.setEnd_time(cursor.getString(cursor.getColumnIndexOrThrow("end_time")));
			vinInfo.setStatus(cursor.getString(cursor.getColumnIndexOrThrow("status")));
			list.add(vinInfo);
		}
		cursor.close();
		close();
		return list;
	}

	public void updateWhere(String table, String clause) {
		getWritableDatabase().execSQL("update " + table + clause);
		close();
	}

	public void deleteWhere(String table, String clause) {
		getWritableDatabase().execSQL("delete from " + table + clause);
		close();
	}
}
