/*
 * Static helpers used across screens: toasts and server-error messages, null-safe JSON string
 * reads, regex checks for phone, name, ID card, plate and decimal input, date formatting in the
 * China locale, and saving picked or encoded images under ConfigInfo.sd_path.
 */
package com.dorratra.yhg.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.dorratra.yhg.config.ConfigInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 公用方法：提示、字段检查、时间与地址显示、图片保存
 */
public class CommonUtils {

	public static void showToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 接口返回非200时，显示返回的msg
	 */
	public static void showErr(Context context, JSONObject resObj) {
		String msg = getString(resObj, "msg");
		// With no msg it falls back to a generic text with the status, e.g. status 500 and no msg
		// gives "操作失败(500)".
		showToast(context, "".equals(msg) ? "操作失败(" + getString(resObj, "status") + ")" : msg);
	}

	/**
	 * 取字段的字符串值，没有或为null时返回""
	 */
	public static String getString(JSONObject obj, String key) {
		// JSON null is checked on its own because optString would turn it into the text "null".
		if (obj == null || !obj.has(key) || obj.isNull(key)) {
			return "";
		}
		return obj.optString(key);
	}

	/**
	 * 11位手机号
	 */
	public static boolean checkphone(String phone) {
		// First digit 1, second 3 to 9, then nine more digits: 13812345678 passes, 12812345678
		// fails.
		return phone != null && phone.matches("1[3-9]\\d{9}");
	}

	/**
	 * 姓名：2到4个汉字
	 */
	public static boolean checkName(String name) {
		return name != null && name.matches("[\\u4e00-\\u9fa5]{2,4}");
	}

	/**
	 * 18位身份证号：17位数字加一位校验码(数字或X)，校验码须对
	 */
	public static boolean checkIdCard(String id) {
		if (id == null || !id.matches("\\d{17}[\\dXx]")) {
			return false;
		}
		// Each of the first 17 digits is multiplied by its weight, and sum % 11 picks the expected
		// check character from the string below, e.g. remainder 0 gives '1' and remainder 2 gives
		// 'X'; a lowercase x is compared as X.
		int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * w[i];
		}
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}

	/**
	 * 车牌号：省份简称加字母，"-"，再5位字母或数字(挂车末位为"挂")，如 京A-12345
	 */
	public static boolean checkPlateNumber(String plate) {
		// Exactly one CJK character, one uppercase letter, a hyphen, four letters or digits, and a
		// last character that may also be 挂; lowercase letters fail.
		return plate != null && plate.matches("[\\u4e00-\\u9fa5][A-Z]-[A-Z0-9]{4}[A-Z0-9挂]");
	}

	/**
	 * 数字，最多两位小数
	 */
	public static boolean checkNumberDecimal(String num) {
		// Digits are required before the point: "5" and "5.25" pass, ".5", "5." and "5.255" fail.
		return num != null && num.matches("\\d+(\\.\\d{1,2})?");
	}

	/**
	 * 大于0的数字，最多两位小数
	 */
	public static boolean checkNumberDecimalPlus(String num) {
		// "0" and "0.00" pass checkNumberDecimal but fail here.
		return checkNumberDecimal(num) && Double.parseDouble(num) > 0;
	}

	public static String addressShow(String province, String city, String district) {
		return AddressUtils.addressShow(province, city, district, null);
	}

	/**
	 * 日期选择的显示，TimeActivity按 yyyy-MM-dd 读回；month从0开始
	 */
	public static String timeShow(int year, int month, int day) {
		// month + 1 turns the 0-based month into the printed one, so month 0 prints as 01.
		return String.format(Locale.CHINA, "%04d-%02d-%02d", year, month + 1, day);
	}

	/**
	 * A new SimpleDateFormat is built per call, so the helpers share no formatter state.
	 */
	private static String format(String pattern, long time) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	public static String getTimeShow(long time) {
		return format("yyyy-MM-dd HH:mm", time);
	}

	public static String getTimeShow2(long time) {
		return format("MM-dd HH:mm", time);
	}

	public static String getTimeShow3(long time) {
		return format("yyyy-MM-dd HH:mm:ss", time);
	}

	public static String getTimeShow_ymd(long time) {
		return format("yyyy-MM-dd", time);
	}

	/**
	 * 竖排显示：每个字一行
	 */
	public static String verticalText(String text) {
		StringBuilder sb = new StringBuilder();
		// A newline goes before every character but the first, e.g. "货车" gives "货\n车"; an empty
		// string gives "".
		for (int i = 0; i < text.length(); i++) {
			sb.append(i == 0 ? "" : "\n").append(text.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Builds a new array without the item; an index outside 0 to length - 1 returns an unchanged
	 * copy.
	 */
	public static JSONArray removeJSONArrayItem(JSONArray array, int index) {
		JSONArray ret = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			if (i != index) {
				ret.put(array.opt(i));
			}
		}
		return ret;
	}

	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package gives version 0, and getAppVersionName gives "" in the same case.
			return 0;
		}
	}

	public static String getAppVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * 把相册选取的图片存为 sd_path + name
	 */
	public static void saveUriToSdcard(Activity activity, Uri uri, String name) {
		try {
			InputStream in = activity.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(sdFile(name));
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void saveBitmapToSdcard(Bitmap bitmap, String name) {
		try {
			OutputStream out = new FileOutputStream(sdFile(name));
			// Always JPEG at quality 90, whatever the file name says.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static File sdFile(String name) {
		File dir = new File(ConfigInfo.sd_path);
		// mkdirs creates the folder and its parents when missing; its result is not checked, so a
		// failure surfaces as an IOException when the file is opened, which the callers catch and
		// log.
		dir.mkdirs();
		return new File(dir, name);
	}
}
