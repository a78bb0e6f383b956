/*
 * Carries one chosen title-menu action and its key from a native view to JavaScript as
 * topTitleAction, with both strings placed in the event's payload map.
 */
package com.ixrevo.monkeyai

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.events.Event

internal class TitleActionEvent(surfaceId: Int, viewTag: Int, val action: String, val key: String) :
  Event<TitleActionEvent>(surfaceId, viewTag) {
  override fun getEventName() = "topTitleAction"
  // Never coalesced, so every chosen action reaches JS.
  override fun canCoalesce() = false
  override fun getEventData(): WritableMap =
    Arguments.createMap().apply {
      putString("action", action)
      putString("key", key)
    }
}
