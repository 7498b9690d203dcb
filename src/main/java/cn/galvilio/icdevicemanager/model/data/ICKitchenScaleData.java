package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * 厨房秤数据
 */
public class ICKitchenScaleData implements Cloneable {
    // 数据是否稳定
    public boolean isStabilized;
    // 是否去皮
    public boolean isTare;
    // 是否负数
    public boolean isNegative;
    // 单位
    public ICConstant.ICKitchenScaleUnit unit;
    // 单位类型
    public int unitType;
    // 时间
    public long time;
    // 当前单位的精度
    public int precision;
    // 各单位精度
    public int precision_g;
    public int precision_ml;
    public int precision_lboz;
    public int precision_oz;
    public int precision_ml_milk;
    public int precision_floz_us;
    public int precision_floz_uk;
    public int precision_floz_milk_us;
    public int precision_floz_milk_uk;
    // 重量 mg
    public int value_mg;
    // 重量 g
    public double value_g;
    // 重量 lb
    public int value_lb;
    // 重量 lb:oz 中的 oz
    public double value_lb_oz;
    // 重量 oz
    public double value_oz;
    // 容量 ml
    public double value_ml;
    // 容量 ml(牛奶)
    public double value_ml_milk;
    // 容量 fl.oz(美)
    public double value_fl_oz;
    // 容量 fl.oz(英)
    public double value_fl_oz_uk;
    // 容量 fl.oz(牛奶,美)
    public double value_fl_oz_milk;
    // 容量 fl.oz(牛奶,英)
    public double value_fl_oz_milk_uk;

    public boolean isStabilized() {
        return isStabilized;
    }

    public ICConstant.ICKitchenScaleUnit getUnit() {
        return unit;
    }

    @Override
    public ICKitchenScaleData clone() {
        try {
            return (ICKitchenScaleData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
