// Stand-in for a BLE fitness device: the firmware-update service of a base station. Each write on
// FF01 is op | address (4, LE) | length (2, LE) | 0 0 | data; each answer on FF02 is status | op.
// It tells its flash base address, erases pages, stores what is written, and on the final request
// checks the size and CRC-32 of what it received.
package standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;
import java.util.zip.CRC32;

final class StationOta implements OtaService {
    static final UUID SERVICE = UUID.fromString("02f00000-0000-0000-0000-00000000fe00");
    static final UUID WRITE = UUID.fromString("02f00000-0000-0000-0000-00000000ff01");
    static final UUID NOTIFY = UUID.fromString("02f00000-0000-0000-0000-00000000ff02");

    private static final int BASE_ADDRESS = 1, ERASE = 3, DATA = 5, REBOOT = 9;
    private static final int OK = 0, FAIL = 1;
    private static final int HEADER = 9, PAGE = 4096;
    /** Where its update area starts in flash. */
    private static final int BASE = 0x00020000;

    private final StandInDevice device;
    /** The update area from BASE; grows as it is written. */
    private byte[] flash;
    /** End of the highest write, from BASE. */
    private int written;

    StationOta(StandInDevice device) {
        this.device = device;
        reset();
    }

    @Override
    public int kind() {
        return 3;
    }

    @Override
    public BluetoothGattService service() {
        return StandInDevice.service(SERVICE,
                WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    @Override
    public void reset() {
        flash = new byte[0];
        written = 0;
    }

    @Override
    public boolean onWrite(UUID characteristic, byte[] v) {
        if (!WRITE.equals(characteristic)) {
            return false;
        }
        if (v.length < HEADER) {
            return true;
        }
        int op = v[0] & 0xFF;
        long address = NordicDfu.le32(v, 1);
        int length = (v[5] & 0xFF) | (v[6] & 0xFF) << 8;
        switch (op) {
            case BASE_ADDRESS:
                // The address goes big-endian in bytes 4-7.
                device.notify(NOTIFY, new byte[]{OK, BASE_ADDRESS, 0, 0, (byte) (BASE >> 24), (byte) (BASE >> 16), (byte) (BASE >> 8), (byte) BASE});
                break;
            case ERASE:
                if (address < BASE) {
                    answer(FAIL, ERASE);
                } else {
                    int at = (int) (address - BASE);
                    Arrays.fill(area(at + PAGE), at, at + PAGE, (byte) 0xFF);
                    answer(OK, ERASE);
                }
                break;
            case DATA:
                if (address < BASE || v.length < HEADER + length) {
                    answer(FAIL, DATA);
                } else {
                    int at = (int) (address - BASE);
                    System.arraycopy(v, HEADER, area(at + length), at, length);
                    written = Math.max(written, at + length);
                    answer(OK, DATA);
                }
                break;
            case REBOOT: {
                // size (4, LE) and CRC-32 (4, LE) of the image.
                long size = NordicDfu.le32(v, HEADER);
                long crc = NordicDfu.le32(v, HEADER + 4);
                boolean good = size == written && !device.config.refusesImage;
                if (good) {
                    CRC32 check = new CRC32();
                    check.update(flash, 0, written);
                    good = check.getValue() == crc;
                }
                answer(good ? OK : FAIL, REBOOT);
                break;
            }
            default:
                break;
        }
        return true;
    }

    /** The flash, grown (erased) to at least end bytes. */
    private byte[] area(int end) {
        if (flash.length < end) {
            int old = flash.length;
            flash = Arrays.copyOf(flash, end);
            Arrays.fill(flash, old, end, (byte) 0xFF);
        }
        return flash;
    }

    private void answer(int status, int op) {
        device.notify(NOTIFY, new byte[]{(byte) status, (byte) op});
    }
}
