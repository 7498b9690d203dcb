package cn.galvilio.icdevicemanager;

import android.content.Context;

import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.manager.ble.ICBleHandler;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseOTAWorker;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.manager.worker.hr.ICHRWorker;
import cn.galvilio.icdevicemanager.manager.worker.kitchen.ICKitchenScaleGeneralWorker;
import cn.galvilio.icdevicemanager.manager.worker.kitchen.ICKitchenScaleWorker;
import cn.galvilio.icdevicemanager.manager.worker.ota.ICBaseSTOTAWorker;
import cn.galvilio.icdevicemanager.manager.worker.ota.ICNrfOTAWorker;
import cn.galvilio.icdevicemanager.manager.worker.ota.ICSkipOTAWorker;
import cn.galvilio.icdevicemanager.manager.worker.ruler.ICRulerGemWorker;
import cn.galvilio.icdevicemanager.manager.worker.ruler.ICRulerGeneralWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICBalanceBroadcastScaleWoker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICBalanceScaleWoker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICInbodyH20Worker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScale27Worker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleA4Worker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleBroadcastBM02Woker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleBroadcastBM15Woker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleBroadcastWoker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleMiguWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleNewWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleShoubaWorker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleV3Worker;
import cn.galvilio.icdevicemanager.manager.worker.scale.ICWeightScaleWoker;
import cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseSt3IN1SkipWorker;
import cn.galvilio.icdevicemanager.manager.worker.skip.ICBaseStSkipWorker;
import cn.galvilio.icdevicemanager.manager.worker.skip.ICSkipS2Worker;
import cn.galvilio.icdevicemanager.manager.worker.skip.ICSkipWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePScanModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUStateModel;
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;
import cn.galvilio.icdevicemanager.notify.worker.model.upload.ICWUUploadDataExModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 设备管理: scans, creates the worker of each added device's kind, runs upgrades, and reports what
 * the workers upload to its delegate on the main thread. Everything else runs on the SDK's work
 * thread, where the workers receive their events.
 */
public class ICDeviceManager implements ICNotificationCenter.ICNotificationCallBack {
    private static final String TAG = "ICDeviceManager";
    /** Identifier of the manager's own scan, so that its results come back to it. */
    private static final String SCAN_IDENTIFIER = "ICDeviceManager";

    /** OTA kinds an advertisement names. */
    private static final int OTA_NRF = 1;
    private static final int OTA_SKIP = 2;
    private static final int OTA_BASE_ST = 3;

    private static ICDeviceManager instance;
    private static final Integer LOCK = 1;

    private Context context;
    private ICDeviceManagerDelegate delegate;
    /** The last advertisement of each device, by MAC. */
    private final HashMap<String, ICBleUScanDeviceModel> scanCache = new HashMap<>();
    /** The worker of each added device, by MAC, until it reports WorkerOver. */
    private final HashMap<String, ICBaseWorker> workers = new HashMap<>();
    /** Firmware files waiting for the device's previous worker to end, by MAC. */
    private final HashMap<String, String> pendingUpgrades = new HashMap<>();
    private final ICUserInfo userInfo = new ICUserInfo();
    private final List<ICUserInfo> userInfoList = new ArrayList<>();

    public static ICDeviceManager shared() {
        synchronized (LOCK) {
            if (instance == null) {
                instance = new ICDeviceManager();
                instance.userInfoList.add(instance.userInfo);
            }
        }
        return instance;
    }

    /**
     * Sets the SDK going for the app's context: configuration, logs, the BLE handler. A new
     * application context starts it afresh; the same one only changes the delegate.
     */
    public void initMgr(Context context, ICDeviceManagerDelegate delegate) {
        this.delegate = delegate;
        Context appContext = context.getApplicationContext();
        if (appContext == this.context) {
            return;
        }
        this.context = appContext;
        for (ICBaseWorker worker : workers.values()) {
            worker.dealloc();
        }
        workers.clear();
        scanCache.clear();
        pendingUpgrades.clear();
        ICConfigManager.shared().setContext(appContext);
        ICLoggerHandler.Init(appContext);
        ICNotificationCenter.deInit();
        ICNotificationCenter.initCenter();
        ICNotificationCenter.subscribe(ICBleUploadEvent.class, this);
        ICNotificationCenter.subscribe(ICWUploadEvent.class, this);
        ICNotificationCenter.subscribe(ICGPublishEvent.class, this);
        new ICBleHandler(appContext);
    }

    public void scanDevice() {
        final ICBlePScanModel model = new ICBlePScanModel();
        model.type = ICBlePScanModel.ICBlePScanType.ICBlePScanTypeScanDevice;
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeStartScan, model);
    }

    public void stopScan() {
        final ICBlePScanModel model = new ICBlePScanModel();
        model.type = ICBlePScanModel.ICBlePScanType.ICBlePScanTypeScanDevice;
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeStopScan, model);
    }

    /** Connects each device through the worker of its kind; a device not yet seen is skipped. */
    public void addDevices(final List<ICDevice> devices) {
        runOnWorkThread(new ICThreadManager.ICThreadTask() {
            @Override
            public void onRun() {
                for (ICDevice device : devices) {
                    addDevice(device.getMacAddr());
                }
            }
        });
    }

    /** Stops the device's worker, which ends once the device is disconnected. */
    public void removeDevice(final ICDevice device) {
        runOnWorkThread(new ICThreadManager.ICThreadTask() {
            @Override
            public void onRun() {
                ICBaseWorker worker = workers.get(key(device.getMacAddr()));
                if (worker != null && !worker.bStop) {
                    worker.stop();
                }
            }
        });
    }

    /**
     * Flashes the file at filePath through the OTA worker of the device's OTA kind, once the
     * device's current worker, if any, has ended.
     */
    public void upgradeDevice(final ICDevice device, final String filePath, ICConstant.ICOTAMode mode) {
        runOnWorkThread(new ICThreadManager.ICThreadTask() {
            @Override
            public void onRun() {
                String mac = key(device.getMacAddr());
                ICBaseWorker worker = workers.get(mac);
                if (worker == null) {
                    startUpgrade(mac, filePath);
                    return;
                }
                pendingUpgrades.put(mac, filePath);
                if (!worker.bStop) {
                    worker.stop();
                }
            }
        });
    }

    private void addDevice(String mac) {
        mac = key(mac);
        ICBleUScanDeviceModel scanInfo = scanCache.get(mac);
        if (workers.containsKey(mac) || scanInfo == null) {
            ICLoggerHandler.logWarn(TAG, "add device %s: %s", mac, scanInfo == null ? "not seen" : "already added");
            return;
        }
        ICBaseWorker worker = createWorker(protocolOf(scanInfo));
        if (worker == null) {
            ICLoggerHandler.logWarn(TAG, "add device %s: no worker for it", mac);
            return;
        }
        workers.put(mac, worker);
        worker.initWithIdentifier(mac, device(mac), scanInfo, userInfo, userInfoList);
    }

    private void startUpgrade(String mac, String filePath) {
        ICBleUScanDeviceModel scanInfo = scanCache.get(mac);
        ICBaseOTAWorker worker = scanInfo == null ? null : createOTAWorker(scanInfo.otaType);
        if (worker == null) {
            postUpgradePercent(device(mac), ICConstant.ICUpgradeStatus.ICUpgradeStatusFailNotSupport, 0);
            return;
        }
        workers.put(mac, worker);
        worker.initWithIdentifier(mac, device(mac), scanInfo, userInfo, userInfoList, otaInfo(filePath));
    }

    private static Map<String, Object> otaInfo(String filePath) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("ota_file_path", filePath);
        return info;
    }

    /**
     * The worker of a protocol code. Where several versions serve one kind, the fullest is used:
     * skip.ICSkipWorker (not scale.ICSkipWorker), ICBaseStSkipWorker (not ICBaseStationWorker),
     * ICBaseSt3IN1SkipWorker (not ICBaseStHWSkipWorker), ICRulerGeneralWorker (not ICRulerWorker).
     */
    private static ICBaseWorker createWorker(int protocol) {
        switch (protocol) {
            case 0x01: return new ICWeightScaleWoker();
            case 0x02: return new ICWeightScaleBroadcastBM02Woker();
            case 0x03: return new ICWeightScaleBroadcastWoker();
            case 0x04: return new ICWeightScaleBroadcastBM15Woker();
            case 0x05: return new ICWeightScaleNewWorker();
            case 0x06: return new ICWeightScale27Worker();
            case 0x07: return new ICWeightScaleA4Worker();
            case 0x08: return new ICWeightScaleV3Worker();
            case 0x09: return new ICBalanceScaleWoker();
            case 0x0A: return new ICBalanceBroadcastScaleWoker();
            case 0x0B: return new ICInbodyH20Worker();
            case 0x0C: return new ICWeightScaleMiguWorker();
            case 0x0D: return new ICWeightScaleShoubaWorker();
            case 0x10: return new ICKitchenScaleWorker();
            case 0x11: return new ICKitchenScaleGeneralWorker();
            case 0x20: return new ICRulerGeneralWorker();
            case 0x21: return new ICRulerGemWorker();
            case 0x30: return new ICSkipWorker();
            case 0x31: return new ICSkipS2Worker();
            case 0x32: return new ICBaseStSkipWorker();
            case 0x33: return new ICBaseSt3IN1SkipWorker();
            case 0x40: return new ICHRWorker();
            default: return null;
        }
    }

    private static ICBaseOTAWorker createOTAWorker(int otaType) {
        switch (otaType) {
            case OTA_NRF: return new ICNrfOTAWorker();
            case OTA_SKIP: return new ICSkipOTAWorker();
            case OTA_BASE_ST: return new ICBaseSTOTAWorker();
            default: return null;
        }
    }

    private static ICConstant.ICDeviceType deviceType(int protocol) {
        if (protocol == 0x09 || protocol == 0x0A) {
            return ICConstant.ICDeviceType.ICDeviceTypeBalance;
        } else if (protocol >= 0x01 && protocol <= 0x0D) {
            return ICConstant.ICDeviceType.ICDeviceTypeFatScale;
        } else if (protocol == 0x10 || protocol == 0x11) {
            return ICConstant.ICDeviceType.ICDeviceTypeKitchenScale;
        } else if (protocol == 0x20 || protocol == 0x21) {
            return ICConstant.ICDeviceType.ICDeviceTypeRuler;
        } else if (protocol >= 0x30 && protocol <= 0x33) {
            return ICConstant.ICDeviceType.ICDeviceTypeSkip;
        }
        return ICConstant.ICDeviceType.ICDeviceTypeUnknown;
    }

    /**
     * Reads the advertisement's manufacturer data: company id (2 bytes), the device-type byte
     * (bit 7 set: it only broadcasts; bits 5-6 its family; bits 0-4 its sub-type, which the
     * workers put back into the device_type they send), the protocol code (which worker serves
     * it) and the OTA kind (1 Nordic DFU, 2 rope OTA service, 3 base-station OTA, 0 none).
     */
    static void readAdvertisement(ICBleUScanDeviceModel model) {
        byte[] data = model.manfactureData;
        if (data == null || data.length < 5) {
            model.type = ICConstant.ICDeviceType.ICDeviceTypeUnknown;
            return;
        }
        int typeByte = data[2] & 0xFF;
        model.communication_type = (typeByte & 0x80) != 0
                ? ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast
                : ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect;
        model.deviceSubType = typeByte & 0x1F;
        model.subType = model.deviceSubType;
        model.type = deviceType(data[3] & 0xFF);
        model.otaType = data[4] & 0xFF;
    }

    private static int protocolOf(ICBleUScanDeviceModel model) {
        return model.manfactureData == null || model.manfactureData.length < 5 ? 0 : model.manfactureData[3] & 0xFF;
    }

    @Override
    public void onNotificationCallBack(ICBaseEvent event) {
        if (event instanceof ICBleUploadEvent) {
            onBleUpload((ICBleUploadEvent) event);
        } else if (event instanceof ICWUploadEvent) {
            onWorkerUpload((ICWUploadEvent) event);
        } else if (event instanceof ICGPublishEvent) {
            ICGPublishEvent global = (ICGPublishEvent) event;
            if (global.type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeClearCache) {
                scanCache.remove(key((String) ((Map) global.model).get("identifier")));
            }
        }
    }

    private void onBleUpload(ICBleUploadEvent event) {
        if (event.type == ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeScanDevice
                && SCAN_IDENTIFIER.equals(event.identifier)) {
            final ICBleUScanDeviceModel model = (ICBleUScanDeviceModel) event.model;
            readAdvertisement(model);
            scanCache.put(key(model.macAddr), model);
            runOnMainThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    delegate.onScanResult(model);
                }
            });
        } else if (event.type == ICBleUploadEvent.ICBleUploadEventType.ICBleUploadEventTypeStateChanged) {
            final ICConstant.ICBleState state = ((ICBleUStateModel) event.model).state;
            runOnMainThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    delegate.onBleState(state);
                }
            });
        }
    }

    private void onWorkerUpload(final ICWUploadEvent event) {
        final ICDevice device = event.device;
        final Object model = event.model;
        switch (event.type) {
            case ICWUploadEventTypeConnected:
            case ICWUploadEventTypeDisConnected: {
                final ICConstant.ICDeviceConnectState state = event.type == ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected
                        ? ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected
                        : ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
                runOnMainThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        delegate.onDeviceConnectionChanged(device, state);
                    }
                });
            }
            break;
            case ICWUploadEventTypeUploadDeviceInfo:
                runOnMainThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        delegate.onReceiveDeviceInfo(device, (ICDeviceInfo) model);
                    }
                });
                break;
            case ICWUploadEventTypeUploadData:
                onUploadData(device, model);
                break;
            case ICWUploadEventTypeUploadDataEx: {
                final ICWUUploadDataExModel ex = (ICWUUploadDataExModel) model;
                runOnMainThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        delegate.onReceiveMeasureStepData(device, ex.step, ex.model);
                    }
                });
            }
            break;
            case ICWUploadEventTypeReConnect: {
                // The worker has unsubscribed: a new one of its class takes over with its info.
                ICBaseWorker old = (ICBaseWorker) model;
                String mac = key(old.identifier);
                ICBaseWorker worker = old instanceof ICBaseOTAWorker ? createOTAWorker(old.scanInfo.otaType) : createWorker(protocolOf(old.scanInfo));
                workers.put(mac, worker);
                if (worker instanceof ICBaseOTAWorker) {
                    worker.initWithIdentifier(mac, device(mac), old.scanInfo, userInfo, userInfoList, otaInfo(old.otaFilePath));
                } else {
                    worker.initWithIdentifier(mac, device(mac), old.scanInfo, userInfo, userInfoList);
                }
            }
            break;
            case ICWUploadEventTypeWorkerOver: {
                final String mac = key(event.identifier);
                if (workers.get(mac) == model) {
                    workers.remove(mac);
                }
                final String filePath = pendingUpgrades.remove(mac);
                if (filePath != null) {
                    // Next task, so the disconnect still being delivered never reaches the new worker.
                    runOnWorkThread(new ICThreadManager.ICThreadTask() {
                        @Override
                        public void onRun() {
                            startUpgrade(mac, filePath);
                        }
                    });
                }
            }
            break;
            default:
                break;
        }
    }

    /** Weight, centre, unit (a {"type": 1} map) and upgrade progress (a {"type": 5} map). */
    private void onUploadData(final ICDevice device, final Object model) {
        if (model instanceof ICWeightData) {
            runOnMainThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    delegate.onReceiveWeightData(device, (ICWeightData) model);
                }
            });
        } else if (model instanceof ICWeightCenterData) {
            runOnMainThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    delegate.onReceiveWeightCenterData(device, (ICWeightCenterData) model);
                }
            });
        } else if (model instanceof Map && ((Map) model).get("type") instanceof Integer) {
            final Map map = (Map) model;
            int type = (Integer) map.get("type");
            if (type == 1) {
                final ICConstant.ICWeightUnit unit = ICConstant.ICWeightUnit.valueOf((Integer) map.get("unit"));
                runOnMainThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        delegate.onReceiveUnit(device, unit);
                    }
                });
            } else if (type == 5) {
                postUpgradePercent(device, (ICConstant.ICUpgradeStatus) map.get("status"), (Integer) map.get("percent"));
            }
        }
    }

    private void postUpgradePercent(final ICDevice device, final ICConstant.ICUpgradeStatus status, final int percent) {
        runOnMainThread(new ICThreadManager.ICThreadTask() {
            @Override
            public void onRun() {
                delegate.onReceiveUpgradePercent(device, status, percent);
            }
        });
    }

    private static ICDevice device(String mac) {
        ICDevice device = new ICDevice();
        device.macAddr = mac;
        return device;
    }

    /** Devices are keyed by their MAC in upper case, the form Android gives. */
    private static String key(String mac) {
        return mac == null ? "" : mac.toUpperCase();
    }

    private static void postBleEvent(final ICBlePublishEvent.ICBlePublishEventType type, final Object model) {
        runOnWorkThread(new ICThreadManager.ICThreadTask() {
            @Override
            public void onRun() {
                ICNotificationCenter.post(ICBlePublishEvent.create(type, SCAN_IDENTIFIER, model));
            }
        });
    }

    private static void runOnWorkThread(ICThreadManager.ICThreadTask task) {
        ICThreadManager.shared().runOnWorkThread(task);
    }

    private static void runOnMainThread(ICThreadManager.ICThreadTask task) {
        ICThreadManager.shared().runOnMainThread(task);
    }
}
