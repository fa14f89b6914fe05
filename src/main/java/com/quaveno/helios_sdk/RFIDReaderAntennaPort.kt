package com.quaveno.helios_sdk

/**
 * Describes the configuration values coming from a certain antenna port of the original RFID reader.
 *
 * @property number Antenna port number
 * @property readPower Read power
 * @property writePower Write power
 */
class RFIDReaderAntennaPort internal constructor(val number : UByte, val readPower : UShort, val writePower : UShort) {
    /**
     * %02X pads to at least two hex digits; larger powers print wider, e.g. 300 prints as 12C.
     */
    override fun toString(): String {
        return (
            String.format("<RFIDReaderAntennaPort> number: %02X", number.toInt()) +
            String.format(", readPower: %02X", readPower.toInt()) +
            String.format(", writePower: %02X", writePower.toInt())
        )
    }
}
