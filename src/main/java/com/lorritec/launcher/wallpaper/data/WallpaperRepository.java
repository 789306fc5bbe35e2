/*
 * Loads online wallpaper lists page by page from a server and images from a local folder, caches
 * each page's JSON response as a file, and pushes the parsed results into the shared
 * WallpaperRepository2 store. Three kinds of background task do the work: one refreshes the first
 * page and replaces the store's online list, one fetches or reads a page according to a LoadMode
 * and appends it, and one scans a folder for image files. For each kind, a new request made while
 * one is still running is dropped. parseWallpapers updates the paging fields and hasMore for every
 * page, so loadNextPage continues from whichever response, network or cached, was parsed last.
 */
package com.lorritec.launcher.wallpaper.data;

import app.net.NetworkUtils;
import base.lib.common.util.AppSizeUtils;
import com.lorritec.launcher.prefs.DefaultPrefs;
import lib.base.common.util.TelephonyUtils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.lorritec.launcher.app.GlobalConfig;
import com.lorritec.launcher.cloud.CloudConfig;
import com.lorritec.launcher.cloud.HttpPoster;
import com.lorritec.launcher.prefs.WallpaperPrefs;
import com.lorritec.launcher.util.DeviceUtils;
import com.lorritec.launcher.wallpaper.cache.LoadTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 壁纸网络数据
 * 
 */
public class WallpaperRepository {
	/**
	 * Subfolder of the app's files directory holding cached page JSON, one file per page named
	 * wallpaper_data_ followed by the request's end value; the first page is wallpaper_data_0.
	 */
	static final String CACHE_DIR_NAME = "WallpaperData";
	private Context context;
	/**
	 * Process-wide store; the network and local tasks write to it from onPostExecute, on the main
	 * thread.
	 */
	private WallpaperRepository2 store;

	/**
	 * Latched by hasCacheFile: once set true, nothing in this class clears it.
	 */
	private boolean cacheExists = false;
	/**
	 * Set false by parseWallpapers when a response carries record 1002; nothing here sets it back,
	 * and while it is false startFetch starts no task.
	 */
	private boolean hasMore = true;
	/**
	 * One slot per task kind; a slot is replaced only when its task is not running, and it is
	 * cleared on cancel.
	 */
	private CacheLoadTask cacheTask;
	private NetworkLoadTask fetchTask;
	private LocalLoadTask localTask;
	/**
	 * Paging cursor copied from the start and end fields of the last response parsed, whether it
	 * came from the network or the cache, on a background thread.
	 */
	private int pageStart;
	private int pageEnd;
		
	/**
	 * With the network and cache tasks, changed is true only when a non-empty list was delivered;
	 * the local task reports true for any non-null list, even an empty one.
	 */
	public interface LoadCallback {
		/**
		 * 加载内容回调, 即时加载不到也会触发, 除非任务被取消了.
		 * 
		 * @param changed
		 *            true:加载到数据并且更新了
		 * @param loadedLocal
		 *            仅加载了本地缓存
		 */
		void onLoaded(boolean changed, boolean loadedLocal);
	}

	/**
	 * Chooses in NetworkLoadTask whether a page's JSON comes from its cache file, the server, or
	 * one with the other as fallback; only ONLY_LOCAL skips rewriting the cache file and makes
	 * onLoaded report loadedLocal.
	 */
	public enum LoadMode {
		/** 仅从本地文件加载 */
		ONLY_LOCAL,
		/** 仅从网络加载 */
		ONLY_NETWORK,
		/** 底层默认本地优先, 读失败则接口读取*/
		LOCAL_OR_NETWORK,
		/** 底层只加载网络, 失败则本地 */
		NETWORK_OR_LOCAL;
	}

	public WallpaperRepository(Context context) {
		this.context = context;
		store = WallpaperRepository2.getInstance();
	}

	public boolean getHasMore() {
		return hasMore;
	}
	
	/** 拉取第一页并缓存到本地 */
	public void loadCache(LoadCallback callback) {
		// A running cache task keeps its own callback; the new callback is dropped rather than
		// swapped in.
		if (cacheTask == null
				|| cacheTask.getStatus() != LoadTask.LoadStatus.RUNNING) {
			cacheTask = null;
			cacheTask = new CacheLoadTask();
			cacheTask.setCallback(callback);
			cacheTask.executeOn(LoadTask.EXECUTOR);
		}
	}

	/**
	 * 拉取第一页
	 * @param callback
	 */
	public void loadWithMode(LoadMode mode , LoadCallback callback) {
		// Page 0,0 uses wallpaper_data_0, the same file loadCache writes and hasCacheFile checks.
		startFetch(0, 0, mode, callback);
	}

	/**
	 * 拉取下一页
	 */
	public void loadNextPage(LoadMode mode, LoadCallback callback) {
		// If the last parsed response had start 5 and end 9, this requests pidmax=5 and pidmin=9
		// and caches the result as wallpaper_data_9.
		startFetch(pageStart, pageEnd, mode, callback);
	}
	
	/** 读本地图片 */
	public void loadLocal(LoadCallback callback) {
		// As with loadCache, a call made while a scan is running is ignored along with its
		// callback.
		if (localTask == null
				|| localTask.getStatus() != AsyncTask.Status.RUNNING) {
			localTask = null;
			localTask = new LocalLoadTask();
			localTask.setCallback(callback);
			localTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
	
	public void cancelLocal() {
		if (localTask != null
				&& localTask.getStatus() == AsyncTask.Status.RUNNING) {
			// The callback is cleared before cancelling so that no onLoaded reaches the caller.
			localTask.setCallback(null);
			localTask.cancel(true);
			localTask = null;
		}
	}

	/** 结束所有任务 */
	public void cancelAll() {
		// Stops only the fetch and cache tasks; the local scan is stopped separately by
		// cancelLocal.
		if (fetchTask != null
				&& fetchTask.getStatus() == AsyncTask.Status.RUNNING) {
			fetchTask.setCallback(null);
			fetchTask.cancel(true);
			fetchTask = null;
		}

		if (cacheTask != null
				&& cacheTask.getStatus() == LoadTask.LoadStatus.RUNNING) {
			cacheTask.setCallback(null);
			cacheTask.cancel(true);
			cacheTask = null;
		}
	}

	/**
	 * pidMax and pidMin become the request's pidmax and pidmin, and pidMin also names the cache
	 * file. If a fetch is running or hasMore is false, nothing starts and callback is never
	 * invoked.
	 */
	private void startFetch(int pidMax, int pidMin, LoadMode mode, LoadCallback callback) {
		if (fetchTask == null
				|| fetchTask.getStatus() != AsyncTask.Status.RUNNING) {
			if(hasMore){
	    		fetchTask = null;
				fetchTask = new NetworkLoadTask(pidMax, pidMin, mode);
				fetchTask.setCallback(callback);
				fetchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	    	}
		}
	}
	
	public boolean hasCacheFile(){
		// Only the first page's file is checked.
		File file = new File(context.getFilesDir() + File.separator + CACHE_DIR_NAME + File.separator + "wallpaper_data_0");
		if(file != null && file.exists()){
			return cacheExists = true;
		}
		return cacheExists;
	}

	/** 缓存 第一页 */
	class CacheLoadTask extends LoadTask<Void, Void, List<WallpaperInfo>> {
		private LoadCallback callback;

		public void setCallback(LoadCallback callback) {
			this.callback = callback;
		}

		/**
		 * Always asks the server for the first page. A non-empty parse first deletes every regular
		 * file in the cache folder, so cached later pages go too, and then saves the new first
		 * page. Failures are swallowed: the result is null, or the parsed list with no cache file.
		 */
		@Override
		protected List<WallpaperInfo> loadInBackground(Void... params) {

			List<WallpaperInfo> list = null;
			FileOutputStream fos = null;
			try {
				String jsonStr = requestWallpapers(0, 0);
				if (!TextUtils.isEmpty(jsonStr) && !isCancelled()) {
					list = parseWallpapers(jsonStr);
					// cache to file
					if (list != null && !list.isEmpty()) {
						File cacheDir = new File(context.getFilesDir() + File.separator + CACHE_DIR_NAME);
						if(cacheDir != null && cacheDir.exists()){
							File[] files = cacheDir.listFiles();
							for(int i = 0; i < files.length; i++){
								File file = files[i];
								if(file.isFile() && file.exists()){
									file.delete();
								}
							}
						}
						if(!cacheDir.exists()){
							cacheDir.mkdirs();
						}
						File cacheFile = new File(context.getFilesDir() + File.separator
								+ CACHE_DIR_NAME + File.separator + "wallpaper_data_0");
						fos = new FileOutputStream(cacheFile);
						// Encoded with the platform default charset, which readCachedJson also
						// uses when reading back.
						fos.write(jsonStr.getBytes());
					}
				}
			} catch (Exception e) {

			} finally {
				try {
					if (null != fos) {
						fos.close();
					}
				} catch (IOException e) {}
			}
			return list;
		}

		/**
		 * Unlike NetworkLoadTask, this replaces the store's online list rather than appending to
		 * it, and it clears the store's wallpaper map.
		 */
		@Override
		protected void deliverResult(List<WallpaperInfo> data) {
			super.deliverResult(data);
			boolean changed = false;
			// update global data
			if (data != null && !data.isEmpty() && !isCancelled()) {
				changed = true;
				store.setOnlineWallpapers(data);
				store.clearWallpaperMap();
				// A read of the cached first page still running would append that page again.
				if (fetchTask != null && fetchTask.mode == LoadMode.ONLY_LOCAL) {
					fetchTask.cancel(true);
				}
			}
			// notify callback
			if (callback != null && !isCancelled()) {
				callback.onLoaded(changed, false);
			}
		}
	}

	/** 网络 */
	class NetworkLoadTask extends AsyncTask<Integer, Void, List<WallpaperInfo>> {

		private LoadCallback callback;
		/**
		 * startPage and cacheIndex are sent as pidmax and pidmin; cacheIndex alone selects the
		 * file wallpaper_data_<cacheIndex>.
		 */
		private int startPage;
		private int cacheIndex;
		private LoadMode mode;
		
		public NetworkLoadTask(int start, int end, LoadMode mode) {
			super();
			this.startPage = start;
			this.cacheIndex = end;
			this.mode = mode;
		}

		public void setCallback(LoadCallback callback) {
			this.callback = callback;
		}

		@Override
		protected List<WallpaperInfo> doInBackground(Integer... params) {

			List<WallpaperInfo> list = null;
			String jsonStr = "";
			FileOutputStream fos = null;
			FileInputStream fis = null;
			try {
				switch (mode) {
				case ONLY_NETWORK:
					jsonStr = requestWallpapers(startPage, cacheIndex);
					// The statistics_1070 counter is bumped whenever the server is asked for a
					// page; in NETWORK_OR_LOCAL it is bumped before the request is made.
					WallpaperPrefs.increment(context, "statistics_1070");
					break;

				case ONLY_LOCAL:
					jsonStr = readCachedJson();
					break;

				case LOCAL_OR_NETWORK:
					jsonStr = readCachedJson();
					if (TextUtils.isEmpty(jsonStr)) {
						jsonStr = requestWallpapers(startPage, cacheIndex);
						WallpaperPrefs.increment(context, "statistics_1070");
					}
					break;

				case NETWORK_OR_LOCAL:
					WallpaperPrefs.increment(context, "statistics_1070");
					jsonStr = requestWallpapers(startPage, cacheIndex);
					if (TextUtils.isEmpty(jsonStr)) {
						jsonStr = readCachedJson();
					}
					break;
				}
				// A cancelled task returns before parsing, so the paging cursor and hasMore stay
				// unchanged.
				if (isCancelled()) {
					return list;
				}
				// Parsing moves pageStart and pageEnd and may clear hasMore, even when the JSON
				// came from the cache file.
				List<WallpaperInfo> parsed = parseWallpapers(jsonStr);
				if (parsed != null && !parsed.isEmpty() && !isCancelled()) {
					// Only items whose id the store did not already hold are kept; if ids 7 and 8
					// are parsed and the store has 7, only 8 is returned.
					if (mode == LoadMode.LOCAL_OR_NETWORK) {
						list = new ArrayList<WallpaperInfo>();
						for (int i = 0, size = parsed.size(); i < size; i++) {
							WallpaperInfo item = parsed.get(i);
							if (store.addWallpaperIfAbsent(String.valueOf(item.id), item)) {
								list.add(item);
							}
						}
					} else {
						list = parsed;
					}
					// Every mode except ONLY_LOCAL rewrites the page's cache file with the JSON
					// just used, even if that JSON was read from the same file.
					if (mode != LoadMode.ONLY_LOCAL) {
						// cache to file
						File cacheFile = new File(context.getFilesDir() + File.separator + CACHE_DIR_NAME
								+ File.separator + "wallpaper_data_" + cacheIndex);
						cacheFile.getParentFile().mkdirs();
						fos = new FileOutputStream(cacheFile);
						fos.write(jsonStr.getBytes());
					}
				}
			} catch (Exception e) {
			} finally {
				try {
					if (null != fos) {
						fos.close();
					}
					if (null != fis) {
						fis.close();
					}
				} catch (IOException e) {
				}
			}
			// Null when nothing usable was read, the parse failed or the task was cancelled. In
			// LOCAL_OR_NETWORK it is an empty list if every item was already in the store. A list
			// parsed before a failed cache write is still returned.
			return list;
		}

		/**
		 * Returns an empty string when the page's file is missing or unreadable, which the modes
		 * treat as a miss. Lines are joined without separators, so line breaks in the file are
		 * dropped.
		 */
		private String readCachedJson() {
			String cached = "";
			FileInputStream fis = null;
			BufferedReader bis = null;
			try {
				File wpFile = new File(context.getFilesDir()
						+ File.separator + CACHE_DIR_NAME + File.separator + "wallpaper_data_"
						+ cacheIndex);
				if (wpFile != null && wpFile.exists()) {
					fis = new FileInputStream(wpFile);
					bis = new BufferedReader(new InputStreamReader(fis));
					StringBuffer jsonData = new StringBuffer();
					String line;
					while ((line = bis.readLine()) != null) {
						jsonData.append(line);
					}
					cached = jsonData.toString();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					if (null != fis) {
						fis.close();
					}
					if (null != bis) {
						bis.close();
					}
				} catch (IOException e) {
				}
			}
			return cached;
		}

		/**
		 * Appends to the store's online list; the callback still runs with changed false when
		 * nothing was loaded.
		 */
		@Override
		protected void onPostExecute(List<WallpaperInfo> data) {
			super.onPostExecute(data);
			boolean changed = false;
			// update global data
			if (data != null && !data.isEmpty() && !isCancelled()) {
				changed = true;
				store.addOnlineWallpapers(data);
			}
			// notify callback
			if (callback != null && !isCancelled()) {
				callback.onLoaded(changed, mode == LoadMode.ONLY_LOCAL);
			}
		}
	}
	
	/** 本地图片 */
    class LocalLoadTask extends AsyncTask<String, Integer, List<LocalWallpaperInfo>> {
    	
    	private LoadCallback callback;

		public void setCallback(LoadCallback callback) {
			this.callback = callback;
		}

		/**
		 * Returns null when the app directory is unknown, the folder is missing, or the scan
		 * throws.
		 */
		@Override
    	protected List<LocalWallpaperInfo> doInBackground(String... params) {
			List<LocalWallpaperInfo> list = null;
			try{
				String dir = DeviceUtils.getAppDirectory();
				if(!TextUtils.isEmpty(dir)){
					// The folder the set-wallpaper tasks save their copies to.
					list = scanDirectory(dir + File.separator + "Sample_Wallpaper");
				}
			}catch(Exception e){
				
			}
			return list;
		}
		
		@Override
		protected void onPostExecute(List<LocalWallpaperInfo> data) {
			super.onPostExecute(data);
			boolean changed = false;
			// update global data
			if (data != null && !isCancelled()) {
				changed = true;
				store.addLocalWallpapers(data);
			}
			// notify callback
			if (callback != null && !isCancelled()) {
				callback.onLoaded(changed, false);
			}
		}
    	
		/**
		 * Looks only at files directly inside the folder. Each image file is opened just to check
		 * available() > 0, so empty files are skipped. Names starting with photo_story get
		 * storyFlag 1, and title and fileName both take the file name.
		 */
		private List<LocalWallpaperInfo> scanDirectory(String dir){
			FileInputStream inputStream = null;
			List<LocalWallpaperInfo> list = null;
			File folder = new File(dir);
			if(folder != null && folder.exists()){
				list = new ArrayList<LocalWallpaperInfo>();
				File[] files = folder.listFiles();
				for(int i = 0; i < files.length; i++){
					File file = files[i];
					if(file.isFile() && isImageFile(file.getName())){
						try{
							inputStream = new FileInputStream(file);
							if(inputStream != null && inputStream.available() > 0){
								LocalWallpaperInfo info = new LocalWallpaperInfo();
				    			info.fileName = file.getName();
				    			info.title = file.getName();
				    			info.path = file.getPath();
				    			info.type = LocalWallpaperInfo.LocalWallpaperType.PHOTO;
				    			if(file.getName().startsWith("photo_story")) {
				    				info.storyFlag = 1;
				    			}
				    			list.add(info);
							}
						}catch(Exception e){
							
						}finally{
							try {
								if(inputStream != null){
									inputStream.close();
								}
							} catch (IOException e) {
								
							}
						}
					}
				}
			}
			return list;
		}
		
		/**
		 * Matches by extension only, case-insensitively; lowercasing with Locale.US keeps the
		 * result independent of the device language. "BEACH.JPG" becomes "beach.jpg" and matches,
		 * while "beach.jpg.txt" does not.
		 */
		private boolean isImageFile(String name){
			if(!TextUtils.isEmpty(name)){
				name = name.toLowerCase(Locale.US);
				if(name.endsWith(".jpg") 
						|| name.endsWith(".jpeg")
						|| name.endsWith(".png")
						|| name.endsWith(".bmp")
						|| name.endsWith(".gif")){
					return true;
				}
			}
			return false;
		}
    }

	/**
	 * @return 返回空字符串, 或服务器返回的 Json 字符串
	 */
	private String requestWallpapers(int start, int end) {

		String json = "";
		ByteArrayOutputStream output = null;
		try {
			HttpPoster poster = new HttpPoster();
			output = new ByteArrayOutputStream();
			// Pages are requested 30 items at a time; start and end travel as pidmax and pidmin.
			String params = buildQueryParams(30, start, end);
			// The host is the setting wallpaper.url.host of global.prop.
			poster.postBytes(String.format("http://%s/api/getWallPapers",
					GlobalConfig.getInstance(context).getString("wallpaper.url.host")),

			params.getBytes(), output);
			if (output != null) {
				json = output.toString();
			}
		} catch (Exception e) {

		} finally {
			try {
				if (null != output) {
					output.close();
				}
			} catch (Exception e) {

			}
		}

		// Any error leaves json empty, which callers treat as no data; the response bytes are
		// decoded with the platform default charset.
		return json;
	}

	private String buildQueryParams(int pagecount, int start, int end) {
		String params = "";
		try {
			// common post params start
			String clientid = DefaultPrefs.getString(context, "r_cl_i", null);
			String productid = String.valueOf(100);
			String channelid = CloudConfig.getPid(context);
			String campaign = "";
			String versioncode = String
					.valueOf(AppSizeUtils.getVersionCode(context, context.getPackageName()));
			String manufacturer = Build.MANUFACTURER;
			if (!TextUtils.isEmpty(manufacturer)) {
				// An '&' in these device strings would split the key=value list, so it is removed.
				manufacturer = manufacturer.replace("&", "");
			}
			String model = Build.MODEL;
			if (!TextUtils.isEmpty(model)) {
				model = model.replace("&", "");
			}
			String osverison = String.valueOf(Build.VERSION.SDK_INT);
			String networktype = String.valueOf(NetworkUtils.getNetworkClass(context));
			String mccmnc = TelephonyUtils.getMccMnc(context);
			Locale locale = Locale.getDefault();
			String lang = locale.getLanguage();
			String country = locale.getCountry();
			if (!TextUtils.isEmpty(country)) {
				// Language en with country US gives en_US; with no country, only the language is
				// sent.
				lang = lang + "_" + country;
			}
			String resolution_w = String.valueOf(context.getResources().getDisplayMetrics().widthPixels);
			String resolution_h = String.valueOf(context.getResources().getDisplayMetrics().heightPixels);
			String dpi = String.valueOf(densityBucket(context.getResources().getDisplayMetrics().density));
			// common post params end

			params = String
					.format(Locale.US,
							"clientid=%s&productid=%s&channelid=%s&campaign=%s&versioncode=%s&manufacturer=%s&model=%s&osverison=%s&networktype=%s&mccmnc=%s&lang=%s&resolution_w=%s&resolution_h=%s&dpi=%s&CatID=%s&pagecount=%s&pidmax=%s&pidmin=%s",
									clientid, productid, channelid, campaign,
									versioncode, manufacturer, model, osverison,
									networktype, mccmnc, lang, resolution_w, resolution_h, dpi, "0",
									String.valueOf(pagecount), String.valueOf(start),
									String.valueOf(end));
			// The whole assembled string, '=' and '&' included, is URL-encoded as one piece. On
			// any exception params stays empty and is posted as an empty body.
			params = URLEncoder.encode(params, "UTF-8");
		} catch (Exception e) {

		}
		return params;
	}

	/**
	 * @param density
	 *            屏幕的像素密度值
	 * @return 1=>LDPI,2=>MDPI,3=>HDPI,4=>XHDPI,5=>更高
	 */
	private int densityBucket(float density) {
		// Each bucket's upper bound is inclusive: 0.75 gives 1, 1.0 gives 2, 1.3 gives 3, 2.0
		// gives 4 and 3.0 gives 5; densities of zero or below fall into 1.
		int dpi = 1;
		if (density <= 0.75f)
			dpi = 1;
		else if (density <= 1.0f)
			dpi = 2;
		else if (density <= 1.5f)
			dpi = 3;
		else if (density <= 2.0f)
			dpi = 4;
		else
			dpi = 5;
		return dpi;
	}

	/**
	 * Runs on background threads and, besides returning a list, updates hasMore or the paging
	 * cursor. Record 1002 returns null and clears hasMore without touching the cursor. Any other
	 * record must carry start, end and result, or the whole parse returns null.
	 */
	private List<WallpaperInfo> parseWallpapers(String json) {
		List<WallpaperInfo> infos = null;
		try {
			if (!TextUtils.isEmpty(json)) {
				JSONObject jsonObject = new JSONObject(json);
				int record = jsonObject.getInt("record");
				if (1002 == record) {
					hasMore = false;
				} else {
					// The cursor is updated before result is read, so it changes even if the parse
					// then fails.
					pageEnd = jsonObject.getInt("end");
					pageStart = jsonObject.getInt("start");
					JSONArray jsonArray = jsonObject.getJSONArray("result");
					if (jsonArray != null) {
						int size = jsonArray.length();
						infos = new ArrayList<WallpaperInfo>();
						for (int i = 0; i < size; i++) {
							try {
								JSONObject object = jsonArray.getJSONObject(i);
								if (object == null) {
									continue;
								}
								WallpaperInfo info = new WallpaperInfo();
								info.id = object.getInt("id");
								info.description = object.getString("des");
								info.url = object.getString("url");
								info.source = object.getInt("src");
								info.sourceDescription = object.getString("src_des");
								info.sourceUrl = object.getString("src_url");
								info.thumbUrl = object.getString("turl");
								info.title = object.getString("title");
								infos.add(info);
							} catch (Exception e) {
								// A malformed entry ends the loop instead of being skipped:
								// entries before it are kept and those after it are lost. If the
								// third of five fails, two are returned.
								break;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			infos = null;
		}
		return infos;
	}
}
