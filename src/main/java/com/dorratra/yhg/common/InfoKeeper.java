/*
 * Static store over one SharedPreferences file. It keeps login details, integer flags for the ad,
 * goods type, truck type, city and version data, the guide switch, marquee text, and JSON arrays
 * of id/name entries. Every method goes through the static preferences that init assigns, so init
 * must run first. Until then, getters return defaults (null, "", true, zeros or the built-in
 * marquee) and setters return false. The id/name lookups parse the stored JSON array on every
 * call.
 */
package com.dorratra.yhg.common;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 方便全局变量存储
 */
public class InfoKeeper {
	public static final String REFERENCES_KEY_user_info="userInfo";
	private static final String REFERENCES_NAME_Info= "info4dlkj";//配置文件名
	/**
	 * Null until init succeeds; every method checks it before use.
	 */
	private static SharedPreferences preferences=null;
	private static final String REFERENCES_KEY_UserName="UserName";//用户名
	private static final String REFERENCES_KEY_UserPwd="UserPwd";//密码
	private static final String REFERENCES_KEY_UserId="UserId";//用户Id
	private static final String REFERENCES_KEY_UserToken="UserToken";//用户Token
	private static final String REFERENCES_KEY_GoodsType="GoodsType";//货物类型标记
	public static final String REFERENCES_KEY_GoodsType_info="GoodsTypeInfo";//货物类型信息
	private static final String REFERENCES_KEY_TruckType="TruckType";//车辆信息标记
	public static final String REFERENCES_KEY_TruckType_info="TruckTypeInfo";//车辆信息
	private static final String REFERENCES_KEY_Cities="Cities";//所有城市
	public static final String REFERENCES_KEY_Cities_info="CitiesInfo";//所有城市信息
	private static final String REFERENCES_KEY_Ad5="Ad5";//广告位标记
	public static final String REFERENCES_KEY_Ad5_info="Ad5Info";//广告位信息
	private static final String REFERENCES_KEY_Version_android="VersionAndroid";//版本标记位
	private static final String REFERENCES_KEY_Version_android_force="VersionAndroidForce";//版本检查是否强制更新
	private static final String REFERENCES_KEY_NeedGuide="NeedGuide";//是否显示操作指南activity
	public static final String REFERENCES_KEY_HasNewMsg="HasNewMsg";//首页保存是否有消息，如果有闪烁图片提示，没有不闪烁
	private static final String REFERENCES_KEY_TrottingHorseLamp="TrottingHorseLamp";//首页跑马灯
	/**
	 * A null context returns false and leaves any earlier preferences in place.
	 */
	public static boolean init(Context context){
		if(context==null) return false;
		preferences=context.getSharedPreferences(REFERENCES_NAME_Info, Context.MODE_APPEND);
		return true;
	}
	//用于直接取 key 对应的值
	public static String getData(String key){
		String data=null;
		if(preferences!=null) data=preferences.getString(key,null);
		return data;
	}
	//用于设置 REFERENCES_KEY_XXXX_info 对应的数据
	public static boolean setData(String key,String jsondata){
		if(preferences==null) return false;
		SharedPreferences.Editor editor=preferences.edit();
		editor.putString(key,jsondata);
		editor.commit();
		return true;
	}
	//根据以","分隔的货物类型id获取对应的名称，以"，"连接
	public static String getGoodsTypeShowByIds(String cargoIds){
		// Returns "" when init has not run, the ids are null or empty, or no goods type array has
		// been stored.
		if(preferences==null||cargoIds==null||"".equals(cargoIds)) return "";
		String goodssjInfo=preferences.getString(REFERENCES_KEY_GoodsType_info,null);//获取货源数据
		if(goodssjInfo==null) return "";
		String temp="";
		// Only one leading and one trailing comma are trimmed: ",3,5," becomes "3,5".
		if(cargoIds.startsWith(",")) cargoIds=cargoIds.substring(1, cargoIds.length());//去掉头上的","
		if(cargoIds.endsWith(",")) cargoIds=cargoIds.substring(0,cargoIds.length()-1);//去掉尾上的","
		try {
			String[] arry=cargoIds.split(",");
			JSONArray jsonData=new JSONArray(goodssjInfo);
			// The outer loop runs over the requested ids, so names come out in id order: ids "3,5"
			// with entries {id 5 "B"},{id 3 "A"} give "A，B". An id with no entry adds nothing, and
			// one matching several entries adds each.
			for(int j=0;j<arry.length;j++){//id
				for(int i=0;i<jsonData.length();i++){
					JSONObject jsonObject = jsonData.getJSONObject(i);
					String id=jsonObject.getString("id");
					if(id.equals(arry[j])){//数组对应
						String name=jsonObject.getString("name");
						temp=temp+name+"，";
					}
				}
			}
			int len=temp.length();
			// Drops the final full-width comma, which is one character.
			if(len>0) temp=temp.substring(0, len-1);//去掉尾上的"，"
		} catch (JSONException e) {
			e.printStackTrace();
			temp="";
		}
		return temp;
	}
	//根据车辆类型id获取车辆类型名称
	public static String getTruckTypeNameById(String id){
		if(preferences==null) return null;
		String truckInfo=preferences.getString(REFERENCES_KEY_TruckType_info,null);//获取车辆数据
		if(truckInfo==null) return null;
		try {
			JSONArray jsonData=new JSONArray(truckInfo);
			for(int i=0;i<jsonData.length();i++){
				JSONObject jsonObject = jsonData.getJSONObject(i);
				String typeId=jsonObject.getString("id");
				if(typeId.equals(id)){
					return jsonObject.getString("name");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	//根据车辆类型名称获取车辆类型id
	public static String getTruckTypeIdByName(String name){
		if(preferences==null) return null;
		String truckInfo=preferences.getString(REFERENCES_KEY_TruckType_info,null);//获取车辆数据
		if(truckInfo==null) return null;
		try {
			JSONArray jsonData=new JSONArray(truckInfo);
			for(int i=0;i<jsonData.length();i++){
				JSONObject jsonObject = jsonData.getJSONObject(i);
				String tempName=jsonObject.getString("name");
				if(tempName.equals(name)){
					return jsonObject.getString("id");
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	//是否需要GuideActivity
	public static boolean needGuide(){
		// Defaults to true, so the guide is shown until setNeedGuide(false) has been stored.
		boolean need=true;
		if(preferences!=null) need=preferences.getBoolean(REFERENCES_KEY_NeedGuide,true);
		return need;
	}
	//添加跑马灯信息
	public static boolean addTrottingHorseLamp(String temp){
		if(preferences==null||temp==null||"".equals(temp)) return false;
		JSONArray jsonData=new JSONArray();
		jsonData.put(temp);
		SharedPreferences.Editor editor=preferences.edit();
		editor.putString(REFERENCES_KEY_TrottingHorseLamp,jsonData.toString());
		editor.commit();
		return true;
	}
	//获取跑马灯信息
	public static JSONArray getTrottingHorseLamp(){
		// The built-in message is returned when init has not run or nothing is stored; if the
		// stored text fails to parse, the assignment never happens and this default is kept.
		JSONArray horseLampArr=new JSONArray();
		horseLampArr.put("欢迎光临化运宝APP，首次进入的用户请进行身份认证，通过后才能发布货源车源信息！");
		if(preferences!=null){
			String horselamp=preferences.getString(REFERENCES_KEY_TrottingHorseLamp, "");
			if(!"".equals(horselamp)){
				try {
					horseLampArr=new JSONArray(horselamp);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return horseLampArr;
	}
	//设置是否需要GuideActivity
	public static boolean setNeedGuide(boolean need){
		if(preferences==null) return false;
		SharedPreferences.Editor editor=preferences.edit();
		editor.putBoolean(REFERENCES_KEY_NeedGuide, need);
		editor.commit();
		return true;
	}
	//获取登录信息
	public static String[] getLoginInfo(){
		// Fixed order: name, password, id, token; a missing value is returned as "".
		String rel[]={"","","",""};
		if(preferences!=null){
			String userName=preferences.getString(REFERENCES_KEY_UserName, "");//用户名
			String userPwd=preferences.getString(REFERENCES_KEY_UserPwd, "");//密码
			String userId=preferences.getString(REFERENCES_KEY_UserId, "");//userId
			String userToken=preferences.getString(REFERENCES_KEY_UserToken, "");//userToken
			rel[0]=userName;rel[1]=userPwd;rel[2]=userId;rel[3]=userToken;//更新参数
		}
		return rel;
	}
	//设置登录信息
	public static boolean setLoginInfo(String userName,String userPwd,String userId,String userToken){
		// A null argument leaves that key unchanged, so a caller can update only the token by
		// passing null for the other three.
		if(preferences==null) return false;
		SharedPreferences.Editor editor=preferences.edit();
		if(userName!=null) editor.putString(REFERENCES_KEY_UserName, userName);//用户名
		if(userPwd!=null) editor.putString(REFERENCES_KEY_UserPwd, userPwd);//密码
		if(userId!=null) editor.putString(REFERENCES_KEY_UserId, userId);//userId
		if(userToken!=null) editor.putString(REFERENCES_KEY_UserToken, userToken);//userToken
		editor.commit();
		return true;
	}
	//按顺序 Ad5  GoodsType TruckType Cities Version  五个标记位的信息
	public static int[] getFlagsInfo(){
		// Index order is ad5, goodsType, truckType, city, version; the force-update flag is stored
		// by setFlagsInfo but not returned here.
		int rel[]={0,0,0,0,0};
		if(preferences!=null){
			int ad5=preferences.getInt(REFERENCES_KEY_Ad5, 0);//广告位标记
			int goodsType=preferences.getInt(REFERENCES_KEY_GoodsType, 0);//货物类型标记
			int truckType=preferences.getInt(REFERENCES_KEY_TruckType, 0);//车辆信息标记
			int city=preferences.getInt(REFERENCES_KEY_Cities, 0);//所有城市信息标记
			int version=preferences.getInt(REFERENCES_KEY_Version_android, 0);//android版本标记
			rel[0]=ad5;rel[1]=goodsType;rel[2]=truckType;rel[3]=city;rel[4]=version;
		}
		return rel;
	}
	//设置每一项的flag，不想改的就传入-1
	public static boolean setFlagsInfo(int ad5,int goodsType,int truckType,int city,int version,int version_force){
		if(preferences==null) return false;
		SharedPreferences.Editor editor=preferences.edit();
		if(ad5!=-1) editor.putInt(REFERENCES_KEY_Ad5,ad5);//广告位标记
		if(goodsType!=-1) editor.putInt(REFERENCES_KEY_GoodsType,goodsType);//货物类型标记
		if(truckType!=-1) editor.putInt(REFERENCES_KEY_TruckType,truckType);//车辆信息标记
		if(city!=-1) editor.putInt(REFERENCES_KEY_Cities,city);//所有城市信息标记
		if(version!=-1) editor.putInt(REFERENCES_KEY_Version_android,version);//版本标记
		if(version_force!=-1) editor.putInt(REFERENCES_KEY_Version_android_force,version_force);//是否强制更新标记
		editor.commit();
		return true;
	}
	//完整的清理数据
	public static void clearInfo(){
		// Removes every key in this file, including the login details, flags and cached JSON
		// lists.
		if(preferences==null) return;
		SharedPreferences.Editor editor=preferences.edit();
		editor.clear();
		editor.commit();
	}
}
