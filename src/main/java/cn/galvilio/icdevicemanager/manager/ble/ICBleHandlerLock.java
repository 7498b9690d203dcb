package cn.galvilio.icdevicemanager.manager.ble;

class ICBleHandlerLock {
    public final Object flag = new Object();

    public void waitLock() {
        synchronized (flag) {
            try {
                // Callers hold flag from before they start the operation until this wait releases
                // it, so the callback's notifyLock cannot come before the wait.
                flag.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
    public void notifyLock() {
        synchronized (flag) {
            flag.notify();
        }
    }
}
