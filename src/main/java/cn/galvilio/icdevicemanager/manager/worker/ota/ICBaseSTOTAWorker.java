/*
 * Runs a firmware update over BLE against a device that exposes one fixed service, with a write
 * characteristic and a notify characteristic. initWorker asks the protocol handler to load the
 * file at otaFilePath, and it connects only if the handler reports code 0 along with a file size.
 * The connection then proceeds one callback at a time: MTU request, service discovery,
 * characteristic discovery and enabling notifications. Once notifications are on, a watchdog timer
 * starts and the first request is written. Each notification reply goes to handlePacketData, which
 * walks through the base-address query, page erases, chunked data writes and the final command,
 * sending the next request each time. Progress and the outcome go out as worker upload events.
 */
package cn.galvilio.icdevicemanager.manager.worker.ota;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseOTAWorker;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICBaseSTOTAWorker extends ICBaseOTAWorker {
    /**
     * Requests are written to the FF01 characteristic and replies arrive on FF02; the service UUID
     * is matched case-insensitively in discovery and in every callback.
     */
    private static final String SERVICE_UUID = "02F00000-0000-0000-0000-00000000FE00";
    private static final String CHARACTERISTICS_WRITE_UUID = "02F00000-0000-0000-0000-00000000FF01";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "02F00000-0000-0000-0000-00000000FF02";

    /**
     * These codes are compared with the second byte of each reply; handlePacketData acts only on
     * 0x00, 0x01, 0x03, 0x05 and 0x09, and logs any other code as unknown.
     */
    private static final int OTA_CMD_NVDS_TYPE=0x00;
    private static final int OTA_CMD_GET_STR_BASE=0x01;
    private static final int OTA_CMD_PAGE_ERASE=0x03;
    private static final int OTA_CMD_CHIP_ERASE=0x04;
    private static final int OTA_CMD_WRITE_DATA=0x05;
    private static final int OTA_CMD_READ_DATA=0x06;
    private static final int OTA_CMD_WRITE_MEM=0x07;
    private static final int OTA_CMD_READ_MEM=0x08;
    private static final int OTA_CMD_REBOOT=0x09;
    private static final int OTA_CMD_NULL=0x0A;

    private ICBleProtocol _protocolHandler;

    boolean _writing = false;
    /**
     * Bytes per data chunk. onMtuChanged replaces the default with the MTU minus 12, so a granted
     * MTU of 512 gives the same 500.
     */
    int _otaPacketSize;
    /**
     * Offset within the file of the next chunk. It grows by a full packet even for a short last
     * chunk, so it can pass _file_size, which is why the end test uses >=.
     */
    int _otaSentSize;
    /**
     * The erase page cursor and the number of 4 KB pages to erase, both set when the base address
     * reply arrives.
     */
    int _erase_index;
    int _erase_count;
    /**
     * Flash start address reported by the device, and the origin for both the erase and the write
     * addresses.
     */
    int _baseAddr;
    int _file_size = 0;
    int _already_sent_size;
    String _bin_path;
    /**
     * Time of the last reply from the service, read by the watchdog to detect a stalled transfer.
     */
    long _lastUploadTime;
    ICTimer _checkUploadTimer;
    boolean _is_re_upgrade;
    /**
     * Set by either reply to the final command, so the next disconnect ends the worker instead of
     * reconnecting.
     */
    boolean _is_ota_success;
    /**
     * Highest percentage posted so far, which keeps progress events strictly increasing.
     */
    int _percent;

    @Override
    public void initWorker() {
        _otaPacketSize = 500;
        _otaSentSize = 0;
        _erase_index = 0;
        _erase_count = 0;
        _lastUploadTime = 0;
        _checkUploadTimer = null;
        _is_re_upgrade = false;
        _is_ota_success = false;
        _percent = 0;
        _file_size = 0;
        _already_sent_size = 0;

        _bin_path = self.otaFilePath;
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBaseSTOTA);
        HashMap<String,Object> body = new HashMap<>();
        body.put("filepath",_bin_path);

        // decodeData is called with a one-byte array and the file path. The first result map
        // supplies "code" (0 means loaded) and "file_size", and together they decide whether to
        // connect.
        List<Map<String,Object>> results = _protocolHandler.decodeData(new byte[1], 1, body);
        if (results != null && results.size() > 0) {
            HashMap<String,Object> result = (HashMap<String,Object>)results.get(0);
            int code = (int)result.get("code");
            ICLoggerHandler.logInfo(self.device.macAddr,"load file: " + code);
            if (code != 0) {
                // The failure is posted on the work thread as FailFileInvalid followed by worker
                // over, and the return skips connect().
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid );
                        postWorkerOver();
                    }
                });
                return;
            }
            _file_size = (int)result.get("file_size");
            connect();
        } else {
            ICLoggerHandler.logInfo(self.device.macAddr,"load file fail, " + self.otaFilePath);
            ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid );
                    postWorkerOver();
                }
            });

        }
    }

    /**
     * Stops the watchdog before teardown so its callback cannot call reUpgrade on a released
     * worker, then asks the protocol handler to release the file.
     */
    @Override
    public void dealloc() {
        super.dealloc();

        if (_checkUploadTimer != null) {
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }

        releaseResource();
    }

    void postUpgradePercent(ICConstant.ICUpgradeStatus status) {
        int percent = 0;

        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading) {
            // Example: 250000 of 1000000 bytes sent gives 25. The event is posted only when this
            // is above _percent. Success always reports 100, and every other status reports 0.
            percent = (int)(_already_sent_size / (_file_size * 1.0) * 100 );
            if (percent <= _percent) {
                return;
            }

            _percent = percent;

        } else if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            percent = 100;
        }
        HashMap<String,Object> body = new HashMap<String,Object>();
        body.put("type",5);
        body.put("status",status);
        body.put("percent",percent);

        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,body);
        // A success also asks, through a global event carrying this worker's identifier, for the
        // cache to be cleared.
        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            HashMap<String,Object> clearCacheBody = new HashMap<String,Object>();

            clearCacheBody.put("identifier",identifier);
            postGlobalEvent(ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeClearCache,clearCacheBody);
        }
    }

    /**
     * Stops the watchdog and drops the link. Because _is_ota_success is still false,
     * onConnectState then calls postReConnect and the whole connection chain runs again.
     */
    private void reUpgrade() {
        if (_checkUploadTimer != null) {
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }
        cancelConnect();
    }

    /**
     * Encodes request type 2 with the file path. It is sent once the acknowledged offset reaches
     * the file size.
     */
    private void send_root() {
        HashMap<String,Object> body = new HashMap<>();
        body.put("filepath",_bin_path);
        write(_protocolHandler.encodeData(body, 2).get(0));
    }

    private void send_firmware_next() {
        // Example: base 0x10000, 1000 bytes sent, a 1200-byte file and 500-byte packets give
        // address 0x103E8 and a 200-byte chunk.
        int addr = _baseAddr + _otaSentSize;
        int remaining = _file_size - _otaSentSize;
        int packetSize = 0;
        if (remaining >= _otaPacketSize) {
            packetSize = _otaPacketSize;
        } else {
            packetSize = remaining;
        }

        HashMap<String,Object> body = new HashMap<>();
        body.put("filepath",_bin_path);
        body.put("addr",addr);
        body.put("sentSize",_otaSentSize);
        body.put("size",packetSize);
        write(_protocolHandler.encodeData(body, 4).get(0));
    }

    private void page_erase_next() {
        // Pages are 0x1000 bytes apart, so index 2 erases at base plus 0x2000.
        int addr = _baseAddr + _erase_index * 0x1000;
        HashMap<String,Object> body = new HashMap<>();
        body.put("filepath",_bin_path);
        body.put("addr",addr);
        write(_protocolHandler.encodeData(body, 3).get(0));
    }

    /**
     * Encodes type 255 with the file path and discards the result; dealloc calls it after the
     * timer stops.
     */
    public void releaseResource() {
        HashMap<String,Object> body = new HashMap<String,Object>();
        body.put("filepath",_bin_path);
        _protocolHandler.encodeData(body,255);
    }

    public void handlePacketData(byte[] data, String characteristic) {
        // Each reply starts with a status byte and then a command byte; fields read later are
        // little-endian.
        ICStreamBuffer buffer = ICStreamBuffer.createWithData(data);
        buffer.SetLittleEndian(true);
        int status = buffer.ReadByte();
        int command = buffer.ReadByte();
        if (command == OTA_CMD_NVDS_TYPE) {
            // A reply to command 0x00 is answered with request type 5 and an empty body.
            write(_protocolHandler.encodeData(new HashMap<String, Object>(), 5).get(0));

        } else if (command == OTA_CMD_GET_STR_BASE) {
            if (status == 1) {
                ICLoggerHandler.logWarn(self.device.macAddr, "获取地址错误");
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail );
            } else {
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading );
                // Two bytes are skipped, then the 4-byte base address is read.
                buffer.ReadShort();
                _baseAddr = buffer.ReadInt();
                int sz = _file_size;
                // Rounds up to whole pages: 5000 bytes becomes 9096, and 9096 / 4096 gives 2
                // pages, while 8192 stays at exactly 2.
                if (sz % 0x1000 != 0) {
                    sz += 0x1000;
                }
                _erase_count = sz / 0x1000;
                _erase_index = 0;
                page_erase_next();
            }

        } else if (command == OTA_CMD_PAGE_ERASE) {
            // Status 1 repeats the same page, because _erase_index advances only on other
            // statuses.
            if (status == 1) {
                page_erase_next();
            } else {
                _erase_index++;
                if (_erase_index >= _erase_count) {
                    // After the last page is erased, the data transfer starts at the current
                    // _otaSentSize.
                    send_firmware_next();
                } else {
                    page_erase_next();
                }
            }

        } else if (command == OTA_CMD_WRITE_DATA) {
            // Progress is posted before the status is checked, so it reflects bytes acknowledged
            // by earlier replies.
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
            if (status == 1) {
                ICLoggerHandler.logWarn(self.device.macAddr, "resend file data");
                send_firmware_next();
            } else {
                // Example: at 1000 of 1200 bytes with 500-byte packets, the offset becomes 1500,
                // which passes the file size, so the final request is sent.
                _otaSentSize += _otaPacketSize;
                _already_sent_size = _otaSentSize;
                if (_otaSentSize >= _file_size) {
                    ICLoggerHandler.logInfo(self.device.macAddr, "send file finish");
                    send_root();
                } else {
                    send_firmware_next();
                }
            }
        } else if (command == OTA_CMD_REBOOT) {
            // Both branches set the success flag, stop the watchdog and disconnect; only the
            // posted status differs. The flag makes the disconnect end the worker rather than
            // retry.
            if (status == 0){
                _is_ota_success = true;
                if (_checkUploadTimer != null) {
                    _checkUploadTimer.stop();
                    _checkUploadTimer = null;
                }
                ICLoggerHandler.logInfo(self.device.macAddr,"upgrade success");
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess );
                cancelConnect();
            } else {
                _is_ota_success = true;
                if (_checkUploadTimer != null) {
                    _checkUploadTimer.stop();
                    _checkUploadTimer = null;
                }
                ICLoggerHandler.logInfo(self.device.macAddr,"upgrade fail");
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail );
                cancelConnect();
            }

        } else {
            ICLoggerHandler.logInfo(self.device.macAddr,"unknown command");
        }
    }

    /**
     * Every request is written without response to the write characteristic, with a 50 ms delay
     * argument.
     */
    void write(byte[] val) {
        writeData(val, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse,50);
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any adapter state change stops the watchdog and ends the worker.
        if (_checkUploadTimer != null) {
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }
        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e) {
        // A connect that reports an error is dropped, and the disconnect branch below decides what
        // happens next.
        if (e != null && state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            cancelConnect();
            return;
        }
        if ( state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            try {
                // Blocks the calling thread for 600 ms before requesting an MTU of 512;
                // onMtuChanged continues the chain.
                Thread.sleep(600);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            requestMtu(512);
        } else {
            if (_checkUploadTimer != null) {
                _checkUploadTimer.stop();
                _checkUploadTimer = null;
            }
            // The order matters: an explicit stop ends the worker first. A finished update then
            // ends it and posts a disconnected event, and any other disconnect reconnects.
            if (bStop) {
                this.postWorkerOver();
                return;
            }
            if (_is_ota_success) {
                postWorkerOver();
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);

            } else {
                postReConnect();
            }
        }
    }

    @Override
    public void onDiscoverServices(List<String> services, Exception e) {
        if (e != null) {
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail );
            cancelConnect();
            return;
        }
        boolean found = false;
        // The whole list is scanned; a match on any entry counts.
        for (String uuid : services) {
            if (uuid.equalsIgnoreCase(SERVICE_UUID)) {
                found = true;
            }
        }
        if (found == false) {
            // A device without the service is reported as not supported and stopped, not
            // reconnected.
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailNotSupport);
            this.stop();
            return;
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception e) {
        if (e != null) {
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail );
            cancelConnect();
            return;
        }
        // Enabling notifications leads to onUpdateNotificationState, where the transfer actually
        // starts.
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            setNotify(true,SERVICE_UUID,CHARACTERISTICS_NOTIFY_UUID);
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected,null);
        }
    }

    @Override
    public void onMtuChanged(Integer mtu, Exception e) {
        if (e != null) {
            cancelConnect();
            return;
        }
        // Example: an MTU of 247 gives 247 - 3 - 9 = 235 bytes per chunk.
        _otaPacketSize = mtu - 3 - 9;
        discoverServices();
    }

    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel characteristic, Exception e) {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ex) {
                ex.printStackTrace();
            }
            if (e != null) {
                ICLoggerHandler.logInfo(self.device.macAddr,"set notify error: %s",e);
                cancelConnect();
                return;
            }
            // Every 10 seconds the timer checks for a reply within the last 6 seconds. If there
            // was none, it stops itself and calls reUpgrade to reconnect.
            _checkUploadTimer = ICTimer.create(10 * 1000, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {
                    if (System.currentTimeMillis() - _lastUploadTime > 6 * 1000) {
                        ICLoggerHandler.logWarn(device.macAddr, "upload timeout, re-upgrade");
                        _checkUploadTimer.stop();
                        _checkUploadTimer = null;
                        reUpgrade();
                    }
                }
            });
            _checkUploadTimer.start();
            // Request type 1 with an empty body starts the reply-driven chain in handlePacketData.
            write(_protocolHandler.encodeData(new HashMap<String, Object>(), 1).get(0));
        }
    }

    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel characteristic, Exception e) {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            // The timestamp is refreshed before dispatch, so every reply, including a retry reply,
            // keeps the watchdog quiet.
            _lastUploadTime = System.currentTimeMillis();
            handlePacketData(data,characteristic.characteristic);
        }
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo userInfo, ICUserInfo oldUserInfo) {
        super.onUpdateUserInfo(userInfo, oldUserInfo);
    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object data) {
        // Every setting command is answered with FunctionIsNotSupport.
        self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    /**
     * Bundles a list of packets with a write cursor that starts at 0, a delay and a write type.
     */
    static class ICWriteDataObject {
        int writeIndex;
        List<byte[]> datas;
        ICBlePWriteDataModel.ICBlePWriteDataType type;
        int delay;
        public static ICWriteDataObject create(List<byte[]> datas, int delay, ICBlePWriteDataModel.ICBlePWriteDataType type) {
            ICWriteDataObject object = new ICWriteDataObject();
            object.writeIndex = 0;
            object.datas = datas;
            object.delay = delay;
            object.type = type;
            return object;
        }
    }

}
