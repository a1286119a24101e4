package uts.sdk.modules.hsyVisitLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

/** 访问轨迹点。 */
open class VisitLocation(
	@JsonNotNull
	open var sessionId: Number,
	@JsonNotNull
	open var visitId: Number,
	@JsonNotNull
	open var longitude: Number,
	@JsonNotNull
	open var latitude: Number,
	@JsonNotNull
	open var accuracy: Number,
	@JsonNotNull
	open var speed: Number,
	@JsonNotNull
	open var heading: Number,
	@JsonNotNull
	open var altitude: Number,
	@JsonNotNull
	open var reportSeconds: Number,
	@JsonNotNull
	open var collectedTime: Number,
	@JsonNotNull
	open var coordinateType: String,
	@JsonNotNull
	open var clientPointId: String,
	@JsonNotNull
	open var platform: String,
) : UTSObject()
