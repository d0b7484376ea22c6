/*
 * Holds one wheel segment's label, integer multiplier and colour string.
 */
package com.dramerel.app.screen

data class WheelSegment(
    val label: String,
    val multiplier: Int,
    val color: String
)
