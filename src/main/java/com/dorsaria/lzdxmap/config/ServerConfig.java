/*
 * Holds the server addresses, relative endpoint paths, map data file names and page size that the
 * app uses, as compile-time constants.
 */
package com.dorsaria.lzdxmap.config;

public class ServerConfig {
	public static final String SERVER_BASE_URL = "http://map.university.example/mapweb/";
	public static final String SERVER_UNIT_LIST_URL = "map/mapOrgan!listForPhone.do";
	public static final String SERVER_UNIT_ALL_URL = "map/mapHotspot!listForPhoneByType.do";
	public static final String SERVER_CHECK_VERSION_URL = "login!checkVersionForPhone.do";
	public static final String SERVER_CHECK_MAP_VERSION_URL = "login!checkMapVersionForPhone.do";
	public static final String SERVER_NEW_VERSION_DOWNLOAD_APKNAME = "lzdxmap.apk";
	
	/**
	 * Map data files are fetched from SERVER_BASE_DOWNMAP_URL and saved under these same names;
	 * UpdateMapActivity downloads them in order FILE1 to FILE5, so the properties file comes last.
	 */
	public static final String SERVER_NEW_MAP_DOWNLOAD_FILE1 = "lzdx.tpk";
	public static final String SERVER_NEW_MAP_DOWNLOAD_FILE2 = "lzdx1.tpk";
	public static final String SERVER_NEW_MAP_DOWNLOAD_FILE3 = "lzdx2.tpk";
	public static final String SERVER_NEW_MAP_DOWNLOAD_FILE4 = "lzdx3.tpk";
	public static final String SERVER_BASE_DOWNMAP_URL = "http://map.university.example/mapweb/ldmapdata/";
	public static final String SERVER_NEW_MAP_DOWNLOAD_FILE5 = "ver.properties";
	
	public static final int PAGE_SIZE = 20;
}
