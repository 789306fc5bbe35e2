/*
 * Loads key/value settings from the global.prop asset once per process and exposes typed getters,
 * expiry durations and clock-rotated cloud hosts. getInstance builds the single instance from the
 * application context on first call, and every getter reads the Properties filled by the
 * constructor. A missing or unreadable asset leaves them empty, so getString returns null and
 * getLong its default.
 */
package com.lorritec.launcher.app;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import lib.core.common.crypto.AssetReader;

public class GlobalConfig {
	private static GlobalConfig instance;

	private final Properties properties = new Properties();

	public String getString(String key) {
		return properties.getProperty(key);
	}

	/**
	 * Returns def when the key is absent or its value does not parse as a long.
	 */
	public long getLong(String key, long def){
		long  result = def;
		try {
			String value = properties.getProperty(key, String.valueOf(def));
			result = Long.parseLong(value);
		} catch (Exception e) {
		}
		return result;
	}
	/**
	 * 缓存过期时间(秒),默认72小时
	 * @return
	 */
	public long getCacheExpireSeconds() {
		// The configured value is in hours; the default 72 gives 60*60*72 = 259200 seconds.
		return 60L * 60L * getLong("cache.expire", 72L);
	}

	/**
	 * 推广过期时间(秒),默认24小时
	 *
	 * @return
	 */
	public long getPromotionExpireSeconds() {
		return 60L * 60L * getLong("promotion.expire", 24L);
	}

	public String getCloudHost() {
		// Picks a suffix from 1 to 9 by the clock; for example, millis 1000 gives 1000 % 9 + 1 =
		// 2, so cloud.url.host2 is read.
		long value = System.currentTimeMillis() % 9 + 1;
		return getString("cloud.url.host" + value);
	}
	public String getStoHost() {
		long value = System.currentTimeMillis() % 2 + 1;
		return getString("cloud.url.sto.host" + value);
	}

	public String getCloudUrl() {
		return "http://" + getCloudHost() + getString("cloud.url.path");
	}

	/**
	 * Initialized on creation only.
	 */
	private GlobalConfig(Context context) {
		InputStream is = null;
		try {
			is = AssetReader.open(context, "global.prop");
			properties.load(is);
		} catch (Exception e) {
		} finally {
			if (null != is) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public static GlobalConfig getInstance(Context context) {
		if (instance == null) {
			synchronized (GlobalConfig.class) {
				if (instance == null) {
					instance = new GlobalConfig(context.getApplicationContext());
				}
			}
		}
		return instance;
	}
}
