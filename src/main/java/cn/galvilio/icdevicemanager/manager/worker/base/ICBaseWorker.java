/*
 * Base adapter for one BLE device that sits between the notification center and the
 * device-specific logic of its subclasses. One of the initWithIdentifier overloads must run first:
 * it stores the device context, subscribes to BLE upload, setting and global events, may start an
 * RSSI polling timer, and ends by calling the initWorker hook. Incoming events are filtered by
 * identifier or MAC and routed to empty on... hooks that subclasses override. Outgoing calls such
 * as connect, writeData or readRSSI post BLE publish events tagged with the same identifier.
 * Connection state, _isBLEConnected and the timer are shared between the event handlers and those
 * commands.
 */
package cn.galvilio.icdevicemanager.manager.worker.base;

import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;
import cn.galvilio.icdevicemanager.notify.ICNotificationCenter;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.ICBleUploadEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePBaseModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePScanModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePSetNotifyModel;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUConnectModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUReadRSSIModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanServiceModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUSetNotifyModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUStateModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUWriteDataResultModel;
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingFeedbackEvent;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 称的模块适配基类
 */

public class ICBaseWorker implements ICNotificationCenter.ICNotificationCallBack {

    /**
     * Key that ties this worker to the BLE layer: incoming upload events are matched against it
     * case-insensitively, and every outgoing BLE or worker event carries it.
     */
    public String identifier;
    public ICDevice device;
    public ICUserInfo userInfo;
    public String otaFilePath;
    /**
     * Only the int-flag initWithIdentifier overload sets this, so the other overloads leave it at
     * 0. A value of 1 makes the worker ignore global user-info updates.
     */
    public int push_type;
    public List<ICUserInfo> userInfoList;
    public ICBleUScanDeviceModel scanInfo;
    public ICConstant.ICBleState bleState;
    public ICConstant.ICDeviceConnectState state;
    /**
     * Set to false by every init overload and to true only by stop(); this class never reads it.
     */
    public boolean bStop;
    private ICTimer _readRssiTimer;
    /**
     * When true, scan results are forwarded only if their MAC equals the device's MAC; when false,
     * every scan result for this identifier is forwarded. Each init overload resets it to true.
     */
    private boolean _bScanSelf;
    /**
     * True only while the last connect-changed event reported Connected without error; the RSSI
     * timer checks it before each poll.
     */
    private boolean _isBLEConnected = false;
    /**
     * The 5000 here is overwritten by the configured refresh speed during init.
     */
    private int _readRSSITime = 5000;

    /**
     * Refers to this object only after an init overload has run; until then it is null.
     */
    public ICBaseWorker self;


    /**
     * Caller must pass non-null device and userInfo, because the first line reads the MAC and
     * userInfo is cloned. The worker keeps its own clone rather than the caller's object.
     * initWorker runs last, so subclasses see all fields and subscriptions already set.
     */
    public void initWithIdentifier(String identifier, ICDevice device, ICBleUScanDeviceModel scanInfo, ICUserInfo userInfo, List<ICUserInfo> userInfoList) {
        ICLoggerHandler.logInfo(device.getMacAddr(),"create %s worker, userInfo:%s", this.getClass().getSimpleName(), userInfo);
        this.self = this;
        this._bScanSelf = true;
        this.identifier = identifier;
        this.device = device;
        this.userInfo = userInfo.clone();
        this.scanInfo = scanInfo;
        this.userInfoList = userInfoList;
        this.bStop = false;
        this.bleState = ICConstant.ICBleState.ICBleStatePoweredOn;
        ICNotificationCenter.subscribe(ICBleUploadEvent.class, this);
        ICNotificationCenter.subscribe(ICSettingPublishEvent.class, this);
        ICNotificationCenter.subscribe(ICGPublishEvent.class, this);

        // The timer is created only when the configured speed is at least 1000 and the scan says
        // the device uses connect-type communication. A speed of 500 starts no timer; 3000 starts
        // one that fires with a 3000 interval.
        this._readRSSITime = ICConfigManager.shared().rssiRefreshSpeed;
        if (this._readRSSITime >= 1000) {
            if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                this._readRssiTimer = ICTimer.create(this._readRSSITime, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        // The timer keeps running while disconnected but only requests RSSI when
                        // connected, so no read is posted for a dropped link.
                        if (_isBLEConnected) {
                            readRSSI();
                        }
                    }
                });
                this._readRssiTimer.start();
            }


        }
        initWorker();

    }


    /**
     * Same as the first overload, and also reads the OTA file path from info under
     * "ota_file_path". info must be non-null; a missing key leaves the path null, and a non-String
     * value throws ClassCastException.
     */
    public void initWithIdentifier(String identifier, ICDevice device, ICBleUScanDeviceModel scanInfo, ICUserInfo userInfo, List<ICUserInfo> userInfoList, Map<String, Object> info) {
        ICLoggerHandler.logInfo(device.getMacAddr(),"create %s worker, userInfo:%s", this.getClass().getSimpleName(), userInfo);
        this.self = this;
        this._bScanSelf = true;
        this.identifier = identifier;
        this.device = device;
        this.userInfo = userInfo.clone();
        this.scanInfo = scanInfo;
        this.userInfoList = userInfoList;

        this.otaFilePath = (String) info.get("ota_file_path");

        this.bStop = false;
        this.bleState = ICConstant.ICBleState.ICBleStatePoweredOn;
        ICNotificationCenter.subscribe(ICBleUploadEvent.class, this);
        ICNotificationCenter.subscribe(ICSettingPublishEvent.class, this);
        ICNotificationCenter.subscribe(ICGPublishEvent.class, this);

        this._readRSSITime = ICConfigManager.shared().rssiRefreshSpeed;
        if (this._readRSSITime >= 1000) {
            if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                this._readRssiTimer = ICTimer.create(this._readRSSITime, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        if (_isBLEConnected) {
                            readRSSI();
                        }
                    }
                });
                this._readRssiTimer.start();
            }
        }
        initWorker();
    }
    /**
     * Same as the first overload, and also stores flag as push_type, which controls whether global
     * user-info updates are applied.
     */
    public void initWithIdentifier(String identifier, ICDevice device, ICBleUScanDeviceModel scanInfo, ICUserInfo userInfo, List<ICUserInfo> userInfoList, int flag) {
        ICLoggerHandler.logInfo(device.getMacAddr(),"create %s worker, userInfo:%s", this.getClass().getSimpleName(), userInfo);
        this.self = this;
        this._bScanSelf = true;
        this.identifier = identifier;
        this.device = device;
        this.userInfo = userInfo.clone();
        this.scanInfo = scanInfo;
        this.userInfoList = userInfoList;
        this.push_type =flag;
        this.bStop = false;
        this.bleState = ICConstant.ICBleState.ICBleStatePoweredOn;
        ICNotificationCenter.subscribe(ICBleUploadEvent.class, this);
        ICNotificationCenter.subscribe(ICSettingPublishEvent.class, this);
        ICNotificationCenter.subscribe(ICGPublishEvent.class, this);

        this._readRSSITime = ICConfigManager.shared().rssiRefreshSpeed;
        if (this._readRSSITime >= 1000) {
            if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
                this._readRssiTimer = ICTimer.create(this._readRSSITime, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        if (_isBLEConnected) {
                            readRSSI();
                        }
                    }
                });
                this._readRssiTimer.start();
            }
        }
        initWorker();
    }

    /**
     * Unsubscribes from all events and stops the RSSI timer, so after this the worker receives no
     * callbacks and posts no further RSSI reads.
     */
    public void dealloc() {
        ICNotificationCenter.unsubscribe(this);
        if (this._readRssiTimer != null) {
            this._readRssiTimer.stop();
            this._readRssiTimer = null;
        }
    }

    /**
     * Hook called at the end of every init overload, after subscriptions and the timer are set up;
     * empty here.
     */
    public void initWorker() {

    }


    /**
     * Dispatches by event class to the three private handlers; any other event type is ignored.
     */
    @Override
    public void onNotificationCallBack(ICBaseEvent event) {
        if (event instanceof ICBleUploadEvent) {
            onHandleBleUploadEvent((ICBleUploadEvent) event);
        }
        else if (event instanceof ICSettingPublishEvent) {
            onHandleSettingEvent((ICSettingPublishEvent) event);
        }
        else if (event instanceof ICGPublishEvent) {
            onHandleGlobalEvent((ICGPublishEvent) event);
        }
    }

    /**
     * 写入结果回调，子类可实现
     */
    public void onWriteResult(String service, ICBleCharacteristicModel character, Exception error) {

    }

    /**
     * 数据回调，子类可实现
     */
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel character, Exception error) {

    }

    /**
     * 内部用的
     */
    private void onHandleBleUploadEvent(ICBleUploadEvent event) {
        // Events for this identifier go through the full switch. Events for other identifiers, or
        // with a null identifier, are handled only if they are BLE adapter state changes, which
        // apply to every worker. A state-change event carrying this identifier reaches the default
        // branch and is dropped.
        if (event.identifier != null && event.identifier.equalsIgnoreCase(identifier)) {
            switch (event.type) {
                case ICBleUploadEventTypeScanDevice: {
                    ICBleUScanDeviceModel scanModel = (ICBleUScanDeviceModel) event.model;
                    // Example: with _bScanSelf true, a result for a different MAC is dropped;
                    // after startScan(false), every result is passed to onScanDevice.
                    if (_bScanSelf) {
                        if (ICCommon.isEqualMac(device.getMacAddr(), scanModel.macAddr)) {
                            this.onScanDevice(scanModel);
                        }
                    } else {
                        this.onScanDevice(scanModel);
                    }
                }
                break;
                case ICBleUploadEventTypeRequestMTU:
                    // Unlike the cases below, the model is not null-checked, so an MTU event must
                    // carry a model.
                    onMtuChanged(((ICBleUScanCharacteristicModel) event.model).mtuSize, event.error);
                    break;
                case ICBleUploadEventTypeConnectChanged: {
                    ICBleUConnectModel model = (ICBleUConnectModel) event.model;
                    // Any error forces the Disconnected state, whatever state the model holds.
                    // Only an error-free Connected result enables RSSI polling.
                    if (event.error != null) {
                        this.state = ICConstant.ICDeviceConnectState.ICDeviceConnectStateDisconnected;
                    } else {
                        this.state = model.state;
                    }
                    if (this.state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                        this._isBLEConnected = true;
                    } else {
                        this._isBLEConnected = false;
                    }
                    this.onConnectState(this.state, event.error);
                }
                break;
                case ICBleUploadEventTypeDiscoverService: {
                    ICBleUScanServiceModel model = (ICBleUScanServiceModel) event.model;
                    // A null model is passed on as null services, so the hook still sees the
                    // error.
                    this.onDiscoverServices(model != null ? model.services : null, event.error);
                }
                break;
                case ICBleUploadEventTypeDiscoverCharacteristic: {
                    ICBleUScanCharacteristicModel model = (ICBleUScanCharacteristicModel) event.model;
                    // A null model becomes an empty service string and a null characteristic list.
                    this.onDiscoverCharacteristics(model != null ? model.service : "", model != null ? model.characteristics : null, event.error);
                }
                break;
                case ICBleUploadEventTypeSetNotify: {
                    ICBleUSetNotifyModel model = (ICBleUSetNotifyModel) event.model;
                    this.onUpdateNotificationState(model != null ? model.service : "", model != null ? model.characteristic : null, event.error);
                }
                break;
                case ICBleUploadEventTypeWriteData: {
                    ICBleUWriteDataResultModel model = (ICBleUWriteDataResultModel) event.model;
                    this.onWriteResult(model != null ? model.service : null, model != null ? model.characteristic : null, event.error);
                }
                break;
                case ICBleUploadEventTypeReadData: {
                    ICBleUReadDataModel model = (ICBleUReadDataModel) event.model;
                    this.onUploadData(model != null ? model.data : null, model != null ? model.service : null, model != null ? model.characteristic : null, event.error);
                }
                break;
                case ICBleUploadEventTypeReadRSSI: {
                    ICBleUReadRSSIModel model = (ICBleUReadRSSIModel) event.model;
                    if (model != null) {
                        this.postRSSI(model.rssi);
                    }
                    // The upper layer receives postRSSI only for a real reading. The hook always
                    // runs, with 255 as the value when the event has no model.
                    this.onUploadRSSI(model != null ? model.rssi : 255, event.error);
                }
                break;
                default: {
                    break;
                }
            }

        } else {
            switch (event.type) {
                case ICBleUploadEventTypeStateChanged: {
                    ICBleUStateModel model = (ICBleUStateModel) event.model;
                    // The model is not null-checked here. Any adapter state change clears
                    // _isBLEConnected, which pauses RSSI polling until the next Connected event.
                    this.bleState = model.state;
                    this._isBLEConnected = false;
                    this.onBleStateChange(model.state);
                }
                break;
            }
        }
    }

    /**
     * 扫描代理
     */
    public void onScanDevice(ICBleUScanDeviceModel model) {

    }

    /**
     * BLE状态变更
     */
    public void onBleStateChange(ICConstant.ICBleState state) {

    }

    /**
     * 连接状态变更
     */
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {

    }

    /**
     * MTU回调
     */
    public void onMtuChanged(Integer mtu, Exception error) {

    }

    /**
     * 发现Service回调
     */
    public void onDiscoverServices(List<String> services, Exception error) {

    }

    /**
     * 更新用户信息列表
     */
    public void onUpdateUserInfoList(List<ICUserInfo> userInfoList) {

    }

    /**
     * 获取到特征
     */
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {

    }

    /**
     * 通知状态更新回调
     */
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel character, Exception error) {

    }

    /**
     * Hook for the global memory-warning event; empty here.
     */
    public void onReceiveMemoryWarning() {

    }

    /**
     * Hook called after a global user-info update has replaced the worker's copy. It receives the
     * new copy and a clone of the previous one.
     */
    public void onUpdateUserInfo(ICUserInfo userInfo, ICUserInfo oldUserInfo) {

    }

    /**
     * 读取rssi回调
     */
    public void onUploadRSSI(Integer rssi, Exception error) {

    }
    /**************************************************************************
     * 以下为对外接口
     **************************************************************************/
    /**
     * 停止所有操作
     */
    public void stop() {
        // Unlike cancelConnect, this also marks the worker as stopped before stopping the timer
        // and requesting a disconnect.
        this.bStop = true;
        if (this._readRssiTimer != null) {
            this._readRssiTimer.stop();
            this._readRssiTimer = null;
        }
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeDisconnect, null);
    }

    /**
     * 扫描设备
     */
    public void startScan() {
        // Defaults to scanning only for this worker's own device MAC.
        this.startScan(true);
    }

    public void startScan(boolean bScanSelf) {
        // Must be set before posting, because scan results can arrive as soon as the scan starts.
        this._bScanSelf = bScanSelf;
        ICBlePScanModel model = new ICBlePScanModel();
        model.type = ICBlePScanModel.ICBlePScanType.ICBlePScanTypeScanDevice;
        // Starts the scan with an empty service list, while stopScan passes the configured service
        // list.
        model.addServices(new ArrayList<String>());
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeStartScan, model);
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        ICBlePScanModel model = new ICBlePScanModel();
        model.type = ICBlePScanModel.ICBlePScanType.ICBlePScanTypeScanDevice;
        model.addServices(ICConfigManager.shared().getServices());
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeStopScan, model);
    }

    /**
     * 设置MTU
     */
    public void requestMtu(int mtuSize) {
        // An Integer model does not match the ICBlePBaseModel overload, so this call resolves to
        // the private Object overload.
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeRequestMTU, Integer.valueOf(mtuSize));
    }

    /**
     * 连接
     */
    public void connect() {
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeConnect, null);
    }

    /**
     * 取消连接
     */
    public void cancelConnect() {
        // Stops RSSI polling and requests a disconnect, but leaves bStop unchanged. The timer is
        // not recreated by a later connect; only an init overload creates it.
        if (this._readRssiTimer != null) {
            this._readRssiTimer.stop();
            this._readRssiTimer = null;
        }
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeDisconnect, null);
    }

    /**
     * 获取Service
     */
    public void discoverServices() {
        // Posts an empty scan model, so service discovery carries no filter.
        ICBlePScanModel model = new ICBlePScanModel();
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeDiscoverService, model);
    }

    /**
     * 获取特征
     */
    public void discoverCharacteristics(String service) {
        ICBlePScanModel model = new ICBlePScanModel();
        // Passes an empty characteristic list for the given service.
        model.setService(service, new ArrayList<String>());
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeDiscoverCharacteristic, model);
    }

    /**
     * 配置通知
     */
    public void setNotify(boolean enable, String service, String characteristic) {
        ICBlePSetNotifyModel model = new ICBlePSetNotifyModel();
        model.service = service;
        model.characteristic = characteristic;
        model.enable = enable;
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeSetNotify, model);
    }

    /**
     * 写数据
     */
    public void writeData(byte[] data, String service, String characteristic, ICBlePWriteDataModel.ICBlePWriteDataType type) {
        // Logs the payload as hex before the write is posted. The result comes back later through
        // onWriteResult.
        ICLoggerHandler.logInfo(device.getMacAddr(), "write data:%s, type=%s", ICCommon.byte2hex(data), type);
        ICBlePWriteDataModel model = new ICBlePWriteDataModel();
        model.service = service;
        model.characteristic = characteristic;
        model.data = data;
        model.type = type;
        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeWriteValue, model);

    }

    /**
     * 读数据
     */
    public void readData(String service, String characteristic) {
        // The value comes back asynchronously as a ReadData upload event, which is routed to
        // onUploadData.
        ICBlePReadDataModel model = new ICBlePReadDataModel();
        model.service = service;
        model.characteristic = characteristic;
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeReadValue, model);
    }

    /**
     * 读rssi
     */
    public void readRSSI() {
        // A null model makes Java pick the more specific ICBlePBaseModel overload of postBleEvent.
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeReadRSSI, null);
    }

    public void postRSSI(int rssi) {
        // The int is autoboxed to an Integer model and sent upward as a worker event, not as a BLE
        // command.
        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadRSSI, rssi);
    }

    /**
     * 发广播
     */
    public void postAdv(byte[] data) {
        // A byte[] payload resolves to the private Object overload of postBleEvent.
        this.postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypePostAdv, data);
    }

    /*
     * 向上层发消息
     */
    public void postWorkerEvent(ICWUploadEvent.ICWUploadEventType type, Object model) {
        // Worker events always carry this worker's device and identifier, with a null error.
        ICWUploadEvent event = ICWUploadEvent.create(type, device, identifier, model, null);
        ICNotificationCenter.post(event);
    }

    /*
     * send BLE event
     */
    public void postBleEvent(ICBlePublishEvent.ICBlePublishEventType type, ICBlePBaseModel model) {
        // Wraps the command with this worker's identifier so the BLE layer can tell which
        // connection it targets.
        ICNotificationCenter.post(ICBlePublishEvent.create(type, identifier, model));
    }

    /*
     * send setting feedback
     */
    public void postFeedBackSettingEvent(Integer eventId, ICConstant.ICSettingCallBackCode code) {
        // The feedback is keyed by the original setting eventId so the requester can match the
        // reply to its request.
        ICSettingFeedbackEvent event = new ICSettingFeedbackEvent();
        event.feedbackEventId = eventId;
        event.code = code;
        event.device = device;
        ICNotificationCenter.post(event);
    }

    /**
     * Overload for non-model payloads such as the Integer MTU and raw advertisement bytes.
     */
    private void postBleEvent(ICBlePublishEvent.ICBlePublishEventType type, Object model) {
        ICNotificationCenter.post(ICBlePublishEvent.create(type, identifier, model));
    }

    public void postWorkerOver() {
        // dealloc runs first, so no callbacks or RSSI reads occur after the upper layer learns the
        // worker is over. The worker passes itself as the model.
        this.dealloc();
        ICLoggerHandler.logInfo(device.getMacAddr(),"worker over");
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeWorkerOver, this);
    }

    public void postReConnect() {
        // Unsubscribes but, unlike postWorkerOver, does not stop the RSSI timer. It then hands
        // itself to the upper layer with a ReConnect event.
        ICNotificationCenter.unsubscribe(this);
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeReConnect, this);
    }

    /*
     * global event
     */
    private void onHandleGlobalEvent(ICGPublishEvent event) {
        if (event.type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeMemoryWaring) {
            onReceiveMemoryWarning();
        } else if (event.type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeUpdateUserInfo) {
            // Workers initialised with flag 1 keep the user info they were created with.
            if (self.push_type == 1){
                return;
            }
            ICUserInfo userInfo = (ICUserInfo) event.model;
            // The old info is cloned before being replaced, so onUpdateUserInfo can compare the
            // previous and new values.
            ICUserInfo oldUserInfo = this.userInfo.clone();
            this.userInfo = userInfo.clone();
            ICLoggerHandler.logInfo(device.getMacAddr(),"update user info:%s", userInfo);
            onUpdateUserInfo(this.userInfo, oldUserInfo);
        } else if (event.type == ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeUpdateUserInfoList) {
            // The event's list reference is stored directly, without a copy, and then passed to
            // the hook.
            List<ICUserInfo> userInfoList = (List<ICUserInfo>) event.model;
            self.userInfoList = userInfoList;
            onUpdateUserInfoList(userInfoList);
        }
    }

    /**
     * setting event
     */
    private void onHandleSettingEvent(ICSettingPublishEvent event) {
        // Only settings addressed to this device's MAC are handled; the event must carry a
        // non-null device.
        if (ICCommon.isEqualMac(device.getMacAddr(), event.device.getMacAddr())) {
            this.onSettingCmdEvent(event.eventId, event.type, event.model);
        }

    }

    /**
     * Default reply for any setting command: tells the requester the function is not supported.
     * Subclasses override this to support commands.
     */
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object model) {

        self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);

    }

    /**
     * Groups one pending write: target service and characteristic, the setting eventId to answer,
     * the payload split into byte chunks, and a tag. Being a non-static inner class, each instance
     * belongs to a worker.
     */
    public class ICBleWriteDataObject {
        public String service;
        public String character;
        public Integer eventId;
        public List<byte[]> datas;
        public Integer tag;
    }
}
