/*
 * Groups the session ids, the session time bounds, the report interval, the daily window strings
 * and the clock offset with the tick, success and fail callbacks into one UTSObject.
 */
package uts.sdk.modules.hsyVisitLocation

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class VisitLocationOptions(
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
  open var tick: () -> Unit,
  open var success: (VisitLocation) -> Unit,
  open var fail: (String) -> Unit
) : UTSObject()
