// Stand-in for a BLE fitness device: a tape-measure ruler of the FEB0 protocol, with the Device
// Information service.
package standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class RulerDevice extends StandInDevice {
    static final UUID SERVICE = uuid("FEB0");
    static final UUID WRITE = uuid("FEB1");
    static final UUID NOTIFY = uuid("FEB2");

    RulerDevice(DeviceConfig config) {
        super(config);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(SERVICE,
                WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
                NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    }

    @Override
    protected int[] advertisedServices() {
        return new int[]{0xFEB0};
    }

    @Override
    protected int typeByte() {
        return config.subType;
    }

    @Override
    protected int protocolCode() {
        return 0x20;
    }

    /** The settings written at connect (only their first packet comes) ask for no answer. */
    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
    }
}
