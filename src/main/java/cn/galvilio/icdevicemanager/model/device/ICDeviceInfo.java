package cn.galvilio.icdevicemanager.model.device;

/**
 * 设备信息. Every string starts as "", never null.
 */
public class ICDeviceInfo implements Cloneable {
    // mac地址
    public String mac = "";
    // 型号
    public String model = "";
    // 序列号
    public String sn = "";
    // 固件版本
    public String firmwareVer = "";
    // 硬件版本
    public String hardwareVer = "";
    // 软件版本
    public String softwareVer = "";
    // 厂商名称
    public String manufactureName = "";

    @Override
    public ICDeviceInfo clone() {
        try {
            return (ICDeviceInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }
}
