package cn.galvilio.icdevicemanager.model.device;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * 跳绳参数
 */
public class ICSkipParam {
    // 跳绳模式
    public ICConstant.ICSkipMode mode;
    // 模式参数: 计时模式为秒数, 计数模式为个数
    public int param;
    // 比赛模式
    public int matchMode;
    // 组数
    public int group;
    // 组间休息时间
    public int rest_time;
}
