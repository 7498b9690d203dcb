package cn.galvilio.icdevicemanager.notify.global;

import cn.galvilio.icdevicemanager.notify.ICBaseEvent;

public class ICGPublishEvent extends ICBaseEvent {

    public enum ICGPublishEventType {
        ICGPublishEventTypeSDKInitFinish,//SDK初始化完成
        ICGPublishEventTypeMemoryWaring,//收到内存警告
        ICGPublishEventTypeEnterBackground,//进入后台
        ICGPublishEventTypeEnterForeground,//进入前台
        ICGPublishEventTypeUpdateUserInfo,//更新用户信息
        ICGPublishEventTypeEnableBle,//打开蓝牙
        ICGPublishEventTypeDisableBle,//关闭蓝牙
        ICGPublishEventTypeUpdateUserInfoList,//更新用户信息列表
        ICGPublishEventTypeSDKModeChanged,//SDK工作模式改变
        ICGPublishEventTypeClearCache, //清除设备缓存
    }

    /**
     * Leaves model null. Use the other overload for events that carry data.
     */
    public static ICGPublishEvent create(ICGPublishEventType type) {
        ICGPublishEvent event = new ICGPublishEvent();
        event.type = type;
        return event;
    }

    /**
     * Model is untyped, so receivers must cast it according to type.
     */
    public static ICGPublishEvent create(ICGPublishEventType type, Object model) {
        ICGPublishEvent event = new ICGPublishEvent();
        event.type = type;
        event.model = model;
        return event;
    }

    public ICGPublishEventType type;
    public Object model;
}
