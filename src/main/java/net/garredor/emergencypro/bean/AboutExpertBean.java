/*
 * Read-only holder of one expert's name, title, introduction and image address, shown in
 * AboutExpertActivity's rows. The class has no setters or constructor.
 */
package net.garredor.emergencypro.bean;

/**
 * 专家信息
 */
public class AboutExpertBean {
	private String expertname;
	private String experttitle;
	private String expertintro;
	private String expertimg;

	public String getExpertname() {
		return expertname;
	}

	public String getExperttitle() {
		return experttitle;
	}

	public String getExpertintro() {
		return expertintro;
	}

	public String getExpertimg() {
		return expertimg;
	}
}
