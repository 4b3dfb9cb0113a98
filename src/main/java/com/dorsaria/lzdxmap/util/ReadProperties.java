/*
 * Loads a properties file from a file-system path into a new Properties object.
 */
package com.dorsaria.lzdxmap.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 读取properties配置文件
 */
public class ReadProperties {

	public static Properties loadConfig(String path) throws IOException {
		Properties properties = new Properties();
		InputStream is = new FileInputStream(path);
		// The finally block closes the stream even when load throws; the IOException still reaches
		// the caller.
		try {
			properties.load(is);
		} finally {
			is.close();
		}
		return properties;
	}
}
