/*
 * Calls the merchant's pay service one step at a time and keeps each step's answer in static
 * fields that later steps read. TVuserlog stores the user id, Get_OrderId sends that id and stores
 * the order id, Get_CallbackUrl sends the order id and stores the notify URL, and NotifyServices
 * fetches that URL. The order TVuserlog, Get_OrderId, Get_CallbackUrl, NotifyServices must
 * therefore be kept. Get_Sign stands apart and stores the signature in strSign. The public calls
 * are synchronized on the class because they share strValue.
 */
package com.priderio.pay;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

// the merchant's pay service: a GET of strUrl + method answers the status (100: success), the value
public class CallWebServices {
	public static String strUrl = "http://localhost:8080/";
	public static String strSign = "";
	static String strId = "";
	static String strOrderId = "";
	static String strCallbackUrl = "";
	static String strValue = null;

	public synchronized static int TVuserlog(String id) {
		int Stat = Get(strUrl + "TVuserlog", "id", id);
		if (Stat == 100)
			strId = id;
		return Stat;
	}

	public synchronized static int Get_OrderId(int money) {
		int Stat = Get(strUrl + "Get_OrderId", "id", strId, "money", String.valueOf(money));
		if (Stat == 100)
			strOrderId = strValue;
		return Stat;
	}

	public synchronized static int Get_CallbackUrl(int money) {
		int Stat = Get(strUrl + "Get_CallbackUrl", "orderid", strOrderId, "money", String.valueOf(money));
		if (Stat == 100)
			strCallbackUrl = strValue;
		return Stat;
	}

	public synchronized static int Get_Sign(String content) {
		int Stat = Get(strUrl + "Get_Sign", "content", content);
		if (Stat == 100)
			strSign = strValue;
		return Stat;
	}

	public synchronized static int NotifyServices() {
		return Get(strCallbackUrl);
	}

	// GET of url with the name, value pairs params; keeps the answer's value in strValue
	static int Get(String url, String... params) {
		// strValue is cleared first, so a failed call leaves no value from the call before.
		strValue = null;
		try {
			for (int i = 0; i < params.length; i += 2) {
				// Names and values must come in pairs. For example, Get(u, "id", "a b") builds
				// u?id=a+b. An odd count throws ArrayIndexOutOfBoundsException, which is caught
				// and returned as -1.
				url += (i == 0 ? "?" : "&") + params[i] + "=" + URLEncoder.encode(params[i + 1], "UTF-8");
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), "UTF-8"));
			try {
				// The first answer line is the status. A missing line throws NullPointerException
				// and a non-number throws NumberFormatException, and both return -1. If there is
				// no second line, strValue stays null.
				int Stat = Integer.parseInt(reader.readLine().trim());
				strValue = reader.readLine();
				return Stat;
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
}
