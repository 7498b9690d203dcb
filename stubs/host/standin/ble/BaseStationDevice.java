// Stand-in for a BLE fitness device: a jump-rope base station (FFC0), with the base-station
// firmware-update service. Its name carries its node id in hex after "_" (e.g. "ST_1A").
package standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

final class BaseStationDevice extends StandInDevice {
    static final UUID SERVICE = uuid("FFC0");
    static final UUID WRITE = uuid("FFF1");
    static final UUID NOTIFY = uuid("FFF4");

    private final StationOta ota = new StationOta(this);

    BaseStationDevice(DeviceConfig config) {
        super(config);
        String[] parts = config.name.split("_");
        if (parts.length < 2 || !parts[1].matches("[0-9A-Fa-f]+")) {
            throw new IllegalArgumentException("a base station's name is like ST_1A (node id in hex), not " + config.name);
        }
    }

    @Override
    protected List<BluetoothGattService> services() {
        return Collections.singletonList(service(SERVICE,
                WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY));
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
        return new int[]{0xFFC0};
    }

    @Override
    protected int typeByte() {
        return 0x60 | config.subType;
    }

    @Override
    protected int protocolCode() {
        return 0x32;
    }

    /** The clock written at connect (0xC1) asks for no answer; with no ropes joined it has nothing to tell. */
    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
    }
}
