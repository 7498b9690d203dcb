// Stand-in BLE devices (no device can be had here): what one device is, as a run configures it.
package standin.ble;

/** Name, MAC, signal, kind and sub-type, and the Device Information strings of one device. */
public class DeviceConfig {
    public String name;
    public String mac;
    public int rssi = -50;
    public String kind;
    public int subType;
    public String model = "";
    public String sn = "";
    public String firmwareVer = "";
    public String hardwareVer = "";
    public String softwareVer = "";
    public String manufacturer = "";
}
