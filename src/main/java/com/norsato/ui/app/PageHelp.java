/*
 * Static helpers for an Android app's screens: dp, sp and pixel conversion, Chinese date and
 * duration text, checks for email, phone numbers and names, ringtone lookup through MediaStore, an
 * Apache HttpClient builder, alarm scheduling and a reused toast. Most methods stand alone. Shared
 * state is limited to the static date formats, the toast views built on first use, and the
 * AlarmManager reference that setAlarm stores. The ringtone lookups search external audio first,
 * then internal, and fall back to getFirstRing. getHttpClient plugs in the nested TLS socket
 * factory and the static retry handler.
 */
package com.norsato.ui.app;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.MediaStore.Audio.Media;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.norsato.tern.util.Misc;
import com.norsato.util.DateHelper;
import com.norsato.util.TimeOfMinutes;
import com.fensara.buy.R;
import com.fensara.buy.system.Awoker;
import com.fensara.buy.ui.AwokeActivity;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.HttpHost;
import org.apache.http.HttpVersion;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class PageHelp {
	/**
	 * Returned in place of null by the format helpers, clearString and getQueryParameter, so
	 * callers always receive a non-null string.
	 */
	private static final String _nullStr="";
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
	private static final SimpleDateFormat showtimeFormat = new SimpleDateFormat("HH:mm");
	private static final SimpleDateFormat showlongtimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	public static final String MARK_SEPARATOR="-";
	public static final String MARK_JOIN=":";
	/**
	 * formatDateWeekDay indexes this as diff+2, so index 2 is the word for today.
	 */
	public static final String[] CN_DAY={"前天","昨天","今天","明天","后天"};
	/**
	 * Indexed by Date.getDay(), where 0 is Sunday.
	 */
	public static final String[] CN_WEEK={"周日","周一","周二","周三","周四","周五","周六"};
	private static AlarmManager aManager;
	private static Toast m_Toast;
	private static View m_ToastRoot;
	private static TextView tv_Msg;
	/**
	 * Keyed by a page class's simple name. Only reads appear here, so getMapping returns null for
	 * any name that was never put in the map.
	 */
	private static final Map<String,Class<? extends Activity>> modelMapping=new HashMap<String,Class<? extends Activity>>();
	public static Class<? extends Activity> getMapping(Class<?> pageClass){
		return getMapping(pageClass.getSimpleName());
	}
	public static Class<? extends Activity> getMapping(String modelName){
		return modelMapping.get(modelName);
	}

	/**
	 * The argument is multiplied by density, so it is taken as dp. Adding 0.5 before the int cast
	 * rounds positive values to nearest: density 1.5 and 11 gives 16.5 + 0.5 = 17.
	 */
	public static int dip2px(DisplayMetrics dm, int px) {
		return (int) (dm.density * px + 0.5f);
	}

	/**
	 * Divides by density with the same rounding: 31 at density 2 gives 15.5 + 0.5, which casts to
	 * 16.
	 */
	public static int px2dip(DisplayMetrics dm, int dp) {
		return (int) (dp / dm.density + 0.5f);
	}

	/**
	 * Uses scaledDensity, which includes the user's font scale, so the result differs from px2dip
	 * when text scaling is on.
	 */
	public static int px2sp(DisplayMetrics dm, int px) {
		return (int) (px / dm.scaledDensity + 0.5f);
	}

	public static int sp2px(DisplayMetrics dm, int sp) {
		return (int) (sp * dm.scaledDensity + 0.5f);
	}

	/**
	 * Requires word characters before and after the @ and at least one dot in the domain;
	 * validateEmail and isEmailAddress both match the whole string against it.
	 */
	public static final String REGEX_EMAIL = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
	public static boolean validateEmail(String email) {
		boolean result = false;
		// A null or empty string returns false without compiling the pattern.
		if(!TextUtils.isEmpty(email)){
			Pattern p = Pattern.compile(REGEX_EMAIL);
			Matcher m = p.matcher(email);
			result = m.matches();
		}
		return result;
	}

	public static String formatDate(Date d){
		return d==null?_nullStr:dateFormat.format(d);
	}
	
	public static String formatTime(Date d){
		return d==null?_nullStr:timeFormat.format(d);
	}
	
	public static String formatShortTime(Date d){
		return d==null?_nullStr:showtimeFormat.format(d);
	}
	
	public static String formatLongTime(Date d){
		return d==null?_nullStr:showlongtimeFormat.format(d);
	}

	/**
	 * Only '\n' is replaced, so "a\nb" becomes "a b" and any '\r' stays.
	 */
	public static String clearString(String str) {
		return str==null?_nullStr:str.replace('\n', ' ');
	}

	public static String getQueryParameter(String uri, String key) {
		return getQueryParameter(Uri.parse(uri), key);
	}

	public static String getQueryParameter(Uri uri, String key) {
		String result = null;
		try {
			result = uri.getQueryParameter(key);
		} catch (Exception e) {
			Misc._Logger.warn(e.toString(),e);
		}
		if (result == null) {
			result = _nullStr;
		}
		return result;
	}

	/**
	 * Converts half-width ASCII to full-width: space becomes U+3000 and each of '!' to '~' is
	 * shifted by 65248 (0xFEE0), so 'A' (0x41) becomes U+FF21. Null input throws.
	 */
	public static String toSBC(String input) { 
		char c[] = input.toCharArray(); 
		for (int i = 0; i < c.length; i++) { 
			if (c[i] == ' ') { 
				c[i] = '\u3000'; 
				continue; 
			}
			if (c[i] >= '!' && c[i] <= '~') { 
				c[i] += 65248; 
			} 
		} 
		return new String(c); 
	} 

	public static String toDBC(String input) { 
		char c[] = input.toCharArray(); 
		for (int i = 0; i < c.length; i++) { 
			if (c[i] == '\u3000') { 
				c[i] = ' '; 
			} else if (c[i] > '\uff00' && c[i] < '\uff5f') { 
				c[i] -= 65248; 
			} 
		} 
		return new String(c); 
	} 

	/**
	 * Returns the first audio row from external storage, then from internal storage, and
	 * MediaEntry._nil if both are empty or unavailable.
	 */
	public static MediaEntry getFirstRing(Context ctx) {
		MediaEntry result;
		ContentResolver cr = ctx.getContentResolver();
		String[] proj = {Media.TITLE, // 0
		Media.DATA, // 1
		};
		Cursor cur = cr.query(Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
		if (cur != null && cur.moveToFirst()) {
			result=new MediaEntry(cur.getString(0),cur.getString(1));
		} else {
			// The first cursor is closed before the variable is reused; the close after the
			// branches then handles whichever cursor is current.
			if (cur != null) cur.close();
			cur = cr.query(Media.INTERNAL_CONTENT_URI, proj, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				result=new MediaEntry(cur.getString(0),cur.getString(1));
			}else{
				result=MediaEntry._nil;
			}
		}
		if (cur != null) cur.close();
		return result;
	}

	/**
	 * The first entry is always the mute placeholder with a null path. Only external audio is
	 * read, and rows come in the provider's default order.
	 */
	public static List<MediaEntry> getAllRing(Context ctx,int max) {
		List<MediaEntry> result=new ArrayList<MediaEntry>();
		result.add(new MediaEntry("静音",null));
	
		ContentResolver cr = ctx.getContentResolver();
		String[] proj = {Media.TITLE, // 0
		Media.DATA, // 1
		};
		Cursor cur = cr.query(Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
		if (cur != null) {
			int loop=1;
			// The counter starts at 1 and is checked before the increment, so with max 3 two rows
			// are added and the list holds 3 entries. A max of 1 or less leaves only the mute
			// entry.
			while(cur.moveToNext() && loop++<max){
				result.add(new MediaEntry(cur.getString(0),cur.getString(1)));
			}
			cur.close();
		}
		
		
		return result;
	}

	/**
	 * Builds text with a leading space: 1500 gives m=0, h=25, d=1 and " 1天1小时0分钟". The hour part
	 * prints whenever h>0, so 1440 gives " 1天0小时0分钟".
	 */
	public static final String formatMinutes(int minute){
		if(TimeOfMinutes.isInvalid(minute)){
			return "-";
		}
		int m = minute % 60;
		int h=minute/60;
		int d=h/24;
		StringBuilder sb=new StringBuilder(" ");
		if(d>0){
			sb.append(d).append("天");
		}
		if(h>0){
			sb.append(h%24).append("小时");
		}
		sb.append(m).append("分钟");
		return sb.toString();
	}

	/**
	 * Timeouts are in milliseconds. ThreadSafeClientConnManager allows the returned client to be
	 * shared across threads. If any setup step throws, the exception is logged and a bare
	 * DefaultHttpClient is returned, without these timeouts, the proxy or the retry handler.
	 */
	public static HttpClient getHttpClient(Context ctx,int connectionTimeOut,int soTimeOut) {
		DefaultHttpClient httpClient;
		try {
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, connectionTimeOut);
			HttpConnectionParams.setSoTimeout(params, soTimeOut);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A KeyStore must be loaded before use; load(null, null) creates an empty one for the
			// superclass constructor.
			trustStore.load(null, null);
			MySSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(MySSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));
			ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

			httpClient = new DefaultHttpClient(ccm, params);
			httpClient.setHttpRequestRetryHandler(httpRequestRetryHandler);// 请求超时或失败时的重试处理
			HttpHost proxy = null;
			WifiManager wifi = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
			// The APN proxy is read only when Wi-Fi is off. The port is fixed at 80, and any
			// failure while reading, such as a missing permission, is swallowed and leaves the
			// proxy null.
			if (!wifi.isWifiEnabled()) {
				// 获得当前使用的APN接入点
				Cursor cursor = null;
				try {
					Uri uri = Uri.parse("content://telephony/carriers/preferapn");
					cursor = ctx.getContentResolver().query(uri, null, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							String proxyStr = cursor.getString(cursor.getColumnIndex("proxy"));
							if (proxyStr != null && proxyStr.trim().length() > 0) {
								proxy = new HttpHost(proxyStr, 80);
							}
						}
					}
				} catch (Exception ignore) {

				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			// A null proxy means a direct route; the parameter is always set so the route matches
			// the Wi-Fi check made just above.
			httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
		} catch (Exception e) {
			Misc._Logger.warn(e.toString(), e);
			httpClient = new DefaultHttpClient();
		}
		return httpClient;
	}
	/**
	 * 验证软件是否正品
	 */
	public static String validateGenuine(Context ctx){
		String result;
		try {
			byte[] gbs = genuineSignatureBytes();
			String localSign=ctx.getPackageManager().getPackageInfo("com.norsato",PackageManager.GET_SIGNATURES).signatures[0].toCharsString();
			if(gbs.length != 0){
				StringBuilder sb=new StringBuilder();
				for(int i=0;i<gbs.length;i++){
					// Skipping indexes 5 to 9 makes the expected string five characters shorter
					// than the array. Each remaining byte is cast straight to a char.
					if(i>=5 && i<=9){
						//跳过下标5到9的字节
						continue;
				    }else{
					    sb.append((char)gbs[i]);
				    }
				}
				gbs=null;
				if(sb.length() != localSign.length()){
					result="0";
				}else{
					// The scan stops at the first differing character; it reaches len only when
					// every character matches.
					int i=0,len=sb.length();
					while(i<len && sb.charAt(i)==localSign.charAt(i))i++;
					//i<len：签名在第i个字符处不一致；i==len：签名完全一致
					result = i<len?"-1":(i==len?"1":(i!=len?"10001":"false"));
				}
			}else{
				result="true";
			}
		} catch (PackageManager.NameNotFoundException e) {
			Misc._Logger.warn(e.toString(),e);
			result="10000";
		}
		return result;
	}
	
	/**
	 * 正式包数字签名
	 */
	private static byte[] genuineSignatureBytes(){
		byte [] gbs=new byte[]{51, 48, 56, 50, 48, 52, 101, 100, 56, 99, 50, 53, 98, 51, 48, 56, 50, 48, 49, 99, 52, 97, 48, 48, 51, 48, 50, 48, 49, 48, 50, 48, 50, 48, 52, 52, 101, 100, 56, 99, 101, 99, 98, 51, 48, 48, 100, 48, 54, 48, 57, 50, 97, 56, 54, 52, 56, 56, 54, 102, 55, 48, 100, 48, 49, 48, 49, 48, 53, 48, 53, 48, 48, 51, 48, 55, 49, 51, 49, 48, 98, 51, 48, 48, 57, 48, 54, 48, 51, 53, 53, 48, 52, 48, 54, 49, 51, 48, 50, 52, 51, 52, 101, 51, 49, 48, 98, 51, 48, 48, 57, 48, 54, 48, 51, 53, 53, 48, 52, 48, 56, 49, 51, 48, 50, 52, 55, 52, 52, 51, 49, 49, 50, 51, 48, 49, 48, 48, 54, 48, 51, 53, 53, 48, 52, 48, 55, 49, 51, 48, 57, 54, 55, 55, 53, 54, 49, 54, 101, 54, 55, 55, 97, 54, 56, 54, 102, 55, 53, 51, 49, 49, 55, 51, 48, 49, 53, 48, 54, 48, 51, 53, 53, 48, 52, 48, 97, 49, 51, 48, 101, 55, 55, 55, 55, 55, 55, 50, 101, 55, 97, 55, 53, 54, 102, 54, 51, 54, 56, 54, 53, 50, 101, 54, 51, 54, 102, 54, 100, 51, 49, 49, 55, 51, 48, 49, 53, 48, 54, 48, 51, 53, 53, 48, 52, 48, 98, 49, 51, 48, 101, 55, 55, 55, 55, 55, 55, 50, 101, 55, 97, 55, 53, 54, 102, 54, 51, 54, 56, 54, 53, 50, 101, 54, 51, 54, 102, 54, 100, 51, 49, 48, 102, 51, 48, 48, 100, 48, 54, 48, 51, 53, 53, 48, 52, 48, 51, 49, 51, 48, 54, 55, 97, 55, 53, 54, 102, 54, 51, 54, 56, 54, 53, 51, 48, 50, 48, 49, 55, 48, 100, 51, 49, 51, 49, 51, 49, 51, 50, 51, 48, 51, 50, 51, 49, 51, 51, 51, 49, 51, 50, 51, 52, 51, 51, 53, 97, 49, 56, 48, 102, 51, 50, 51, 48, 51, 54, 51, 54, 51, 48, 51, 57, 51, 48, 51, 52, 51, 49, 51, 51, 51, 49, 51, 50, 51, 52, 51, 51, 53, 97, 51, 48, 55, 49, 51, 49, 48, 98, 51, 48, 48, 57, 48, 54, 48, 51, 53, 53, 48, 52, 48, 54, 49, 51, 48, 50, 52, 51, 52, 101, 51, 49, 48, 98, 51, 48, 48, 57, 48, 54, 48, 51, 53, 53, 48, 52, 48, 56, 49, 51, 48, 50, 52, 55, 52, 52, 51, 49, 49, 50, 51, 48, 49, 48, 48, 54, 48, 51, 53, 53, 48, 52, 48, 55, 49, 51, 48, 57, 54, 55, 55, 53, 54, 49, 54, 101, 54, 55, 55, 97, 54, 56, 54, 102, 55, 53, 51, 49, 49, 55, 51, 48, 49, 53, 48, 54, 48, 51, 53, 53, 48, 52, 48, 97, 49, 51, 48, 101, 55, 55, 55, 55, 55, 55, 50, 101, 55, 97, 55, 53, 54, 102, 54, 51, 54, 56, 54, 53, 50, 101, 54, 51, 54, 102, 54, 100, 51, 49, 49, 55, 51, 48, 49, 53, 48, 54, 48, 51, 53, 53, 48, 52, 48, 98, 49, 51, 48, 101, 55, 55, 55, 55, 55, 55, 50, 101, 55, 97, 55, 53, 54, 102, 54, 51, 54, 56, 54, 53, 50, 101, 54, 51, 54, 102, 54, 100, 51, 49, 48, 102, 51, 48, 48, 100, 48, 54, 48, 51, 53, 53, 48, 52, 48, 51, 49, 51, 48, 54, 55, 97, 55, 53, 54, 102, 54, 51, 54, 56, 54, 53, 51, 48, 56, 49, 57, 102, 51, 48, 48, 100, 48, 54, 48, 57, 50, 97, 56, 54, 52, 56, 56, 54, 102, 55, 48, 100, 48, 49, 48, 49, 48, 49, 48, 53, 48, 48, 48, 51, 56, 49, 56, 100, 48, 48, 51, 48, 56, 49, 56, 57, 48, 50, 56, 49, 56, 49, 48, 48, 97, 54, 49, 99, 49, 52, 97, 52, 55, 54, 101, 56, 97, 54, 54, 49, 102, 102, 56, 56, 54, 53, 48, 57, 100, 50, 51, 98, 55, 54, 52, 102, 55, 100, 56, 56, 50, 51, 49, 48, 56, 102, 57, 54, 56, 102, 48, 56, 53, 53, 52, 97, 51, 101, 53, 97, 101, 56, 98, 53, 50, 55, 48, 97, 51, 54, 53, 55, 97, 55, 97, 53, 53, 98, 56, 56, 102, 102, 52, 98, 100, 54, 50, 51, 50, 49, 102, 50, 52, 99, 51, 53, 52, 101, 54, 56, 55, 102, 56, 56, 52, 98, 99, 57, 52, 54, 51, 100, 97, 51, 53, 56, 48, 56, 99, 48, 50, 54, 98, 50, 97, 102, 55, 99, 102, 98, 51, 54, 101, 55, 97, 50, 99, 50, 100, 53, 48, 53, 101, 56, 99, 98, 57, 56, 56, 48, 102, 102, 102, 101, 100, 102, 55, 48, 57, 56, 101, 102, 56, 49, 97, 52, 97, 102, 102, 49, 50, 102, 52, 55, 53, 49, 48, 101, 101, 53, 48, 102, 57, 48, 52, 100, 56, 55, 56, 54, 101, 49, 102, 50, 98, 102, 98, 55, 50, 55, 102, 97, 48, 57, 56, 98, 102, 57, 54, 57, 51, 49, 51, 98, 99, 100, 54, 55, 55, 99, 100, 97, 55, 50, 99, 53, 100, 102, 50, 48, 51, 56, 55, 49, 52, 101, 49, 56, 54, 97, 100, 51, 57, 49, 49, 53, 53, 50, 54, 54, 56, 48, 56, 56, 101, 100, 101, 99, 99, 49, 48, 50, 48, 51, 48, 49, 48, 48, 48, 49, 51, 48, 48, 100, 48, 54, 48, 57, 50, 97, 56, 54, 52, 56, 56, 54, 102, 55, 48, 100, 48, 49, 48, 49, 48, 53, 48, 53, 48, 48, 48, 51, 56, 49, 56, 49, 48, 48, 49, 49, 50, 57, 49, 102, 55, 50, 100, 101, 100, 53, 101, 54, 97, 49, 98, 50, 98, 50, 100, 102, 48, 52, 51, 55, 99, 57, 53, 56, 101, 54, 51, 52, 56, 98, 56, 52, 50, 56, 99, 52, 50, 99, 55, 56, 56, 102, 57, 49, 52, 51, 102, 99, 97, 56, 49, 51, 97, 53, 52, 57, 98, 53, 98, 102, 50, 56, 56, 53, 54, 48, 54, 52, 52, 54, 55, 57, 50, 50, 57, 101, 51, 57, 50, 52, 101, 49, 48, 57, 99, 53, 56, 52, 101, 50, 97, 49, 57, 99, 54, 52, 52, 98, 54, 54, 100, 49, 55, 99, 100, 100, 48, 51, 97, 57, 100, 54, 49, 57, 55, 99, 53, 54, 52, 55, 54, 97, 57, 102, 57, 54, 56, 56, 53, 56, 98, 50, 53, 49, 98, 98, 54, 56, 57, 48, 57, 56, 53, 98, 56, 48, 48, 52, 55, 99, 54, 54, 52, 97, 97, 52, 48, 55, 99, 57, 57, 54, 51, 99, 49, 97, 55, 55, 49, 102, 57, 48, 57, 97, 49, 100, 51, 57, 57, 51, 51, 100, 55, 56, 53, 102, 102, 57, 51, 48, 52, 55, 54, 98, 98, 102, 48, 56, 53, 56, 56, 55, 48, 102, 48, 101, 57, 102, 48, 101, 56, 49, 52, 56, 51, 55, 54, 57, 48, 99, 56, 53, 51, 51, 50, 55, 99, 48, 52, 102, 56, 48, 54, 55, 55, 57, 54, 97, 54, 54, 53, 57, 101, 99, 100, 100, 99, 102, 53, 57};
		return gbs;
	}
	
	/**
	 * A null or empty title falls back to the first ring, and the mute title returns the silent
	 * entry without a query. Any other title must match a row's title exactly, external storage
	 * first; otherwise the first ring is returned.
	 */
	public static MediaEntry getRingByTitle(String title,Context ctx){
		MediaEntry result;
		if(title==null || title.length()==0){
			result=getFirstRing(ctx);
		}else if(title.equals("静音")){
			result=new MediaEntry("静音",null);
		}else{
			ContentResolver cr = ctx.getContentResolver();
			String[] proj = {Media.TITLE, // 0
			Media.DATA, // 1
			};
			Cursor cur = cr.query(Media.EXTERNAL_CONTENT_URI, proj, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				do{
					if(cur.getString(0).equals(title)){
						result=new MediaEntry(cur.getString(0),cur.getString(1));
						// The cursor is closed before the early return, because the closes further
						// down are skipped on this path.
						cur.close();
						return result;
					}
				}while(cur.moveToNext());
			}
			if (cur != null) cur.close();
			cur = cr.query(Media.INTERNAL_CONTENT_URI, proj, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				do{
					if(cur.getString(0).equals(title)){
						result=new MediaEntry(cur.getString(0),cur.getString(1));
						cur.close();
						return result;
					}
				}while(cur.moveToNext());
			}
			if (cur != null) cur.close();
			result=getFirstRing(ctx);
		}
		return result;
	}
	
	/**
	 * Overrides both createSocket methods so that every socket comes from this class's own TLS
	 * context and not from the truststore given to the superclass.
	 */
	static class MySSLSocketFactory extends SSLSocketFactory {
		/**
		 * Field initializers run before the constructor body, so the context exists when init is
		 * called. A NoSuchAlgorithmException from getInstance propagates through the declared
		 * throws.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");
		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException,
				KeyManagementException, KeyStoreException, UnrecoverableKeyException {
			super(truststore);
			// 使用系统默认的证书校验
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trust store.
			tmf.init((KeyStore) null);
			sslContext.init(null, tmf.getTrustManagers(), null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
				throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * executionCount counts the attempts made so far, so the limit of 2 allows at most one retry.
	 * Only connect timeouts and empty responses are retried; every other IOException fails at
	 * once.
	 */
	static HttpRequestRetryHandler httpRequestRetryHandler = new HttpRequestRetryHandler() {

		@Override
		public boolean retryRequest(IOException exception, int executionCount,
				HttpContext context) {
			if (executionCount >= 2) {
				return false;
			}
			if (exception instanceof ConnectTimeoutException
					|| exception instanceof NoHttpResponseException) {
				return true;
			}
			return false;
		}
	};

	/**
	 * Returns null when the name is valid, otherwise a Chinese error message. Empty or null input
	 * is checked first, then length in UTF-16 units (at most 50), then the listed special
	 * characters.
	 */
	public static String checkPoiNickname(String nickname) {
		String result;
		if(nickname!=null && nickname.length()>0){
			if(nickname.length()<=50){
				for(char c:nickname.toCharArray()){
					if(c=='~' || c=='!' || c=='#'
					|| c=='$'|| c=='%'
					|| c=='^'|| c=='*'
					|| c=='='|| c==':'
					|| c==';'|| c=='"'
					|| c=='?'|| c=='<'
					|| c=='>'|| c=='|'
					|| c=='\\'|| c=='/'
					){
						return "名字不能包含特殊字符";
					}
				}
				return null;
			}else{
				result="名字不能超过50个字符";
			}
		}else{
			result="请输入名字";
		}
		return result;
	}

	/**
	 * For diff from -2 to 2 the relative word is returned and d is not read, so d may be null
	 * there. Any other diff needs a non-null d.
	 */
	public static String formatDateWeekDay(Date d,int diff){
		switch(diff){
		case -2:return CN_DAY[0];
		case -1:return CN_DAY[1];
		case 0:return CN_DAY[2];
		case 1:return CN_DAY[3];
		case 2:return CN_DAY[4];
		default:return CN_WEEK[d.getDay()];
		}
	}
	
	/**
	 * The string must be exactly 11 characters, start with 13, 14, 15, 17 or 18, and contain only
	 * digits: "13800000000" passes and "16800000000" fails.
	 */
	public static boolean isMobilePhone(String mobile){
		if(mobile!=null && 11==mobile.length()){
			return mobile.matches("^13\\d+$|^15\\d+$|^14\\d+$|^17\\d+$|^18\\d+$");
		}
		return false;
	}
	
	/**
	 * Unlike validateEmail, a null argument throws here. Strings shorter than 5 characters are
	 * rejected before the regex runs.
	 */
	public static boolean isEmailAddress(String email){
		if (email.length() < 5) {
			return false;
		} else {
			return email.matches(REGEX_EMAIL);
		}
	}
	
	/**
	 * Builds year-month-day without zero padding, then a space and the day word from
	 * formatDateWeekDay. When time is true it appends two spaces and zero-padded hours and
	 * minutes, so 7:05 shows as "07:05".
	 */
	public static String getDateText(Date date,boolean time) {
		Date today=new Date();
		int diff=DateHelper.getDateDifference(date, today);
		StringBuilder sb=new StringBuilder();
		sb.append(date.getYear()+1900).append(MARK_SEPARATOR).append(date.getMonth()+1).append(MARK_SEPARATOR)
		.append(date.getDate()).append(" ").append(formatDateWeekDay(date, diff));
		if(time){
			int h=date.getHours();
			int m=date.getMinutes();
			sb.append("  ")
			.append(h<10?("0"+h):h)
			.append(MARK_JOIN)
			.append(m<10?("0"+m) : m);	
		}
		return sb.toString();
	}
	
	
	/**
	 * These two are instance methods, unlike the static converters above. They read density from
	 * the Context and accept a float, with the same rounding.
	 */
	public int Dp2Px(Context ctx,float dp){
		float scale=ctx.getResources().getDisplayMetrics().density;
		return (int)(dp*scale+0.5f);
	}
	
	public int Px2Dp(Context ctx,float px){
		float scale=ctx.getResources().getDisplayMetrics().density;
		return (int)(px/scale+0.5f);
	}
	
	/**
	 * 125 gives "2分5秒"; 45 gives "45秒" because the minutes part is dropped when it is 0.
	 */
	public static String FormatSeconds(int seconds){
		int min=seconds/60;
		int sec=seconds%60;
		return (min>0? (min+"分"):"")+sec+"秒";
	}
	/**
	 * The request code from ak keeps each Awoker's PendingIntent distinct, so setting a new alarm
	 * replaces only that Awoker's earlier alarm. The intent carries the station text and departure
	 * time as "msg" and the persistence id as "aid".
	 */
	public static void setAlarm(Awoker ak,Context ctx,int awokerType){
		aManager=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		Intent i=new Intent(ctx,AwokeActivity.class);
		i.putExtra("msg",ak.getStationInfo()+"\n"+formatLongTime(ak.getDepetTime())+"发车");
		i.putExtra("aid",ak.getPersistenceId().getId());
		PendingIntent pendingIntent = PendingIntent.getActivity(ctx, ak.getReqCode(), i, Intent.FLAG_ACTIVITY_NEW_TASK);
		Calendar c=Calendar.getInstance();
		// If departure is less than awokerType hours away, the alarm fires 90 minutes from now.
		// Otherwise it fires 30*(awokerType+1) minutes before departure: with type 2 and departure
		// 5 hours away, that is 90 minutes before. The product is int arithmetic and goes out of
		// range when awokerType is above 596.
		if(ak.getDepetTime().getTime()-c.getTimeInMillis()<awokerType *3600*1000){
			c.add(Calendar.SECOND, 90*60);
		}else{
		  c.setTime(ak.getDepetTime());
		  c.add(Calendar.MINUTE, -30*(awokerType+1));
		  c.set(Calendar.SECOND, 0);		
		}
		aManager.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pendingIntent);
	}
	
	/**
	 * The toast and its view are built once, from the first Activity passed, and then reused, so
	 * repeated calls replace the text of the same toast. A String is shown as is, an Integer is
	 * used as a string resource id, and any other type keeps the previous text.
	 */
	public static void showMsg(Activity ctx,Object message){
		if(m_Toast==null){
			m_ToastRoot=ctx.getLayoutInflater().inflate(R.layout.toast,null);
			tv_Msg=(TextView)m_ToastRoot.findViewById(R.id.message);
			m_Toast=new Toast(ctx);
			m_Toast.setGravity(Gravity.CENTER, 0, 0);
			m_Toast.setDuration(Toast.LENGTH_SHORT);
			m_Toast.setView(m_ToastRoot);
		}
		if(message instanceof String){
			tv_Msg.setText(Misc.toString(message));
		}else if(message instanceof Integer){
			int resId=Misc.toInt(Misc.toString(message));
			tv_Msg.setText(resId);
		}
		m_Toast.show();
	}
	
	/**
	 * Thresholds are in elapsed milliseconds: above 423,000,000 the date is shown; above
	 * 84,600,000 whole days are counted with that same divisor, so 200,000,000 gives "2天前"; above
	 * 3,600,000 hours are shown, then minutes. Under one minute, including future dates where l is
	 * negative, the result is "刚刚".
	 */
	public static String getTimestr(Date date){
		long l=new Date().getTime()-date.getTime();
		return l>423000000L?formatDate(date):
			l>84600000L?((int)(l)/84600000)+"天前":
			l>3600000L?((int)l/3600000)+"小时前":
				((int)l)/60000>0?((int)l/60000)+"分钟前":
					"刚刚";
	}
}
