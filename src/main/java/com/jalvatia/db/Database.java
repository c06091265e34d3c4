package com.jalvatia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one database of the download records and the pre-downloads. The service hands it its
 * context once, in onCreate; the stores are made with no argument.
 */
public class Database extends SQLiteOpenHelper {

	private static final String NAME = "jalvatia.db";
	private static final int VERSION = 1;

	private static Database instance;
	private static Context appContext;

	private Database(Context context) {
		super(context, NAME, null, VERSION);
	}

	public static synchronized void init(Context context) {
		if (instance != null) {
			instance.close();
		}
		appContext = context.getApplicationContext();
		instance = new Database(appContext);
	}

	static synchronized SQLiteDatabase open() {
		return instance.getWritableDatabase();
	}

	static Context getContext() {
		return appContext;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DownloadRecordStore.createTableSql());
		db.execSQL(PreDownloadStore.CREATE_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
