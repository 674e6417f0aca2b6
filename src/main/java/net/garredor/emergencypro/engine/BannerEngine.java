/*
 * Fetches the home-page banner image URLs from the server: getBanner posts to the banner endpoint
 * and, when the reply's success field is "1", collects each list item's imgurl in order.
 */
package net.garredor.emergencypro.engine;

import java.util.ArrayList;
import java.util.List;

import net.garredor.emergencypro.util.UrlUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 联网获取首页滚动图片
 */
public class BannerEngine {
	/**
	 * 从服务器获取banner,返回的是bannerurl的集合
	 */
	public static List<String> getBanner(){
		// Never returns null: a null reply or a non-"1" status gives an empty list, and a
		// JSONException keeps the URLs added before it.
		List<String> banners = new ArrayList<String>();
		try {
			String json=UrlUtil.getJsonPost("http://api.example/api/getmainpager?");
			if(json!=null){
			JSONObject jsonobj=new JSONObject(json);
			String success=jsonobj.getString("success");
			if("1".equals(success)){
				JSONObject jsonobj2=jsonobj.getJSONObject("result");
				JSONArray jsonArray=jsonobj2.getJSONArray("list");
				for(int i=0;i<jsonArray.length();i++){
					String url=jsonArray.getJSONObject(i).getString("imgurl");
					banners.add(url);
				}
			}
			}
			}catch (JSONException e) {
				e.printStackTrace();
		}
		return banners;
	}
}
