/*
 * Holds one account's card number and password, both settable, plus an isused flag that has only a
 * getter.
 */
package net.garredor.emergencypro.bean;

/**
 * 账号信息
 */
public class UserBean {
	private String cardno;
	private String password;
	private String isused; // "0"未使用,"1"已使用

	public String getCardno() {
		return cardno;
	}

	public void setCardno(String cardno) {
		this.cardno = cardno;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIsused() {
		return isused;
	}
}
