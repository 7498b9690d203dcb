// Stand-in for a BLE fitness device: the firmware-update service of a jump rope. Commands come as
// protocol messages on FF02 and answers go out on FF03; the image comes on FF04 in groups of
// blocks, each block numbered by part, group and block. It counts the blocks of each group and
// checks the part it received against the announced part size.
package standin.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import cn.galvilio.icbleprotocol.ICBleProtocol;
import cn.galvilio.icbleprotocol.ICBleProtocol.ICBleProtocolVer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

final class RopeOta implements OtaService {
    static final UUID SERVICE = UUID.fromString("5833ff01-9b8b-5191-6142-22a4536ef123");
    static final UUID COMMAND = UUID.fromString("5833ff02-9b8b-5191-6142-22a4536ef123");
    static final UUID ANSWER = UUID.fromString("5833ff03-9b8b-5191-6142-22a4536ef123");
    static final UUID BLOCKS = UUID.fromString("5833ff04-9b8b-5191-6142-22a4536ef123");

    /** Commands (resp_type of a write) and answers. */
    private static final int PART_COUNT = 1, PART_INFO = 2, ENTER = 5, REBOOT = 6;
    private static final int READY = 0x81, ALL_DONE = 0x83, SEND_GROUP = 0x84, NEXT_PART = 0x85, NEXT_GROUP = 0x87;
    private static final int LAST_BLOCK = 0x80;

    private final StandInDevice device;
    private ICBleProtocol reader;
    private final ICBleProtocol writer = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerJumpRopeOTA);
    private int partCount;
    private int part;
    private int partSize;
    private int groupCount;
    private int group;
    private int block;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    RopeOta(StandInDevice device) {
        this.device = device;
        reset();
    }

    @Override
    public int kind() {
        return 2;
    }

    @Override
    public BluetoothGattService service() {
        return StandInDevice.service(SERVICE,
                COMMAND, BluetoothGattCharacteristic.PROPERTY_WRITE,
                ANSWER, BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BLOCKS, BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    }

    @Override
    public void reset() {
        reader = ICBleProtocol.create(ICBleProtocolVer.ICBleProtocolVerJumpRopeOTA);
        partCount = 1;
        part = -1;
        received.reset();
    }

    @Override
    public boolean onWrite(UUID characteristic, byte[] value) {
        if (COMMAND.equals(characteristic)) {
            command(value);
        } else if (BLOCKS.equals(characteristic)) {
            block(value);
        } else {
            return false;
        }
        return true;
    }

    private void command(byte[] value) {
        Map<String, Object> message = StandInDevice.read(reader, value);
        if (message == null) {
            return;
        }
        switch ((Integer) message.get("resp_type")) {
            case ENTER:
                answer(READY);
                break;
            case PART_COUNT:
                partCount = (Integer) message.get("part_count");
                answer(READY);
                break;
            case PART_INFO:
                part = (Integer) message.get("part_index");
                partSize = (Integer) message.get("part_size");
                groupCount = (Integer) message.get("group_count");
                group = 0;
                block = 0;
                received.reset();
                answer(SEND_GROUP);
                break;
            case REBOOT:
                // It would reboot into the new image; it keeps the link until the app drops it.
                break;
            default:
                break;
        }
    }

    /** byte0 part, byte1-2 group (LE), byte3 block in the group (| 0x80 on its last), then data. */
    private void block(byte[] v) {
        int blockPart = v[0] & 0xFF;
        int blockGroup = (v[1] & 0xFF) | (v[2] & 0xFF) << 8;
        int blockIndex = v[3] & 0x7F;
        if (blockPart != part || blockGroup != group || blockIndex != block || group >= groupCount) {
            failed();
            return;
        }
        received.write(v, 4, v.length - 4);
        block++;
        if ((v[3] & LAST_BLOCK) == 0) {
            return;
        }
        group++;
        block = 0;
        if (group < groupCount) {
            answer(NEXT_GROUP);
        } else if (received.size() != partSize) {
            failed();
        } else {
            answer(part + 1 < partCount ? NEXT_PART : ALL_DONE);
        }
    }

    /** The update went wrong: it drops the link (the app then starts over). */
    private void failed() {
        part = -1;
        received.reset();
        device.disconnect();
    }

    private void answer(int answer) {
        device.send(ANSWER, writer, new HashMap<>(), answer);
    }
}
