// Stand-in for a BLE fitness device: a weight scale of the FFB0 protocol with user lists
// (package_type key), with the Device Information service and the Nordic DFU service.
package standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class Scale27Device extends StandInDevice {
    static final UUID SERVICE = uuid("FFB0");
    static final UUID WRITE = uuid("FFB1");
    static final UUID NOTIFY = uuid("FFB2");

    private final NordicDfu ota = new NordicDfu(this);

    Scale27Device(DeviceConfig config) {
        super(config);
    }

    @Override
    protected List<BluetoothGattService> services() {
        // FFB1 takes writes with response only: the app writes whole messages that way.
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
        return 0x20 | config.subType;
    }

    @Override
    protected int protocolCode() {
        return 0x06;
    }

    /** The user lists and user info written at connect ask for no answer; it answers nothing. */
    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
    }
}
