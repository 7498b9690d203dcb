/*
 * Reads a balance scale that broadcasts its readings in BLE advertisements instead of over a
 * connection. initWorker posts a connected event at once and starts scanning, and each scan
 * result's manufacturer data is sliced and fed to the protocol handler. handlePacketData
 * dispatches on package type: unstable weights (0xce, 0xae, 0xa9) are posted when the kilogram
 * value moves, a stable weight (0xca, 0xaa) is posted once per stabilization, and coordinates
 * (0xc1) are posted only while stable. _weightData carries the current measurement between
 * packets, _bStabilized gates repeated stable posts and coordinates, and _temperature keeps the
 * last temperature across measurements.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICCoordData;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ICBalanceBroadcastScaleWoker extends ICBaseWorker {
    private static final String SERVICE_UUID = "0000FFB0-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_NOTIFY_UUID = "0000FFB2-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_WRITE_UUID = "0000FFB1-0000-1000-8000-00805F9B34FB";
    private static final String CHARACTERISTICS_READ_UUID = "0000FFB3-0000-1000-8000-00805F9B34FB";
    private ICBleProtocol _protocolHandler;
    private boolean _bWriteUser;
    private ArrayList<ICBleWriteDataObject> _writeDatas;
    private Integer _writeIndex;
    private boolean _isWriting;
    private double _temperature;
    private ICWeightData _weightData;
    private boolean _bStabilized;
    private ICTimer _delayTimer;

    @Override
    public void initWorker() {
        // No connection is made here: the connected event is posted immediately, and the scan
        // started next is the only data source.
        ICLoggerHandler.logDebug(this.getClass().getName(), "scanInfo: " + scanInfo.macAddr);
        _isWriting = false;
        _temperature = 0;
        _writeDatas = new ArrayList<>();
        _writeIndex = 0;
        _bWriteUser = false;
        _bStabilized = false;
        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBalanceScale);
        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);
        startScan();
    }

    @Override
    public void dealloc() {
        // Stops and drops the timer before base cleanup so it cannot outlive the worker.
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Only a Perfect packet is decoded; Error and VerifyError are only logged, and any other
     * status causes no action.
     */
    private void handlePacketData(ICBleProtocolPacketData packetData, String characteristic) {
        if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(),"packet data error");
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // Only the first decoded map is used; each branch below expects its keys to be present
            // and of the cast type, or unboxing throws.
            List<Map<String, Object>> datas = _protocolHandler.decodeData(packetData.data, 0);
            if (datas.size() > 0) {
                Map<String, Object> data = datas.get(0);
                Integer package_type = (Integer) data.get("package_type");
                ICLoggerHandler.logInfo(device.getMacAddr(),"decode data:%s", ICCommon.convertArrayToString(datas));
                // 0xcc packets are only logged; they change no state and post nothing.
                if (package_type == 0xcc) {
                    Integer type = (Integer) data.get("type");
                    Integer state = (Integer) data.get("state");

                    ICLoggerHandler.logDebug(ICWeightScaleWoker.class.getName(), "type : " + type + "\t" + state);
                } else if (package_type == 0xce || package_type == 0xae) {
                    // Any unstable 0xce or 0xae packet rearms stable posting, so the next 0xca or
                    // 0xaa packet is posted again.
                    _bStabilized = false;
                    // A new object is needed after each stable post, because that branch sets
                    // _weightData to null, and the next reading is then compared against this new
                    // object.
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    double weight_kg = (Double) data.get("weight_kg");
                    double weight_lb = (Double) data.get("weight_lb");
                    Integer weight_st = (Integer) data.get("weight_st");
                    double weight_st_lb = (Double) data.get("weight_st_lb");
                    int weight_g = (Integer) data.get("weight_g");
                    Integer weight_kg_division = (Integer) data.get("kg_scale_division");
                    Integer weight_lb_division = (Integer) data.get("lb_scale_division");
                    Integer precision = (Integer) data.get("precision");
                    Integer hasTemperature = (Integer) data.get("has_temperature");
                    boolean change = false;
                    // Only 0xce can carry temperature here, and a temperature change above 0.001
                    // is enough to post even when the weight did not move; 0xae compares weight
                    // only.
                    if (package_type == 0xce) {
                        // For example, stored 60.0 and new 60.00005 differ by 5e-5, which is below
                        // 1e-4, so that packet posts nothing.
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 1e-4f) {
                            change = true;
                        }
                        if (hasTemperature == 1) {
                            double temperature = (Double) data.get("temperature");
                            if (Math.abs(temperature - _weightData.temperature) > 1e-3f) {
                                _temperature = temperature;
                                _weightData.temperature = temperature;
                                change = true;
                            }
                        }
                    } else {
                        if (Math.abs(weight_kg - _weightData.weight_kg) > 1e-4f) {
                            change = true;
                        }
                    }
                    // On a change all weight fields are copied; the temperature keeps its previous
                    // value unless it was set just above.
                    if (change) {
                        _weightData.weight_g = weight_g;
                        _weightData.kg_scale_division = weight_kg_division;
                        _weightData.lb_scale_division = weight_lb_division;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        _weightData.isStabilized = false;
                        // _weightData stays in place as the baseline for the next comparison, and
                        // the event carries its clone.
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                } else if (package_type == 0xca || package_type == 0xaa) {
                    // After one stable post, further stable packets are dropped until an unstable
                    // 0xce or 0xae packet clears the flag.
                    if (_bStabilized) {
                        return;
                    }
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    _bStabilized = true;
                    double weight_kg = (Double) data.get("weight_kg");
                    double weight_lb = (Double) data.get("weight_lb");
                    Integer weight_st = (Integer) data.get("weight_st");
                    double weight_st_lb = (Double) data.get("weight_st_lb");
                    int weight_g = (Integer) data.get("weight_g");
                    Integer weight_kg_division = (Integer) data.get("kg_scale_division");
                    Integer weight_lb_division = (Integer) data.get("lb_scale_division");
                    Integer precision = (Integer) data.get("precision");
                    Integer hasTemperature = (Integer) data.get("has_temperature");
                    // A packet with temperature updates _temperature; either way the posted
                    // temperature is _temperature, so a stable packet without temperature reuses
                    // the last value seen, for example one from an earlier 0xa9 packet.
                    if (hasTemperature == 1) {
                        double temperature = (Double) data.get("temperature");
                        if (Math.abs(temperature - _weightData.temperature) > 1e-3f) {
                            _temperature = temperature;
                            _weightData.temperature = temperature;
                        }
                    }
                    _weightData.weight_g = weight_g;
                    _weightData.kg_scale_division = weight_kg_division;
                    _weightData.lb_scale_division = weight_lb_division;
                    _weightData.precision_kg = precision;
                    _weightData.precision_st_lb = precision;
                    _weightData.precision_lb = precision;
                    _weightData.weight_kg = weight_kg;
                    _weightData.weight_lb = weight_lb;
                    _weightData.weight_st = weight_st;
                    _weightData.weight_st_lb = weight_st_lb;
                    _weightData.temperature = _temperature;
                    _weightData.isStabilized = true;
                    _weightData.time = System.currentTimeMillis() / 1000;
                    postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    // Dropping the object after the stable post makes the next measurement start
                    // from a new ICWeightData.
                    _weightData = null;
                } else if (package_type == 0xa9) {
                    // 0xa9 packets always carry temperature, which is stored even when the weight
                    // is unchanged; unlike 0xce and 0xae they leave _bStabilized as it is.
                    _temperature = (Double) data.get("temperature");
                    double weight_kg = (Double) data.get("weight_kg");
                    double weight_lb = (Double) data.get("weight_lb");
                    Integer weight_st = (Integer) data.get("weight_st");
                    double weight_st_lb = (Double) data.get("weight_st_lb");
                    int weight_g = (Integer) data.get("weight_g");
                    Integer weight_kg_division = (Integer) data.get("kg_scale_division");
                    Integer weight_lb_division = (Integer) data.get("lb_scale_division");
                    Integer precision = (Integer) data.get("precision");
                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }
                    _weightData.temperature = _temperature;
                    // Only a kilogram change above 1e-4 refreshes the weight fields and posts; a
                    // temperature-only change is kept in _weightData without posting.
                    if (Math.abs(weight_kg - _weightData.weight_kg) > 1e-4f) {
                        _weightData.weight_g = weight_g;
                        _weightData.kg_scale_division = weight_kg_division;
                        _weightData.lb_scale_division = weight_lb_division;
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;
                        _weightData.isStabilized = false;
                        _weightData.time = System.currentTimeMillis() / 1000;
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                } else if (package_type == 0xc1) {
                    // Coordinates are reported only between a stable post and the next 0xce or
                    // 0xae packet; each one posts a new ICCoordData rather than shared state.
                    if (_bStabilized) {
                        Integer x = (Integer) data.get("x");
                        Integer y = (Integer) data.get("y");
                        ICCoordData coordData = new ICCoordData();
                        coordData.setTime(System.currentTimeMillis() / 1000);
                        coordData.setX(x);
                        coordData.setY(y);
                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, coordData);
                    }
                }
                
            } else {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData.data));
            }
        } else if (packetData.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    // Overwritten method from parent class
    @Override
    public void stop() {
        // With no connection to close, stopping means marking the worker stopped, ending the scan
        // and reporting the worker as over.
        this.bStop = true;
        this.stopScan();
        this.postWorkerOver();
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        // Any Bluetooth adapter state change ends the worker.
        postWorkerOver();
    }

    @Override
    public void onScanDevice(ICBleUScanDeviceModel model) {
        byte[] mData = model.manfactureData;

        // Advertisements with no manufacturer data, or with fewer than 16 bytes of it, are
        // skipped.
        if (mData == null) {
            return;
        }

        if (mData.length < 16) {
            return;
        }

        // Bytes 8 through 15 of the manufacturer data form the protocol packet; with exactly 16
        // bytes these are the last eight, and any bytes past index 15 are ignored.
        byte[] manufactureData = new byte[8];
        System.arraycopy(model.manfactureData, 8, manufactureData, 0, 8);
        ICBleProtocolPacketData packetData = _protocolHandler.addData(manufactureData);
        // The characteristic argument is a fixed label here because the data comes from an
        // advertisement, not from a characteristic.
        handlePacketData(packetData, "BB");
    }

}
