/*
 * Base type of everything the Bluetooth layer reports upward, and home of the characteristic
 * property flags. The flags combine by OR: a characteristic that allows both kinds of write has
 * property 3, and 3 & 1 gives 1.
 */
package cn.galvilio.icdevicemanager.notify.ble.model.upload;

public class ICBleUBaseModel {
    /**
     * Bits of ICBleCharacteristicModel.property. Workers test (property & WriteWithoutResponse)
     * == 1, so that flag must stay bit 0.
     */
    public enum ICBleCharacteristicProperty {
        ICBleCharacteristicPropertyWriteWithoutResponse(1),
        ICBleCharacteristicPropertyWrite(2);

        private final int value;

        ICBleCharacteristicProperty(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
