/*
 * Reads weight from a broadcasting scale through scan advertisements, with no GATT connection.
 * Each advertisement's manufacturer data goes into a protocol handler for this scale type, which
 * buffers it and reports a packet status. Only complete packets are decoded into maps carrying
 * package_type and state. State 0 posts changing unstable weights. State 1 posts the stable weight
 * and arms a 5 s timer that posts a final stabilized record. State 2 with impedance computes body
 * composition and posts the final record at once. _weightData accumulates the current weighing
 * between packets, _bStabilized records that a stable reading was seen, and _isCall marks that the
 * final record for this weighing was posted.
 */
package cn.galvilio.icdevicemanager.manager.worker.scale;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;
import cn.galvilio.icdevicemanager.common.ICAlgorithmManager;
import cn.galvilio.icdevicemanager.common.ICCommon;
import cn.galvilio.icdevicemanager.common.ICLoggerHandler;
import cn.galvilio.icdevicemanager.common.ICTimer;
import cn.galvilio.icdevicemanager.manager.worker.base.ICBaseWorker;
import cn.galvilio.icdevicemanager.model.data.ICWeightData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ble.model.upload.ICBleUScanDeviceModel;
import cn.galvilio.icdevicemanager.notify.worker.ICWUploadEvent;

import java.util.List;
import java.util.Map;

public class ICWeightScaleBroadcastBM15Woker extends ICBaseWorker {

    /**
     * Cancels a pending delayed post so it cannot fire after teardown.
     */
    public void dealloc() {
        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }
        super.dealloc();
    }

    /**
     * Reports Connected straight away, because data arrives in advertisements rather than over a
     * connection. Then it begins scanning.
     */
    public void initWorker() {
        _isCall = false;
        _bStabilized = false;
        _temperature = 0.0;

        _protocolHandler = ICBleProtocol.create(ICBleProtocol.ICBleProtocolVer.ICBleProtocolVerBroadcastScaleBM15);

        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeConnected, null);

        startScan();
    }

    private ICTimer _delayTimer;
    private boolean _isCall;
    private boolean _bStabilized;
    private ICWeightData _weightData;
    private double _temperature;

    private ICBleProtocol _protocolHandler;


    /**
     * Returns false once the final record has been posted. Otherwise it snapshots _weightData as
     * stabilized, with temperature, BMI and time, and arms a 5 s timer that posts the snapshot and
     * sets _isCall. Each call replaces the previous timer, so the countdown restarts. _weightData
     * must not be null here.
     */
    public boolean delayCall() {

        if (_isCall) {
            return false;
        }

        stopDelayCall();

        // The clone is taken now, so changes made to _weightData during the 5 s wait do not reach
        // the delayed post.
        final ICWeightData tempData = _weightData.clone();

        tempData.isStabilized = true;
        tempData.temperature = _temperature;
        Integer height = userInfo.height;
        tempData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);
        tempData.time = System.currentTimeMillis() / 1000;

        _delayTimer = ICTimer.create(5000, new ICTimer.ICTimerCallBack() {
            @Override
            public void onCallBack() {
                if (_delayTimer != null) {
                    _delayTimer.stop();
                    _delayTimer = null;
                }
                _isCall = true;
                postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
            }
        });

        _delayTimer.start();

        return true;
    }

    /**
     * Posts the same stabilized snapshot immediately instead of after the delay. It then clears
     * _weightData, so the next packet starts a new record.
     */
    public void stopDelayAndCall() {
        if (_isCall) {
            return;
        }
        stopDelayCall();
        final ICWeightData tempData = _weightData.clone();
        tempData.isStabilized = true;
        tempData.temperature = _temperature;

        Integer height = userInfo.height;
        tempData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, height);
        tempData.time = System.currentTimeMillis() / 1000;
        _isCall = true;

        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, tempData);
        _weightData = null;
    }

    public void stopDelayCall() {

        if (_delayTimer != null) {
            _delayTimer.stop();
            _delayTimer = null;
        }

    }


    /**
     * Error and verify-error packets are only logged. Imperfect ones are left for the handler to
     * complete with later advertisements.
     */
    private void handlePacketData(ICBleProtocolPacketData data, String uuid) {
        byte[] packetData = data.data;
        if (data.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "packet data error");
        } else if (data.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            // Only the first decoded map is used. Every key read below must be present with the
            // boxed type it is cast to, or the unboxing throws.
            List<Map<String, Object>> list = _protocolHandler.decodeData(packetData, 0);
            if (list.size() > 0) {
                Map<String, Object> map = list.get(0);
                Integer package_type = (Integer) map.get("package_type");
                ICLoggerHandler.logInfo(device.getMacAddr(), "decode data:%s", ICCommon.convertArrayToString(list));
                Integer state = (Integer) map.get("state");                             //测量步骤状态
                double weight_kg = (Double) map.get("weight_kg");                       //体重，kg
                double weight_lb = (Double) map.get("weight_lb");                       //体重，lb
                Integer weight_st = (Integer) map.get("weight_st");                     //体重st位，st
                double weight_st_lb = (Double) map.get("weight_st_lb");                 //体重st位，lb
                _temperature = (Integer) map.get("temp");                               //温度
                double adc = (Double) map.get("adc");                                   //adc阻抗
                Integer precision = (Integer) map.get("precision");                     //测量单位精度
                Integer weight_g = (Integer) map.get("weight_g");                       //体重，g
                Integer kg_scale_division = (Integer) map.get("kg_scale_division");      //体重分辨率：KG能显示的最小单位
                Integer lb_scale_division = (Integer) map.get("lb_scale_division");    //体重分辨率：LB能显示的最小单位

                // A measuring packet after a stable one means a new weighing has begun. The
                // delayed post is cancelled, and if no final record went out, the stable record is
                // posted now. Then both flags reset.
                if (package_type == 1 && state == 0) {
                    //正在测量中:
                    if (_bStabilized) {
                        stopDelayCall();
                        if (!_isCall) {
                            _weightData.isStabilized = true;
                            _weightData.temperature = _temperature;
                            _weightData.bmi = ICAlgorithmManager.getBMI((float) _weightData.weight_kg, userInfo.height);
                            _weightData.time = System.currentTimeMillis() / 1000;
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        }
                    }
                    _isCall = false;
                    _bStabilized = false;

                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }

                    boolean needPost = false;
                    // Posts only when kg changes by more than 0.0001. Repeated advertisements of
                    // 70.0 post once, and a move to 70.1 posts again.
                    if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                        needPost = true;
                    }

                    if (needPost) {
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.weight_g = weight_g;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;

                        // The single precision value from the packet is applied to all three
                        // units.
                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;

                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;
                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;

                        _weightData.temperature = _temperature;
                        _weightData.time = System.currentTimeMillis() / 1000;

                        _weightData.isStabilized = false;

                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                    }
                } else if (package_type == 1 && state == 1) {
                    //稳定后上传一次
                    if (_bStabilized) {
                        delayCall();
                        return;
                    }

                    if (_weightData == null) {
                        _weightData = new ICWeightData();
                        _weightData.bfa_type = userInfo.bfaType;
                    }

                    // The first stable packet always posts, because _bStabilized was still false.
                    boolean needPost = !_bStabilized;
                    _bStabilized = true;

                    if (Math.abs(weight_kg - _weightData.weight_kg) > 0.0001f) {
                        needPost = true;
                    }

                    if (needPost) {
                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.weight_g = weight_g;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;

                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;

                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;

                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        // Arms the delayed final post after the immediate stable-weight update.
                        delayCall();
                    }
                } else if (package_type == 1 && state == 2) {
                    //结束
                    if (adc > 0) {
                        // An end packet with impedance finishes the weighing. The timer is
                        // cancelled, the impedance is stored, ICAlgorithmManager.calc fills in
                        // body composition from userInfo, and the record is posted. _weightData is
                        // then cleared for the next weighing.
                        if (_weightData != null) {
                            stopDelayCall();
                            int sex = userInfo.sex.ordinal();
                            Integer height = userInfo.height;
                            Integer age = userInfo.age;
                            double current_weight_kg = _weightData.weight_kg;
                            _weightData.isStabilized = true;
                            _weightData.temperature = _temperature;
                            _weightData.time = System.currentTimeMillis() / 1000;
                            _isCall = true;
                            _weightData.imp = adc;
                            ICAlgorithmManager.calc(userInfo, _weightData);
                            postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                            _weightData = null;
                        } else {
                            // Impedance that arrives with no record in progress is only logged.
                            ICLoggerHandler.logInfo(device.getMacAddr(), "imp...");
                        }
                    } else if (!_bStabilized) {
                        if (_weightData == null) {
                            _weightData = new ICWeightData();
                            _weightData.bfa_type = userInfo.bfaType;
                        }
                        _bStabilized = true;

                        _weightData.kg_scale_division = kg_scale_division;
                        _weightData.lb_scale_division = lb_scale_division;
                        _weightData.weight_g = weight_g;
                        _weightData.weight_kg = weight_kg;
                        _weightData.weight_lb = weight_lb;

                        _weightData.precision_kg = precision;
                        _weightData.precision_st_lb = precision;
                        _weightData.precision_lb = precision;

                        _weightData.weight_st = weight_st;
                        _weightData.weight_st_lb = weight_st_lb;

                        postWorkerEvent(ICWUploadEvent.ICWUploadEventType.ICWUploadEventTypeUploadData, _weightData.clone());
                        delayCall();
                    }
                }

            } else {
                ICLoggerHandler.logWarn(device.getMacAddr(), "decode failed:%s", ICCommon.byte2hex(packetData));
            }
        } else if (data.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusImperfect) {

        } else if (data.status == ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusVerifyError) {
            ICLoggerHandler.logWarn(device.getMacAddr(), "verify data error");
        }
    }

    @Override
    public void stop() {
        // Marks the worker stopped, stops scanning and ends the worker.
        bStop = true;
        stopScan();
        postWorkerOver();
    }

    @Override
    public void onBleStateChange(ICConstant.ICBleState state) {
        postWorkerOver();
    }

    @Override
    public void onScanDevice(final ICBleUScanDeviceModel model) {

        // Only advertisements carrying manufacturer data are fed to the protocol handler. addData
        // returns the packet status that decides how the data is handled.
        if (model.manfactureData != null) {
            ICBleProtocolPacketData packetData = _protocolHandler.addData(model.manfactureData);
            handlePacketData(packetData, "A");
        }
    }
}
