package cn.galvilio.icdevicemanager.model.device;

/**
 * 设备
 */
public class ICDevice {
    // 设备mac地址
    public String macAddr;

    public String getMacAddr() {
        return macAddr;
    }

    public void setMacAddr(String macAddr) {
        this.macAddr = macAddr;
    }
}
