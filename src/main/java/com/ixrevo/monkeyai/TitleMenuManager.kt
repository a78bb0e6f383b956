package com.ixrevo.monkeyai

import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewGroupManager
import com.facebook.react.uimanager.annotations.ReactProp

/**
 * A view group, so the title's children render inside the view that opens the menu.
 */
internal class TitleMenuManager : ViewGroupManager<TitleMenuView>() {
  override fun getName() = "MonkeyTitleMenu"

  override fun createViewInstance(context: ThemedReactContext) = TitleMenuView(context)

  @ReactProp(name = "menuKey")
  fun setMenuKey(view: TitleMenuView, value: String?) {
    view.menuKey = value.orEmpty()
  }

  /**
   * The native event topTitleAction reaches JS as the onTitleAction prop.
   */
  override fun getExportedCustomDirectEventTypeConstants(): MutableMap<String, Any> =
    mutableMapOf("topTitleAction" to mapOf("registrationName" to "onTitleAction"))
}
