/*
 * Decodes a Bluetooth LE advertising payload into 16-bit service UUIDs, manufacturer-specific data
 * blocks and the local name. parse always initialises the lists, copies non-empty input and runs
 * onParse over the copy. A null or empty record therefore gives empty lists and null fields.
 */
package cn.galvilio.icdevicemanager.common;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ICScanRecord {

    private byte[] scanRecord;
    public List<String> services;
    /**
     * Holds only the last manufacturer block, while manfactureDatas holds every block in order.
     */
    public byte[] manfactureData;
    public List<byte[]> manfactureDatas;
    public String localName;

    public static ICScanRecord parse(byte[] scanRecord) {
        ICScanRecord record = new ICScanRecord();
        record.services = new ArrayList<String>();
        record.manfactureDatas = new ArrayList<>();
        if (scanRecord != null && scanRecord.length > 0) {
            record.scanRecord = Arrays.copyOf(scanRecord, scanRecord.length);
            record.onParse();

        }

        return record;
    }

    /**
     * Each structure starts with a length byte that covers the type byte and the data. The loop
     * has no other exit than a zero length byte.
     */
    private void onParse() {
        ICStreamBuffer buffer = ICStreamBuffer.createWithData(scanRecord);
        while (true) {
            int len = buffer.ReadByte();
            if (len == 0) {
                break;
            } else {
                int type = buffer.ReadByte();
                if (type == 0x03 || type == 0x02) {
                    len--;
                    int count = len/2;
                    for (int i = 0; i < count; i++) {
                        // Each 16-bit value is placed into the Bluetooth base UUID, so 0x180F
                        // gives "0000180F-0000-1000-8000-00805F9B34FB".
                        String uuid = String.format("%08X-0000-1000-8000-00805F9B34FB", buffer.ReadShort());
                        services.add(uuid);
                    }
                }else if (type == 0xfe) {
                    len--;
                    buffer.Skip(len);
                }else if (type == 0xff) {
                    len--;
                    if (len > 0) {
                        manfactureData = new byte[len];
                        buffer.Read(manfactureData, manfactureData.length);
                        manfactureDatas.add(manfactureData);
                    }
                }else if (type == 0x09) {
                    len--;
                    if (len > 0) {
                        byte[] nameBytes = new byte[len];
                        buffer.Read(nameBytes, len);
                        try {
                            localName = new String(nameBytes, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
                else if (type == 0x01) {
                    // Flags are read as a single byte regardless of len, which assumes a length of
                    // 2.
                    buffer.ReadByte();
                } else {
                    // Any other type (tx power, service data, ...) is skipped whole.
                    len--;
                    buffer.Skip(len);
                }
            }
        }
    }
}
