package cn.galvilio.icdevicemanager.manager.worker.skip;

import android.os.Handler;
import android.os.HandlerThread;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICConfigManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICThreadManager;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.ICBlePublishEvent;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Worker for a skip station reached over service FFC0, which relays data for several node ids. The
 * write characteristic found at discovery decides between the base and non-base variants, and that
 * choice changes node id mapping and which settings are supported.
 */
public class ICBaseSt3IN1SkipWorker extends ICBaseWorker {
    private static final String DEVINFO_SERVICE_UUID = "0000180a-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002a24-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002a28-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002a26-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002a27-0000-1000-8000-00805f9b34fb";
    private ArrayList<String> _deviceInfoUUIDs;
    private ICDeviceInfo _deviceInfo;
    private int _deviceInfoUUIDsReadIndex;
    private static final String SERVICE_UUID = "0000FFC0-0000-1000-8000-00805F9B34FB";
    private String CHARACTERISTICS_WRITE_UUID = "0000FFF5-0000-1000-8000-00805F9B34FB";
    private String CHARACTERISTICS_NOTIFY_UUID = "0000FFF4-0000-1000-8000-00805F9B34FB";
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    private int _nodeId;
    boolean _isCall;
    boolean _isConnected;
    int _battery;
    ICSkipData _skipData;
    private boolean _isWriting;
    boolean _bStabilized;
    private ICBleProtocol _protocolHandler;
    private ICTimer _delayTimer;
    private boolean _isBaseSt;
    private Map<Integer, Integer> _eventMaps;

    @Override
    public void initWorker() {
        // Discovery overwrites this, so node id remapping is off until the characteristics are
        // known.
        _isBaseSt = true;

        _eventMaps = new HashMap<>();
        _isConnected = false;
        _isReadingUserInfo = false;
        _deviceInfoUUIDs = new ArrayList<>();
        _deviceInfoUUIDs.add(CHARACTERISTICS_MAC_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_MODEL_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_SOFTWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_FIRMWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_HARDWAREVER_UUID);
        _deviceInfoUUIDs.add(CHARACTERISTICS_MANFNAME_UUID);
        _deviceInfoUUIDsReadIndex = 0;

        _nodeId = scanInfo.nodeId;
        _deviceInfo = new ICDeviceInfo();
        _bStabilized = false;
        _isCall = false;
        _isWriting = false;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;
        _battery = -1;

        workHandlerThread = new HandlerThread("workThread3iN1W");
        workHandlerThread.start();
        workHandler = new Handler(workHandlerThread.getLooper());

        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeStHW);

        connect();
    }

    /**
     * quitSafely lets messages that are already due run but discards delayed ones. The worker
     * thread is stopped before the timer and the base cleanup.
     */
    @Override
    public void dealloc() {

        try {
            if (workHandlerThread != null) {
                workHandlerThread.quitSafely();
            }
        } catch (Exception e) {
            ICLoggerHandler.logError(device.macAddr, "dealloc work thread error, " + e.getMessage());
        }

        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();

    }

    /**
     * Tasks run one at a time in posting order on this worker's own thread.
     */
    public void runOnWorkThread(final ICThreadManager.ICThreadTask task) {
        this.workHandler.post(new Runnable() {
            @Override
            public void run() {
                task.onRun();
            }
        });
    }

    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject obj = new ICBleWriteDataObject();
        obj.eventId = 0;
        obj.datas = datas;
        addWriteDatas(obj);
    }

    private void addWriteDatas(ICBaseWorker.ICBleWriteDataObject obj) {
        if (obj == null || obj.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }
        int count = _writeDatas.size();
        _writeDatas.add(obj);
        // The size is taken before the add. A write starts here only when the queue was empty and
        // idle. Otherwise writeNext, driven by onWriteResult, reaches this entry in turn.
        if (!_isWriting && count == 0) {
            _writeIndex = 0;
            List<byte[]> datas = _writeDatas.get(0).datas;
            _isWriting = true;
            writeData(datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    private void writeNext() {
        List<byte[]> datas = null;
        int count = _writeDatas.size();
        if (count == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        // This moves to the next chunk of the head entry. When that entry runs out, it is dropped
        // and the next entry starts at chunk 0. Example: entries of 2 and 1 chunks send head chunk
        // 0, head chunk 1, then index 2 >= 2 removes the head and sends the new head's chunk 0.
        _writeIndex += 1;
        _isWriting = false;
        datas = _writeDatas.get(0).datas;
        if (_writeIndex >= datas.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                datas = _writeDatas.get(0).datas;
            } else {
                datas = null;
            }
        }

        if (datas != null) {
            _isWriting = true;
            writeData(datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }


    private double calcCalories(long count, double weight) {
        // A count below 1 or a non-positive weight yields 0 instead of a computed value.
        if (count < 1 || weight <= 0.0) return 0.0;

        // The whole expression is double arithmetic, so nothing is truncated before the ceil.
        // Example: weight 60.7 and count 7 give 60.7*12*7*1000 = 5,098,800, then /3600 = 1416.3,
        // then /1000 = 1.4163, which the ceil makes 1.4.
        return ICCommon.truncateToTenth((weight * 12) * count * 1000 / 3600 / 1000);
    }

    private double calcFatBurned(long count, double calories) {
        if (count < 1 || calories <= 0.0) return 0.0;
        // The count guard above keeps this from dividing by zero. Example: 60 calories over a
        // count of 300 gives 0.2 * 3600 = 720.
        return ICCommon.truncateToTenth(calories / count * 3600);
    }

    private int _lastTime = 0;
    private int _lastUploadTime = 0;

    void writeResp(int nodeId, int status) {
        // On the non-base variant, node 1 on the app side is sent as 65535 on the wire. Received
        // 65535 or 0 is mapped back to 1, so callers only ever see node 1.
        if(!_isBaseSt){
            if(nodeId == 1) nodeId = 65535;
        }
        Map<String, Object> param = new HashMap<>();
        param.put("nodeId", nodeId);
        param.put("success", status);
        List<byte[]> datas = _protocolHandler.encodeData(param, 0xA1);
        for (byte[] data : datas) {
            this.writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void stopSkip(int skipType, int mode, int param, int matchMode) {
        Map<String, Object> data = new HashMap<>();
        data.put("type", skipType);
        data.put("mode", mode);
        data.put("param", param);
        data.put("matchMode", matchMode);
        List<byte[]> datas = _protocolHandler.encodeData(data, 0xC2);
        for (byte[] d : datas) {
            this.writeData(d, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void queryNode() {

        Map<String, Object> param = new HashMap<>();
        param.put("device_type", this.getDeviceType());
        param.put("type", 1);
        List<byte[]> datas = _protocolHandler.encodeData(param, 0xE1);
        for (byte[] data : datas) {
            this.writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    private boolean _isReadingUserInfo;

    /**
     * The read targets the write characteristic, and its reply is routed to handleUserInfo by
     * onUploadData. While the flag is set, further reads return at once. If no reply arrives, the
     * flag stays set.
     */
    void readUserNickAndHead() {
        if (_isReadingUserInfo) {
            return;
        }
        _isReadingUserInfo = true;
        this.readData(SERVICE_UUID, CHARACTERISTICS_WRITE_UUID);
    }

    void changeName(String name, int srcId, int dstId) {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", this.getDeviceType());
        data.put("name", name);
        data.put("dstId", dstId);
        data.put("srcId", srcId);
        List<byte[]> datas = _protocolHandler.encodeData(data, 0xC4);
        for (byte[] d : datas) {
            this.writeData(d, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void bindDevice(int src_id, int dst_id, int st_no) {
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", this.getDeviceType());
        data.put("srcId", src_id);
        data.put("dstId", dst_id);
        data.put("st_no", st_no);
        List<byte[]> datas = _protocolHandler.encodeData(data, 0xc5);
        for (byte[] d : datas) {
            this.writeData(d, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void updateInfo(int mode, int param, int matchMode) {
        int timestamp = (int) ICCommon.getTimestamp();
        Map<String, Object> data = new HashMap<>();
        data.put("device_type", this.getDeviceType());
        data.put("time", timestamp);
        data.put("send_interval", 10);
        data.put("mode", mode);
        data.put("param", param);
        data.put("matchMode", matchMode);
        List<byte[]> datas = _protocolHandler.encodeData(data, 0xC0);
        for (byte[] d : datas) {
            this.writeData(d, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void bindHRDevice(int nodeId, String mac) {
        if(!_isBaseSt){
            if(nodeId == 1) nodeId = 65535;
        }
        // The MAC is parsed as hex octets and sent in reverse order. Example: "01:02:03:04:05:06"
        // becomes [6, 5, 4, 3, 2, 1]. A non-hex segment throws NumberFormatException.
        String[] strs = mac.split(":");
        List<Integer> items = new ArrayList<>();
        for (String s : strs) {
            items.add(Integer.parseInt(s, 16));
        }
        List<Integer> reversed = new ArrayList<>();
        for (int i = items.size() - 1; i >= 0; i--) {
            reversed.add(items.get(i));
        }
        items = reversed;

        Map<String, Object> data = new HashMap<>();
        data.put("nodeId", nodeId);
        data.put("macItems", items);
        List<byte[]> datas = _protocolHandler.encodeData(data, 0xCA);
        for (byte[] d : datas) {
            this.writeData(d, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void changeNickName(int nodeId, String nickname, int headType, int sclass, int grade, int student_no) {
        if(!_isBaseSt){
            if(nodeId == 1) nodeId = 65535;
        }
        Map<String, Object> data = new HashMap<>();
        data.put("nodeId", nodeId);
        data.put("nickname", nickname);
        data.put("headType", headType);
        data.put("class", sclass);
        data.put("grade", grade);
        data.put("student_no", student_no);
        List<byte[]> datas = _protocolHandler.encodeData(data, 0xC3);
        for (byte[] d : datas) {
            this.writeData(d, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void changeNodeIds(List<Integer> nodeIds) {
        Map<String, Object> data = new HashMap<>();
        data.put("nodeIds", nodeIds);
        List<byte[]> datas = _protocolHandler.encodeData(data, 0xc9);
        for (byte[] d : datas) {
            this.writeData(d, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void exitNetwork() {
        HashMap<String, Object> data = new HashMap<>();
        List<byte[]> datas = _protocolHandler.encodeData(data, 0xc8);
        for (byte[] d : datas) {
            this.writeData(d, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }

    }

    void setRootNodeId(int nodeId, int matchMode) {
        Map<String, Object> data = new HashMap<>();
        // This shares command 0xC6 with setClientNodeId. Type 0xFF selects this form, and 0xFE
        // selects the client form.
        data.put("type", 0xFF);
        data.put("nodeId", nodeId);
        data.put("matchMode", matchMode);
        List<byte[]> datas = _protocolHandler.encodeData(data, 0xC6);

        for (byte[] d : datas) {
            this.writeData(d, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }

        try {
            // The pauses block the calling thread for about 200 ms and space the two fixed
            // stopSkip repeats after the 0xC6 frames. An interrupt skips whichever sends remain.
            Thread.sleep(100);
            this.stopSkip(2, 1, 60, 0);
            Thread.sleep(100);
            this.stopSkip(2, 1, 60, 0);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    void setClientNodeId(int nodeId) {
        Map<String, Object> data = new HashMap<>();
        data.put("type", 0xFE);
        data.put("nodeId", nodeId);
        data.put("matchMode", 0);
        List<byte[]> datas = _protocolHandler.encodeData(data, 0xC6);

        for (byte[] d : datas) {
            this.writeData(d, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    void handleUserInfo(byte[] data) {
        // A reply of 3 bytes or fewer counts as no user info. The in-progress flag is cleared on
        // both paths and before parsing, so another read can always be started.
        if (data.length <= 3) {
            _isReadingUserInfo = false;
            return;
        }
        _isReadingUserInfo = false;
        ICStreamBuffer streamBuffer = ICStreamBuffer.createWithData(data);
        streamBuffer.SetLittleEndian(true);

        // Layout: a little-endian 2-byte length, then that many bytes of records. Each record has
        // a 2-byte node id and a 1-byte len. Next come len-8 bytes of UTF-8 nickname, then head
        // type, class and grade bytes, then a 4-byte student number.
        int count = streamBuffer.ReadShort();

        byte[] array = new byte[count];
        streamBuffer.Read(array, count);

        List<ICUserInfo> userInfos = new ArrayList<>();

        ICStreamBuffer userinfoStream = ICStreamBuffer.createWithData(array);
        userinfoStream.SetLittleEndian(true);

        while (!userinfoStream.isEOF() && (userinfoStream.GetSize() - userinfoStream.GetPosition()) > 1) {
            int nodeid = userinfoStream.ReadShort();
            int len = userinfoStream.ReadByte();
            if (len == 0) {
                break;
            }
            // This is the inbound half of the node id mapping: 65535 or 0 from the station becomes
            // node 1 on the non-base variant.
            if(!_isBaseSt){
                if(nodeid == 65535 || nodeid == 0) nodeid = 1;
            }
            int fromNodeId = nodeid;
            // Example: len 13 gives a 5-byte nickname. A len of 8 or less ends parsing, as does
            // len 0 or fewer than 2 bytes left.
            int nicknameLen = len - 8;
            if (nicknameLen <= 0) {
                break;
            }
            byte[] nicknameArray = new byte[nicknameLen];
            userinfoStream.Read(nicknameArray, nicknameLen);
            String nickname = new String(nicknameArray, 0, nicknameLen, StandardCharsets.UTF_8);
            int headType = userinfoStream.ReadByte();
            int sclass = userinfoStream.ReadByte();

            int grade = userinfoStream.ReadByte();

            int studentNo = userinfoStream.ReadInt();

            ICUserInfo info = new ICUserInfo();
            info.headType = headType;
            info.nickName = nickname;
            info.nodeId = fromNodeId;
            info.sclass = sclass;
            info.grade = grade;
            info.studentNo = studentNo;
            userInfos.add(info);
        }

        for (int i = 0; i < userInfos.size(); i++) {
            ICUserInfo info = userInfos.get(i);

            // These maps use the same type-0xF9 shape as the 0xF9 and 0xFA packets, so listeners
            // handle one format.
            Map<String, Object> map = new HashMap<>();
            map.put("type", 0xF9);
            map.put("nodeId", info.nodeId);
            map.put("headType", info.headType);
            map.put("nickName", info.nickName);
            map.put("class", info.sclass);
            map.put("grade", info.grade);
            map.put("student_no", info.studentNo);
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map);
        }
    }

    void handlePacketData(ICBleProtocolPacketData packetData, String chUUID) {
        // Only a Perfect packet is decoded. Any other status is logged as an error and the data is
        // dropped.
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> datas = _protocolHandler.decodeData(packetData.data, 0);
            int fromNodeId = 0;
            for (Map<String, Object> data : datas) {
                ICLoggerHandler.logInfo(this.self.device.macAddr, "decode data:%s", ICCommon.convertDictToString(data));
                // Each decoded record must carry cmd, opcode, nodeId and nodeInfo. A missing key
                // makes the unboxing cast throw NullPointerException.
                int cmd = (int) data.get("cmd");

                int opcode = (int) data.get("opcode");
                int nodeId = (int) data.get("nodeId");
                int nodeInfo = (int) data.get("nodeInfo");

                // The remap happens before dispatch, so every opcode branch below sees the
                // app-side id.
                if(!_isBaseSt){
                    if( nodeId == 65535 || nodeId == 0) nodeId = 1;
                }


                if (opcode == 0xF5) {
                    int battery = 0;
                    int mode = (int) data.get("mode");
                    int param = (int) data.get("param");

                    int count_time = (int) data.get("count_time");

                    int count = (int) data.get("count");
                    int freq_count = (int) data.get("freq_count");

                    battery = (int) data.get("battery");
                    int speed = (int) data.get("speed");
                    int hr = (int) data.get("hr");

                    // _skipData is reused across live packets and set to null after the final 0xF6
                    // result, so each session starts from a new object. The -1 count is
                    // overwritten below before posting.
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
                        case 0:
                            // Mode 0 skips this record, so no live update is posted for it; the
                            // remaining records are still handled. Unknown mode values keep the
                            // Freedom default.
                            continue;
                    }
                    _skipData.nodeId = nodeId;
                    _skipData.battery = battery;
                    _skipData.nodeInfo = nodeInfo;
                    _skipData.mode = skipMode;
                    _skipData.time = (int) ICCommon.getTimestamp();

                    _skipData.elapsed_time = count_time;
                    _skipData.skip_count = count;

                    _skipData.setting = param;

                    _skipData.hr = hr;
                    _skipData.freq_count = freq_count;

                    _skipData.actual_time = count_time;
                    _skipData.avg_freq = speed;
                    _skipData.fastest_freq = 0;
                    _skipData.most_jump = 0;

                    _skipData.calories_burned = this.calcCalories(count_time, this.self.userInfo.weight);
                    _skipData.fat_burn_efficiency = this.calcFatBurned(count_time, _skipData.calories_burned);

                    _skipData.isStabilized = false;

                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                } else if (opcode == 0xF6) {
                    int mode = (int) data.get("mode");
                    int param = (int) data.get("param");

                    int count_time = (int) data.get("count_time");
                    int timestamp = (int) data.get("time");

                    int count = (int) data.get("count");

                    int avg = (int) data.get("avg");
                    int fast = (int) data.get("fast");
                    int freq_count = (int) data.get("freq_count");

                    int hr = (int) data.get("hr");
                    String mac = (String) data.get("mac");
                    if (mac != null && mac.length() == 12) {
                        mac = ICCommon.prettyMacAddr(mac);
                    }

                    if (_skipData == null) {
                        _skipData = new ICSkipData();
                    }

                    if(fromNodeId == 0) fromNodeId = nodeId;

                    _skipData.nodeId = nodeId;
                    _skipData.nodeInfo = nodeInfo;
                    _skipData.nodeMac = mac;
                    _skipData.time = timestamp;

                    _skipData.hr = hr;
                    _skipData.isStabilized = true;
                    _lastTime = timestamp;
                    _skipData.freq_count = freq_count;
                    _skipData.most_jump = 0;
                    // Unknown mode values leave the mode already held in _skipData.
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

                    _skipData.freqs = null;
                    _skipData.avg_freq = avg;
                    _skipData.fastest_freq = fast;

                    _skipData.elapsed_time = count_time;
                    _skipData.actual_time = count_time;
                    _skipData.skip_count = count;
                    _skipData.setting = param;
                    _skipData.calories_burned = this.calcCalories(count_time, this.self.userInfo.weight);
                    _skipData.fat_burn_efficiency = this.calcFatBurned(count_time, _skipData.calories_burned);

                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                    // Clearing here means the next 0xF5 packet creates a fresh object instead of
                    // carrying fields from the finished session.
                    _skipData = null;
                    ICDevice ignoreDevice = ICConfigManager.shared().ignoreDevice;
                    // The ack is sent only while a different device is recorded as ignoreDevice.
                    // When it is null, as after a skip-mode setting, or when it is this device, no
                    // ack is written.
                    if (ignoreDevice != null && !ignoreDevice.equals(this.device)) {
                        this.writeResp(nodeId, 1);
                    }
                } else if (opcode == 0xFF) {
                    List<Map> nodesInfo = (List<Map>) data.get("nodes");
                    for (Map info : nodesInfo) {
                        int nodeId2 = (int) info.get("nodeId");
                        if(!_isBaseSt){
                            if( nodeId2 == 65535 || nodeId2 == 0) nodeId2 = 1;
                        }
                        info.put("nodeId", nodeId2);
                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, info);
                    }
                } else if (opcode == 0xF4) {
                    if(!_isBaseSt){
                        if( nodeId == 65535 || nodeId == 0) nodeId = 1;
                    }
                    HashMap<String, Object> json = new HashMap<>();
                    json.put("nodeId", nodeId);
                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, json);
                } else if (opcode == 0xFA) {

                    List<Map> nodesInfo = (List<Map>) data.get("nodeInfos");
                    for (Map info : nodesInfo) {
                        String nickName = (String) info.get("nickname");
                        int headType = (int) info.get("headType");
                        int sclass = (int) info.get("class");
                        int grade = (int) info.get("grade");
                        int student_no = (int) info.get("student_no");
                        int nodeId2 = (int) info.get("nodeId");
                        if(!_isBaseSt){
                            if( nodeId2 == 65535 || nodeId2 == 0) nodeId2 = 1;
                        }

                        Map<String, Object> map = new HashMap<>();
                        map.put("type", 0xF9);
                        map.put("nodeId", nodeId2);
                        map.put("headType", headType);
                        map.put("nickName", nickName);
                        map.put("class", sclass);
                        map.put("grade", grade);
                        map.put("student_no", student_no);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map);
                    }
                } else if (opcode == 0xF9) {
                    String nickName = (String) data.get("nickname");
                    int headType = (int) data.get("headType");
                    int sclass = (int) data.get("class");
                    int grade = (int) data.get("grade");
                    int student_no = (int) data.get("student_no");

                    Map<String, Object> map = new HashMap<>();
                    map.put("type", 0xF9);
                    map.put("nodeId", nodeId);
                    map.put("headType", headType);
                    map.put("nickName", nickName);
                    map.put("class", sclass);
                    map.put("grade", grade);
                    map.put("student_no", student_no);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map);
                } else if (opcode == 0xF1) {

                    HashMap<String, Object> json = new HashMap<>();
                    json.put("nodeId", nodeId);
                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, json);
                } else if (opcode == 0xF7) {
                    int battery = (int) data.get("battery");
                    HashMap<String, Object> json = new HashMap<>();
                    json.put("type", 0xFF2F);
                    json.put("nodeId", nodeId);
                    json.put("battery", battery);
                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, json);
                } else if(opcode == 0xCA) {
                    int status = (int) data.get("state");
                    // A reply with no pending bind request is skipped. Later records in the same
                    // packet are still handled.
                    if(!this._eventMaps.containsKey(nodeId)){
                        continue;
                    }
                    int eventId = this._eventMaps.get(nodeId);
                    this._eventMaps.remove(nodeId);
                    this.postFeedBackSettingEvent(eventId, status==1? ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess:ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                }

            }
            // The warning fires only when a Perfect packet decodes to no records.
            if (datas.size() == 0) {
                ICLoggerHandler.logWarn(this.self.device.macAddr, "decode failed");
            }
        } else {
            ICLoggerHandler.logError(this.self.device.macAddr, "decode failed: status = %s", packetData.status.toString());
        }
    }

    /**
     * Bit 0x80 separates connect from other communication types. Example: subtype 3 gives 0x63 or
     * 0xE3. A subtype above 0x1F would overlap the high bits.
     */
    private int getDeviceType() {
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            return 0x60 | self.scanInfo.deviceSubType;
        } else {
            return 0xe0 | self.scanInfo.deviceSubType;
        }
    }

    /**
     * Any Bluetooth state change ends this worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        this.postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {


        // Any state other than Connected stops the timer, ends the worker and posts a disconnect
        // with no payload.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {

            discoverServices();
        } else {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }

            _bStabilized = false;
            postWorkerOver();
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }

    }

    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        // A discovery error or a missing service list cancels the connection instead of retrying.
        if (error != null || services == null) {
            cancelConnect();
            return;
        }

        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {

        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            List<String> list = new ArrayList<>();
            // UUIDs are upper-cased because the list.contains checks below compare
            // case-sensitively against upper-case literals. The loop stops collecting once the
            // write characteristic matches the property test, so later characteristics are not
            // listed.
            for (ICBleCharacteristicModel m : characteristics){
                list.add(m.characteristic.toUpperCase());
                if(m.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)
                &&(m.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1){
                    break;
                }
            }
            // The write characteristic tells which station variant is connected
            if(list.contains("0000FFF5-0000-1000-8000-00805F9B34FB")){
                // These UUID fields belong to this worker, so each station keeps the variant
                // detected here. If neither FFF5 nor FFF1 is listed, the UUIDs and _isBaseSt keep
                // their earlier values.
                CHARACTERISTICS_WRITE_UUID = "0000FFF5-0000-1000-8000-00805F9B34FB";
                CHARACTERISTICS_NOTIFY_UUID = "0000FFF4-0000-1000-8000-00805F9B34FB";
                _isBaseSt = false;
            }else if (list.contains("0000FFF1-0000-1000-8000-00805F9B34FB")){
                CHARACTERISTICS_WRITE_UUID = "0000FFF1-0000-1000-8000-00805F9B34FB";
                CHARACTERISTICS_NOTIFY_UUID = "0000FFF4-0000-1000-8000-00805F9B34FB";
                _isBaseSt = true;
            }

            this.setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);

            _isConnected = true;
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);

            // The non-base variant also reports node 1 as connected, since its own data arrives
            // under that id.
            if(!_isBaseSt){
                HashMap<String, Object> json = new HashMap<>();
                json.put("nodeId", 1);
                this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, json);
            }

            return;
        }
    }

    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception error) {
        super.onUpdateNotificationState(service, characteristic, error);
    }

    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception error) {
        // Data from the write characteristic is a read reply, not protocol stream data, so it
        // bypasses the packet assembler.
        if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
            this.handleUserInfo(data);

            return;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("nodeId", 0xFFFF);

        ICBleProtocolPacketData packetData = _protocolHandler.addData(data, info);
        this.handlePacketData(packetData, characteristic.characteristic);
    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object object) {
        // Until a characteristic discovery on SERVICE_UUID has set _isConnected, every setting
        // fails here.
        if (!_isConnected) {
            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        // The user info is stored before the broadcast check. A broadcast device therefore still
        // updates the weight used by calcCalories, even though it gets FunctionIsNotSupport.
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            self.push_type = 1;
            self.userInfo = ((ICUserInfo) object).clone();
        }
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }

        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            Map<String, Object> map = (Map<String, Object>) object;
            int settingType = (int) map.get("type");
            if (settingType == 0) {
                ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode) map.get("mode");
                int param = (int) map.get("setting");
                int matchMode = (int) map.get("matchMode");
                // For these codes to match the decode switch in handlePacketData (1 Freedom, 2
                // Timing, 3 Count), ICSkipMode must declare those three constants first, in that
                // order.
                this.updateInfo(mode.ordinal() + 1, param, matchMode);
            } else {
                ICSkipParam param = (ICSkipParam) map.get("ext");
                if (param == null) {
                    this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
                this.updateInfo(param.mode.ordinal() + 1, param.param, param.matchMode);
            }
            // Clearing ignoreDevice stops the 0xF6 ack in handlePacketData until something sets it
            // again.
            ICConfigManager.shared().ignoreDevice = null;
            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }

        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipStop) {
            Map<String, Object> map = (Map<String, Object>) object;

            int stopType = (int) map.get("type");
            // Stop type 1 sends a fixed stop and reports success for the event.
            if (stopType == 1) {
                this.stopSkip(1, 0, 0, 0);
                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                return;
            }
            ICSkipParam param = (ICSkipParam) map.get("param");
            if (param != null) {
                this.stopSkip(stopType, param.mode.ordinal() + 1, param.param, param.matchMode);
                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                return;
            }
            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeQueryNode) {
            this.queryNode();
            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeStName) {
            Map<String, Object> map = (Map<String, Object>) object;
            String name = (String) map.get("name");
            this.changeName(name, this._nodeId, this._nodeId);
            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }

        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeBindDevice) {
            Map<String, Object> map = (Map<String, Object>) object;

            int dstId = (int) map.get("dstId");
            int st_no = (int) map.get("st_no");
            // On the non-base variant with a scanned node id of 0 or 65535, the bind is sent under
            // both ids.
            if(!_isBaseSt && (self.scanInfo.nodeId == 0 || self.scanInfo.nodeId == 65535)){
                this.bindDevice(0, dstId, st_no);
                this.bindDevice(65535, dstId, st_no);
            }else{
                this.bindDevice(self.scanInfo.nodeId, dstId, st_no);
            }
            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeNickName) {
            Map<String, Object> map = (Map<String, Object>) object;
            int nodeId = (int) map.get("nodeId");

            String nickName = (String) map.get("nickname");
            int headType = (int) map.get("headType");
            int sclass = (int) map.get("class");
            int grade = (int) map.get("grade");
            int student_no = (int) map.get("studentNo");
            if (sclass > 0xff || grade > 0xff || student_no > 0xffffffffL) {
                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter);
                return;
            }
            this.changeNickName(nodeId, nickName, headType, sclass, grade, student_no);
            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }

        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetClientNode) {
            if(!_isBaseSt){
                // The client node command is sent under both 0 and 65535, matching how the
                // non-base variant addresses node 1.
                this.setClientNodeId(0);
                this.setClientNodeId(65535);
                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }else{
                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }
            return;
        }
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeReadUserInfo) {
            if(!_isBaseSt){
                this.readUserNickAndHead();
                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }else{
                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }
            return;
        }
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeNodes) {
            Map<String, Object> map = (Map<String, Object>) object;
            List<Integer> nodeIds = (List<Integer>) map.get("nodeIds");
            this.changeNodeIds(nodeIds);
            this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        }
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeExitNet) {
            if(_isBaseSt){
                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }else{
                this.exitNetwork();
                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
            return;
        }

        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetRootNode) {
            if(_isBaseSt){
                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            }else{
                Map<String, Object> map = (Map<String, Object>) object;
                int matchMode = (int) map.get("matchMode");
                // Each setRootNodeId call sleeps twice, so sending under both ids blocks for about
                // 400 ms.
                if(self.scanInfo.nodeId == 0 || self.scanInfo.nodeId == 65535){
                    this.setRootNodeId(0, matchMode);
                    this.setRootNodeId(65535, matchMode);
                }else{
                    this.setRootNodeId(self.scanInfo.nodeId, matchMode);
                }

                this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            }
            return;
        }

        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeBindHRDevice) {
            Map<String, Object> map = (Map<String, Object>) object;
            int nodeId = (int) map.get("nodeId");
            String mac = (String) map.get("device");
            this.bindHRDevice(nodeId, mac);
            // No feedback is posted now. The 0xCA reply looks up this event id by node id. A
            // second bind for the same node before the reply replaces the stored id, so only the
            // latest request gets feedback.
            this._eventMaps.put(nodeId, eventId);
            return;
        }
        // Setting types not matched above are answered with FunctionIsNotSupport.
        this.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
    }

    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception error) {
        // Every write result advances the queue, whatever its error and whether or not the write
        // came through addWriteDatas.
        writeNext();
    }


    @Override
    public void stop() {
        // A broadcast device is only scanned, so stopping ends the scan. For a connected device,
        // notify-off is queued first, and the 150 ms pause gives it time before the base stop
        // runs.
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            this.stopScan();
            this.postWorkerOver();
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

    private Handler workHandler;
    public HandlerThread workHandlerThread;

    /**
     * Logging happens on the caller's thread. The write then hops to this worker's thread, which
     * keeps call order, and then to the shared work thread that publishes it. After dealloc quits
     * the thread, Handler.post returns false and the write is dropped.
     */
    @Override
    public void writeData(byte[] data, String serv, String characteristic, ICBlePWriteDataModel.ICBlePWriteDataType wtype) {
        ICLoggerHandler.logInfo(this.device.getMacAddr(), "write data:%s, type=%s", ICCommon.byte2hex(data), wtype);
        this.runOnWorkThread(new ICThreadManager.ICThreadTask() {
            @Override
            public void onRun() {
                ICBlePWriteDataModel writeModel = new ICBlePWriteDataModel();
                writeModel.service = serv;
                writeModel.characteristic = characteristic;
                writeModel.data = data;
                writeModel.type = wtype;
                ICThreadManager.shared().runOnWorkThread(new ICThreadManager.ICThreadTask() {
                    @Override
                    public void onRun() {
                        postBleEvent(ICBlePublishEvent.ICBlePublishEventType.ICBlePublishEventTypeWriteValue, writeModel);
                    }
                });
            }
        });
    }



    private boolean isShouba = false;

}
