package com.ixrevo.monkeyai

import android.graphics.Color

import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.annotations.ReactProp

class NativePageManager : SimpleViewManager<NativePageHost>() {
  override fun getName() = "MonkeyPageHost"

  // The request is a JSON page descriptor; the host reconciles its page stack from it.
  @ReactProp(name = "request")
  fun setRequest(view: NativePageHost, value: String?) {
    // A null request is ignored, so the current page stack stays as it is.
    value?.let(view::request)
  }

  // Parsed with Color.parseColor, e.g. #RRGGBB or #AARRGGBB.
  @ReactProp(name = "background")
  fun setBackground(view: NativePageHost, value: String?) {
    // Color.parseColor throws IllegalArgumentException on strings it cannot parse.
    value?.let { view.setBackgroundColor(Color.parseColor(it)) }
  }

  override fun createViewInstance(context: ThemedReactContext) = NativePageHost(context)

  override fun onDropViewInstance(view: NativePageHost) {
    // The host is disposed first so its fragments are removed before React Native drops the view.
    view.dispose()
    super.onDropViewInstance(view)
  }
}
