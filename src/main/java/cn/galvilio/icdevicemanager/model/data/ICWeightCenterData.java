package cn.galvilio.icdevicemanager.model.data;

/**
 * 左右平衡数据
 */
public class ICWeightCenterData implements Cloneable {
    // 数据是否稳定
    public boolean isStabilized;
    // 时间
    public long time;
    // 体重精度 kg
    public int precision_kg;
    // 体重精度 lb
    public int precision_lb;
    // 体重精度 st:lb
    public int precision_st_lb;
    // 分度值 kg
    public int kg_scale_division;
    // 分度值 lb
    public int lb_scale_division;
    // 左边百分比
    public double leftPercent;
    // 右边百分比
    public double rightPercent;
    // 左边体重 g
    public int left_weight_g;
    // 右边体重 g
    public int right_weight_g;
    // 左边体重 kg
    public double left_weight_kg;
    // 右边体重 kg
    public double right_weight_kg;
    // 左边体重 lb
    public double left_weight_lb;
    // 右边体重 lb
    public double right_weight_lb;
    // 左边体重 st
    public int left_weight_st;
    // 右边体重 st
    public int right_weight_st;
    // 左边体重 st:lb
    public double left_weight_st_lb;
    // 右边体重 st:lb
    public double right_weight_st_lb;

    @Override
    public ICWeightCenterData clone() {
        try {
            return (ICWeightCenterData) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
