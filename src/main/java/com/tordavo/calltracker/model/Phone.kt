package com.tordavo.calltracker.model

/** Phone-number helpers. */
object Phone {

    /**
     * Digits-only form for WhatsApp. If the number was saved without a country code,
     * prepend [defaultCountry] (India by default).
     */
    fun forWhatsApp(raw: String, defaultCountry: String = "91"): String {
        val digits = raw.filter { it.isDigit() }
        if (raw.trim().startsWith("+")) return digits // already carries a country code
        return when {
            digits.length == 10 -> defaultCountry + digits
            // A leading trunk 0 is replaced by the country code: 09876543210 becomes 919876543210.
            digits.length == 11 && digits.startsWith("0") -> defaultCountry + digits.drop(1)
            digits.length == 12 && digits.startsWith(defaultCountry) -> digits
            // An international 00 prefix is dropped and the remaining digits are kept as they are.
            digits.startsWith("00") -> digits.drop(2)
            else -> digits
        }
    }

    /** Strip everything but digits and keep only the last 10. */
    fun normalize(raw: String?): String {
        // Null yields an empty string.
        if (raw == null) return ""
        val d = raw.filter { it.isDigit() }
        // Keeping the last 10 digits lets +91 98765 43210 and 098765 43210 match.
        return if (d.length > 10) d.takeLast(10) else d
    }

    /**
     * Pretty display: a 10-digit number as "XXXXX XXXXX", a 12-digit number starting with 91
     * as "+91 XXXXX XXXXX", a blank one as "Private number"; otherwise as recorded.
     */
    fun pretty(raw: String): String {
        val d = raw.filter { it.isDigit() }
        return when {
            d.length == 10 -> "${d.substring(0, 5)} ${d.substring(5)}"
            d.length == 12 && d.startsWith("91") -> "+91 ${d.substring(2, 7)} ${d.substring(7)}"
            raw.isBlank() -> "Private number"
            else -> raw
        }
    }
}
