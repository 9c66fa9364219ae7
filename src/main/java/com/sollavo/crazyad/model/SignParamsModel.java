/*
 * Holds the sign-in values: the sign parameters, the account, the fakePwd value and the IM
 * account. Every field starts as "" and clear puts them all back to "", so none of them is null
 * unless a setter is given null.
 */
package com.sollavo.crazyad.model;

import java.io.Serializable;

/**
 * 登录信息model
 */
public class SignParamsModel implements Serializable {

	private String signParams = "";
	private String account = "";
	private String fakePwd = "";
	private String imAccount = "";

	public SignParamsModel() {
	}

	/**
	 * 完全清除登录信息
	 */
	public void clear() { 
		account = "";
		signParams = "";
		fakePwd = "";
		imAccount = "";
	}

	public String getAccount() {
		return account;
	}

	public String getFakePwd() {
		return fakePwd;
	}

	public String getImAccount() {
		return imAccount;
	}

	/**
	 * 获取登录信息
	 * 
	 * @return
	 */
	public String getSignParams() {
		return signParams;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setFakePwd(String pwd) {
		fakePwd = pwd;
	}

	public void setImAccount(String account) {
		imAccount = account;
	}

	/**
	 * 设置登录信息
	 * 
	 * @param params
	 */
	public void setSignParams(String params) {
		signParams = params;
	}
}
