package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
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
    /** The callback of the current link; callbacks of a closed link are ignored. */
    public BluetoothGattCallback callback;

    public ICPeripheral(String identifier, Handler handler) {
        this.identifier = identifier;
        this.handler = handler;
    }
}
