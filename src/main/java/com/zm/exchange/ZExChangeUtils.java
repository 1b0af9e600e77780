/*
 * Gathers device and app details (Android release, app version name, IMSI, IMEI, SIM serial,
 * model, manufacturer, screen metrics) and caches them on one static instance that every caller
 * shares. getValueFromPhone, reached through init or getInfo, stores the context. It fills the
 * telephony and build fields in one pass only when a subscriber ID can be read, and initMetric
 * reads the screen separately. Each cached string getter queries the system only while its value
 * is blank by beKong, so a value once found is kept, and a failure leaves it empty to be retried.
 * Instance getters that read ctx depend on an earlier getValueFromPhone call with a non-null
 * context, since ctx starts null.
 */
package com.zm.exchange;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ZExChangeUtils {

    private static ZExChangeUtils phoneinfo = null;
    private String systemVer = "";      //Android版本
    private String appstoreVer = "";    //AppStore版本
    private String imsi = "";       //用户IMSI，可以理解为用户的身份证 ID
    private String iccid = "";      //SIM卡序列号
    private String imei = "";       //国际移动设备统一编码
	private String model = ""; 		//mobile model
	private String manufacturer = ""; //mobile manufacturer
	/**
	 * Screen fields start at "0" so beKongWith0 treats them as unset until initMetric fills them.
	 */
	private String scrw = "0"; //screen width
	private String scrh = "0"; //screen height
	private String scrDensity = ""; //screen density
	private String scrDensityDpi = ""; //screen density dpi
	
	/**
	 * init uses a null metric to decide whether to retry initMetric.
	 */
	private DisplayMetrics metric = null;
	private Context ctx = null;
	/**
	 * The first call builds the instance through getValueFromPhone. Later calls only retry screen
	 * metrics while metric is still null and do not replace the stored ctx.
	 */
	public static ZExChangeUtils init(Context context){
    	if( phoneinfo == null ){
    		phoneinfo = getValueFromPhone(context);
    	}else if(phoneinfo.metric==null){
    		phoneinfo.initMetric(context);
    	}
    	return phoneinfo;
	}
	public Context getCtx() {
		return ctx;
	}
	
    /**
     * Creates the instance only when none exists; a later call with another context leaves the
     * stored ctx unchanged.
     */
    public static ZExChangeUtils getInfo(Context context){
    	if( phoneinfo == null ){
    		phoneinfo = init(context);
    	}
		return phoneinfo;
    }
    
    public String getPhoneModel() {
        if (beKong(model)) {
            model = android.os.Build.MODEL;
        }
        return model;
    }
    
    /**
     * Not cached; returns empty when the Wi-Fi manager is missing or Wi-Fi is off.
     */
    public String getMacAddress() {
    	String strMac = "";
    	WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
    	if ((wifiManager != null) && wifiManager.isWifiEnabled()) {
    		WifiInfo winf = wifiManager.getConnectionInfo();
    		if (winf != null) {
    			strMac = winf.getMacAddress();
    		} else {
    			strMac = "";
    		}
    	}
        return strMac;
    }
    
    public String getManufacturer() {
        if (beKong(manufacturer)) {
            manufacturer = android.os.Build.MANUFACTURER;
        }
        return manufacturer;
    }
    
	public String getSystemVer() {
		if (beKong(systemVer)) {
			systemVer = android.os.Build.VERSION.RELEASE;
		}
		return systemVer;
    }
    public String getAppstoreVer() {
    	if (beKong(appstoreVer)) {
    		String softVersion = null;
    		try {
    			// Cached only when non-blank; any exception is swallowed, so a failed lookup
    			// returns empty and is retried next call.
    			softVersion = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
    			if (!beKong(softVersion)) {
    				appstoreVer = softVersion;
    			}
    		} catch (Exception e) {
    		}
    	}
        return appstoreVer;
    }
    public String getImei() {
    	if (beKong(imei)) {
    		String imeiStr = null;
    		try {
    			TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    			// Exceptions, such as a SecurityException without phone-state permission or a null
    			// ctx, are swallowed, so imei stays empty and is retried next call.
    			imeiStr = tm.getDeviceId();
    			if (!beKong(imeiStr)) {
    				imei = imeiStr;
    			}
    		} catch (Exception e) {
    		}
    	}
        return imei;
    }
    public String getImsi() {
    	if (beKong(imsi )) {
    		String imsiStr = null;
    		try {
    			TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    			imsiStr = tm.getSubscriberId();
    			if (!beKong(imsiStr)) {
    				imsi = imsiStr;
    			}
    		} catch (Exception e) {
    		}
    	}
        return imsi;
    }
    public String getIccid() {
    	if (beKong(iccid)) {
    		String iccidStr = null;
    		try {
    			TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
    			iccidStr = tm.getSimSerialNumber();
    			if (!beKong(iccidStr)) {
    				iccid = iccidStr;
    			}
    		} catch (Exception e) {
    		}
    	}
		return iccid;
	}
	public String getScreenWidth() {
		return scrw;
	}
	public String getScreenHeight() {
		return scrh;
	}
	public String getScreenDensity() {
		return scrDensity;
	}
	public String getScreenDensityDpi() {
		return scrDensityDpi;
	}
	
    /**
     * Not cached; returns 1 if the package lookup fails.
     */
    public int getApkVersion() {
        int version_code = 1;
        try{
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), 0);
            Log.i("aee","getAppVersion " + pi.versionCode);
            version_code = pi.versionCode;
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return version_code;
    }
	
	/**
	 * getIdentifier returns 0 when no integer resource named app_id exists in the app's own
	 * package, so 0 is returned then.
	 */
	public int getAppletID() {
		Resources rc = ctx.getResources();
		int rcID = rc.getIdentifier("app_id", "integer", ctx.getPackageName());
		int appid = 0;
		if (rcID > 0) {
			appid = rc.getInteger(rcID);
		}
		return appid;
	}
	
	/**
	 * Same lookup as getAppletID for any integer resource name; returns 0 when it is absent.
	 */
	public int getInteger(String name){
		Resources rc = ctx.getResources();
		int rcID = rc.getIdentifier(name, "integer", ctx.getPackageName());
		int id = 0;
		if (rcID > 0) {
			id = rc.getInteger(rcID);
		}
		return id;
	}
	
    public DisplayMetrics initMetric(Context context){
    	try {
    		if(metric==null)
    			metric = new DisplayMetrics();
			// The display is queried only if any of the four fields is blank or "0". Because
			// metric is created first, a failed query still leaves metric non-null, and init will
			// then not call this again.
			if (beKongWith0(scrw) || beKongWith0(scrh) || beKongWith0(scrDensity) || beKongWith0(scrDensityDpi)) {
				WindowManager windowMgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				windowMgr.getDefaultDisplay().getMetrics(metric);
				scrw = String.valueOf(metric.widthPixels);
				scrh = String.valueOf(metric.heightPixels);
				scrDensity = String.valueOf(metric.density);
				scrDensityDpi = String.valueOf(metric.densityDpi);
			}
		} catch (Exception e) {
		}
    	return metric;
	}

    /**
     * A null ctx returns the instance untouched, without screen metrics. The bulk fill runs only
     * while imsi is blank and getSubscriberId returns a non-blank value. Otherwise the other
     * fields stay empty until their own getters are called.
     */
    static public ZExChangeUtils getValueFromPhone(Context ctx) {
    	if( phoneinfo == null ){
    		phoneinfo = new ZExChangeUtils();
    	}
    	if( ctx == null ) {
    		return phoneinfo;
    	}
    	phoneinfo.ctx = ctx;
    	//取得手机SystemVer、IMEI和IMSI等
  
    	if ( beKong( phoneinfo.imsi ) ) {
			try {
				String imsi0 = null;
				TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
				imsi0 = tm.getSubscriberId();
				if( ( imsi0 != null ) && !beKong( imsi0 ) ) {
					phoneinfo.imsi = imsi0;
					phoneinfo.ctx = ctx;
					phoneinfo.getImei();
					phoneinfo.getIccid();
					phoneinfo.getAppstoreVer();
					phoneinfo.getSystemVer();
					phoneinfo.getPhoneModel();
					phoneinfo.getManufacturer();
				}
			} catch (Exception e) {
			}
		}
    	
		phoneinfo.initMetric(ctx);
		return phoneinfo;
		
    }

    /**
     * True for null, empty or whitespace-only strings.
     */
    static public boolean beKong( String str ) {
		return ( str != null ? "".equals( str.trim() ): true );
	}

    /**
     * Like beKong but also treats "0" as unset, so " 0 " counts as unset too.
     */
    static public boolean beKongWith0( String str ) {
		return ( ( str == null ) || "".equals( str.trim() ) || ("0".equals(str.trim())) );
	}
    /**
     * Returns the first non-loopback address over all interfaces, which can be IPv6 as well as
     * IPv4. Returns an empty string when none is found or a SocketException occurs.
     */
    public String getLocalIpAddress() {
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            Log.e("ifo", ex.toString());
        }
        return "";
    }
	/**
	 * Static and uncached, it uses the given context rather than ctx. Returns an empty string for
	 * a null context or a failed lookup; ZExChange.doCheck uses it for apkver.
	 */
	public static  String getAppVersion(Context context) {
		String versionname = "";
		if(context!=null){
			try{
				PackageManager pm = context.getPackageManager();
				PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
				versionname = pi.versionName;
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}

		return versionname;
	}
}
