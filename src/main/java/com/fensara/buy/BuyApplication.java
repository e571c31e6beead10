/*
 * Serves as the app-wide Application object. Its constructor installs a process-wide uncaught
 * exception handler that logs each crash and then passes it to whatever default handler was set
 * before. It also holds the ErrorHandler built from this instance. The DataSource is created
 * lazily on the first getDataSource call, which is also where logging is initialized with the data
 * source's version; getVersion depends on that call, and quit does nothing until it has happened.
 * The remaining methods read ConnectivityManager state to report connectivity, WAP-style access
 * and the active network's extra info.
 */
package com.fensara.buy;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;

import com.norsato.tern.util.Misc;
import com.norsato.ui.app.ErrorHandler;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuyApplication extends Application {

    public static final String BMAP_KEY = "YOUR_BMAP_KEY";

    public static final Logger _AppLifeLogger = LoggerFactory.getLogger("app_life");
    public static final Logger _Logger = LoggerFactory.getLogger(BuyApplication.class);
    DataSource m_DataSource;
    ErrorHandler m_ErrorHandler;
    int m_BMStartCount = 0;

    /**
     * Field initializers run before the constructor body, so m_DefaultHandler captures the handler
     * installed before this one, and chaining to it never loops back into this handler.
     */
    private Thread.UncaughtExceptionHandler m_ExceptionHandler = new Thread.UncaughtExceptionHandler() {
        Thread.UncaughtExceptionHandler m_DefaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            // The logging call is guarded so that a failure while logging still lets the previous
            // handler run.
            try {
                _Logger.error(ex.toString(), ex);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (m_DefaultHandler != null) {
                m_DefaultHandler.uncaughtException(thread, ex);
            }
        }
    };

    public BuyApplication() {
        super();
        m_ErrorHandler = new ErrorHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(m_ExceptionHandler);
    }

    /**
     * Synchronized so that concurrent first callers build a single DataSource; LoggerFactory.init
     * runs only on that first build because it needs the version the new data source reports.
     */
    public synchronized DataSource getDataSource() {
        if (m_DataSource == null) {
            m_DataSource = DataSource.newInstance(this);
            LoggerFactory.init("com" + File.separator + "pmp", "buy", m_DataSource.getVersion());
        }
        return m_DataSource;
    }

    public void quit() {
        // Nothing to clean up before a screen has built the data source.
        if (m_DataSource != null) {
            m_DataSource.getPersisters().cleanup();
        }
    }

    @Override
    public void onTerminate() {
        quit();
        super.onTerminate();
    }

    /**
     * Calling this creates the data source if nothing has done so yet.
     */
    public String getVersion() {
        return getDataSource().getVersion();
    }

    /**
     * Returns true at the first network interface that reports connected; a missing service or a
     * null list gives false.
     */
    public boolean isNetworkAvailable() {
        boolean result = false;
        ConnectivityManager connectivity =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo[] info = connectivity.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].isConnected()) {
                        return true;
                    }
                }
                return result;
            }
        }
        return result;
    }

    /**
     * 当前正在使用的网络是否是WAP接入
     */

    public boolean isWapNetwork() {
        // Checks run in order: a missing, unavailable or extra-less network gives false, Wi-Fi
        // gives false, extra info containing wap gives true, one of the listed names gives false,
        // and otherwise the preferred APN row decides.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        boolean result;
        if (info == null || !info.isAvailable() || info.getExtraInfo() == null) {
            result = false;
        } else if (ConnectivityManager.TYPE_WIFI == info.getType()) {
            result = false;
        } else {
            String extra = Misc.toString(info.getExtraInfo()).toLowerCase();
            if (-1 != extra.indexOf("wap")) {
                result = true;
            } else {
                if (-1 != extra.indexOf("3gnet") || -1 != extra.indexOf("cmnet") || -1 != extra.indexOf("ctnet") || -1 != extra.indexOf("uninet")) {
                    return false;
                }
                Cursor cursor = null;
                // The preferred APN counts as WAP when its proxy column is non-empty; any failure
                // of the query is treated as WAP, and the finally block closes the cursor on every
                // return.
                try {
                    final Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
                    cursor = getContentResolver().query(PREFERRED_APN_URI, null, null, null, null);
                    return cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("proxy")));
                } catch (Exception e) {
                    return true;
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }
        return result;
    }

    public ErrorHandler getErrorHandler() {
        return m_ErrorHandler;
    }

    public String getNetWorkExtra() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // An absent or unavailable network yields the literal none rather than null.
        if (info == null || !info.isAvailable()) {
            return "none";
        } else {

            return Misc.toString(info.getExtraInfo());
        }
    }
}
