/*
 * Runs one ruler device over Bluetooth LE, in one of two ways chosen from the scan info. In
 * broadcast mode it scans and decodes each advertisement's manufacturer data; otherwise it
 * connects and then discovers services. If the device-information service is present, it reads
 * that service's characteristics one at a time before moving to the data service. On the data
 * service it enables notifications, pushes unit, mode and clock settings, and reports the
 * connection. Every incoming byte chunk goes through one shared protocol handler, and each
 * complete packet becomes unit or mode changes, live readings, final readings or history records,
 * all posted as worker events.
 */
package cn.galvilio.icdevicemanager.manager.worker.ruler;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICRulerData;
import cn.galvilio.icdevicemanager.model.device.ICDeviceInfo;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class ICRulerGeneralWorker extends ICBaseWorker {
    private static final String SERVICE_UUID = "0000FEB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID =  "0000FEB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID =  "0000FEB2-0000-1000-8000-00805F9B34FB";

    private static final String DEVINFO_SERVICE_UUID = "0000180A-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MAC_UUID = "00002A23-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MODEL_UUID = "00002A24-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_SN_UUID = "00002A25-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_FIRMWAREVER_UUID = "00002A26-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_HARDWAREVER_UUID = "00002A27-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_SOFTWAREVER_UUID = "00002A28-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_MANFNAME_UUID = "00002A29-0000-1000-8000-00805F9B34FB";

    private boolean _bStabilized;
    private boolean _bFirstUpload;
    private ICBleProtocol _protocolHandler;
    private ICTimer _delayTimer;
    private ICDeviceInfo _deviceInfo;
    /**
     * Characteristics found on the device-information service, in discovery order;
     * _deviceInfoUUIDsReadIndex counts the reads issued so far and serves as the cursor for the
     * sequential read chain.
     */
    private ArrayList<String> _deviceInfoUUIDs;
	private int _deviceInfoUUIDsReadIndex;
    /**
     * Live reading that is reused across successive live packets, then filled once more by the
     * final packet and cleared after it is uploaded.
     */
    private ICRulerData _rulerData;

    @Override
    public void initWorker() {
        this._bFirstUpload = true;
        this._bStabilized = false;
        this._deviceInfoUUIDs = new ArrayList<>();
        this._deviceInfoUUIDsReadIndex = 0;
        this._deviceInfo = new ICDeviceInfo();
        this._deviceInfo.mac = this.device.macAddr;
        // One handler per worker keeps the reassembly state, so fragments from notifications and
        // from advertisements go into the same buffer.
        this._protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerRulerGeneral);
        // A broadcast device has no link to open, so the connected event is posted at once and
        // readings arrive only through onScanDevice.
        if(this.self.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast){
            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            this.startScan();
        }else{
            this.connect();
        }
    }

    @Override
    public void dealloc() {
        // Stops any pending timer before the base class tears down the rest, so no timer callback
        // runs against a released worker.
        if(this._delayTimer != null){
            this._delayTimer.stop();
            this._delayTimer = null;
        }
        super.dealloc();
    }

    private void handlePacketData(ICBleProtocolPacketData packetData, String readCharacteristic){

        // Error and verify-error statuses are only logged; an imperfect packet is ignored so that
        // later chunks can complete it through addData, and only a perfect packet is decoded.
        if(packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError){
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "packet data error");

        }else if(packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect){
            // Only the first decoded map is used, and its package_type selects the branch below.
            List<Map<String, Object>> datas = this._protocolHandler.decodeData(packetData.data, 0);
            if(datas.size() > 0){
                ICLoggerHandler.logInfo(this.device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(datas));
                Map<String, Object> map = datas.get(0);

                Integer packageType = (Integer) map.get("package_type");

                Integer unitCode = (Integer) map.get("unit");
                // CM is the default, so unit code 1 and any code other than 3 both give CM; only 3
                // gives inch.
                ICConstant.ICRulerUnit newUnit = ICConstant.ICRulerUnit.ICRulerUnitCM;
                boolean bConfigChanged = false;

                // Unboxing unitCode, packageType and type throws a NullPointerException if the
                // decoder leaves the key out. The same applies to the Double fields unboxed into
                // doubles.
                if(unitCode == 1) {
                    newUnit = ICConstant.ICRulerUnit.ICRulerUnitCM;
                }else if(unitCode == 3) {
                    newUnit = ICConstant.ICRulerUnit.ICRulerUnitInch;
                }
                // The device's unit wins over the app's. For example, a packet with unit 3 while
                // the user is set to CM switches userInfo to Inch, posts {type: 2, unit: Inch},
                // and sets bConfigChanged so the live reading below is uploaded even if its
                // distance is unchanged.
                if(newUnit != this.self.userInfo.rulerUnit)
                {
                    this.self.userInfo.rulerUnit = newUnit;
                    bConfigChanged = true;
                    Map<String, Object> configMap = new HashMap<>();
                    configMap.put("type", 2);
                    configMap.put("unit", newUnit);
                    this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, configMap);
                }
                // Packages 160 and 161 carry one reading with the same fields; 160 is handled as a
                // changing live value and 161 as the final stabilized value.
                if(packageType == 160 || packageType == 161){

                    ICConstant.ICRulerMeasureMode newMode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;

                    Integer length_src = (Integer) map.get("length_src");
                    double length_cm = (Double) map.get("length_cm");
                    double length_in = (Double) map.get("length_in");
                    Integer point_in = (Integer) map.get("point_in");
                    Integer point_cm = (Integer) map.get("point_cm");

                    Integer type = (Integer) map.get("type");

                    Integer length_ft = (Integer) map.get("length_ft");
                    double length_ft_in = (Double) map.get("length_ft_in");

                    // A type of 1 selects girth mode, and every other value keeps length mode.
                    if(type == 1){// girth
                        newMode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeGirth;
                    }


                    // A mode change is posted as a type-3 config event and also forces the live
                    // upload below.
                    if(newMode != this.self.userInfo.rulerMode)
                    {
                        this.self.userInfo.rulerMode = newMode;
                        bConfigChanged = true;
                        Map<String, Object> configMap = new HashMap<>();
                        configMap.put("type", 3);
                        configMap.put("mode", newMode);
                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, configMap);
                    }



                    // A live packet updates the shared reading in place and uploads it only when
                    // the raw distance or the unit or mode changed. For example, two consecutive
                    // 160 packets with length_src 250 and no config change produce a single
                    // upload.
                    if(packageType == 160){
                        if(this._rulerData == null){
                            this._rulerData = new ICRulerData();
                        }


                        boolean bChanged = bConfigChanged;


                        if(this._rulerData.distance != length_src){
                            bChanged = true;
                        }
                        this._rulerData.unit = newUnit;
                        // Live values are always marked unstabilized; only the final 161 packet
                        // sets this to true.
                        this._rulerData.isStabilized = false;
                        this._rulerData.partsType = ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder;
                        this._rulerData.precision_cm = point_cm;
                        this._rulerData.precision_in = point_in;
                        this._rulerData.distance_cm = length_cm;
                        this._rulerData.distance_in = length_in;
                        this._rulerData.distance_ft = length_ft;
                        this._rulerData.distance_ft_in = length_ft_in;
                        this._rulerData.distance = length_src;
                        this._rulerData.mode = newMode;
                        // Time is the phone clock in whole seconds, not a device timestamp.
                        this._rulerData.time = System.currentTimeMillis()/1000;


                        if(bChanged){
                            // The posted object comes from clone() because _rulerData stays in use
                            // and is overwritten by later packets.
                            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this._rulerData.clone());
                        }
                    }else if(packageType == 161){

                        // For device subtype 3 a fresh reading is built, so a final packet is
                        // uploaded even without a preceding live packet. For other subtypes a 161
                        // arriving while _rulerData is null is dropped.
                        if(this.scanInfo.deviceSubType == 3){
                            this._rulerData = new ICRulerData();
                        }


                        if(this._rulerData != null){
                            this._rulerData.unit = newUnit;
                            this._rulerData.isStabilized = true;
                            this._rulerData.partsType = ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder;
                            this._rulerData.precision_cm = point_cm;
                            this._rulerData.precision_in = point_in;
                            this._rulerData.distance_cm = length_cm;
                            this._rulerData.distance_in = length_in;
                            this._rulerData.distance_ft = length_ft;
                            this._rulerData.distance_ft_in = length_ft_in;
                            this._rulerData.distance = length_src;
                            this._rulerData.mode = newMode;
                            this._rulerData.time = System.currentTimeMillis()/1000;
                            // The final reading is uploaded unconditionally, with no distance
                            // comparison as in the live branch.
                            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, this._rulerData.clone());
                            // Clearing the field ends the session: the next 160 starts a new
                            // reading, and for subtypes other than 3 a repeated 161 is ignored.
                            this._rulerData = null;
                        }
                    }

                }else if(packageType == 162){
                    // A history packet holds a list of records under "datas", and each record
                    // becomes its own history upload; the packet-level unit applies to all of
                    // them.
                    List<Map<String,Object>> histories = (List<Map<String,Object>>) map.get("datas");

                    for(Map<String,Object> history : histories){

                        Integer length_src = (Integer) history.get("length_src");
                        double length_cm = (Double) history.get("length_cm");
                        double length_in = (Double) history.get("length_in");
                        Integer point_in = (Integer) history.get("point_in");
                        Integer point_cm = (Integer) history.get("point_cm");
                        Integer type = (Integer) history.get("type");
                        Integer time_stamp = (Integer) history.get("time");

                        Integer length_ft = (Integer) history.get("length_ft");
                        double length_ft_in = (Double) history.get("length_ft_in");



                        ICConstant.ICRulerMeasureMode newMode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeLength;

                        // Mode is worked out per record, and unlike live packets it is not written
                        // back to userInfo.
                        if(type == 1){// girth
                            newMode = ICConstant.ICRulerMeasureMode.ICRulerMeasureModeGirth;
                        }


                        ICRulerData data = new ICRulerData();
                        data.unit = newUnit;
                        data.isStabilized = true;
                        data.partsType = ICConstant.ICRulerBodyPartsType.ICRulerPartsTypeShoulder;
                        data.precision_cm = point_cm;
                        data.precision_in = point_in;
                        data.distance_cm = length_cm;
                        data.distance_in = length_in;
                        data.distance_ft = length_ft;
                        data.distance_ft_in = length_ft_in;
                        data.distance = length_src;
                        data.mode = newMode;
                        // History keeps the device's own timestamp rather than the phone clock.
                        data.time = time_stamp;

                        this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadHistoryData, data.clone());
                    }

                }


            }else{
                ICLoggerHandler.logWarn(this.device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
            }

        }else if(packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect){

        }else if(packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError){
            ICLoggerHandler.logWarn(this.device.getMacAddr(), "verify data error");

        }
    }

    public void updateSetting(){
        // Current UTC time in whole seconds, narrowed to int for the protocol map.
        int utc = (int)(System.currentTimeMillis()/1000);
        // The raw offset leaves out daylight saving; UTC+8 gives 28800 and zones west of UTC give
        // negative values.
        int rawOffsetSec = TimeZone.getDefault().getRawOffset() / 1000;
        Map<String, Object> configMap = new HashMap<>();
        configMap.put("unit", this.userInfo.rulerUnit.getValue());
        configMap.put("type", this.userInfo.rulerMode.getValue());
        configMap.put("time", utc);
        configMap.put("utc_offset", rawOffsetSec);

        ICLoggerHandler.logInfo(this.device.getMacAddr(), "update setting :%s", ICCommon.convertDictToString(configMap));

        // Only the first packet from the encoder is written, as a write-with-response on the data
        // service's write characteristic.
        this.writeData(this._protocolHandler.encodeData(configMap, 1).get(0), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);

    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state){
        // Any change of adapter state ends the worker, whatever the new state.
        this.postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState state, Exception error)
    {

        if(state == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected){
            this.discoverServices();
        }else{

            // Every state other than connected counts as a loss of the link: the timer is stopped,
            // the worker is ended, and then the disconnect event is posted.
            if(this._delayTimer != null){
                this._delayTimer.stop();
                this._delayTimer = null;
            }
            this._bStabilized = false;

            this.postWorkerOver();

            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }

    }
    @Override
    public void onDiscoverServices(List<String> services, Exception error) {

        // Platforms may report service UUIDs in either case, so both spellings are checked.
        if(services.contains(DEVINFO_SERVICE_UUID) || services.contains(DEVINFO_SERVICE_UUID.toLowerCase())){
            this.discoverCharacteristics(DEVINFO_SERVICE_UUID);
        }else{

            // A null _deviceInfo tells the data-service step below to skip the device-info upload.
            this._deviceInfo = null;
            this.discoverCharacteristics(SERVICE_UUID);
        }
    }
    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristics, Exception error) {
        if(service.equalsIgnoreCase(DEVINFO_SERVICE_UUID)){
            for(ICBleCharacteristicModel model : characteristics){
                this._deviceInfoUUIDs.add(model.characteristic);
            }
            // Starts the read chain with the first characteristic and advances the cursor. With
            // three characteristics: read 0 (index 1), reply then read 1 (index 2), reply then
            // read 2 (index 3), and the last reply finds 3 == 3 and moves on to the data service.
            this.readData(DEVINFO_SERVICE_UUID, this._deviceInfoUUIDs.get(this._deviceInfoUUIDsReadIndex));
            this._deviceInfoUUIDsReadIndex++;
        }else if(service.equalsIgnoreCase(SERVICE_UUID)) {

            // Notifications are enabled before the settings write so that replies to it can be
            // received.
            this.setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
            try {
                // Blocks the calling thread for 300 ms between the notify request and the first
                // write.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Pushes the app's unit, mode and clock so the device starts in step with userInfo.
            this.updateSetting();

            this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
            // Device info is uploaded only when the device-information service was read; otherwise
            // it was set to null during service discovery.
            if(this._deviceInfo != null){
                this.postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadDeviceInfo, this._deviceInfo.clone());
            }
        }
    }

    @Override
    public void onUploadData(byte[] data, String service, ICBleCharacteristicModel characteristic, Exception error) {
        if(service.equalsIgnoreCase(DEVINFO_SERVICE_UUID)){
            if(characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MAC_UUID)){
                // The MAC comes from the scanned device address, and the characteristic's payload
                // is not used.
                this._deviceInfo.mac = this.device.macAddr;
            } else if(characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MODEL_UUID)){
                this._deviceInfo.model = new String(data);
            }else if(characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SN_UUID)){
                // The serial number becomes an empty string when the payload is empty. The other
                // fields are decoded with the platform default charset.
                if(data == null || data.length == 0){
                    this._deviceInfo.sn = "";
                }else{
                    this._deviceInfo.sn = new String(data);
                }
            }else if(characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_FIRMWAREVER_UUID)){
                this._deviceInfo.firmwareVer = new String(data);
            }else if(characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_HARDWAREVER_UUID)){
                this._deviceInfo.hardwareVer = new String(data);
            }else if(characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_SOFTWAREVER_UUID)){
                this._deviceInfo.softwareVer = new String(data);
            }else if(characteristic.characteristic.equalsIgnoreCase(CHARACTERISTICS_MANFNAME_UUID)){
                this._deviceInfo.manufactureName = new String(data);
            }

            // Each reply triggers either the next read or, after the last one, discovery of the
            // data service.
            if(this._deviceInfoUUIDsReadIndex == this._deviceInfoUUIDs.size()){
                this.discoverCharacteristics(SERVICE_UUID);
            }else{
                this.readData(DEVINFO_SERVICE_UUID, this._deviceInfoUUIDs.get(this._deviceInfoUUIDsReadIndex));
                this._deviceInfoUUIDsReadIndex++;
            }
        }else if(service.equalsIgnoreCase(SERVICE_UUID)){

            // addData appends the chunk to the handler's buffer and returns the packet status that
            // handlePacketData branches on.
            ICBleProtocolPacketData packetData = this._protocolHandler.addData(data);
            this.handlePacketData(packetData, characteristic.characteristic);
        }

    }
    @Override
    public void onUpdateUserInfo(ICUserInfo userInfo, ICUserInfo oldUserInfo) {
        super.onUpdateUserInfo(userInfo, oldUserInfo);
        // A change of unit, or else of mode, triggers one settings write; if both change, the
        // single write still carries both because updateSetting sends the current values.
        if(userInfo.rulerUnit != oldUserInfo.rulerUnit){
            updateSetting();
        }else if(userInfo.rulerMode != oldUserInfo.rulerMode){
            updateSetting();
        }
    }
    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object model)
    {
        if(type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetRulerUnit){
            // The model must be an ICRulerUnit, or the cast throws. Success is reported once the
            // write is issued, without waiting for the device's reply.
            ICConstant.ICRulerUnit unit = (ICConstant.ICRulerUnit) model;
            this.userInfo.rulerUnit = unit;
            this.updateSetting();
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }else if(type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetRulerMode){
            // Same flow as for the unit, with the model cast to a measure mode.
            ICConstant.ICRulerMeasureMode mode = (ICConstant.ICRulerMeasureMode) model;
            this.self.userInfo.rulerMode = mode;
            this.updateSetting();
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }else{
            // Any other setting command is answered as not supported, so every command gets a
            // feedback event.
            this.self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }
    }

    @Override
    public void stop(){
        // A broadcast worker has no connection to close, so stopping means marking it stopped,
        // ending the scan and finishing; connected workers use the base stop.
        if(this.scanInfo.communication_type == ICConstant.ICDeviceCommunicationType.ICDeviceCommunicationTypeBroadcast){
            this.bStop = true;
            this.stopScan();
            this.postWorkerOver();
        }else{
            super.stop();
        }
    }

    @Override
    public void onScanDevice(ICBleUScanDeviceModel model){
        // Advertisements without manufacturer data are skipped; the rest go through the same
        // reassembly and decoding path as notifications, with "A" passed as the characteristic
        // label.
        if(model.manfactureData != null){
            ICBleProtocolPacketData packetData = this._protocolHandler.addData(model.manfactureData);
            this.handlePacketData(packetData, "A");
        }
    }
}
