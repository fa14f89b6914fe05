/*
 * Four target choices with no raw codes, unlike the sibling enums.
 */
package com.quaveno.helios_sdk

enum class RFIDReaderTarget {
    A,
    B,
    AB,
    BA
}
