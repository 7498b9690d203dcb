package cn.galvilio.icdevicemanager.model.data;

import cn.galvilio.icdevicemanager.model.other.ICConstant;

/**
 * 跳绳语音设置
 */
public class ICSkipSoundSettingData {
    // 语音开关
    public boolean soundOn;
    // 语音类型
    public ICConstant.ICSkipSoundType soundType = ICConstant.ICSkipSoundType.ICSkipSoundTypeNone;
    // 播报方式
    public ICConstant.ICSkipSoundMode soundMode = ICConstant.ICSkipSoundMode.ICSkipSoundModeNone;
    // 音量
    public int soundVolume;
    // 满分开关
    public boolean fullScoreOn;
    // 满分频率
    public int fullScoreBPM;
    // 播报方式参数
    public int modeParam;
    // 是否自动停止
    public boolean isAutoStop;
    // 语音助手开关
    public boolean assistantOn;
    // 频率播报开关
    public boolean bpmOn;
    // 震动开关
    public boolean vibrationOn;
    // 心率监测开关
    public boolean hrMonitorOn;
}
