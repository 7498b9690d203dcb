// Stand-in for the device maker's BLE packet codec (cn.galvilio.icbleprotocol), which cannot be had.
package cn.galvilio.icbleprotocol;

/** What addData makes of the bytes received so far. */
public class ICBleProtocolPacketData {
    public enum ICBlePacketStatus {
        ICBlePacketStatusPerfect,
        ICBlePacketStatusImperfect,
        ICBlePacketStatusError,
        ICBlePacketStatusVerifyError,
    }

    public ICBlePacketStatus status;
    public byte[] data;
}
