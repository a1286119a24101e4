// Stand-in for the host app's UTS runtime (io.dcloud.uts), which no registry serves.
package io.dcloud.uts

/** A JavaScript array: a list indexed and measured by Number. */
class UTSArray<E> : ArrayList<E>() {
	val length: Number
		get() = size

	operator fun get(index: Number): E = get(index.toInt())

	fun push(vararg items: E): Number {
		addAll(items)
		return size
	}

	/** The elements from start to the end; a negative start counts from the end. */
	fun slice(start: Number): UTSArray<E> {
		val from = start.toInt().let { if (it < 0) maxOf(size + it, 0) else minOf(it, size) }
		val result = UTSArray<E>()
		result.addAll(subList(from, size))
		return result
	}
}

fun <E> _uA(vararg items: E): UTSArray<E> {
	val array = UTSArray<E>()
	array.addAll(items)
	return array
}

/** JavaScript's split by a separator string. */
fun String.split(separator: String): UTSArray<String> {
	val array = UTSArray<String>()
	array.addAll((this as CharSequence).split(separator))
	return array
}

/** JavaScript's replace with a string pattern: only the first match is replaced. */
fun String.replace(searchValue: String, replaceValue: String): String {
	val at = indexOf(searchValue)
	return if (at < 0) this else this.substring(0, at) + replaceValue + this.substring(at + searchValue.length)
}

/** JavaScript's substring: both ends are clamped to the string and swapped when start > end. */
fun String.substring(start: Number, end: Number): String {
	val from = start.toInt().coerceIn(0, length)
	val to = end.toInt().coerceIn(0, length)
	return subSequence(minOf(from, to), maxOf(from, to)).toString()
}
