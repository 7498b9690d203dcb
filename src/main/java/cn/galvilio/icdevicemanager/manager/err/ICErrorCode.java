package cn.galvilio.icdevicemanager.manager.err;

/**
 * 错误码
 */
public enum ICErrorCode {
    ICErrorCodeUnknown,//未知错误
}
