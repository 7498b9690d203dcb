/*
 * Keeps one process-wide set of Android threads: the main looper handler, a default worker started
 * at first use, and optional named workers kept by name in two maps. Tasks are wrapped in a
 * Runnable and posted to one of these handlers, so they run in order on that thread. deInit quits
 * the default worker and clears the instance, so the next shared() call builds a new one.
 */
package cn.galvilio.icdevicemanager.common;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.HashMap;

public class ICThreadManager {
    public interface ICThreadTask {
        void onRun();
    }
    private static ICThreadManager instance;
    private static final Integer SHARED_LOCK = 1;

    public static ICThreadManager shared() {
        // Creates the instance lazily under a lock, so concurrent callers get a single instance.
        synchronized (SHARED_LOCK) {
            if (instance == null) {
                instance = new ICThreadManager();
                instance.init();
            }
        }
        return instance;
    }

    public void deInit() {
        workHandler = null;
        mainHandler = null;
        workHandlerThread.quitSafely();
        instance = null;
    }

    private Handler workHandler;

    private Handler mainHandler;

    private HashMap<String, HandlerThread> workHandlerThreads;
    private HashMap<String, Handler> workHandlers;

    private void init() {
        workHandlers = new HashMap<String, Handler>();
        workHandlerThreads = new HashMap<String, HandlerThread>();
        workHandlerThread = new HandlerThread("workThread");
        workHandlerThread.start();
        mainHandler = new Handler(Looper.getMainLooper());
        workHandler = new Handler(workHandlerThread.getLooper());
    }

    /**
     * Same object as SHARED_LOCK, so thread bookkeeping and shared() serialize on one monitor.
     */
    private static final Integer WORK_LOCK = SHARED_LOCK;

    /**
     * A name already present is replaced in both maps; the earlier thread keeps running but is no
     * longer tracked.
     */
    public Handler addWorkThread(String name) {
        synchronized (WORK_LOCK) {
            HandlerThread handlerThread = new HandlerThread(name);
            handlerThread.start();
            Handler handler = new Handler(handlerThread.getLooper());
            workHandlerThreads.put(name, handlerThread);
            workHandlers.put(name, handler);
            return handler;
        }
    }

    /**
     * The thread quits after messages already queued have run; an unknown name changes nothing.
     */
    public void removeWorkThread(String name) {
        synchronized (WORK_LOCK) {
            HandlerThread thread = workHandlerThreads.get(name);
            if (thread != null) {
                thread.quitSafely();
            }
            workHandlerThreads.remove(name);
            workHandlers.remove(name);
        }
    }

    public HandlerThread workHandlerThread;

    public void runOnWorkThread(Handler workThreadHandler, final ICThreadTask task) {
        workThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                task.onRun();
            }
        });
    }

    public void runOnMainThread(final ICThreadTask task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                task.onRun();
            }
        });
    }

    public void runOnWorkThread(final ICThreadTask task) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                task.onRun();
            }
        });
    }
}
