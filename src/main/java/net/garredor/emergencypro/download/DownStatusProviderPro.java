/*
 * Serves one download table in prodownloads.db through a content provider, along with the column
 * names and status codes the download code shares. Queries, inserts, updates and deletes all go to
 * that table whatever the URI path is. Each write that changes rows notifies observers of the URI
 * it was given. DownThread reads a task's status by its path column and writes progress and status
 * by _id through getURI, so a pause written elsewhere is seen at its next progress check.
 */
package net.garredor.emergencypro.download;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import net.garredor.emergencypro.util.AppApplication;
import net.garredor.emergencypro.util.ResUtil;

public class DownStatusProviderPro extends ContentProvider{

	private SQLiteOpenHelper mOpenHelper;

	public static Uri URI;
	
	/**
	 * The authority comes from a string resource. The URI is built on the first call and kept in
	 * the static field, so later calls return that same value.
	 */
	public  static Uri getURI(Context ctx){
		if(URI==null){
			URI=Uri.parse("content://"+ResUtil.getString(ctx, "provider_auth_DownStatusProvider")+"/download");
		}
		return URI;
	}
	
	/**
	 * Built fresh on each call. No URI is matched here, so requests on it reach the same table.
	 */
	public  static Uri getStatusURI(Context ctx){
		return Uri
				.parse("content://"+ResUtil.getString(ctx, "provider_auth_DownStatusProvider")+"/download/status");
	}
	
	public final static String DB_NAME="prodownloads.db";
	public final static String TABLE_NAME="download";
	public final static String _ID="_id";
	public final static String NAME="name";
	public final static String DURATION="duration";
	public final static String SIZE="size";
	public final static String SUMMARY="summary";
	public final static String IMG="img";
	public final static String PATH="path";
	public final static String ISFREE="isfree";
	public final static String STATUS="status";
	public final static String FILEPATH="filepath";
	public final static String LASTMODIFYTIME="lastmodifytime";
	public final static String CURRENTSIZE="currentsize";
	public final static String DOWNLOADED_FLAG="downloaded_flag";
	public final static String JIJIUORDER="jijiuorder";//急救顺序
	public final static String TYPE="type";//类型

	/**
	 * 下载状态(默认)
	 */
	public static final int STATUS_DEFAULT = 0;

	/**
	 * 下载状态（暂停）
	 */
	public static final int STATUS_PAUSE = 1;

	/**
	 * 下载状态（等待下载）
	 */
	public static final int STATUS_WAIT = 2;

	/**
	 * 下载状态（下载中）
	 */
	public static final int STATUS_DOWNLOADING = 3;

	/**
	 * 下载状态（下载完成）
	 */
	public static final int STATUS_DOWNLOADED = 4;
	

	@Override
	public boolean onCreate() {
		// This name resolves to the nested helper below, not to the db package class of the same
		// name, so the provider uses prodownloads.db.
		mOpenHelper = new MyDbOpenHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		qb.setTables(TABLE_NAME);
		// Projection, selection and sort pass through unchanged. The notification URI lets the
		// cursor hear later changes announced through this provider.
		Cursor cursor = qb.query(mOpenHelper.getWritableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// On failure insert returns -1, no change is announced, and the returned URI ends in
		// "/-1".
		long rowID = mOpenHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
		if (rowID != -1) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return Uri.parse(getURI(getContext())+"/" + rowID);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int update = mOpenHelper.getWritableDatabase().delete(TABLE_NAME, selection,
				selectionArgs);
		// Observers are told only when at least one row matched.
		if (update >= 1) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return update;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		int update = mOpenHelper.getWritableDatabase().update(TABLE_NAME, values, selection,
				selectionArgs);
		if (update >= 1) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
		return update;
	}

	/**
	 * _id is a plain column that the caller supplies, not a generated key.
	 */
	class MyDbOpenHelper extends SQLiteOpenHelper {

		private static final int DB_VERSION = 1;
		public MyDbOpenHelper() {
			// The no-argument form uses the application instance as its context.
			super(AppApplication.getInstance(), DB_NAME, null, DB_VERSION);
		}
		public MyDbOpenHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){	
			// Any version change drops the download table and discards every download record.
			onCreate(db);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d(MyDbOpenHelper.class.toString(), "creating download table");
			db.execSQL("DROP TABLE IF EXISTS download");
			db.execSQL("create table if NOT EXISTS download(_id INTEGER,name varchar (200),duration varchar (200),size long ,summary varchar (500)" +
					",img varchar (200),path varchar (200),isfree INTEGER ,status INTEGER ,filepath varchar (200),lastmodifytime long,currentsize long,downloaded_flag int,jijiuorder int,type int);");
			
		}
	}

}
