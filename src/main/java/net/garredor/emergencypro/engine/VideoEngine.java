/*
 * Loads the scenario video list for a card number and turns each entry into a DownloadBean. The
 * public getVideoFiles builds a one-page request URL from cardno and delegates to the private
 * overload, which parses the reply and also stores the reported rowcount. getRowcount reads that
 * field afterwards, so its value reflects the last successful parse.
 */
package net.garredor.emergencypro.engine;

import java.util.ArrayList;
import java.util.List;

import net.garredor.emergencypro.download.DownloadBean;
import net.garredor.emergencypro.util.UrlUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 联网获取情景库视频文件列表
 * 
 */
public class VideoEngine {
	private String cardno;
	
	private int rowcount;

	public VideoEngine() {
		super();
	}

	public VideoEngine(String cardno) {
		super();
		this.cardno = cardno;
	}

	/**
	 * @return 情景库视频信息
	 */
	public List<DownloadBean> getVideoFiles() {

		// Page 1 with a page size of 10000 asks for the whole list in one request.
		String url = "http://api.example/api/getvideolist"
				+ "?pageindex=1&pagesize=10000&cardno=" + cardno;
		return getVideoFiles(url);
	}

	// 根据url获得视频列表
	private List<DownloadBean> getVideoFiles(String url) {
		// The result depends on the path taken. A null reply gives an empty list and a status
		// other than "1" gives null. An exception gives whatever videos holds at that moment: null
		// before the status check, or a partly filled list mid-loop.
		List<DownloadBean> videos = null;
		try {
			String json=UrlUtil.getJsonPost(url);
			if(json == null){
				return new ArrayList<DownloadBean>();
			}
			JSONObject obj = new JSONObject(json);
			String success = obj.getString("success");
			if ("1".equals(success)) {
				videos = new ArrayList<DownloadBean>();
				JSONObject result = obj.getJSONObject("result");
				rowcount=result.getInt("rowcount");
				JSONArray array = result.getJSONArray("list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject videoObj = (JSONObject) array.opt(i);
					// 视频id
					int _id = videoObj.getInt("jijuid");
					// 视频名称
					String name = videoObj.getString("jijuname");
					// 视频描述
					String summary = videoObj.getString("jijiusummary");
					// 视频路径
					String path = videoObj.getString("jijiuvideo");
					// 视频时长
					String duration = videoObj.getString("jijiuduration");
					// 视频图片路径
					String img = videoObj.getString("jijiuimg");
					// 是否免费
					int isfree = videoObj.getInt("jijiuisfree");
					// 视频的状态，默认是0
					int status = 0;
					// 视频大小
					int size = videoObj.getInt("jijiusize");
					// 排序
					int order = 0;
					// jijuOrder is optional and defaults to 0; every other field here is read with
					// a get call that throws if it is absent, which ends the loop.
					if (videoObj.has("jijiuOrder"))
						order = videoObj.getInt("jijiuOrder");
					int type = videoObj.getInt("jijiuType");
					// 封装成DownloadBean
					DownloadBean bean = new DownloadBean(_id, name, duration,
							summary, img, path, isfree, status, 0L, order, type);
					bean.size = size;
					videos.add(bean);
				}
				return videos;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return videos;
	}
	
	public int getRowcount() {
		// A stored 0, including the case where no successful parse has run yet, is reported as 62.
		return rowcount==0?62:rowcount;
	}
}
