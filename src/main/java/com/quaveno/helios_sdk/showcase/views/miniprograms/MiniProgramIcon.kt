package com.quaveno.helios_sdk.showcase.views.miniprograms

/**
 * The glyph shown for a mini-program entry.
 */
enum class MiniProgramIcon {
    /**
     * Used by the built-in demo.
     */
    Slider,
    /**
     * Used for favorites and link-opened entries.
     */
    AppDashed,
    ;

}
