/*
 * Maps reader regions to their one-byte codes, with fromRaw converting a received byte back to a
 * region.
 */
package com.quaveno.helios_sdk

enum class RFIDReaderRegion(val rawValue: UByte) {
    FCC(0x01u),
    CH(0x06u),
    CE_LOW(0x08u),
    KR(0x09u),
    JP(0x0Bu),
    CE_HIGH(0x0Cu),
    HK(0x0Du),
    TW(0x0Eu),
    MY(0x0Fu),
    S_AF(0x10u),
    BR(0x11u),
    TH(0x12u),
    SG(0x13u),
    AU(0x14u),
    IN(0x04u),
    UY(0x16u),
    VD(0x17u),
    IL(0x18u),
    PH(0x19u),
    ID(0x1Au),
    NZ(0x1Bu),
    PE(0x1Cu),
    RU(0x1Du),
    FULL(0xFFu);

    companion object {
        @JvmStatic
        fun fromRaw(value: UByte): RFIDReaderRegion? = values().firstOrNull { it.rawValue == value }
    }
}
