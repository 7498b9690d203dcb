/*
 * Sits between the app and ICDeviceManager. It starts the SDK manager with itself as the delegate,
 * forwards scan and device-list calls, and passes each SDK callback to every registered delegate
 * of the matching kind. Scan results become WLDMDevice objects remembered by upper-cased MAC, so
 * later callbacks can hand delegates the object the scan produced. Delegates are kept in plain
 * lists and may be added or removed at any time, even from inside a callback.
 */
package com.galvilio.fitupdate.sdk;

import android.content.Context;

import com.galvilio.fitupdate.base.DeviceConstant;

import cn.galvilio.icdevicemanager.ICDeviceManager;
import cn.galvilio.icdevicemanager.ICDeviceManagerDelegate;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The app's side of the device SDK: it sets the SDK going, and hands what the SDK reports to the
 * app's delegates, on the main thread, with devices as WLDMDevice where a delegate takes one.
 */
public class WLDeviceMgr implements ICDeviceManagerDelegate {
    /**
     * Created eagerly when the class loads, so shared() always returns this one object.
     */
    private static final WLDeviceMgr instance = new WLDeviceMgr();

    private final List<WLDMDataDelegate> dataDelegates = new ArrayList<>();
    private final List<WLDMConnectStateDelegate> connectStateDelegates = new ArrayList<>();
    private final List<WLDMBleStateDelegate> bleStateDelegates = new ArrayList<>();
    private WLDMScanDelegate scanDelegate;
    /** Each device seen, by MAC. */
    private final HashMap<String, WLDMDevice> devices = new HashMap<>();

    public static WLDeviceMgr shared() {
        return instance;
    }

    /**
     * The init delegate is always told true, straight away and on the calling thread, whatever
     * initMgr did.
     */
    public void init(Context context, WLDMInitDelegate delegate) {
        getIcDeviceManager().initMgr(context, this);
        delegate.onDMInit(true);
    }

    public ICDeviceManager getIcDeviceManager() {
        return ICDeviceManager.shared();
    }

    public void scanDevice(WLDMScanDelegate delegate) {
        // The delegate is stored before the scan starts so the first results are not missed. A
        // second call replaces the previous delegate rather than adding another.
        scanDelegate = delegate;
        getIcDeviceManager().scanDevice();
    }

    public void stopScan() {
        // Cleared first, so no later result is forwarded to the old delegate.
        scanDelegate = null;
        getIcDeviceManager().stopScan();
    }

    public void addDevices(List<ICDevice> devices) {
        getIcDeviceManager().addDevices(devices);
    }

    public void removeDevice(ICDevice device) {
        if (device != null) {
            getIcDeviceManager().removeDevice(device);
        }
    }

    public void addDataDelegate(WLDMDataDelegate delegate) {
        // Duplicates are kept: a delegate added twice is called twice, and each remove drops one
        // occurrence.
        dataDelegates.add(delegate);
    }

    public void removeDataDelegate(WLDMDataDelegate delegate) {
        dataDelegates.remove(delegate);
    }

    public void addConnectStateDelegate(WLDMConnectStateDelegate delegate) {
        connectStateDelegates.add(delegate);
    }

    public void removeConnectStateDelegate(WLDMConnectStateDelegate delegate) {
        connectStateDelegates.remove(delegate);
    }

    public void addBleStateDelegate(WLDMBleStateDelegate delegate) {
        bleStateDelegates.add(delegate);
    }

    public void removeBleStateDelegate(WLDMBleStateDelegate delegate) {
        bleStateDelegates.remove(delegate);
    }

    @Override
    public void onScanResult(ICBleUScanDeviceModel model) {
        // A new WLDMDevice is built for every advertisement and replaces the map entry, so the
        // stored object always holds the latest name and RSSI.
        WLDMDevice device = new WLDMDevice();
        device.setMac(model.macAddr);
        device.setName(model.broadcastName);
        device.setRssi(model.rssi);
        device.setDevice_type(deviceType(model));
        // Only Broadcast maps to the broadcast code. Connect and any other value, null included,
        // map to the connect code.
        device.setCommunication_type(model.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast
                ? DeviceConstant.COMMUNICATION_TYPE_BROADCAST : DeviceConstant.COMMUNICATION_TYPE_CONNECT);
        // Upper-casing makes the key independent of the MAC's letter case and matches the lookup
        // in wldmDevice.
        devices.put(model.macAddr.toUpperCase(), device);
        if (scanDelegate != null) {
            scanDelegate.onScanResult(device);
        }
    }

    /** The app's DeviceConstant code of the SDK's device type; a ruler of sub-type 3 measures height. */
    private static int deviceType(ICBleUScanDeviceModel model) {
        // Example: a ruler of sub-type 1 gives TYPE_RULER, and ICDeviceTypeUnknown falls to the
        // default and gives TYPE_UNKNOWN.
        switch (model.type) {
            case ICDeviceTypeWeightScale:
                return DeviceConstant.TYPE_WEIGHT;
            case ICDeviceTypeFatScale:
                return DeviceConstant.TYPE_FAT;
            case ICDeviceTypeFatScaleWithTemperature:
                return DeviceConstant.TYPE_FAT_TEMPERATURE;
            case ICDeviceTypeBalance:
                return DeviceConstant.TYPE_BALANCE;
            case ICDeviceTypeSkip:
                return DeviceConstant.TYPE_SKIP;
            case ICDeviceTypeRuler:
                return model.deviceSubType == 3 ? DeviceConstant.TYPE_HEIGHT : DeviceConstant.TYPE_RULER;
            case ICDeviceTypeKitchenScale:
                return DeviceConstant.TYPE_KITCHEN;
            default:
                return DeviceConstant.TYPE_UNKNOWN;
        }
    }

    private WLDMDevice wldmDevice(ICDevice device) {
        // A device never seen in a scan gets a fresh WLDMDevice with only its MAC set. That object
        // is not stored, so each call returns a different one.
        WLDMDevice known = devices.get(device.getMacAddr().toUpperCase());
        if (known != null) {
            return known;
        }
        WLDMDevice unknown = new WLDMDevice();
        unknown.setMac(device.getMacAddr());
        return unknown;
    }

    @Override
    public void onBleState(ICConstant.ICBleState state) {
        // Iterating over a copy lets a delegate add or remove delegates during its callback
        // without a ConcurrentModificationException.
        for (WLDMBleStateDelegate delegate : new ArrayList<>(bleStateDelegates)) {
            delegate.onDMBleState(state);
        }
    }

    @Override
    public void onDeviceConnectionChanged(ICDevice device, ICConstant.ICDeviceConnectState state) {
        for (WLDMConnectStateDelegate delegate : new ArrayList<>(connectStateDelegates)) {
            // wldmDevice runs once per delegate, so for a device missing from the map each
            // delegate receives its own object.
            delegate.onDMConnectState(wldmDevice(device), state);
        }
    }

    @Override
    public void onReceiveDeviceInfo(ICDevice device, ICDeviceInfo deviceInfo) {
        for (WLDMDataDelegate delegate : new ArrayList<>(dataDelegates)) {
            // Device information goes out with the SDK's ICDevice, not a WLDMDevice.
            delegate.onReceiveDeviceInfo(device, deviceInfo);
        }
    }

    @Override
    public void onReceiveUpgradePercent(ICDevice device, ICConstant.ICUpgradeStatus status, int percent) {
        for (WLDMDataDelegate delegate : new ArrayList<>(dataDelegates)) {
            delegate.onReceiveUpgradePercent(device, status, percent);
        }
    }

    @Override
    public void onReceiveWeightData(ICDevice device, ICWeightData data) {
        for (WLDMDataDelegate delegate : new ArrayList<>(dataDelegates)) {
            // Weight data is the only data callback here that converts the device to a WLDMDevice;
            // the others pass the ICDevice through.
            delegate.onReceiveWeightData(wldmDevice(device), data);
        }
    }

    @Override
    public void onReceiveWeightCenterData(ICDevice device, ICWeightCenterData data) {
        for (WLDMDataDelegate delegate : new ArrayList<>(dataDelegates)) {
            delegate.onReceiveWeightCenterData(device, data);
        }
    }

    @Override
    public void onReceiveUnit(ICDevice device, ICConstant.ICWeightUnit unit) {
        for (WLDMDataDelegate delegate : new ArrayList<>(dataDelegates)) {
            delegate.onReceiveUnit(device, unit);
        }
    }

    @Override
    public void onReceiveMeasureStepData(ICDevice device, ICConstant.ICMeasureStep step, Object data) {
        for (WLDMDataDelegate delegate : new ArrayList<>(dataDelegates)) {
            delegate.onReceiveMeasureStepData(device, step, data);
        }
    }
}
