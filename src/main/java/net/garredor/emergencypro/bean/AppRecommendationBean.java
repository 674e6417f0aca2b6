/*
 * Name and download address of a recommended app, fixed at construction. It is Serializable with a
 * constant serialVersionUID, so it can be stored in a Bundle or Intent extra.
 */
package net.garredor.emergencypro.bean;

import java.io.Serializable;

/**
 * 推荐应用
 */
public class AppRecommendationBean implements Serializable {
	private static final long serialVersionUID = 1L;
	private String name;
	private String downloadurl;

	public AppRecommendationBean(String name, String downloadurl) {
		this.name = name;
		this.downloadurl = downloadurl;
	}

	public String getName() {
		return name;
	}

	public String getDownloadurl() {
		return downloadurl;
	}
}
