/*
 * Opens or creates the app's SQLite file in the context's database folder and writes that folder
 * into DisplayExtInfo.DB_PATH. It then fills the provinces table from a raw resource, but only
 * when the table is empty. openDatabase must run before getDatabase, which returns null until
 * then. Callers all share the one connection it keeps.
 */
package com.landevel.main;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The app's local SQLite database. It holds the provinces table (_id, name as UTF-8 bytes), filled
 * at first use from res/raw/provinces, one "code name" pair a line. Its folder is kept in
 * DisplayExtInfo.DB_PATH.
 */
public class DBManager {
	public static final String DB_NAME = "landevel.db";
	private Context context;
	private SQLiteDatabase database;

	public DBManager(Context context) {
		this.context = context;
	}

	public void openDatabase() {
		File dbFile = context.getDatabasePath(DB_NAME);
		// DB_PATH is written here, before the file is opened, so it is set even if the open below
		// fails.
		DisplayExtInfo.DB_PATH = dbFile.getParent();
		// Makes the folder first so the open has somewhere to create the file; if the folder
		// already exists, mkdirs does nothing.
		new File(DisplayExtInfo.DB_PATH).mkdirs();
		database = SQLiteDatabase.openOrCreateDatabase(new File(DisplayExtInfo.DB_PATH, DB_NAME), null);
		database.execSQL("create table if not exists provinces (_id text primary key, name blob)");
		// Any row at all stops the load, so the resource is read once per database file. A load
		// that stopped partway is not finished on a later call.
		if (DatabaseUtils.queryNumEntries(database, "provinces") > 0)
			return;
		SQLiteStatement insert = database.compileStatement("insert into provinces (_id, name) values (?, ?)");
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.provinces), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				// Splits at the first run of whitespace only, so a name may contain spaces: "11
				// New Town" gives code "11" and name "New Town". Blank or one-word lines give one
				// field and are skipped.
				String[] fields = line.trim().split("\\s+", 2);
				if (fields.length < 2)
					continue;
				insert.bindString(1, fields[0]);
				// The name goes into the blob column as raw UTF-8 bytes, so readers must decode it
				// themselves.
				insert.bindBlob(2, fields[1].getBytes(StandardCharsets.UTF_8));
				insert.executeInsert();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}
}
