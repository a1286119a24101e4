// Stand-in for the host app's UTS runtime (io.dcloud.uts), which no registry serves.
package io.dcloud.uts

/** Base of the module's typed option and result classes. */
open class UTSObject

/** Base of the option classes that the host's JavaScript builds as plain objects. */
open class UTSJSONObject : UTSObject()

/** Marks a field that the host's JSON must carry. */
@Target(AnnotationTarget.FIELD)
annotation class JsonNotNull

/** A JavaScript function handed to the module; called with the arguments given. */
fun interface UTSCallback {
	operator fun invoke(vararg args: Any?): Any?
}
