/*
 * Sets up the app-wide state that every screen reaches through static fields. onCreate empties the
 * shared file lists, makes a new Volley queue, takes the Wi-Fi manager, and initialises
 * PreferenceUtil and the image loader. getWifiSsid and getWifiName both read the live connection
 * through currentSsid and classify it with kindOf, so two calls in a row can answer differently.
 * This class only clears the file lists. noOneFile says which bean type those lists hold, so it
 * must agree with their contents.
 */
package org.videolan.libvlc;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.alririx.saic.common.utils.PreferenceUtil;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's Application (named in the manifest): holds the Volley queue, the Wi-Fi manager, the
 * recorder's address and the file lists the screens share.
 * <p>
 * Which recorder the phone is on is read from the SSID of the current Wi-Fi connection
 * (case-sensitive, without the quotes Android adds):
 * <ul>
 * <li>starts with {@code "DVR_RTSP"}: a recorder that streams RTSP, {@link #getWifiSsid()} is 1;</li>
 * <li>starts with {@code "CARDV"}: a recorder that streams MJPEG on port 8192, {@link #getWifiSsid()} is 2;</li>
 * <li>anything else, or no connection: {@link #getWifiSsid()} is 0.</li>
 * </ul>
 * A recorder's SSID that also contains {@code "_1CH"} is a single-camera recorder:
 * {@link #getWifiName()} is true (e.g. {@code CARDV_1CH_01}).
 */
public class VLCApplication extends Application {
	/** SSID prefix of a recorder that streams RTSP. */
	private static final String SSID_PREFIX_RTSP = "DVR_RTSP";
	/** SSID prefix of a recorder that streams MJPEG (port 8192). */
	private static final String SSID_PREFIX_MJPEG = "CARDV";
	/** Mark, anywhere in a recorder's SSID, of a single-camera recorder. */
	private static final String SSID_MARK_SINGLE_CAMERA = "_1CH";

	/** Not on a recorder's Wi-Fi. */
	private static final int WIFI_NONE = 0;
	/** On a recorder that streams RTSP. */
	private static final int WIFI_RTSP = 1;
	/** On a recorder that streams MJPEG. */
	private static final int WIFI_MJPEG = 2;

	/**
	 * The recorder's address, from the system property {@code dvr.ip} (tests and the start set
	 * 127.0.0.1); the recorder itself answers at 192.168.1.254.
	 */
	public static final String DVR_IP = System.getProperty("dvr.ip", "192.168.1.254");

	/** Volley queue every recorder command goes through. */
	public static RequestQueue queue;
	/**
	 * Set in onCreate and null before that; currentSsid takes null as no connection, so both Wi-Fi
	 * checks then give 0 or false.
	 */
	public static WifiManager wifiManager;
	/** Recorder videos (not locked), as file beans of VideoListInfo or OneVideoListInfo (see noOneFile). */
	public static List<Object> dvrVideoList = new ArrayList<Object>();
	/** Recorder photos, as file beans of VideoListInfo or OneVideoListInfo (see noOneFile). */
	public static List<Object> dvrPhotoList = new ArrayList<Object>();
	/** Recorder's locked videos (FPATH with RO), as file beans of VideoListInfo or OneVideoListInfo. */
	public static List<Object> lockVideoList = new ArrayList<Object>();
	/**
	 * true: the last list (cmd 3015) held several files and the lists hold
	 * VideoListInfo.LISTBean.ALLFileBean.FileBean; false: one file, OneVideoListInfo's FileBean.
	 */
	public static boolean noOneFile;

	@Override
	public void onCreate() {
		super.onCreate();
		// A fresh start begins empty (under Robolectric the statics outlive one test's app).
		if (queue != null) {
			// Stopping the old queue first ends its dispatchers, so requests queued in an earlier
			// start are no longer processed.
			queue.stop();
		}
		dvrVideoList.clear();
		dvrPhotoList.clear();
		lockVideoList.clear();
		// Reset together with the lists, because it describes which bean type they hold.
		noOneFile = false;

		queue = Volley.newRequestQueue(this);
		// Taken from the application context, so the manager is tied to no activity.
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		PreferenceUtil.init(this);

		// 图片加载：缩略图和照片
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.resetViewBeforeLoading(true)
				.build();
		// resetViewBeforeLoading in the options above clears a reused view before its new image
		// arrives, so a recycled row does not show another file's thumbnail in the meantime.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
				.defaultDisplayImageOptions(options)
				.build();
		ImageLoader imageLoader = ImageLoader.getInstance();
		// ImageLoader is a process-wide singleton, and init leaves an existing configuration in
		// place. Without destroy, the loader would keep the earlier Application's configuration.
		if (imageLoader.isInited()) {
			// bound to an earlier Application (tests): start again with this one
			imageLoader.destroy();
		}
		imageLoader.init(config);
	}

	/**
	 * Which recorder the phone's Wi-Fi is on, from the SSID (rule in the class comment).
	 *
	 * @return 0 not on a recorder's Wi-Fi, 1 RTSP recorder, 2 MJPEG recorder
	 */
	public static int getWifiSsid() {
		return kindOf(currentSsid());
	}

	/**
	 * @return true when the phone is on a single-camera recorder's Wi-Fi (no camera switch)
	 */
	public static boolean getWifiName() {
		String ssid = currentSsid();
		// kindOf is checked first. It turns a null SSID into WIFI_NONE, so contains is never
		// called on null, and a network that is not a recorder but contains "_1CH", such as
		// "HOME_1CH", gives false.
		return kindOf(ssid) != WIFI_NONE && ssid.contains(SSID_MARK_SINGLE_CAMERA);
	}

	/** The recorder kind an SSID names: WIFI_NONE, WIFI_RTSP or WIFI_MJPEG. */
	private static int kindOf(String ssid) {
		if (ssid == null) {
			return WIFI_NONE;
		}
		// Both checks are case-sensitive prefixes: "DVR_RTSP_1CH" gives 1, "CARDV_01" gives 2, and
		// "cardv_01" gives 0.
		if (ssid.startsWith(SSID_PREFIX_RTSP)) {
			return WIFI_RTSP;
		}
		if (ssid.startsWith(SSID_PREFIX_MJPEG)) {
			return WIFI_MJPEG;
		}
		return WIFI_NONE;
	}

	/** SSID of the current connection without Android's quotes, or null when there is none. */
	private static String currentSsid() {
		if (wifiManager == null) {
			return null;
		}
		WifiInfo info;
		try {
			// Reading connection info can need a permission; without it the phone is treated as on
			// no recorder.
			info = wifiManager.getConnectionInfo();
		} catch (SecurityException e) {
			return null;
		}
		if (info == null || info.getSSID() == null) {
			return null;
		}
		String ssid = info.getSSID();
		// Android quotes an SSID it can read as text, so "\"CARDV_01\"" becomes CARDV_01; a lone
		// quote character is left as it is.
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		// "<unknown ssid>" when not connected; it matches no prefix anyway
		if (ssid.length() == 0 || ssid.equals("<unknown ssid>")) {
			return null;
		}
		return ssid;
	}
}
