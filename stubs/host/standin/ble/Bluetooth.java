// Stand-in for a BLE fitness device's phone side: plays the system's part when Bluetooth is
// switched on or off, which Robolectric's adapter does not (its enable/disable send no broadcast).
package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import static org.robolectric.Shadows.shadowOf;

public final class Bluetooth {
    private Bluetooth() {
    }

    /**
     * Turns the adapter on or off and broadcasts ACTION_STATE_CHANGED as the system does: TURNING_ON
     * then ON, or TURNING_OFF then OFF. Turning off ends every running scan and drops every GATT
     * link, as the system does. The broadcasts reach receivers when the main looper runs.
     */
    public static void setEnabled(Context context, boolean on) {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        int from = adapter.getState();
        int to = on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF;
        if (from == to) {
            return;
        }
        int between = on ? BluetoothAdapter.STATE_TURNING_ON : BluetoothAdapter.STATE_TURNING_OFF;
        broadcast(context, between, from);
        // Robolectric's adapter jumps straight to ON or OFF, and receivers run only after this
        // call, so getState() never reads TURNING_ON or TURNING_OFF as on a phone.
        if (on) {
            adapter.enable();
        } else {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                    scanner.stopScan(callback);
                }
            }
            StandInDevice.disconnectAll();
            adapter.disable();
        }
        broadcast(context, to, between);
    }

    private static void broadcast(Context context, int state, int previous) {
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, previous));
    }
}
