/*
 * Maps the React Native props of the MonkeyHeaderBlur component onto a HeaderBlurView, one setter
 * per prop; the view's own setters then rebuild its mask, rebind its blur source or clamp the
 * radius.
 */
package com.ixrevo.monkeyai

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * 把 [HeaderBlurView] 暴露给 RN 的 ViewManager，组件名 'MonkeyHeaderBlur'。
 *
 * 默认值：fade=true, blurRadius=12, sourceNativeID='header-blur-source'。
 */
class HeaderBlurManager : SimpleViewManager<HeaderBlurView>() {
  override fun getName() = "MonkeyHeaderBlur"

  override fun createViewInstance(context: ThemedReactContext): HeaderBlurView {
    return HeaderBlurView(context)
  }

  @ReactProp(name = "fade", defaultBoolean = true)
  fun setFade(view: HeaderBlurView, fade: Boolean) {
    view.fade = fade
  }

  @ReactProp(name = "blurRadius", defaultFloat = HeaderBlurView.DEFAULT_BLUR_RADIUS)
  fun setBlurRadius(view: HeaderBlurView, radius: Float) {
    view.blurRadiusDp = radius
  }

  @ReactProp(name = "sourceNativeID")
  fun setSourceNativeID(view: HeaderBlurView, id: String?) {
    // Clearing the prop in JavaScript arrives here as null, which restores the default ID instead
    // of leaving the view without one.
    view.sourceNativeID = id ?: "header-blur-source"
  }

  @ReactProp(name = "fadeFromTop", defaultBoolean = false)
  fun setFadeFromTop(view: HeaderBlurView, fadeFromTop: Boolean) {
    view.fadeFromTop = fadeFromTop
  }

  @ReactProp(name = "fadeHeight", defaultFloat = 64f)
  fun setFadeHeight(view: HeaderBlurView, fadeHeight: Float) {
    // Zero or negative heights fall back to 64 dp, so the fade band never collapses.
    view.fadeHeightDp = if (fadeHeight > 0f) fadeHeight else 64f
  }
}
