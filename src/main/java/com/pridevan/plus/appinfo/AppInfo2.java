/*
 * Holds the display data for one app listing, keyed by a package name fixed at construction. Every
 * other field is filled through setters, so a fresh object has null strings, zero numbers and
 * false flags. The constructor is package-private, so instances are made within this package, such
 * as by the registry that keeps one shared, mutable object per package name. Two helpers turn the
 * raw size and download count into display text.
 */
package com.pridevan.plus.appinfo;

import android.content.Context;

import com.pridevan.fw.util.UiUtils;

import java.text.NumberFormat;
import java.util.Locale;

public class AppInfo2 {
	private final String packageName;
	private String bannerUrl;
	private String name;
	private String link, iconUrl;
	private float rating;
	private long size;
	private int actionType;
	private long downloads;
	private boolean installed;
	private int adId;
	

	AppInfo2(String packageName) {
		this.packageName = packageName;
	}
	
	public void setDownloads(long downloads) {
		this.downloads = downloads;
	}

	public String getPackageName() {
		return this.packageName;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLink() {
		return this.link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getIconUrl() {
		return this.iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getBannerUrl() {
		return bannerUrl;
	}

	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}

	public float getRating() {
		return this.rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	/**
	 * Delegates to UiUtils.formatFileSize with the stored size and the caller's prefix.
	 */
	public CharSequence formatSize(Context context, CharSequence prefix) {
		return UiUtils.formatFileSize(size, prefix);
	}

	public void setSize(long size) {
		this.size = size;
	}

	public void setActionType(int actionType) {
		this.actionType = actionType;
	}

	public boolean isInstalled() {
		return installed;
	}

	public void setInstalled(boolean installed) {
		this.installed = installed;
	}

	public void setAdId(int adId) {
		this.adId = adId;
	}

	/**
	 * Action type 4 is the only value this class interprets; any other stored value makes this
	 * false.
	 */
	public boolean isActionInstall() {
		return actionType == 4;
	}

	@Override
	public String toString() {
		// Downloads are not included in this text.
		return "App [adid=" + adId + ", bannerUrl="
				+ bannerUrl + ", name=" + name + ", link="
				+ link + ", iconUrl=" + iconUrl + ", packageName=" + packageName
				+ ", rating=" + rating + ", size=" + size + ", actionType="
				+ actionType + ", installed=" + installed
				+ "]";
	}

	/**
	 * Uses the locale's grouping; for example, 1234567 with Locale.US gives "1,234,567 +". If
	 * getting or using the formatter throws, the plain digits are used instead, giving "1234567
	 * +".
	 */
	public CharSequence formatDownloads(Locale locale) {
		String dowloadString = null;
		try {
			NumberFormat nf = NumberFormat.getInstance(locale);
			dowloadString = nf.format(downloads) + " +";
		} catch (Exception e) {
			dowloadString = Long.toString(downloads) + " +";
		}
		return dowloadString;
	}
}
