/*
 * Drives a Bluetooth LE jump-rope device, and the nodes it reports, from connection to shutdown.
 * It connects, finds the vendor service, turns on notifications, and then turns device messages
 * into worker events. Incoming bytes go through an ICBleProtocol handler that decodes frames into
 * maps keyed by opcode. Skip results, node connects and disconnects, user profiles and battery
 * levels become upload events, and final results are acknowledged back to the device. Setting
 * commands from the app are encoded by the same handler and written to the write characteristic.
 * Node ids 0 and 0xffff both stand for the local node and are reported as 1; on the way out, 1 is
 * turned back into 0xffff.
 */
package cn.galvilio.icdevicemanager.manager.worker.skip;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICSkipData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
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
 * Worker for one device. initWorker resets the fields below, and the BLE callbacks change them.
 * _skipData is shared between live (0xf5) and final (0xf6) skip messages.
 */
public class ICBaseStHWSkipWorker extends ICBaseWorker {
    /**
     * Vendor service and its characteristics. Commands go to FFF1 and device messages arrive on
     * FFF4. FFF1 is also read to fetch the stored user records.
     */
    private final static String    SERVICE_UUID       = "0000FFC0-0000-1000-8000-00805F9B34FB";
    private final static String    CHARACTERISTICS_WRITE_UUID    = "0000FFF1-0000-1000-8000-00805F9B34FB";
    private final static String    CHARACTERISTICS_NOTIFY_UUID    = "0000FFF4-0000-1000-8000-00805F9B34FB";
    /**
     * 0x180A is the standard Bluetooth Device Information Service. The six characteristic UUIDs
     * below belong to it, and initWorker collects them into _deviceInfoUUIDs.
     */
    private final static String    DEVINFO_SERVICE_UUID     = "0000180a-0000-1000-8000-00805f9b34fb";
    private final static String    CHARACTERISTICS_SOFTWAREVER_UUID     = "00002a28-0000-1000-8000-00805f9b34fb";
    private final static String    CHARACTERISTICS_HARDWAREVER_UUID     = "00002a27-0000-1000-8000-00805f9b34fb";
    private final static String    CHARACTERISTICS_FIRMWAREVER_UUID     = "00002a26-0000-1000-8000-00805f9b34fb";
    private final static String    CHARACTERISTICS_MODEL_UUID     = "00002a24-0000-1000-8000-00805f9b34fb";
    private final static String    CHARACTERISTICS_MAC_UUID = "00002a23-0000-1000-8000-00805f9b34fb";
    private final static String    CHARACTERISTICS_MANFNAME_UUID = "00002a29-0000-1000-8000-00805f9b34fb";
    /**
     * _isConnected becomes true only once the vendor characteristics have been discovered.
     * onSettingCmdEvent rejects every setting until then.
     */
    boolean _isConnected;
    boolean _bStabilized;
    private ICTimer _delayTimer;

    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;
    private ICDeviceInfo _deviceInfo;

    /**
     * Guards readUserNickAndHead so that only one read of the write characteristic is outstanding
     * at a time. Only handleUserInfo clears it.
     */
    private boolean _isReadingUserInfo;

    boolean _isCall;
    /**
     * Write queue: _writeDatas holds batches of packets, and the head at index 0 is the one being
     * sent. _writeIndex points at its current packet, and _isWriting tells whether a
     * write-with-response is waiting for onWriteResult.
     */
    private boolean _isWriting;
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;

    int _battery;

    private int _lastTime = 0;
    private int _lastUploadTime = 0;

    /**
     * Skip record shared by 0xf5 and 0xf6 messages. 0xf5 updates it in place; 0xf6 posts it and
     * then sets it back to null.
     */
    ICSkipData _skipData;
    /**
     * Created in initWorker. Every encode and decode in this class goes through it.
     */
    private ICBleProtocol _protocolHandler;
    /**
     * Resets all per-connection state and fills the device-information UUID list. It also creates
     * the protocol handler for the ICBleProtocolVerJumpRopeStHW format before starting the
     * connection.
     */
    @Override
    public void initWorker() {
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

        _deviceInfo = new ICDeviceInfo();
        _bStabilized = false;
        _isCall = false;
        _isWriting = false;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;
        _battery = -1;
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeStHW);
        // connect() is called last, so the queue, the flags and the protocol handler are already
        // set when the connection callbacks begin.
        connect();
    }

    @Override
    public void dealloc() {
        // Stops and drops the delay timer before the base class releases the worker.
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Wraps a list of packets in a batch with eventId 0 and passes it to the write queue.
     */
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        ICBleWriteDataObject data = new ICBleWriteDataObject();
        data.eventId = 0;
        data.datas = datas;
        addWriteDatas(data);
    }

    /**
     * Appends a batch to the write queue. It starts sending only when nothing is in flight and the
     * queue was empty before this call; otherwise writeNext, driven by onWriteResult, reaches the
     * batch in order.
     */
    private void addWriteDatas(ICBleWriteDataObject data) {
        // Empty batches are dropped with a warning, so the queue never holds a batch with no
        // packet to send.
        if (data == null || data.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr,"write data is empty");
            return;
        }
        int dataSize = _writeDatas.size();
        _writeDatas.add(data);
        // dataSize is read before add(), so while a batch is queued, a new batch is only appended.
        // For example, adding A to an empty, idle queue writes A[0] at once, with a response
        // expected.
        if (!_isWriting && dataSize == 0) {
            _writeIndex = 0;
            data = _writeDatas.get(0);
            List<byte[]> writeDatas = data.datas;
            _isWriting = true;
            writeData(writeDatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Advances the queue after each write result. Trace with A holding 2 packets and B holding 1:
     * the result for A[0] sends A[1]. The result for A[1] pushes the index to 2, so A is removed
     * and B[0] is sent. The result for B[0] empties the queue and leaves _isWriting false.
     */
    private void writeNext() {
        if (_writeDatas.size() == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        // Moves to the next packet of the head batch. Once it runs past the end, the head is
        // removed and the next batch starts at packet 0.
        ++_writeIndex;
        _isWriting = false;
        ICBleWriteDataObject data = _writeDatas.get(0);
        List<byte[]> writeDatas = data.datas;
        if (_writeIndex >= writeDatas.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                data = _writeDatas.get(0);
                writeDatas = data.datas;
            } else {
                writeDatas = null;
            }
        }
        // Queue is empty: _isWriting stays false, so the next addWriteDatas starts writing at
        // once.
        if (writeDatas == null) {
            return;
        }
        _isWriting = true;
        writeData(writeDatas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
    }

    /**
     * Double arithmetic: the weight keeps its fraction, so nothing is cut before the ceil. For
     * example, 60.7 kg for 7 s gives 12*60.7*7*1000/3600/1000 = 1.416, which the ceil makes 1.4.
     */
    private double calcCalories(long time, double weight) {
        // Returns zero for less than one second or for a weight that is not positive.
        if (time < 1 || weight <= 0) {
            return 0;
        }
        // The formula reduces to weight*time/300. For example, 60 kg for 300 s gives
        // 12*60*300*1000/3600/1000 = 60.0 before ICCommon.truncateToTenth.
        return ICCommon.truncateToTenth(12 * weight * time * 1000 / 3600 / 1000);
    }

    /**
     * Turns the calories burned over time seconds into calories per hour: 60.0 over 300 s gives
     * 60.0/300*3600 = 720.0. Because calcCalories yields about weight*time/300, this comes out
     * near 12 times the weight whatever the duration. It returns zero when time is under 1 or
     * calories are not positive.
     */
    private double calcFatBurned(long time, double calories) {
        if (time < 1 || calories <= 0) {
            return 0;
        }
        return ICCommon.truncateToTenth(calories / (double) time * 3600);
    }

    /**
     * Acknowledges a device message with command 0xA1, carrying the node id and a result flag.
     * Node id 1, which this class uses for the local node, is turned back into 0xffff before
     * encoding. The packets are written directly without response rather than through the write
     * queue.
     */
    void writeResp(int srcID, int result) {
        if (srcID == 1) {
            srcID = 0xffff;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("nodeId", srcID);
        info.put("success", result);

        int cmdType = 0xA1;
        List<byte[]> data = _protocolHandler.encodeData(info, cmdType);
        for (byte[] datum : data) {
            writeData(datum, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Encodes command 0xC2 with the stop type, mode, parameter and match mode, and writes each
     * resulting packet without response.
     */
    void stopSkip(int status, int mode, int param, int matchType) {
        int cmdType = 0xC2;

        Map<String, Object> info = new HashMap<>();
        info.put("type", status);
        info.put("mode", mode);
        info.put("param", param);
        info.put("matchMode", matchType);

        List<byte[]> data = _protocolHandler.encodeData(info, cmdType);
        for (byte[] datum : data) {
            writeData(datum, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Sends command 0xE1 with this device's type code and type 1. No answer is awaited here.
     */
    void queryNode() {
        int cmdType = 0xE1;

        Map<String, Object> info = new HashMap<>();
        info.put("device_type",getDeviceType());
        info.put("type",1);

        List<byte[]> data = _protocolHandler.encodeData(info, cmdType);
        for (byte[] datum : data) {
            writeData(datum, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Issues a read of the write characteristic. The bytes come back through onUploadData, which
     * sends that characteristic's data to handleUserInfo. Further calls are ignored until
     * handleUserInfo has cleared _isReadingUserInfo.
     */
    void readUserNickAndHead() {
        if (_isReadingUserInfo) {
            return;
        }
        _isReadingUserInfo = true;
        readData(SERVICE_UUID, CHARACTERISTICS_WRITE_UUID);
    }

    /**
     * Sends command 0xC4 with the new name, the source and destination ids, and this device's type
     * code.
     */
    void changeName(String name, int srcId, int destId) {
        int cmdType = 0xC4;

        Map<String, Object> info = new HashMap<>();
        info.put("device_type", getDeviceType());
        info.put("name", name);
        info.put("dstId", destId);
        info.put("srcId", srcId);

        List<byte[]> data = _protocolHandler.encodeData(info, cmdType);
        for (byte[] datum : data) {
            writeData(datum, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Sends command 0xc5 with the source and destination ids, the student number and this device's
     * type code.
     */
    void bindDevice(int srcId, int dstId, int st_no) {
        int cmdType = 0xc5;

        Map<String, Object> info = new HashMap<>();
        info.put("device_type", getDeviceType());
        info.put("srcId", srcId);
        info.put("dstId", dstId);
        info.put("st_no", st_no);

        List<byte[]> data = _protocolHandler.encodeData(info, cmdType);
        for (byte[] datum : data) {
            writeData(datum, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Sets the skip session with command 0xC0. It sends the current timestamp cast to int, a fixed
     * send interval of 10, and the mode, parameter and match mode. Callers pass the mode as an
     * ICSkipMode ordinal plus 1.
     */
    void updateInfo(int mode, int param, int matchType) {
        int nowTime = (int)ICCommon.getTimestamp();
        int interval = 10;
        int cmdType = 0xC0;

        Map<String, Object> info = new HashMap<>();
        info.put("device_type", getDeviceType());


        info.put("time", nowTime);
        info.put("send_interval", interval);
        info.put("mode", mode);
        info.put("param", param);
        info.put("matchMode", matchType);

        List<byte[]> data = _protocolHandler.encodeData(info, cmdType);
        for (byte[] datum : data) {
            writeData(datum, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }

    }

    /**
     * Sends command 0xc3 with one node's profile: nickname, head type, class, grade and student
     * number. Node id 1 is mapped back to 0xffff first.
     */
    void changeNickName(int nodeId, String nickname, int headType, int sclass, int grade, int st_no) {
        if (nodeId == 1) {
            nodeId = 0xffff;
        }
        int cmdType = 0xc3;

        Map<String, Object> info = new HashMap<>();
        info.put("nodeId", nodeId);
        info.put("nickname", nickname);
        info.put("headType", headType);
        info.put("class", sclass);
        info.put("grade", grade);
        info.put("student_no", st_no);

        List<byte[]> data = _protocolHandler.encodeData(info, cmdType);
        for (byte[] datum : data) {
            writeData(datum, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }


    /**
     * Sends the given node id list unchanged under command 0xc9.
     */
    void changeNodeIds(List<Integer> nodeIds) {
        int cmdType = 0xc9;
        Map<String, Object> info = new HashMap<>();
        info.put("nodeIds", nodeIds);

        List<byte[]> datas = _protocolHandler.encodeData(info, cmdType);
        for (byte[] data : datas) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Sends command 0xc8 with an empty payload.
     */
    void exitNetwork() {
        int cmdType = 0xc8;
        Map<String, Object> info = new HashMap<>();
        List<byte[]> datas = _protocolHandler.encodeData(info, cmdType);
        for (byte[] data : datas) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Sends command 0xC6 with type 0xff. It then blocks the calling thread for two 100 ms pauses
     * and sends stopSkip(2, 1, 60, 0) after each, so one call takes about 200 ms.
     */
    void setRootNodeId(int nodeId, int matchType) {
        int cmdType = 0xC6;
        Map<String, Object> info = new HashMap<>();
        info.put("type", 0xff);
        info.put("nodeId", nodeId);
        info.put("matchMode", matchType);

        List<byte[]> datas = _protocolHandler.encodeData(info, cmdType);
        for (byte[] data : datas) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }

        // An interrupt during either pause lands here and skips the stop commands that remain.
        // Catching the exception also leaves the thread's interrupt flag cleared.
        try {

            Thread.sleep(100);
            stopSkip(2, 1,60,0);
            Thread.sleep(100);
            stopSkip(2, 1, 60,0);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends command 0xc6 with type 0xfe, the given node id and match mode 0.
     */
    void setClientNodeId(int nodeId) {
        int cmdType = 0xc6;
        Map<String, Object> info = new HashMap<>();
        info.put("type", 0xfe);
        info.put("nodeId", nodeId);
        info.put("matchMode", 0);

        List<byte[]> datas = _protocolHandler.encodeData(info, cmdType);
        for (byte[] data : datas) {
            writeData(data, SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);
        }
    }

    /**
     * Parses the reply to readUserNickAndHead. The reply is a 2-byte little-endian total length
     * followed by records. Each record holds a 2-byte node id, a length byte, a UTF-8 nickname,
     * head type, class and grade bytes, and a 4-byte student number.
     */
    void handleUserInfo(byte[] datas) {

        // A reply of three bytes or fewer carries no record. The read flag is still cleared so
        // that a new read can be issued.
        if (datas.length <= 3) {
            _isReadingUserInfo = false;
            return;
        }
        _isReadingUserInfo = false;
        int infoLen;
        ICStreamBuffer streamBuffer = ICStreamBuffer.createWithData(datas);
        streamBuffer.SetLittleEndian(true);
        // A total length larger than the bytes left makes the whole reply be dropped.
        infoLen = streamBuffer.ReadShort();
        if (infoLen < 0 || infoLen > streamBuffer.GetSize() - streamBuffer.GetPosition()) {
            return;
        }
        byte[] infoDatas = new byte[infoLen];
        streamBuffer.Read(infoDatas, infoLen);

        List<ICUserInfo> userInfos = new ArrayList<>();
        ICStreamBuffer userinfoStream = ICStreamBuffer.createWithData(infoDatas);
        userinfoStream.SetLittleEndian(true);
        while (!userinfoStream.isEOF()) {
            // Each record needs at least its 2-byte node id and its length byte.
            if (userinfoStream.GetSize() - userinfoStream.GetPosition() < 3) {
                break;
            }
            int nodeID = userinfoStream.ReadShort();
            int length = userinfoStream.ReadByte();

            // A zero, too small or truncated record ends parsing. Records already collected are
            // still posted below.
            if (length == 0) {
                break;
            }
            if (nodeID == 0xffff || nodeID == 0) {
                nodeID = 1;
            }
            // The length byte counts 8 more than the nickname bytes. The nickname is followed by 3
            // single bytes and a 4-byte int, hence the check for length + 7 remaining bytes. For
            // example, a length byte of 13 means a 5-byte nickname and needs 12 bytes left.
            int base_len = 8;
            length = length - base_len;
            if (length <= 0) {
                break;
            }
            if (userinfoStream.GetSize() - userinfoStream.GetPosition() < length + 7) {
                break;
            }
            byte[] nickData = new byte[length];
            userinfoStream.Read(nickData, length);
            String nickName = new String(nickData, 0, length, StandardCharsets.UTF_8);

            int headType = userinfoStream.ReadByte();
            int sclass = userinfoStream.ReadByte();
            int grade = userinfoStream.ReadByte();
            int student_no = userinfoStream.ReadInt();

            ICUserInfo item = new ICUserInfo();
            item.headType = headType;
            item.nickName = nickName;
            item.nodeId = nodeID;
            item.sclass = sclass;
            item.grade = grade;
            item.studentNo = student_no;
            userInfos.add(item);
        }

        // Each record becomes an upload event with type 0xF9, in the same shape as those built for
        // opcodes 0xf9 and 0xfa in handlePacketData.
        for (int i = 0; i < userInfos.size(); i++) {
            ICUserInfo info = userInfos.get(i);
            Map<String, Object> userData = new HashMap<>();

            userData.put("type", 0xF9);
            userData.put("nodeId", info.nodeId);
            userData.put("headType", info.headType);
            userData.put("nickName", info.nickName);
            userData.put("class", info.sclass);
            userData.put("grade", info.grade);
            userData.put("student_no", info.studentNo);


            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, userData);

        }
    }

    private boolean isShouba = false;

    /**
     * Decodes one packet into messages and handles each one by opcode: 0xf5 live skip data, 0xf6
     * final result (acknowledged), 0xff node list, 0xf4 node disconnect, 0xfa and 0xf9 user
     * profiles, 0xf1 node connect, 0xf7 battery. Any other opcode is ignored.
     */
    void handlePacketData (ICBleProtocolPacketData packetData, String charaUUID) {

        // Only packets with status ICBlePacketStatusPerfect are decoded; any other status is
        // logged and the whole packet is dropped.
        if (packetData.status != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            ICLoggerHandler.logError(self.device.macAddr,"decode failed: status = %d", packetData.status);
            return;
        }

        List<Map<String, Object>> upDatas = _protocolHandler.decodeData(packetData.data, 0);

        int target_node = 0;
        for (int ii = 0; ii < upDatas.size(); ii++) {
            Map<String, Object> upData = upDatas.get(ii);

            ICLoggerHandler.logInfo(self.device.macAddr,"decode data:%s", ICCommon.convertDictToString(upData));

            // Every decoded map is expected to carry cmd, opcode, nodeId and nodeInfo as integers,
            // since these casts unbox them.
            int cmd = (int)upData.get("cmd");
            int opcode = (int)upData.get("opcode");

            int nodeId = (int)upData.get("nodeId");
            int nodeInfo = (int)upData.get("nodeInfo");
            // Node ids 0 and 0xffff both mean the local node and are reported as 1. writeResp and
            // changeNickName map 1 back to 0xffff.
            if (nodeId == 0xffff || nodeId == 0) {
                nodeId = 1;
            }
            if (opcode == 0xf5) {
                // 数据上传
                int mode = (int)upData.get("mode");
                int param = (int)upData.get("param");
                int count_time = (int)upData.get("count_time");
                int sport_num = (int)upData.get("count");
                int freq_count = (int)upData.get("freq_count");
                int battery = (int)upData.get("battery");
                int speed = (int)upData.get("speed");
                // A new record starts with skip_count -1, but that value is overwritten below
                // before the record is posted.
                if (_skipData == null) {
                    _skipData = new ICSkipData();
                    _skipData.skip_count = -1;
                }
                ICConstant.ICSkipMode skip_mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                // Mode 0 skips only this message. Modes other than 0 to 3 keep the Freedom
                // default.
                switch (mode) {
                    // Mode 0 skips only this message. Any messages after it in the same frame are
                    // still handled.
                    case 0:
                    {
                        // 异常模式 不计入
                        continue;
                    }
                    case 1: {
                        // 自由跳
                        skip_mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                        break;
                    }
                    case 2: {
                        // 定时
                        skip_mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                        break;
                    }
                    case 3: {
                        // 计数
                        skip_mode = ICConstant.ICSkipMode.ICSkipModeCount;
                        break;
                    }
                }

                _skipData.nodeId = nodeId;
                _skipData.battery = battery;
                _skipData.nodeInfo = nodeInfo;
                _skipData.mode = skip_mode;
                // Live records are stamped with the local clock, while 0xf6 results use the time
                // field sent by the device.
                _skipData.time = (int)(ICCommon.getTimestamp());
                _skipData.elapsed_time = count_time;
                _skipData.skip_count = sport_num;
                _skipData.setting = param;

                _skipData.freq_count = freq_count;
                _skipData.actual_time = count_time;


                // freq_count keeps the value assigned above; most_jump is not sent live.
                _skipData.avg_freq = speed;
                _skipData.fastest_freq = 0;
                _skipData.most_jump = 0;
                // The calorie figures use the weight in self.userInfo, which onSettingCmdEvent
                // replaces on a SetUserInfo command.
                _skipData.calories_burned = calcCalories(count_time, self.userInfo.weight);
                _skipData.fat_burn_efficiency = calcFatBurned(count_time, _skipData.calories_burned);
                _skipData.isStabilized = false;

                // A clone is posted while _skipData keeps being updated by later messages.
                // isStabilized is false here and true for 0xf6, so receivers can tell live updates
                // from final results.
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());

            } else if (opcode == 0xf6) {
                // 跳绳反馈

                int mode = (int)upData.get("mode");
                int param = (int)upData.get("param");
                int count_time = (int)upData.get("count_time");
                int sport_num = (int)upData.get("count");
                // The final record takes its time from the device message and also stores it in
                // _lastTime.
                int realTime = (int)upData.get("time");
                int avg_freq = (int)upData.get("avg");
                int fastest_freq = (int)upData.get("fast");
                int freq_count= (int)upData.get("freq_count");
                String nodeMac = (String)upData.get("mac");
                if (nodeMac != null) {
                    if (nodeMac.length() == 12) {
                        nodeMac = ICCommon.prettyMacAddr(nodeMac);
                    }
                }
                // Reuses the record left by earlier 0xf5 messages if there is one. Fields this
                // branch does not set, such as battery, keep their live values.
                if (_skipData == null) {
                    _skipData = new ICSkipData();
                }
                if (target_node == 0) {
                    target_node = nodeId;
                }
                _skipData.nodeId = nodeId;
                _skipData.nodeInfo = nodeInfo;
                _skipData.nodeMac = nodeMac;
                _skipData.time = realTime;
                _skipData.isStabilized = true;
                _lastTime = realTime;
                _skipData.freq_count = freq_count;
                _skipData.most_jump = 0;
                // An unknown mode leaves _skipData.mode as it was.
                switch (mode) {
                    case 1: {
                        // 自由跳
                        _skipData.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                        break;
                    }
                    case 2: {
                        // 定时
                        _skipData.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                        break;
                    }
                    case 3: {
                        // 计数
                        _skipData.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                        break;
                    }
                }
                _skipData.freqs = null;
                _skipData.avg_freq = avg_freq;
                _skipData.fastest_freq = fastest_freq;
                _skipData.elapsed_time = count_time;
                _skipData.actual_time = count_time;
                _skipData.skip_count = sport_num;
                _skipData.setting = param;
                _skipData.calories_burned = calcCalories(count_time, self.userInfo.weight);
                _skipData.fat_burn_efficiency = calcFatBurned(count_time, _skipData.calories_burned);

                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                // Clearing the record makes the next 0xf5 message start a fresh one. The result is
                // then acknowledged with success 1, and node id 1 goes out as 0xffff.
                _skipData = null;

                writeResp(nodeId, 1);

            } else if(opcode == 0xff) {
                // Node list: each entry's own map gets the normalised id in place and is posted as
                // a connect event.
                List<Map> nodes = (List<Map>)upData.get("nodes");
                for (int i = 0; i < nodes.size(); i++) {
                    Map node = nodes.get(i);
                    int nodeId2 = (int)node.get("nodeId");
                    if (nodeId2 == 0 || nodeId2 == 0xffff) {
                        nodeId2 = 1;
                    }
                    node.put("nodeId",nodeId2);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, node);
                }

            } else if (opcode == 0xf4) {
                // 断开
                if (nodeId == 0 || nodeId == 0xffff) {
                    nodeId = 1;
                }
                Map nodeDic = new HashMap();
                nodeDic.put("nodeId",nodeId);
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, nodeDic);

            } else if (opcode == 0xfa) {
                // Profile list: each entry is re-keyed for upload. The incoming key nickname is
                // published as nickName, matching handleUserInfo.
                List<Map> nodes = (List<Map>)upData.get("nodeInfos");
                for (int i = 0; i < nodes.size(); i++) {
                    Map node = nodes.get(i);
                    String nickName = (String)node.get("nickname");
                    int headType = (int)node.get("headType");
                    int sclass = (int)node.get("class");
                    int grade = (int)node.get("grade");
                    int student_no = (int)node.get("student_no");
                    int nodeId2 = (int)node.get("nodeId");
                    if (nodeId2 == 0 || nodeId2 == 0xffff) {
                        nodeId2 = 1;
                    }

                    HashMap<String, Object> dic = new HashMap<String, Object>();
                    dic.put("type", 0xF9);
                    dic.put("nodeId", nodeId2);
                    dic.put("headType", headType);
                    dic.put("nickName", nickName);
                    dic.put("class", sclass);
                    dic.put("grade", grade);
                    dic.put("student_no", student_no);
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dic);
                }
            } else if (opcode == 0xf9) {
                // 用户信息
                String nickName = (String)upData.get("nickname");
                int headType = (int)upData.get("headType");
                int sclass = (int)upData.get("class");
                int grade = (int)upData.get("grade");
                int student_no = (int)upData.get("student_no");

                HashMap<String, Object> dic = new HashMap<String, Object>();
                dic.put("type", 0xF9);
                dic.put("nodeId", nodeId);
                dic.put("headType", headType);
                dic.put("nickName", nickName);
                dic.put("class", sclass);
                dic.put("grade", grade);
                dic.put("student_no", student_no);
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dic);
            } else if (opcode == 0xf1) {
                // 连接上来

                HashMap nodeDic = new HashMap<>();
                nodeDic.put("nodeId", nodeId);
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, nodeDic);
            } else if (opcode == 0xf7) {
                // The battery report is published with type 0xff2f, which sets it apart from the
                // 0xF9 profile events.
                int battery = (int)upData.get("battery");
                HashMap<String, Object> dic = new HashMap<String, Object>();
                dic.put("type", 0xff2f);
                dic.put("nodeId", nodeId);
                dic.put("battery", battery);
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dic);
            }
        }
        // Logs only when the decoder produced no message at all.
        if (upDatas.size() == 0) {
            ICLoggerHandler.logWarn(self.device.macAddr,"decode failed");
        }
    }

    /**
     * Uses 0x60 for connect-type communication and 0xE0 otherwise, with the scanned sub type ORed
     * into the low bits. For example, sub type 0x05 gives 0x65 or 0xE5. Sub types up to 0x1F leave
     * the upper bits untouched.
     */
    private int getDeviceType() {
        int device_type = 0;

        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeConnect) {
            device_type = 0x60;
        } else {
            device_type = 0xE0;
        }
        device_type = device_type | self.scanInfo.deviceSubType;
        return device_type;
    }

    /**
     * Any change in the Bluetooth adapter state ends this worker.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // worker请处理蓝牙状态发生改变
        postWorkerOver();
    }

    /**
     * On connect, service discovery starts. Any other state stops the timer, clears the stabilised
     * flag, reports the worker as over and posts a disconnect event with no payload.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e) {
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        } else {
            // 连接断开，出现未知情况，连接失败等。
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
     * Only the vendor service's characteristics are requested. A discovery error or a null service
     * list cancels the connection.
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception e) {
        if (e != null || services == null) {
            cancelConnect();
            return;
        }
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception e) {
        // Callbacks for other services are ignored.
        if (!service.equalsIgnoreCase(SERVICE_UUID)) {
            return;
        }
        for (ICBleCharacteristicModel item:characteristics) {
            if (item.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                if ((item.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    break;
                }
            }
        }
        // Notifications on FFF4 are switched on and the worker is marked connected. Two connect
        // events then follow: one with no payload for the device, and one with nodeId 1 for the
        // local node.
        setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);

        _isConnected = true;
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        Map<String, Object> map = new HashMap<>();
        map.put("nodeId", 1);
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected,map);
    }

    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception e) {
        super.onUpdateNotificationState(service, characteristic, e);
    }

    /**
     * Data on the write characteristic can only be the reply to readUserNickAndHead, so it is
     * parsed as user records and never reaches the protocol handler.
     */
    @Override
    public void onUploadData(byte[] bytes, String service, ICBleCharacteristicModel characteristic, Exception e) {
        if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
            // 用户信息
            handleUserInfo(bytes);
            return;
        }

        // Everything else goes to the protocol handler with nodeId 0xffff in its context map. The
        // returned packet data is passed on, and handlePacketData checks its status.
        HashMap<String, Object> info = new HashMap<>();
        info.put("nodeId", 0xffff);
        ICBleProtocolPacketData packetData = _protocolHandler.addData(bytes, info);
        handlePacketData(packetData,characteristic.characteristic);
    }

    /**
     * Handles app setting commands. Each branch writes its command and reports success once the
     * packets are written; no device reply is awaited. Commands that match no branch get
     * FunctionIsNotSupport.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode code, Object value) {

        if (!_isConnected) {
            // 设置需要连接后才可以！
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }

        // The user info is stored before the broadcast check, and no branch below matches this
        // code. The caller therefore gets FunctionIsNotSupport, even though the new weight is
        // already used for calorie figures.
        if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            self.push_type = 1;
            self.userInfo = ((ICUserInfo)value).clone();
        }

        // Broadcast devices accept no other setting.
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
            return;
        }

        if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            Map<String, Object> info = (Map<String, Object>)value;
            // Type 0 takes mode, setting and matchMode straight from the map. Any other type reads
            // an ICSkipParam under ext and fails without one. Either way the mode is sent as its
            // ordinal plus 1.
            int type = (int)info.get("type");
            if (type == 0) {
                ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode)info.get("mode");
                int param = (int)info.get("setting");
                int matchMode = (int)info.get("matchMode");
                updateInfo(mode.ordinal() + 1,param,matchMode);
            } else {
                ICSkipParam skipParam = (ICSkipParam) info.get("ext");
                if (skipParam == null) {
                    postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                } else {
                    updateInfo(skipParam.mode.ordinal() + 1,skipParam.param,skipParam.matchMode);
                }
            }
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipStop) {
            Map<String, Object> info = (Map<String, Object>)value;
            int type = (int)info.get("type");
            // Type 1 sends a stop with zero mode and parameters and reports success. Other types
            // need an ICSkipParam.
            if (type == 1) {
                stopSkip(1, 0,0,0);
                postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                return;
            } else {
                // Any type other than 1 is passed through as the stop status, with mode, parameter
                // and match mode taken from the ICSkipParam.
                ICSkipParam param = (ICSkipParam)info.get("param");
                if (param != null) {
                    stopSkip(type, param.mode.ordinal() + 1,param.param,param.matchMode);
                    postFeedBackSettingEvent(eventId,ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
                    return;
                }
            }
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        } else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeQueryNode) {
            queryNode();
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        } else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeStName) {
            Map<String, Object> info = (Map<String, Object>)value;
            String name = (String)info.get("name");
            // Both the source and destination ids are 0xffff.
            changeName(name, 0xffff, 0xffff);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        } else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeBindDevice) {
            Map<String, Object> info = (Map<String, Object>)value;
            int destId = (int)info.get("dstId");
            int st_no = (int)info.get("st_no");
            // When the scanned node id is 0 or 0xffff, the command is sent once for each value,
            // since either one can stand for the local node.
            if (self.scanInfo.nodeId == 0 || self.scanInfo.nodeId == 0xffff) {
                bindDevice(0, destId,st_no);
                bindDevice(0xffff, destId,st_no);
            } else {
                bindDevice(self.scanInfo.nodeId, destId,st_no);
            }

            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        } else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeNickName) {
            Map<String, Object> info = (Map<String, Object>)value;
            int nodeId = (int)info.get("nodeId");
            String nickName = (String) info.get("nickname");
            int headType = (int)info.get("headType");
            int sclass = (int)info.get("class");
            int grade = (int)info.get("grade");
            int student_no = (int)info.get("studentNo");
            // Class and grade must fit in one byte (0 to 255). Larger values are rejected with
            // InvalidParameter before anything is sent.
            if (sclass > 0xff || grade > 0xff || student_no > 0xffffffffL) {
                postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeInvalidParameter);
                return;
            }
            changeNickName(nodeId, nickName, headType, sclass, grade, student_no);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        } else if(code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetClientNode) {
            // Sent once for node id 0 and once for 0xffff.
            setClientNodeId(0);
            setClientNodeId(0xffff);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeReadUserInfo) {
            // Success means the read was sent. The records come later as user-info upload events.
            readUserNickAndHead();
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeChangeNodes) {
            Map<String, Object> info = (Map<String, Object>) value;
            List<Integer> nodes = (List<Integer>) info.get("nodeIds");
            changeNodeIds(nodes);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeExitNet) {
            exitNetwork();
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        } else if (code == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetRootNode) {
            Map<String, Object> info = (Map<String, Object>) value;
            int matchMode = (int)info.get("matchMode");
            // When the local id is 0 or 0xffff, setRootNodeId runs twice. Each run blocks for
            // about 200 ms, so this branch holds the caller for about 400 ms.
            if (self.scanInfo.nodeId == 0 || self.scanInfo.nodeId == 0xffff) {
                setRootNodeId(0, matchMode);
                setRootNodeId(0xffff, matchMode);
            } else {
                setRootNodeId(self.scanInfo.nodeId, matchMode);
            }

            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
            return;
        } else {
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    /**
     * Every write result advances the write queue, whether or not it failed; the error is not
     * inspected.
     */
    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception error) {
        writeNext();
    }

    /**
     * Broadcast devices stop scanning and end the worker without calling super.stop(). Connected
     * devices first turn off notifications. Every non-broadcast device then pauses 150 ms before
     * super.stop(); an interrupt cuts only the pause short, and super.stop() still runs.
     */
    @Override
    public void stop() {
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();
            postWorkerOver();
            return;
        }

        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            setNotify(false,SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        }
        try {
            Thread.sleep(150);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        super.stop();
    }
}
