package com.quaveno.helios_sdk

/**
 * Data structure for reader analytics information
 */
data class ReaderAnalyticsData(
    val serialNumber: String,
    val modelNumber: String,
    val appName: String,
    val appVersion: String,
    val bundleId: String,
    val deviceModel: String,
    val osVersion: String
)
