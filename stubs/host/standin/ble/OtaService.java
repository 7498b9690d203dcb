// Stand-in for a BLE fitness device: the firmware-update part of a device, served beside its other
// services on the same connection.
package standin.ble;

import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/** A firmware-update service; it answers through the device it belongs to. */
public interface OtaService {
    /** The advertised OTA kind: 1 Nordic DFU, 2 rope OTA, 3 base-station OTA. */
    int kind();

    /** A fresh copy of the GATT service (one per connection). */
    BluetoothGattService service();

    /** Acts on a write to one of its characteristics and says true; false for any other. */
    boolean onWrite(UUID characteristic, byte[] value);

    /** Forgets the update in progress: a new connection starts anew. */
    void reset();
}
