/*
 * Runs the background push loop: one poll thread repeatedly calls SystemService.poll(), stores
 * selected messages through SystemService, and hands each message of a small batch to a
 * main-thread Handler that shows one shared notification. When a poll yields nothing, or the
 * service is shutting down, the thread sleeps for a back-off. Before sleeping it asks the Handler
 * to release the partial wake lock and to set a wakeup alarm that starts the service again. Each
 * restart enters onStartCommand, which takes the lock again and wakes the sleeping thread. The
 * volatile flags and the Handler field are shared between the main thread and the poll thread.
 */
package com.fensara.buy.background;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;

import com.norsato.tern.util.Misc;
import com.fensara.buy.BuyApplication;
import com.fensara.buy.DataSource;
import com.fensara.buy.R;
import com.fensara.buy.system.PushMessage;
import com.fensara.buy.system.SystemService;
import com.fensara.buy.ui.MainActivity;
import com.fensara.buy.ui.MessageActivity;
import com.fensara.buy.ui.StationActivity;

import java.util.List;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PushService extends Service {
    /**
     * Tested as a bit mask in handleMessage; messages built with new Message() have what 0, so
     * they take the notification path.
     */
    private static final int HANDLER_WAKELOCK = 0x8;

    public static final Logger _Logger = LoggerFactory.getLogger(PushService.class);

    public static final int NOTIFY_DEFAULT_ID = 10001;
    public static final int NOTIFY_SYS_ID = 10002;
    public static final int NOTIFY_HELPER_ID = 10003;
    public static final int NOTIFY_REWARD_ID = 10004;
    public static final String FILTER_SEE_MSG = "filter_see_msg";
    public static final String MARK_FROM_PUSH = "from_pushservice";

    public int m_NotifyId;
    DataSource m_DataSource;
    SystemService m_SystemService;

    // 长轮询间隔
    private static final int LONG_POLL_INTERVAL = 4 * 60 * 1000;
    Thread m_PollThread;
    /**
     * Written on the main thread in onStartCommand and read by the poll thread, hence volatile; it
     * only chooses the back-off after a poll that took at least LONG_POLL_INTERVAL.
     */
    volatile boolean m_AlwaysConnect;

    NotificationManager m_Nm;
    /**
     * Set by onDestroy; the poll loop checks it only at the top of each pass, so the thread may
     * finish a poll or a wait before it exits.
     */
    volatile boolean m_IsDestroyed = false;
    long m_HelperTimestamp;
    long m_ChatTimestamp;

    private AlarmManager m_Am;
    /**
     * Counts messages reaching the Handler's notification path since the last FILTER_SEE_MSG
     * broadcast, which resets it to 0.
     */
    private int m_MsgNum = 0;

    /**
     * Partial lock taken in onCreate and again in onStartCommand when not held; released before
     * each back-off that has a Handler, and in onDestroy.
     */
    private PowerManager.WakeLock m_WakeLock;

    public static final int OPTION_ONLY_PEEK = 0x10;
    public static final int OPTION_ONLY_BROADCAST = 0x20;
    public static final int OPTION_ONLY_GROUP = 0x40;

    @Override
    public void onCreate() {
        super.onCreate();
        final BuyApplication app = (BuyApplication) getApplication();

        m_Am = (AlarmManager) getSystemService(ALARM_SERVICE);

        m_DataSource = app.getDataSource();
        m_SystemService = m_DataSource.getService(SystemService.class);

        m_Nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(m_UploadReciver, new IntentFilter(FILTER_SEE_MSG));
        // Set the background internet wakelock when the screen turn off
        PowerManager mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        m_WakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        // No timeout is given, so the lock stays held until the Handler's back-off step or
        // onDestroy releases it.
        m_WakeLock.acquire();
    }

    Random m_Rd = new Random();

    /**
     * Runs on the poll thread before the message reaches the Handler, so storage happens for every
     * non-null message, even in batches too large to notify. Group and route-success messages go
     * to system messages and feedback replies go to feedback; every other type is left to the
     * Handler alone.
     */
    private void handlePushMsgList(PushMessage p) {
        if (p == null)
            return;

        if (p.isMessageType(PushMessage.TYPE_GROUP_MESSAGE) || p.isMessageType(PushMessage.TYPE_RECOMMENT_ROUTE_SUCCESS)) {
            m_SystemService.pushMsgToSystemMsg(p);
        } else if (p.isMessageType(PushMessage.TYPE_FEEDBACK_RELPY)) {
            m_SystemService.pushMsgToFeedback(p);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        // A null intent turns always-connect off; an intent without the "option" extra, such as
        // the one the back-off alarm sends, turns it on through the default true.
        if (intent == null) {
            m_AlwaysConnect = false;
        } else {
            m_AlwaysConnect = intent.getBooleanExtra("option", true);
        }
        // The alarm set by the HANDLER_WAKELOCK message restarts the service: hold the lock again
        // and wake the poll thread from its back-off.
        if (!m_WakeLock.isHeld()) {
            m_WakeLock.acquire();
        }

        // Only one poll thread exists per service instance; later start commands wake it from its
        // wait instead of starting another.
        if (m_PollThread == null) {
            m_PollThread = new Thread("PollThread") {
                @Override
                public void run() {
                    while (!m_IsDestroyed) {
                        // btime ends up as the poll call's duration in milliseconds;
                        // elapsedRealtime keeps counting in deep sleep and is not changed by
                        // wall-clock updates.
                        long btime = SystemClock.elapsedRealtime();
                        List<PushMessage> mlist = m_SystemService.poll();
                        btime = SystemClock.elapsedRealtime() - btime;
                        // Read once: onDestroy nulls the field on the main thread.
                        final Handler handler = m_Handler;
                        // A null handler means onDestroy has run: the back-off path is taken
                        // without setting an alarm, and the loop condition ends the thread after
                        // the wait.
                        if (handler == null || mlist == null) {
                            int interval;
                            // LONG_POLL_INTERVAL (240000 ms) is compared with the poll's duration,
                            // not slept. Example: a poll that fails after 3 s gives 3000 < 240000
                            // and a 120000 ms wait; a poll that blocks 5 minutes and then returns
                            // null gives 1000 ms with always-connect on, otherwise 120000 ms.
                            if (btime < LONG_POLL_INTERVAL) {
                                // btime is very short, interval is normal
                                interval = 2 * 60 * 1000;
                            } else {
                                if (m_AlwaysConnect) {
                                    // btime is very long, interval is a short time
                                    interval = 1 * 1000;
                                } else {
                                    // btime is very long, interval is normal
                                    interval = 2 * 60 * 1000;
                                }
                            }

                            // The wake lock is let go for the back-off, and an alarm restarts
                            // the service when it ends.
                            if (handler != null) {
                                handler.sendMessage(handler.obtainMessage(HANDLER_WAKELOCK, interval, 0));
                            }
                            // wait needs the monitor of this thread object. It ends on timeout,
                            // notify from onStartCommand or interrupt, and an interrupt is only
                            // logged.
                            synchronized (this) {
                                try {
                                    wait(interval);
                                } catch (InterruptedException e) {
                                    Misc._Logger.error(e.getMessage());
                                }
                            }
                            // Skips message handling; the loop rechecks m_IsDestroyed and polls
                            // again.
                            continue;
                        }
                        boolean refreshMsg = false;
                        // size counts null entries too, so they take part in the cut at 10.
                        int size = mlist.size();
                        for (PushMessage p : mlist) {
                            if (p == null)
                                continue;
                            handlePushMsgList(p);
                            Message msg = new Message();
                            msg.obj = p;
                            // Only batches of fewer than 10 entries reach the Handler. Example: a
                            // list of 12 messages is stored by handlePushMsgList but shows no
                            // notification and sends no refresh broadcast, since refreshMsg is
                            // only set inside this branch.
                            if (size < 10) {
                                handler.sendMessage(msg);
                                if (!p.isMessageType(PushMessage.TYPE_CHAT_MESSAGE) //
                                        && (p.isMessageType(PushMessage.TYPE_CONSULT_RELP) //
                                        || p.isMessageType(PushMessage.TYPE_GET_TICKET) //
                                        || p.isMessageType(PushMessage.TYPE_CARRIER_REPLY) //
                                        || p.isMessageType(PushMessage.TYPE_ORDER_CHANGE) //
                                        || p.isMessageType(PushMessage.TYPE_ORDER_TOKEN) //
                                        || p.isMessageType(PushMessage.TYPE_GROUP_MESSAGE))) {
                                    refreshMsg = true;
                                }
                            }
                        }
                        // At most one broadcast per poll, sent from the poll thread, however many
                        // matching messages the batch held.
                        if (refreshMsg) {
                            sendBroadcast(new Intent(MainActivity.BROADCAST_SPREAD_COUNT).putExtra("object", 1));
                        }
                    }
                }
            };
            m_PollThread.start();
        } else {
            // Locks the same Thread object the loop waits on, so notify ends a back-off early; if
            // the thread is mid-poll, the notify has no waiter and changes nothing.
            synchronized (m_PollThread) {
                m_PollThread.notify();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // 接收信息回复Task
    volatile Handler m_Handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Only the back-off request carries bit 0x8; its arg1 is the interval in milliseconds.
            if (HANDLER_WAKELOCK == (msg.what & HANDLER_WAKELOCK)) {
                // Releasing here lets the device sleep during the back-off; the alarm below wakes
                // it.
                if (m_WakeLock != null && m_WakeLock.isHeld()) {
                    m_WakeLock.release();
                }
                Intent i = new Intent(PushService.this, PushService.class);
                // Request code 0 and no flags give an equal PendingIntent each time, so each set
                // call replaces the previous pending alarm instead of adding one.
                PendingIntent pi = PendingIntent.getService(PushService.this, 0, i, 0);
                _Logger.info(SystemClock.elapsedRealtime() + "-" + (SystemClock.elapsedRealtime() + msg.arg1));
                // ELAPSED_REALTIME_WAKEUP fires even in sleep, at now plus arg1; the alarm starts
                // this service, whose onStartCommand reacquires the lock and notifies the poll
                // thread. Example: arg1 120000 fires two minutes from now.
                m_Am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + msg.arg1, pi);
                return;
            }
            // Every push notification uses this one id and request code, so a new one replaces the
            // previous notification and its pending intent instead of stacking.
            int mIndex = NOTIFY_DEFAULT_ID;
            String notiTitle = "您有新的消息";
            String notiBody = "新消息在等你，快看看哦~";
            // Counted before the null and type checks, so messages dropped below still count.
            m_MsgNum++;
            PushMessage sm = (PushMessage) msg.obj;
            if (sm == null)
                return;
            PendingIntent pi = null;
            ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            // These types open StationActivity, feedback replies open MessageActivity, and any
            // other type returns without a notification.
            if (sm.isMessageType(PushMessage.TYPE_APPEAL_RELPY)//
                    || sm.isMessageType(PushMessage.TYPE_RELPY_ACCEPT)//
                    || sm.isMessageType(PushMessage.TYPE_COMMENT_PRAISE)//
                    || sm.isMessageType(PushMessage.TYPE_RECOMMENT_ROUTE_SUCCESS) //
                    || sm.isMessageType(PushMessage.TYPE_BECOME_CONDUCTOR) //
                    || sm.isMessageType(PushMessage.TYPE_GROUP_MESSAGE) //
            ) {
                Intent i = new Intent(PushService.this, StationActivity.class);
                i.putExtra("not_as_subview", true);
                // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
                // same request code.
                pi = PendingIntent.getActivity(PushService.this, mIndex, i, PendingIntent.FLAG_UPDATE_CURRENT);
            } else if (sm.isMessageType(PushMessage.TYPE_FEEDBACK_RELPY)) {
                Intent intent = new Intent(PushService.this, MessageActivity.class);
                pi = PendingIntent.getActivity(PushService.this, mIndex, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                return;
            }
            try {
                // Title and body are fixed texts; nothing from the message itself is shown.
                Notification notif = new Notification(R.drawable.icon, notiTitle, System.currentTimeMillis());
                // Removes any earlier notification with this id before the new one is posted.
                m_Nm.cancel(mIndex);
                notif.flags = Notification.FLAG_AUTO_CANCEL;
                // Durations in milliseconds, alternating off and on, starting with a 300 ms delay.
                notif.vibrate = new long[] { 300, 100, 300, 100, 300 };
                notif.setLatestEventInfo(PushService.this, notiTitle, notiBody, pi);
                m_Nm.notify(mIndex, notif);
            } catch (Throwable t) {
                _Logger.info(t.getMessage());
            }
        }
    };

    BroadcastReceiver m_UploadReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread, like the Handler, so the counter is not touched by the poll
            // thread.
            m_MsgNum = 0;
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The poll thread is not interrupted; after its current poll it sees the null Handler,
        // waits without setting an alarm and exits at the loop check.
        m_IsDestroyed = true;
        m_Handler = null;
        unregisterReceiver(m_UploadReciver);
        if (m_WakeLock != null && m_WakeLock.isHeld()) {
            m_WakeLock.release();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is only started.
        return null;
    }

}
