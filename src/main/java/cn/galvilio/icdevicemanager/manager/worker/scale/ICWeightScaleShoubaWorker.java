/*
 * Drives a Bluetooth scale that reports weight over two GATT services. Connecting starts a chain
 * of callbacks: discover the first service, enable its notify characteristic, then discover the
 * second service, enable its notification and report connected. handlePacketData parses every
 * notified packet. Packets from the first notify characteristic give live weights, and those from
 * any other characteristic give a stable reading with impedance that goes through the body
 * algorithm. A queue sends multi-packet commands one packet at a time and advances on each write
 * result, while unit changes are written directly.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICStreamBuffer;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightCenterData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.device.ICUserInfo;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.publish.ICBlePWriteDataModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleCharacteristicModel;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUBaseModel;
import cn.galvilio.icdevicemanager.notify.setting.ICSettingPublishEvent;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ICWeightScaleShoubaWorker extends ICBaseWorker {
    private static final String SERVICE_UUID = "0000FFF0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFF2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFF1-0000-1000-8000-00805F9B34FB";
    /**
     * Notify characteristic of SERVICE_UUID2; handlePacketData treats any packet not from
     * CHARACTERISTICS_NOTIFY_UUID as a stable measurement.
     */
    private static final String CHARACTERISTICS_NOTIFY_UUID2 = "00002A9C-0000-1000-8000-00805F9B34FB";

    private static final String SERVICE_UUID2 = "0000181B-0000-1000-8000-00805F9B34FB";

    private boolean _bWriteWithResp;
    /**
     * True while a queued packet has been written and its write result has not yet arrived.
     */
    private boolean _isWriting;
    private boolean _is_get_point;
    private Map<String, Object> _points;
    private ICBleProtocol _protocolHandler;
    private byte[] _historyData;
    private int _point_src;
    private int _point_kg;
    private int _point_lb;
    private int _point_st;
    private boolean _isCall;
    private double _temperature;
    private ICTimer _delayTimer;
    private ICWeightCenterData _weightCenterData;
    /**
     * Queue of commands; only the head entry is written, and _writeIndex is the position of the
     * packet being written within that entry's list.
     */
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    private boolean _bWriteUser;
    private boolean _bStabilized;
    /**
     * Current measurement; live packets keep updating it until a stable packet marks it
     * stabilized, after which the next live packet replaces it.
     */
    private ICWeightData _weightData;
    private ICWeightData _stableWeightData;
    private boolean _is_app_calc;

    @Override
    public void initWorker() {
        _is_get_point = false;
        _isCall = false;
        _bWriteWithResp = false;
        _isWriting = false;
        _temperature = 0;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;
        _bWriteUser = false;
        _bStabilized = false;

        _is_app_calc = true;
        // onConnectState receives the outcome and continues with service discovery.
        connect();
    }

    @Override
    public void dealloc() {
        if (_delayTimer != null)
        {
            // The timer is stopped before the base class tears down the worker.
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    private void addWriteDatasNoEventId(List<byte[]> datas)
    {
        ICBleWriteDataObject data = new ICBleWriteDataObject();
        data.eventId = 0;
        data.datas = datas;
        addWriteDatas(data);
    }

    private void addWriteDatas(ICBleWriteDataObject writeObject)
    {
        // Entries that are null or hold no packets are logged and dropped.
        if (writeObject == null || writeObject.datas.size() == 0)
        {
            ICLoggerHandler.logWarn(device.macAddr, "write data is empty");
            return;
        }

        int oldCount = _writeDatas.size();
        _writeDatas.add(writeObject);

        // Writing starts here only if the queue was empty and nothing is in flight; otherwise
        // writeNext continues from the current head.
        if (_isWriting == false && oldCount == 0)
        {
            _writeIndex = 0;
            List<byte[]> datas = _writeDatas.get(0).datas;
            _isWriting = true;
            writeData(datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }
    }

    /**
     * Called after each write result. It moves to the next packet of the head entry, and once the
     * index passes the last packet it resets to 0 and stops writing. Example: an entry of 3
     * packets is written at index 0 by addWriteDatas, then at 1 and 2, and at 3 writing stops.
     */
    private void writeNext()
    {
        int count = _writeDatas.size();
        if (count == 0)
        {
            _writeIndex = 0;
            _isWriting = false;
            return;
        }
        _writeIndex += 1;
        _isWriting = false;
        List<byte[]> datas = _writeDatas.get(0).datas;
        if (_writeIndex >= datas.size())
        {
            _writeIndex = 0;
            datas = null;
        }
        if (datas != null)
        {
            _isWriting = true;
            writeData(datas.get(_writeIndex), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithResponse);
        }

    }


    /**
     * Rescales a value with _point_src decimals to grams. Example: w 655 with _point_src 1 gives
     * 655 * 100 = 65500.
     */
    private int toG(int w)
    {
        return (int) (w * Math.pow(10, 3 - _point_src));
    }

    /**
     * Rounds half up at the first digit after _point_kg decimals. Example: w 6556, _point_src 2,
     * _point_kg 1 gives 655.6, which goes up to 656, so the result is 65.6.
     */
    private double toKg(Integer w)
    {
        double kg = (w / Math.pow(10, _point_src) * Math.pow(10, _point_kg));
        double fraction = kg % 1;

        if ((int)(fraction * 10) >= 5) {
            kg += 1;
        }

        int truncated = (int) kg;
        kg = truncated / Math.pow(10, _point_kg);

        return  kg;
    }

    private double toLb(Integer w)
    {
        // Converts with the integer factor 22046/10000 and truncates to _point_lb decimals.
        // Example: 655 * 22046 / 10000 = 1444 in int arithmetic, which with _point_src 1 and
        // _point_lb 1 gives 144.4.
        return (int) (w * 22046 / 10000 / Math.pow(10, _point_src) * Math.pow(10, _point_lb)) / Math.pow(10, _point_lb);
    }

    /**
     * Returns [whole stones as int, remaining pounds as double] with 14 lb per stone. Example:
     * 144.4 gives 10 and about 4.4.
     */
    private List toStLb(double lb)
    {
        int st = (int) (lb / 14);
        ArrayList res = new ArrayList<>();
        res.add(st);
        res.add(lb - st  * 14);
        return res;
    }


    /**
     * Truncates to point decimals but rounds up when the dropped part exceeds 0.9. Example: 2.996
     * at point 2 gives 2.99, and 2.9995 gives 3.0.
     */
    private double fixWeight(double value, int point)
    {
        double scaled = value * Math.pow(10, point);
        int truncated = (int) scaled;
        if (scaled - truncated > 0.9f) {
            truncated += 1;
        }
        return truncated / Math.pow(10, point);
    }

    private void handlePacketData(byte[] data, String uuid)
    {
        ICStreamBuffer stream = ICStreamBuffer.createWithData(data);
        stream.SetLittleEndian(true);
        int header = stream.ReadShort();
        // The first two bytes, read little-endian, must equal 0x603; any other packet is ignored.
        if (header != 0x603)
            return;

        // The rest is big-endian: impedance in tenths at bytes 9-10, weight in tenths at bytes
        // 11-12, and the flag byte at 15. Example: a raw weight of 655 gives 65.5.
        stream.SetLittleEndian(false);
        stream.Skip(7);
        double imp = stream.ReadShort() / 10.0;
        int rawWeight = stream.ReadShort();
        double weight = rawWeight / 10.0;
        double weight_st_lb = 0.0;
        int weight_st = 0;
        double weight_lb = 0;
        int weight_g = 0;
        stream.Skip(2);
        // bits 3-4 of the flag byte give the unit of the reading
        int unitFlag = (stream.ReadByte() & 0x18) >> 3;
        // Flag values 2 and 3 match neither branch, so lb, st and g stay zero while weight still
        // holds the raw value divided by 10.
        if (unitFlag == 1)
        {
            // reading in lb
            weight_lb = weight;
            // The kg value is truncated to one decimal. Example: 40.0 lb gives 18.14… and then
            // 18.1 kg.
            weight = weight * 0.4535924;
            weight = (int) (weight * 10) / 10.0;
            // Stones are taken as 14 lb, as in toStLb. Example: 40.0 lb gives 2 st and 12.0 lb
            // left over.
            weight_st = (int) (weight_lb / 14);
            weight_st_lb = weight_lb - weight_st * 14;
            weight_g = (int) (weight * 1000);

        } else if (unitFlag == 0)
        {
            // reading in kg
            weight_lb = weight * 2.2046226;
            weight_lb = (int) (weight_lb * 10) / 10.0;
            weight_st = (int) (weight_lb / 14);
            weight_st_lb =  weight_lb - weight_st * 14;
            weight_g = rawWeight * 100;
        }

        if (uuid.equalsIgnoreCase(CHARACTERISTICS_NOTIFY_UUID))
        {
            // A finished measurement is dropped so the next live packet starts a new one.
            if (_weightData != null && _weightData.isStabilized)
            {
                _weightData = null;
            }

            if (_weightData == null)
            {
                _weightData = new ICWeightData();
                _weightData.bfa_type = userInfo.bfaType;
            }

            boolean changed = false;
            // A live reading is posted only when the kg value moved by more than 0.0001 since the
            // last update of this object.
            if (Math.abs(weight - _weightData.weight_kg) > 0.0001)
            {
                changed = true;
            }

            _weightData.isSupportHR = false;
            if (changed) {
                _weightData.kg_scale_division = 1;
                _weightData.lb_scale_division = 1;
                _weightData.electrode = 4;
                _weightData.precision_kg = 1;
                _weightData.precision_st_lb = 1;
                _weightData.precision_lb = 1;
                _weightData.weight_g = weight_g;
                _weightData.weight_kg = weight;
                _weightData.weight_lb = weight_lb;
                _weightData.weight_st = weight_st;
                _weightData.weight_st_lb = weight_st_lb;
                _weightData.time = System.currentTimeMillis() / 1000;
                _weightData.isStabilized = false;
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
            }
        } else {
            // Once a measurement is stabilized, later stable packets are ignored until a live
            // packet starts a new one.
            if (_weightData != null && _weightData.isStabilized)
                return;

            if (_weightData == null)
            {
                _weightData = new ICWeightData();
                _weightData.bfa_type = userInfo.bfaType;
            }
            _weightData.isStabilized = true;
            _weightData.isSupportHR = false;
            _weightData.imp = imp;
            _weightData.kg_scale_division = 1;
            _weightData.lb_scale_division = 1;
            _weightData.electrode = 4;
            _weightData.precision_kg = 1;
            _weightData.precision_st_lb = 1;
            _weightData.precision_lb = 1;
            _weightData.weight_g = weight_g;
            _weightData.weight_kg = weight;
            _weightData.weight_lb = weight_lb;
            _weightData.weight_st = weight_st;
            _weightData.weight_st_lb = weight_st_lb;
            _weightData.time = System.currentTimeMillis() / 1000;

            // Fills the body values from userInfo and the impedance before the stable reading is
            // posted.
            ICAlgorithmManager.calc(userInfo, _weightData);

            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData);
        }

    }

    private void updateUnit(ICConstant.ICWeightUnit weightUnit)
    {
        ICLoggerHandler.logInfo(device.getMacAddr(),  "update weight unit:%s", weightUnit);

        // The scale's codes for units 2 and 3 are the reverse of ICWeightUnit's, so those two
        // values are swapped. Example: unit value 2 is sent as 3.
        int u = weightUnit.getValue();
        if (weightUnit.getValue() == 2)
            u = 3;
        else if(weightUnit.getValue() == 3)
            u = 2;

        ICStreamBuffer stream = ICStreamBuffer.createWithSize(8);
        stream.WriteByte((byte) 1);
        stream.WriteByte((byte) u);
        // Written directly without response, outside the write queue.
        writeData(stream.GetBuffer(), SERVICE_UUID, CHARACTERISTICS_WRITE_UUID, ICBlePWriteDataModel.ICBlePWriteDataType.ICBlePWriteDataTypeWriteWithoutResponse);

    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState bleState) {
        // Any Bluetooth adapter state change ends the worker.
        postWorkerOver();
    }

    @Override
    public void onConnectState(ICConstant.ICDeviceConnectState connectState, Exception error) {
        if (connectState == ICConstant.ICDeviceConnectState.ICDeviceConnectStateConnected)
        {
            discoverServices();
        }else {
            // On any state other than connected, the timer is stopped, the stable flag is cleared,
            // the worker ends and a disconnected event is posted.
            if (_delayTimer != null)
            {
                _delayTimer.stop();
                _delayTimer = null;
            }
            _bStabilized = false;
            postWorkerOver();
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeDisConnected, null);
        }
    }

    @Override
    public void onDiscoverServices(List<String> services, Exception error) {
        // The service list and the error are not checked; discovery always starts with
        // SERVICE_UUID.
        discoverCharacteristics(SERVICE_UUID);
    }

    @Override
    public void onDiscoverCharacteristics(String service, List<ICBleCharacteristicModel> characteristicModels, Exception error) {
        if (service.equalsIgnoreCase(SERVICE_UUID)) {
            for (ICBleCharacteristicModel model : characteristicModels) {
                if (model.characteristic.equalsIgnoreCase(CHARACTERISTICS_WRITE_UUID)) {
                    // _bWriteWithResp is set only when the write characteristic has the write
                    // property.
                    if ((model.property & ICBleUBaseModel.ICBleCharacteristicProperty.ICBleCharacteristicPropertyWrite.getValue()) > 0) {
                        _bWriteWithResp = true;
                    }
                }
            }
            setNotify(true, SERVICE_UUID, CHARACTERISTICS_NOTIFY_UUID);
        } else if (service.equalsIgnoreCase(SERVICE_UUID2)) {
            setNotify(true, SERVICE_UUID2, CHARACTERISTICS_NOTIFY_UUID2);
            // Connected is reported once the second service's characteristics are found, without
            // waiting for its notification result.
            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        }else
        {
            // Characteristics from any other service cancel the connection.
            cancelConnect();
        }
    }


    @Override
    public void onUpdateNotificationState(String serviceUUID, ICBleCharacteristicModel model, Exception error) {
        if (serviceUUID.equalsIgnoreCase(SERVICE_UUID))
        {
            // Only the first service's notification result leads on to the second service, which
            // keeps the steps in order.
            discoverCharacteristics(SERVICE_UUID2);
        }
    }

    @Override
    public void onUploadData(byte[] data, String serviceUUID, ICBleCharacteristicModel model, Exception error) {
        // Packets are routed by characteristic, which is how handlePacketData tells live packets
        // from stable ones.
        handlePacketData(data, model.characteristic);
    }

    @Override
    public void onWriteResult(String serviceUUID, ICBleCharacteristicModel model, Exception error) {
        // The queue advances on every write result, whether or not error is set.
        writeNext();
    }

    @Override
    public void onUpdateUserInfo(ICUserInfo newUserInfo, ICUserInfo oldUserInfo) {
        // A unit command is sent only when the unit actually changed.
        if (newUserInfo.weightUnit != oldUserInfo.weightUnit)
        {
            updateUnit(newUserInfo.weightUnit);
        }
    }

    @Override
    public void onSettingCmdEvent(Integer eventId, ICSettingPublishEvent.ICSettingPublishCode type, Object model) {
        if (type == ICSettingPublishEvent.ICSettingPublishCode.ICSettingPublishCodeSetScaleUnit) {
            ICConstant.ICWeightUnit weightUnit = (ICConstant.ICWeightUnit) model;
            // The unit is stored in userInfo before it is sent, and success is reported right away
            // without waiting for a write result.
            self.userInfo.weightUnit = weightUnit;
            updateUnit(weightUnit);
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeSuccess);
        }else {
            // Every setting other than the scale unit is answered as not supported.
            self.postFeedBackSettingEvent(eventId, ICConstant.ICSettingCallBackCode.ICSettingCallBackCodeFunctionIsNotSupport);
        }

    }
}
