package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * 卷尺测量数据
 */
public class ICRulerData implements Cloneable {
    // 数据是否稳定
    public boolean isStabilized;
    // 测量长度 (0.01cm)
    public int distance;
    // 测量长度 cm
    public double distance_cm;
    // 测量长度 inch
    public double distance_in;
    // 测量长度 ft
    public int distance_ft;
    // 测量长度 ft 后的 inch
    public double distance_ft_in;
    // 精度 cm
    public int precision_cm;
    // 精度 inch
    public int precision_in;
    // 单位
    public ICConstant.ICRulerUnit unit;
    // 测量模式
    public ICConstant.ICRulerMeasureMode mode;
    // 测量部位
    public ICConstant.ICRulerBodyPartsType partsType;
    // 时间
    public long time;

    public boolean isStabilized() {
        return isStabilized;
    }

    public void setStabilized(boolean stabilized) {
        isStabilized = stabilized;
    }

    public ICConstant.ICRulerBodyPartsType getPartsType() {
        return partsType;
    }

    public void setPartsType(ICConstant.ICRulerBodyPartsType partsType) {
        this.partsType = partsType;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public ICRulerData clone() {
        try {
            return (ICRulerData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
