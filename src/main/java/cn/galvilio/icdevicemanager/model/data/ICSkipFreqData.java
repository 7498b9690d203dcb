package cn.galvilio.icdevicemanager.model.data;

/**
 * 跳绳频率数据
 */
public class ICSkipFreqData {
    // 持续时间
    public int duration;
    // 跳绳个数
    public int skip_count;
}
