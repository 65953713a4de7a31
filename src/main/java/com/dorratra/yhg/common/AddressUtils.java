/*
 * Answers province, city and district lookups from one shared JSON table and formats chosen names
 * into display strings. The table is an array of province objects, each holding areaCitys, whose
 * city objects hold areaDistricts. The first lookup loads it, and flushData can replace it at any
 * time. The list getters walk that nesting and, when showall is set, put "不限" first. The
 * addressShow variants never read the table; each treats null, empty, "不限" and "全部" as unset.
 */
package com.dorratra.yhg.common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Province, city and district lookups backed by a JSON address table, and helpers that
 * build display strings from a chosen province, city, district and address.
 */
public class AddressUtils {
	
	/**
	 * Stays null until init or flushData assigns it, and every lookup reads this single instance.
	 */
	private static JSONArray addrs=null;
	
	// Built-in province/city/district table, used while no table has been cached
	private static final String baseStr="["
			+"{\"provinceName\":\"北京市\",\"areaCitys\":["
			+"{\"cityName\":\"北京市\",\"areaDistricts\":[{\"districtName\":\"东城区\"},{\"districtName\":\"西城区\"},{\"districtName\":\"朝阳区\"},{\"districtName\":\"海淀区\"}]}"
			+"]}"
			+",{\"provinceName\":\"上海市\",\"areaCitys\":["
			+"{\"cityName\":\"上海市\",\"areaDistricts\":[{\"districtName\":\"黄浦区\"},{\"districtName\":\"徐汇区\"},{\"districtName\":\"浦东新区\"}]}"
			+"]}"
			+",{\"provinceName\":\"江苏省\",\"areaCitys\":["
			+"{\"cityName\":\"南京市\",\"areaDistricts\":[{\"districtName\":\"玄武区\"},{\"districtName\":\"秦淮区\"},{\"districtName\":\"鼓楼区\"}]}"
			+",{\"cityName\":\"苏州市\",\"areaDistricts\":[{\"districtName\":\"姑苏区\"},{\"districtName\":\"吴中区\"},{\"districtName\":\"相城区\"}]}"
			+",{\"cityName\":\"无锡市\",\"areaDistricts\":[{\"districtName\":\"梁溪区\"},{\"districtName\":\"滨湖区\"},{\"districtName\":\"新吴区\"}]}"
			+"]}"
			+",{\"provinceName\":\"浙江省\",\"areaCitys\":["
			+"{\"cityName\":\"杭州市\",\"areaDistricts\":[{\"districtName\":\"上城区\"},{\"districtName\":\"西湖区\"},{\"districtName\":\"滨江区\"}]}"
			+",{\"cityName\":\"宁波市\",\"areaDistricts\":[{\"districtName\":\"海曙区\"},{\"districtName\":\"江北区\"},{\"districtName\":\"鄞州区\"}]}"
			+",{\"cityName\":\"温州市\",\"areaDistricts\":[{\"districtName\":\"鹿城区\"},{\"districtName\":\"龙湾区\"},{\"districtName\":\"瓯海区\"}]}"
			+"]}"
			+",{\"provinceName\":\"山东省\",\"areaCitys\":["
			+"{\"cityName\":\"济南市\",\"areaDistricts\":[{\"districtName\":\"历下区\"},{\"districtName\":\"市中区\"},{\"districtName\":\"槐荫区\"}]}"
			+",{\"cityName\":\"青岛市\",\"areaDistricts\":[{\"districtName\":\"市南区\"},{\"districtName\":\"市北区\"},{\"districtName\":\"黄岛区\"}]}"
			+",{\"cityName\":\"淄博市\",\"areaDistricts\":[{\"districtName\":\"张店区\"},{\"districtName\":\"淄川区\"},{\"districtName\":\"临淄区\"}]}"
			+"]}"
			+"]";
	
	// Loads the cached table if present and readable, otherwise the built-in one
	private static void init(){
		// Loading happens only while the table is null, so stored data written later is seen only
		// through flushData.
		if(addrs==null){
			String caddrs = InfoKeeper.getData(InfoKeeper.REFERENCES_KEY_Cities_info);
			// A stored value that parses returns early; a parse failure is printed and falls
			// through to the built-in table.
			if(caddrs!=null && !"".equals(caddrs)){
			try {
				addrs = new JSONArray(caddrs);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			}
			try {
				addrs = new JSONArray(baseStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * On a parse failure the previous table is kept; if that was null, the next lookup runs init.
	 */
	public static void flushData(String daddrs){
		try {
			addrs = new JSONArray(daddrs);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * A null argument is ignored, and the given array is kept by reference.
	 */
	public static void flushData(JSONArray daddrs){
		if(daddrs!=null)
			addrs = daddrs;
	}
	
	public static List<String> getProvinceList(){
		return getProvinceList(true);
	}
	/**
	 * Names come in table order; a JSONException partway through returns the names collected so
	 * far.
	 */
	public static List<String> getProvinceList(boolean showall){
		init();
		List<String> ret = new ArrayList<String>();
		if(showall)ret.add("不限");
		try {
			for(int i=0;i<addrs.length();i++){
				JSONObject now = addrs.getJSONObject(i);
				String province = now.getString("provinceName");
				ret.add(province);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	public static List<String> getCityList(String provinceName){
		return getCityList(provinceName,true);
	}
	public static List<String> getCityList(String provinceName,boolean showall){
		init();
		List<String> ret = new ArrayList<String>();
		if(showall)ret.add("不限");
		// With no usable province, the result is just the sentinel, or an empty list when showall
		// is false.
		if(provinceName==null||"".equals(provinceName)||"不限".equals(provinceName))
			return ret;
		try {
			for(int i=0;i<addrs.length();i++){
				JSONObject now = addrs.getJSONObject(i);
				String province = now.getString("provinceName");
				// Only the first province with this exact name is used, and an unknown name gives
				// the same result as an unset one.
				if(province.equals(provinceName)){
					JSONArray citys = now.getJSONArray("areaCitys");
					for(int j=0;j<citys.length();j++){
						JSONObject ncity = citys.getJSONObject(j);
						String city = ncity.getString("cityName");
						ret.add(city);
					}
					break;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	public static List<String> getDistrictList(String provinceName,String cityName){
		return getDistrictList(provinceName,cityName,true);
	}
	public static List<String> getDistrictList(String provinceName,String cityName,boolean showall){
		init();
		List<String> ret = new ArrayList<String>();
		if(showall)ret.add("不限");
		// Both province and city must be set, or only the sentinel (if requested) comes back.
		if(provinceName==null||"".equals(provinceName)||"不限".equals(provinceName))
			return ret;
		if(cityName==null||"".equals(cityName)||"不限".equals(cityName))
			return ret;
		try {
			for(int i=0;i<addrs.length();i++){
				JSONObject now = addrs.getJSONObject(i);
				String province = now.getString("provinceName");
				if(province.equals(provinceName)){
					JSONArray citys = now.getJSONArray("areaCitys");
					for(int j=0;j<citys.length();j++){
						JSONObject ncity = citys.getJSONObject(j);
						String city = ncity.getString("cityName");
						// The district list comes from the first matching city under the first
						// matching province, and both breaks stop the search there.
						if(city.equals(cityName)){
							JSONArray districts = ncity.getJSONArray("areaDistricts");
							for(int k=0;k<districts.length();k++){
								JSONObject district = districts.getJSONObject(k);
								String districtName = district.getString("districtName");
								ret.add(districtName);
							}
							break;
						}
					}
					break;
				}
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Shows the most specific of province or city, then appends the district, e.g.
	 * ("江苏省","南京市","玄武区") gives "南京市玄武区". Unset province gives "不限", and unset city gives the
	 * province alone.
	 */
	public static String addressShow_cd(String province, String city, String district) {
		String ret="不限";
		if(province!=null&&!"".equals(province)&&!"不限".equals(province)&&!"全部".equals(province)){
			ret = province;
		}else{
			return ret;
		}
		if(city!=null&&!"".equals(city)&&!"不限".equals(city)&&!"全部".equals(city)){
			// When city repeats province, the province stays, so ("北京市","北京市",null) gives "北京市".
			if(!province.equals(city))
				ret = city;
		}else{
			return ret;
		}
		if(district!=null&&!"".equals(district)&&!"不限".equals(district)&&!"全部".equals(district)){
			ret += district;
		}
		return ret;
	}
	
	public static String addressShow_cd2(String province, String city, String district) {
		String ret="不限";
		if(province!=null&&!"".equals(province)&&!"不限".equals(province)&&!"全部".equals(province)){
			ret = province;
		}else{
			return ret;
		}
		if(city!=null&&!"".equals(city)&&!"不限".equals(city)&&!"全部".equals(city)){
			if(!province.equals(city))
				ret = city;
			// The trim runs after the city-or-province choice, so ("北京市","北京市","东城区") gives
			// "北京东城区".
			if(ret.endsWith("市"))
				ret = ret.substring(0,ret.length()-1);
		}else{
			return ret;
		}
		if(district!=null&&!"".equals(district)&&!"不限".equals(district)&&!"全部".equals(district)){
			ret += district;
		}
		return ret;
	}
	
	/**
	 * Builds the full chain, e.g. ("江苏省","南京市","玄武区") gives "江苏省南京市玄武区", and a city equal to its
	 * province is written once.
	 */
	public static String addressShow_pcd(String province, String city, String district) {
		String re="不限";
		if(province!= null&&!"".equals(province) && !"不限".equals(province) && !"全部".equals(province))
			re = province;
		else
			return re;

		if(city!= null&&!"".equals(city) && !"不限".equals(city) && !"全部".equals(city)){
			if(!province.equals(city))
				re += city;
		}else{
			return re;
		}
		if(district!= null&&!"".equals(district) && !"不限".equals(district) && !"全部".equals(district))
			re += district;
		return re;
	}
	
	/**
	 * Returns a single name, the most specific one set, e.g. ("江苏省","南京市","玄武区") gives "玄武区". An
	 * unset city stops at the province, even if a district was given.
	 */
	public static String addressShow_last(String province, String city, String district) {
		String ret="不限";
		if(province!=null&&!"".equals(province)&&!"不限".equals(province)&&!"全部".equals(province)){
			ret = province;
		}else{
			return ret;
		}
		if(city!=null&&!"".equals(city)&&!"不限".equals(city)&&!"全部".equals(city)){
			if(!province.equals(city))
				ret = city;
		}else{
			return ret;
		}
		if(district!=null&&!"".equals(district)&&!"不限".equals(district)&&!"全部".equals(district)){
			ret = district;
		}
		return ret;
	}
	
	/**
	 * Unlike the other variants, this one skips unset parts instead of stopping, and it never
	 * returns the sentinel, so all-unset input gives "" followed by extra.
	 */
	public static String addressShow(String province, String city, String district, String extra) {
		String ret="";
		if(province!=null&&!"".equals(province)&&!"不限".equals(province)&&!"全部".equals(province)){
			ret = province;
		}
		if(city!=null&&!"".equals(city)&&!"不限".equals(city)&&!"全部".equals(city)){
			// Province may be unset here, so it is checked for null before the repeat comparison.
			if(province==null||!province.equals(city))
				ret += city;
		}
		if(district!=null&&!"".equals(district)&&!"不限".equals(district)&&!"全部".equals(district)){
			ret += district;
		}
		if(extra != null&&!"".equals(extra)){
			ret+=extra;
		}
		return ret;
	}
}
