/*
 * Wraps Android SharedPreferences in two ways. Static helpers open the "config" file on every call
 * and handle the unread order count, the order contact name and phone, and the stored version
 * code. Instance methods use the one file named at construction and share a single
 * SharedPreferences and Editor. Through these they store express filters, the serialized sign and
 * personal info models, and login labels. Every write ends with a synchronous commit.
 */
package com.sollavo.crazyad.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.sollavo.crazyad.Util;
import com.sollavo.crazyad.model.PersonalInfoModel;
import com.sollavo.crazyad.model.SignParamsModel;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 管理应用中SharePreferences
 */
public class SharePreferenceUtil {
	
	private SharedPreferences sp;
	private Editor editor;

	/**
	 * The editor is created once here and reused. Each writing method commits it itself, so the
	 * lint warning about an uncommitted edit is suppressed.
	 */
	@SuppressLint("CommitPrefEdits")
	public SharePreferenceUtil(Context context ,String name) {
		// Unlike the static helpers, which open "config" with MODE_PRIVATE, this file is opened in
		// multi-process mode.
		sp = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS); 
		editor = sp.edit();
	}
	
	/**
	 * 获取未读订单数
	 * @param context
	 * @return
	 */
	public static int getUnreadOrdersNum(Context context){
		// Returns 0 until a count has been stored.
		return context.getSharedPreferences("config",
						Context.MODE_PRIVATE).getInt("unread_orders_num", 0);
	}
	
	/**
	 * 增加未读订单数
	 * @param context
	 * @param count
	 */
	public static void plusUnreadOrdersNum(Context context, int count){
		SharedPreferences sp = context.getSharedPreferences("config",
						Context.MODE_PRIVATE);
		// Reads the stored count, adds count to it and writes it back. For example, a stored 3
		// plus 2 gives 5, and a negative count lowers the value.
		sp.edit().putInt("unread_orders_num",
				sp.getInt("unread_orders_num", 0) + count).commit();
	}
	
	/**
	 * 清除未读单数
	 * @param context
	 */
	public static void clearUnreadOrdersNum(Context context){
		SharedPreferences sp = context.getSharedPreferences("config",
						Context.MODE_PRIVATE);
		sp.edit().putInt("unread_orders_num", 0).commit();
	}
	
	/**
	 * 获取订单联系方式
	 * @param context
	 * @return
	 */
	public static String[] getOrdersContactInfo(Context context){
		SharedPreferences sp = context.getSharedPreferences("config",
						Context.MODE_PRIVATE);
		// The array always has two slots: the name at index 0 and the phone at index 1. A slot is
		// an empty string when nothing has been saved for it.
		return new String[] { sp.getString("order_contact_name", ""),
				sp.getString("order_contact_phone", "") };
	}
	
	/**
	 * 设置订单联系方式
	 * @param context
	 * @param contactInfo
	 */
	public static void setOrdersContactInfo(Context context,String[] contactInfo) {
		SharedPreferences sp = context.getSharedPreferences("config",
						Context.MODE_PRIVATE);
		// contactInfo needs at least two elements, the name at index 0 and the phone at index 1. A
		// shorter array throws before or between the two separate commits.
		sp.edit().putString("order_contact_name", contactInfo[0]).commit();
		sp.edit().putString("order_contact_phone", contactInfo[1]).commit();
	}
	
	/**
	 * 更新保存版本号
	 * @param context
	 */
	public static void updateOldVersionCode(Context context){
		SharedPreferences sp = context.getSharedPreferences("config",
						Context.MODE_PRIVATE);
		// Stores the current version code from Util.getVersionCode under "old_version",
		// overwriting the previous one.
		sp.edit().putInt("old_version", Util.getVersionCode(context)).commit();
	}
	
	/**
	 * 清除sp里面的数据
	 */
	public void clear(){
		// Removes every key in this instance's file, including filters, models and login labels.
		editor.clear();
		editor.commit();
	}
	
	/**
	 * The order is city, company, price, star, the same as the parameters of saveExpressFilters. A
	 * value never saved comes back as an empty string.
	 */
	public String[] getExpressFilters(){
		return new String[]{
				
				sp.getString("express_city", ""),
				sp.getString("express_company", ""),
				sp.getString("express_price", ""),
				sp.getString("express_star", "")
				
		};
		
	}
	
	public void saveExpressFilters(String city, String company, String price, String star){
		
		editor.putString("express_city", city);
		editor.putString("express_company", company);
		editor.putString("express_price", price);
		editor.putString("express_star", star);
		editor.commit();
	}
	
	/**
	 * 保存签到的信息
	 */
	public void saveSignParamsModelInfo(SignParamsModel signParamsModel) {
		if (signParamsModel != null) {
			// A null model is ignored, so the previously stored value stays.
			editor.putString("signParams", Utils.Object2String(signParamsModel));
			editor.commit();
		}
	}

	/**
	 * 获取签到的信息
	 */
	public SignParamsModel getSignParamsModelInfo() {
		// If the stored text is blank, a new empty model is returned. Otherwise the result of
		// Utils.String2Object is cast and returned.
		SignParamsModel signParamsModel = new SignParamsModel();
		String signParamsmModelJson = sp.getString("signParams", "");
		if (Utils.isNotBlankString(signParamsmModelJson)) {
			signParamsModel = (SignParamsModel) Utils
					.String2Object(signParamsmModelJson);
		}
		return signParamsModel;
	}

	/**
	 * 保存登录信息
	 * 
	 * @param loginInfoSet
	 */
	public void saveLoginInfo(Set<String> loginInfoSet) {
		// Each label is stored as both key and value. A null or empty set writes nothing, and
		// labels already saved are never removed here.
		if(loginInfoSet != null && loginInfoSet.size() > 0)
		{
			   for(String lable:loginInfoSet){	
				   editor.putString(lable,lable);
			   }
			   editor.commit();
		}
	}

	/**
	 * 获取登录信息
	 * 
	 * @return
	 */
	public Set<String> getLoginInfo() {
		// Labels are read back as every key in this file. Any other key saved through the same
		// file, such as signParams, personalInfo or the express filters, is included as well.
		Map<String, ?> map = sp.getAll();
		Set<String> keys =  map.keySet();
		// The keys are copied into a new HashSet so that callers can change the result without
		// touching the map's key view.
		Set<String> loginInfoSet = new HashSet<String>();
		loginInfoSet.addAll(keys);
		return loginInfoSet;
	}

	/**
	 * 保存个人中心需要的信息
	 * 
	 * @param personalInfoModel
	 */
	public void savePersonalInfo(PersonalInfoModel personalInfoModel) {
		if (personalInfoModel != null) {
			editor.putString("personalInfo",
					Utils.Object2String(personalInfoModel));
			editor.commit();
		}
	}

	/**
	 * 获取个人中心需要的信息
	 */
	public PersonalInfoModel getPersonalInfoModel() {
		// If parsing fails, the error is printed and the code falls through to a fresh model, so
		// callers never receive null.
		PersonalInfoModel personalInfoModel = null;
		String personalInfoModelJson = sp.getString("personalInfo", "");
		if (Utils.isNotBlankString(personalInfoModelJson)) {
			try {
				personalInfoModel = (PersonalInfoModel) Utils
						.String2Object(personalInfoModelJson);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (personalInfoModel == null) {
			personalInfoModel = new PersonalInfoModel();
		}
		return personalInfoModel;
	}
}
