package net.garredor.emergencypro.db;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Gives each instance its own SQLiteOpenHelper over jijiu.db, built from the constructor's
 * context.
 */
public class BaseDb {
	private SQLiteOpenHelper dbHelper;
	
	public BaseDb(Context context){
		dbHelper = new MyDbOpenHelper(context);
	}
	
	public SQLiteOpenHelper getDbHelper() {
		return dbHelper;
	}
	
}
