/*
 * Runs a firmware upgrade over a BLE DFU service. initWorker resolves the image, unzipping a .zip
 * and reading its manifest for the bin and dat paths. It then has ICBleProtocol load the image and
 * connects. The connection callbacks find the service, read a two-byte version value, enable
 * notifications, start a watchdog timer and hand over to handleFlow. handleFlow is a state machine
 * keyed by _cur_op and _cur_sub_op: each state encodes packets and queues them in _writedatas, and
 * checkNext drains that queue one write at a time, guarded by _writing. Write results move between
 * sub-steps, while notifications decoded in handlePacketData move between operations, report
 * progress and call reUpgrade on failure codes.
 */
package cn.galvilio.icdevicemanager.manager.worker.ota;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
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

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Nordic (nRF) DFU OTA worker
 */
public class  ICNrfOTAWorker extends ICBaseOTAWorker {
    /**
     * Current operation, always one of STEP_START_DFU, STEP_INIT_DFU_PARAMETERS,
     * STEP_RECEIVE_FIRMWARE_IMAGE, STEP_VALIDATE_FIRMWARE or STEP_ACTIVATE_AND_RESET; together
     * with _cur_sub_op it picks the branch handleFlow runs.
     */
    int _cur_op;
    /**
     * Position inside the current operation; handleFlow sets it before queuing a write, so the
     * next onWriteResult sees the following sub-step.
     */
    int _cur_sub_op;
    /**
     * Image size taken from the decoder's "file_size" entry; it is the denominator for progress
     * and the limit for the send loop.
     */
    int _file_size;
    /**
     * Bytes of image sent so far. In the newer flow only packet receipt notifications set it; in
     * the old flow handleFlow also adds each queued chunk length.
     */
    int _already_sent_size;
    boolean _is_re_upgrade = false;
    /**
     * True from the moment checkNext issues a write until onWriteResult reports it, so only one
     * write is ever in flight; the validate and activate transitions also clear it.
     */
    boolean _writing = false;
    HashMap<String, Object> _ota_file_info;
    int _readSize = 0;
    /**
     * One timer field serves two roles: the upload watchdog started after notifications are
     * enabled, and the delayed disconnect after success. Every teardown path stops it and sets it
     * to null.
     */
    ICTimer _checkUploadTimer;
    /**
     * FIFO of write batches; checkNext always takes chunks from the head entry.
     */
    ArrayList<ICWriteDataObject> _writedatas;

    /**
     * The DFU service; onDiscoverServices reports the device as not supported when this UUID is
     * absent.
     */
    private static final String SERVICE_UUID = "00001530-1212-EFDE-1523-785FEABCD123";
    private static final String CHARACTERISTICS_WRITE_UUID = "00001531-1212-EFDE-1523-785FEABCD123";
    /**
     * Notifications are enabled on the same characteristic that receives with-response command
     * writes.
     */
    private static final String CHARACTERISTICS_NOTIFY_UUID = "00001531-1212-EFDE-1523-785FEABCD123";
    /**
     * Writes without response go here; they carry the init data and the firmware chunks.
     */
    private static final String CHARACTERISTICS_WRITE_NORESP_UUID = "00001532-1212-EFDE-1523-785FEABCD123";
    /**
     * Read once after characteristic discovery; onUploadData requires a two-byte value whose first
     * byte is 0 before it enables notifications.
     */
    private static final String CHARACTERISTICS_READ_UUID = "00001534-1212-EFDE-1523-785FEABCD123";

    /**
     * These values play three roles: the _cur_op state, the operation key passed to encodeData,
     * and the requestOpCode matched in handlePacketData. The key encoded inside a state often
     * differs from the state, e.g. the STEP_INIT_DFU_PARAMETERS state encodes
     * STEP_RECEIVE_FIRMWARE_IMAGE and then STEP_VALIDATE_FIRMWARE.
     */
    private final static int STEP_START_DFU = 1;
    private final static int STEP_INIT_DFU_PARAMETERS = 2;
    private final static int STEP_RECEIVE_FIRMWARE_IMAGE = 3;
    private final static int STEP_VALIDATE_FIRMWARE = 4;
    private final static int STEP_ACTIVATE_AND_RESET = 5;
    /**
     * STEP_RESET, STEP_REPORT_RECEIVED_IMAGE_SIZE and STEP_PACKET_RECEIPT_NOTIFICATION_REQUEST are
     * only encoder keys; _cur_op never takes these values.
     */
    private final static int STEP_RESET = 6;
    private final static int STEP_REPORT_RECEIVED_IMAGE_SIZE = 7;
    private final static int STEP_PACKET_RECEIPT_NOTIFICATION_REQUEST = 8;


    /**
     * Status values from a response notification. handlePacketData compares only against success;
     * any other status, whichever it is, leads to reUpgrade.
     */
    private final static int NRF_DFU_RES_CODE_SUCCESS = 1;
    
    private final static int NRF_DFU_RES_CODE_INVALID_STATE = 2;
    
    private final static int NRF_DFU_RES_CODE_NOT_SUPPORTED = 3;
    
    private final static int NRF_DFU_RES_CODE_DATA_SIZE_EXCEEDS_LIMIT = 4;
    
    private final static int NRF_DFU_RES_CODE_CRC_ERROR = 5;
    
    private final static int NRF_DFU_RES_CODE_OPERATION_FAILED = 6;
    
    /**
     * opCode of a response notification, whose decoded map also carries "requestOpCode" and
     * "status".
     */
    private final static int NRF_DFU_OP_RESPONSE_CODE = 16;
    
    /**
     * opCode of a packet receipt notification, whose decoded map carries "receivedSize", the byte
     * count the device has taken.
     */
    private final static int NRF_DFU_OP_PACKET_RECEIPT_NOTIF = 17;

    /**
     * Packets-per-notification value, set to 10 in initWorker and passed to the encoder as "prn"
     * in the receive step.
     */
    int _prn;
    /**
     * Created in initWorker. decodeData with second argument 1 loads the image file, and with 2
     * parses notification bytes; encodeData builds the packets for each step.
     */
    private ICBleProtocol _protocolHandler;

    String _bin_path;
    /**
     * Empty for a plain image file; set from the manifest only when a .zip is used.
     */
    String _dat_path;
    /**
     * Temporary extraction folder; onBleStateChange, onConnectState and stop delete it and set the
     * field to null, so deletion happens once.
     */
    String _zip_exact_path;
    /**
     * 0 for a plain image path, 1 after a .zip was extracted and its manifest parsed; passed to
     * every encode call as "type".
     */
    int _otaType;
    /**
     * sendValidFirmware needs both this and _isSentOver to be true before it starts validation.
     */
    boolean _isReceiveUploadingSuccess;
    boolean _isSentOver;
    /**
     * Set only when the activate step runs; onConnectState uses it to finish instead of
     * reconnecting after the disconnect.
     */
    boolean _is_ota_success;
    /**
     * Last progress value posted, so postUpgradePercent posts only increases.
     */
    int _percent;

    /**
     * Selects the older receive flow in handleFlow and the 60 second watchdog limit instead of 6
     * seconds.
     */
    boolean _isOldNrfType;
    /**
     * Resets all flow state, resolves the image and its optional init file, loads them through the
     * decoder, then connects. Every failure posts ICUpgradeStatusFailFileInvalid and ends the
     * worker on the work thread, and returns without connecting.
     */
    @Override
    public void initWorker() {

        _isReceiveUploadingSuccess = false;
        _isSentOver = false;

        if (self.scanInfo.type == ICConstant.ICDeviceType.ICDeviceTypeSkip) {//老的nrf的包
            _isOldNrfType = true;

        }else{
            _isOldNrfType = false;
        }

        _readSize = 0;
        _is_re_upgrade = false;
        _percent = 0;
        _file_size = 0;
        _cur_sub_op = 0;
        _already_sent_size = 0;
        // Every run starts at STEP_START_DFU with sub-step 0, which handleFlow runs once
        // notifications are on.
        _cur_op = STEP_START_DFU;
        _prn = 10;
        _writedatas = new ArrayList<>();
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerWeightScaleOTA);

        _dat_path = "";
        _otaType = 0;
        String filePath = self.otaFilePath;
        if(self.otaFilePath.endsWith(".zip")){
            String[] pathParts = self.otaFilePath.split("/");
            String filename = pathParts[pathParts.length -1];

            String[] nameParts = filename.split("\\.");
            filename = nameParts[0];

            //解压到暂存路径
            _zip_exact_path = ICConfigManager.shared().getContext().getCacheDir() +"/galvilio_otafiles/" + ICCommon.getTimestamp();
            ICCommon.mkdirs(_zip_exact_path);
            boolean unzipped = ICCommon.unzip(self.otaFilePath, _zip_exact_path);
            if(!unzipped){
                ICLoggerHandler.logWarn(self.device.macAddr, "upgrade device failed, unzip file fail");
                // The failure is posted on the work thread; the return leaves the worker without a
                // connection attempt.
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                        postWorkerOver();
                    }
                });

                return;
            }

            try{
                // manifest.json must sit at the archive root. Its manifest.application bin_file
                // and dat_file are relative to the extraction folder, so a bin_file of "app.bin"
                // becomes _zip_exact_path + "/app.bin".
                String path = _zip_exact_path + "/manifest.json";
                File manifestFile = new File(path);

                // The buffer is sized from File.length(); a missing manifest throws
                // FileNotFoundException and a malformed one throws from JSONObject, and both go to
                // the catch block.
                byte[] bytes = new byte[(int) manifestFile.length()];
                FileInputStream fileInputStream = new FileInputStream(path);
                fileInputStream.read(bytes);
                fileInputStream.close();

                String json = new String(bytes);
                JSONObject root = new JSONObject(json);
                JSONObject app_json = root.getJSONObject("manifest").getJSONObject("application");
                String bin_file = app_json.getString("bin_file");
                _bin_path = _zip_exact_path + "/" + bin_file;

                String dat_file = app_json.getString("dat_file");
                _dat_path = _zip_exact_path + "/" +dat_file;

            }catch (Exception e){
                e.printStackTrace();
                ICLoggerHandler.logWarn(self.device.macAddr, "read manifest file failed");
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                        postWorkerOver();
                    }
                });
                return;
            }

            _otaType= 1;
        }else{
            // A plain file is used as the image directly; _dat_path stays empty and _otaType stays
            // 0.
            _bin_path = self.otaFilePath;
        }

        // Same three keys that every encodeData call in handleFlow receives.
        HashMap<String, Object> info = new HashMap<String, Object>();
        info.put("filepath", _bin_path);
        info.put("datpath", _dat_path);
        info.put("type", _otaType);

        // A one-byte placeholder with second argument 1 asks the decoder to load the file. The
        // first result map must hold "code", where 0 means loaded, and "file_size".
        List<Map<String, Object>> results = _protocolHandler.decodeData(new byte[1], 1, info);
        if (results == null || results.size() == 0) {
            ICLoggerHandler.logInfo(self.device.macAddr, "load file fail, " + filePath);
            ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                @Override
                public void onRun() {
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailFileInvalid);
                    postWorkerOver();
                }
            });
            return;
        }
        _ota_file_info = (HashMap<String, Object>) results.get(0);
        int code = (int) _ota_file_info.get("code");
        ICLoggerHandler.logInfo(self.device.macAddr, "load file: " + code);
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
        // The cast assumes "file_size" is present whenever code is 0.
        _file_size = (int) _ota_file_info.get("file_size");
        connect();
    }

    /**
     * Stops the watchdog or disconnect timer so its callback cannot run after teardown.
     */
    @Override
    public void dealloc() {
        if(_checkUploadTimer != null){
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }

        super.dealloc();
    }

    /**
     * Posts an upload event with status and percent. For ICUpgradeStatusUpgrading the percent is
     * truncated, e.g. 5120 of 20480 bytes gives (int)(0.25 * 100) = 25, and it is dropped unless
     * it is above _percent. Success always posts 100 and also asks for a cache clear for this
     * identifier; every other status posts 0.
     */
    void postUpgradePercent(ICConstant.ICUpgradeStatus status) {
        int percent = 0;
        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading) {
            percent = (int) ((double) _already_sent_size / _file_size * 100);
            if (_percent >= percent) {
                return;
            }
            _percent = percent;
        } else if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            percent = 100;
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("type", 5);
        data.put("status", status);
        data.put("percent", percent);
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, data);
        if (status == ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess) {
            HashMap<String, Object> clearCacheData = new HashMap<>();
            clearCacheData.put("identifier", identifier);
            postGlobalEvent(ICGPublishEvent.ICGPublishEventType.ICGPublishEventTypeClearCache, clearCacheData);
        }
    }

    /**
     * Only drops the connection. onConnectState then calls postReConnect unless the worker was
     * stopped or already succeeded; no flow state is reset here.
     */
    private void reUpgrade() {
        cancelConnect();
    }

    /**
     * Response notifications advance the state: START success goes to INIT, INIT success to
     * RECEIVE, RECEIVE success to validation, and VALIDATE success to ACTIVATE, each at sub-step
     * 0. Any non-success status calls reUpgrade. No branch handles a response to the activate
     * command.
     */
    private void handlePacketData(byte[] data, String characteristic) {
        List<Map<String, Object>> result = _protocolHandler.decodeData(data, 2);
        ICLoggerHandler.logInfo(self.device.macAddr, "decode data: " + ICCommon.convertArrayToString(result));
        for (Map<String, Object> item : result) {
            int op = (int) item.get("opCode");
            if (op == NRF_DFU_OP_RESPONSE_CODE) {
                int cmd = (int) item.get("requestOpCode");
                int code = (int) item.get("status");
                if (cmd == STEP_START_DFU) {
                    if (code == NRF_DFU_RES_CODE_SUCCESS) {
                        _cur_op = STEP_INIT_DFU_PARAMETERS;
                        _cur_sub_op = 0;
                        handleFlow();

                    } else {
                        reUpgrade();

                    }
                } else if (cmd == STEP_INIT_DFU_PARAMETERS) {
                    if (code == NRF_DFU_RES_CODE_SUCCESS) {
                        //开始传包
                        _cur_op = STEP_RECEIVE_FIRMWARE_IMAGE;
                        _cur_sub_op = 0;
                        handleFlow();

                    } else {
                        reUpgrade();

                    }
                } else if (cmd == STEP_RECEIVE_FIRMWARE_IMAGE) {
                    if (code == NRF_DFU_RES_CODE_SUCCESS) {
                        // The newer flow sets both flags together here; the old flow has already
                        // set _isSentOver itself when its send loop finished.
                        _isReceiveUploadingSuccess = true;
                        _isSentOver = true;
                        sendValidFirmware();
                    } else {
                        reUpgrade();
                    }
                } else if (cmd == STEP_VALIDATE_FIRMWARE) {
                    if (code == NRF_DFU_RES_CODE_SUCCESS) {
                        _cur_op = STEP_ACTIVATE_AND_RESET;
                        _cur_sub_op = 0;
                        _writing = false;
                        handleFlow();

                    } else {
                        reUpgrade();

                    }
                }
            } else if (op == NRF_DFU_OP_PACKET_RECEIPT_NOTIF) {
                // The device's count replaces the local one, so the next batch starts at the
                // offset the device has acknowledged.
                _already_sent_size = (int) item.get("receivedSize");
                // Sub-step 2 is the batch-sending branch of the newer receive flow; a packet
                // receipt notification is what starts each next batch.
                _cur_sub_op = 2;
                _cur_op = STEP_RECEIVE_FIRMWARE_IMAGE;
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
                handleFlow();
            }
        }
    }

    /**
     * Issues at most one write. It returns while a write is in flight or the queue is empty, skips
     * a head batch whose chunks are all taken, and writes the next chunk to the characteristic
     * matching the batch type with the batch delay.
     */
    private void checkNext() {
        if (_writing) {
            ICLoggerHandler.logInfo(self.device.macAddr, "writing");
            return;
        }
        if (_writedatas.size() == 0) {
            ICLoggerHandler.logInfo(self.device.macAddr, "write size = 0");

            return;
        }
        ICWriteDataObject info = _writedatas.get(0);
        if (info.datas.size() == info.writeIndex) {
            _writedatas.remove(0);
            if (_writedatas.size() == 0) {

                return;
            }
            info = _writedatas.get(0);
        }
        byte[] data = info.datas.get(info.writeIndex);
        info.writeIndex++;

        _writing = true;

        // The batch is removed as soon as its last chunk is taken, so _writedatas.size() == 0 in
        // handleFlow means nothing is left to issue even though the last write may still be
        // pending.
        if (info.datas.size() == info.writeIndex) {
            _writedatas.remove(0);
        }
        if (info.type == ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_NORESP_UUID, info.type, info.delay);
        } else {
            writeData(data, SERVICE_UUID
                    , CHARACTERISTICS_WRITE_UUID, info.type, info.delay);
        }
    }
    /**
     * Default delay of 100 for with-response writes; queuing also starts a write at once if none
     * is in flight.
     */
    private void writeResp(List<byte[]> datas) {

        ICWriteDataObject info = ICWriteDataObject.create(datas, 100, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        _writedatas.add(info);
        checkNext();
    }
    private void writeResp(List<byte[]> datas, int delay) {
        ICWriteDataObject info = ICWriteDataObject.create(datas, delay, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        _writedatas.add(info);
        checkNext();
    }
    /**
     * Default delay of 50 for writes without response.
     */
    private void writeNoResp(List<byte[]> datas) {
        writeNoResp(datas, 50);
    }
    private void writeNoResp(List<byte[]> datas, int delay) {
        ICWriteDataObject info = ICWriteDataObject.create(datas, delay, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        _writedatas.add(info);
        checkNext();
    }

    /**
     * Runs validation only when the image is fully sent and the device has confirmed receipt;
     * otherwise it does nothing and the missing event calls it again. _writing is cleared so a
     * pending flag cannot block the validate command.
     */
    private void sendValidFirmware(){
        if(_isSentOver && _isReceiveUploadingSuccess) {
            _cur_op = STEP_VALIDATE_FIRMWARE;
            _cur_sub_op = 0;
            _writing = false;
            handleFlow();

        }

    }

    /**
     * Runs one sub-step of the current operation per call. The caller is onWriteResult for
     * sub-steps, handlePacketData for operation changes, or onUpdateNotificationState for the
     * first step.
     */
    private void handleFlow() {
        ICLoggerHandler.logInfo(self.device.macAddr, "cur_op=%d, sub_op=%d", _cur_op, _cur_sub_op);
        switch (_cur_op) {
            // Sub-step 0 writes the start command with response; its write result calls back here
            // at sub-step 1, which sends the STEP_INIT_DFU_PARAMETERS encoding without response.
            // Sub-step 2 then waits for the START response notification.
            case STEP_START_DFU:
                if (_cur_sub_op == 0) {
                    _cur_sub_op = 1;
                    List<byte[]> datas = new ArrayList<>();
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("filepath", _bin_path);
                    map.put("datpath", _dat_path);
                    map.put("type", _otaType);
                    datas = _protocolHandler.encodeData(map, STEP_START_DFU);
                    if (datas != null && datas.size() > 0) {
                        writeResp(datas);
                    }
                } else if (_cur_sub_op == 1) {
                    _cur_sub_op = 2;
                    List<byte[]> datas = new ArrayList<>();
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("filepath", _bin_path);
                    map.put("datpath", _dat_path);
                    map.put("type", _otaType);
                    datas = _protocolHandler.encodeData(map, STEP_INIT_DFU_PARAMETERS);
                    if (datas != null && datas.size() > 0) {
                        writeNoResp(datas, 1);
                    }
                }
                break;
            // Three writes in order: the STEP_RECEIVE_FIRMWARE_IMAGE encoding with response, the
            // STEP_VALIDATE_FIRMWARE encoding without response, then the combined packet built
            // below. Sub-step 3 waits for the INIT response notification.
            case STEP_INIT_DFU_PARAMETERS:
                if (_cur_sub_op == 0) {
                    _cur_sub_op = 1;
                    List<byte[]> datas = new ArrayList<>();
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("filepath", _bin_path);
                    map.put("datpath", _dat_path);
                    map.put("type", _otaType);
                    datas = _protocolHandler.encodeData(map, STEP_RECEIVE_FIRMWARE_IMAGE);
                    if (datas != null && datas.size() > 0) {
                        writeResp(datas, 50);
                    }
                } else if (_cur_sub_op == 1) {
                    _cur_sub_op = 2;
                    List<byte[]> datas = new ArrayList<>();
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("filepath", _bin_path);
                    map.put("datpath", _dat_path);
                    map.put("type", _otaType);
                    datas = _protocolHandler.encodeData(map, STEP_VALIDATE_FIRMWARE);
                    if (datas != null && datas.size() > 0) {
                        writeNoResp(datas, 10);
                    }
                } else if (_cur_sub_op == 2) {
                    _cur_sub_op = 3;

                    List<byte[]> datas = new ArrayList<>();
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("filepath", _bin_path);
                    map.put("datpath", _dat_path);
                    map.put("type", _otaType);
                    List<byte[]> validatePackets = _protocolHandler.encodeData(map, STEP_VALIDATE_FIRMWARE);
                    // Only the first packet of the validate encoding is kept and sent.
                    byte[] msg = validatePackets.get(0);
                    // the first two bytes of the init packet are replaced by the activate command header
                    datas = _protocolHandler.encodeData(map, STEP_ACTIVATE_AND_RESET);
                    if (datas != null && datas.size() > 0) {
                        byte[] action = datas.get(0);
                        msg[0] = action[0];
                        msg[1] = action[1];

                        List<byte[]> activateDatas = new ArrayList<>();
                        activateDatas.add(msg);
                        writeResp(activateDatas, 50);
                    }
                }

                break;
            case STEP_RECEIVE_FIRMWARE_IMAGE:
                // Old flow: sub-step 0 sends the received-size request, and every later write
                // result lands in sub-step 1. That branch drains the queue, or once it is empty
                // sends the next batch, or starts validation when all bytes are counted.
                if (_isOldNrfType) {//老版本的东西
                    if (_cur_sub_op == 0) {
                        _cur_sub_op = 1;
                        List<byte[]> datas = new ArrayList<>();
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("filepath", _bin_path);
                        map.put("datpath", _dat_path);
                        map.put("type", _otaType);
                        datas = _protocolHandler.encodeData(map, STEP_REPORT_RECEIVED_IMAGE_SIZE);
                        if (datas != null && datas.size() > 0) {
                            writeResp(datas);
                        }
                    } else if (_cur_sub_op == 1) {
                        if (_writedatas.size() == 0) {
                            //开始传输
                            if (_already_sent_size < _file_size) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("filepath", _bin_path);
                                map.put("datpath", _dat_path);
                                map.put("type", _otaType);
                                map.put("sent_size", _already_sent_size);
                                map.put("prn", _prn);
                                if (_writedatas.size() == 0) {
                                    List<byte[]> datas = _protocolHandler.encodeData(map, STEP_PACKET_RECEIPT_NOTIFICATION_REQUEST);
                                    writeNoResp(datas, 0);

                                    for (byte[] msg : datas) {
                                        // Progress here is counted locally. If 800 of 1000 bytes
                                        // are counted and the batch holds 200 bytes, the count
                                        // reaches 1000, and the next empty-queue pass takes the
                                        // completion branch.
                                        _already_sent_size += msg.length;
                                    }
                                }

                                _cur_sub_op = 1;
                                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusUpgrading);
                            } else {//发送完成
                                _isSentOver = true;
                                sendValidFirmware();
                            }
                        } else {
                            checkNext();
                        }
                    }
                } else {
                    // Newer flow: sub-steps 0 and 1 send setup commands with response, sub-step 2
                    // sends one batch and moves to 3, and sub-step 3 only drains the queue.
                    // Progress comes only from packet receipt notifications, which set sub-step 2
                    // again for the next batch.
                    if (_cur_sub_op == 0) {
                        _cur_sub_op = 1;
                        List<byte[]> datas = new ArrayList<>();
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("filepath", _bin_path);
                        map.put("datpath", _dat_path);
                        map.put("type", _otaType);
                        map.put("prn", _prn);
                        datas = _protocolHandler.encodeData(map, STEP_RESET);
                        if (datas != null && datas.size() > 0) {
                            writeResp(datas);
                        }
                    } else if (_cur_sub_op == 1) {
                        _cur_sub_op = 2;
                        List<byte[]> datas = new ArrayList<>();
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("filepath", _bin_path);
                        map.put("datpath", _dat_path);
                        map.put("type", _otaType);
                        datas = _protocolHandler.encodeData(map, STEP_REPORT_RECEIVED_IMAGE_SIZE);
                        if (datas != null && datas.size() > 0) {
                            writeResp(datas);
                        }
                    } else if (_cur_sub_op == 2) {
                        if (_writedatas.size() == 0) {
                            //开始传输
                            if (_already_sent_size < _file_size) {
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                map.put("filepath", _bin_path);
                                map.put("datpath", _dat_path);
                                map.put("type", _otaType);
                                map.put("sent_size", _already_sent_size);
                                map.put("prn", _prn);
                                if (_writedatas.size() == 0) {
                                    // The batch starts at sent_size, and delay 0 sends the chunks
                                    // back to back.
                                    List<byte[]> datas = _protocolHandler.encodeData(map, STEP_PACKET_RECEIPT_NOTIFICATION_REQUEST);
                                    writeNoResp(datas, 0);
                                }

                                _cur_sub_op = 3;
                            } else {//发送完成
                                // Sub-step 4 ends the write-driven steps; onWriteResult no longer
                                // calls handleFlow, and the RECEIVE response notification moves on
                                // to validation.
                                _cur_sub_op = 4;
                            }
                        } else {
                            checkNext();
                        }

                    } else if (_cur_sub_op == 3) {
                        checkNext();
                    }
                }

                break;
            // Sends the validate command with response; the VALIDATE response notification then
            // moves to activation.
            case STEP_VALIDATE_FIRMWARE:
                {
                    ICLoggerHandler.logInfo(self.device.macAddr, "sent size=" + _readSize + "，remain=" +  _writedatas.size());
                    _cur_sub_op = 0;
                    List<byte[]> datas = new ArrayList<>();
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("filepath", _bin_path);
                    map.put("datpath", _dat_path);
                    map.put("type", _otaType);
                    // The raw key 9 is passed straight to the encoder.
                    datas = _protocolHandler.encodeData(map, 9);
                    if (datas != null && datas.size() > 0) {
                        writeResp(datas, 100);
                    }
                }

                break;
            // Sends the activate command, then blocks the calling thread for 500 ms. It then marks
            // success and posts 100 percent, and starts a 2000 ms timer that drops the connection,
            // which onConnectState turns into a normal finish.
            case STEP_ACTIVATE_AND_RESET:
                if (_cur_sub_op == 0) {
                    _cur_sub_op = 1;
                    List<byte[]> datas = new ArrayList<>();
                    HashMap<String, Object> map = new HashMap<String, Object>();
                    map.put("filepath", _bin_path);
                    map.put("datpath", _dat_path);
                    map.put("type", _otaType);
                    datas = _protocolHandler.encodeData(map, 10);
                    if (datas != null && datas.size() > 0) {
                        writeResp(datas, 100);
                    }

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Replaces the watchdog, so no upload timeout can fire after success.
                    if(_checkUploadTimer != null){
                        _checkUploadTimer.stop();
                        _checkUploadTimer = null;
                    }
                    _is_ota_success = true;
                    postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusSuccess);


                    _checkUploadTimer = ICTimer.create(2000, new ICTimer.ICTimerCallBack() {
                        @Override
                        public void onCallBack() {
                            if(_checkUploadTimer != null){
                                _checkUploadTimer.stop();
                                _checkUploadTimer = null;
                            }
                            cancelConnect();
                        }
                    });
                    _checkUploadTimer.start();

                } else if (_cur_sub_op == 1) {
                    _cur_sub_op = 2;
                }
                break;

        }
    }

    /**
     * Set on every notification except the version read; the watchdog measures silence from it.
     */
    long _lastUploadTime = 0;

    /**
     * Any adapter state change, whatever its value, deletes the extraction folder, stops the timer
     * and ends the worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        if(_zip_exact_path != null){
            ICCommon.delete(_zip_exact_path);
            _zip_exact_path = null;
        }
        if(_checkUploadTimer != null){
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }
        postWorkerOver();
    }

    /**
     * Connected: waits 600 ms on the calling thread, then discovers services. Any other state
     * cleans up and then takes one of three paths: stopped ends the worker, succeeded ends it and
     * reports the disconnect, anything else reconnects, which is how reUpgrade and watchdog
     * timeouts retry.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception exception) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {


            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            discoverServices();
        } else {
            if(_checkUploadTimer != null){
                _checkUploadTimer.stop();
                _checkUploadTimer = null;
            }
            if(_zip_exact_path != null){
                ICCommon.delete(_zip_exact_path);
                _zip_exact_path = null;
            }
            if (bStop) {
                postWorkerOver();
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

    /**
     * A discovery error fails the upgrade and disconnects. A device without the DFU service fails
     * as not supported and stops; otherwise it waits 1 s and discovers characteristics.
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception exception) {
        if (exception != null) {
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
            cancelConnect();
        } else {
            boolean found = false;
            for (String uuid : services) {
                if (uuid.equalsIgnoreCase(SERVICE_UUID)) {
                    found = true;
                }
            }
            //非当前升级服务
            if (!found) {
                postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFailNotSupport);
                stop();
                return;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            discoverCharacteristics(SERVICE_UUID);
        }
    }

    /**
     * Starts the version read; the connected event is posted right after the read request, before
     * its result arrives.
     */
    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception exception) {
        if (exception != null) {
            postUpgradePercent(ICConstant.ICUpgradeStatus.ICUpgradeStatusFail);
            cancelConnect();
        } else {
            if (service.equalsIgnoreCase(SERVICE_UUID)) {
                //读取DFU Version number
                ICLoggerHandler.logInfo(self.device.macAddr,"Reading DFU Version number...");
                readData(SERVICE_UUID, CHARACTERISTICS_READ_UUID);
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            }
        }
    }

    /**
     * Waits 1 s, then either disconnects on error or starts the watchdog and runs handleFlow.
     * handleFlow resumes from the current _cur_op and _cur_sub_op, which this method does not
     * reset.
     */
    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception exception) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (exception != null) {
                ICLoggerHandler.logInfo(self.device.macAddr,"set notify error: %s", exception);
                cancelConnect();
            } else {
                _checkUploadTimer = ICTimer.create(10000, new ICTimer.ICTimerCallBack() {
                    @Override
                    public void onCallBack() {
                        // If the last notification came 7000 ms ago, the newer flow (limit 6000)
                        // restarts, while the old flow waits until more than 60000 ms pass. Until
                        // any notification arrives _lastUploadTime is 0, so the check then always
                        // exceeds the limit.
                        long millis = System.currentTimeMillis();
                        int timeout = 6000;
                        if (_isOldNrfType) {
                            timeout = 60000;

                        }
                        if (millis - _lastUploadTime > timeout) {
                            ICLoggerHandler.logWarn(self.device.macAddr, "upload timeout, re-upgrade");
                            _checkUploadTimer.stop();
                            _checkUploadTimer = null;
                            reUpgrade();
                        }

                    }
                });
                _checkUploadTimer.start();
                handleFlow();

            }
        }
    }

    /**
     * Notifications are accepted only from the DFU service. The version characteristic gates
     * notification setup; every other characteristic refreshes the watchdog time and is decoded as
     * DFU packets.
     */
    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception exception) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {

            if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_READ_UUID)) {
                if (exception != null) {
                    ICLoggerHandler.logInfo(self.device.macAddr,"Reading DFU Version number Error: %s", exception);

                    cancelConnect();
                } else {
                    // Any length other than two, or a non-zero first byte, drops the connection
                    // before notifications are enabled.
                    if (data.length != 2) {
                        ICLoggerHandler.logWarn(self.device.macAddr, "Reading DFU Version number Exceprtion Data: %s", ICCommon.byte2hex(data));
                        cancelConnect();
                        return;
                    }
                    if (data[0] != 0x00) {
                        ICLoggerHandler.logWarn(self.device.macAddr, "Reading DFU Version number First Byte=%d", data[0]);
                        cancelConnect();
                        return;
                    }
                    int version = data[1];
                    ICLoggerHandler.logInfo(self.device.macAddr,"DFU Version number=%d", version);
                    // Enabling notifications leads to onUpdateNotificationState, which starts the
                    // flow.
                    setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
                }
            } else {
                _lastUploadTime = System.currentTimeMillis();
                handlePacketData(data, characteristic.characteristic);

            }
        }
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo userInfo, ICUserInfo oldUserInfo) {
        super.onUpdateUserInfo(userInfo, oldUserInfo);

    }

    /**
     * Every setting command is answered as not supported.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode code, Object model) {
        self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception exception) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            // A failed write restarts the upgrade, as a failed step does.
            if (exception != null) {
                reUpgrade();
                return;
            }
            // Cleared before handleFlow runs so the checkNext calls it makes can issue the next
            // write.
            _writing = false;

            // A write result moves the flow on only while that step still has sub-steps to send.
            // After the last one, the flow waits for a notification in handlePacketData.
            if (_cur_op == STEP_START_DFU && _cur_sub_op != 2) {
                handleFlow();
            }
            if (_cur_op == STEP_INIT_DFU_PARAMETERS && _cur_sub_op != 3) {
                handleFlow();
            }

            // In the newer flow sub-step 4 means every byte was acknowledged; in the old flow the
            // receive state has no end sub-step, and handleFlow itself calls sendValidFirmware
            // once the count reaches _file_size.
            if (!_isOldNrfType && _cur_op == STEP_RECEIVE_FIRMWARE_IMAGE && _cur_sub_op != 4) {
                handleFlow();
            }
            else if(_isOldNrfType && _cur_op == STEP_RECEIVE_FIRMWARE_IMAGE){//老的
                handleFlow();
            }


        }
    }
    /**
     * Deletes the extraction folder and stops the timer. A broadcast device only stops scanning
     * and ends the worker. A connected device gets a notification-disable request, then a 100 ms
     * wait before the base stop.
     */
    @Override
    public void stop() {
        if(_zip_exact_path != null){
            ICCommon.delete(_zip_exact_path);
            _zip_exact_path = null;
        }

        if(_checkUploadTimer != null){
            _checkUploadTimer.stop();
            _checkUploadTimer = null;
        }
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {

            bStop = true;
            stopScan();
            postWorkerOver();
            return;
        }
        setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        super.stop();
    }


    /**
     * One queued batch: writeIndex points at the next chunk to issue, and every chunk of the batch
     * uses the same delay and write type.
     */
    static class ICWriteDataObject {
        List<byte[]> datas;
        int writeIndex;
        int delay;
        ICBlePWriteDataModel.ICBlePWriteDataType type;

        public static ICWriteDataObject create(List<byte[]> datas, int delay, ICBlePWriteDataModel.ICBlePWriteDataType type) {
            ICWriteDataObject item = new ICWriteDataObject();
            item.writeIndex = 0;
            item.datas = datas;
            item.delay = delay;
            item.type = type;
            return item;
        }
    }
}
