/*
 * Runs Runnables on a bounded thread pool, either at once, after a delay or periodically through a
 * daemon Timer. Immediate tasks that are not ready are parked in a list that runTasks later drains
 * for a matching event. Every task is wrapped in Task, which refuses to run concurrently with
 * itself and marks its thread so isBackground can tell pool work from other callers. Readiness
 * comes from isReady(options), which here always returns true.
 */
package com.norsato.tern.util;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 后台执行任务的控制器，用于控制并发线程的数量，同时确定哪些时候可以执行这些线程。
 * 
 */
// FIXME 延迟或者定时的任务无法取消
public class BackgroundExecutor implements TaskExecutor {
    protected final ThreadLocal<Object> m_Mark;
    protected final ThreadPoolExecutor m_Executor;
    protected final Timer m_Timer;
    protected final ArrayList<Task> m_Tasks;

    public BackgroundExecutor(final int maxThread, final int queueSize) {
        m_Mark = new ThreadLocal<Object>();
        m_Tasks = new ArrayList<Task>();
        // One core thread; extra threads up to maxThread start only once the queue of queueSize is
        // full, and beyond that execute throws RejectedExecutionException; idle extra threads end
        // after 60 seconds.
        m_Executor = new ThreadPoolExecutor(1, maxThread, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(queueSize));
        // A daemon timer does not keep the JVM alive, and its single thread runs every delayed and
        // periodic firing.
        m_Timer = new Timer("Background-Task", true);
    }

    @Override
    public synchronized void execute(final Runnable task, final int options, int delay, final int period) {
        final Task tx = new Task(task, options);
        // Period takes precedence over delay: period 1000 with delay 0 fires at once and then
        // every second, checking readiness at each firing and skipping, not parking, a firing that
        // is not ready.
        if (period > 0) {
            m_Timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (tx.isReady()) {
                        // A firing the full pool refuses is dropped, so the timer thread lives on.
                        try {
                            execute(tx);
                        } catch (RejectedExecutionException e) {
                        }
                    }
                }
            }, delay, period);
        } else if (delay > 0) {
            m_Timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (tx.isReady()) {
                        // A firing the full pool refuses is dropped, so the timer thread lives on.
                        try {
                            execute(tx);
                        } catch (RejectedExecutionException e) {
                        }
                    }
                }
            }, delay);
        } else if (tx.isReady()) {
            // On this path a rejection from a full pool propagates to the caller.
            execute(tx);
        } else {
            // Only immediate tasks are parked; they stay until runTasks is called with an event
            // they match while they are ready.
            m_Tasks.add(tx);
        }
    }

    @Override
    public void execute(final Runnable task, final int options, final int delay) {
        this.execute(task, options, delay, 0);
    }

    @Override
    public void execute(final Runnable task, final int options) {
        this.execute(task, options, 0, 0);
    }

    @Override
    public boolean isBackground() {
        // True only on a pool thread while a Task is running.
        return this == m_Mark.get();
    }

    @Override
    public void execute(final Runnable task) {
        m_Executor.execute(task);
    }

    /**
     * 执行等待中的、选项匹配event且已就绪的任务
     * 
     * @param event
     */
    protected void runTasks(final int event) {
        // Walking backwards lets remove(i) leave the entries still to be visited at their indexes.
        for (int i = m_Tasks.size() - 1; i >= 0; i--) {
            final Task task = m_Tasks.get(i);
            if (task.isOption(event)) {
                if (task.isReady()) {
                    m_Tasks.remove(i);
                    this.execute(task);
                }
            }
        }
    }

    /**
     * 指定选项的任务是否可以执行，默认总是可以
     * 
     * @param options
     * @return
     */
    @Override
    public boolean isReady(final int options) {
        return true;
    }

    /**
     * Afterwards Timer.schedule throws IllegalStateException and the pool rejects new work, while
     * tasks already running finish.
     */
    public void cancelAllTask() {
        m_Timer.cancel();
        m_Tasks.clear();
        m_Executor.shutdown();
    }

    protected class Task implements Runnable {
        volatile boolean running;
        final Runnable task;
        final int options;

        Task(final Runnable task, final int options) {
            this.task = task;
            this.options = options;
        }

        @Override
        public void run() {

            synchronized (this) {
                // A periodic task whose previous run is still going returns at once instead of
                // overlapping itself.
                if (running) {
                    return;
                }
                this.running = true;
            }

            // 标记执行线程
            BackgroundExecutor.this.m_Mark.set(BackgroundExecutor.this);

            // Catching Throwable ensures the mark below is always cleared and the running flag
            // reset, so later firings are not blocked.
            try {
                this.task.run();
            } catch (final Throwable t) {
                Misc._Logger.warn(t.toString(), t);
            }

            // 清除执行线程标记
            BackgroundExecutor.this.m_Mark.set(null);

            this.running = false;
        }

        public boolean isOption(final int option) {
            // True when every bit of option is set in options: with options 6, option 2 gives 6 &
            // 2 = 2 and matches, option 1 gives 0 and does not, and option 0 always matches.
            return option == (this.options & option);
        }

        public boolean isReady() {
            return BackgroundExecutor.this.isReady(this.options);
        }
    }
}
