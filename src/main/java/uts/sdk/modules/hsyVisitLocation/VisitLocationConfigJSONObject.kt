/*
 * JSON-object counterpart of VisitLocationConfig whose fields are lateinit, so reading one before
 * it is assigned throws.
 */
package uts.sdk.modules.hsyVisitLocation

import io.dcloud.uts.UTSJSONObject

open class VisitLocationConfigJSONObject : UTSJSONObject() {
	open lateinit var sessionId: Number

	open lateinit var visitId: Number

	open lateinit var sessionStartTime: Number

	open lateinit var sessionEndTime: Number

	open lateinit var reportSeconds: Number

	open lateinit var startTime: String

	open lateinit var endTime: String

	open lateinit var clockOffset: Number

}
