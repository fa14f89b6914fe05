package com.quaveno.helios_sdk

/**
 * rawValue works as a bit set: 1 = LED, 2 = Beep, 4 = Vibration, so 5 = LED(1) + Vibration(4).
 */
enum class RFIDReaderNotificationType(val rawValue: UByte) {
    /**
     * No Alert.
     */
    NONE(0u),

    /**
     * Only LED.
     */
    LED(1u),

    /**
     * Only Beep.
     */
    BEEP(2u),

    /**
     * LED with Beep.
     */
    LED_AND_BEEP(3u),

    /**
     *  Only Vibration
     */
    VIBRATE(4u),

    /**
     * LED With Vibration.
     */
    LED_AND_VIBRATE(5u),

    /**
     * Beep with Vibration.
     */
    BEEP_AND_VIBRATE(6u),

    /**
     * LED with Beep and Vibration.
     */
    LED_BEEP_AND_VIBRATE(7u);

    companion object {
        @JvmStatic
        fun fromRaw(value: UByte): RFIDReaderNotificationType? {
            // Only 0 to 7 match an entry; any other byte gives null.
            return entries.firstOrNull { it.rawValue == value }
        }
    }
}
