// Stand-in for Umeng share's SocializeConfig (com.umeng.socialize.bean); not the real library.
package com.umeng.socialize.bean;

public class SocializeConfig {
	private boolean defaultShareLocation;

	public void setDefaultShareLocation(boolean defaultShareLocation) {
		this.defaultShareLocation = defaultShareLocation;
	}
}
