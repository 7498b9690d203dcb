/*
 * Drives one jump-rope device and turns its data into worker events. In broadcast mode the worker
 * counts as connected at once and parses manufacturer data from scan results. In connect mode it
 * connects over GATT and reads the Device Information characteristics one by one. It then enables
 * notify on the main service, sends user info, and reports Connected with the device info. All
 * incoming bytes go through one ICBleProtocol buffer, and handlePacketData turns each decoded map
 * into live, result, history or battery events. Setting commands are encoded with a command code
 * and written packet by packet. _skipData, _lastTime, _lastUploadTime and _battery carry state
 * across packets, so repeated frames are dropped.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICSkipFreqData;
import cn.galvilio.icdevicemanager.model.data.ICSkipSoundSettingData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ICSkipWorker extends ICBaseWorker
{

    /**
     * Main service: CHARACTERISTICS_WRITE_UUID takes every command packet, and
     * CHARACTERISTICS_NOTIFY_UUID delivers the packets that handlePacketData decodes.
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID =  "0000FFB2-0000-1000-8000-00805F9B34FB";
    /**
     * Standard Bluetooth Device Information service (0x180A). It is read before the main service
     * only when discovery lists it.
     */
    private static final String DEVINFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";

    /**
     * Device timestamp of the last accepted result or history record. A record with the same
     * timestamp is skipped without an ack, unless isShouba resets this to 0 first.
     */
    private int _lastTime = 0;
    /**
     * Used only when isShouba is set: the last result or history timestamp that was considered for
     * upload, whether it was posted or filtered.
     */
    private int _lastUploadTime = 0;
    /**
     * Set from the broadcast name. It switches result and history de-duplication from _lastTime to
     * _lastUploadTime and enables the timestamp filter.
     */
    private boolean isShouba = false;

    private ICBleProtocol _protocolHandler;
    boolean _isConnected;
    private ICDeviceInfo _deviceInfo;
    /**
     * Read order of the Device Information characteristics. _deviceInfoUUIDsReadIndex always
     * points at the next one to read, so reaching size() means every read has been issued.
     */
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;
    /**
     * Queue of multi-packet write jobs. The head job is written packet by packet, with _writeIndex
     * pointing at its current packet and _isWriting marking a write in flight.
     */
    private boolean _isWriting;
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    private ICTimer _delayTimer;
    /**
     * Record of the current session. Live frames update it in place, 0xa1/0xa4 results finish it
     * and then clear it, and 0xb1 replaces it with a stabilized result.
     */
    ICSkipData _skipData;
    /**
     * Last battery level reported. It starts at -1, so the first battery value in any frame is
     * always posted.
     */
    int _battery;
    boolean _isCall;
    boolean _bStabilized;
    @Override
    public void initWorker() {
        _isConnected = false;
        // Case-insensitive match, so "TMTS" also sets isShouba.
        isShouba = (scanInfo.broadcastName.equalsIgnoreCase("tmts"));
        _deviceInfoUUIDs = new ArrayList<>();
        // Added in the order the reads are issued: MAC, model, software, firmware, hardware,
        // manufacturer.
        _deviceInfoUUIDs.add(CHARACTERISTICS_MAC_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_MODEL_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_SOFTWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_FIRMWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_HARDWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_MANFNAME_UUID);
        _deviceInfoUUIDsReadIndex = 0;
        _deviceInfo = new ICDeviceInfo();
        _bStabilized = false;
        _isCall = false;
        _isWriting = false;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;
        _battery = -1;
        // One handler instance for the whole worker, so bytes split across notifications or scan
        // results can build up into a complete packet.
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRope);

        // Broadcast devices are connected at once and are never GATT-connected. Their data
        // arrives only through onScanDevice.
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            _isConnected = true;
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        }
        else {
            // Connect path: the Connected event is posted only after onUpdateNotificationState
            // succeeds, and until then every setting command fails.
            connect();
        }
    }

    @Override
    public void dealloc() {
        // Stops the timer before the base cleanup, so it cannot fire on a released worker.
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }
    /**
     * Wraps packets in a job with eventId 0 and queues it.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject obj = new ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = datas;
        addWriteDatas(obj);
    }
    /**
     * Rejects a null or empty job. A job is started right away only when the queue was empty and
     * no write is in flight; otherwise it waits until writeNext reaches it.
     */
    private void addWriteDatas(ICBleWriteDataObject obj) {
        if (obj == null || obj.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }

        int size = _writeDatas.size();
        _writeDatas.add(obj);
        // Both checks are needed: size is taken before add, so 0 means this job is now the head,
        // and _isWriting guards against a write still in progress.
        if (!_isWriting && size == 0) {
            _writeIndex = 0;
            List<byte[]> ds = _writeDatas.get(0).datas;
            _isWriting = true;
            writeData(ds.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }
    /**
     * Advances the queue after a packet is written. Example: with jobs A (2 packets) and B (1
     * packet), it writes A[1], then removes A and writes B[0], then removes B and leaves
     * _isWriting false.
     */
    private void writeNext()
    {
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }

        // _isWriting is cleared here and set again only if another packet is sent, so an emptied
        // queue ends in the idle state that addWriteDatas checks for.
        _writeIndex++;
        _isWriting = false;

        List<byte[]> ds = _writeDatas.get(0).datas;
        // The head job is finished. The next job starts at index 0, because _writeIndex was reset
        // before ds is switched.
        if (_writeIndex >= ds.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);

            if (_writeDatas.size() != 0) {
                ds = _writeDatas.get(0).datas;
            }
            else {
                ds = null;
            }
        }

        if (ds != null) {
            _isWriting = true;
            writeData(ds.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Returns 0 for a duration under 1 s or a non-positive weight. Example: 600 s at 60.7 gives
     * 600*728.4*1000/3600/1000 = 121.4.
     */
    private double calcCalories(long duration, double weight) {
        if (duration < 1 || weight <= 0) {
            return 0;
        }

        return ICCommon.truncateToTenth(duration * (weight * 12) * 1000 / 3600 / 1000);
    }
    /**
     * Returns calories per hour. Example: 121.4 calories over 600 s gives 121.4 / 600 * 3600 =
     * 728.4 before ICCommon.truncateToTenth. A duration under 1 s or non-positive calories returns
     * 0, which also avoids dividing by zero.
     */
    private double calcFatBurned(long duration, double calories) {
        if (duration < 1 || calories <= 0) {
            return 0;
        }

        return ICCommon.truncateToTenth(calories / duration * 3600);
    }

    /**
     * Sends command 0xc6. Each boolean goes out as 2 for on and 1 for off, and each enum goes out
     * as its ordinal.
     */
    void updateSoundSetting(ICSkipSoundSettingData data) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("sound_enable", data.soundOn ? 2 : 1);
        params.put("sound_type", data.soundType.ordinal());
        params.put("sound_vol", data.soundVolume);
        params.put("win_enable", data.fullScoreOn ? 2 : 1);
        params.put("win_bpm", data.fullScoreBPM);
        params.put("sound_mode", data.soundMode.ordinal());
        params.put("sound_value", data.modeParam);
        params.put("sound_flag", data.isAutoStop ? 2 : 1);

        // The encoder may split the command into several packets. A null or empty list sends
        // nothing, and the caller still reports success.
        List<byte[]> arr = _protocolHandler.encodeData(params, 0xc6);
        if (arr != null && arr.size() > 0) {
            for (byte[] packet : arr) {
                writeData(packet, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
                try {
                    // Blocks the calling thread for 150 ms after each packet. If the sleep is
                    // interrupted, the loop goes on to the next packet.
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Dispatches on the packet status from ICBleProtocol.addData. Only a Perfect packet is
     * decoded. Imperfect does nothing and leaves the buffered bytes to the handler, and Error and
     * VerifyError are only logged.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData, String characteristic) {
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        }
        else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // A single packet can decode into several maps. Each map is handled on its own by its
            // package_type, and a continue skips only the current map.
            List<Map<String, Object>> arr = _protocolHandler.decodeData(packetData.data, 0);
            for (Map<String, Object> ret : arr) {
                Integer packageType = (Integer)ret.get("package_type");

                // This logs the whole decoded list once for every map in it.
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(arr));

                // 0xa0 is a live frame. It updates _skipData in place and posts it as unstabilized
                // UploadData, and no ack is sent.
                if (packageType == 0xa0) {
                    int mode = (int)ret.get("mode");
                    int param = (int)ret.get("param");
                    int time = (int)ret.get("count_time");
                    int count = (int)ret.get("count");
                    int battery = (int)ret.get("battery");
                    int type = (int)ret.get("type");
                    int realTime = 0;
                    if (type == 1) {
                        realTime = (int) ret.get("realTime");
                    }

                    // For isShouba, a non-zero _lastTime is reset here, so the next result check
                    // in this worker compares against 0 instead of the previous record.
                    if (_lastTime > 0 && isShouba) {
                        _lastTime = 0;
                    }

                    // A battery change is posted as a separate UploadData map with type 4 before
                    // the skip data. The frame is still handled when its mode is 0 or it is a
                    // duplicate.
                    if (_battery != battery) {
                        _battery = battery;
                        Map<String, Integer> maps = new HashMap<>();
                        maps.put("battery", battery);
                        maps.put("type", 4);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, maps);
                    }

                    // The first live frame starts a record with skip_count -1, so a first frame
                    // whose count, time and mode match the new object's defaults is not mistaken
                    // for a repeat.
                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                        _skipData.skip_count = -1;
                    }

                    ICConstant.ICSkipMode skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    switch (mode) {
                        case 1:
                            skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            skipMode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            skipMode = ICConstant.ICSkipMode.ICSkipModeCount;
                            break;
                        // Mode 0 skips this entry; later maps in the same decoded list are still
                        // handled. Mode values other than 0 to 3 keep the Freedom default.
                        case 0 :
                            continue;
                    }

                    // Drops a repeated frame. It counts as a repeat only when count, elapsed time
                    // and mode all match the previous one.
                    if (_skipData.skip_count == count && _skipData.elapsed_time == time && skipMode == _skipData.mode) {
                        continue;
                    }
                    _skipData.mode = skipMode;
                    // A live frame carries no timestamp, so the record is stamped with the phone's
                    // clock in seconds.
                    _skipData.time = (int)(System.currentTimeMillis() / 1000);
                    _skipData.elapsed_time = time;
                    // With type 1 the frame also has realTime, which is used for actual_time and
                    // as the calorie duration. Otherwise the count time is used for both.
                    _skipData.actual_time = type == 1 ? realTime :  time;
                    _skipData.skip_count = count;
                    _skipData.setting = param;

                    int duration = type == 1 ? realTime : time;
                    double calories = calcCalories(duration, self.userInfo.weight);
                    // A device-supplied "calorie" replaces the value from user weight. The map
                    // must hold a Double under that key for the cast to work, and fat burn is then
                    // derived from whichever value was kept.
                    if (ret.containsKey("calorie")) {
                        calories = (double)ret.get("calorie");
                    }
                    _skipData.calories_burned = calories;
                    _skipData.fat_burn_efficiency = calcFatBurned(duration, _skipData.calories_burned);
                    _skipData.isStabilized = false;
                    // Posts a clone so that later frames updating _skipData do not change what
                    // listeners have already received.
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                }
                else if (packageType == 0xa1 || packageType == 0xa4) {
                    int mode = (int)ret.get("mode");
                    int setting = (int)ret.get("setting");
                    int jumptime = (int)ret.get("jumptime");
                    int time = (int)ret.get("time");
                    int jump = (int)ret.get("jump");
                    int avg = (int)ret.get("avg");
                    int fast = (int)ret.get("fast");
                    int freqsCount = (int)ret.get("freqsCount");
                    int mostJump = (int)ret.get("mostJump");
                    // A flat list of pairs: even indexes hold a duration and odd indexes hold the
                    // skip count for it. Example: [30, 50, 20, 40] becomes (30, 50) and (20, 40).
                    // The list must have an even length.
                    List<Integer> durations = (List<Integer>)ret.get("durations");
                    int realtime = 0;
                    if (packageType == 0xa4) {
                        realtime = (int)ret.get("realTime");
                    }

                    if (_lastTime > 0 && isShouba) {
                        _lastTime = 0;
                    }

                    // A repeated result timestamp skips this map entirely, including the ack.
                    if (_lastTime == time) {
                        continue;
                    }
                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                    }

                    // This uses the device's own timestamp, not the phone clock used by live
                    // frames.
                    _skipData.time = time;
                    _skipData.isStabilized = true;
                    _lastTime = time;

                    _skipData.freq_count = freqsCount;
                    _skipData.most_jump = mostJump;

                    // A mode outside 1 to 3 keeps whatever mode the live frames last set.
                    switch (mode) {
                        case 1:
                            _skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            _skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            _skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                            break;
                    }
                    ArrayList<ICSkipFreqData> freqs = new ArrayList<>();
                    for (int idx=0 ; idx<durations.size() ; idx = idx+2) {
                        ICSkipFreqData freq = new ICSkipFreqData();
                        freq.duration = durations.get(idx);
                        freq.skip_count = durations.get(idx+1);
                        freqs.add(freq);
                    }
                    _skipData.freqs = freqs;
                    _skipData.avg_freq = avg;
                    _skipData.fastest_freq = fast;
                    _skipData.elapsed_time = jumptime;
                    _skipData.actual_time = packageType == 0xa4 ? realtime : jumptime;
                    _skipData.skip_count = jump;
                    _skipData.setting = setting;

                    int duration = packageType == 0xa4 ? realtime : jumptime;
                    double calories = calcCalories(duration, self.userInfo.weight);
                    if (ret.containsKey("calorie")) {
                        calories = (double)ret.get("calorie");
                    }
                    _skipData.calories_burned = calories;
                    _skipData.fat_burn_efficiency = calcFatBurned(duration, _skipData.calories_burned);

                    // Not isShouba: every result is posted. isShouba: a repeated timestamp is
                    // dropped silently, and a timestamp below the threshold is logged and dropped.
                    // Both cases still record _lastUploadTime and still send the ack.
                    if (isShouba) {
                        if (_lastUploadTime != time) {
                            // records with an implausibly early timestamp are dropped
                            if (time < 978279517) {
                                ICLoggerHandler.logInfo(device.macAddr, "filter");
                            }
                            else {
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                            }
                            _lastUploadTime = time;
                        }
                    }
                    else {
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                    }
                    // Clearing the record makes the next live frame start a new one with
                    // skip_count -1.
                    _skipData = null;
                    // Acknowledges with the received package type as cmd. This runs after the
                    // isShouba filter, so filtered records are acknowledged too.
                    writeResp(packageType);
                }
                else if (packageType == 0xa3 || packageType == 0xa5) {
                    int mode = (int)ret.get("mode");
                    int setting = (int)ret.get("setting");
                    int jumptime = (int)ret.get("jumptime");
                    int time = (int)ret.get("time");
                    int jump = (int)ret.get("jump");
                    int avg = (int)ret.get("avg");
                    int fast = (int)ret.get("fast");
                    int freqsCount = (int)ret.get("freqsCount");
                    int mostJump = (int)ret.get("mostJump");
                    List<Integer> durations = (List<Integer>)ret.get("durations");
                    int realtime = 0;
                    if (packageType == 0xa5) {
                        realtime = (int)ret.get("realTime");
                    }
                    if (_lastTime > 0 && isShouba) {
                        _lastTime = 0;
                    }

                    // Shares _lastTime with the result branch, so a history record with the same
                    // timestamp as the last result is skipped too.
                    if (_lastTime == time) {
                        continue;
                    }
                    ICSkipData skipData = new ICSkipData();

                    skipData.time = time;
                    skipData.isStabilized = true;
                    _lastTime = time;

                    // A mode outside 1 to 3 leaves the default that the new ICSkipData object has.
                    switch (mode) {
                        case 1:
                            skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                            break;
                    }
                    ArrayList<ICSkipFreqData> freqs = new ArrayList<>();
                    for (int idx=0 ; idx<durations.size() ; idx = idx+2) {
                        ICSkipFreqData freq = new ICSkipFreqData();
                        freq.duration = durations.get(idx);
                        freq.skip_count = durations.get(idx+1);
                        freqs.add(freq);
                    }
                    skipData.freq_count = freqsCount;
                    skipData.most_jump = mostJump;
                    skipData.freqs = freqs;
                    skipData.avg_freq = avg;
                    skipData.fastest_freq = fast;
                    skipData.elapsed_time = jumptime;
                    skipData.actual_time = packageType == 0xa5 ? realtime : jumptime;
                    skipData.skip_count = jump;
                    skipData.setting = setting;

                    int duration = packageType == 0xa5 ? realtime : jumptime;
                    double calories = calcCalories(duration, self.userInfo.weight);
                    if (ret.containsKey("calorie")) {
                        calories = (double)ret.get("calorie");
                    }
                    skipData.calories_burned = calories;
                    skipData.fat_burn_efficiency = calcFatBurned(duration, skipData.calories_burned);

                    if (isShouba) {
                        if (_lastUploadTime != time) {
                            // records with an implausibly early timestamp are dropped
                            if (time < 978279517) {
                                ICLoggerHandler.logInfo(device.macAddr, "filter");
                            }
                            else {
                                // Posted as UploadHistoryData, not UploadData, so listeners can
                                // tell stored records from the current session.
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, skipData.clone());
                            }
                            _lastUploadTime = time;
                        }
                    }
                    else {
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, skipData.clone());
                    }
                    writeResp(packageType);
                }
                else if (packageType == 0xb0) {
                    int mode = (int)ret.get("mode");
                    int param = (int)ret.get("param");
                    int time = (int)ret.get("count_time");
                    int count = (int)ret.get("count");
                    int battery = (int)ret.get("battery");
                    int type = (int)ret.get("type");
                    int realTime = (int) ret.get("realTime");

                    if (_battery != battery) {
                        _battery = battery;
                        Map<String, Integer> maps = new HashMap<>();
                        maps.put("battery", battery);
                        maps.put("type", 4);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, maps);
                    }

                    // A stabilized record is a finished result, such as one from 0xb1, so the next
                    // live frame starts a new record instead of changing it.
                    if (_skipData != null && _skipData.isStabilized) {
                        _skipData = null;
                    }

                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                        _skipData.skip_count = -1;
                    }

                    ICConstant.ICSkipMode skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    switch (mode) {
                        case 1:
                            skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            skipMode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            skipMode = ICConstant.ICSkipMode.ICSkipModeCount;
                            break;
                        case 0 :
                            continue;
                    }

                    if (_skipData.skip_count == count && _skipData.elapsed_time == time && skipMode == _skipData.mode) {
                        continue;
                    }
                    _skipData.mode = skipMode;
                    _skipData.time = (int)(System.currentTimeMillis() / 1000);
                    _skipData.elapsed_time = time;
                    // actual_time and the calorie duration always come from realTime here, and
                    // elapsed_time keeps the count time.
                    _skipData.actual_time = realTime;
                    _skipData.skip_count = count;
                    _skipData.setting = param;

                    int duration = realTime;
                    double calories = calcCalories(duration, self.userInfo.weight);
                    _skipData.calories_burned = calories;
                    _skipData.fat_burn_efficiency = calcFatBurned(duration, _skipData.calories_burned);
                    _skipData.isStabilized = false;
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                }
                else if (packageType == 0xb1) {
                    int mode = (int)ret.get("mode");
                    int setting = (int)ret.get("setting");
                    int jumptime = (int)ret.get("jumptime");
                    // The start time is taken as ICCommon.getTimestamp() minus jumptime. Example:
                    // 5000 - 60 = 4940.
                    long time = ICCommon.getTimestamp();
                    int jump = (int)ret.get("jump");
                    int avg = (int)ret.get("avg");
                    int fast = (int)ret.get("fast");
                    List<Integer> durations = new ArrayList<>();
                    int realtime =  (int)ret.get("realTime");
                    ICConstant.ICSkipMode skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    switch (mode) {
                        case 1:
                            skipMode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            skipMode = ICConstant.ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            skipMode = ICConstant.ICSkipMode.ICSkipModeCount;
                            break;
                        case 0 :
                        continue;
                    }
                    // Drops a resend of the same result, matched by count, elapsed time and mode
                    // against the kept stabilized record. Because 0xb1 keeps _skipData, the second
                    // copy in a row is caught.
                    if (_skipData != null && _skipData.skip_count == jump && _skipData.elapsed_time == jumptime && skipMode == _skipData.mode && _skipData.isStabilized) {
                        ICLoggerHandler.logInfo(device.macAddr, "filter");
                        continue;
                    }

                    _skipData = new ICSkipData();
                    _skipData.time = (int)time - jumptime;
                    // No per-interval data comes in this packet, so the frequency fields are left
                    // at zero and empty.
                    _skipData.freq_count = 0;
                    _skipData.most_jump = 0;
                    _skipData.mode = skipMode;
                    ArrayList<ICSkipFreqData> freqs = new ArrayList<>();
                    _skipData.isStabilized = true;
                    _skipData.freqs = freqs;
                    _skipData.avg_freq = avg;
                    _skipData.fastest_freq = fast;
                    _skipData.elapsed_time = jumptime;
                    _skipData.actual_time = realtime;
                    _skipData.skip_count = jump;
                    _skipData.setting = setting;

                    int duration = realtime;
                    double calories = calcCalories(duration, self.userInfo.weight);
                    _skipData.calories_burned = calories;
                    _skipData.fat_burn_efficiency = calcFatBurned(duration, _skipData.calories_burned);

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                }
                else if (packageType == 0xa2) {
                    int battery = (int)ret.get("battery");
                    if (_battery != battery) {
                        _battery = battery;
                        Map<String, Integer> maps = new HashMap<>();
                        maps.put("battery", battery);
                        maps.put("type", 4);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, maps);
                    }
                }
            }

            // An empty decode result means the packet was complete but could not be parsed, so the
            // raw bytes are logged as hex.
            if (arr.size() == 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
            }
        }
        else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {

        }
        else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Sends command 0xc0 with the phone clock, the timezone, the skip mode and parameter, and the
     * user profile. It is sent first with mode 0 and parameter 0 when notify is enabled, and again
     * for every mode change.
     */
    private void updateInfo(int mode, int param)
    {
        int time = (int)(System.currentTimeMillis() / 1000);
        // getRawOffset leaves out daylight saving. Example: UTC+8 gives 28800 seconds.
        int timezone = TimeZone.getDefault().getRawOffset() / 1000;

        HashMap<String, Object> params = new HashMap<>();
        // Weight goes out in tenths, with the fraction cut off, and is capped at 3200. Example:
        // 60.75 gives 607, and 350 gives 3200.
        int weight = (int)(userInfo.weight * 10);
        if (userInfo.weight > 320) {
            weight = 3200;
        }
        params.put("device_type", getDeviceType());
        params.put("time", time);
        params.put("mode", mode);
        params.put("param", param);
        params.put("utc_offset", timezone);
        params.put("height", userInfo.height);
        params.put("age", userInfo.age);
        params.put("weight", weight);
        // Only ordinal 1 is sent as 1. Every other sex value is sent as 0.
        params.put("sex", userInfo.sex.ordinal() == 1 ? 1 : 0);

        List<byte[]> arr = _protocolHandler.encodeData(params, 0xc0);
        if (arr != null && arr.size() > 0) {
            for (byte[] data : arr) {
                writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Upper bits mark the link type: connect mode ORs the subtype into 0x60 and broadcast mode
     * into 0xe0. Example: subtype 2 gives 0x62 or 0xe2.
     */
    private int getDeviceType() {
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return 0x60 | self.scanInfo.deviceSubType;
        }
        return 0xe0 | self.scanInfo.deviceSubType;
    }
    /**
     * Sends command 0xc5 with the colour maps as given and the light mode ordinal, one packet
     * every 150 ms.
     */
    private void updateLightSetting(List<HashMap<String, Integer>> colors, int mode)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("colors", colors);
        params.put("mode",mode);
        List<byte[]> arr = _protocolHandler.encodeData(params, 0xc5);
        if (arr != null && arr.size() > 0) {
            for (byte[] data : arr) {
                writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends command 0xc1 with ota_flag 1. Nothing in this worker calls it.
     */
    private void enterOTA()
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("ota_flag", 1);
        List<byte[]> arr = _protocolHandler.encodeData(params, 0xc1);
        if (arr != null && arr.size() > 0) {
            for (byte[] data : arr) {
                writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Sends command 0xc2 with type 0. It acknowledges a result or history packet by putting its
     * package type in cmd.
     */
    private void writeResp(int type)
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("type", 0);
        params.put("cmd", type);
        List<byte[]> arr = _protocolHandler.encodeData(params, 0xc2);
        if (arr != null && arr.size() > 0) {
            for (byte[] data : arr) {
                writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Uses the same 0xc2 command as writeResp, but with type 1 and no cmd.
     */
    private void stopSkip()
    {
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("type", 1);
        List<byte[]> arr = _protocolHandler.encodeData(params, 0xc2);
        if (arr != null && arr.size() > 0) {
            for (byte[] data : arr) {
                writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
                try {
                    Thread.sleep(150);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Any Bluetooth adapter state change ends the worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state){
        postWorkerOver();
    }
    /**
     * Every state other than Connected is handled as a disconnect: the timer is stopped, the
     * worker ends and Disconnected is posted.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state,Exception error){
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        }
        else {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }
    /**
     * A discovery error or a null list cancels the connection. Without the Device Information
     * service, the chain goes straight to the main service and _deviceInfo keeps its defaults.
     */
    @Override
    public void onDiscoverServices(List<String> services,Exception error){
        if (error != null || services == null) {
            cancelConnect();
        }
        else{
            if (services.contains(DEVINFO_SERVICE_UUID)) {
                discoverCharacteristics(DEVINFO_SERVICE_UUID);
            }
            else {
                discoverCharacteristics(SERVICE_UUID);
            }
        }
    }

    @Override
    public void onDiscoverCharacteristics(String service,List<ICBleCharacteristicModel> characteristics,Exception error)
    {
        if (error != null) {
            cancelConnect();
        }
        else {
            if (service.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
                // Starts the chain of reads: one read is issued here, and each answer in
                // onUploadData issues the next.
                readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
                _deviceInfoUUIDsReadIndex++;
            }
            else if (service.equalsIgnoreCase(SERVICE_UUID)) {
                for (ICBleCharacteristicModel item : characteristics) {
                    if (item.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                        if ((item.property.intValue() & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                            break;
                        }
                    }
                }
                // Enabling notify is the last setup step. Its result arrives in
                // onUpdateNotificationState.
                setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            }
        }
    }

    @Override
    public void onWriteResult(String service,ICBleCharacteristicModel characteristic,Exception error)
    {
    }
    /**
     * Finishes connect-mode setup on the first successful notify change. Any later callback
     * returns early because _isConnected stays true for the worker's life.
     */
    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception error) {
        super.onUpdateNotificationState(service, characteristic, error);
        if (error != null) {
            cancelConnect();
        }
        else {
            if (_isConnected) {
                return;
            }

            // User info and the clock are sent before Connected is posted. This blocks for 150 ms
            // per packet.
            updateInfo(0, 0);

            _isConnected = true;
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo, _deviceInfo.clone());
        }
    }

    /**
     * Device Information answers fill _deviceInfo and move the read chain along. Main-service data
     * goes to the packet parser.
     */
    @Override
    public void onUploadData(byte[] data,String service,ICBleCharacteristicModel characteristic,Exception error)
    {
        if (service.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MAC_UUID)) {
                // The bytes read here are not used. The MAC comes from the scanned device record.
                _deviceInfo.mac = device.macAddr;
            }
            else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MODEL_UUID)) {
                // Decoded with the platform default charset.
                _deviceInfo.model = new String(data);
            }
            else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_FIRMWAREVER_UUID)) {
                _deviceInfo.firmwareVer = new String(data);
            }
            else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SOFTWAREVER_UUID)) {
                _deviceInfo.softwareVer = new String(data);
            }
            else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_HARDWAREVER_UUID)) {
                _deviceInfo.hardwareVer = new String(data);
            }
            else if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MANFNAME_UUID)) {
                _deviceInfo.manufactureName = new String(data);
            }

            // After the last read the index equals the list size (6), so the chain moves on to
            // main-service discovery.
            if (_deviceInfoUUIDsReadIndex == _deviceInfoUUIDs.size()) {
                discoverCharacteristics(SERVICE_UUID);
            }
            else {
                readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
                _deviceInfoUUIDsReadIndex++;
            }
        }
        else if (service.equalsIgnoreCase(SERVICE_UUID)) {
            // addData may return an Imperfect status until the rest of a split packet arrives.
            ICBleProtocolPacketData packetData = _protocolHandler.addData(data);
            handlePacketData(packetData, characteristic.characteristic);
        }
    }

    /**
     * Runs a setting command and reports one feedback code for it. Success means the packets were
     * written; no reply from the device is awaited.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId,ICSettingPublishEvent.ICSettingPublishCode type,Object data)
    {
        // In connect mode, every command fails until the notify setup has completed.
        if (!_isConnected) {
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }

        // The new user info is stored before dispatch and is used for later calorie values. The
        // command itself then falls through to FunctionIsNotSupport in both modes.
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            self.push_type = 1;
            self.userInfo = ((ICUserInfo)data).clone();
        }
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
        else {
            // Type 0 carries the mode and setting directly, and any other type carries an
            // ICSkipParam under "ext". The wire mode is the enum ordinal plus 1, so ordinal 1 is
            // sent as 2.
            if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipMode) {
                Map<String, Object> d = (Map<String, Object>)data;
                int settingType = (int)d.get("type");
                if (settingType == 0) {
                    ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode)d.get("mode");
                    int param = (int)d.get("setting");
                    updateInfo(mode.ordinal() + 1, param);
                }
                else {
                    ICSkipParam param = (ICSkipParam) d.get("ext");
                    if (param == null) {
                        postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                        return;
                    }

                    updateInfo(param.mode.ordinal() + 1, param.param);
                }
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
            else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipLightSetting) {
                HashMap<String, Object> d = (HashMap<String, Object>)data;
                List<HashMap<String, Integer>> colors = (List<HashMap<String, Integer>>)d.get("colors");
                int mode = ((ICConstant.ICSkipLightMode)d.get("mode")).ordinal();
                updateLightSetting(colors, mode);
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
            else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipStop) {
                stopSkip();
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
            else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipSoundSetting) {
                // Sound settings are sent only when deviceFlag is 2. Any other value gets
                // FunctionIsNotSupport.
                if (scanInfo.deviceFlag != 2) {
                    self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
                    return;
                }
                updateSoundSetting((ICSkipSoundSettingData)data);
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
            else {
                self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }
        }
    }

    /**
     * Broadcast mode only stops scanning and ends the worker. Connect mode turns notify off first
     * while still connected, then waits 150 ms before the base stop.
     */
    @Override
    public void stop() {
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.bStop = true;
            stopScan();
            postWorkerOver();
        }
        else {
            if (this.state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            }
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.stop();
        }
    }

    @Override
    public void onScanDevice(ICBleUScanDeviceModel scanDevice) {
        // Broadcast data goes through the same parser as notify data. "BROAD" stands in for the
        // characteristic name.
        if (scanDevice.manfactureData != null) {
            ICBleProtocolPacketData packetData = _protocolHandler.addData(scanDevice.manfactureData);
            handlePacketData(packetData, "BROAD");
        }
    }
}
