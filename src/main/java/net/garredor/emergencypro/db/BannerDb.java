/*
 * Keeps banner image URLs in the banner table of jijiu.db in row-id order, and records where each
 * image is cached on disk. updateBanner matches a new list against the stored rows by position.
 * cacheImg downloads an image and, on success, stores its local path through addFile, so
 * getUrlbyFileurl can map a cached file back to its URL. Each database method opens a database
 * from the helper and closes it before returning.
 */
package net.garredor.emergencypro.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.garredor.emergencypro.constant.DownloadConstants;
import net.garredor.emergencypro.util.UrlUtil;

public class BannerDb extends BaseDb{
	public BannerDb(Context context) {
		super(context);
	}

	/**
	 * 更新广告条url,若不存在，则新增
	 * @param urls
	 */
	public void updateBanner(List<String> urls){
		// Existing rows are matched to new urls by position; extra new urls are added, and rows
		// past the end of a shorter list are deleted.
		List<String> exist_urls=getBanner();
		// With no stored rows, every url is inserted in list order, so the ids follow the list
		// order.
		if(exist_urls.size()==0){
			for(String url:urls){
				addBanner(url);
			}
		}
		//更新已存在的url
		else{
			// Example: stored [a,b,c] and new [x,b] update row 0 to x, leave row 1 alone, and then
			// call deleteBanner(2), which removes c.
			for(int i=0;i<urls.size();i++){
				String newUrl=urls.get(i);
				if(i>=exist_urls.size())
					addBanner(newUrl);
				else if(!exist_urls.get(i).equals(newUrl))
					updateBanner(i,newUrl);
			}
			if(exist_urls.size()>urls.size())
				deleteBanner(urls.size());
		}
	}
	
	/**
	 * 缓存图片,成功后记录文件路径
	 * @param url
	 */
	public void cacheImg(String url){
		// The name is the text after the last "/". A url with no "/" gives -1+1=0, so the whole
		// url becomes the file name.
		String name=url.substring(url.lastIndexOf("/")+1);
		File tempDir=new File(DownloadConstants.CACHE_IMG_URL);
		if(!tempDir.exists()){
			tempDir.mkdirs();
		}
		
		File file=new File(tempDir,name);
		// The path is recorded only when the download reports success, so a failed fetch leaves
		// fileurl as it was.
		boolean flag=UrlUtil.cacheImg(url, file.getAbsolutePath());
		if(flag){
			addFile(url, file.getAbsolutePath());
		}
	}
	
	/**
	 * 按位置更新url
	 * @param position
	 * @param newUrl
	 */
	private void updateBanner(int position, String newUrl) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		// This matches the row at this position in id order, as getBanner lists them.
		String sql = "update banner set url = ? where id=(select id from banner order by id limit 1 offset ?)";
		// The position is bound as the OFFSET. An offset past the end makes the subquery null, so
		// no row matches.
		db.execSQL(sql,
				new Object[] {newUrl, position});
		db.close();
	}

	/**
	 * 删除从position起的banner
	 * @param position
	 */
	private void deleteBanner(int position) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		// Removes the row at this offset and every row with a higher id. Position 0 empties the
		// table.
		String sql = "delete from banner where id>=(select id from banner order by id limit 1 offset ?)";
		db.execSQL(sql,
				new Object[] {position});
		db.close();
	}

	/**
	 * 新增banner url
	 * 
	 * @param url
	 */
	public void addBanner(String url) {
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		String sql = "insert into banner (url) values(?) ";
		db.execSQL(sql,
				new String[] {url});
		db.close();
	}
	
	/**
	 * 新增文件
	 * @param url
	 * @param fileurl
	 */
	public void addFile(String url,String fileurl){
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		// Every row whose url equals this one gets the same fileurl.
		String sql = "update banner set fileurl=? where url=? ";
		db.execSQL(sql,
				new String[] {fileurl,url});
		db.close();
	}

	/**
	 * getbanner
	 */
	public List<String> getBanner() {
		List<String> urls = new ArrayList<String>();
		SQLiteDatabase db = getDbHelper().getReadableDatabase();
		// Ordering by id gives the same positions that the positional update and delete rely on.
		String sql = "select url from banner order by id";
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			urls.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return urls;
	}
	
	/**
	 * banner数量
	 */
	public int getCount() {
		int count=0;
		SQLiteDatabase db = getDbHelper().getReadableDatabase();
		String sql = "select count(*) from banner";
		Cursor cursor = db.rawQuery(sql, null);
		if(cursor.moveToFirst()){
			count=cursor.getInt(0);
		}
		cursor.close();
		db.close();
		return count;
	}
	
	/**
	 * 根据文件路径获取url
	 * @param fileurl
	 */
	public String getUrlbyFileurl(String fileurl) {
		String url="";
		SQLiteDatabase db = getDbHelper().getWritableDatabase();
		String sql = "select url from banner where fileurl=?";
		Cursor cursor = db.rawQuery(sql,
				new String[] {fileurl});
		// Returns the empty string when no row has this fileurl, and the first row's url when
		// several do.
		if(cursor.moveToFirst()){
			url=cursor.getString(0);
		}
		cursor.close();
		db.close();
		return url;
	}
}
