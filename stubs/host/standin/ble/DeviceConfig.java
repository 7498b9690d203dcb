// Stand-in BLE devices (no device can be had here): what one device is, as a run configures it.
package standin.ble;

/** Name, MAC, signal, kind and sub-type, and the Device Information strings of one device. */
public class DeviceConfig {
    public String name;
    public String mac;
    public int rssi = -50;
    /** rope, ropeS2, scaleV3, scale27, ruler or baseStation (see StandInDevice.create). */
    public String kind;
    /** Bits 0-4 of the advertised device-type byte. */
    public int subType;
    public String model = "";
    public String sn = "";
    public String firmwareVer = "";
    public String hardwareVer = "";
    public String softwareVer = "";
    public String manufacturer = "";
    /**
     * baseStation: whether its firmware-update service takes a whole image, then refuses it at its
     * final check.
     */
    public boolean refusesImage;
}
