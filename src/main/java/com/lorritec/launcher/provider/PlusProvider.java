/*
 * Accepts statistics events as inserts, choosing a handler by URI path and passing the
 * ContentValues fields to StatsReporter, or to the FolderDataManager cache for install records.
 * Queries answer two paths with a freshly built one-row MatrixCursor holding either device details
 * or the configured cloud host. Insert returns null in every case and swallows every exception,
 * while getType, delete and update do nothing.
 */
package com.lorritec.launcher.provider;

import base.lib.common.util.AppSizeUtils;
import com.lorritec.launcher.prefs.DefaultPrefs;
import lib.base.common.util.TelephonyUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.folder.FolderDataManager;
import com.lorritec.launcher.stats.StatsReporter;

import java.util.Locale;

public class PlusProvider extends ContentProvider {
	
	/**
	 * Filled in the static block at the end of the class, with one path for each event code below.
	 */
	private static final UriMatcher uriMatcher;
	//点击统计
	private static final int CLICK_PLUS = 1;
	//文件夹新装应用数据
	private static final int INSTALL_PLUS = 2;
	//获取urpa接口参数
	private static final int URPA_INFO = 3;
	//获取服务器头
	private static final int SERVER_HOST = 4;
	//二级页面打开统计
	private static final int SHOW_PAGE = 5;
	//重定向超时
	private static final int REDIR_TIMEOUT = 6;
	//闹钟包数据
	private static final int EXTRACT_ALARM_PKG_INFO = 7;
	//常用功能统计
	private static final int COMMON_FUNCS_STATIS = 8;
	
	private static final String[] deviceInfoColumns = {"client_id", "version_code", "mcc", "reg_mcc", "lang"};
	private static final String[] serverHostColumns = {"server_host"};
	
	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Any failure, including a missing integer key being unboxed into an int, is caught below
		// and the event is dropped without notice.
		try{
			switch (uriMatcher.match(uri)) {
			case CLICK_PLUS:
					String key = values.getAsString("k");
					String value = values.getAsString("v");
					recordClick(key, value);
					break;
				case INSTALL_PLUS:
					//来源包名
					String source_pkg = values.getAsString("pkg");
					String entry = values.getAsString("entry");
					//分区的id
					String folder_id = values.getAsString("fid");
					String context_id = values.getAsString("cid");
					String posi_type = values.getAsString("posi_type");
					//应用位置
					int posi = values.getAsInteger("posi");
					
					recordInstall(source_pkg, entry, folder_id, context_id, posi_type, posi);
					break;

				case SHOW_PAGE:
					// Here cid is read as an integer click code, unlike the string cid of the
					// install case.
					int click = values.getAsInteger("cid");
					//页数
					int page = values.getAsInteger("page");
					recordPageShow(click, page);
					break;
				case REDIR_TIMEOUT:
					StatsReporter.reportEvent(getContext(), 1114);
					break;
				case EXTRACT_ALARM_PKG_INFO:

					String entry_key = values.getAsString("k");
					String entry_value = values.getAsString("v");
					recordAlarmChange(entry_key, entry_value);

					break;
				case COMMON_FUNCS_STATIS:
					// A missing or non-positive count defaults to 1, e.g. k=5 with v=0 records
					// event 5 once; a missing k records nothing.
					Integer k = values.getAsInteger("k");
					Integer v = values.getAsInteger("v");
					if (v==null || v<=0) v = 1;
					if (k!= null) {
						StatsReporter.recordEventTimes(getContext(), k, v);
					}
					break;
				default:
					break;
			}
		} catch(Exception e){
		}
		return null;
	}

	/**
	 * 记录二级页面和三级页面打开方式
	 */
	private void recordPageShow(int click, int page) {
		// Only click codes 1 to 9 with page 0 or 1 are reported, e.g. click 3 reports event 1093
		// on page 0 and event 1103 on page 1.
		if(click < 1 || click > 9 || page < 0 || page > 1 ){
			return;
		}
		if(page == 0){
			//二级页面打开统计
			StatsReporter.reportEvent(getContext(), click + 1090);
		} else if(page == 1){
			//三级页面打开统计
			StatsReporter.reportEvent(getContext(), 1100 + click);
		}
	}

	/**
	 * 记录用户安装应用的来源
	 */
	private void recordInstall(String pkg, String entry, String fid, String cid, String posi_type, int posi) {
		// An empty or non-numeric folder id falls back to -102030 instead of failing the record.
		int f_i = -102030;
		try{
			if(!TextUtils.isEmpty(fid)){
				f_i = Integer.parseInt(fid);
			}
		}catch(Exception e){
			f_i = -102030;
		}
		// The record is queued in the FolderDataManager singleton rather than reported directly.
		FolderDataManager.FolderCacheEntry folderCacheEntry = new FolderDataManager.FolderCacheEntry(pkg, f_i);
		folderCacheEntry.setInfo(entry, cid, posi_type, posi);
		FolderDataManager.getInstance().addEntry(folderCacheEntry);
	}

	//文件夹点击
	private void recordClick(String entry, String time){
		StatsReporter.reportEvent(getContext(), entry, time);
	}

	//记录闹钟信息统计
	private void recordAlarmChange(String entry, String time){
		StatsReporter.reportEvent(getContext(), entry, time);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cs = null;
		// Paths other than the two read-only ones return null.
		switch (uriMatcher.match(uri)) {
		case URPA_INFO:
			cs = queryDeviceInfo();
			break;
		case SERVER_HOST:
			cs = queryServerHost();
			break;

		default:
			break;
		}
		return cs;
	}

	private Cursor queryServerHost() {
		// One column and one row, read from GlobalConfig on each query.
		MatrixCursor matrixCursor = new MatrixCursor(serverHostColumns);
		matrixCursor.addRow(new String[]{GlobalConfig.getInstance(getContext()).getCloudHost()});
		return matrixCursor;
	}
	private Cursor queryDeviceInfo() {
		// Cell order must match deviceInfoColumns; absent preference values come through as null,
		// and lang uses Locale.toString, e.g. en_US.
		MatrixCursor matrixCursor = new MatrixCursor(deviceInfoColumns);
		Context ctx = getContext();
		String clientId = DefaultPrefs.getString(ctx, "r_cl_i", null);
		String verCode = String.valueOf(AppSizeUtils.getVersionCode(ctx, ctx.getPackageName()));
		String mcc = TelephonyUtils.getMcc(ctx);
		String regMcc = DefaultPrefs.getString(getContext(), "r_mc_mn", null);
		String lang = Locale.getDefault().toString();
		matrixCursor.addRow(new String[]{clientId, verCode, mcc, regMcc, lang});
		return matrixCursor;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	static {
		// Each path maps to one event code; unlisted paths give NO_MATCH and fall into the default
		// branches.
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI("com.lorritec.launcher.provider.statistics", "click_plus", CLICK_PLUS);
		uriMatcher.addURI("com.lorritec.launcher.provider.statistics", "install_plus", INSTALL_PLUS);
		uriMatcher.addURI("com.lorritec.launcher.provider.statistics", "get_urpa", URPA_INFO);
		uriMatcher.addURI("com.lorritec.launcher.provider.statistics", "get_serhot", SERVER_HOST);
		uriMatcher.addURI("com.lorritec.launcher.provider.statistics", "show_page", SHOW_PAGE);
		uriMatcher.addURI("com.lorritec.launcher.provider.statistics", "redi_timeout", REDIR_TIMEOUT);
		uriMatcher.addURI("com.lorritec.launcher.provider.statistics", "alarm_cha_pkg", EXTRACT_ALARM_PKG_INFO);
		uriMatcher.addURI("com.lorritec.launcher.provider.statistics", "common_func_statis", COMMON_FUNCS_STATIS);
	}

}
