package cn.galvilio.icdevicemanager.notify.setting;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

/**
 * Has no factory, so device, type and model start null until the poster sets them.
 */
public class ICSettingPublishEvent extends ICBaseEvent {
    /**
     * Every code shares this one class, so a single subscription gets all of them and must branch
     * on type.
     */
    public enum ICSettingPublishCode {
        ICSettingPublishCodeSetScaleUnit,
        ICSettingPublishCodeSetScaleConfigWifi,
        ICSettingPublishCodeSetRulerUnit,
        ICSettingPublishCodeSetRulerMode,
        ICSettingPublishCodeSetRulerBodyPartsType,
        ICSettingPublishCodeSetKitchenScaleUnit,
        ICSettingPublishCodeSetKitchenScaleWeight,
        ICSettingPublishCodeSetKitchenScalePowerOff,
        ICSettingPublishCodeSetKitchenScaleCMD,
        ICSettingPublishCodeSetKitchenScaleTareWeight,
        ICSettingPublishCodeSetKitchenScaleFactory,
        ICSettingPublishCodeSetSkipMode,
        ICSettingPublishCodeSetSkipStop,
        ICSettingPublishCodeSetSkipPause,
        ICSettingPublishCodeSetSkipResume,
        ICSettingPublishCodeSetSkipLightSetting,
        ICSettingPublishCodeSetSkipSoundSetting,
        ICSettingPublishCodeSetUserInfo,
        ICSettingPublishCodeSetScaleServerUrl,
        ICSettingPublishCodeSetScaleOtherParam,
        ICSettingPublishCodeSetScaleUIItem,
        ICSettingPublishCodeQueryNode,
        ICSettingPublishCodeChangeStName,
        ICSettingPublishCodeBindDevice,
        ICSettingPublishCodeChangeNickName,
        ICSettingPublishCodeSetClientNode,
        ICSettingPublishCodeReadUserInfo,
        ICSettingPublishCodeExitNet,
        ICSettingPublishCodeChangeNodes,
        ICSettingPublishCodeSetRootNode,
        ICSettingPublishCodeSetHR,
        ICSettingPublishCodeSetMaxHR,
        ICSettingPublishCodeSetBPM,
        ICSettingPublishCodeSetVolume,
        ICSettingPublishCodeSetSkipPlayFreq,
        ICSettingPublishCodeBindHRDevice,
        ICSettingPublishCodeSetScaleSoundSetting,
    }
    public ICDevice device;
    public ICSettingPublishCode type;
    /**
     * Untyped payload whose meaning depends on type. Receivers cast it and must allow for null.
     */
    public Object model;
}
