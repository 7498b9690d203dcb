package cn.galvilio.icdevicemanager.model.device;

/**
 * 厨房秤设备扩展信息
 */
public class ICKitchenDeviceInfoExt {
}
