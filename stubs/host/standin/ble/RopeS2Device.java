// Stand-in for a BLE fitness device: a jump rope of the FFF0 protocol. It tells its Device
// Information through the protocol when asked (command 4), and has the rope firmware-update
// service.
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

final class RopeS2Device extends StandInDevice {
    static final UUID SERVICE = uuid("FFF0");
    static final UUID NOTIFY = uuid("FFF1");
    static final UUID WRITE = uuid("FFF2");
    static final UUID CONFIG = uuid("FFF3");

    /** Command 4 asks for the device information, answered by commands 6 to 0x0a. */
    private static final int GET_DEVICE_INFO = 4;

    private final RopeOta ota = new RopeOta(this);
    private final ICBleProtocol writer = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerJumpRopeS2);
    /** Reads what is written to FFF2 and FFF3 (one message at a time: the app writes them in turn). */
    private ICBleProtocol reader;

    RopeS2Device(DeviceConfig config) {
        super(config);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(SERVICE,
                NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                CONFIG, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    }

    @Override
    protected boolean hasDeviceInfo() {
        return false;
    }

    @Override
    protected OtaService ota() {
        return ota;
    }

    @Override
    protected int[] advertisedServices() {
        return new int[]{0xFFF0};
    }

    @Override
    protected int typeByte() {
        return 0x60 | config.subType;
    }

    @Override
    protected int protocolCode() {
        return 0x31;
    }

    @Override
    protected void onConnect() {
        reader = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerJumpRopeS2);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        Map<String, Object> message = read(reader, value);
        if (message == null) {
            return;
        }
        if ((Integer) message.get("cmd") == GET_DEVICE_INFO) {
            answer(0x06, "manufacturer_name", config.manufacturer);
            answer(0x07, "model", config.model);
            answer(0x08, "sn", config.sn);
            answer(0x09, "software_ver", config.softwareVer);
            answer(0x0a, "hardware_ver", config.hardwareVer);
        }
    }

    private void answer(int cmd, String key, Object value) {
        HashMap<String, Object> message = new HashMap<>();
        message.put(key, value);
        send(NOTIFY, writer, message, cmd);
    }
}
