// Stand-in for the device maker's BLE packet codec (cn.galvilio.icbleprotocol), which cannot be had.
// SKELETON: signatures only, the bodies are being written.
package cn.galvilio.icbleprotocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ICBleProtocol {
    public enum ICBleProtocolVer {
        ICBleProtocolVerScale,
        ICBleProtocolVerBroadcastScale,
        ICBleProtocolVerAppBoradcast,
        ICBleProtocolVerBroadcastScaleBM15,
        ICBleProtocolVerScaleNew,
        ICBleProtocolVerScaleNew2,
        ICBleProtocolVerScaleA4,
        ICBleProtocolVerWeightGeneral,
        ICBleProtocolVerBalanceScale,
        ICBleProtocolVerKitchenScale,
        ICBleProtocolVerKitchenScaleGeneral,
        ICBleProtocolVerRuler,
        ICBleProtocolVerRulerGem,
        ICBleProtocolVerRulerGeneral,
        ICBleProtocolVerJumpRope,
        ICBleProtocolVerJumpRopeS2,
        ICBleProtocolVerJumpRopeSt,
        ICBleProtocolVerJumpRopeStHW,
        ICBleProtocolVerJumpRopeOTA,
        ICBleProtocolVerWeightScaleOTA,
        ICBleProtocolVerBaseSTOTA,
    }

    public static ICBleProtocol create(ICBleProtocolVer ver) {
        return new ICBleProtocol();
    }

    public ICBleProtocolPacketData addData(byte[] data) {
        return addData(data, null);
    }

    public ICBleProtocolPacketData addData(byte[] data, Map<String, Object> info) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<Map<String, Object>> decodeData(byte[] data, int type) {
        return decodeData(data, type, null);
    }

    public List<Map<String, Object>> decodeData(byte[] data, int type, Map<String, Object> info) {
        throw new UnsupportedOperationException("not written yet");
    }

    public List<byte[]> encodeData(Map<String, Object> params, int cmd) {
        throw new UnsupportedOperationException("not written yet");
    }
}
