package com.quaveno.helios_sdk.showcase.views.settings

/** Where in the upgrade flow we currently are. */
enum class UpgradeStage(val label: String) {
    /**
     * Labels are shown to users as-is. FAILED is declared last, after DONE.
     */
    IDLE("Idle"),
    DOWNLOADING("Downloading image…"),
    HASHING("Hashing image…"),
    BEGINNING("Reserving flash slot on reader…"),
    STREAMING("Streaming to reader…"),
    FINISHING("Verifying and rebooting…"),
    DONE("Upgrade complete"),
    FAILED("Upgrade failed"),
}
