/*
 * Central data layer for the app: it owns a shared SQLite database, a per-user database, the
 * remote Transport and Invoker, the mapper and persister registries, the service map and a
 * background task executor. The constructor opens the shared database, reads endpoints and version
 * from a bundled properties asset, then builds the Transport, the Invoker and a MobileCounter on
 * top of them before registering the system and ticket services. Every Invoker response and error
 * passes through m_InvokerFilter, which updates the network-activity timestamp and turns
 * exceptions into failed Responses and user-facing error codes. That timestamp drives the
 * executor's network-available and network-idle events, while initPersonal fires its logged-in
 * event. The class also keeps an append-only page record file that can be read back
 * gzip-compressed.
 */
package com.fensara.buy;

import static com.fensara.buy.BuyApplication._Logger;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.norsato.ImageFactory;
import com.norsato.SysConfig;
import com.norsato.mobile.counter.MobileCounter;
import com.norsato.mobile.persistence.RemotePersistent;
import com.norsato.mobile.persistence.RemotePersister;
import com.norsato.mobile.persistence.SqlitePersister;
import com.norsato.mobile.remote.Invoker;
import com.norsato.mobile.remote.Request;
import com.norsato.mobile.remote.Response;
import com.norsato.mobile.remote.ServerException;
import com.norsato.mobile.remote.Transport;
import com.norsato.tern.Counter;
import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.PersisterSet;
import com.norsato.tern.UniteId;
import com.norsato.tern.ext.DelayFlusher;
import com.norsato.tern.ext.ShareCacheFlusher;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Serializer;
import com.norsato.tern.util.BackgroundExecutor;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Shutdown;
import com.norsato.tern.util.TaskExecutor;
import com.norsato.ui.app.ErrorHandler;
import com.fensara.buy.system.SystemService;
import com.fensara.buy.system.User;
import com.fensara.buy.system.impl.SystemServiceImpl;
import com.fensara.buy.ticket.TicketService;
import com.fensara.buy.ticket.impl.TicketServiceImpl;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NoHttpResponseException;
import org.apache.http.conn.ConnectTimeoutException;

/**
 * 数据源.
 */
public class DataSource implements Destroyable {

    /**
     * Passed to the Transport as its account, together with a null passcode, until setAuth
     * replaces the credentials.
     */
    static final String SYSTEM_ACCOUNT = "$account@service.example";

    /**
     * Fallback endpoints and names, used by loadProperties whenever the matching property is
     * missing or empty.
     */
    static String LOCAL_URL = "http://a.service.example:1250/pmp/a.m";
    static String LOCAL_PULL_URL = "http://p01.service.example:1251/sns/p.m";
    static String LOCAL_RES_URL = "http://r.service.example:1260/sns/r.m";
    static String LOCAL_UPGRADE_URL = "http://u.upgrade.example:1299/upgrade/xq.m";
    static String LOCAL_CHANNEL = "TEXT";
    static String LOCAL_APK_NAME="buy";

    Transport m_Transport;
    /**
     * Service implementations keyed by their interface's fully qualified class name; getService
     * looks them up by the same key.
     */
    Map<String, Object> m_Services = new HashMap<String, Object>();
    MapperSet m_Mappers = new MapperSet();
    PersisterSet m_Persisters = new PersisterSet(m_Mappers);
    Invoker m_Invoker;
    ImageFactory m_ImageFactory;

    final BackgroundExecutorExt m_TaskExecutor;
    /**
     * Static slot for a shared instance; newInstance never assigns it.
     */
    static DataSource _DataSource;
    BuyApplication m_AppContext;
    SQLiteDatabase m_PublicDb, m_PrivateDb;
    ShareCacheFlusher m_Cache;
    MobileCounter m_Counter;
    String m_Version;
    String m_ServiceUrl;
    String m_ServicePullUrl;
    String m_ServiceResUrl;
    String m_ServiceUpgradeUrl;
    String m_Channel;
    String m_ApkName;

    final static Object _lock = new Object();

    static final int NETWORK_IDLE_PERIOD = 60000/*1分钟*/;
    static final int NETWORK_OFFLINE = -1;
    Runnable m_NetworkIdle;
    /**
     * 0 means no activity has been seen yet, NETWORK_OFFLINE (-1) means the last error looked like
     * a lost connection, and any positive value is the wall-clock time in milliseconds of the last
     * foreground response.
     */
    long m_NetworkLastActivity;

    Invoker.Filter m_InvokerFilter = new Invoker.Filter() {

        @Override
        public Response onReqeust(Request request) {
            return null;
        }

        @Override
        public Response onResponse(Response response, Request request) {
            // Every response, even a failed one, proves the network is reachable, so the activity
            // mark is refreshed before the status is checked.
            markNetworkLastActivity();

            if (!response.isSuccess()) {
                // Failed results reach the error handler only for requests flagged to notify;
                // other callers just inspect the returned Response.
                if (request.isNotify()) {
                    m_AppContext.getErrorHandler().pushError(
                            Misc.toString(response.result));
                }
            }
            return response;
        }

        @Override
        public Response onError(Exception e, Request request) {
            // 0 means no user-facing error; the finally block reads this after whichever branch
            // returned, so each branch sets it before its return.
            int eid = 0;
            try {
                _Logger.error(e.toString() + " ==>" + request.method + "("
                        + m_AppContext.getNetWorkExtra() + ")");
                // Timeouts give a network-failed response but leave m_NetworkLastActivity
                // untouched, so the network still counts as available.
                if (e instanceof ConnectTimeoutException
                        || e instanceof SocketTimeoutException) {
                    // network timeout
                    eid = ErrorHandler.CONNECT_TIMEOUT;
                    return new Response(request.id, Response.STATUS_NETWORK_FAILED,
                            e.toString());
                }
                if (e instanceof SocketException
                        || e instanceof UnknownHostException
                        || e instanceof NoHttpResponseException) {
                    // network offline
                    m_NetworkLastActivity = NETWORK_OFFLINE;
                    eid = ErrorHandler.NETWORK_ERROR;
                    return new Response(request.id, Response.STATUS_NETWORK_FAILED,
                            e.toString());
                }

                if (e instanceof FileNotFoundException) {
                    // online resource not found
                    if (request.isNotifyForbidden()) {
                        eid = ErrorHandler.FORBIDDEN;
                    }
                    return new Response(request.id, Response.STATUS_FORBIDDEN,
                            e.toString());
                }
                if (e instanceof ServerException) {
                    // server error
                    eid = ErrorHandler.SERVER_ERROR;
                    return new Response(request.id, Response.STATUS_NETWORK_FAILED,
                            e.toString());
                }
                // unexpected error
                eid = ErrorHandler.UNDEFINED;
                // For any other exception the request is packed with the shared mappers into hex
                // text so the log shows what was sent; a failure here falls back to logging just
                // the exception.
                try {
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    Serializer s = new HexSerializer(bos);
                    Packer p = Packer.getInstance(getMappers());
                    p.begin(s);
                    p.push(request, Invoker.MAPPER_REQUEST);
                    p.commit();
                    byte[] data = bos.toByteArray();
                    bos.close();

                    StringBuilder memo = new StringBuilder();
                    memo.append("hex stream:");
                    // Only the first 1024 bytes of the hex dump are logged, so a 5000-byte dump is
                    // cut to its first 1024 characters.
                    if (data.length > 1024) {
                        memo.append(new String(data, 0, 1024));
                    } else {
                        memo.append(new String(data));
                    }
                    memo.append("\n");
                    _Logger
                            .error(Misc.printStackTrace(e, memo).toString());
                } catch (Exception ex) {
                    _Logger.error(e.toString(), e);
                }
                return new Response(request.id, Response.STATUS_EXCEPTION, e.toString());
            } finally {
                // Because this runs in finally, it applies after every return above; errors are
                // pushed only for foreground tasks whose request is flagged to notify.
                if (eid != 0 && !m_TaskExecutor.isBackground()) {
                    // 只有前台任务且是主动访问才会提示
                    if (request.isNotify()) {
                        m_AppContext.getErrorHandler().pushError(eid);
                    }
                }
            }
        }
    };

    /**
     * Order matters: the executor and shared database must exist before the MobileCounter, and
     * loadProperties must run before the Transport is built because it sets the URLs and version
     * passed to it.
     */
    DataSource(Application app) {
        Shutdown.register(this);
        m_AppContext = (BuyApplication) app;
       
        // Arguments are the maximum thread count (3) and maximum queued task count (16).
        m_TaskExecutor = new BackgroundExecutorExt(3, 16);

        m_ImageFactory = new ImageFactory(m_AppContext);
        init();
        loadProperties();
        m_Transport = new Transport(app, m_ServiceUrl, m_ServicePullUrl,
                m_ServiceResUrl, m_ServiceUpgradeUrl, SYSTEM_ACCOUNT, null,
                getDeviceId(), getScreen(app), getVersion());
        m_Invoker = new Invoker(getMappers(), m_Transport, m_ImageFactory);
        m_Invoker.setFilter(m_InvokerFilter);

        m_Counter = new MobileCounter(m_PublicDb, "android",
                m_Invoker, m_TaskExecutor);
        // The counter is built on the shared database, the Invoker and this executor, so it comes
        // after all three.
        m_Counter.setFlushInterval(300);
        m_Counter.setSyncInterval(120);

        // register services
        m_Services.put(SystemService.class.getName(), new SystemServiceImpl(
                this));
        m_Services.put(TicketService.class.getName(), new TicketServiceImpl(
                this));
    }

    public static DataSource newInstance(Application app) {
        return new DataSource(app);

    }

    /**
     * Opens the shared database and creates the sys_config table used by setSystemConfig and
     * getSystemConfig; the CREATE is idempotent, so it runs on every start.
     */
    void init() {
        SQLiteDatabase db = m_AppContext.openOrCreateDatabase(
                "buy.db", Context.MODE_PRIVATE, null);
        db.beginTransaction();
        db
                .execSQL("CREATE TABLE IF NOT EXISTS sys_config (id TEXT PRIMARY KEY,content TEXT,lastupdate TEXT)");
        db.setTransactionSuccessful();
        db.endTransaction();
        m_PublicDb = db;

        DelayFlusher flusher = new DelayFlusher();
        flusher.setDelay(300);
        m_Cache = new ShareCacheFlusher(32, 1024 * 1024 * 1024 + 1024);
        m_Cache.setFlusher(flusher);
    }

    /**
     * Switches to the given user's private database; if another user's database is open, it is
     * first closed and the persisters cleaned up through destroyPersonal.
     */
    public synchronized void initPersonal(User user) {
        if (m_PrivateDb != null) {
            destroyPersonal();
        }
        _Logger.info("初始用户数据库:" + user);
        final SQLiteDatabase db = m_AppContext.openOrCreateDatabase(
                getUserDbName(user), Context.MODE_PRIVATE, null);
        m_PrivateDb = db;
        // On the first login the ticket service is registered here; on later logins the existing
        // one has its cache reset and every registered persister is cast to SqlitePersister and
        // pointed at the new private database and the shared one.
        if (m_Services.get(TicketService.class.getName()) == null) {
            // register services
            m_Services.put(TicketService.class.getName(),
                    new TicketServiceImpl(DataSource.this));
        } else {
            // reset ticket service:clean cache...
            TicketService ts = (TicketService) m_Services
                    .get(TicketService.class.getName());
            ts.resetCache();
            for (final Persister<?> ps : m_Persisters.getPersisters()) {
                ((SqlitePersister) ps).changeDb(db, m_PublicDb);
            }
        }
        // Lets the executor run tasks for the logged-in event once the private database is in
        // place.
        m_TaskExecutor.onEvent(TaskExecutor.EVENT_LOGINED);
    }

    /**
     * The file name embeds the ordinal of the user's persistence id, so ordinal 7 gives
     * "user7.db".
     */
    public static String getUserDbName(User user) {
        return "user" + user.getPersistenceId().getOrdinal() + ".db";
    }

    /**
     * Not synchronized itself; the synchronized callers initPersonal and destroy wrap it, and it
     * is also public for direct calls.
     */
    public void destroyPersonal() {
        if (m_Persisters != null) {
            m_Persisters.cleanup();
        }
        if (m_PrivateDb != null) {
            StringBuilder memo = new StringBuilder();
            memo.append("关闭用户数据库:").append(m_PrivateDb.getPath());
            _Logger.info(memo.toString());
            m_PrivateDb.close();
            m_PrivateDb = null;
        }
    }

    /**
     * Tries sources in order and returns the first non-empty value: the telephony device id, then
     * the ro.serialno system property read by reflection, then Settings.Secure.ANDROID_ID; each
     * failure is logged, and the result is "" if all are empty.
     */
    public String getDeviceId() {
        String deviceId;
        try {
            TelephonyManager telManager = (TelephonyManager) m_AppContext
                    .getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = telManager.getDeviceId();
            if (deviceId != null && deviceId.length() > 0) {
                return deviceId;
            }
        } catch (Exception ignore) {
            _Logger.warn(ignore.toString(), ignore);
        }

        Class<?> systemProperties = null;
        try {
            systemProperties = Class.forName("android.os.SystemProperties");
        } catch (Exception ignore) {
            _Logger.warn(ignore.toString(), ignore);
        }

        if (systemProperties != null) {
            try {
                Method get = systemProperties.getMethod("get", new Class[] {
                        String.class, String.class });
                deviceId = (String) get.invoke(systemProperties, new Object[] {
                        "ro.serialno", "" });
                if (deviceId != null && deviceId.length() > 0) {
                    return deviceId;
                }
            } catch (Exception ignore) {
                _Logger.warn(ignore.toString(), ignore);
            }
            try {
                Method[] ms = systemProperties.getMethods();
                deviceId = (String) ms[2].invoke(systemProperties, new Object[] {
                        "ro.serialno", "" });
                if (deviceId != null && deviceId.length() > 0) {
                    return deviceId;
                }
            } catch (Exception ignore) {
                _Logger.warn(ignore.toString(), ignore);
            }
        }

        deviceId = Settings.Secure.getString(m_AppContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if (deviceId != null && deviceId.length() > 0) {
            return deviceId;
        }
        return "";
    }

    /**
     * @return width x height, e.g. 480x800
     */
    private String getScreen(Application app) {
        DisplayMetrics dm = app.getResources().getDisplayMetrics();
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    /**
     * Closes the private database through destroyPersonal, then the shared one; the public
     * database field is null afterwards.
     */
    public synchronized void destroy() {
        destroyPersonal();
        m_PublicDb.close();
        m_PublicDb = null;
    }

    /**
     * Returns null for a class with no registered implementation; the cast is unchecked.
     */
    public <T> T getService(Class<T> c) {
        return (T) m_Services.get(c.getName());
    }

    /**
     * Registers the mapper, then builds a persister on the shared database that is named after the
     * type's simple name and uses the shared cache, and registers it under the type.
     */
    @SuppressWarnings("unchecked")
    public <E extends Persistent> Persister<E> createPersister(Class<E> type,
            Mapper<E> mapper) {
        m_Mappers.regsiter(mapper, type);
        Persister<E> p = new SqlitePersister<E>(mapper, m_PublicDb, type
                .getSimpleName(), m_Cache);
        m_Persisters.regsiter(type, p);
        return p;
    }

    /**
     * Remote persisters use the private database, so this needs initPersonal to have run; before
     * that, m_PrivateDb is null here.
     */
    @SuppressWarnings("unchecked")
    public <E extends RemotePersistent<E>> Persister<E> createRemotePersister(
            Class<E> type, Mapper<E> mapper) {
        m_Mappers.regsiter(mapper, type);
        Persister<E> p = new RemotePersister<E>(mapper, m_PrivateDb, type
                .getSimpleName(), m_Invoker, m_Cache);
        m_Persisters.regsiter(type, p);
        return p;
    }

    public <E extends Persistent> Persister<E> getPersister(Class<E> type) {
        return m_Persisters.getPersister(type);
    }

    /**
     * Looks the id up across all registered persisters rather than in one type's persister.
     */
    @SuppressWarnings("unchecked")
    public <E extends Persistent> E getObject(String id) {
        return (E) m_Persisters.get(id);
    }

    @SuppressWarnings("unchecked")
    public <E extends Persistent> E getObject(UniteId persistenceId) {
        return (E) m_Persisters.get(persistenceId.getId());
    }

    public MapperSet getMappers() {
        return m_Mappers;
    }

    public PersisterSet getPersisters() {
        return m_Persisters;
    }

    public Invoker getInvoker() {
        return m_Invoker;
    }

    public BuyApplication getAppContext() {
        return m_AppContext;
    }

    public ImageFactory getImageFactory() {
        return m_ImageFactory;
    }

    public boolean deleteImage(String name) {
        return m_AppContext.deleteFile(name);
    }

    /**
     * Upsert: it updates the row with this id first and inserts only when no row matched, so
     * repeated calls keep one row per id with a fresh GMT timestamp.
     */
    public void setSystemConfig(String id, String content) {
        ContentValues cv = new ContentValues();
        cv.put("content", content);
        cv.put("lastupdate", Misc.formatCompactGMT(new Date()));
        int rows = m_PublicDb.update("sys_config", cv, "id=?",
                new String[] { id });
        if (rows == 0) {
            cv.put("id", id);
            m_PublicDb.insert("sys_config", null, cv);
        }
    }

    /**
     * Returns null when no row has this id; the cursor is closed in finally on every path.
     */
    public SysConfig getSystemConfig(String id) {
        final Cursor c = m_PublicDb.query("sys_config", new String[] {
                "content", "lastupdate" }, "id=?", new String[] { id }, null,
                null, null);
        try {
            if (!c.moveToFirst()) {
                return null;
            }
            String content = c.getString(0);
            String lastupdate = c.getString(1);
            return new SysConfig(id, content, Misc.parseDate(lastupdate));
        } finally {
            c.close();
        }
    }

    /**
     * Sets the Transport credentials used by later requests, replacing the initial account and
     * null passcode.
     */
    public void setAuth(String username, String password) {
        m_Transport.setAccount(username);
        m_Transport.setPasscode(password);
    }

    public Counter getCounter() {
        return m_Counter;
    }

    public String getVersion() {
        return m_Version;
    }

    /**
     * Reads version, endpoints, channel and application name from a bundled properties asset; if
     * the asset cannot be opened, the IOException is logged and every value falls back to its
     * default below.
     */
    private void loadProperties() {
        try {
            Properties prop = new Properties();
            InputStream istream = m_AppContext.getAssets().open(
                    "nxbuyer.properties");
            if (istream != null) {
                prop.load(istream);
                istream.close();
                String value = prop.getProperty("Implementation-Version");
                if (value != null && value.length() > 0) {
                    m_Version = value;
                } else {
                    _Logger.warn("Not find Implementation-Version in nxBuy.properties");
                }
                m_ServiceUrl = prop.getProperty("URL1");
                m_ServicePullUrl = prop.getProperty("URL2");
                m_ServiceResUrl = prop.getProperty("URL3");
                m_ServiceUpgradeUrl = prop.getProperty("URL4");
                m_Channel = prop.getProperty("Popularize-Channel");
                m_ApkName = prop.getProperty("Application-Name");
            }
        } catch (IOException e) {
            _Logger.warn(e.toString(), e);

        }

        // The defaults are applied after the try, so they cover both a missing asset and
        // individual missing keys.
        if (m_Version == null) {
            m_Version = "1.0.0";
        }

        if (m_ServiceUrl == null || m_ServiceUrl.length() == 0) {
            m_ServiceUrl = LOCAL_URL;
        }
        if (m_ServicePullUrl == null || m_ServicePullUrl.length() == 0) {
            m_ServicePullUrl = LOCAL_PULL_URL;
        }
        if (Misc.isEmpty(m_ServiceResUrl)) {
            m_ServiceResUrl = LOCAL_RES_URL;
        }
        if (Misc.isEmpty(m_ServiceUpgradeUrl)) {
            m_ServiceUpgradeUrl = LOCAL_UPGRADE_URL;
        }
        if (Misc.isEmpty(m_Channel)) {
            m_Channel = LOCAL_CHANNEL;
        }
        if (Misc.isEmpty(m_ApkName)) {
            m_ApkName = LOCAL_APK_NAME;
        }
    }

    /**
     * The name string is also the lock object shared by saveRecord, getRecord and deleteRecord.
     */
    private String m_PageRecordName = "page.rcd";
    private FileOutputStream m_RcdOutput;

    /**
     * Appends one UTF-8 line, the content, a tab and a compact GMT timestamp, to the record file,
     * opening it lazily in append mode and keeping the stream open for later calls.
     */
    public void saveRecord(String content) {
        synchronized (m_PageRecordName) {
            try {
                if (m_RcdOutput == null) {
                    m_RcdOutput = m_AppContext.openFileOutput(
                            m_PageRecordName, Context.MODE_APPEND);
                }
                m_RcdOutput.write((content + "\t" + Misc.formatCompactGMT(new Date()) + "\n")
                        .getBytes("utf-8"));
            } catch (IOException e) {
                _Logger.warn(e.toString(), e);
                // Closing after a write failure makes the next call reopen the file instead of
                // reusing the failed stream.
                closeRcdOutputStream();
            }
        }

    }

    /**
     * The output stream is closed first so the read below includes every appended line; the whole
     * file is then gzip-compressed in memory.
     */
    public byte[] getRecord() {
        synchronized (m_PageRecordName) {
            closeRcdOutputStream();
            byte[] bytes = null;
            try {
                FileInputStream pageInput = m_AppContext
                        .openFileInput(m_PageRecordName);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                GZIPOutputStream gzip = new GZIPOutputStream(out);
                byte[] buffer = new byte[1024];
                int len = pageInput.read(buffer);
                while (-1 != len) {
                    gzip.write(buffer, 0, len);
                    len = pageInput.read(buffer);
                }
                pageInput.close();
                gzip.finish();
                bytes = out.toByteArray();
                gzip.close();
            } catch (IOException e) {
                // On failure, for example when nothing has been recorded yet and the file does not
                // exist, the result is null.
                _Logger.warn(e.toString(), e);
            }
            return bytes;
        }
    }

    /**
     * Closes the append stream before deleting, so later saveRecord calls reopen and recreate the
     * file.
     */
    public boolean deleteRecord() {
        synchronized (m_PageRecordName) {
            closeRcdOutputStream();
            return m_AppContext.deleteFile(m_PageRecordName);
        }
    }

    /**
     * Not locked itself; the record methods call it while holding the record lock, and it always
     * clears the field even if close fails.
     */
    public void closeRcdOutputStream() {
        if (m_RcdOutput != null) {
            try {
                m_RcdOutput.close();
            } catch (IOException e) {
                _Logger.warn(e.toString(), e);
            } finally {
                m_RcdOutput = null;
            }
        }
    }

    /**
     * The first response, or the first after going offline, stamps the time and fires
     * onNetworkAvailable; background-thread responses otherwise leave the stamp alone, so only
     * foreground traffic keeps the network from counting as idle.
     */
    synchronized void markNetworkLastActivity() {
        if (m_NetworkLastActivity <= 0) {
            // first activity,fire onNetworkAvailable
            m_NetworkLastActivity = System.currentTimeMillis();
            onNetworkAvailable();
        } else if (m_TaskExecutor.isBackground()) {
            if (_Logger.isDebugEnabled()) {
                _Logger.debug("This is background task:"
                        + Thread.currentThread());
            }
            return;
        } else {
            // some network activity,swap time!
            m_NetworkLastActivity = System.currentTimeMillis();
        }
        // need fire onNetworkIdle
        if (m_NetworkIdle == null) {
            final Runnable idle = new Runnable() {
                public void run() {
                    // Fires on each run while the last activity is over a minute old; for example
                    // activity at 100000 ms makes every run after 160000 ms fire until new
                    // foreground traffic arrives.
                    if (isNetworkIdle()) {
                        // fire onNetworkIdle event
                        onNetworkIdle();
                    }
                }
            };
            m_NetworkIdle = idle;
            m_TaskExecutor.execute(idle, 0, NETWORK_IDLE_PERIOD,
                    NETWORK_IDLE_PERIOD / 4);
        }
    }

    synchronized void onNetworkIdle() {
        if (_Logger.isDebugEnabled()) {
            _Logger.debug("onNetworkIdle...");
        }
        m_TaskExecutor.onEvent(TaskExecutor.EVENT_NETWORK_IDLE);
    }

    synchronized void onNetworkAvailable() {
        if (_Logger.isDebugEnabled()) {
            _Logger.debug("onNetworkAvailable...");
        }
        m_TaskExecutor.onEvent(TaskExecutor.EVENT_NETWORK_AVAILABLE);
    }

    /**
     * False when no activity has been seen or the network is marked offline, because both leave
     * the stamp at or below 0.
     */
    boolean isNetworkIdle() {
        return m_NetworkLastActivity > 0
                && m_NetworkLastActivity + NETWORK_IDLE_PERIOD < System
                        .currentTimeMillis();
    }

    boolean isNetworkAvailable() {
        return m_NetworkLastActivity > 0;
    }

    public TaskExecutor getTaskExecutor() {
        return m_TaskExecutor;
    }

    class BackgroundExecutorExt extends BackgroundExecutor {

        public BackgroundExecutorExt(int maxThreadCount, int maxQueueTaskSize) {
            super(maxThreadCount, maxQueueTaskSize);
        }

        /**
         * True when every bit set in source is also set in test; for example source 2 and test 6
         * gives 2 == (2 & 6), which is true.
         */
        public boolean isOption(int source, int test) {
            return (source == (source & test));
        }

        /**
         * Computes true when options do not contain all bits of CONDITION_LOGINED, and any
         * requested network-available or network-idle condition currently holds.
         */
        public boolean isReady(int options) {
            return !isOption(
                    CONDITION_LOGINED, options)
                    && (!isOption(CONDITION_NETWORK_AVAILABLE, options) || DataSource.this
                            .isNetworkAvailable())
                    && (!isOption(CONDITION_NETWORK_IDLE, options) || DataSource.this
                            .isNetworkIdle());
        }

        /**
         * Package-private hook so the DataSource can hand login and network events to the
         * executor's runTasks.
         */
        void onEvent(int event) {
            runTasks(event);
        }
    }
    public String getSerivceUrl(){
    	return m_ServiceUrl;
    }
    public String getSerivcePullUrl(){
    	return m_ServicePullUrl;
    }
    
    /**
     * Properties.load(InputStream) decodes bytes as ISO-8859-1, so the value is turned back into
     * its original bytes and decoded as UTF-8 to restore text stored in that encoding; returns
     * null when the asset or its content is missing.
     */
    public String loadUpdatelog() {
		try {
			Properties prop = new Properties();
			InputStream istream = m_AppContext.getAssets().open(
					"caption.properties");
			if (istream != null) {
				prop.load(istream);
				istream.close();
				String value = prop.getProperty("content", "");
				String content = new String(value.getBytes("ISO-8859-1"),
						"utf-8");
				if (content != null && content.length() > 0) {
					return content;
				} else {
					_Logger.warn("Not find content in caption.properties");
				}
			}
		} catch (IOException e) {
			_Logger.warn(e.toString(), e);

		}
		return null;

	}
}
