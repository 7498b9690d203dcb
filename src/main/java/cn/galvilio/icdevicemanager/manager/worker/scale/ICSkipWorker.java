/*
 * Runs a jump-rope device over Bluetooth LE, either through a GATT link or, in broadcast mode,
 * from advertisement manufacturer data. In connect mode the callbacks form a chain: services are
 * discovered, the device-information characteristics are read one at a time, then notifications on
 * the main service are enabled, after which an initial 0xc0 sync is written and the connected and
 * device-info events are posted. Bytes from notifications or scans go into one jump-rope protocol
 * handler, and each complete packet is decoded into maps that become real-time, history, result or
 * battery events. The fields _skipData, _lastTime and _battery keep the last reported values so
 * repeated packets are dropped. Setting commands are encoded by the same handler and written
 * directly, with a 150 ms pause after each packet.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.data.ICSkipFreqData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipLightMode;
import cn.galvilio.icdevicemanager.model.other.ICConstant.ICSkipMode;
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

public class ICSkipWorker extends ICBaseWorker {

    /**
     * Main data service: the device sends its packets on the notify characteristic (FFB2) and
     * takes encoded commands on the write characteristic (FFB1).
     */
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";

    /**
     * Standard Device Information service (0x180A); the characteristics below are manufacturer
     * name, model number, firmware, hardware and software revision, and System ID, from which a
     * MAC address is built.
     */
    private static final String DEVINFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTICS_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002a26-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002a27-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002a28-0000-1000-8000-00805f9b34fb";

    private static final String CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";

    /**
     * Set once the worker has posted its connected event, and never cleared; onSettingCmdEvent
     * refuses commands while it is false.
     */
    boolean _isConnected;

    private ICDeviceInfo _deviceInfo;


    /**
     * Device-information characteristics in the order they are read, one per callback; the read
     * index always points at the next entry still to request.
     */
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;


    boolean _bStabilized;

    boolean _isCall;

    private ICTimer _delayTimer;

    private ICBleProtocol _protocolHandler;


    /**
     * Write queue: each entry is a list of packets written in turn, _writeIndex is the packet
     * within the head entry, and _isWriting is true while a write is outstanding.
     */
    private boolean _isWriting;
    private ArrayList<ICBaseWorker.ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;

    /**
     * Device timestamp of the last history or result packet handled; a packet with the same time
     * is skipped. It starts at 0, so a packet stamped 0 is skipped too.
     */
    private int _lastTime = 0;

    /**
     * Last battery level posted; -1 at start so the first reading always differs and is posted.
     */
    int _battery;

    @Override
    public void initWorker() {
        _isConnected = false;

        _deviceInfoUUIDs = new ArrayList<>();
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


        // One handler per worker, fed by both onUploadData and onScanDevice, so notification and
        // advertisement bytes share its state.
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRope);


        // In broadcast mode there is no link: the worker is connected at once, and data arrives
        // through onScanDevice.
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            _isConnected = true;
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            startScan();
        } else {
            connect();
        }
    }

    @Override
    public void dealloc() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Queues packets under event id 0.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBaseWorker.ICBleWriteDataObject writeObject = new ICBleWriteDataObject();
        writeObject.eventId = 0;
        writeObject.datas = datas;
        addWriteDatas(writeObject);
    }

    /**
     * Appends to the queue and starts writing only when the queue was empty and idle; otherwise
     * writeNext picks the entry up once those ahead of it are done. Null or empty input is logged
     * and dropped.
     */
    private void addWriteDatas(ICBaseWorker.ICBleWriteDataObject writeObject) {
        if (writeObject == null || writeObject.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }

        int count = _writeDatas.size();
        _writeDatas.add(writeObject);


        // Both conditions are needed: checking only _isWriting could restart the head entry at
        // packet 0 after writeNext has cleared the flag but before it has written the next packet.
        if (!_isWriting && count == 0) {
            _writeIndex = 0;

            List<byte[]> currentDatas = _writeDatas.get(0).datas;

            _isWriting = true;
            writeData(currentDatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Advances to the next packet of the head entry, or drops the head and starts the next entry
     * at packet 0. For a head of 2 packets: after packet 0, the index becomes 1 and packet 1 is
     * written; after that, the index reaches 2, the head is removed and the next entry's packet 0
     * follows, or writing stops with _isWriting left false.
     */
    private void writeNext() {
        int count = _writeDatas.size();
        if (count == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }

        _writeIndex++;
        _isWriting = false;

        List<byte[]> currentDatas = _writeDatas.get(0).datas;
        if (_writeIndex >= currentDatas.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);

            if (_writeDatas.size() != 0) {
                currentDatas = _writeDatas.get(0).datas;
            } else {
                currentDatas = null;
            }
        }

        if (currentDatas != null) {
            _isWriting = true;
            writeData(currentDatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Burns 12 × weight kcal per hour, so each second adds weight × 12 / 3600; the × 1000 and /
     * 1000 cancel. Zero is returned for times under 1 s or a weight of zero or less, which covers
     * user info that carries no weight.
     */
    private double calcCalories(long elapsed_time, double weight_kg) {
        if (elapsed_time < 1 || weight_kg <= 0) {
            return 0;
        }
        // At 60.9 kg for 7 s: 7 * 730.8 * 1000 / 3600 / 1000 = 1.421, kept to 1.4 by ICCommon.ceil.
        double calories_burned = elapsed_time * (weight_kg * 3 * 4) * 1000 / 3600 / 1000;
        /**
         *
         *  3600 second 3 * 4 Calorie
         *   X second   y? Calorie  ==>  y = 3 * 4 * weight * x / 3600
         */
        return ICCommon.truncateToTenth(calories_burned);
    }

    /**
     * Scales the calories burned so far to an hourly rate: 1.4 kcal over 7 s gives 1.4 / 7 × 3600
     * = 720.0. Zero is returned for times under 1 s or no calories, which also avoids dividing by
     * zero.
     */
    private double calcFatBurned(long elapsed_time, double calories_burned) {
        if (elapsed_time < 1 || calories_burned <= 0) {
            return 0;
        }
        double fat_burn_efficiency = calories_burned / elapsed_time * 3600;
        return ICCommon.truncateToTenth(fat_burn_efficiency);
    }


    /**
     * Record shared across packets: real-time packets update it in place, a 0xa1/0xa4 result
     * finishes it and sets it to null, and an 0xb1 result replaces it with a stabilized record.
     */
    ICSkipData _skipData;

    /**
     * Only a complete (Perfect) packet is decoded; an Imperfect status means more bytes are needed
     * and nothing happens. One packet can decode into several maps, each dispatched by its
     * package_type. Decoded fields are cast straight to int, so a missing key ends the call with
     * an exception.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData, String uuid) {
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // An empty result is logged after the loop, with the raw bytes in hex.
            List<Map<String, Object>> result = _protocolHandler.decodeData(packetData.data, 0);
            for (Map<String, Object> dict : result) {
                Integer packageType = (Integer) dict.get("package_type");
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(result));
                if (packageType == 0xa0) { // 0xa0 real-time skip data
                    int mode = (int) dict.get("mode");
                    int setting = (int) dict.get("param");
                    int skip_time = (int) dict.get("count_time");
                    int skip_count = (int) dict.get("count");
                    int battery = (int) dict.get("battery");
                    // A type of 1 means the packet also carries realTime, which then feeds the
                    // calorie figures in place of count_time.
                    int adv_real_time = (int) dict.get("type");
                    int real_time = 0;
                    if (adv_real_time == 1) {
                        real_time = (int) dict.get("realTime");
                    }

                    // A battery change is posted on its own as a map tagged with type 4, before
                    // the mode check, so it is posted even for mode 0.
                    if (_battery != battery) {
                        _battery = battery;

                        HashMap<String, Integer> model = new HashMap<>();
                        model.put("battery", battery);
                        model.put("type", 4);

                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, model);
                    }

                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                        // A count of -1 keeps the first packet from matching the duplicate filter
                        // below.
                        _skipData.skip_count = -1;
                    }

                    // A mode value outside 0–3 leaves Freedom in place.
                    ICSkipMode skipMode = ICSkipMode.ICSkipModeFreedom;

                    switch (mode) {
                        case 0:
                            // Mode 0 posts nothing beyond the battery update above; later maps in
                            // the same decoded result are still processed.
                            continue;
                        case 1:
                            skipMode = ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            skipMode = ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            skipMode = ICSkipMode.ICSkipModeCount;
                            break;
                    }

                    // Unchanged count, elapsed time and mode mean a repeat of the last real-time
                    // packet, so nothing is posted.
                    if ((_skipData.skip_count == skip_count) && (_skipData.elapsed_time == skip_time) && (skipMode == _skipData.mode)) {
                        continue;
                    }

                    _skipData.mode = skipMode;
                    // Real-time records are stamped with the host clock in seconds, not a device
                    // time.
                    _skipData.time = (int) (System.currentTimeMillis() / 1000);
                    _skipData.elapsed_time = skip_time;
                    _skipData.skip_count = skip_count;
                    _skipData.setting = setting;
                    // Applied only after elapsed_time is stored, so only the calorie figures use
                    // realTime: count_time 30 with realTime 28 stores 30 but computes calories
                    // from 28 s.
                    if (adv_real_time == 1) {
                        skip_time = real_time;
                    }

                    _skipData.calories_burned = calcCalories(skip_time, self.userInfo.weight);
                    _skipData.fat_burn_efficiency = calcFatBurned(skip_time, _skipData.calories_burned);


                    // Marks the record as in progress; the 0xb0 branch checks this flag to decide
                    // whether to start a new record.
                    _skipData.isStabilized = false;

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());

                } else if (packageType == 0xa3 || packageType == 0xa5) {

                    // History record (0xa3, or 0xa5 with realTime): built in a new object so the
                    // live _skipData is untouched, posted as history, then acknowledged.
                    int mode = (int) dict.get("mode");
                    int setting = (int) dict.get("setting");
                    int skip_time = (int) dict.get("jumptime");
                    int time = (int) dict.get("time");
                    int skip_count = (int) dict.get("jump");
                    int avg_freq = (int) dict.get("avg");
                    int fastest_freq = (int) dict.get("fast");
                    int freq_count = (int) dict.get("freqsCount");
                    int most_jump = (int) dict.get("mostJump");
                    List<Integer> durations = (List<Integer>) dict.get("durations");

                    int real_time = 0;
                    if (packageType == 0xa5) {
                        real_time = (int) dict.get("realTime");
                    }


                    // The device time identifies the record; a second copy with the same time is
                    // neither posted nor acknowledged.
                    if (_lastTime == time) {
                        continue;
                    }

                    ICSkipData skip_data = new ICSkipData();

                    skip_data.time = time;
                    skip_data.isStabilized = true;
                    _lastTime = time;

                    // A mode outside 1–3 leaves skip_data.mode at its default.
                    switch (mode) {
                        case 1:
                            skip_data.mode = ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            skip_data.mode = ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            skip_data.mode = ICSkipMode.ICSkipModeCount;
                            break;
                    }


                    List<ICSkipFreqData> freqs = new ArrayList<>();

                    // durations is a flat list of pairs, duration then count: [10, 25, 8, 20]
                    // gives two entries (10, 25) and (8, 20). It must hold an even number of
                    // values, since i + 1 is read for each pair.
                    for (int i = 0; i < durations.size(); i += 2) {
                        ICSkipFreqData freq = new ICSkipFreqData();
                        freq.duration = durations.get(i);
                        freq.skip_count = durations.get(i + 1);
                        freqs.add(freq);
                    }

                    skip_data.freq_count = freq_count;
                    skip_data.most_jump = most_jump;
                    skip_data.freqs = freqs;
                    skip_data.avg_freq = avg_freq;
                    skip_data.fastest_freq = fastest_freq;
                    skip_data.elapsed_time = skip_time;
                    skip_data.skip_count = skip_count;
                    skip_data.setting = setting;

                    // 0xa5 computes calories from realTime while elapsed_time keeps jumptime; 0xa3
                    // uses jumptime for both.
                    if (packageType == 0xa5) {
                        skip_data.calories_burned = calcCalories(real_time, self.userInfo.weight);
                        skip_data.fat_burn_efficiency = calcFatBurned(real_time, skip_data.calories_burned);
                    } else {
                        skip_data.calories_burned = calcCalories(skip_time, self.userInfo.weight);
                        skip_data.fat_burn_efficiency = calcFatBurned(skip_time, skip_data.calories_burned);
                    }

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, skip_data.clone());
                    // Acknowledges the record with a 0xc2 response that echoes this package type.
                    writeResp(packageType);
                } else if (packageType == 0xa1 || packageType == 0xa4) {

                    // Session result (0xa1, or 0xa4 with realTime): finishes the shared record,
                    // posts it as live data rather than history, then clears it so the next
                    // real-time packet starts a new one.
                    int mode = (int) dict.get("mode");
                    int setting = (int) dict.get("setting");
                    int skip_time = (int) dict.get("jumptime");
                    int time = (int) dict.get("time");
                    int skip_count = (int) dict.get("jump");
                    int avg_freq = (int) dict.get("avg");
                    int fastest_freq = (int) dict.get("fast");
                    int freq_count = (int) dict.get("freqsCount");
                    int most_jump = (int) dict.get("mostJump");
                    List<Integer> durations = (List<Integer>) dict.get("durations");

                    int real_time = 0;
                    if (packageType == 0xa4) {
                        real_time = (int) dict.get("realTime");
                    }

                    // Shares _lastTime with the history branch, so a result and a history record
                    // with the same device time count as one.
                    if (_lastTime == time) {
                        continue;
                    }

                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                    }

                    _skipData.time = time;
                    _skipData.isStabilized = true;
                    _lastTime = time;

                    _skipData.freq_count = freq_count;
                    _skipData.most_jump = most_jump;

                    switch (mode) {
                        case 1:
                            _skipData.mode = ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            _skipData.mode = ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            _skipData.mode = ICSkipMode.ICSkipModeCount;
                            break;
                    }


                    List<ICSkipFreqData> freqs = new ArrayList<>();

                    for (int i = 0; i < durations.size(); i += 2) {
                        ICSkipFreqData freq = new ICSkipFreqData();
                        freq.duration = durations.get(i);
                        freq.skip_count = durations.get(i + 1);
                        freqs.add(freq);
                    }

                    _skipData.freqs = freqs;
                    _skipData.avg_freq = avg_freq;
                    _skipData.fastest_freq = fastest_freq;
                    _skipData.elapsed_time = skip_time;
                    _skipData.skip_count = skip_count;
                    _skipData.setting = setting;

                    if (packageType == 0xa4) {
                        skip_time = real_time;
                    }
                    _skipData.calories_burned = calcCalories(skip_time, self.userInfo.weight);
                    _skipData.fat_burn_efficiency = calcFatBurned(skip_time, _skipData.calories_burned);

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                    // Clearing here makes the next 0xa0 or 0xb0 packet create a new record with
                    // the -1 sentinel.
                    _skipData = null;

                    writeResp(packageType);
                } else if (packageType == 0xb0) {
                    // Real-time variant that always carries realTime; calories always come from
                    // realTime, and the type field is read but not used.
                    int mode = (int) dict.get("mode");
                    int setting = (int) dict.get("param");
                    int skip_time = (int) dict.get("count_time");
                    int skip_count = (int) dict.get("count");
                    int battery = (int) dict.get("battery");
                    int adv_real_time = (int) dict.get("type");
                    int real_time = (int) dict.get("realTime");

                    if (_battery != battery) {
                        _battery = battery;
                        HashMap<String, Integer> model = new HashMap<>();
                        model.put("battery", battery);
                        model.put("type", 4);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, model);
                    }

                    // A stabilized record comes from a finished session (0xb1), so a new one is
                    // started rather than updating it.
                    if (_skipData != null && _skipData.isStabilized) {
                        _skipData = null;
                    }

                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                        _skipData.skip_count = -1;
                    }

                    ICSkipMode skipMode = ICSkipMode.ICSkipModeFreedom;

                    switch (mode) {
                        case 0:
                            continue;
                        case 1:
                            skipMode = ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            skipMode = ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            skipMode = ICSkipMode.ICSkipModeCount;
                            break;
                    }

                    if ((_skipData.skip_count == skip_count) && (_skipData.elapsed_time == skip_time) && (skipMode == _skipData.mode)) {
                        continue;
                    }

                    _skipData.mode = skipMode;
                    _skipData.time = (int) (System.currentTimeMillis() / 1000);
                    _skipData.elapsed_time = skip_time;
                    _skipData.skip_count = skip_count;
                    _skipData.setting = setting;

                    _skipData.calories_burned = calcCalories(real_time, self.userInfo.weight);
                    _skipData.fat_burn_efficiency = calcFatBurned(real_time, _skipData.calories_burned);

                    _skipData.isStabilized = false;

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());

                } else if (packageType == 0xb1) {
                    // Result variant with no frequency breakdown: freqs is empty, freq_count and
                    // most_jump are 0, and the record is stamped with ICCommon.getTimestamp.
                    // Unlike 0xa1/0xa4 it sends no acknowledgement, and the new record stays in
                    // _skipData.
                    int mode = (int) dict.get("mode");
                    int setting = (int) dict.get("setting");
                    int skip_time = (int) dict.get("jumptime");
                    long time = ICCommon.getTimestamp();
                    int skip_count = (int) dict.get("jump");
                    int avg_freq = (int) dict.get("avg");
                    int fastest_freq = (int) dict.get("fast");
                    ArrayList<Integer> arr_count = new ArrayList<Integer>();
                    int freq_count = 0;
                    int most_jump = 0;
                    int real_time = (int) dict.get("realTime");


                    ICSkipMode skipMode = ICSkipMode.ICSkipModeFreedom;

                    switch (mode) {
                        case 0:
                            continue;
                        case 1:
                            skipMode = ICSkipMode.ICSkipModeFreedom;
                            break;
                        case 2:
                            skipMode = ICSkipMode.ICSkipModeTiming;
                            break;
                        case 3:
                            skipMode = ICSkipMode.ICSkipModeCount;
                            break;
                    }

                    // Only a repeat of an already stabilized record is dropped; the first 0xb1
                    // after real-time 0xb0 updates is posted even with the same count and time.
                    if (_skipData != null && (_skipData.skip_count == skip_count) && (_skipData.elapsed_time == skip_time) &&
                            (skipMode == _skipData.mode) && _skipData.isStabilized) {
                        ICLoggerHandler.logInfo(device.macAddr, "filter");
                        continue;
                    }

                    _skipData = new ICSkipData();

                    _skipData.time = (int) time;
                    _skipData.freq_count = freq_count;
                    _skipData.most_jump = most_jump;
                    _skipData.mode = skipMode;

                    List<ICSkipFreqData> freqs = new ArrayList<>();
                    _skipData.isStabilized = true;

                    _skipData.freqs = freqs;
                    _skipData.avg_freq = avg_freq;
                    _skipData.fastest_freq = fastest_freq;
                    _skipData.elapsed_time = skip_time;
                    _skipData.skip_count = skip_count;
                    _skipData.setting = setting;

                    _skipData.calories_burned = calcCalories(real_time, self.userInfo.weight);
                    _skipData.fat_burn_efficiency = calcFatBurned(real_time, _skipData.calories_burned);

                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                } else if (packageType == 0xa2) {
                    // Battery-only packet; posted only on change, like the battery updates above.
                    int battery = (int) dict.get("battery");

                    if (_battery != battery) {
                        _battery = battery;
                        HashMap<String, Integer> model = new HashMap<>();
                        model.put("battery", battery);
                        model.put("type", 4);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, model);
                    }
                }
            }
            if (result.size() == 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {

        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            // Packets failing the protocol check are logged and dropped; the handler is not reset
            // here.
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    /**
     * Sends command 0xc0 with the host time in seconds, the mode and its parameter, and the raw
     * UTC offset in seconds, which excludes daylight saving: UTC+8 gives 28800. Packets are
     * written directly, not through the write queue, with a 150 ms sleep on the calling thread
     * after each one.
     */
    private void updateInfo(int mode, int setting) {
        int time = (int)(System.currentTimeMillis() / 1000);
        int timezoneOffset = TimeZone.getDefault().getRawOffset() / 1000;

        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("time", time);
        params.put("mode", mode);
        params.put("param", setting);
        params.put("utc_offset", timezoneOffset);
        List<byte[]> datas = _protocolHandler.encodeData(params, 0xc0);
        if (datas != null && datas.size() > 0) {
            for (byte[] data : datas) {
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
     * Device type byte from the link kind and the scanned subtype: subtype 3 gives 0x63 in connect
     * mode and 0xe3 otherwise. A subtype that sets bits 0x20 or above overlaps the prefix bits.
     */
    private int getDeviceType() {
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return 0x60 | self.scanInfo.deviceSubType;
        } else {
            return 0xe0 | self.scanInfo.deviceSubType;
        }
    }

    /**
     * Sends command 0xc5 with the color list and the light mode.
     */
    private void updateLightSetting(List<HashMap<String, Integer>> colors, int mode) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("colors", colors) ;
        params.put("mode", mode);
        List<byte[]> datas = _protocolHandler.encodeData(params, 0xc5);
        if (datas != null && datas.size() > 0) {
            for (byte[] data : datas) {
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
     * Sends command 0xc1 with ota_flag 1.
     */
    private void enterOTA() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("ota_flag", 1) ;
        List<byte[]> datas = _protocolHandler.encodeData(params, 0xc1);
        if (datas != null && datas.size() > 0) {
            for (byte[] data : datas) {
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
     * Acknowledges a received package with command 0xc2, type 0, and the package type echoed as
     * cmd.
     */
    private void writeResp(int cmd) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("type", 0) ;
        params.put("cmd", cmd);
        List<byte[]> datas = _protocolHandler.encodeData(params, 0xc2);
        if (datas != null && datas.size() > 0) {
            for (byte[] data : datas) {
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
     * Uses the same 0xc2 command as writeResp, but with type 1 and no cmd field.
     */
    private void stopSkip() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("device_type", getDeviceType());
        params.put("type", 1) ;
        List<byte[]> datas = _protocolHandler.encodeData(params, 0xc2);
        if (datas != null && datas.size() > 0) {
            for (byte[] data : datas) {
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
     * Any change of the Bluetooth adapter state ends the worker, whatever the new state is.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    /**
     * Connected starts service discovery; every other state tears down, ending the worker before
     * posting the disconnected event.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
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
     * A device with the information service reads it first and reaches the main service from
     * onUploadData; otherwise the main service is discovered at once.
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        if (error != null || services == null) {
            cancelConnect();
        } else {
            if (services.contains(DEVINFO_SERVICE_UUID)) {
                discoverCharacteristics(DEVINFO_SERVICE_UUID);
            } else {
                discoverCharacteristics(SERVICE_UUID);
            }
        }
    }

    @Override
    public void onDiscoverCharacteristics(String serviceUUID, List<ICBleCharacteristicModel> characteristics, Exception error) {
        if (serviceUUID.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            // Starts the read chain with the first entry; each read result in onUploadData
            // requests the next, until the index reaches the list size.
            readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
            _deviceInfoUUIDsReadIndex++;
        } else if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {

            for (ICBleCharacteristicModel model : characteristics) {
                if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)
                        && (model.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    break;
                }
            }

            // Enabling notifications completes the setup; the result arrives in
            // onUpdateNotificationState.
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        }
    }

    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel characteristicModel, Exception error) {
        // The base class handles the callback first.
        super.onUpdateNotificationState(serviceUUID, characteristicModel, error);

        // _isConnected is set here (or at start in broadcast mode) and never cleared, so the steps
        // below run on the first notification callback only.
        if (_isConnected) {
            return;
        }

        // Syncs host time and time zone with mode 0 before reporting connected.
        updateInfo(0, 0);

        _isConnected = true;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        // Device info holds whatever the read chain filled in; without the information service its
        // fields keep their defaults.
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo, _deviceInfo.clone());
    }

    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel characteristicModel, Exception error) {
        // Device-information reads continue the read chain; main-service data goes to the protocol
        // handler.
        if (serviceUUID.equalsIgnoreCase(DEVINFO_SERVICE_UUID)) {
            if (characteristicModel.characteristic.equalsIgnoreCase(CHARACTERISTICS_MAC_UUID)) {
                // Builds the MAC from the System ID: the last three bytes, then the first three,
                // each reversed, so bytes d0…d7 give d7 d6 d5 d2 d1 d0. At least three bytes are
                // needed.
                byte[] macBytes = new byte[6];
                macBytes[0] = data[data.length - 1];
                macBytes[1] = data[data.length - 2];
                macBytes[2] = data[data.length - 3];
                macBytes[3] = data[2];
                macBytes[4] = data[1];
                macBytes[5] = data[0];
                _deviceInfo.mac = ICCommon.byte2hex(macBytes);
                // The hex string has its spaces removed before ICCommon.prettyMacAddr formats it.
                _deviceInfo.mac = ICCommon.prettyMacAddr(_deviceInfo.mac.replace(" ", ""));
            } else if (characteristicModel.characteristic.equalsIgnoreCase(CHARACTERISTICS_MODEL_UUID)) {
                // Text characteristics are decoded with the platform default charset.
                _deviceInfo.model = new String(data);
            } else if (characteristicModel.characteristic.equalsIgnoreCase(CHARACTERISTICS_FIRMWAREVER_UUID)) {
                _deviceInfo.firmwareVer = new String(data);
            } else if (characteristicModel.characteristic.equalsIgnoreCase(CHARACTERISTICS_SOFTWAREVER_UUID)) {
                _deviceInfo.softwareVer = new String(data);
            } else if (characteristicModel.characteristic.equalsIgnoreCase(CHARACTERISTICS_HARDWAREVER_UUID)) {
                _deviceInfo.hardwareVer = new String(data);
            } else if (characteristicModel.characteristic.equalsIgnoreCase(CHARACTERISTICS_MANFNAME_UUID)) {
                _deviceInfo.manufactureName = new String(data);
            }

            // Once all six reads are done the chain moves on to the main service.
            if (_deviceInfoUUIDsReadIndex == _deviceInfoUUIDs.size()) {
                discoverCharacteristics(SERVICE_UUID);
            } else {
                readData(DEVINFO_SERVICE_UUID, _deviceInfoUUIDs.get(_deviceInfoUUIDsReadIndex));
                _deviceInfoUUIDsReadIndex++;
            }

        } else if (serviceUUID.equalsIgnoreCase(SERVICE_UUID)) {
            // Each notification chunk is added to the handler, and the resulting status decides in
            // handlePacketData whether anything is decoded.
            ICBleProtocolPacketData packetData = _protocolHandler.addData(data);
            handlePacketData(packetData, characteristicModel.characteristic);
        }
    }

    /**
     * Write results are not acted on; the command writers pace themselves with fixed sleeps
     * instead.
     */
    @Override
    public void onWriteResult(String serviceUUID, ICBleCharacteristicModel characteristicModel, Exception error) {


    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode cmd, Object data) {
        // In connect mode, any command arriving before the first notification callback is
        // answered as failed.
        if (!_isConnected) {
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }

        // Stored before the broadcast check, so the weight used by calcCalories updates in both
        // modes, though broadcast mode still answers with not supported.
        if (cmd == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            self.push_type = 1;
            self.userInfo = ((ICUserInfo) data).clone();
        }


        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }

        if (cmd == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            Map<String, Object> info = (Map<String, Object>) data;
            // Sent as ordinal plus one, so the first constant becomes 1; mode 0 is used only by
            // the sync when the connection is set up.
            ICSkipMode mode = (ICSkipMode) info.get("mode");
            int setting = (int) info.get("setting");
            updateInfo(mode.ordinal() + 1, setting);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (cmd == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipLightSetting) {
            HashMap<String, Object> info = (HashMap<String, Object>) data;
            List<HashMap<String, Integer>> colors = (List<HashMap<String, Integer>>)info.get("colors");
            ICSkipLightMode mode = (ICSkipLightMode) info.get("mode");
            // The light mode is sent as its bare ordinal, starting at 0.
            updateLightSetting(colors, mode.ordinal());
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        } else if (cmd == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipStop) {
            stopSkip();
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
    }

    @Override
    public void stop() {
        // Broadcast mode has no link, so stopping means ending the scan and the worker. Connect
        // mode turns notifications off first when connected, waits 150 ms for that write, then
        // lets the base class stop.
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
        } else {
            if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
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
    public void onScanDevice(ICBleUScanDeviceModel model) {
        // Only advertisements with manufacturer data are fed to the protocol handler, which parses
        // them the same way as notification data; "BROAD" is passed as the source label.
        if (model.manfactureData != null) {
            ICBleProtocolPacketData packetData = _protocolHandler.addData(model.manfactureData);
            handlePacketData(packetData, "BROAD");
        }

    }
}
