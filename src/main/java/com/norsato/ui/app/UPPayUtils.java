/*
 * Helps an app detect and install a payment plugin package. install reuses an APK already copied
 * into the app's private files directory, or copies it out of the assets, and then hands it to the
 * system package installer through a view intent. check looks up the package named by
 * PACKAGE_NAME. It accepts the package only when its first signing certificate string equals the
 * stored hex value and its versionCode is at least 33. Every method is static, and the only state
 * is the APK file written to the files directory.
 */
package com.norsato.ui.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UPPayUtils {
	/*********************************************************************
	   ** UPPayUtils类
	 * 用于帮助开发者检测支付插件安装包是否已安装，以及安装支付插件
	 *********************************************************************/
	public static final String PACKAGE_NAME = "com.unionpay.uppay";
	public static final String ACTIVITY_NAME = "com.unionpay.uppay.PayActivity";
	public static final String APK_FILE_NAME = "UPPayPluginEx.apk";

	// 支付插件的证书信息
	private static final String APP_SIGN = "30820267308201d0a00302010202044ecb7d98300d06092a864886f70d01010505003078310b30090603550406130238363111300f060355040813085368616e676861693111300f060355040713085368616e6768616931173015060355040a130e4368696e6120556e696f6e50617931173015060355040b130e4368696e6120556e696f6e5061793111300f06035504031308556e696f6e506179301e170d3131313132323130343634385a170d3336313131353130343634385a3078310b30090603550406130238363111300f060355040813085368616e676861693111300f060355040713085368616e6768616931173015060355040a130e4368696e6120556e696f6e50617931173015060355040b130e4368696e6120556e696f6e5061793111300f06035504031308556e696f6e50617930819f300d06092a864886f70d010101050003818d0030818902818100c42e6236d5054ffccaaa430ecd929d562b1ff56cef0e21c87260c63ce3ca868bf5974c14d9255940da7b6cd07483f4b4243fd1825b270508eb9b5c67474d027fa03ce35109b11604083ab6bb4df2c46240f879f8cc1d6ed5e1b2cc00489215aec3fc2eac008e767b0215981cb5ee94ddc285669ec06b8a405dd4341eac4ea7030203010001300d06092a864886f70d0101050500038181001a3e74c601e3beb1b7ae4f9ab2872a0aaf1dbc2cba89c7528cd54aa526e7a37d8ba2311a1d3d2ab79b3fbeaf3ebb9e7da9e7cdd9be1ae5a53595f47b1fdf62b0f540fca5458b063af9354925a6c3505a18ff164b6b195f6e517eaee1fb78364c2f89fdffa16729c9779f99562bc189d2ce4722ba0faedb11aa22d0d9db228fda";

	/*********************************************************************
	 * 安装支付插件
	 * @param context
	 *            应用包的上下文
	 * @return 安装成功返回true，否则返回false
	 *********************************************************************/
	public static boolean install(Context context) {
		// The path matches where openFileOutput in copyApk writes, so a file copied by an earlier
		// call is reused instead of being copied again.
		String apkPath = context.getFilesDir().getAbsolutePath() + File.separator + APK_FILE_NAME;
		// Because of the short-circuit, copyApk runs only when the file is absent; if the copy
		// fails, no intent is started and false is returned.
		if(new File(apkPath).exists() || copyApk(context)) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// A file: URI with the package-archive MIME type lets the installer open the APK; true
			// means only that the installer was launched, not that installation finished.
			intent.setDataAndType(Uri.parse("file:" + apkPath), "application/vnd.android.package-archive");
			context.startActivity(intent);
			return true;
		}
		return false;
	}
	
	/**
	 * Streams the bundled asset into the files directory under the same name in 1 KB chunks; an
	 * IOException while opening, reading or writing yields false.
	 */
	private static boolean copyApk(Context context) {
		try {
			InputStream is = context.getAssets().open(APK_FILE_NAME);
			// World-readable mode lets processes other than this app read the file, which the
			// installer launched by install needs.
			FileOutputStream fos = context.openFileOutput(APK_FILE_NAME, Context.MODE_WORLD_READABLE);
			byte[] temp = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop; each write copies only the
			// len bytes actually read.
			while ((len = is.read(temp)) > 0) {
				fos.write(temp, 0, len);
			}
			fos.close();
			is.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}

	/*********************************************************************
	 * 检查支付插件安装包是否已安装，并同时验证证书和版本，要求证书与银联APK证书一致，版本号不低于银联APK的版本号
	 * @param context
	 *            应用包的上下文
	 * @return 如果已安装且证书和版本满足要求，返回true，否则返回false
	 *********************************************************************/
	public static boolean check(Context context) {
		boolean isSign = false;
		try {
			// A package that is not installed makes this throw NameNotFoundException, which the
			// catch below turns into false.
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					PACKAGE_NAME, PackageManager.GET_SIGNATURES
							| PackageManager.GET_PERMISSIONS
							| PackageManager.GET_UNINSTALLED_PACKAGES);
			// Only the first signature is compared, in the hex character form from toCharsString;
			// for example, a matching certificate with versionCode 32 still gives false.
			if (pi.signatures[0].toCharsString().equals(APP_SIGN)
					&& pi.versionCode >= 33)
				isSign = true;
		} catch (Exception e) {
			// Any exception, such as from an empty signatures array, also yields false.
			isSign = false;
		}
		return isSign;
	}

}
