/*
 * Turns server JSON text into beans with Gson: a whole reply into a ResponseStatusBean, or each
 * element of the top-level list array into an AboutExpertBean.
 */
package net.garredor.emergencypro.util;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.garredor.emergencypro.bean.AboutExpertBean;
import net.garredor.emergencypro.bean.ResponseStatusBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataParser {

	public static List<AboutExpertBean> parseExpertList(String result) throws JSONException{
		List<AboutExpertBean> beans = new ArrayList<AboutExpertBean>();
		JSONObject jsonObject = new JSONObject(result);
		// A missing list key throws JSONException; an empty array yields an empty list.
		JSONArray newsList = jsonObject.getJSONArray("list");
		
		Gson gson = new Gson();
		
		for (int index = 0; index < newsList.length(); index ++) {
			// optString yields each element's JSON text so Gson can map it field by field.
			String itemStr = newsList.optString(index);
			AboutExpertBean bean = gson.fromJson(itemStr, AboutExpertBean.class);
			beans.add(bean);
		}
		
		return beans;
	}
	
	public static ResponseStatusBean parseResponseStatus(String result) throws JSONException{
		Gson gson = new Gson();
		ResponseStatusBean bean = gson.fromJson(result, ResponseStatusBean.class);
		return bean;
	}
}
