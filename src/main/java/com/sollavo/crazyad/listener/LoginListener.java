package com.sollavo.crazyad.listener;

/**
 * ClassName : LoginListener 
 * Description :客户端用户登录
 */
public interface LoginListener {
	/**
	 * Called when the client user logs in; onLogout is its logout counterpart.
	 */
	public abstract void onLogin();
	public abstract void onLogout();
}
