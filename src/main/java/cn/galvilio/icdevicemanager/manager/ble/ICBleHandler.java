package cn.galvilio.icdevicemanager.manager.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICScanRecord;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.manager.err.ICErrorManager;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePScanModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePSetNotifyModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUConnectModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadRSSIModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanServiceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUSetNotifyModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUStateModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUWriteDataResultModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Carries out the workers' ICBlePublishEvents on android.bluetooth and posts the matching
 * ICBleUploadEvents on the SDK's work thread. Each peripheral's GATT operations run one at a time
 * on its own thread; an operation waits on the peripheral's lock until its GATT callback arrives.
 */
public class ICBleHandler implements ICNotificationCenter.ICNotificationCallBack {
    private static final String TAG = "ICBleHandler";
    private static final String CCCD_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    private final Context context;
    private final BluetoothAdapter adapter;
    private final HashMap<String, ICPeripheral> peripherals = new HashMap<>();
    private final List<String> scanIdentifiers = new ArrayList<>();

    public ICBleHandler(Context context) {
        this.context = context.getApplicationContext();
        this.adapter = ((BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        ICNotificationCenter.subscribe(ICBlePublishEvent.class, this);
        this.context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    @Override
    public void onNotificationCallBack(ICBaseEvent baseEvent) {
        final ICBlePublishEvent event = (ICBlePublishEvent) baseEvent;
        final String id = event.identifier;
        switch (event.type) {
            case ICBlePublishEventTypeStartScan:
                startScan(id);
                break;
            case ICBlePublishEventTypeStopScan:
                stopScan(id);
                break;
            case ICBlePublishEventTypePostAdv:
                postAdv((byte[]) event.model);
                break;
            default:
                final ICPeripheral peripheral = peripheral(id);
                ICThreadManager.shared().runOnWorkThread(peripheral.handler, new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        runGatt(peripheral, event);
                    }
                });
                break;
        }
    }

    private synchronized ICPeripheral peripheral(String identifier) {
        String key = identifier.toUpperCase();
        ICPeripheral peripheral = peripherals.get(key);
        if (peripheral == null) {
            peripheral = new ICPeripheral(key, ICThreadManager.shared().addWorkThread(TAG + "-" + key));
            peripherals.put(key, peripheral);
        }
        return peripheral;
    }

    private void runGatt(ICPeripheral peripheral, ICBlePublishEvent event) {
        BluetoothGatt gatt = peripheral.gatt;
        switch (event.type) {
            case ICBlePublishEventTypeConnect:
                if (gatt == null) {
                    BluetoothDevice device = adapter.getRemoteDevice(peripheral.identifier);
                    peripheral.callback = new GattCallback(peripheral);
                    peripheral.gatt = device.connectGatt(context, false, peripheral.callback, BluetoothDevice.TRANSPORT_LE);
                }
                return;
            case ICBlePublishEventTypeDisconnect:
                // Closed at once: a later callback of this link is stale and ignored.
                if (gatt != null) {
                    peripheral.gatt = null;
                    peripheral.callback = null;
                    gatt.disconnect();
                    gatt.close();
                }
                postConnectState(peripheral, ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected);
                return;
        }
        if (gatt == null) {
            // The link is gone and its worker was told so; a request still on its way is dropped,
            // so that it reaches no worker made since for the same device.
            ICLoggerHandler.logWarn(TAG, "%s %s: not connected", peripheral.identifier, event.type);
            return;
        }
        switch (event.type) {
            case ICBlePublishEventTypeDiscoverService:
                synchronized (peripheral.lock.flag) {
                    if (gatt.discoverServices()) {
                        peripheral.lock.waitLock();
                    } else {
                        post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, peripheral.identifier, null, ICErrorManager.createCustomError(-1, "discover services failed"));
                    }
                }
                break;
            case ICBlePublishEventTypeDiscoverCharacteristic:
                discoverCharacteristics(peripheral, ((ICBlePScanModel) event.model).services().get(0));
                break;
            case ICBlePublishEventTypeSetNotify: {
                ICBlePSetNotifyModel model = (ICBlePSetNotifyModel) event.model;
                BluetoothGattCharacteristic characteristic = characteristic(gatt, model.service, model.characteristic);
                boolean isNotify = characteristic == null || (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;
                new ICBleHandlerSetNotifyTask(this, peripheral.identifier, characteristic, CCCD_UUID, model.enable, peripheral.lock,
                        model.service, model.characteristic, isNotify, peripheral).onRun();
            }
            break;
            case ICBlePublishEventTypeWriteValue: {
                ICBlePWriteDataModel model = (ICBlePWriteDataModel) event.model;
                BluetoothGattCharacteristic characteristic = characteristic(gatt, model.service, model.characteristic);
                synchronized (peripheral.lock.flag) {
                    if (characteristic != null) {
                        characteristic.setWriteType(model.type == ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse
                                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        characteristic.setValue(model.data);
                    }
                    if (characteristic != null && gatt.writeCharacteristic(characteristic)) {
                        peripheral.lock.waitLock();
                    } else {
                        post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, peripheral.identifier,
                                writeResult(model.service, model.characteristic, 0), ICErrorManager.createCustomError(-1, "write failed"));
                    }
                }
            }
            break;
            case ICBlePublishEventTypeReadValue: {
                ICBlePReadDataModel model = (ICBlePReadDataModel) event.model;
                BluetoothGattCharacteristic characteristic = characteristic(gatt, model.service, model.characteristic);
                synchronized (peripheral.lock.flag) {
                    if (characteristic != null && gatt.readCharacteristic(characteristic)) {
                        peripheral.lock.waitLock();
                    } else {
                        ICBleUReadDataModel result = new ICBleUReadDataModel();
                        result.service = model.service;
                        result.characteristic = characteristicModel(model.characteristic, 0);
                        post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, peripheral.identifier, result, ICErrorManager.createCustomError(-1, "read failed"));
                    }
                }
            }
            break;
            case ICBlePublishEventTypeReadRSSI:
                synchronized (peripheral.lock.flag) {
                    if (gatt.readRemoteRssi()) {
                        peripheral.lock.waitLock();
                    }
                }
                break;
            case ICBlePublishEventTypeRequestMTU:
                synchronized (peripheral.lock.flag) {
                    if (gatt.requestMtu((Integer) event.model)) {
                        peripheral.lock.waitLock();
                    } else {
                        ICBleUScanCharacteristicModel result = new ICBleUScanCharacteristicModel();
                        result.mtuSize = 23;
                        post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeRequestMTU, peripheral.identifier, result, ICErrorManager.createCustomError(-1, "mtu failed"));
                    }
                }
                break;
        }
    }

    /**
     * Turns notifications (isNotify) or indications on or off: the local switch, then the CCCD
     * descriptor, waiting for its write to be acknowledged.
     */
    void runSetNotify(String address, BluetoothGattCharacteristic characteristic, String descriptorUuid, boolean enable, ICBleHandlerLock lock,
                      String serviceUuid, String characteristicUuid, boolean isNotify, ICPeripheral peripheral) {
        Exception error = null;
        synchronized (lock.flag) {
            BluetoothGattDescriptor descriptor = characteristic == null ? null : characteristic.getDescriptor(UUID.fromString(descriptorUuid));
            if (descriptor == null || !peripheral.gatt.setCharacteristicNotification(characteristic, enable)) {
                error = ICErrorManager.createCustomError(-1, "set notify failed");
            } else {
                descriptor.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                        : isNotify ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                if (peripheral.gatt.writeDescriptor(descriptor)) {
                    lock.waitLock();
                } else {
                    error = ICErrorManager.createCustomError(-1, "set notify failed");
                }
            }
        }
        ICBleUSetNotifyModel model = new ICBleUSetNotifyModel();
        model.service = serviceUuid;
        model.characteristic = characteristicModel(characteristicUuid, characteristic == null ? 0 : characteristic.getProperties());
        post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeSetNotify, address, model, error);
    }

    private void discoverCharacteristics(ICPeripheral peripheral, String serviceUuid) {
        BluetoothGattService service = peripheral.gatt.getService(UUID.fromString(serviceUuid));
        ICBleUScanCharacteristicModel model = new ICBleUScanCharacteristicModel();
        model.service = serviceUuid;
        if (service == null) {
            post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, peripheral.identifier, model,
                    ICErrorManager.createCustomError(-1, "service not found"));
            return;
        }
        model.characteristics = new ArrayList<>();
        for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
            model.characteristics.add(characteristicModel(characteristic.getUuid().toString(), characteristic.getProperties()));
        }
        post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverCharacteristic, peripheral.identifier, model, null);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String service, String characteristic) {
        BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
        return gattService == null ? null : gattService.getCharacteristic(UUID.fromString(characteristic));
    }

    /** Android's property bits in the SDK's own ICBleCharacteristicProperty bits. */
    private static ICBleCharacteristicModel characteristicModel(String uuid, int androidProperties) {
        int property = 0;
        if ((androidProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
            property |= ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue();
        }
        if ((androidProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
            property |= ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWrite.getValue();
        }
        ICBleCharacteristicModel model = new ICBleCharacteristicModel();
        model.characteristic = uuid;
        model.property = property;
        return model;
    }

    private static ICBleUWriteDataResultModel writeResult(String service, String characteristic, int properties) {
        ICBleUWriteDataResultModel model = new ICBleUWriteDataResultModel();
        model.service = service;
        model.characteristic = characteristicModel(characteristic, properties);
        return model;
    }

    private void postConnectState(ICPeripheral peripheral, ICConstant.ICDeviceConnectState state) {
        ICBleUConnectModel model = new ICBleUConnectModel();
        model.state = state;
        post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeConnectChanged, peripheral.identifier, model, null);
    }

    /** Every upload reaches the workers on the SDK's work thread, in the order posted. */
    private static void post(ICBleUploadEvent.ICBleUploadEventType type, String identifier, ICBleUBaseModel model, Exception error) {
        final ICBleUploadEvent event = ICBleUploadEvent.create(type, identifier, model, error);
        ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
            @Override
            public void onRun() {
                ICNotificationCenter.post(event);
            }
        });
    }

    private synchronized void startScan(String identifier) {
        if (!scanIdentifiers.contains(identifier)) {
            scanIdentifiers.add(identifier);
        }
        if (scanIdentifiers.size() == 1 && adapter.isEnabled()) {
            adapter.getBluetoothLeScanner().startScan(scanCallback);
        }
    }

    private synchronized void stopScan(String identifier) {
        if (scanIdentifiers.remove(identifier) && scanIdentifiers.isEmpty() && adapter.isEnabled()) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    /** The system ends every scan when Bluetooth goes off: scans still asked for start again when it is on. */
    private synchronized void resumeScan() {
        if (!scanIdentifiers.isEmpty() && adapter.isEnabled()) {
            adapter.getBluetoothLeScanner().startScan(scanCallback);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            List<String> identifiers;
            synchronized (ICBleHandler.this) {
                identifiers = new ArrayList<>(scanIdentifiers);
            }
            ICScanRecord record = ICScanRecord.parse(result.getScanRecord() == null ? null : result.getScanRecord().getBytes());
            for (String identifier : identifiers) {
                ICBleUScanDeviceModel model = new ICBleUScanDeviceModel();
                model.identifier = result.getDevice().getAddress();
                model.macAddr = result.getDevice().getAddress();
                model.broadcastName = record.localName != null ? record.localName : "";
                model.rssi = result.getRssi();
                model.services = record.services;
                model.manfactureData = record.manfactureData;
                post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeScanDevice, identifier, model, null);
            }
        }
    };

    private void postAdv(byte[] data) {
        BluetoothLeAdvertiser advertiser = adapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            return;
        }
        advertiser.stopAdvertising(advertiseCallback);
        advertiser.startAdvertising(new AdvertiseSettings.Builder().setConnectable(false).build(),
                new AdvertiseData.Builder().addManufacturerData(data[0] & 0xff | (data[1] & 0xff) << 8, Arrays.copyOfRange(data, 2, data.length)).build(),
                advertiseCallback);
    }

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
    };

    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            ICBleUStateModel model = new ICBleUStateModel();
            if (state == BluetoothAdapter.STATE_ON) {
                model.state = ICConstant.ICBleState.ICBleStatePoweredOn;
                resumeScan();
            } else if (state == BluetoothAdapter.STATE_OFF) {
                model.state = ICConstant.ICBleState.ICBleStatePoweredOff;
            } else {
                return;
            }
            ICLoggerHandler.logInfo(TAG, "ble state:%s", model.state);
            post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeStateChanged, null, model, null);
        }
    };

    /**
     * The GATT callbacks of one link: each releases the operation waiting on the peripheral's lock.
     * A link closed by a disconnect is no longer the peripheral's callback, and is ignored.
     */
    private class GattCallback extends BluetoothGattCallback {
        private final ICPeripheral peripheral;

        GattCallback(ICPeripheral peripheral) {
            this.peripheral = peripheral;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (peripheral.callback != this) {
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                postConnectState(peripheral, ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected);
                return;
            }
            gatt.close();
            peripheral.gatt = null;
            peripheral.callback = null;
            peripheral.lock.notifyLock();
            postConnectState(peripheral, ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (peripheral.callback != this) {
                return;
            }
            ICBleUScanServiceModel model = new ICBleUScanServiceModel();
            model.services = new ArrayList<>();
            for (BluetoothGattService service : gatt.getServices()) {
                model.services.add(service.getUuid().toString());
            }
            post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeDiscoverService, peripheral.identifier, model, error(status));
            peripheral.lock.notifyLock();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (peripheral.callback != this) {
                return;
            }
            peripheral.lock.notifyLock();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (peripheral.callback != this) {
                return;
            }
            post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeWriteData, peripheral.identifier,
                    writeResult(characteristic.getService().getUuid().toString(), characteristic.getUuid().toString(), characteristic.getProperties()), error(status));
            peripheral.lock.notifyLock();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(gatt, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (peripheral.callback != this) {
                return;
            }
            postData(characteristic, value, error(status));
            peripheral.lock.notifyLock();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(gatt, characteristic, characteristic.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (peripheral.callback != this) {
                return;
            }
            postData(characteristic, value, null);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (peripheral.callback != this) {
                return;
            }
            ICBleUReadRSSIModel model = new ICBleUReadRSSIModel();
            model.rssi = rssi;
            post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadRSSI, peripheral.identifier, model, error(status));
            peripheral.lock.notifyLock();
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            if (peripheral.callback != this) {
                return;
            }
            ICBleUScanCharacteristicModel model = new ICBleUScanCharacteristicModel();
            model.mtuSize = mtu;
            post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeRequestMTU, peripheral.identifier, model, error(status));
            peripheral.lock.notifyLock();
        }

        private void postData(BluetoothGattCharacteristic characteristic, byte[] value, Exception error) {
            ICBleUReadDataModel model = new ICBleUReadDataModel();
            model.data = value == null ? null : value.clone();
            model.service = characteristic.getService().getUuid().toString();
            model.characteristic = characteristicModel(characteristic.getUuid().toString(), characteristic.getProperties());
            post(ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeReadData, peripheral.identifier, model, error);
        }

        private Exception error(int status) {
            return status == BluetoothGatt.GATT_SUCCESS ? null : ICErrorManager.createSystemError(status, "gatt status " + status);
        }
    }
}
