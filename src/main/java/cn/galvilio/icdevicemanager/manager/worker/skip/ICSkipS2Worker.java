/*
 * Drives one jump-rope device over a single Bluetooth LE service. It walks the connect, discover
 * and notify steps, then encodes commands through an ICBleProtocol handler and decodes the
 * notifications sent back into session, history, battery and device-info events. Outgoing packets
 * pass through one queue that sends a packet only after the previous write reports a result. Live
 * packets update one shared ICSkipData session, whose helper state (_interruptSkips, _most_jump,
 * _lastCount, _lastCountTime) is reset whenever a session ends or a new one starts. Session
 * settings come from the app through onSettingCmdEvent (_mcfg) or from the device through the
 * config characteristic (_cfg), and are copied into the next session created. History records are
 * pulled after setup, by a ten-second timer and after a stop request, then closed with a stop-sync
 * command carrying their count.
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
import cn.galvilio.icdevicemanager.model.data.ICSkipInterruptData;
import cn.galvilio.icdevicemanager.model.data.ICSkipSoundSettingData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICSkipParam;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The BLE operations called here (connect, discoverServices, setNotify, writeData, postWorkerEvent
 * and the like) are inherited; this class supplies the device-specific callbacks and the packet
 * handling.
 */
public class ICSkipS2Worker extends ICBaseWorker {
    /**
     * Every read and write uses this one service. The notify characteristic carries protocol
     * packets, the write characteristic is the queue's default target, and the cfg characteristic
     * takes configuration writes and, once its notifications are on, delivers raw config packets
     * parsed in onUploadData.
     */
    private static final String SERVICE_UUID = "0000FFF0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID  = "0000FFF1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFF2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_CFG_UUID = "0000FFF3-0000-1000-8000-00805F9B34FB";
    /**
     * Values sent as the "sub_command" key by setRopeCtrl. startSkip picks 1 to 3 from the skip
     * mode, and 7 and 8 open and close a history sync.
     */
    private static final int ROPE_CTRL_START_FREE = 1;
    private static final int ROPE_CTRL_START_TIMER = 2;
    private static final int ROPE_CTRL_START_COUNT = 3;
    private static final int ROPE_CTRL_PAUSE = 4;
    private static final int ROPE_CTRL_RESUME = 5;
    private static final int ROPE_CTRL_STOP = 6;
    private static final int ROPE_CTRL_START_SYNC_HISTORY = 7;
    private static final int ROPE_CTRL_STOP_SYNC_HISTORY = 8;

    /**
     * ROPE_CTRL_START_INTERVAL_SKIP is sent by startIntervalSkip together with time, count,
     * rest_time and group parameters.
     */
    private static final int ROPE_CTRL_START_INTERVAL_SKIP = 0x0A;
    private static final int ROPE_CTRL_START_SOUND_OR_VIDEO = 0x0B;
    private static final int ROPE_CTRL_START_MUSIC = 0x0C;

    /**
     * One-second timer armed by a SetSkipMode request; when it fires it clears _isAppStart, so the
     * app-start flag lasts about a second unless a finished session consumes it first.
     */
    ICTimer _checkAppStartTimer;

    /**
     * Session settings requested by the app and not yet applied; copied into the next ICSkipData
     * created here and then set back to null, so they apply to one session only.
     */
    ICSkipParam _mcfg;
    /**
     * While set, the next finished session is posted as history data instead of live data, and the
     * flag is cleared at that point.
     */
    boolean _isAppStart;
    /**
     * The live session built from real-time packets. It is null before the first packet; once
     * isStabilized is true, the next accepted packet replaces it.
     */
    ICSkipData _skipData;
    boolean _bStabilized;
    /**
     * Number of history records received in the current sync; reset by queryHistory and sent back
     * by deleteHistory.
     */
    int _historyCount;
    /**
     * _historyQueryDataTimer re-queries history every ten seconds while connected.
     * _historyDataTimer is restarted on each history record and sends deleteHistory one second
     * after the last one.
     */
    ICTimer _historyQueryDataTimer;
    ICTimer _historyDataTimer;
    /**
     * Per-group results of an interval session, matched by the device's interval_index and summed
     * into the session when it ends.
     */
    List<ICSkipInterruptData> _interruptSkips;
    /**
     * Settings reported by the device over the cfg characteristic; applied and cleared when
     * command 0x0b arrives with status 1.
     */
    ICSkipParam _cfg;
    boolean _isCall;
    /**
     * _isWriting is true while a packet is in flight. _writeIndex is that packet's position within
     * the head entry of _writeDatas.
     */
    private boolean _isWriting;
    private Integer _writeIndex;
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    /**
     * Last posted battery level. It starts at -1 so that a first non-negative reading differs and
     * is posted.
     */
    int _battery;
    /**
     * Filled one field at a time by decoded commands 6 to 0x0a and posted when 0x0a arrives.
     */
    private ICDeviceInfo _deviceInfo;
    /**
     * Largest most_jump value seen in the current session; reset when a session is created or
     * ends.
     */
    int _most_jump;
    private ArrayList<String> _deviceInfoUUIDs;
    private int _deviceInfoUUIDsReadIndex;
    private ICBleProtocol _protocolHandler;

    /**
     * Becomes true only when the last device-info command (0x0a) arrives. Setting requests are
     * refused and the history timer does nothing until then.
     */
    boolean _isConnected;
    private ICTimer _delayTimer;

    /**
     * Used in count and timing modes to detect a skip count that has not changed for more than a
     * second, which is then reported as rest.
     */
    long _lastCountTime;
    int _lastCount;

    /**
     * Resets all session and queue state, starts the history timer and creates the S2 protocol
     * handler before calling connect(), so the handler exists before any connection callback can
     * run.
     */
    @Override
    public void initWorker() {
        _lastCountTime = 0;
        _lastCount = 0;
        _most_jump = 0;

        _isAppStart = false;

        _isConnected = false;

        _deviceInfoUUIDsReadIndex = 0;
        _deviceInfo = new ICDeviceInfo();

        _bStabilized = false;
        _isCall = false;

        _isWriting = false;
        _writeDatas = new ArrayList<ICBaseWorker.ICBleWriteDataObject>();
        _writeIndex = 0;
        _battery = -1;

        // The timer is created and started here, before any connection exists, so its callback
        // checks _isConnected itself.
        _historyQueryDataTimer = ICTimer.create(10 * 1000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                // History is queried only when no live session is in progress: either none exists
                // yet or the last one has stabilized.
                if (_isConnected) {
                    if (_skipData == null) {
                        queryHistory();
                    }else if (_skipData.isStabilized) {
                        queryHistory();
                    }
                }
            }
        });
        _historyQueryDataTimer.start();
        // The S2 protocol version sets the byte layout used by encodeData, decodeData and addData.
        // Every command here goes through this handler except the raw config parse in
        // onUploadData.
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerJumpRopeS2);
        connect();
    }


    // 写入指定的特征
    private void addWriteDatasNoEventId(List<byte[]> datas, String character) {
        // eventId is fixed at 0 for these internal writes. The character set here overrides the
        // default write characteristic in both addWriteDatas and writeNext.
        ICBleWriteDataObject data = new ICBleWriteDataObject();
        data.eventId = 0;
        data.datas = datas;
        data.character = character;
        addWriteDatas(data);
    }
    // 写入默认的写特征(FFF2)
    private void addWriteDatasNoEventId(List<byte[]> datas) {
        // character is left null, which addWriteDatas and writeNext read as
        // CHARACTERISTICS_WRITE_UUID.
        ICBleWriteDataObject data = new ICBleWriteDataObject();
        data.eventId = 0;
        data.datas = datas;
        addWriteDatas(data);
    }
    /**
     * Appends an entry and starts sending only when nothing is in flight and the queue was empty.
     * Otherwise writeNext reaches the entry after the earlier ones finish. Each packet is written
     * with response, so onWriteResult drives progress. A null entry or one with no packets is
     * logged and dropped.
     */
    private void addWriteDatas(ICBleWriteDataObject data) {
        if (data == null || data.datas.size() == 0) {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }
        // count is taken before the add, so count == 0 means the new entry is now the only one in
        // the queue.
        int count = _writeDatas.size();
        _writeDatas.add(data);

        if (!_isWriting && count == 0) {
            _writeIndex = 0;
            data = _writeDatas.get(0);
            List<byte[]> datas = data.datas;
            _isWriting = true;
            // A non-null character routes the packet to that characteristic; null falls back to
            // the default write characteristic.
            if (data.character != null) {
                writeData(datas.get(_writeIndex), SERVICE_UUID, data.character, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            }else {
                writeData(datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            }
        }
    }
    /**
     * Advances to the next packet of the head entry, or removes the head and starts the first
     * packet of the following entry. Example: the queue holds A with 2 packets. After A[0]
     * completes, the index becomes 1 and A[1] is sent. After A[1] completes, it becomes 2, A is
     * removed, and with nothing left _isWriting stays false.
     */
    private void writeNext() {
        int count = _writeDatas.size();
        if (count == 0) {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        _writeIndex++;
        ICBleWriteDataObject data;
        List<byte[]> datas;
        // _isWriting is cleared first and set again only if another packet goes out, so an emptied
        // queue lets the next addWriteDatas start immediately.
        _isWriting = false;
        data = _writeDatas.get(0);
        datas = data.datas;
        if (_writeIndex >= datas.size()) {
            _writeIndex = 0;
            _writeDatas.remove(0);
            if (_writeDatas.size() != 0) {
                data = _writeDatas.get(0);
                datas = data.datas;
            }else {
                datas = null;
            }
        }
        if (datas != null) {
            _isWriting = true;
            if (data.character != null) {
                writeData(datas.get(_writeIndex), SERVICE_UUID, data.character, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            }else {
                writeData(datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
            }
        }
    }

    private int _lastTime = 0;

    /**
     * Stops every timer before the base teardown, so none of their callbacks runs afterwards.
     */
    @Override
    public void dealloc() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        if (_historyQueryDataTimer != null) {
            _historyQueryDataTimer.stop();
            _historyQueryDataTimer = null;
        }
        if (_historyDataTimer != null) {
            _historyDataTimer.stop();
            _historyDataTimer = null;
        }

        if (_checkAppStartTimer != null) {
            _checkAppStartTimer.stop();
            _checkAppStartTimer  = null;
        }

        super.dealloc();
    }

    /**
     * Sends the current ICCommon timestamp under protocol command 1 on the default write
     * characteristic. During setup this is queued before getDevInfo.
     */
    void updateTime() {
        long time = ICCommon.getTimestamp();
        HashMap<String, Object> param = new HashMap<>();
        param.put("time", time);
        // encodeData returns the packets for one message. A null or empty result queues nothing, a
        // check repeated by every command method here.
        List<byte[]> datas = _protocolHandler.encodeData(param, 1);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues a battery request with an empty parameter map. Levels reported back are handled under
     * decoded command 2 in handlePacketData.
     */
    void getBattery() {
        HashMap<String, Object> param = new HashMap<>();
        List<byte[]> datas = _protocolHandler.encodeData(param, 2);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Queues protocol command 4 with no parameters. The device-info fields are handled under
     * decoded commands 6 to 0x0a.
     */
    void getDevInfo() {
        HashMap<String, Object> param = new HashMap<>();
        List<byte[]> datas = _protocolHandler.encodeData(param, 4);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * _historyCount is reset before the sync starts, so a later deleteHistory reports only the
     * records from this sync.
     */
    void queryHistory() {
        HashMap<String, Object> param = new HashMap<>();
        _historyCount = 0;
        setRopeCtrl(ROPE_CTRL_START_SYNC_HISTORY, param);
    }

    /**
     * Ends a history sync by passing the number of records received as "param". It is called from
     * the one-second idle timer set in handlePacketData.
     */
    void deleteHistory(int count) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("param", count);
        setRopeCtrl(ROPE_CTRL_STOP_SYNC_HISTORY, param);
    }
    /**
     * All session control goes through protocol command 3. param is merged after "sub_command", so
     * a param key with that name would replace it. A null param sends only the sub-command.
     */
    void setRopeCtrl(int sub_cmd, HashMap<String, Object> param) {
        HashMap<String, Object> info = new HashMap<>();
        info.put("sub_command", sub_cmd);
        if (param != null) {
            info.putAll(param);
        }
        List<byte[]> datas = _protocolHandler.encodeData(info, 3);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }

    /**
     * Callers pass 0 for one of the first two values: interval-by-time sends (param, 0) and
     * interval-by-count sends (0, param). rep goes out as "group".
     */
    void startIntervalSkip(int skip_time, int skip_count, int rest_time, int rep) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("time", skip_time);
        param.put("count", skip_count);
        param.put("rest_time", rest_time);
        param.put("group", rep);
        setRopeCtrl(ROPE_CTRL_START_INTERVAL_SKIP, param);
    }
    /**
     * Maps the three plain modes to sub-commands 1 to 3. Any other mode, such as an interval mode,
     * keeps the default ROPE_CTRL_START_FREE. setting is sent as "param".
     */
    void startSkip(ICConstant.ICSkipMode mode, int setting) {
        int type = ROPE_CTRL_START_FREE;
        if (mode == ICConstant.ICSkipMode.ICSkipModeFreedom) {
            type = ROPE_CTRL_START_FREE;
        }else if (mode == ICConstant.ICSkipMode.ICSkipModeTiming) {
            type = ROPE_CTRL_START_TIMER;
        }else if (mode == ICConstant.ICSkipMode.ICSkipModeCount) {
            type = ROPE_CTRL_START_COUNT;
        }
        HashMap<String, Object> param = new HashMap<>();
        param.put("param", setting);
        setRopeCtrl(type, param);
    }
    /**
     * Stop, pause and resume send only their sub-command, with no further parameters.
     */
    void stopSkip() {
        HashMap<String, Object> param = new HashMap<>();
        setRopeCtrl(ROPE_CTRL_STOP, param);
    }
    void pauseSkip() {
        HashMap<String, Object> param = new HashMap<>();
        setRopeCtrl(ROPE_CTRL_PAUSE, param);
    }

    void resumeSkip() {
        HashMap<String, Object> param = new HashMap<>();
        setRopeCtrl(ROPE_CTRL_RESUME, param);
    }

    /**
     * Sends weight, height and sex on the cfg characteristic. sex goes out as its enum ordinal, so
     * reordering that enum's constants changes the value the device receives.
     */
    void updateUserInfo() {
        HashMap<String, Object> param = new HashMap<>();
        param.put("weight", userInfo.weight);
        param.put("height", self.userInfo.height);
        param.put("sex", self.userInfo.sex.ordinal());
        List<byte[]> datas = _protocolHandler.encodeData(param, 0xff09);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas, CHARACTERISTICS_CFG_UUID);
        }
    }
    /**
     * The current heart rate goes to the default write characteristic. Max heart rate, BPM,
     * volume, play frequency and sound settings go to the cfg characteristic.
     */
    void setHR(int hr) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("hr", hr);
        List<byte[]> datas = _protocolHandler.encodeData(param, 0x0005);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas);
        }
    }
    void setMaxHR(int hr) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("hr", hr);
        List<byte[]> datas = _protocolHandler.encodeData(param, 0x0205);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas, CHARACTERISTICS_CFG_UUID);
        }
    }
    void setBPM(int bpm_type, int bpm) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("bpm_type", bpm_type);
        param.put("bpm", bpm);
        List<byte[]> datas = _protocolHandler.encodeData(param, 0x0204);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas, CHARACTERISTICS_CFG_UUID);
        }
    }
    void setSoundVol(int value) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("vol", value);
        List<byte[]> datas = _protocolHandler.encodeData(param, 0xff01);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas, CHARACTERISTICS_CFG_UUID);
        }
    }
    void setPlayFreq(int play_freq) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("freq", play_freq);
        List<byte[]> datas = _protocolHandler.encodeData(param, 0xff08);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas, CHARACTERISTICS_CFG_UUID);
        }
    }
    /**
     * Each boolean is sent as 1 or 0.
     */
    void updateSoundSetting(ICSkipSoundSettingData data) {
        HashMap<String, Object> param = new HashMap<>();
        param.put("on", data.soundOn ? 1 : 0);
        param.put("assistant_on", data.assistantOn ? 1 : 0);
        param.put("bpm_on", data.bpmOn ? 1 : 0);
        param.put("vibration_on", data.vibrationOn ? 1 : 0);
        param.put("hr_monitor_on", data.hrMonitorOn ? 1 : 0);
        List<byte[]> datas = _protocolHandler.encodeData(param, 0x0101);
        if (datas != null && datas.size() > 0) {
            addWriteDatasNoEventId(datas, CHARACTERISTICS_CFG_UUID);
        }
    }

    /**
     * Weight is truncated to whole units and the arithmetic stays in long until the result is
     * stored, so fractions are dropped before ICCommon.truncateToTenth receives the value.
     * Example: weight 60.7 and time 300 give 60 * 12 = 720, 720 * 300000 = 216000000, / 3600 =
     * 60000, / 1000 = 60.0. A time below 1 or a non-positive weight returns 0.0.
     */
    private double calcCalories(long time, double weight) {
        if (time < 1 || weight <= 0) {
            return 0.0;
        }
        double calc = ((long)weight * 12) * (time * 1000) / 3600 / 1000;
        return ICCommon.truncateToTenth(calc);
    }
    /**
     * Calories per unit of time, scaled by 3600 in double arithmetic. Example: 30 calories over
     * time 600 give 30 / 600 * 3600 = 180.0 before ICCommon.truncateToTenth. A time below 1 or
     * calories at or below 0 return 0.0, which also avoids a division by zero.
     */
    private double calcFatBurned(long time, double cal) {
        if (time < 1 || cal <= 0) {
            return 0.0;
        }
        return ICCommon.truncateToTenth(cal / time * 3600);
    }
    /**
     * A connected state that arrives with an error is cancelled instead of used. Any state other
     * than connected ends this worker: timers stop, the stabilized flag clears, and worker-over
     * and disconnected events are posted.
     */
    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception e) {
        if (e != null && state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            cancelConnect();
            return;
        }
        // Connected starts the setup chain: onDiscoverServices, onDiscoverCharacteristics, two
        // onUpdateNotificationState calls, and finally the device-info commands.
        if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
            discoverServices();
        }else {
            if (_delayTimer != null) {
                _delayTimer.stop();
                _delayTimer = null;
            }
            if (_historyQueryDataTimer != null) {
                _historyQueryDataTimer.stop();
                _historyQueryDataTimer = null;
            }
            if (_historyDataTimer != null) {
                _historyDataTimer.stop();
                _historyDataTimer = null;
            }

            if (_checkAppStartTimer != null) {
                _checkAppStartTimer.stop();
                _checkAppStartTimer  = null;
            }
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    /**
     * Receives each result of _protocolHandler.addData. Only a Perfect packet is decoded. Error
     * and verify-error statuses are logged, and Imperfect is ignored. One decoded packet can hold
     * several maps, and each is dispatched by its "cmd" value.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData, String character) {
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        }else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {

        }else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            List<Map<String, Object>> list = _protocolHandler.decodeData(packetData.data, 0);
            for (Map<String, Object> recvData : list) {
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(list));
                // Values are unboxed through (int) casts, so a missing key throws
                // NullPointerException and a non-Integer value throws ClassCastException.
                int cmd = (int)recvData.get("cmd");
                if (cmd == 2) {
                    // A battery upload is posted only when the level differs from the last one
                    // posted.
                    int battery = (int)recvData.get("battery");
                    if (_battery != battery) {
                        _battery = battery;
                        Map<String, Object> map = new HashMap<>();
                        map.put("battery", battery);
                        map.put("type", 4);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, map);
                    }
                }else if (cmd == 4) {
                    // Command 4 is a live update of the current session. It filters repeats,
                    // creates or replaces the session, merges the packet in and posts the result.
                    int status = (int)recvData.get("status");
                    int time = (int) recvData.get("time");
                    int skip_count = (int) recvData.get("skip_count");
                    int avg_freq = (int) recvData.get("avg_freq");
                    int freq_count = (int) recvData.get("freq_count");
                    int most_jump = (int) recvData.get("most_jump");
                    int calorie = (int) recvData.get("calorie");
                    int have_ext = (int) recvData.get("have_ext");

                    // 过滤状态数据
                    if (_skipData != null && _skipData.isStabilized) {
                        // A packet whose time is 0 to 2 ahead of a finished session's elapsed_time
                        // is treated as a repeat of its final state and dropped. Example: a
                        // session ended at elapsed_time 60. A packet with time 61 is skipped,
                        // while one with time 5 (difference -55) passes and starts a new session
                        // below.
                        int timeDiff = time - _skipData.elapsed_time;
                        if (timeDiff <= 2 && timeDiff >= 0) {
                            ICLoggerHandler.logWarn(self.device.macAddr, "filter same skip data");
                            continue;
                        }
                    }

                    // Any packet that passes the filter after a finished session discards that
                    // session, so the block below creates a fresh one.
                    if (_skipData != null && _skipData.isStabilized) {
                        _skipData = null;
                        _interruptSkips = new ArrayList<ICSkipInterruptData>();
                    }

                    // 生成状态数据
                    if (_skipData == null) {
                        // A new session starts its clock from the current timestamp and takes
                        // pending app settings from _mcfg, which is then consumed.
                        _lastCountTime = 0;
                        _lastCount = 0;
                        _skipData = new ICSkipData();
                        // 起始时间
                        _skipData.time = (int)ICCommon.getTimestamp();
                        _most_jump = 0;
                        _interruptSkips = new ArrayList<>();
                        if (_mcfg != null) {
                            _skipData.mode = _mcfg.mode;
                            _skipData.setting = _mcfg.param;
                            _skipData.setting_group = _mcfg.group;
                            _skipData.setting_rest_time = _mcfg.rest_time;
                            _mcfg = null;
                        }
                    }

                    // 处理当前状态数据
                    if (most_jump > _most_jump) {
                        _most_jump = most_jump;
                    }

                    // A session created by command 0x0b with status 1 has time 0. Its start is
                    // then back-dated by subtracting the packet's elapsed time from the current
                    // timestamp.
                    if (_skipData.time == 0) {
                        _skipData.time = (int)(ICCommon.getTimestamp() - time);
                    }

                    // update status
                    if (status == 0) {
                        // Status 0 ends the session and marks it stabilized, and status 1 means
                        // jumping and clears that mark. Status 2 sets rest but leaves isStabilized
                        // as it was.
                        _skipData.status = ICConstant.ICSkipStatus.ICSkipStatusJumpOver;
                        _skipData.isStabilized = true;
                    } else if (status == 1) {
                        _skipData.status = ICConstant.ICSkipStatus.ICSkipStatusJumping;
                        _skipData.isStabilized = false;
                    } else if (status == 2) {
                        _skipData.status = ICConstant.ICSkipStatus.ICSkipStatusRest;
                    }
                    // 瞬时跳绳速度
                    _skipData.cur_speed = avg_freq;
                    // 处理中断数据
                    if (have_ext == 1) {
                        // Extension fields are read only when have_ext is 1. Only modes 4 and 5
                        // switch the session to an interval mode and record per-group data.
                        int cur_freq = (int)recvData.get("cur_freq");
                        int mode = (int)recvData.get("mode");
                        if (mode == 4 || mode == 5) {
                            if (mode == 4) {
                                _skipData.mode = ICConstant.ICSkipMode.ICSkipModeInterruptTime;
                            }else if (mode == 5) {
                                _skipData.mode = ICConstant.ICSkipMode.ICSkipModeInterruptCount;
                            }
                            int interval_index = (int)recvData.get("interval_index");
                            int interval_time = (int)recvData.get("interval_time");

                            if (_interruptSkips == null) {
                                _interruptSkips = new ArrayList<>();
                            }
                            // Groups are matched by interval_index, so repeated packets for the
                            // same group update one record instead of adding duplicates.
                            ICSkipInterruptData interruptData = null;
                            for (ICSkipInterruptData data : _interruptSkips) {
                                if (data.index == interval_index) {
                                    interruptData = data;
                                    break;
                                }
                            }
                            if (interruptData == null) {
                                interruptData = new ICSkipInterruptData();
                                _interruptSkips.add(interruptData);
                            }
                            interruptData.index = interval_index;
                            // During rest only the group's rest_time changes. While jumping, its
                            // time, count, calories, frequency (from cur_freq) and freq_count come
                            // from this packet, so each record keeps the last values seen in each
                            // phase.
                            if (_skipData.status == ICConstant.ICSkipStatus.ICSkipStatusRest) {
                                interruptData.rest_time = interval_time;
                            }else if (_skipData.status == ICConstant.ICSkipStatus.ICSkipStatusJumping){
                                interruptData.time = interval_time;
                                interruptData.skip_count = skip_count;
                                interruptData.calories_burned = calorie;
                                interruptData.avg_freq = cur_freq;
                                interruptData.freq_count = freq_count;
                            }
                            // The session holds the same list object, so later group updates show
                            // up in it without being reassigned.
                            _skipData.interrupts = _interruptSkips;
                        }
                    }

                    // 结束时汇总每一组的间歇数据
                    if (_skipData.isStabilized && (_skipData.mode == ICConstant.ICSkipMode.ICSkipModeInterruptCount || _skipData.mode == ICConstant.ICSkipMode.ICSkipModeInterruptTime)) {
                        // When an interval session ends, its totals are rebuilt from the group
                        // records, and the time includes both jumping and rest. Example: one group
                        // with jump time 30, rest 10 and 80 jumps, and another with 30, 10 and 70,
                        // give actual_time 80 and skip_count 150.
                        int total_time = 0;
                        int total_count = 0;
                        int total_freq = 0;
                        int total_calorie = 0;
                        for (ICSkipInterruptData interruptData : _interruptSkips) {
                            total_time += (interruptData.time + interruptData.rest_time);
                            total_count += (interruptData.skip_count);
                            total_calorie += (interruptData.calories_burned);
                            total_freq += interruptData.freq_count;
                        }
                        _skipData.actual_time = total_time;
                        _skipData.skip_count = total_count;
                        _skipData.freq_count = total_freq;
                        _skipData.calories_burned = total_calorie;
                    }else {
                        // 计数、计时模式下，个数超过1秒不变视为休息
                        if (_skipData.mode == ICConstant.ICSkipMode.ICSkipModeCount || _skipData.mode == ICConstant.ICSkipMode.ICSkipModeTiming) {
                            // _lastCount is the count from the previous packet, read before
                            // skip_count is overwritten below. The first unchanged packet records
                            // the time. A later unchanged packet more than 1000 ms after that
                            // reports rest with speed 0, and any change clears the timer. Example:
                            // the count reaches 120 and stays there. The packet at 600 ms records
                            // 600, one at 1300 ms is 700 ms later and changes nothing, and one at
                            // 1700 ms is 1100 ms later and reports rest.
                            _lastCount = _skipData.skip_count;
                            long now = System.currentTimeMillis();
                            if (_lastCount == skip_count && _lastCountTime == 0) {
                                _lastCountTime = now;
                            }else if (_lastCount == skip_count) {
                                if (_lastTime != 0) {
                                    if (now - _lastCountTime > 1000) {
                                        _skipData.status = ICConstant.ICSkipStatus.ICSkipStatusRest;
                                        _skipData.cur_speed = 0;
                                    }
                                }else {
                                    if (now - _lastCountTime > 1000) {
                                        _skipData.status = ICConstant.ICSkipStatus.ICSkipStatusRest;
                                        _skipData.cur_speed = 0;
                                    }
                                }
                            }else {
                                _lastCountTime = 0;
                            }
                        }
                        // Outside a finished interval session, the packet's own totals are used
                        // directly.
                        _skipData.actual_time = time;
                        _skipData.skip_count = skip_count;
                        _skipData.freq_count = freq_count;
                        _skipData.calories_burned = calorie;
                    }
                    // 休息状态，速度应该为0
                    if (_skipData.status == ICConstant.ICSkipStatus.ICSkipStatusRest) {
                        _skipData.cur_speed = 0;
                    }
                    // elapsed_time is what the repeat filter at the top of this branch compares
                    // later packets against.
                    _skipData.elapsed_time = time;
                    _skipData.most_jump = _most_jump;
                    _skipData.avg_freq = avg_freq;
                    // Fat-burn efficiency uses the device's elapsed time and the calorie total
                    // chosen above.
                    _skipData.fat_burn_efficiency = calcFatBurned(time, _skipData.calories_burned);
                    // A finished session is posted as history only while _isAppStart is still set,
                    // and the flag is cleared here so that only one session uses it. Every other
                    // update, including other finished sessions, goes out as live data, each as a
                    // clone of _skipData.
                    if (_skipData.status == ICConstant.ICSkipStatus.ICSkipStatusJumpOver && _isAppStart) {
                        _isAppStart  = false;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, _skipData.clone());
                    }else {
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                    }


                    // 完成后清掉缓存
                    if (_skipData.status == ICConstant.ICSkipStatus.ICSkipStatusJumpOver) {
                        // _most_jump is cleared at once. The session object stays until the next
                        // packet, unless _mcfg holds pending app settings; in that case a fresh
                        // session pre-filled from them replaces it now.
                        _most_jump = 0;

                        if (_mcfg != null) {
                            _interruptSkips = new ArrayList<ICSkipInterruptData>();
                            // 生成状态数据
                            _skipData = new ICSkipData();
                            // 起始时间
                            _skipData.time = (int)ICCommon.getTimestamp();
                            _skipData.mode = _mcfg.mode;
                            _skipData.setting = _mcfg.param;
                            _skipData.setting_group = _mcfg.group;
                            _skipData.setting_rest_time = _mcfg.rest_time;
                            _mcfg = null;
                        }
                    }
                } else if (cmd == 5) {
                    // Command 5 carries one stored history record. It becomes a finished,
                    // stabilized ICSkipData whose start time comes from the record, not the clock.
                    int total = (int)recvData.get("historyCount");
                    int start_time = (int) recvData.get("time");
                    int count = (int) recvData.get("skip_count");
                    int time = (int) recvData.get("skip_time");
                    int freq_count = (int) recvData.get("freq_count");
                    int most_jump = (int) recvData.get("most_jump");
                    int calorie = (int) recvData.get("calorie");
                    int have_ext = (int) recvData.get("have_ext");
                    ICSkipData skipData = new ICSkipData();
                    // Interval details are read only when have_ext is 1. The record's "max_jump"
                    // value is stored as fastest_freq, and each interval_skip entry becomes one
                    // group record.
                    if (have_ext == 1) {
                        int mode = (int) recvData.get("mode");
                        int avg_freq = (int) recvData.get("avg_freq");
                        int max_freq = (int) recvData.get("max_jump");
                        // When have_ext is 1, interval_skip must be present, because iterating a
                        // null list throws NullPointerException.
                        List<Map<String, Object>> intervalList = (List<Map<String, Object>>)recvData.get("interval_skip");
                        if (mode == 4) {
                            skipData.mode = ICConstant.ICSkipMode.ICSkipModeInterruptTime;
                        }else if (mode == 5) {
                            skipData.mode = ICConstant.ICSkipMode.ICSkipModeInterruptCount;
                        }
                        List<ICSkipInterruptData> interrupts = new ArrayList<>();
                        for (Map<String, Object> interval : intervalList) {
                            int index = (int)interval.get("index");
                            int rest_time = (int)interval.get("rest_time");
                            int interval_count = (int)interval.get("count");
                            int interval_time = (int)interval.get("time");
                            int interval_calories = (int)interval.get("calorie");
                            int interval_avg_freq = (int)interval.get("avg_freq");
                            int interval_freq_count = (int)interval.get("freq_count");

                            ICSkipInterruptData interruptData = new ICSkipInterruptData();
                            interruptData.index = index;
                            interruptData.rest_time = rest_time;
                            interruptData.skip_count = interval_count;
                            interruptData.calories_burned = interval_calories;
                            interruptData.avg_freq = interval_avg_freq;
                            interruptData.time = interval_time;
                            interruptData.freq_count = interval_freq_count;
                            interrupts.add(interruptData);
                        }
                        skipData.interrupts = interrupts;
                        skipData.avg_freq = avg_freq;
                        skipData.fastest_freq = max_freq;
                    }
                    skipData.status = ICConstant.ICSkipStatus.ICSkipStatusJumpOver;
                    skipData.time = start_time;
                    skipData.isStabilized = true;
                    skipData.most_jump = most_jump;
                    skipData.elapsed_time = time;
                    // Both elapsed_time and actual_time take the record's skip_time.
                    skipData.actual_time = time;
                    skipData.skip_count = count;
                    skipData.freq_count = freq_count;
                    skipData.calories_burned = calorie;
                    skipData.fat_burn_efficiency = calcFatBurned(time, skipData.calories_burned);
                    // A record with a count of 0 is logged instead of posted, but it still counts
                    // toward _historyCount, so deleteHistory covers it.
                    if (count == 0) {
                        // 过滤跳绳个数为0的数据
                        ICLoggerHandler.logWarn(self.device.macAddr, "filter skip_count = 0");
                    }else {
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, skipData);
                    }
                    // Each record restarts a one-second timer. Once no record has arrived for a
                    // second, deleteHistory sends the count and the counter resets. Example: three
                    // records arriving within a second of each other end in deleteHistory(3).
                    if (_historyDataTimer != null) {
                        _historyDataTimer.stop();
                        _historyDataTimer = null;
                    }
                    _historyCount ++;
                    _historyDataTimer = ICTimer.create(1000, new ICTimer.ICTimerCallBack() {
                        @Override
                        public void onCallBack() {
                            deleteHistory(_historyCount);
                            _historyCount = 0;
                            _historyDataTimer.stop();
                            _historyDataTimer = null;
                        }
                    });
                    _historyDataTimer.start();
                }
                else if (cmd >= 6 && cmd <= 0x0a) {
                    switch (cmd) {
                        case 6:
                            {
                                _deviceInfo.manufactureName = (String)recvData.get("manufacturer_name");
                            }
                            break;
                        case 7:
                            {
                                _deviceInfo.model = (String)recvData.get("model");
                            }
                            break;
                        case 8:
                            {
                                _deviceInfo.sn = (String)recvData.get("sn");
                            }
                            break;
                        case 9:
                            {
                                _deviceInfo.firmwareVer = (String)recvData.get("software_ver");
                            }
                            break;
                        case 0x0a:
                            {
                                // 0x0a completes setup. The worker is marked connected, connected
                                // and device-info events are posted, and battery, user-info and
                                // history requests are queued in that order, which the queue then
                                // sends one after another.
                                _deviceInfo.hardwareVer = (String)recvData.get("hardware_ver");
                                _deviceInfo.mac = device.macAddr;
                                _isConnected = true;

                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);

                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo, _deviceInfo.clone());
                                getBattery();
                                updateUserInfo();
                                queryHistory();
                            }
                            break;
                        default:
                            break;
                    }
                }
                else if (cmd == 0x0b) {
                    // Command 0x0b reports a status change from the device: 1 leads to resume and
                    // possibly a new start, 2 to pause and 3 to stop. Each is answered with the
                    // matching control command.
                    int status = (int)recvData.get("status");
                    if (status == 1) {
                        if (_skipData != null) {
                            resumeSkip();
                        }
                        // If the device has reported settings over the cfg characteristic, a new
                        // session is built from _cfg with time 0, so the first live packet
                        // back-dates its start, and the matching start command is queued after any
                        // resume.
                        if (_cfg != null) {
                            _lastCountTime = 0;
                            _lastCount = 0;
                            _interruptSkips = new ArrayList<ICSkipInterruptData>();
                            // 生成状态数据
                            _skipData = new ICSkipData();
                            // 起始时间
                            _skipData.time = 0;
                            _skipData.mode = _cfg.mode;
                            _skipData.setting = _cfg.param;
                            _skipData.setting_group = _cfg.group;
                            _skipData.setting_rest_time = _cfg.rest_time;
                            switch (_cfg.mode) {
                                case ICSkipModeCount:
                                case ICSkipModeTiming:
                                case ICSkipModeFreedom:
                                {
                                    startSkip(_cfg.mode, _cfg.param);
                                }
                                    break;
                                case ICSkipModeInterruptTime:
                                {
                                    startIntervalSkip(_cfg.param, 0, _cfg.rest_time, _cfg.group);
                                }
                                    break;
                                case ICSkipModeInterruptCount:
                                {
                                    startIntervalSkip(0, _cfg.param, _cfg.rest_time, _cfg.group);
                                }
                                    break;
                            }
                            _cfg = null;
                        }
                    }else if (status == 2) {
                        // A pause is shown at once as rest with speed 0, without waiting for the
                        // next device packet.
                        pauseSkip();
                        if (_skipData != null) {
                            _skipData.cur_speed = 0;
                            _skipData.status = ICConstant.ICSkipStatus.ICSkipStatusRest;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                        }
                    }else if (status == 3) {
                        stopSkip();
                        // Only an unfinished session with a non-zero count is closed here. It is
                        // finalized like a status-0 packet: interval totals are rebuilt, most_jump
                        // is applied, and it is posted as history or live data depending on
                        // _isAppStart. Marking it stabilized makes the next live packet either be
                        // filtered as a repeat or start a new session.
                        if (_skipData != null && !_skipData.isStabilized) {
                            if (_skipData.skip_count == 0) {
                                // 跳绳个数为0时不上传
                            }else {
                                _lastCountTime = 0;
                                _lastCount = 0;
                                _skipData.isStabilized = true;
                                if (_skipData.mode == ICConstant.ICSkipMode.ICSkipModeInterruptCount || _skipData.mode == ICConstant.ICSkipMode.ICSkipModeInterruptTime) {
                                    int total_time = 0;
                                    int total_count = 0;
                                    int total_freq = 0;
                                    int total_calorie = 0;
                                    for (ICSkipInterruptData interruptData : _interruptSkips) {
                                        total_time += (interruptData.time + interruptData.rest_time);
                                        total_count += interruptData.skip_count;
                                        // 卡路里
                                        total_calorie +=(interruptData.calories_burned);
                                        total_freq += interruptData.freq_count;
                                    }
                                    _skipData.actual_time = total_time;
                                    _skipData.skip_count = total_count;
                                    _skipData.freq_count = total_freq;
                                    _skipData.calories_burned = total_calorie;
                                }
                                _skipData.status =ICConstant.ICSkipStatus.ICSkipStatusJumpOver;
                                _skipData.most_jump = _most_jump;
                                if (_isAppStart) {
                                    _isAppStart  = false;
                                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, _skipData.clone());
                                }else {
                                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _skipData.clone());
                                }
                                _most_jump = 0;

                                // As at the end of command 4, pending app settings immediately
                                // seed the next session.
                                if (_mcfg != null) {
                                    _lastCountTime = 0;
                                    _lastCount = 0;
                                    _interruptSkips = new ArrayList<ICSkipInterruptData>();
                                    // 生成状态数据
                                    _skipData = new ICSkipData();
                                    // 起始时间
                                    _skipData.time = (int)ICCommon.getTimestamp();
                                    _skipData.mode = _mcfg.mode;
                                    _skipData.setting = _mcfg.param;
                                    _skipData.setting_group = _mcfg.group;
                                    _skipData.setting_rest_time = _mcfg.rest_time;
                                    _mcfg = null;
                                }
                            }
                        }
                    }
                }
            }
            // An empty decode result is logged together with the raw packet bytes.
            if (list.size() == 0) {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
            }
        }else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }
    /**
     * Any adapter state change stops the history and app-start timers and ends the worker through
     * postWorkerOver, whatever the new state is.
     */
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        if (_historyQueryDataTimer != null) {
            _historyQueryDataTimer.stop();
            _historyQueryDataTimer = null;
        }
        if (_historyDataTimer != null) {
            _historyDataTimer.stop();
            _historyDataTimer = null;
        }
        if (_checkAppStartTimer != null) {
            _checkAppStartTimer.stop();
            _checkAppStartTimer  = null;
        }

        postWorkerOver();
    }



    /**
     * An error or a null service list cancels the connection. Otherwise only the characteristics
     * of SERVICE_UUID are requested.
     */
    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        if (error != null || services == null) {
            cancelConnect();
            return;
        }
        discoverCharacteristics(SERVICE_UUID);
    }

    /**
     * An error cancels the connection. For SERVICE_UUID, notifications on
     * CHARACTERISTICS_NOTIFY_UUID are enabled next, and setup continues in
     * onUpdateNotificationState.
     */
    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristicModels, Exception error) {
        if (error != null) {
            cancelConnect();
            return;
        }
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel model : characteristicModels) {
                if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)
                        && (model.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWriteWithoutResponse.getValue()) == 1) {
                    break;
                }
            }
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        }
    }

    /**
     * Notifications are enabled in a fixed order: the notify characteristic first, then the cfg
     * characteristic. Confirmation for the notify characteristic triggers the cfg one.
     * Confirmation for any other characteristic queues the time update and the device-info
     * request. An error at either step cancels the connection.
     */
    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception error) {
        super.onUpdateNotificationState(service, characteristic, error);
        if (error != null) {
            cancelConnect();
            return;
        }

        if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_NOTIFY_UUID)) {
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_CFG_UUID);
        }else {
            updateTime();
            getDevInfo();
        }
    }

    /**
     * Bytes from the notify characteristic go through _protocolHandler.addData, which returns a
     * packet with a status for handlePacketData. Bytes from any other characteristic of the
     * service are parsed directly as a raw config packet.
     */
    @Override
    public void onUploadData(byte[] value, String service, ICBleCharacteristicModel characteristic, Exception error) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            if (characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_NOTIFY_UUID)) {
                ICBleProtocolPacketData packetData = _protocolHandler.addData(value);
                handlePacketData(packetData, characteristic.characteristic);
            }else {
                // The raw layout is big-endian: 2 skipped bytes and a command byte. For command 3
                // it continues with a sub-command byte, 2 more skipped bytes and the sub-command's
                // fields. Sub-command 0 is ignored.
                ICStreamBuffer streamBuffer = ICStreamBuffer.createWithData(value);
                streamBuffer.SetLittleEndian(false);
                streamBuffer.Skip(2);
                int cmd = streamBuffer.ReadByte();
                if (cmd == 3) {
                    int sub_cmd = streamBuffer.ReadByte();
                    if (sub_cmd == 0) {
                        return;
                    }
                    streamBuffer.Skip(2);
                    // _cfg defaults to free mode. Sub-command 2 sets timing and 3 sets count from
                    // one short. Sub-command 5 reads time, count, rest time and group, and chooses
                    // interval-by-time when time is non-zero, otherwise interval-by-count when
                    // count is non-zero, otherwise free mode with rest time and group still set.
                    _cfg  = new ICSkipParam();
                    _cfg.mode = ICConstant.ICSkipMode.ICSkipModeFreedom;
                    if (sub_cmd == 2) {
                        // 计时
                        int time = streamBuffer.ReadShort();
                        _cfg.mode = ICConstant.ICSkipMode.ICSkipModeTiming;
                        _cfg.param = time;
                    }else if (sub_cmd == 3) {
                        int count = streamBuffer.ReadShort();
                        _cfg.mode = ICConstant.ICSkipMode.ICSkipModeCount;
                        _cfg.param = count;
                    }else if (sub_cmd == 5) {
                        int time = streamBuffer.ReadShort();
                        int count = streamBuffer.ReadShort();
                        int rest_time = streamBuffer.ReadShort();
                        int group = streamBuffer.ReadByte();

                        if (time != 0) {
                            _cfg.mode = ICConstant.ICSkipMode.ICSkipModeInterruptTime;
                            _cfg.param = time;
                        }else if (count != 0) {
                            _cfg.mode = ICConstant.ICSkipMode.ICSkipModeInterruptCount;
                            _cfg.param = count;
                        }
                        _cfg.rest_time = rest_time;
                        _cfg.group = group;
                    }
                }
            }
        }
    }

    /**
     * Each request gets one feedback event: failed when not connected, not supported for broadcast
     * devices and unknown types, and otherwise success after the command is queued (SetSkipMode
     * can also fail). Success does not wait for any device acknowledgement.
     */
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object value) {
        if (!_isConnected) {
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
            return;
        }
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetUserInfo) {
            // The stored user info is replaced with a clone of the request before the checks below
            // run.
            self.push_type = 1;
            self.userInfo =  ((ICUserInfo)value).clone();
        }

        // For broadcast communication, every request type gets a not-supported answer, after any
        // user info has been stored.
        if (self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
        else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipMode) {
            Map<String, Object> data = (Map<String, Object>) value;
            int settingType = (int) data.get("type");
            // Starting a session clears the rest-detection state and re-arms the one-second timer
            // that expires _isAppStart.
            _lastCountTime = 0;
            _lastCount = 0;
            if (_checkAppStartTimer != null) {
                _checkAppStartTimer.stop();
                _checkAppStartTimer  = null;
            }
            // 做一下自动复位
            _checkAppStartTimer = ICTimer.create(1 * 1000, new ICTimer.ICTimerCallBack() {
                @Override
                public void onCallBack() {
                    if (_isAppStart) {
                        _isAppStart = false;
                    }

                    if (_checkAppStartTimer != null) {
                        _checkAppStartTimer.stop();
                        _checkAppStartTimer  = null;
                    }
                }
            });
            _checkAppStartTimer.start();

            // Type 0 carries mode and setting directly. Any other type carries an ICSkipParam
            // under "ext", which becomes _mcfg as given.
            if (settingType == 0) {
                ICConstant.ICSkipMode mode = (ICConstant.ICSkipMode)data.get("mode");
                int setting = (int)data.get("setting");
                _isAppStart = true;

                _mcfg = new ICSkipParam();
                _mcfg.mode = mode;
                _mcfg.param = setting;

                // Type 0 starts with an empty group list for the coming session.
                _interruptSkips = new ArrayList<ICSkipInterruptData>();

                startSkip(mode, setting);
            }else {
                ICSkipParam cfg = (ICSkipParam)data.get("ext");
                // A missing "ext" cancels the timer and fails the request without changing _mcfg
                // or _isAppStart.
                if (cfg == null) {
                    if (_checkAppStartTimer != null) {
                        _checkAppStartTimer.stop();
                        _checkAppStartTimer  = null;
                    }
                    postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFailed);
                    return;
                }
                _mcfg = cfg;
                _isAppStart = true;

                switch (cfg.mode) {
                    case ICSkipModeCount:
                    case ICSkipModeTiming:
                    case ICSkipModeFreedom:
                    {
                        startSkip(cfg.mode, cfg.param);
                    }
                    break;
                    case ICSkipModeInterruptTime:
                    {
                        startIntervalSkip(cfg.param, 0, cfg.rest_time, cfg.group);
                    }
                    break;
                    case ICSkipModeInterruptCount:
                    {
                        startIntervalSkip(0, cfg.param, cfg.rest_time, cfg.group);
                    }
                    break;
                }
            }

            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipStop) {
            // After the stop, a history query is queued behind it in the same write queue.
            stopSkip();
            queryHistory();

            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipPause) {
            pauseSkip();

            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipResume) {
            resumeSkip();

            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetMaxHR) {
            // The hr, bpm_type, bpm, volume and freq values are read from the request map by these
            // keys, and a missing key fails on unboxing.
            Map<String, Object> data = (Map<String, Object>) value;
            int hr = (int)data.get("hr");

            setMaxHR(hr);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetHR) {
            Map<String, Object> data = (Map<String, Object>) value;
            int hr = (int)data.get("hr");
            setHR(hr);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetBPM) {
            Map<String, Object> data = (Map<String, Object>) value;
            int bpm_type = (int)data.get("bpm_type");
            int bpm = (int)data.get("bpm");
            setBPM(bpm_type, bpm);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetVolume) {
            Map<String, Object> data = (Map<String, Object>) value;
            int vol = (int)data.get("volume");

            setSoundVol(vol);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipPlayFreq) {
            Map<String, Object> data = (Map<String, Object>) value;
            int play_freq = (int)data.get("freq");

            setPlayFreq(play_freq);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetSkipSoundSetting) {
            // Sound settings arrive as an ICSkipSoundSettingData object instead of a map.
            ICSkipSoundSettingData data = (ICSkipSoundSettingData)value;
            updateSoundSetting(data);
            postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }
        else {
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    /**
     * Every write result, success or error, advances the queue through writeNext.
     */
    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception error) {
        writeNext();
    }



    /**
     * User info is resent here only after setup has finished. Before that, the 0x0a device-info
     * step sends it.
     */
    @Override
    public void onUpdateUserInfo(ICUserInfo current, ICUserInfo old) {
        super.onUpdateUserInfo(current, old);
        if (_isConnected) {
            updateUserInfo();
        }
    }

    /**
     * Broadcast devices only stop scanning and end the worker. For connected devices,
     * notifications are turned off on the notify characteristic and then the cfg characteristic.
     * Thread.sleep pauses of 100 ms and then 150 ms block the calling thread before the base stop
     * runs.
     */
    @Override
    public void stop() {
        if (scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast) {
            bStop = true;
            stopScan();

            postWorkerOver();
        }else {
            if (state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected) {
                setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setNotify(false, SERVICE_UUID, CHARACTERISTICS_CFG_UUID);
            }
            try {
                Thread.sleep(150);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            super.stop();
        }
    }
}
