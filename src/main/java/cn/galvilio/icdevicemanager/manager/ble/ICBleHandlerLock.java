package cn.galvilio.icdevicemanager.manager.ble;

class ICBleHandlerLock {
    public final Integer flag = 1;

    public void waitLock() {
        synchronized (flag) {
            try {
                // Waits with no condition loop, so a notify sent before this wait begins is lost
                // and the caller blocks.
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
