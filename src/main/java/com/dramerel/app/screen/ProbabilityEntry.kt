package com.dramerel.app.screen

/** One row of the spin wheel's weighted table: a multiplier and its chance in percent. */
data class ProbabilityEntry(val multiplier: Int, val probability: Double)
