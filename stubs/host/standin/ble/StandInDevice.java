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
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocolPacketData;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public abstract class StandInDevice {
    public static final UUID CCCD = uuid("2902");
    public static final UUID DEVICE_INFO = uuid("180A");

    /** The devices powered on in this run. */
    private static final List<StandInDevice> POWERED = new ArrayList<>();

    public final DeviceConfig config;
    /** Delivers every GATT callback and notification to the app, one at a time, in order. */
    private final ExecutorService link;
    /** The GATT connection of the moment; null before the first. */
    private volatile Connection connection;
    /** Whether scans started later are given its (first) advertisement already. */
    private boolean advertised;

    protected StandInDevice(DeviceConfig config) {
        this.config = config;
        this.link = Executors.newSingleThreadExecutor(task -> {
            Thread thread = new Thread(task, "standin-" + config.mac);
            thread.setDaemon(true);
            return thread;
        });
    }

    /** The device of config.kind: rope, ropeS2, scaleV3, scale27, ruler or baseStation. */
    public static StandInDevice create(DeviceConfig config) {
        switch (config.kind) {
            case "rope":
                return new QuietDevice(config, 0xFFB0, 0x60, 0x30, RopeOta::new);
            case "ropeS2":
                return new RopeS2Device(config);
            case "scaleV3":
                return new ScaleV3Device(config);
            case "scale27":
                return new QuietDevice(config, 0xFFB0, 0x20, 0x06, NordicDfu::new);
            case "ruler":
                return new QuietDevice(config, 0xFEB0, 0x00, 0x20, null);
            case "baseStation":
                return new BaseStationDevice(config);
            default:
                throw new IllegalArgumentException("no stand-in device of kind " + config.kind);
        }
    }

    /** 16-bit form of a Bluetooth base UUID. */
    public static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }

    /** The services of its kind; the Device Information and OTA services are added to them. */
    protected abstract List<BluetoothGattService> services();

    /** Whether it serves the Device Information service (180A). */
    protected boolean hasDeviceInfo() {
        return true;
    }

    /** Its firmware-update service, served beside the others on the same connection; null for none. */
    protected OtaService ota() {
        return null;
    }

    /** The 16-bit service UUIDs it advertises. */
    protected abstract int[] advertisedServices();

    /**
     * The device-type byte it advertises: bit 7 set when it only broadcasts, bits 5-6 its family,
     * bits 0-4 its sub-type.
     */
    protected abstract int typeByte();

    /** The advertised code of the protocol it speaks (which worker family drives it). */
    protected abstract int protocolCode();

    /** The advertised kind of firmware update: 0 none, 1 Nordic DFU, 2 rope OTA, 3 base-station OTA. */
    protected int otaKind() {
        OtaService ota = ota();
        return ota == null ? 0 : ota.kind();
    }

    /**
     * Manufacturer data: company id 0xFFFF (the one kept for tests), the device-type byte, the
     * protocol code and the OTA kind.
     */
    byte[] manufacturerData() {
        return new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) typeByte(), (byte) protocolCode(), (byte) otaKind()};
    }

    /** Called, on the link thread, with each value the app writes, after its write is acknowledged. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /** Called, on the link thread, when the app turns notifications or indications on. */
    protected void onSubscribe(UUID characteristic) {
    }

    /** Called, on the link thread, when the app asks for a larger MTU; answers the MTU granted. */
    protected int onMtu(int mtu) {
        return Math.min(mtu, 517);
    }

    /** Called, on the link thread, when an app connects, before it learns of it: state starts anew. */
    protected void onConnect() {
    }

    /** Makes it reachable: connections to its MAC reach it from now on. Then it advertises. */
    public void powerOn() {
        synchronized (POWERED) {
            POWERED.add(this);
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(config.mac);
        shadowOf(device).setName(config.name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        advertise();
    }

    /**
     * Sends its advertisement, with its configured RSSI now, to every running scan; the first one
     * is kept for scans started later. Does nothing while Bluetooth is off (there is no scanner).
     */
    public void advertise() {
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(config.mac);
        ScanResult advertisement = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), config.rssi, System.nanoTime());
        if (!advertised) {
            advertised = true;
            shadowOf(scanner).addScanResult(advertisement);
        }
        for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertisement);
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
        OtaService ota = ota();
        if (ota != null) {
            all.add(ota.service());
        }
        for (BluetoothGattService service : all) {
            shadow.addDiscoverableService(service);
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (characteristic.getDescriptor(CCCD) != null) {
                    shadow.allowCharacteristicNotification(characteristic);
                }
            }
        }
        Connection c = new Connection(newGatt, shadow.getGattCallback(), all);
        shadow.setGattCallback(c);
        link.execute(() -> {
            Connection old = connection;
            if (old != null) {
                old.up = false;
            }
            connection = c;
            c.up = true;
            if (ota != null) {
                ota.reset();
            }
            onConnect();
            shadow.notifyConnection(config.mac);
        });
    }

    /**
     * Sends a notification (or indication) of value on characteristic, after what is queued; only
     * while the app is connected and has turned it on, as a device does.
     */
    protected void notify(UUID characteristic, byte[] value) {
        final Connection c = connection;
        final byte[] copy = value.clone();
        link.execute(() -> {
            if (c != null && c.up && c.subscribed.contains(characteristic)) {
                c.app.onCharacteristicChanged(c.gatt, c.find(characteristic), copy);
            }
        });
    }

    /** Drops the link from the device's side (e.g. it reboots). */
    /** The message a written value completes, read with reader (the app's codec); null until then. */
    static Map<String, Object> read(ICBleProtocol reader, byte[] value) {
        ICBleProtocolPacketData packet = reader.addData(value);
        if (packet.status != ICBleProtocolPacketData.ICBlePacketStatus.ICBlePacketStatusPerfect) {
            return null;
        }
        return reader.decodeData(packet.data, 0).get(0);
    }

    /** Sends message as command cmd, encoded with writer, one notification per packet. */
    void send(UUID characteristic, ICBleProtocol writer, Map<String, Object> message, int cmd) {
        for (byte[] packet : writer.encodeData(message, cmd)) {
            notify(characteristic, packet);
        }
    }

    /** Drops every device's link, as the phone does when its Bluetooth goes off. */
    static void disconnectAll() {
        synchronized (POWERED) {
            for (StandInDevice device : POWERED) {
                device.disconnect();
            }
        }
    }

    protected void disconnect() {
        final Connection c = connection;
        link.execute(() -> {
            if (c != null && c.up) {
                shadowOf(c.gatt).notifyDisconnection(config.mac);
            }
        });
    }

    /** Runs task on the link thread after what is queued. */
    protected void later(Runnable task) {
        link.execute(task);
    }

    /** A service with the given characteristics; each is (UUID, Android property bits). */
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
        BluetoothGattService service = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : new String[]{"2A23", "2A24", "2A25", "2A26", "2A27", "2A28", "2A29"}) {
            UUID uuid = uuid(id);
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_READ,
                    BluetoothGattCharacteristic.PERMISSION_READ);
            c.setValue(deviceInfoString(uuid).getBytes(StandardCharsets.UTF_8));
            service.addCharacteristic(c);
        }
        return service;
    }

    private String deviceInfoString(UUID uuid) {
        switch (uuid.toString().substring(4, 8).toUpperCase()) {
            case "2A23":
                // System ID is served as the MAC without its colons, as UTF-8 text, unlike the
                // Device Information standard, which defines it as an eight-byte binary value.
                return config.mac.replace(":", "");
            case "2A24":
                return config.model;
            case "2A25":
                return config.sn;
            case "2A26":
                return config.firmwareVer;
            case "2A27":
                return config.hardwareVer;
            case "2A28":
                return config.softwareVer;
            case "2A29":
                return config.manufacturer;
            default:
                throw new IllegalArgumentException("no Device Information string " + uuid);
        }
    }

    /**
     * One GATT connection: passes each GATT callback to the app on the link thread, letting the
     * device act on it.
     */
    private class Connection extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final List<BluetoothGattService> services;
        /** Characteristics the app turned notifications or indications on for; link thread only. */
        final Set<UUID> subscribed = new HashSet<>();
        /** Whether the link is up; link thread only. */
        boolean up;

        Connection(BluetoothGatt gatt, BluetoothGattCallback app, List<BluetoothGattService> services) {
            this.gatt = gatt;
            this.app = app;
            this.services = services;
        }

        BluetoothGattCharacteristic find(UUID uuid) {
            for (BluetoothGattService service : services) {
                BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
                if (c != null) {
                    return c;
                }
            }
            throw new IllegalArgumentException("no characteristic " + uuid);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            link.execute(() -> {
                if (newState != BluetoothProfile.STATE_CONNECTED) {
                    up = false;
                    subscribed.clear();
                }
                app.onConnectionStateChange(g, status, newState);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            link.execute(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            onCharacteristicRead(g, c, c.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            byte[] copy = value.clone();
            link.execute(() -> app.onCharacteristicRead(g, c, copy, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            link.execute(() -> {
                app.onCharacteristicWrite(g, c, status);
                if (!up) {
                    return;
                }
                OtaService ota = ota();
                if (ota == null || !ota.onWrite(c.getUuid(), value)) {
                    onWrite(c.getUuid(), value);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            boolean on = !Arrays.equals(d.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            UUID characteristic = d.getCharacteristic().getUuid();
            link.execute(() -> {
                app.onDescriptorWrite(g, d, status);
                if (!on) {
                    subscribed.remove(characteristic);
                } else if (up && subscribed.add(characteristic)) {
                    onSubscribe(characteristic);
                }
            });
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            link.execute(() -> app.onMtuChanged(g, onMtu(mtu), status));
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            // Every RSSI read answers the fixed config.rssi and drops the rssi the shadow passes,
            // unlike a real link, whose RSSI is measured and changes from read to read.
            link.execute(() -> app.onReadRemoteRssi(g, config.rssi, status));
        }
    }
}
