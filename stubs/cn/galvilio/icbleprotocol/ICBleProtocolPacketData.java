// Stand-in for the device maker's BLE packet codec (cn.galvilio.icbleprotocol), which cannot be had.
// It uses a framing of its own, described in ICBleProtocol; it is not the maker's format.
package cn.galvilio.icbleprotocol;

/**
 * What addData makes of the bytes received so far: Perfect with data = the whole message,
 * Imperfect while packets are missing, Error for bytes out of the framing, VerifyError when the
 * check byte is wrong. data is never null (empty unless Perfect).
 */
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
