package com.app.twalky.ui;

/** The provisioning request's settings, read from their preference files. */
public class Splash {
	public static String userSettings_httpLink, METHOD_NAME, SOAP_ACTION;
	public static String brand_key, country_key, isp_key, imei_key, versionNum_key;
	public static int status_opxml;
}
