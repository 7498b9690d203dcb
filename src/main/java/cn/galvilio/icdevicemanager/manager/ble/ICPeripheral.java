package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;

/**
 * One remote device as the BLE handler holds it: its GATT link, the thread its GATT operations run
 * on, and the lock each operation waits on until its callback arrives.
 */
public class ICPeripheral {
    public final String identifier;
    public final Handler handler;
    public final ICBleHandlerLock lock = new ICBleHandlerLock();
    public BluetoothGatt gatt;

    public ICPeripheral(String identifier, Handler handler) {
        this.identifier = identifier;
        this.handler = handler;
    }
}
