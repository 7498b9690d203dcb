// Stand-in for a BLE fitness device: the Nordic legacy DFU service of a scale. It takes the start
// request and size, the init record (image size and CRC-32), then the image, counts the bytes it
// receives and validates them against the init record.
package standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.zip.CRC32;

final class NordicDfu implements OtaService {
    static final UUID SERVICE = UUID.fromString("00001530-1212-efde-1523-785feabcd123");
    static final UUID CONTROL = UUID.fromString("00001531-1212-efde-1523-785feabcd123");
    static final UUID PACKET = UUID.fromString("00001532-1212-efde-1523-785feabcd123");
    static final UUID VERSION = UUID.fromString("00001534-1212-efde-1523-785feabcd123");

    /** Control opcodes, and the response / receipt notifications. */
    private static final int START = 0x01, INIT = 0x02, RECEIVE = 0x03, VALIDATE = 0x04, ACTIVATE = 0x05, PRN_REQUEST = 0x08;
    private static final int RESPONSE = 0x10, RECEIPT = 0x11;
    /** Response statuses of the legacy DFU. */
    private static final int SUCCESS = 1, INVALID_STATE = 2, SIZE_EXCEEDED = 4, CRC_ERROR = 5, FAILED = 6;
    /** What the next packet-characteristic write carries. */
    private enum Packet { NONE, SIZE, INIT, IMAGE }

    private final StandInDevice device;
    private Packet expecting;
    private int size;
    private long initSize;
    private long initCrc;
    private boolean haveInit;
    private int prn;
    private int packets;
    private final ByteArrayOutputStream image = new ByteArrayOutputStream();

    NordicDfu(StandInDevice device) {
        this.device = device;
        reset();
    }

    @Override
    public int kind() {
        return 1;
    }

    @Override
    public BluetoothGattService service() {
        BluetoothGattService service = StandInDevice.service(SERVICE,
                CONTROL, BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                PACKET, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                VERSION, BluetoothGattCharacteristic.PROPERTY_READ);
        // DFU version 0.8: the application is running and takes the update itself.
        service.getCharacteristic(VERSION).setValue(new byte[]{0x00, 0x08});
        return service;
    }

    @Override
    public void reset() {
        expecting = Packet.NONE;
        size = 0;
        haveInit = false;
        prn = 0;
        packets = 0;
        image.reset();
    }

    @Override
    public boolean onWrite(UUID characteristic, byte[] value) {
        if (CONTROL.equals(characteristic)) {
            control(value);
        } else if (PACKET.equals(characteristic)) {
            packet(value);
        } else {
            return false;
        }
        return true;
    }

    private void control(byte[] v) {
        switch (v[0] & 0xFF) {
            // The image-type byte that follows the opcode in a legacy DFU start request is not
            // read.
            case START:
                reset();
                expecting = Packet.SIZE;
                break;
            case INIT:
                if (v.length > 1 && v[1] == 0) {
                    expecting = Packet.INIT;
                } else {
                    respond(INIT, haveInit ? SUCCESS : INVALID_STATE);
                }
                break;
            case PRN_REQUEST:
                prn = (v[1] & 0xFF) | (v[2] & 0xFF) << 8;
                break;
            case RECEIVE:
                expecting = Packet.IMAGE;
                packets = 0;
                image.reset();
                break;
            case VALIDATE:
                if (image.size() != initSize) {
                    respond(VALIDATE, FAILED);
                } else {
                    CRC32 crc = new CRC32();
                    crc.update(image.toByteArray());
                    respond(VALIDATE, crc.getValue() == initCrc ? SUCCESS : CRC_ERROR);
                }
                break;
            case ACTIVATE:
                // It would reboot into the new image; it keeps the link until the app drops it.
                expecting = Packet.NONE;
                break;
            // A legacy DFU bootloader answers 0x07 with the received byte count and an unknown
            // opcode with status 3; here neither gets any response.
            default:
                break;
        }
    }

    private void packet(byte[] v) {
        switch (expecting) {
            case SIZE:
                size = (int) le32(v, 0);
                expecting = Packet.NONE;
                respond(START, SUCCESS);
                break;
            case INIT:
                // 'I', image type, image size, CRC-32 of the image.
                initSize = le32(v, 2);
                initCrc = le32(v, 6);
                haveInit = true;
                expecting = Packet.NONE;
                break;
            case IMAGE:
                image.write(v, 0, v.length);
                packets++;
                if (image.size() >= size) {
                    expecting = Packet.NONE;
                    respond(RECEIVE, image.size() == size ? SUCCESS : SIZE_EXCEEDED);
                } else if (prn > 0 && packets % prn == 0) {
                    int n = image.size();
                    device.notify(CONTROL, new byte[]{RECEIPT, (byte) n, (byte) (n >> 8), (byte) (n >> 16), (byte) (n >> 24)});
                }
                break;
            default:
                break;
        }
    }

    private void respond(int request, int status) {
        device.notify(CONTROL, new byte[]{RESPONSE, (byte) request, (byte) status});
    }

    static long le32(byte[] b, int at) {
        return (b[at] & 0xFFL) | (b[at + 1] & 0xFFL) << 8 | (b[at + 2] & 0xFFL) << 16 | (b[at + 3] & 0xFFL) << 24;
    }
}
