/*
 * Holds the same option fields as lateinit properties of a UTSJSONObject, with the callbacks typed
 * as UTSCallback. Reading any property before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package uts.sdk.modules.hsyVisitLocation

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class VisitLocationOptionsJSONObject : UTSJSONObject() {
  open lateinit var sessionId: Number;
  open lateinit var visitId: Number;
  open lateinit var sessionStartTime: Number;
  open lateinit var sessionEndTime: Number;
  open lateinit var reportSeconds: Number;
  open lateinit var startTime: String;
  open lateinit var endTime: String;
  open lateinit var clockOffset: Number;
  open lateinit var tick: UTSCallback;
  open lateinit var success: UTSCallback;
  open lateinit var fail: UTSCallback;
}
