/*
 * Status record, as a UTSObject, holding running and authorization flags plus optional pending
 * count, last collection time and last error.
 */
package uts.sdk.modules.hsyVisitLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class VisitLocationStatus(
	@JsonNotNull
	open var running: Boolean = false,

	@JsonNotNull
	open var backgroundAuthorized: Boolean = false,

	open var authorizationStatus: String? = null,

	open var pendingCount: Number? = null,

	open var lastCollectedTime: Number? = null,

	open var lastError: String? = null
) : UTSObject()
