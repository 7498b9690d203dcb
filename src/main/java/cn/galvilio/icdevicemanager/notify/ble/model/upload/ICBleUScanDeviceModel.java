package cn.galvilio.icdevicemanager.notify.ble.model.upload;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.List;

/**
 * Data holder. Unset int fields stay 0, booleans false and object fields null.
 */
public class ICBleUScanDeviceModel extends ICBleUBaseModel {
    public String identifier;
    public String macAddr;
    public String broadcastName;
    public int subType;
    public ICConstant.ICDeviceType type;
    public boolean isSupportBalance;
    public boolean supportEnableMeasureBalance ;
    public boolean isSupportGravity;
    public boolean supportEnableMeasureGravity;
    public boolean isSupportHr ;
    public boolean supportEnableMeasureHr;
    public boolean isSupportUserInfo;
    public boolean isSupportOffline ;
    public boolean isSupportOTA ;
    public boolean isSupportUnitKg;
    public boolean isSupportUnitLb ;
    public boolean isSupportUnitJin ;
    public boolean isSupportUnitStLb ;
    public boolean supportEnableMeasureImpendence ;

    public ICConstant.ICDeviceCommunicationType communication_type;
    public int otaType;
    public int deviceFlag;
    public int bfDataCalcType;
    public int kg_scale_division;
    public int lb_scale_division;
    /**
     * Boxed, so it stays null until set, unlike the int fields.
     */
    public Integer rssi;
    public int st_no;
    public int protocol_ver;
    public int maxUserCount;
    /**
     * Null until set; readers must not assume an empty list.
     */
    public List<String> services;
    public byte[] manfactureData;
    public int pole;
    public int freqCount;
    public int impendenceType;
    public int impendenceProperty;
    public int batteryType;
    public int deviceSubType;
    public ICConstant.ICBFAType bfaType;
    public int nodeId;
}
