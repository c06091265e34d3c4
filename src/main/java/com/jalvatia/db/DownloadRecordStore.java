/*
 * Maps DownloadRecord's public @Column fields to a SQLite table through reflection. createTableSql
 * builds the schema that Database runs when it creates the file, insert copies each non-key field
 * into ContentValues, and queryAll returns every row ordered by id. Both methods walk getFields
 * the same way, so a new @Column field shows up in the schema and in inserts together.
 */
package com.jalvatia.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.jalvatia.engine.DownloadRecord;

import java.lang.reflect.Field;

/**
 * The downloads, one row each, in a table made from DownloadRecord's @Column fields.
 */
public class DownloadRecordStore {

	static final String TABLE = "download_record";

	static String createTableSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE " + TABLE + " (");
		String separator = "";
		for (Field field : DownloadRecord.class.getFields()) {
			Column column = field.getAnnotation(Column.class);
			if (column == null) {
				continue;
			}
			sql.append(separator).append(field.getName());
			// Any type other than String is declared INTEGER; insert writes a field as Long when
			// its value is a Long and as String otherwise.
			sql.append(field.getType() == String.class ? " TEXT" : " INTEGER");
			if (column.primaryKey()) {
				sql.append(" PRIMARY KEY AUTOINCREMENT");
			}
			separator = ", ";
		}
		return sql.append(")").toString();
	}

	/**
	 * Stores the record; the primary key is given by the database.
	 */
	public long insert(DownloadRecord record) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : DownloadRecord.class.getFields()) {
				Column column = field.getAnnotation(Column.class);
				// The key column is skipped so AUTOINCREMENT assigns it; a null field takes the
				// String branch and is stored as NULL.
				if (column == null || column.primaryKey()) {
					continue;
				}
				Object value = field.get(record);
				if (value instanceof Long) {
					values.put(field.getName(), (Long) value);
				} else {
					values.put(field.getName(), (String) value);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return Database.open().insert(TABLE, null, values);
	}

	public Cursor queryAll() {
		return Database.open().query(TABLE, null, null, null, null, null, "id");
	}
}
