/*
 * Result handed to the success callback: converted position, accuracy, fix time in epoch
 * milliseconds, coordinate label and platform name.
 */
package uts.sdk.modules.hsyVisitLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class SystemLocation(
	@JsonNotNull
	open var longitude: Number,
	@JsonNotNull
	open var latitude: Number,
	@JsonNotNull
	open var accuracy: Number,
	@JsonNotNull
	open var collectedTime: Number,
	@JsonNotNull
	open var coordinateType: String,
	@JsonNotNull
	open var platform: String,
) : UTSObject()
