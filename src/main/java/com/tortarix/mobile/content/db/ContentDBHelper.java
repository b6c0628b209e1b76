/*
 * ORMLite open helper for the content database at schema version 1. DATABASE_PATH must be set
 * before construction, because it is passed as the database name.
 */
package com.tortarix.mobile.content.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens the database file at DATABASE_PATH (set by ContentNode) and builds the contents table.
 */
public class ContentDBHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * If this is null, SQLiteOpenHelper opens an in-memory database.
	 */
	public static String DATABASE_PATH;

	static final int DATABASE_VERSION = 1;

	public ContentDBHelper(Context context) {
		super(context, DATABASE_PATH, null, DATABASE_VERSION);
	}

	/**
	 * Also runs when the helper first opens the file ContentNode created, so an existing table is
	 * kept.
	 */
	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			TableUtils.createTableIfNotExists(connectionSource, Content.class);
		} catch (SQLException e) {
			Log.e("ContentDBHelper", "create table failed", e);
			// Rethrown unchecked so that opening fails instead of going on without the table.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

	public Dao<Content, Integer> getContentDao() throws SQLException {
		return getDao(Content.class);
	}
}
