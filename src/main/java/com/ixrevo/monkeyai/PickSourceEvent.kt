/*
 * Sends one source string to JS as a topPickSource event, under the "source" key.
 */
package com.ixrevo.monkeyai

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class PickSourceEvent(surfaceId: Int, viewTag: Int, val source: String) :
  Event<PickSourceEvent>(surfaceId, viewTag) {
  override fun getEventName() = "topPickSource"
  /**
   * Each pick is delivered on its own and never merged with a queued one.
   */
  override fun canCoalesce() = false
  override fun getEventData(): WritableMap = Arguments.createMap().apply { putString("source", source) }
}
