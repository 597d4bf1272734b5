/*
 * Styling for a light popup ad; because every field has a default, callers set only what they want
 * through named arguments or copy.
 */
package droom.daro.core.model

import android.graphics.Color

/**
 * Color.parseColor reads #RRGGBB or #AARRGGBB and throws IllegalArgumentException on malformed
 * text, so a bad color string fails at construction.
 */
data class DaroLightPopupAdOptions(
    val backgroundColor: Int = Color.parseColor("#B2121416"),
    val containerColor: Int = Color.parseColor("#121416"),

    val adMarkLabelTextColor: Int = Color.parseColor("#F7FAFF"),
    val adMarkLabelBackgroundColor: Int = Color.parseColor("#3E434F"),

    val titleColor: Int = Color.parseColor("#F7FAFF"),
    val bodyColor: Int = Color.parseColor("#B6BECC"),

    val ctaBackgroundColor: Int = Color.parseColor("#EB2640"),
    val ctaTextColor: Int = Color.parseColor("#FFFFFF"),

    val closeButtonText: String = "Close",
    val closeButtonColor: Int = Color.parseColor("#F7FAFF")
)
