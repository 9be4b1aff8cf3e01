/*
 * A single ink sample: coordinates, time and pressure, all Double.
 */
package com.bradania.mendeley.ink

data class InkPoint(val x: Double, val y: Double, val t: Double, val pressure: Double)
