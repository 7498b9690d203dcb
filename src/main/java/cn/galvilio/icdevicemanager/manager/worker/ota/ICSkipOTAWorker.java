/*
 * Runs a firmware upgrade for a BLE device over one service. initWorker decodes the upgrade file,
 * totals its group counts for progress and connects. Service and characteristic discovery then
 * leads to enabling notifications, and the first command is sent. Each notification is decoded in
 * handlePacketData, whose response type picks the next command: part info, group data or reboot.
 * Commands go through a with-response queue on one characteristic and group data through a
 * no-response queue on another, both advanced from onWriteResult; a disconnect after success ends
 * the worker, and any other disconnect asks for a reconnect.
 */
package cn.galvilio.icdevicemanager.manager.worker.ota;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseOTAWorker;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICSkipOTAWorker extends ICBaseOTAWorker {
    /**
     * Commands are written to the FF02 characteristic and group data to FF04, both under this
     * service; device responses arrive as notifications on FF03.
     */
    private static final String SERVICE_UUID = "5833FF01-9B8B-5191-6142-22A4536EF123";
    private static final String CHARACTERISTICS_WRITE_UUID = "5833FF02-9B8B-5191-6142-22A4536EF123";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "5833FF03-9B8B-5191-6142-22A4536EF123";
    private static final String CHARACTERISTICS_WRITE_NORESP_UUID = "5833FF04-9B8B-5191-6142-22A4536EF123";

    /**
     * initWorker sets this to true, and while it is true an item queued during a write in flight
     * just waits for writeNext instead of being written immediately.
     */
    boolean _isWriteWithResp;
    /**
     * Pending items for the no-response characteristic: the head item is the one being sent,
     * _writeNoRespIndex is the chunk within it, and _isNoRespWriting is true while a chunk awaits
     * its write result.
     */
    private ArrayList<ICBleWriteDataObject> _writeNoRespDatas;
    private int _writeNoRespIndex;
    private boolean _isNoRespWriting;


    /**
     * Same queue scheme as the no-response fields, for commands written with response; the head
     * item is in flight and _writeIndex points at its current chunk.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private int _writeIndex;
    private boolean _isWriting;

    /**
     * Set when the device reports completion (0x83); from then on a write result disconnects, and
     * the disconnect ends the worker instead of reconnecting.
     */
    boolean _is_ota_success;

    /**
     * First map decoded from the upgrade file; it carries an int "code" and a "partitions" list
     * whose maps each hold a "group_count".
     */
    HashMap<String, Object> _ota_file_info;

    /**
     * True when the advertised name already contains "PPlusOTA"; the device is then treated as
     * being in OTA mode and the enter-OTA command is skipped.
     */
    boolean _is_in_ota;
    /**
     * Position in the file sent with part and group requests; _group_index restarts at 0 for each
     * new part and is incremented after each group is queued.
     */
    int _part_index;
    int _group_index;
    /**
     * Response type of the previous notification item, used when a response matches none of the
     * known types.
     */
    int _last_cmd;

    /**
     * _totalGroupBlockCount is the sum of group_count over all partitions, _curGroupBlockIndex
     * counts groups queued so far, and _percent is the last progress value posted.
     */
    int _totalGroupBlockCount;
    int _curGroupBlockIndex;
    int _percent;

    private ICBleProtocol _protocolHandler;

    /**
     * One-shot timer armed on a 0x84 response; it cancels the connection after 1000 ms unless a
     * no-response write result stops it first.
     */
    private ICTimer _delayTimer;

    @Override
    public void initWorker() {
        _isWriteWithResp = true;
        _writeNoRespDatas = new ArrayList();
        _writeNoRespIndex = 0;
        _is_ota_success = false;
        _writeDatas = new ArrayList();
        _writeIndex = 0;
        _writeNoRespIndex = 0;
        _isNoRespWriting = false;
        _last_cmd = 0;
        _isWriting = false;
        // Read from the scan info before any connection, so the first command choice is fixed at
        // init.
        _is_in_ota = self.scanInfo.broadcastName.contains("PPlusOTA");
        _part_index = 0;
        _group_index = 0;
        _percent = 0;

        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeOTA);
        _totalGroupBlockCount = 0;
        _curGroupBlockIndex = 0;

        /** 初始化升级文件 */
        HashMap<String, Object> params = new HashMap<>();
        params.put("filepath", self.otaFilePath);
        // Decoding in mode 1 with a "filepath" parameter loads the upgrade file; the first
        // returned map describes the file.
        List<Map<String, Object>> datas = _protocolHandler.decodeData(new byte[1], 1, params);
        if (datas != null && datas.size() > 0) {
            _ota_file_info = (HashMap<String, Object>) datas.get(0);
            int code = (int) _ota_file_info.get("code");
            ICLoggerHandler.logInfo(self.device.macAddr, "load file: " + code);
            // A nonzero code reports an invalid file on the worker thread and returns before
            // connect(), so no BLE traffic happens.
            if (code != 0) {
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                        postWorkerOver();
                    }
                });

                return;
            }

            List<Map<String, Object>> part_list = (List<Map<String, Object>>) _ota_file_info.get("partitions");
            // Example: partitions with group counts 3 and 5 give a total of 8, the denominator for
            // progress percentages.
            for (Map<String, Object> item : part_list) {
                int group_count = (int) item.get("group_count");
                _totalGroupBlockCount += group_count;
            }

            // Connecting only after the file checks out and the total is known means every later
            // step can rely on _ota_file_info.
            connect();

        } else {
            // fail
            ICLoggerHandler.logInfo(self.device.macAddr, "load file fail, " + self.otaFilePath);
            ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                    postWorkerOver();
                }
            });
        }
    }

    @Override
    public void dealloc() {
        // Stopping the timer before teardown keeps its callback from calling cancelConnect on a
        // released worker.
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }

        super.dealloc();
    }

    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject item = new ICBleWriteDataObject();
        item.eventId = 0;
        item.datas = datas;

        addWriteDatas(item);
    }

    // 内部调用, 加入步骤
    private void addWriteDatas(ICBleWriteDataObject writeData) {
        // Null or chunkless items are dropped with a warning, so a queued item always has at least
        // one chunk to index.
        if (writeData == null || writeData.datas.size() == 0) {
            ICLoggerHandler.logWarn(this.device.macAddr, "write data is empty");
            return;
        }

        int start_index = _writeDatas.size();
        _writeDatas.add(writeData);

        // A write starts only when nothing is in flight and the queue was empty; otherwise the
        // item waits until writeNext reaches it.
        if (!_isWriting && start_index == 0) {
            _writeIndex = 0;
            List<byte[]> datas = _writeDatas.get(0).datas;
            _isWriting = true;
            this.writeData(datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        } else {
            if (!this._isWriteWithResp) {
                this.writeData(_writeDatas.get(0).datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
                _writeDatas.remove(0);
            }
        }
    }

    // 内部调用, 加入步骤
    private void addWriteNoRespDatas(ICBleWriteDataObject writeData) {
        if (writeData == null || writeData.datas.size() == 0) {
            ICLoggerHandler.logWarn(this.device.macAddr, "write data is empty");
            return;
        }

        int start_index = _writeNoRespDatas.size();
        _writeNoRespDatas.add(writeData);

        // This is the same start rule as the with-response queue, but on the no-response
        // characteristic. An item queued while another is in flight waits for writeNoRespNext.
        if (!_isNoRespWriting && start_index == 0) {
            _writeNoRespIndex = 0;
            List<byte[]> datas = _writeNoRespDatas.get(0).datas;
            _isNoRespWriting = true;
            this.writeData(datas.get(_writeNoRespIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_NORESP_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse, 1);
        }
    }

    // noresponse write next
    private void writeNoRespNext() {
        // Called from onWriteResult for the no-response characteristic. An empty queue just resets
        // the index and clears the writing flag.
        int length = _writeNoRespDatas.size();
        if (length == 0) {
            _writeNoRespIndex = 0;
            _isNoRespWriting = false;
            return;
        }

        _writeNoRespIndex += 1;
        _isNoRespWriting = false;

        List<byte[]> nextWrites = _writeNoRespDatas.get(0).datas;

        // Example: a head item with 3 chunks and index 2 steps to 3, which is at least 3, so the
        // item is removed and the next item's chunk 0 is sent, if any.
        if (_writeNoRespIndex >= nextWrites.size()) {
            _writeNoRespIndex = 0;
            _writeNoRespDatas.remove(0);
            nextWrites = _writeNoRespDatas.size() != 0 ? _writeNoRespDatas.get(0).datas : null;
        }

        if (nextWrites != null) {
            _isNoRespWriting = true;
            this.writeData(nextWrites.get(_writeNoRespIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_NORESP_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse, 5);
        }
    }

    // write next
    private void writeNext() {
        // Called from onWriteResult for with-response writes; it moves to the next chunk of the
        // head item or on to the next item, mirroring writeNoRespNext.
        int length = _writeDatas.size();
        if (length == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }

        _writeIndex += 1;
        _isWriting = false;

        List<byte[]> nextWrites = _writeDatas.get(0).datas;

        if (_writeIndex >= nextWrites.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            nextWrites = _writeDatas.size() != 0 ? _writeDatas.get(0).datas : null;
        }

        if (nextWrites != null) {
            _isWriting = true;
            this.writeData(nextWrites.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Posts a type-5 upload event carrying the status and a percent: progress for upgrading, 100
     * for success and 0 for any other status.
     */
    void postUpgradePercent(ICConstant.ICUpgradeStatus status) {
        int percent = 0;
        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading) {
            // Example: 10 of 40 groups gives (int)(0.25 * 100) = 25. Fractions are truncated, so 1
            // of 200 gives 0, which equals the starting _percent and is not posted.
            percent = (int) (1.0 * _curGroupBlockIndex / (1.0 * _totalGroupBlockCount) * 100.0);
            // Upgrading events are posted only when the truncated percent rises, which limits the
            // event rate to one per percentage point.
            if (_percent >= percent) {
                return;
            }
            _percent = percent;
        } else if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            percent = 100;
        }

        HashMap<String, Object> params = new HashMap<>();
        params.put("type", 5);
        params.put("status", status);
        params.put("percent", percent);

        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, params);

        // A successful upgrade also publishes a global clear-cache event for this worker's
        // identifier.
        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            HashMap<String, Object> clearCacheParams = new HashMap<>();
            clearCacheParams.put("identifier", identifier);
            postGlobalEvent(ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeClearCache, clearCacheParams);
        }

    }

    private void handlePacketData(byte[] data, String characteristic) {
        // Decoding in mode 0 returns one map per response, each with an int "resp_type" that
        // selects the next step.
        List<Map<String, Object>> items = _protocolHandler.decodeData(data, 0);

        ICLoggerHandler.logInfo(self.device.macAddr, "decode data: " + ICCommon.convertArrayToString(items));

        for (Map<String, Object> item : items) {
            int resp_type = (int) item.get("resp_type");
            // The previous type is captured before _last_cmd is overwritten, so the fallback below
            // compares against the prior response, not the current one.
            int last_cmd = _last_cmd;
            _last_cmd = resp_type;

            if (resp_type == 0x81) {
                // enter ota
                _group_index = 0;
                sendPartInfoData();
            } else if (resp_type == 0x84) {
                // 升级, 先发后等
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                // The timer is armed before the group data is queued; the write result of that
                // data on the no-response characteristic stops it.
                _delayTimer = ICTimer.create(1000, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        if (_delayTimer != null) {
                            _delayTimer.stop();
                            _delayTimer = null;
                        }
                        cancelConnect();
                    }
                });
                _delayTimer.start();

                // sendGroupInfoData reads _group_index before the increment, so the first group of
                // a part goes out as block 0.
                sendGroupInfoData();
                _group_index++;
                _curGroupBlockIndex += 1;
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
            } else if (resp_type == 0x87) {
                // 升级
                sendGroupInfoData();
                _group_index++;
                _curGroupBlockIndex += 1;
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
            } else if (resp_type == 0x85) {
                // next part
                _group_index = 0;
                _part_index++;
                sendPartInfoData();
            } else if (resp_type == 0x83) {
                // 完成
                _is_ota_success = true;
                sendRebootData();
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess);
            } else {
                // 无法定位, 看上条
                if (last_cmd == 0x81) {
                    // enter ota
                    _group_index = 0;
                    sendPartInfoData();
                } else if (last_cmd == 0x84) {
                    // 升级, 先发后等
                    sendGroupInfoData();
                    _group_index++;
                    _curGroupBlockIndex += 1;
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
                } else if (last_cmd == 0x87) {
                    // 升级
                    sendGroupInfoData();
                    _group_index++;
                    _curGroupBlockIndex += 1;
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
                } else if (last_cmd == 0x85) {
                    // next part
                    _group_index = 0;
                    _part_index++;
                    sendPartInfoData();
                } else if (last_cmd == 0x83) {
                    // 完成
                    _is_ota_success = true;
                    sendRebootData();
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess);
                } else {
                    ICLoggerHandler.logInfo(this.device.macAddr, "unknown resp type, disconnect, retry ota");
                    cancelConnect();
                }
            }
        }
    }

    /**
     * 发送进入OTA模式
     */
    void sendEnterOTA() {
        HashMap<String, Object> params = new HashMap<>();
        // Encoding in mode 5 with no parameters builds the enter-OTA command, which goes through
        // the with-response queue.
        List<byte[]> datas = _protocolHandler.encodeData(params, 5);

        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * 发送获取Part Info数据
     */
    void sendPartCountInfoData() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("filepath", self.otaFilePath);
        // Encoding in mode 1 builds the part-count request from the file path. It is sent first
        // when the device already advertises OTA mode.
        List<byte[]> datas = _protocolHandler.encodeData(params, 1);

        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * 发送获取Part Info数据
     */
    void sendPartInfoData() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("filepath", self.otaFilePath);
        params.put("part_index", _part_index);
        // Encoding in mode 2 builds the request for the part at _part_index.
        List<byte[]> datas = _protocolHandler.encodeData(params, 2);

        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * 发送获取Group Info数据
     */
    void sendGroupInfoData() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("filepath", self.otaFilePath);
        params.put("part_index", _part_index);
        params.put("block_index", _group_index);
        // Group data is encoded in mode 3 and, unlike the other commands, goes through the
        // no-response queue on the FF04 characteristic.
        List<byte[]> datas = _protocolHandler.encodeData(params, 3);

        if (datas != null && datas.size() > 0) {
            ICBleWriteDataObject item = new ICBleWriteDataObject();
            item.eventId = 0;
            item.datas = datas;
            addWriteNoRespDatas(item);
        }
    }

    /**
     * 重启设备
     */
    void sendRebootData() {
        HashMap<String, Object> params = new HashMap<>();
        // Encoding in mode 6 builds the reboot command; its write result arrives after
        // _is_ota_success is set, so it triggers the final disconnect.
        List<byte[]> datas = _protocolHandler.encodeData(params, 6);

        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any adapter state change ends the worker, whatever state the upgrade is in.
        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {
        // A connect starts service discovery. Any other state ends the worker after a successful
        // upgrade, and otherwise requests a reconnect so the upgrade can be retried.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else if (_is_ota_success) {
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        } else {
            postReConnect();
        }
    }


    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        // Only the upgrade service's characteristics are requested; the other discovered services
        // are ignored.
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {

            for (ICBleCharacteristicModel item : characteristics) {
                if (item.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                    int property = item.property;
                    int w_no_resp = ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue();
                    if ((property & w_no_resp) == 1) {
                        break;
                    }
                }
            }

            // Enabling FF03 notifications leads to onUpdateNotificationState, which sends the
            // first command.
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception error) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            try {
                // Sleeping blocks the callback thread for one second before the first command is
                // sent.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // The enter-OTA command is sent only when the device is not already in OTA mode;
            // otherwise the flow starts with the part-count request.
            if (!_is_in_ota) {
                sendEnterOTA();
            } else {
                sendPartCountInfoData();
            }
        }
    }

    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception error) {
        // Only notifications from the upgrade service reach the response handler.
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            handlePacketData(data, characteristic.characteristic);
        }
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo cur_user_info, ICUserInfo old_user_info) {
        super.onUpdateUserInfo(cur_user_info, old_user_info);
    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode code, Object model) {
        // 未实现的功能
        self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception error) {
        // Any failed write drops the connection, which leads to a reconnect unless the upgrade has
        // already succeeded.
        if (error != null) {
            cancelConnect();
            return;
        }

        // A result on the no-response characteristic means the group data went out, so the 0x84
        // guard timer is cleared before the next chunk.
        if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_NORESP_UUID)) {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }

            this.writeNoRespNext();
            return;
        }

        // After completion, the next with-response write result, normally the reboot command's,
        // closes the connection instead of writing more.
        if (_is_ota_success) {
            cancelConnect();
            return;
        }

        this.writeNext();
    }

    @Override
    public void stop() {
        // Broadcast-type devices have no connection to close, so scanning stops and the worker
        // ends at once; connected devices turn off notifications before the base stop.
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
        } else {
            if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            }
            super.stop();
        }
    }
}
