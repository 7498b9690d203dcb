/*
 * Packages one request to change a characteristic's notification setting as a task that
 * ICThreadManager can run later. It keeps every argument in final fields and hands them unchanged
 * to the handler's runSetNotify when onRun is called, so the request is set once at construction
 * and cannot change.
 */
package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothGattCharacteristic;

import cn.galvilio.icdevicemanager.common.ICThreadManager;

public final class ICBleHandlerSetNotifyTask implements ICThreadManager.ICThreadTask {
    public final ICBleHandler handler;
    public final BluetoothGattCharacteristic characteristic;
    public final String serviceUuid;
    public final boolean enable;
    /**
     * Passed through to runSetNotify with the other arguments; ICBleHandlerLock pairs a blocking
     * waitLock with a notifyLock that wakes one waiting thread.
     */
    public final ICBleHandlerLock lock;
    public final String address;
    public final String descriptorUuid;
    public final String characteristicUuid;
    public final boolean isNotify;
    public final ICPeripheral peripheral;

    public ICBleHandlerSetNotifyTask(ICBleHandler handler
                                    , String address
                                    , BluetoothGattCharacteristic characteristic
                                    , String descriptorUuid
                                    , boolean enable
                                    , ICBleHandlerLock lock
                                    , String serviceUuid
                                    , String characteristicUuid
                                    , boolean isNotify
                                    , ICPeripheral peripheral
    ) {
        this.handler = handler;
        this.address = address;
        this.characteristic = characteristic;
        this.descriptorUuid = descriptorUuid;
        this.enable = enable;
        this.lock = lock;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.isNotify = isNotify;
        this.peripheral = peripheral;
    }

    /**
     * The task does no work itself: all arguments go, in constructor order, to runSetNotify on
     * whatever thread the thread manager runs it.
     */
    @Override
    public void onRun() {
        this.handler.runSetNotify(address, characteristic, descriptorUuid, enable, lock, serviceUuid, characteristicUuid, isNotify, peripheral);
    }
}
