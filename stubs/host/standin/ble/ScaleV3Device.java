// Stand-in for a BLE fitness device: a weight scale of the FFB0 general protocol (cmd key), with
// the Device Information service and the Nordic DFU service. It answers the first user info of a
// connection with its device info (0xA1) and later ones with an acknowledgement (0xA0).
package standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocol.ICBleProtocolVer;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class ScaleV3Device extends StandInDevice {
    static final UUID SERVICE = uuid("FFB0");
    static final UUID WRITE = uuid("FFB1");
    static final UUID NOTIFY = uuid("FFB2");
    static final UUID INDICATE = uuid("FFB3");

    /** User info, in its three forms; the device info and the acknowledgement it answers with. */
    private static final int USER_INFO = 0xB1, USER_INFO_B8 = 0xB8, USER_INFO_BA = 0xBA;
    private static final int DEVICE_INFO = 0xA1, ACK = 0xA0;
    /** The device-info fields it has none of (all 0). */
    private static final String[] NONE = {"kg_division", "lb_division", "supportHr", "supportGravity", "supportBanlance",
            "supportOffline", "calc_type", "supportUserInfo", "userCount_max", "unit_support_lb", "unit_support_st",
            "unit_support_jin", "pole", "freq_count", "fun_open_imp", "fun_open_banlance", "fun_open_hr", "fun_open_gravity",
            "batter_type", "alg_type", "imp_property", "imp_precision", "imp_count", "alg_type2", "pole_support", "battery",
            "wifi_test_state", "sound_language_code", "sound_volume", "sound_broadcast_enable"};

    private final NordicDfu ota = new NordicDfu(this);
    private final ICBleProtocol writer = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerWeightGeneral);
    private ICBleProtocol reader;
    /** Whether this connection has had its device info. */
    private boolean toldInfo;
    /** Its own message counter (one byte). */
    private int packageIndex;

    ScaleV3Device(DeviceConfig config) {
        super(config);
    }

    @Override
    protected List<BluetoothGattService> services() {
        // FFB1 takes writes with response only: the app writes whole messages that way.
        return Collections.singletonList(service(SERVICE,
                WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                INDICATE, BluetoothGattCharacteristic.PROPERTY_INDICATE));
    }

    @Override
    protected OtaService ota() {
        return ota;
    }

    @Override
    protected int[] advertisedServices() {
        return new int[]{0xFFB0};
    }

    @Override
    protected int typeByte() {
        return 0x20 | config.subType;
    }

    @Override
    protected int protocolCode() {
        return 0x08;
    }

    @Override
    protected void onConnect() {
        reader = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerWeightGeneral);
        toldInfo = false;
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        Map<String, Object> message = read(reader, value);
        if (message == null) {
            return;
        }
        int cmd = (Integer) message.get("cmd");
        if (cmd != USER_INFO && cmd != USER_INFO_B8 && cmd != USER_INFO_BA) {
            return;
        }
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("unit", message.get("unit"));
        answer.put("package_index", nextPackageIndex());
        if (!toldInfo) {
            toldInfo = true;
            for (String key : NONE) {
                answer.put(key, 0);
            }
            answer.put("supportOTA", otaKind() != 0 ? 1 : 0);
            answer.put("unit_support_kg", 1);
            send(NOTIFY, writer, answer, DEVICE_INFO);
        } else {
            answer.put("reply_package_index", message.get("package_index"));
            answer.put("state", 0);
            send(NOTIFY, writer, answer, ACK);
        }
    }

    private int nextPackageIndex() {
        int index = packageIndex;
        packageIndex = (packageIndex + 1) & 0xFF;
        return index;
    }
}
