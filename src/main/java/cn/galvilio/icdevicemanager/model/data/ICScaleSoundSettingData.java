package cn.galvilio.icdevicemanager.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 秤语音设置
 */
public class ICScaleSoundSettingData implements Cloneable {
    // 语音语言
    public int soundLanguageCode;
    // 音量
    public int soundVolume;
    // 语音播报开关
    public boolean soundBroadcastOn;
    // 支持的语言列表
    public List<Integer> listSoundSupportLanguage = new ArrayList<>();

    /**
     * The language list is copied, so the clone shares no list with this one.
     */
    @Override
    public ICScaleSoundSettingData clone() {
        try {
            ICScaleSoundSettingData copy = (ICScaleSoundSettingData) super.clone();
            if (listSoundSupportLanguage != null) {
                copy.listSoundSupportLanguage = new ArrayList<>(listSoundSupportLanguage);
            }
            return copy;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
