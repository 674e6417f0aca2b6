// Stand-in for Umeng share's SocializeEntity (com.umeng.socialize.bean); not the real library.
package com.umeng.socialize.bean;

public class SocializeEntity {
}
