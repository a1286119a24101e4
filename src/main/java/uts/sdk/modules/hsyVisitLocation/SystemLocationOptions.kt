/*
 * Success and fail callbacks that CurrentSystemLocationManager invokes at most once per start.
 */
package uts.sdk.modules.hsyVisitLocation

import io.dcloud.uts.UTSObject

open class SystemLocationOptions(
	open var success: (location: SystemLocation) -> Unit,
	open var fail: (message: String) -> Unit
) : UTSObject()
