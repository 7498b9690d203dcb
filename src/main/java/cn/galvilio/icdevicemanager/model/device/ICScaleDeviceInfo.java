/*
 * Holds what a scale reports about itself: its body-fat algorithms, electrode count, kg and lb
 * divisions, impedance format, battery and calculation types, user limit, supported units and
 * functions, and which measurements are switched on. All fields are public and set directly. clone
 * returns a copy whose only nested object, the sound settings, is duplicated too.
 */
package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.data.ICScaleSoundSettingData;
import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * 秤设备信息: the device information of a V3 scale, with its capabilities.
 */
public class ICScaleDeviceInfo extends ICDeviceInfo {
    // 体脂算法
    public ICConstant.ICBFAType bfaType;
    // 体脂算法2
    public ICConstant.ICBFAType bfaType2;
    // 几电极
    public int pole;
    // 是否支持切换电极
    public boolean isSupportChangePole;
    // 分度值 kg
    public int kg_scale_division;
    // 分度值 lb
    public int lb_scale_division;
    // 阻抗 Type
    public int impendenceType;
    // 阻抗 property
    public int impendenceProperty;
    // 阻抗个数
    public int impendenceCount;
    // 阻抗精度
    public int impendencePrecision;
    // 电池类型
    public int batteryType;
    // 数据计算类型
    public int bfDataCalcType;
    // 最大用户数
    public int maxUserCount;
    // 是否支持心率
    public boolean isSupportHr;
    // 是否支持平衡
    public boolean isSupportBalance;
    // 是否支持重心
    public boolean isSupportGravity;
    // 是否支持OTA
    public boolean isSupportOTA;
    // 是否支持离线数据
    public boolean isSupportOffline;
    // 是否支持用户信息
    public boolean isSupportUserInfo;
    // 是否支持单位 kg
    public boolean isSupportUnitKg;
    // 是否支持单位 lb
    public boolean isSupportUnitLb;
    // 是否支持单位 st:lb
    public boolean isSupportUnitStLb;
    // 是否支持单位 斤
    public boolean isSupportUnitJin;
    // 是否开启平衡测量
    public boolean enableMeasureBalance;
    // 是否开启阻抗测量
    public boolean enableMeasureImpendence;
    // 是否开启重心测量
    public boolean enableMeasureGravity;
    // 是否开启心率测量
    public boolean enableMeasureHr;
    // 语音设置
    public ICScaleSoundSettingData icScaleSoundSettingData;

    /**
     * The sound settings are copied too, so the clone shares no object with this one.
     */
    @Override
    public ICScaleDeviceInfo clone() {
        // super.clone() makes a field-by-field copy of the same runtime type, so the cast holds.
        // Primitive and enum fields need no further copying, and only the sound settings object
        // would otherwise be shared.
        ICScaleDeviceInfo copy = (ICScaleDeviceInfo) super.clone();
        // A null sound setting stays null in the copy.
        if (icScaleSoundSettingData != null) {
            copy.icScaleSoundSettingData = icScaleSoundSettingData.clone();
        }
        return copy;
    }
}
