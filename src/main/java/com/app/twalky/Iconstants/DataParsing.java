/*
 * Sends one SOAP request to a provisioning URL and copies the reply's settings into public static
 * fields that other code reads afterwards. The body wraps the brand pin and the five Splash keys
 * in an element named after the method. The reply becomes a map from element name to text, so
 * nesting is ignored and a repeated name keeps its last text. Every call overwrites all thirteen
 * fields, with "" for any element the reply lacks.
 */
package com.app.twalky.Iconstants;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.app.twalky.ui.Splash;

import org.xmlpull.v1.XmlPullParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/** The provisioning client: asks the operator's server for a brand pin's settings over SOAP. */
public class DataParsing {
	public static String size, vpn, newkey, en_pref, prefix, oldkey, sprt, rtrp, rereg, keep,
			registrarIp, ip, balance;

	/**
	 * Posts methodName with the brand pin and the Splash keys to link, keeps the settings of the
	 * reply (an absent one as "") and returns the reply's status.
	 */
	public static int setOpxmlUDP(String link, String methodName, String brandpin, Context context)
			throws Exception {
		// methodName goes in unescaped as the element name, while each value passes through param,
		// so a pin like a&b is sent as a&amp;b.
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
				+ "<" + methodName + ">" + param("brandpin", brandpin)
				+ param("brandkey", Splash.brand_key) + param("countrykey", Splash.country_key)
				+ param("ispkey", Splash.isp_key) + param("imeikey", Splash.imei_key)
				+ param("versionkey", Splash.versionNum_key)
				+ "</" + methodName + "></soap:Body></soap:Envelope>";
		HttpURLConnection con = (HttpURLConnection) new URL(link).openConnection();
		try {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setRequestProperty("SOAPAction", Splash.SOAP_ACTION);
			// Try-with-resources closes the request stream before the reply is read from
			// getInputStream below.
			try (OutputStream out = con.getOutputStream()) {
				out.write(body.getBytes("UTF-8"));
			}
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(con.getInputStream(), "UTF-8");
			Map<String, String> reply = new HashMap<>();
			String tag = null;
			for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
				if (e == XmlPullParser.START_TAG) {
					tag = parser.getName();
				} else if (e == XmlPullParser.END_TAG) {
					// Clearing tag at each end tag keeps whitespace between sibling elements from
					// overwriting text already stored.
					tag = null;
				} else if (e == XmlPullParser.TEXT && tag != null) {
					reply.put(tag, parser.getText());
				}
			}
			size = value(reply, "size");
			vpn = value(reply, "vpn");
			newkey = value(reply, "newkey");
			en_pref = value(reply, "en_pref");
			prefix = value(reply, "prefix");
			oldkey = value(reply, "oldkey");
			sprt = value(reply, "sprt");
			rtrp = value(reply, "rtrp");
			rereg = value(reply, "rereg");
			keep = value(reply, "keep");
			registrarIp = value(reply, "registrarIp");
			ip = value(reply, "ip");
			balance = value(reply, "balance");
			// The settings above are stored before status is parsed, so a reply without status
			// still overwrites them and then throws NumberFormatException on "".
			return Integer.parseInt(value(reply, "status").trim());
		} finally {
			// disconnect runs on success and on every exception, including a failed status parse.
			con.disconnect();
		}
	}

	private static String param(String name, String value) {
		return "<" + name + ">" + TextUtils.htmlEncode(value == null ? "" : value) + "</" + name + ">";
	}

	private static String value(Map<String, String> reply, String name) {
		String v = reply.get(name);
		return v == null ? "" : v;
	}
}
