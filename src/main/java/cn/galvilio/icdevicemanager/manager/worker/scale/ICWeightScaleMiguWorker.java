/*
 * Drives one Bluetooth scale over a single GATT service. After connecting, it discovers the
 * service, enables notifications and queues user-info and clock packets. It then turns each
 * notification into weight, history or state events for the worker's listeners. Outgoing packets
 * go through a FIFO queue that sends one write at a time and advances only from onWriteResult, so
 * every command is queued rather than written directly. Real-time frames share _weightData,
 * _isCall and _timer, which together decide whether a reading is posted as unstable, promoted to
 * stable after ten seconds, posted as stable, or suppressed as a repeat.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.data.ICWeightHistoryData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ICWeightScaleMiguWorker extends ICBaseWorker {

    /**
     * Notifications arrive on FFF1 and commands are written to FFF2, both under service FFF0. The
     * service string is matched case-insensitively in the discovery and upload callbacks.
     */
    private static final String SERVICE_UUID = "0000FFF0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFF2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFF1-0000-1000-8000-00805F9B34FB";

    //写入的总数据
    private ArrayList<ICBleWriteDataObject> _writeDatas;

    //数据写入的index
    private Integer _writeIndex;
    /** 数据是否正在写入 */
    private boolean _isWriting;

    /**
     * Last real-time record. Its weight_kg is the reference each new frame is compared with: 0.005
     * kg for repeats, 0.05 kg for real changes. It is replaced by a fresh object on every frame
     * whose stability byte is neither 1 nor 2.
     */
    ICWeightData _weightData;


    /**
     * True once the current weight has been posted as stable, either by a stable frame or by the
     * ten-second timer. While true, stabilizing and stable frames within 0.05 kg of _weightData
     * post nothing.
     */
    boolean _isCall;
    /**
     * Pending ten-second promotion started by a stabilizing frame. It is stopped and cleared by a
     * stable frame, a reset frame, a disconnect or its own callback.
     */
    ICTimer _timer;

    int _last_weight;

    @Override
    public void initWorker() {
        // The queue must exist before any callback queues a write. _writeIndex stays null until
        // addWriteDatas starts the first write and sets it to 0.
        _writeDatas = new ArrayList<>();
        _last_weight = 0;
        _isCall = false;

        // Starts the chain that continues in onConnectState, onDiscoverServices and
        // onDiscoverCharacteristics.
        this.connect();
    }

    // <editor-fold desc="数据">

    /**
     * 添加写入的数据(外部的写入)
     * @param datas 数据 {@link List< byte[] >}
     */
    private void addWriteDatasNoEventId(List<byte[]> datas){
        // Wraps the list as one queue entry with event id 0. Its arrays are written in order
        // before the next entry starts.
        ICBleWriteDataObject data = new ICBleWriteDataObject();
        data.eventId = 0;
        data.datas = datas;
        addWriteDatas(data);
    }
    /**
     * 添加写入的数据(外部的写入)
     * @param data 数据
     */
    private void addWriteDataNoEventId(byte[] data){
        // Every command built in this class is queued through here, so each packet is its own
        // queue entry.
        ArrayList<byte[]> datas = new ArrayList<>();
        datas.add(data);
        ICBleWriteDataObject object = new ICBleWriteDataObject();
        object.eventId = 0;
        object.datas = datas;
        addWriteDatas(object);
    }
    /**
     * 添加写入的数据:{@link ICBleWriteDataObject}
     * @param data 数据
     */
    private void addWriteDatas(ICBleWriteDataObject data){
        // Null or empty entries are dropped, so writeNext never meets an entry with no arrays.
        if(data == null||data.datas.size() == 0){
            return;
        }
        int writeLength = _writeDatas.size();
        _writeDatas.add(data);

        // A write starts here only when the queue was empty and idle; otherwise the entry waits
        // until writeNext reaches it. Example: when user info is queued twice and time twice, only
        // the first user-info packet is written here. The other three go out one by one as write
        // results arrive.
        if(!_isWriting && writeLength == 0){
            _writeIndex = 0;
            List<byte[]> writeDatas = _writeDatas.get(0).datas;
            _isWriting = true;
            writeData(writeDatas.get(_writeIndex),
                    SERVICE_UUID, CHARACTERISTICS_WRITE_UUID,
                    ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * 写入下一个数据
     */
    private void writeNext(){
        // 没有数据了 停止写入
        if(_writeDatas.size() == 0){
            // A write result with nothing queued leaves the worker idle, so the next addWriteDatas
            // starts writing by itself.
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        // Moves past the array whose result just arrived. The head entry stays queued until all
        // its arrays are written, which is why addWriteDatas sees a non-empty list while a write
        // is in flight.
        _writeIndex++;
        _isWriting = false;
        List<byte[]> writeDatas = _writeDatas.get(0).datas;

        // The head entry is finished: drop it and continue at index 0 of the next entry. Example:
        // with two one-array entries, the first result raises the index to 1, which equals size 1.
        // The entry is removed and the second entry's array 0 is written.
        if(_writeIndex >= writeDatas.size()){
            _writeIndex = 0;
            _writeDatas.remove(0);
            if(_writeDatas.size() != 0){
                writeDatas = _writeDatas.get(0).datas;
            }else{
                writeDatas = null;
            }
        }
        if(writeDatas != null){
            _isWriting = true;
            try {
                // Waits 100 ms before each write after the first, blocking the thread that
                // delivered the write result.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writeData(writeDatas.get(_writeIndex),
                    SERVICE_UUID, CHARACTERISTICS_WRITE_UUID,
                    ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }
    // </editor-fold>

    // <editor-fold desc="解析">
    /**
     * 解析notify数据
     */
    private void handlePacketData(byte[] data, String characteristicUUID){

        // Frames are big-endian: a 0xdb header, a skipped length byte, a type byte, then a
        // type-specific body. Frames with any other header are ignored.
        ICStreamBuffer streamBuffer = ICStreamBuffer.createWithData(data);
        streamBuffer.SetLittleEndian(false);

        int head = streamBuffer.ReadByte();

        if (head != 0xdb) {
            return;
        }

        streamBuffer.ReadByte();//length
        int type = streamBuffer.ReadByte();

        // A type 3 frame reports state: device state 3 posts state 1, device state 4 posts state
        // 0, and any other value posts nothing. The map always carries type 1.
        if (type == 3) {
            int state = streamBuffer.ReadByte();
            int flag = 0;
            if (state == 3) {
                flag = 1;
            }
            else if (state == 4) {
                flag = 0;
            }
            else {
                //其他：不处理
                return;
            }
            Map<String, Object> dic = new HashMap<>();
            dic.put("type", 1);
            dic.put("state", flag);
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, dic);
        }
        else if (type == 1) {
            // Real-time body: weight in 0.01 kg (2 bytes), impedance (2 bytes), a 4-byte time and
            // a stability byte. In that byte, 1 means stabilizing, 2 means stable and any other
            // value resets the record.
            int rawWeight = streamBuffer.ReadShort();
            int imp = streamBuffer.ReadShort();
            int time = streamBuffer.ReadInt();
            int isStable = streamBuffer.ReadByte();

            // Example: rawWeight 6543 gives 65.43 kg, and weight_g below becomes 65430.
            double weight_kg = (float)((float)rawWeight / 100.0);

            ICLoggerHandler.logInfo(this.device.macAddr, "weight=" + rawWeight + ",adc=" + imp + ",isStable=" + isStable);


            if (isStable == 1) {

                // Stabilizing
                if (_weightData == null) {
                    _weightData = new ICWeightData();
                }

                if (_isCall) {
                    // A move of more than 0.05 kg after a stable post starts a new measurement.
                    if (Math.abs(_weightData.weight_kg - weight_kg) > 0.05) {
                        _isCall = false;
                        _weightData.isStabilized = false;
                    }
                }
                if (!_isCall) {
                    // The same weight (within 0.005 kg) with a timer already running posts nothing
                    // and lets that timer run out. Any other weight posts a fresh unstable record
                    // and restarts the ten-second wait.
                    if (Math.abs(weight_kg - _weightData.weight_kg) < 0.005 && _timer != null) {
                        //wait 10s
                    }
                    else {
                        _weightData.isSupportHR = false;
                        ICConstant.ICBFAType bfaType = ICCommon.getDefaultBFAType();
                        // The value from getDefaultBFAType is overwritten, so every record here
                        // uses WLA07; the same pattern repeats in each branch below.
                        bfaType = ICConstant.ICBFAType.ICBFATypeWLA07;
                        _weightData.bfa_type = bfaType;
                        _weightData.kg_scale_division = 0;
                        _weightData.lb_scale_division = 4;
                        _weightData.electrode =  4;
                        _weightData.precision_kg = 2;
                        _weightData.precision_st_lb = 1;
                        _weightData.precision_lb = 1;

                        _weightData.weight_g = rawWeight * 10;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = ICCommon.kg2lb(weight_kg, 1);
                        // weight_st holds the whole stones of the pound value and weight_st_lb the
                        // rest; 150.0 lb gives 10 st and 10.0 lb.
                        _weightData.weight_st = (int) (_weightData.weight_lb / 14.0);
                        _weightData.weight_st_lb = _weightData.weight_lb - _weightData.weight_st * 14;
                        _weightData.isStabilized = false;
                        // Stabilizing frames post impedance 0 whatever the frame carried.
                        _weightData.imp = 0;
                        _weightData.time = time;

                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData.clone());

                        // The timer posts this clone, marked stable, rather than _weightData
                        // itself.
                        final ICWeightData weightData = _weightData.clone();
                        weightData.isStabilized = true;

                        // Each new weight stops the older timer before replacing _timer, so only
                        // the newest weight is posted as stable. The callback clears _timer and
                        // sets _isCall, which blocks further unstable posts until the weight moves
                        // by more than 0.05 kg.
                        if (_timer != null) {
                            _timer.stop();
                        }
                        _timer = ICTimer.create(10 * 1000, new ICTimer.ICTimerCallBack() {
                            @Override
                            public void onCallBack() {

                                if(_timer != null){
                                    _timer.stop();
                                    _timer = null;
                                }
                                // _weightData.isStabilized stays false here, but _isCall alone
                                // makes a later stable frame within 0.05 kg of this weight post
                                // nothing.
                                _isCall = true;
                                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  weightData);
                            }
                        });
                        _timer.start();
                    }
                }
            }
            else if (isStable == 2) {

                // stabilized

                if (_weightData == null) {
                    _weightData = new ICWeightData();
                }

                if (_isCall) {
                    if (Math.abs(_weightData.weight_kg - weight_kg) > 0.05) {
                        _isCall = false;
                        _weightData.isStabilized = false;
                    }
                }
                // This move test runs whether or not _isCall is set, so a change of more than 0.05
                // kg always reopens posting and marks the record unstable.
                if (Math.abs(_weightData.weight_kg - weight_kg) > 0.05) {
                    _isCall = false;
                    _weightData.isStabilized = false;
                }


                if (!_isCall) {
                    // An unchanged weight already posted as stable is not posted again.
                    if (Math.abs(weight_kg - _weightData.weight_kg) < 0.005 && _weightData.isStabilized) {

                    }
                    else {
                        // A stable frame cancels any pending stabilizing timer, so the promoted
                        // copy cannot be posted after this stable result.
                        if (_timer != null) {
                            _timer.stop();
                            _timer = null;
                        }

                        _weightData.isSupportHR = false;
                        ICConstant.ICBFAType bfaType = ICCommon.getDefaultBFAType();
                        bfaType = ICConstant.ICBFAType.ICBFATypeWLA07;
                        _weightData.bfa_type = bfaType;
                        _weightData.kg_scale_division = 0;
                        _weightData.lb_scale_division = 4;
                        _weightData.electrode =  4;
                        _weightData.precision_kg = 2;
                        _weightData.precision_st_lb = 1;
                        _weightData.precision_lb = 1;

                        _weightData.weight_g = rawWeight * 10;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = ICCommon.kg2lb(weight_kg, 1);
                        _weightData.weight_st = (int) (_weightData.weight_lb / 14.0);
                        _weightData.weight_st_lb = _weightData.weight_lb - _weightData.weight_st * 14;
                        _weightData.imp = imp;
                        _weightData.time = time;
                        _weightData.isStabilized = true;
                        // _isCall is set before posting, so repeated stable frames with the same
                        // weight post nothing.
                        _isCall = true;


                        // An impedance of 0 skips the algorithm, and the record is posted as
                        // stable with imp 0.
                        if(imp != 0){

                            _weightData.imp = imp;

                            if(_weightData.imp>= 1500.0){
                                // Raw values of 1500 or more are rescaled using the weight.
                                // Example: imp 2000 at 60 kg gives (2000 - 1000 - 240) / 0.6 / 10
                                // ≈ 126.67. Values below 1500 are used as received.
                                _weightData.imp = (_weightData.imp - 1000 + _weightData.weight_kg * 10 * -0.4) / 0.6 / 10;
                            }

                            bfaType = ICCommon.getDefaultBFAType();
                            bfaType = ICConstant.ICBFAType.ICBFATypeWLA07;

                            _weightData.bfa_type = bfaType;
                            // Passes this worker's userInfo with the record; the clone below is
                            // taken after calc has run on _weightData.
                            ICAlgorithmManager.calc(this.userInfo, _weightData);

                        }

                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData.clone());
                    }
                }
            }
            else {

                // Any other stability value discards the record and the timer. prev_weight_kg
                // stays 0.0 when there was no record.
                double prev_weight_kg = 0.0;
                if (_weightData != null) {
                    prev_weight_kg = _weightData.weight_kg;
                    _weightData = null;
                }

                _weightData = new ICWeightData();

                if (_timer != null) {
                    _timer.stop();
                    _timer = null;
                }

                // After a reset, a weight equal to the previous one (within 0.005 kg) is not
                // reposted. _isCall also keeps its value in that case, and the new record keeps
                // that weight, so the next equal frame is not reposted either.
                if (Math.abs(weight_kg - prev_weight_kg) < 0.005)  {
                    _weightData.weight_kg = prev_weight_kg;
                    return;
                }

                // A different weight clears _isCall, so later stabilizing or stable frames can
                // post again.
                _isCall = false;

                _weightData.isSupportHR = false;
                ICConstant.ICBFAType bfaType = ICCommon.getDefaultBFAType();
                bfaType = ICConstant.ICBFAType.ICBFATypeWLA07;
                _weightData.bfa_type = bfaType;
                _weightData.kg_scale_division = 0;
                _weightData.lb_scale_division = 4;
                _weightData.electrode =  4;
                _weightData.precision_kg = 2;
                _weightData.precision_st_lb = 1;
                _weightData.precision_lb = 1;

                _weightData.weight_g = rawWeight * 10;
                _weightData.weight_kg = weight_kg;
                _weightData.weight_lb = ICCommon.kg2lb(weight_kg, 1);
                _weightData.weight_st = (int) (_weightData.weight_lb / 14.0);
                _weightData.weight_st_lb = _weightData.weight_lb - _weightData.weight_st * 14;
                _weightData.weight_kg = weight_kg;
                _weightData.imp = imp;
                _weightData.time = time;
                _weightData.isStabilized = false;

                this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData,  _weightData.clone());
            }

        }
        else if (type == 2) {
            // A type 2 frame is a stored history record with the same weight, impedance and time
            // layout, then one byte that is read and skipped. It is posted as ICWeightHistoryData
            // without touching the real-time state or running the algorithm.
            int rawWeight = streamBuffer.ReadShort();
            int imp = streamBuffer.ReadShort();
            int time = streamBuffer.ReadInt();

            streamBuffer.ReadByte();//is stored
            ICWeightHistoryData model = new ICWeightHistoryData();
            ICConstant.ICBFAType bfaType = ICCommon.getDefaultBFAType();
            bfaType = ICConstant.ICBFAType.ICBFATypeWLA07;
            model.bfa_type = bfaType;
            model.kg_scale_division = 0;
            model.lb_scale_division = 4;
            model.electrode =  4;
            model.precision_kg = 2;
            model.precision_st_lb = 1;
            model.precision_lb = 1;

            model.weight_g = rawWeight*10;
            model.weight_kg = (float)rawWeight / 100.0f;
            model.weight_lb = ICCommon.kg2lb(model.weight_kg, 1);
            model.weight_st = (int) (model.weight_lb / 14.0);
            model.weight_st_lb = model.weight_lb - ((double)model.weight_st * 14);

            model.time = time;

            double weight_kg = model.weight_kg;

            model.imp = imp;

            // Same impedance rescaling as for stable frames; 1500 or more is converted, lower
            // values are kept.
            if(model.imp>= 1500.0){
                model.imp = (model.imp - 1000 + weight_kg * 10 * -0.4) / 0.6 / 10;
            }

            bfaType = ICCommon.getDefaultBFAType();
            bfaType = ICConstant.ICBFAType.ICBFATypeWLA07;
            model.bfa_type = bfaType;

            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, model);
        }


    }
    // </editor-fold>

    byte[] xorData(byte[] data){
        // Returns the input followed by one checksum byte, the XOR of all its bytes. Example: bd
        // 01 04 gets 0xb8 appended.
        ICStreamBuffer streamBuffer = ICStreamBuffer.createWithData(data);
        streamBuffer.SetLittleEndian(false);
        int check = 0;
        for (int i = 0; i< data.length ;i++) {
            int d = streamBuffer.ReadByte();
            check = check ^ d;
        }

        // Write data
        ICStreamBuffer retBuffer = ICStreamBuffer.createWithSize(32);
        streamBuffer.SetLittleEndian(false);
        retBuffer.WriteData(data);
        retBuffer.WriteByte((byte)check);

        return retBuffer.GetBuffer();
    }

    // <editor-fold desc="写入命令">
    void updateUserInfo() {


        // Packet layout: 0xbd, length, command 0, height, age, sex (1 for female, 0 otherwise),
        // weight ×100 in two bytes, then three zero bytes. The length 9 counts the bytes after it,
        // excluding the XOR byte. Byte fields keep only their low 8 bits, so height or age above
        // 255 wraps. Example: 65.5 kg is sent as 6550.
        ICStreamBuffer retBuffer = ICStreamBuffer.createWithSize(32);
        retBuffer.SetLittleEndian(false);
        retBuffer.WriteByte((byte) 0xbd);
        retBuffer.WriteByte((byte) 0x09);//length
        retBuffer.WriteByte((byte) 0x00);//user info
        retBuffer.WriteByte((byte)((int)userInfo.height));//height
        retBuffer.WriteByte((byte)((int)userInfo.age));//age
        retBuffer.WriteByte((byte)(userInfo.sex == ICConstant.ICSexType.ICSexTypeFemal ? 1:0));//sex
        retBuffer.WriteShort((short)(userInfo.weight*100));//weight
        retBuffer.WriteShort((short) 0);
        retBuffer.WriteByte((byte)0);
        this.addWriteDataNoEventId(this.xorData(retBuffer.GetBuffer()));
    }
    void updateTime() {


        // Seconds since the Unix epoch follow command 1 as four big-endian bytes; length 5 covers
        // the command and those four bytes.
        long time = System.currentTimeMillis()/1000;
        ICStreamBuffer retBuffer = ICStreamBuffer.createWithSize(32);
        retBuffer.SetLittleEndian(false);
        retBuffer.WriteByte((byte) 0xbd);
        retBuffer.WriteByte((byte) 0x05);//length
        retBuffer.WriteByte((byte) 0x01);//time
        retBuffer.WriteInt((int)time);//time
        this.addWriteDataNoEventId(this.xorData(retBuffer.GetBuffer()));
    }

    void configWifi(String wifiName, String pwd) {
        ICLoggerHandler.logInfo(device.getMacAddr(), "config Wifi");

        // An empty password sends only command 4, with no type or data (length 1). Both branches
        // are followed by the name packets below.
        if(pwd.length() == 0){
            ICStreamBuffer retBuffer = ICStreamBuffer.createWithSize(32);
            retBuffer.SetLittleEndian(false);
            retBuffer.WriteByte((byte) 0xbd);
            retBuffer.WriteByte((byte) 0x01);//length
            retBuffer.WriteByte((byte) 0x04);//wifi config
            this.addWriteDataNoEventId(this.xorData(retBuffer.GetBuffer()));
        }
        else{
            boolean allChunksFull = true;
            // Password bytes use the platform default charset and are split into 16-byte chunks.
            // cnt rounds up, and allChunksFull is false when the last chunk is short.
            byte[] pwdData = pwd.getBytes();
            int length = 0x10;
            int cnt = pwdData.length / length;
            if (pwdData.length % length != 0) {
                cnt = cnt + 1;
                allChunksFull &= false;
            }
            else{
                allChunksFull &= true;
            }
            ICStreamBuffer streamBuffer = ICStreamBuffer.createWithData(pwdData);
            streamBuffer.SetLittleEndian(false);
            for (int i = 0; i<cnt; i++) {
                int stillLen = length;
                if (i == cnt - 1 && !allChunksFull) {
                    stillLen = pwdData.length % length;
                }
                byte[] chunk =  new byte[0x10];
                streamBuffer.Read(chunk, stillLen);

                int type = 0;
                // Type 0 means the password fits in one packet (16 bytes or fewer); longer
                // passwords mark the first chunk 1 and the rest 2. Example: 20 bytes give a
                // 16-byte chunk of type 1 and a 4-byte chunk of type 2.
                if (pwdData.length > length) {
                    type = i == 0?1:2;
                }

                ICStreamBuffer retBuffer = ICStreamBuffer.createWithSize(32);
                retBuffer.SetLittleEndian(false);
                retBuffer.WriteByte((byte) 0xbd);
                retBuffer.WriteByte((byte) (2+stillLen));//length
                retBuffer.WriteByte((byte) 0x04);//wifi config
                retBuffer.WriteByte((byte) type);//type
                for(int ti = 0;ti<stillLen;ti++){
                    retBuffer.WriteByte(chunk[ti]);
                }
                // Only packets carrying fewer than 16 data bytes get the XOR byte; a full chunk is
                // queued without it. In the 20-byte example, the first packet (length 18) has no
                // checksum and the second (length 6) has one.
                this.addWriteDataNoEventId(stillLen == length?retBuffer.GetBuffer():this.xorData(retBuffer.GetBuffer()));
            }
        }

        // The network name follows with command 5 and the same chunking, type and checksum rules.
        // An empty name gives cnt 0, so no name packet is sent.
        boolean allChunksFull = true;
        byte[] nameData = wifiName.getBytes();
        int length = 0x10;
        int cnt = nameData.length / length;
        if (nameData.length % length != 0) {
            cnt = cnt + 1;
            allChunksFull &= false;
        }
        else{
            allChunksFull &= true;
        }
        ICStreamBuffer streamBuffer = ICStreamBuffer.createWithData(nameData);
        streamBuffer.SetLittleEndian(false);
        for (int i = 0; i<cnt; i++) {
            int stillLen = length;
            if (i == cnt - 1 && !allChunksFull) {
                stillLen = nameData.length % length;
            }
            byte[] chunk =  new byte[0x10];
            streamBuffer.Read(chunk, stillLen);

            int type = 0;
            if (nameData.length > length) {
                type = i == 0?1:2;
            }

            ICStreamBuffer retBuffer = ICStreamBuffer.createWithSize(32);
            retBuffer.SetLittleEndian(false);
            retBuffer.WriteByte((byte) 0xbd);
            retBuffer.WriteByte((byte) (2+stillLen));//length
            retBuffer.WriteByte((byte) 0x05);//wifi config
            retBuffer.WriteByte((byte) type);//type
            for(int ti = 0;ti<stillLen;ti++){
                retBuffer.WriteByte(chunk[ti]);
            }
            this.addWriteDataNoEventId(stillLen == length?retBuffer.GetBuffer():this.xorData(retBuffer.GetBuffer()));
        }

    }
    // </editor-fold>

    // <editor-fold desc="监听">
    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any Bluetooth adapter state change ends this worker.
        this.postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error) {
        if(state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected){
            this.discoverServices();
        }else{

            // On any state other than connected, the promotion timer is stopped first, so it
            // cannot post after the disconnect event.
            if(_timer != null){
                _timer.stop();
                _timer = null;
            }

            this.postWorkerOver();
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        // Characteristics are requested only for the scale's service, whatever else was
        // discovered.
        this.discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {
        if(service.equalsIgnoreCase(SERVICE_UUID)){
            // The 100 ms pause after enabling notifications blocks the callback thread before any
            // command is queued.
            this.setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);// 先开启notify
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // User info and time are each queued twice, which makes four queue entries sent one
            // after another. The connected event is posted as soon as they are queued, before any
            // write result arrives.
            this.updateUserInfo();
            this.updateUserInfo();
            this.updateTime();
            this.updateTime();
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }
    }

    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception error) {
        if(service.equalsIgnoreCase(SERVICE_UUID)){
            // Every notification on the scale's service reaches the parser, whichever
            // characteristic delivered it.
            this.handlePacketData(data, characteristic.characteristic);
        }
    }

    // </editor-fold>

    // <editor-fold desc="重写">

    @Override
    public void onUpdateNotificationState(String service, ICBleCharacteristicModel characteristic, Exception error) {
        super.onUpdateNotificationState(service, characteristic, error);
    }

    @Override
    public void onWriteResult(String service, ICBleCharacteristicModel characteristic, Exception error) {
        super.onWriteResult(service, characteristic, error);
        // Each write result advances the queue, whether or not error is set.
        writeNext();
    }

    @Override
    public void stop() {
        // Notifications are turned off before the base stop runs.
        setNotify(false, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        super.stop();
    }
    // </editor-fold>
}
