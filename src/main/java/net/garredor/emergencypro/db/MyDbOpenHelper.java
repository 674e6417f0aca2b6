/*
 * Opens jijiu.db at version 2 and defines its single banner table of id, url and cached file path.
 */
package net.garredor.emergencypro.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDbOpenHelper extends SQLiteOpenHelper{
		private static final String DB_FILE_NAME = "jijiu.db";
		private static final int DB_VERSION = 2;
		
		public MyDbOpenHelper(Context context) {
			super(context, DB_FILE_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {	
			// onCreate drops the banner table first, so any version change loses all stored urls
			// and file paths.
			onCreate(db);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS banner");
			db.execSQL("create table IF NOT EXISTS banner(id INTEGER PRIMARY KEY AUTOINCREMENT, url varchar(200),fileurl varchar(200));");
		}
	
}
