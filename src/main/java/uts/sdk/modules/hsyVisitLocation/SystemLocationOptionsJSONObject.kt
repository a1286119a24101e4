/*
 * JSON-object form of the location options, with lateinit success and fail callbacks.
 */
package uts.sdk.modules.hsyVisitLocation

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class SystemLocationOptionsJSONObject : UTSJSONObject() {
	open lateinit var success: UTSCallback

	open lateinit var fail: UTSCallback

}
