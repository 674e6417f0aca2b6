package net.garredor.emergencypro.download;

import java.io.Serializable;

/**
 * Serialized into the service intent, so field changes must keep serialVersionUID in step with
 * serialized data.
 */
public class DownloadBean  implements Serializable{
	private static final long serialVersionUID = -7949718118704703691L;
	public int _id;
	public String name;
	public String duration;
	/**
	 * 0 means unknown; DownThread then fills it from the server.
	 */
	public long size=0;
	public String summary;
	public String img;
	public String path;
	public int isfree;
	public int status;
	public long lastmodifytime;
	public String filepath;
	public int jijiuorder;//急救顺序
	public int  type;//类型
	
	/**
	 * Bytes already on disk; when positive and below size, the download resumes with a Range
	 * request from this offset.
	 */
	public long currentsize=0;
	//界面显示
	public int selected=0;//是否选中
	
	//下载标记
	public boolean checked;//选中状态

	public DownloadBean() {
	}
	
	public DownloadBean(int _id, String name, String duration,
			String summary, String img, String path, int isfree,
			int status, long lastmodifytime,int jijiuorder,int type) {
		super();
		this._id = _id;
		this.name = name;
		this.duration = duration;
		this.summary = summary;
		this.img = img;
		this.path = path;
		this.isfree = isfree;
		this.status = status;
		this.lastmodifytime = lastmodifytime;
		this.jijiuorder=jijiuorder;
		this.type=type;
	}


	
	
	
}
