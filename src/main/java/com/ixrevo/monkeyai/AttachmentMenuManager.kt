/*
 * Maps the React component "MonkeyAttachmentMenu" onto AttachmentMenuButton. Label props that
 * arrive as null become empty, while null color props keep the button's current value. It also
 * exports the native "topPickSource" event so that React receives it through the onPickSource
 * prop.
 */
package com.ixrevo.monkeyai

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class AttachmentMenuManager : SimpleViewManager<AttachmentMenuButton>() {
  override fun getName() = "MonkeyAttachmentMenu"
  override fun createViewInstance(context: ThemedReactContext) = AttachmentMenuButton(context)
  @ReactProp(name = "fileLabel")
  fun fileLabel(view: AttachmentMenuButton, value: String?) {
    view.fileLabel = value.orEmpty()
  }
  @ReactProp(name = "imageLabel")
  fun imageLabel(view: AttachmentMenuButton, value: String?) {
    view.imageLabel = value.orEmpty()
  }
  @ReactProp(name = "surfaceColor")
  fun surfaceColor(view: AttachmentMenuButton, value: String?) {
    // A null value keeps the current color rather than clearing it.
    view.surfaceColor = value ?: view.surfaceColor
  }
  @ReactProp(name = "textColor")
  fun textColor(view: AttachmentMenuButton, value: String?) {
    view.textColor = value ?: view.textColor
  }
  @ReactProp(name = "accentColor")
  fun accentColor(view: AttachmentMenuButton, value: String?) {
    view.accentColor = value ?: view.accentColor
  }
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    mutableMapOf("topPickSource" to mapOf("registrationName" to "onPickSource"))
}
