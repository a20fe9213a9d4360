/*
 * Location provider kinds, each with a bit value so kinds combine as int masks; for example,
 * GPS.or(MIST) gives 0b11 = 3 and GPS.and(MIST) gives 0.
 */
package com.prisaza.dm.android.location;

public enum ProviderType {
    GPS(0b1), MIST( 0b10), COMTECH(0b100), CISCO(0b1000), HDM_MQTT(0b10000), OTHER(0x10000), NONE(0);

    private int value;

    ProviderType(int value) {
        this.value  = value;
    }

    public int and(ProviderType other) {
        return value & other.toInt();
    }

    public int or(ProviderType other) {
        return value | other.toInt();
    }

    public int toInt() {
        return value;
    }


}
