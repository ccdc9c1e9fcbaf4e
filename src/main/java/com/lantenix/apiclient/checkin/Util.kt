package com.lantenix.apiclient.checkin

import java.math.BigDecimal
import java.math.RoundingMode

// Goes through the decimal string form so rounding uses the printed value, not the binary one
fun Double.roundToDecimalPlaces(decimals: Int): Double {
    // NaN or infinite values make BigDecimal throw NumberFormatException; 2.675 rounds to 2.68
    // here.
    val bigDecimalValue = BigDecimal(this.toString())
    // Negative decimals round left of the point, so -1 turns 125.0 into 130.0.
    val roundedValue = bigDecimalValue.setScale(decimals, RoundingMode.HALF_UP)
    return roundedValue.toDouble()
}
