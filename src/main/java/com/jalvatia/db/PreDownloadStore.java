/*
 * Keeps one pre_download row per adInfo and answers from it. Each save call sets a single column,
 * isValid reads the downloaded flag, and loadAll joins each row to its newest download_record row
 * to build PreDownloadData objects. A row is created by the first save for an adInfo, so the save
 * calls may come in any order.
 */
package com.jalvatia.db;

import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalvatia.engine.PreDownloadData;

import java.util.ArrayList;
import java.util.List;

/**
 * The pre-downloaded ads, one row per adInfo. An ad is valid once it is marked downloaded.
 */
public class PreDownloadStore {

	static final String CREATE_TABLE = "CREATE TABLE pre_download (adInfo TEXT PRIMARY KEY, "
			+ "ad_type INTEGER, app_info TEXT, downloaded INTEGER NOT NULL DEFAULT 0)";

	public boolean isValid(String adInfo) {
		if (adInfo == null) {
			return false;
		}
		Cursor cur = Database.open().rawQuery("SELECT downloaded FROM pre_download WHERE adInfo = ?",
				new String[] { adInfo });
		try {
			// A missing row and a flag other than 1 both count as not valid.
			return cur.moveToFirst() && cur.getInt(0) == 1;
		} finally {
			cur.close();
		}
	}

	public void saveAdType(int adType, String adInfo) {
		update(adInfo, "ad_type", adType);
	}

	public void saveAppInfo(String adInfo, String appInfo) {
		update(adInfo, "app_info", appInfo);
	}

	public void markDownloaded(String adInfo) {
		update(adInfo, "downloaded", 1);
	}

	private void update(String adInfo, String column, Object value) {
		SQLiteDatabase db = Database.open();
		// INSERT OR IGNORE creates the row with its defaults only when the adInfo is new, so the
		// UPDATE always finds a row; column is placed into the SQL text, so it is always one of
		// the three fixed names passed above.
		db.execSQL("INSERT OR IGNORE INTO pre_download (adInfo) VALUES (?)", new Object[] { adInfo });
		db.execSQL("UPDATE pre_download SET " + column + " = ? WHERE adInfo = ?", new Object[] { value, adInfo });
	}

	/**
	 * Every pre-download, with the file and package of the newest download record of its adInfo.
	 */
	public List<PreDownloadData> loadAll() {
		List<PreDownloadData> list = new ArrayList<PreDownloadData>();
		PackageManager packageManager = Database.getContext().getPackageManager();
		// The subquery picks the highest id among the records with the same adInfo, so after two
		// downloads only the later path and package are used; a pre-download with no record gets
		// null for both.
		Cursor cur = Database.open().rawQuery("SELECT p.adInfo, p.ad_type, p.app_info, p.downloaded, "
				+ "d.file_path, d.pkg_name FROM pre_download p LEFT JOIN " + DownloadRecordStore.TABLE
				+ " d ON d.id = (SELECT MAX(id) FROM " + DownloadRecordStore.TABLE + " WHERE adInfo = p.adInfo)",
				null);
		try {
			while (cur.moveToNext()) {
				list.add(new PreDownloadData(packageManager, cur.getString(0), cur.getInt(1), cur.getString(2),
						cur.getInt(3) == 1, cur.getString(4), cur.getString(5)));
			}
		} finally {
			cur.close();
		}
		return list;
	}
}
