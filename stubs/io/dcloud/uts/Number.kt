// Stand-in for the host app's UTS runtime (io.dcloud.uts), which no registry serves.
package io.dcloud.uts

// JavaScript numbers: whole numbers stay whole, anything else is floating point.
private fun Number.isWhole() = this is Int || this is Long || this is Short || this is Byte

private fun whole(value: Long): Number = if (value in Int.MIN_VALUE..Int.MAX_VALUE) value.toInt() else value

operator fun Number.plus(other: Number): Number =
	if (isWhole() && other.isWhole()) whole(toLong() + other.toLong()) else toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number =
	if (isWhole() && other.isWhole()) whole(toLong() - other.toLong()) else toDouble() - other.toDouble()

operator fun Number.times(other: Number): Number =
	if (isWhole() && other.isWhole()) whole(toLong() * other.toLong()) else toDouble() * other.toDouble()

operator fun Number.div(other: Number): Number =
	if (isWhole() && other.isWhole() && other.toLong() != 0L && toLong() % other.toLong() == 0L) whole(toLong() / other.toLong())
	else toDouble() / other.toDouble()

operator fun Number.inc(): Number = this + 1

operator fun Number.compareTo(other: Number): Int =
	if (isWhole() && other.isWhole()) toLong().compareTo(other.toLong()) else toDouble().compareTo(other.toDouble())

/**
 * Unlike JavaScript, this gives true for NaN against NaN and false for -0.0 against 0.0, because
 * Kotlin's Double.compareTo treats NaN as equal to itself and -0.0 as below 0.0.
 */
fun numberEquals(a: Number, b: Number): Boolean = a.compareTo(b) == 0

/** JavaScript's Math for the functions the module calls. */
object Math {
	fun sqrt(x: Number): Number = kotlin.math.sqrt(x.toDouble())

	fun abs(x: Number): Number = if (x.isWhole()) whole(kotlin.math.abs(x.toLong())) else kotlin.math.abs(x.toDouble())

	fun sin(x: Number): Number = kotlin.math.sin(x.toDouble())

	fun cos(x: Number): Number = kotlin.math.cos(x.toDouble())
}
