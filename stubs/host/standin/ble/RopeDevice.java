// Stand-in for a BLE fitness device: a jump rope (the FFB0 rope protocol) with the Device
// Information service and the rope firmware-update service.
package standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class RopeDevice extends StandInDevice {
    static final UUID SERVICE = uuid("FFB0");
    static final UUID WRITE = uuid("FFB1");
    static final UUID NOTIFY = uuid("FFB2");

    private final RopeOta ota = new RopeOta(this);

    RopeDevice(DeviceConfig config) {
        super(config);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(SERVICE,
                WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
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
        return 0x60 | config.subType;
    }

    @Override
    protected int protocolCode() {
        return 0x30;
    }

    /** The user info and clock written at connect (0xC0) ask for no answer; it answers nothing. */
    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
    }
}
