package cn.galvilio.icdevicemanager.model.data;

/**
 * 跳绳中断(间歇)数据
 */
public class ICSkipInterruptData {
    // 第几组
    public int index;
    // 时间
    public int time;
    // 休息时间
    public int rest_time;
    // 跳绳个数
    public int skip_count;
    // 卡路里
    public int calories_burned;
    // 平均频率
    public int avg_freq;
    // 频率个数
    public int freq_count;
}
