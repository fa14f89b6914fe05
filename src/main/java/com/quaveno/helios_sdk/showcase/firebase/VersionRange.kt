/*
 * Checks a version string against a range: "*" matches everything, a ".*" suffix matches by
 * leading parts, and otherwise every space- or comma-separated comparison constraint must hold.
 * Versions become lists of integers compared part by part.
 */
package com.quaveno.helios_sdk.showcase.firebase

/** Minimal version-range matcher. */
object VersionRange {
    private val CONSTRAINT = Regex("""(>=|<=|>|<|=)?([0-9]+(?:\.[0-9]+)*)""")

    fun matches(version: String, range: String): Boolean {
        val normalized = range.trim()
        if (normalized == "*") return true

        // A version with no digits fails every range except "*", which was checked first.
        val current = Version.parse(version) ?: return false
        if (normalized.endsWith(".*")) {
            val prefix = Version.parse(normalized.removeSuffix(".*")) ?: return false
            // A prefix check means "1.2.*" matches "1.2" and "1.2.7" but not "1.20".
            return current.parts.take(prefix.parts.size) == prefix.parts
        }

        val constraints = normalized.split(Regex("[ ,]+")).filter { it.isNotBlank() }
        if (constraints.isEmpty()) return false

        return constraints.all { item ->
            val match = CONSTRAINT.matchEntire(item) ?: return false
            val operator = match.groupValues[1]
            val target = Version.parse(match.groupValues[2]) ?: return false
            // With "1.10" and ">=1.2 <2", 10 beats 2 on the second part, and 1 is below 2, so both
            // hold.
            val delta = current.compareTo(target)
            when (operator) {
                "", "=" -> delta == 0
                ">" -> delta > 0
                ">=" -> delta >= 0
                "<" -> delta < 0
                "<=" -> delta <= 0
                else -> false
            }
        }
    }

    private data class Version(val parts: List<Int>) : Comparable<Version> {
        override fun compareTo(other: Version): Int {
            val count = maxOf(parts.size, other.parts.size)
            for (index in 0 until count) {
                // Missing parts count as zero, so "1.2" equals "1.2.0".
                val lhs = parts.getOrElse(index) { 0 }
                val rhs = other.parts.getOrElse(index) { 0 }
                if (lhs != rhs) return lhs.compareTo(rhs)
            }
            return 0
        }

        companion object {
            fun parse(raw: String): Version? {
                // Only the first numeric run is kept, so "v1.2-beta" parses as [1, 2].
                val numericPrefix = Regex("""[0-9]+(?:\.[0-9]+)*""").find(raw)?.value
                    ?: return null
                return Version(numericPrefix.split('.').mapNotNull { it.toIntOrNull() }).takeIf {
                    it.parts.isNotEmpty()
                }
            }
        }
    }
}
