/*
 * Holds app-wide constants: an external-storage folder, reply status codes, broadcast action
 * names, numeric codes for service, price, payment, cargo, review and user types, and endpoint
 * URLs. Each URL is built once, when the class is initialized, by joining a path to one of three
 * base URLs chosen through server(), which lets the yhg.server system property replace all of
 * them. These initializers run in textual order, so web_rest_url and web_sso_url must stay above
 * the method_ fields that read them.
 */
package com.dorratra.yhg.config;

import android.os.Environment;

/**
 * Class initialization, which computes every URL field and sd_path, runs the first time such a
 * non-constant field is read; int constants like webStatus_ok are compile-time constants, inlined
 * by callers, and reading them does not trigger it.
 */
public class ConfigInfo {

	/**
	 * sd卡目录
	 */
	public static final String sd_path = Environment
			.getExternalStorageDirectory() + "/dlkj/yhg/";

	// ************************************************** 接口状态

	public static final int webStatus_ok = 200;
	public static final int webStatus_500 = 500;
	public static final int webStatus_501 = 501;
	public static final int webStatus_504 = 504;
	public static final int webStatus_555 = 555;

	// ************************************************** 广播

	public static final String Broadcast_TrottingHorseLamp = "com.dorratra.yhg.broadcast.TrottingHorseLamp";

	/**
	 * Broadcast actions are matched by exact string equality, so senders and receivers must use
	 * these same constants; both share the app package as prefix.
	 */
	public static final String Broadcast_SystemMessage = "com.dorratra.yhg.broadcast.SystemMessage";

	/**
	 * 验证码间隔时间 60s
	 */
	public static final int Code_wait_time = 60;

	// ************************************************** 数据类型基本值

	// -----valueType

	/**
	 * 服务类型 银行
	 */
	public static final int Service_type_bank = 1;
	/**
	 * 服务类型 药店
	 */
	public static final int Service_type_drugstore = 2;
	/**
	 * 服务类型 加油站
	 */
	public static final int Service_type_gasStation = 3;
	/**
	 * 服务类型 饭店
	 */
	public static final int Service_type_hotel = 4;
	/**
	 * 服务类型 汽服
	 */
	public static final int Service_type_garage = 5;

	/**
	 * 报价类型 约定一口价
	 */
	public static final int PriceType_all = 2;
	/**
	 * 报价类型 约定吨价
	 */
	public static final int PriceType_ton = 1;

	/**
	 * 发布货源 付款类型 月结
	 */
	public static final int PayType_month = 2;
	/**
	 * 发布货源 付款类型 周结
	 */
	public static final int PayType_week = 1;
	/**
	 * 发布货源 付款类型 货到付款
	 */
	public static final int PayType_unload = 3;
	/**
	 * 发布货源 付款类型 其他
	 */
	public static final int PayType_other = 4;

	/**
	 * 货运源状态 到达
	 */
	public static final int GoodsInfo_status_ok = 2;
	/**
	 * 货运源状态 装货
	 */
	public static final int GoodsInfo_status_to = 1;
	/**
	 * 货运源状态 待装
	 */
	public static final int GoodsInfo_status_no = 0;

	/**
	 * 审核状态 通过
	 */
	public static final int User_checkStatus_yes = 1;
	/**
	 * 审核状态 未通过
	 */
	public static final int User_checkStatus_no = 0;
	/**
	 * 审核状态 待审核
	 */
	public static final int User_checkStatus_to = 2;

	/**
	 * 审核状态 未设置
	 */
	public static final int User_checkStatus_blank = -1;

	/**
	 * 货源撤销状态 未撤销
	 */
	public static final int State_truckSource_Repeal_false = 0;
	/**
	 * 货源撤销状态 已撤销
	 */
	public static final int State_truckSource_Repeal_true = 1;

	/**
	 * 货主车审核状态 待审核
	 */
	public static final int Truck_checkStatus_to = 2;
	/**
	 * 货主车审核状态 已通过
	 */
	public static final int Truck_checkStatus_yes = 1;
	/**
	 * 货主车审核状态 未通过
	 */
	public static final int Truck_checkStatus_no = 0;

	/**
	 * 用户类型 普通货主
	 */
	public static final int UserType_goods = 4;
	/**
	 * 用户类型 车主
	 */
	public static final int UserType_truck = 3;
	/**
	 * 用户类型 普通货运
	 */
	public static final int UserType_team = 2;
	/**
	 * 用户类型 货运加盟
	 */
	public static final int UserType_company = 1;
	/**
	 * 用户类型 司机
	 */
	public static final int UserType_driver = 5;
	/**
	 * 用户类型 货运 管理员
	 */
	public static final int UserType_company_admin = 6;
	/**
	 * 用户类型 货运 调度员
	 */
	public static final int UserType_team_admin = 7;

	// ************************************************** 账户

	public static final String platform_user_name = "guest";
	public static final String platform_user_pwd = "YOUR_PLATFORM_PASSWORD";

	// ************************************************** 接口

	/**
	 * 服务器地址：设置了系统属性 yhg.server（如 http://127.0.0.1:8081）时，三个服务都用它，否则用各自给定的地址
	 */
	private static String server(String given) {
		// getProperty returns the given default when the key is unset; every caller is a static
		// field initializer, so the property is read only during class initialization and setting
		// yhg.server after ConfigInfo has loaded changes nothing.
		return System.getProperty("yhg.server", given);
	}

	// -----web

	/**
	 * 用户协议
	 */
	public static final String web_userAgreement_url = server("http://203.0.113.10:8080") + "/danger-manager-web/contract/show?num=1001";
	/**
	 * 邀请协议
	 */
	public static final String web_inviteAgreement_url = server("http://203.0.113.10:8080") + "/danger-manager-web/contract/show?num=1002";
	/**
	 * 应用分享
	 */
	public static final String web_appShare_url = server("http://203.0.113.10:8080") + "/danger-manager-web/version/queryDownloadUrl";

	// -----rest

	public static final String web_rest_url = server("http://203.0.113.10:8081") + "/danger-restful/rest/";

	/**
	 * Each method_ field appends a fixed path to web_rest_url; with yhg.server set to a base S
	 * this one becomes S + /danger-restful/rest/ad5/getAll.
	 */
	public static final String method_ad5 = web_rest_url + "ad5/getAll";

	/**
	 * A rest-side sendAuthCode under companyAdmin, separate from the two sendAuthCode paths on the
	 * sso base further down.
	 */
	public static final String method_sendAuthCodeForManager = web_rest_url
			+ "companyAdmin/sendAuthCode";
	
	public static final String method_getIdenti = web_rest_url
			+ "user/getIdenti";

	public static final String method_cargoType = web_rest_url
			+ "sys/cargoType";
	public static final String method_carType = web_rest_url + "sys/carType";

	/**
	 * Ends in a slash, so whatever is appended becomes a further path segment; the same holds for
	 * every field below whose path ends in /.
	 */
	public static final String method_queryUserIdenti = web_rest_url
			+ "user/queryUserIdenti/";

	public static final String method_queryUserInviteCode = web_rest_url
			+ "user/queryUserInviteCode/";

	public static final String method_queryCars = web_rest_url
			+ "cars/queryCars/";
	public static final String method_carCounts = web_rest_url
			+ "cars/carCounts/";
	public static final String method_addTruck = web_rest_url
			+ "cars/saveCars";
	public static final String method_updateCars = web_rest_url
			+ "cars/updateCars";
	public static final String method_deleteCars = web_rest_url
			+ "cars/deleteCars/";
	public static final String method_carsListForPublish = web_rest_url
			+ "cars/carsListForPublish/";
	/**
	 * Same company resource as method_toTeam below but a different path: upgrade/ with a trailing
	 * slash versus promotion without.
	 */
	public static final String method_companyUpgrade = web_rest_url
			+ "company/upgrade/";
	/**
	 * 货运升级平台
	 */
	public static final String method_toTeam = web_rest_url
			+ "company/promotion";

	public static final String method_getDrivers = web_rest_url
			+ "driver/list";
	public static final String method_addDriver = web_rest_url
			+ "driver/addDriver";
	public static final String method_delDriver = web_rest_url
			+ "driver/del/";

	public static final String method_getManagers = web_rest_url
			+ "companyAdmin/getAll/";
	/**
	 * Uses the v2 path of companyAdmin/save, while getAll/ and delete/ beside it carry no version
	 * segment.
	 */
	public static final String method_addManager = web_rest_url
			+ "companyAdmin/save/v2";
	public static final String method_delManagers = web_rest_url
			+ "companyAdmin/delete/";
	/**
	 * 大货主版本
	 */
	public static final String method_getMyGoodsSourceList = web_rest_url
			+ "cargosource/list";
	/**
	 * 普通货主版本
	 */
	public static final String method_getGoodsSource = web_rest_url
			+ "cargosource/hall";

	/**
	 * save, del/ and undo/ share the cargosource prefix; the field name says Repeal for undo/,
	 * whereas the car-source counterpart uses repeal in its path.
	 */
	public static final String method_goodsSourceSave = web_rest_url
			+ "cargosource/save";

	public static final String method_goodsSourceDel = web_rest_url
			+ "cargosource/del/";

	public static final String method_goodsSourceRepeal = web_rest_url
			+ "cargosource/undo/";
	/**
	 * 货运版本
	 */
	public static final String method_getTruckSource = web_rest_url
			+ "carsource/getAll";

	/**
	 * Going by the path rather than the name, this reads the carsource resource, and its desc
	 * partner reads getAutoCarSourceList.
	 */
	public static final String method_getAutoGoodsSourceList = web_rest_url
			+ "carsource/getSimpleCargoSourceList";
	public static final String method_getAutoGoodsSourceListdesc = web_rest_url
			+ "carsource/getAutoCarSourceList";
	/**
	 * These four share the autopickcargo resource: list and cargolist for reading, save and del/
	 * for writing.
	 */
	public static final String method_getAutoTruckSourceList = web_rest_url
			+ "autopickcargo/list";
	public static final String method_getAutoTruckSourceListdesc = web_rest_url
			+ "autopickcargo/cargolist";
	public static final String method_addAutoTruckSourceLine = web_rest_url
			+ "autopickcargo/save";
	public static final String method_delAutoTruckSourceLine = web_rest_url
			+ "autopickcargo/del/";

	public static final String method_getMyCarSourceList = web_rest_url
			+ "carsource/getMyCarSourceList";

	/**
	 * Named getTrucks but served from cars/queryCarsListForApp, a different path from queryCars/
	 * above.
	 */
	public static final String method_getTrucks = web_rest_url
			+ "cars/queryCarsListForApp";

	/**
	 * Versioned save path, like companyAdmin/save/v2; the matching del/ and repeal/ below are
	 * unversioned.
	 */
	public static final String method_carsourceSave = web_rest_url
			+ "carsource/save/v2";
	/**
	 * 货运版本
	 */
	public static final String method_carsourceDel = web_rest_url
			+ "carsource/del/";
	public static final String method_carsourceRepeal = web_rest_url
			+ "carsource/repeal/";

	/**
	 * userinfo/ ends in a slash while identi right after does not, so only the first takes an
	 * appended segment.
	 */
	public static final String method_userinfo = web_rest_url
			+ "user/userinfo/";
	public static final String method_identi = web_rest_url + "user/identi";
	public static final String method_upload = web_rest_url + "file/upload";

	/**
	 * operator, list, isquote and save all sit under the quote/ resource.
	 */
	public static final String method_getPricedPeople = web_rest_url
			+ "quote/operator";
	/**
	 * 货主报过的车
	 */
	public static final String method_pricedGoodsList = web_rest_url
			+ "quote/list";
	/**
	 * 货运报过的货
	 */
	public static final String method_isQuote = web_rest_url
			+ "quote/isquote";

	public static final String method_priceSave = web_rest_url + "quote/save";

	/**
	 * create, cancel, pay, confirm and sign each have their own field, and none of these order
	 * paths ends in a slash.
	 */
	public static final String method_orderCreate = web_rest_url
			+ "order/create";
	/**
	 * 取消订单
	 */
	public static final String method_cancelOrder = web_rest_url
			+ "order/cancel";

	/**
	 * Order lists are split by role in the path, car/ versus cargo/.
	 */
	public static final String method_getTruckOrderList = web_rest_url
			+ "order/getOrders/car/";
	public static final String method_getGoodsOrderList = web_rest_url
			+ "order/getOrders/cargo/";

	public static final String method_payOrder = web_rest_url + "order/pay";
	public static final String method_confirmOrder = web_rest_url
			+ "order/confirm";
	public static final String method_signOrder = web_rest_url + "order/sign";
	/**
	 * 货运订单数量
	 */
	public static final String method_getOrderNumCompany = web_rest_url
			+ "order/getUndoneOrderCountsForCompany/";
	/**
	 * 货主订单数量
	 */
	public static final String method_getOrderNumGoods = web_rest_url
			+ "order/getUndoneOrderCounts/cargo/";
	/**
	 * 车主订单数量
	 */
	public static final String method_getOrderNumTruck = web_rest_url
			+ "order/getUndoneOrderCounts/car/";

	public static final String method_goodsSourceCalled = web_rest_url
			+ "sourceCalledRecords/saveCargoSource";
	public static final String method_truckSourceCalled = web_rest_url
			+ "sourceCalledRecords/saveCarSource";

	public static final String method_provinceAndCity = web_rest_url
			+ "common/provinceAndCity";

	/**
	 * The android segment is fixed in the path, so this latest-version query always names that
	 * platform.
	 */
	public static final String method_versionLatest = web_rest_url
			+ "version/latest/android";

	public static final String method_feedback = web_rest_url + "common/feedback";

	public static final String method_steamPotPlace = web_rest_url
			+ "common/steamPotPlace";
	
	public static final String method_querySysMsgList = web_rest_url
			+ "message/querySysMsgList";
	
	public static final String method_saveOrderComment = web_rest_url
			+ "comment/saveOrderComment";
	
	public static final String method_flagsInfo = web_rest_url
			+ "cacheplace/data";

	// -----sso

	public static final String web_sso_url = server("http://203.0.113.10:8082") + "/danger-sso/";

	/**
	 * From here each path joins web_sso_url instead of web_rest_url; with yhg.server set, the two
	 * differ only by the /danger-sso/ versus /danger-restful/rest/ prefix.
	 */
	public static final String method_sendAuthCode = web_sso_url
			+ "user/sendAuthCode";

	public static final String method_register = web_sso_url
			+ "user/register";

	public static final String method_checkAuthCode = web_sso_url
			+ "user/checkAuthCode";
	
	/**
	 * Login, forgotten-password, password-change and auth-code paths for companies all share
	 * company/ on the sso base.
	 */
	public static final String method_companyLogin = web_sso_url
			+ "company/companyLogin";
	
	public static final String method_forgetPwdForCom = web_sso_url
			+ "company/forgetPwd";
	
	public static final String method_modifyPwdForCom = web_sso_url
			+ "company/modifyPwd";
	
	/**
	 * Third sendAuthCode in this class: user/ and company/ here on sso, companyAdmin/ on the rest
	 * base.
	 */
	public static final String method_sendAuthCodeForCom = web_sso_url
			+ "company/sendAuthCode";

}
