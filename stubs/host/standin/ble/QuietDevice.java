// Stand-in for a BLE fitness device whose protocol asks for no answer on the way to its device
// information: a write and a notify characteristic in its service, the Device Information service,
// and its firmware-update service if it has one.
package standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;

final class QuietDevice extends StandInDevice {
    private final int service;
    private final int family;
    private final int protocol;
    private final OtaService ota;

    /**
     * service: its 16-bit service UUID (write characteristic service+1, notify service+2); family:
     * bits 5-6 of its type byte; protocol: its protocol code; ota: makes its update service, or null.
     */
    QuietDevice(DeviceConfig config, int service, int family, int protocol, Function<StandInDevice, OtaService> ota) {
        super(config);
        this.service = service;
        this.family = family;
        this.protocol = protocol;
        this.ota = ota == null ? null : ota.apply(this);
    }

    @Override
    protected List<BluetoothGattService> services() {
        // The write characteristic takes writes with response only: the app writes whole messages that way.
        return Collections.singletonList(service(uuid(String.format("%04X", service)),
                uuid(String.format("%04X", service + 1)), BluetoothGattCharacteristic.PROPERTY_WRITE,
                uuid(String.format("%04X", service + 2)), BluetoothGattCharacteristic.PROPERTY_NOTIFY));
    }

    @Override
    protected OtaService ota() {
        return ota;
    }

    @Override
    protected int[] advertisedServices() {
        return new int[]{service};
    }

    @Override
    protected int typeByte() {
        return family | config.subType;
    }

    @Override
    protected int protocolCode() {
        return protocol;
    }

    /** What the app writes at connect (settings, user info) asks for no answer. */
    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
    }
}
