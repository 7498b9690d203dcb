/*
 * Repeats a callback at a fixed interval. delayTime, in milliseconds per java.util.Timer, is both
 * the first delay and the period. Each tick is handed to ICThreadManager's default worker rather
 * than run on the timer thread, and calling start again cancels the previous timer first.
 */
package cn.galvilio.icdevicemanager.common;

import java.util.Timer;
import java.util.TimerTask;

public class ICTimer {
    public interface ICTimerCallBack {
        void onCallBack();
    }

    public static ICTimer create(Integer delayTime, ICTimerCallBack callBack) {
        return new ICTimer(delayTime, callBack);
    }

    private ICTimer(Integer delayTime, ICTimerCallBack callBack) {
        this.delayTime = delayTime;
        this.callBack = callBack;
    }

    private ICTimerCallBack callBack = null;
    private Integer delayTime = 0;

    private Timer timer = null;

    public void start() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        if (callBack != null) {
                            callBack.onCallBack();
                        }
                    }
                });
            }
        }, delayTime, delayTime);
    }

    /**
     * Clearing the callback first means ticks already posted to the worker skip it.
     */
    public void stop() {
        callBack = null;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


}
