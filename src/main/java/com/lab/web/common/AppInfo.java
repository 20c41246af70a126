/*
 * Static holder for app-wide values, including screen metrics, login state, cart count and
 * callback data, plus stateless helpers. The helpers cover request parameters, lenient type
 * conversion, rounding, dp conversion, URL and path trimming, date formatting, network checks and
 * ListView sizing. Fields keep their default values until some caller assigns them.
 */
package com.lab.web.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 全局信息与常用工具方法
 */
public class AppInfo {
	/**
	 * Screen metrics; they are 0 until assigned.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static float density;
	public static float ratio;
	// 设计稿宽度
	public static float defaultScreenWidth = 720f;

	// 购物车数量，负数表示未知
	public static int shopcartNum = -1;
	public static String PreUrl = "";
	public static boolean isLogin = false;
	public static String callbackUrl;
	public static String orderId;

	/**
	 * 公共请求参数，每次返回新的可修改的 Map
	 */
	public static Map<String, Object> getCommonParams() {
		// A new map on each call, so one request's parameters never leak into another's.
		return new HashMap<String, Object>();
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * A Number is true when nonzero (0 is false, 2 is true). Anything else is true only when its
	 * trimmed text is "true", ignoring case. Null is false.
	 */
	public static boolean ParseBoolean(Object obj) {
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		}
		if (obj instanceof Number) {
			return ((Number) obj).doubleValue() != 0;
		}
		return obj != null && Boolean.parseBoolean(obj.toString().trim());
	}

	public static int ParseInteger(Object obj) {
		// The cast truncates toward zero: "3.9" gives 3, "-3.9" gives -3, and unparsable text
		// gives 0.
		return (int) ParseDouble(obj);
	}

	/**
	 * A Boolean maps to 1 or 0. Null and unparsable text give 0 instead of throwing.
	 */
	public static double ParseDouble(Object obj) {
		if (obj instanceof Number) {
			return ((Number) obj).doubleValue();
		}
		if (obj instanceof Boolean) {
			return (Boolean) obj ? 1 : 0;
		}
		try {
			return obj == null ? 0 : Double.parseDouble(obj.toString().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * 保留两位小数
	 */
	public static double cutOutTwoNum(double num) {
		// BigDecimal.valueOf takes the double's decimal string, so 2.345 rounds HALF_UP to 2.35
		// instead of suffering binary rounding.
		return BigDecimal.valueOf(num).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	public static int dipTopx(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 3dp at density 1.5 is 4.5,
		// which gives 5.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 统计用的页面名称：去掉参数的子地址
	 */
	public static String getPageByUrl(String url) {
		if (url == null) {
			return "";
		}
		int index = url.indexOf('?');
		// "page/list?id=1" becomes "page/list"; a URL without '?' is returned unchanged.
		return index < 0 ? url : url.substring(0, index);
	}

	public static String getFileName(String path) {
		if (path == null) {
			return "";
		}
		// With no '/', lastIndexOf gives -1 and the whole path is returned. A trailing '/' gives
		// "".
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * yyyy-MM-dd 转为日期，无法解析时为今天
	 */
	public static Date StringToDateShort(String str) {
		try {
			if (str != null) {
				return new SimpleDateFormat("yyyy-MM-dd").parse(str);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// A null or unparsable string falls through to the current date and time.
		return new Date();
	}

	/**
	 * 会话列表时间：今天显示时分，昨天显示“昨天”，今年显示月日，更早显示年月日
	 */
	public static String formatDateTime(long time) {
		// Zero or negative times format as "".
		if (time <= 0) {
			return "";
		}
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(time);
		String pattern = "yyyy-MM-dd";
		if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)) {
			// Days are compared only within the same calendar year, so 31 December, seen on 1
			// January, shows as yyyy-MM-dd and not as "昨天". A later day in the same year gives a
			// negative difference and shows MM-dd.
			int days = now.get(Calendar.DAY_OF_YEAR) - cal.get(Calendar.DAY_OF_YEAR);
			if (days == 0) {
				pattern = "HH:mm";
			} else if (days == 1) {
				return "昨天";
			} else {
				pattern = "MM-dd";
			}
		}
		return new SimpleDateFormat(pattern).format(cal.getTime());
	}

	public static int getCurVersionCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to version code 1 when the package lookup fails.
			return 1;
		}
	}

	/**
	 * 是否有可用网络
	 */
	public static boolean checkConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network counts as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 按全部子项的高度设置列表高度（列表嵌在 ScrollView 中）
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			// Each row is created fresh with a null convertView and measured unconstrained, so
			// wrap-content rows report their natural height.
			View item = adapter.getView(i, null, listView);
			item.measure(0, 0);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Dividers fall only between rows: three 50px rows with 2px dividers give 150 + 2 × 2 =
		// 154.
		params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}

	public static boolean isAlpha(String str) {
		// Requires one or more ASCII letters, so "" and null are false.
		return str != null && str.matches("[a-zA-Z]+");
	}

	public static boolean isInterger(String str) {
		// Requires one or more ASCII digits, so signs, decimal points and "" are rejected.
		return str != null && str.matches("[0-9]+");
	}
}
