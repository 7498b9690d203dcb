/*
 * Tells which setting request this event answers, for which device, and whether the setting
 * succeeded, failed, was not supported or had an invalid parameter. feedbackEventId is boxed, so
 * it can be null.
 */
package cn.galvilio.icdevicemanager.notify.setting;

import cn.galvilio.icdevicemanager.model.device.ICDevice;
import cn.galvilio.icdevicemanager.model.other.ICConstant;
import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

/**
 * Answer to an ICSettingPublishEvent: feedbackEventId is the eventId of the setting event.
 */
public class ICSettingFeedbackEvent extends ICBaseEvent {
    public Integer feedbackEventId;
    public ICConstant.ICSettingCallBackCode code;
    public ICDevice device;
}
