package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

import java.util.ArrayList;
import java.util.List;

/**
 * 历史体重数据
 */
public class ICWeightHistoryData implements Cloneable {
    // 附加ID
    public long userId;
    // 时间
    public long time;
    // 体重 g
    public int weight_g;
    // 体重 kg
    public double weight_kg;
    // 体重 lb
    public double weight_lb;
    // 体重 st
    public int weight_st;
    // 体重 st:lb
    public double weight_st_lb;
    // 体重 精度 kg
    public int precision_kg;
    // 体重 精度 lb
    public int precision_lb;
    // 体重 精度 st:lb
    public int precision_st_lb;
    // 体重 分度值 kg
    public int kg_scale_division;
    // 体重 分度值 lb
    public int lb_scale_division;
    // 心率
    public int hr;
    // 几电极
    public int electrode;
    // 阻抗
    public double imp;
    public double imp2;
    public double imp3;
    public double imp4;
    public double imp5;
    // 阻抗 Type
    public int impendenceType;
    // 阻抗 property
    public int impendenceProperty;
    // 阻抗list
    public List<Double> impendences;
    // 数据计算算法类型
    public int data_calc_type;
    // 体脂率算法
    public ICConstant.ICBFAType bfa_type;
    // 平衡数据
    public ICWeightCenterData centerData;

    /**
     * centerData and impendences are copied, so the clone shares no object with this one.
     */
    @Override
    public ICWeightHistoryData clone() {
        try {
            ICWeightHistoryData copy = (ICWeightHistoryData) super.clone();
            if (centerData != null) {
                copy.centerData = centerData.clone();
            }
            if (impendences != null) {
                copy.impendences = new ArrayList<>(impendences);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
