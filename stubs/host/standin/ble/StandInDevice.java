// Stand-in for a BLE fitness device (no device can be had here). It advertises its configured scan
// record through Robolectric's Bluetooth shadows and serves GATT to the app: the Device Information
// service's strings and the services of its kind, answering what is written to it.
package standin.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public abstract class StandInDevice {
    public static final UUID CCCD = uuid("2902");
    public static final UUID DEVICE_INFO = uuid("180A");

    public final DeviceConfig config;
    /** Delivers every GATT callback and notification to the app, one at a time, in order. */
    private final ExecutorService link = Executors.newSingleThreadExecutor();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;

    protected StandInDevice(DeviceConfig config) {
        this.config = config;
    }

    /** 16-bit form of a Bluetooth base UUID. */
    public static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /** The services of its kind; the Device Information service is added when it has one. */
    protected abstract List<BluetoothGattService> services();

    /** Whether it serves the Device Information service (180A). */
    protected boolean hasDeviceInfo() {
        return true;
    }

    /** The 16-bit service UUIDs it advertises. */
    protected abstract int[] advertisedServices();

    /**
     * The device-type byte it advertises: bit 7 set when it only broadcasts, bits 5-6 its family,
     * bits 0-4 its sub-type.
     */
    protected abstract int typeByte();

    /** Manufacturer data: company id 0xFFFF (the one kept for tests), then the device-type byte. */
    byte[] manufacturerData() {
        return new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) typeByte()};
    }

    /** Called, on the link thread, with each value the app writes, after its write is acknowledged. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /** Called, on the link thread, when the app turns notifications or indications on. */
    protected void onSubscribe(UUID characteristic) {
    }

    /** Called, on the link thread, when the app asks for a larger MTU; answers the MTU granted. */
    protected int onMtu(int mtu) {
        return mtu;
    }

    /** Makes it reachable: connections to its MAC reach it from now on. Then it advertises. */
    public void powerOn() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(config.mac);
        shadowOf(device).setName(config.name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        advertise();
    }

    /** Sends one advertisement to every running scan, and to scans started later. */
    public void advertise() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(config.mac);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), config.rssi, System.nanoTime());
        android.bluetooth.le.BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        shadowOf(scanner).addScanResult(result);
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Service UUIDs (AD 0x03), manufacturer data (0xFF) and name (0x09), the types the app reads. */
    byte[] scanRecord() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] services = advertisedServices();
        out.write(1 + services.length * 2);
        out.write(0x03);
        for (int service : services) {
            out.write(service & 0xFF);
            out.write(service >> 8 & 0xFF);
        }
        byte[] manufacturer = manufacturerData();
        out.write(1 + manufacturer.length);
        out.write(0xFF);
        out.write(manufacturer, 0, manufacturer.length);
        byte[] name = config.name.getBytes(StandardCharsets.UTF_8);
        out.write(1 + name.length);
        out.write(0x09);
        out.write(name, 0, name.length);
        return out.toByteArray();
    }

    /** A GATT client connected: it gets the services and, shortly after, the connection. */
    private void onNewGattConnection(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        List<BluetoothGattService> all = new ArrayList<>(services());
        if (hasDeviceInfo()) {
            all.add(deviceInformation());
        }
        for (BluetoothGattService service : all) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getDescriptor(CCCD) != null) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        app = shadow.getGattCallback();
        gatt = newGatt;
        shadow.setGattCallback(new Link());
        link.execute(() -> shadow.notifyConnection(config.mac));
    }

    /** Sends a notification (or indication) of value on characteristic, after what is queued. */
    protected void notify(UUID characteristic, byte[] value) {
        final BluetoothGatt target = gatt;
        link.execute(() -> {
            BluetoothGattCharacteristic c = find(target, characteristic);
            app.onCharacteristicChanged(target, c, value.clone());
        });
    }

    /** Drops the link from the device's side (e.g. it reboots). */
    protected void disconnect() {
        final BluetoothGatt target = gatt;
        link.execute(() -> shadowOf(target).notifyDisconnection(config.mac));
    }

    /** Runs task on the link thread after what is queued. */
    protected void later(Runnable task) {
        link.execute(task);
    }

    private static BluetoothGattCharacteristic find(BluetoothGatt gatt, UUID uuid) {
        for (BluetoothGattService service : gatt.getServices()) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            if (c != null) {
                return c;
            }
        }
        throw new IllegalArgumentException("no characteristic " + uuid);
    }

    /** A service with the given characteristics; each is (16-bit or full UUID, properties). */
    protected static BluetoothGattService service(UUID uuid, Object... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int i = 0; i < characteristics.length; i += 2) {
            int properties = (Integer) characteristics[i + 1];
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) characteristics[i], properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if ((properties & (BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE)) != 0) {
                c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(c);
        }
        return service;
    }

    /** Device Information: system id (the MAC), model, serial, firmware, hardware, software, maker. */
    private BluetoothGattService deviceInformation() {
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        BluetoothGattService service = service(DEVICE_INFO, uuid("2A23"), read, uuid("2A24"), read, uuid("2A25"), read,
                uuid("2A26"), read, uuid("2A27"), read, uuid("2A28"), read, uuid("2A29"), read);
        String[] values = {config.mac.replace(":", ""), config.model, config.sn, config.firmwareVer, config.hardwareVer,
                config.softwareVer, config.manufacturer};
        for (int i = 0; i < values.length; i++) {
            service.getCharacteristics().get(i).setValue(values[i].getBytes(StandardCharsets.UTF_8));
        }
        return service;
    }

    /** Passes each GATT callback to the app on the link thread, letting the device act on it. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            link.execute(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            link.execute(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            link.execute(() -> app.onCharacteristicRead(g, c, value, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            link.execute(() -> {
                app.onCharacteristicWrite(g, c, status);
                onWrite(c.getUuid(), value);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean on = !java.util.Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            link.execute(() -> {
                app.onDescriptorWrite(g, d, status);
                if (on) {
                    onSubscribe(d.getCharacteristic().getUuid());
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            link.execute(() -> app.onMtuChanged(g, onMtu(mtu), status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            link.execute(() -> app.onReadRemoteRssi(g, config.rssi, status));
        }
    }
}
