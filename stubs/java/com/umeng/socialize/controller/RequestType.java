// Stand-in for Umeng share's RequestType (com.umeng.socialize.controller); not the real library.
package com.umeng.socialize.controller;

public enum RequestType {
	SOCIAL
}
