/*
 * Values describing a visit session: session and visit ids, session start and end times,
 * reportSeconds, startTime and endTime strings, and clockOffset.
 */
package uts.sdk.modules.hsyVisitLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class VisitLocationConfig(
	@JsonNotNull
	open var sessionId: Number,
	@JsonNotNull
	open var visitId: Number,
	@JsonNotNull
	open var sessionStartTime: Number,
	@JsonNotNull
	open var sessionEndTime: Number,
	@JsonNotNull
	open var reportSeconds: Number,
	@JsonNotNull
	open var startTime: String,
	@JsonNotNull
	open var endTime: String,
	@JsonNotNull
	open var clockOffset: Number,
) : UTSObject()
