/*
 * Registers the HeaderBlurManager view manager so JavaScript can render MonkeyHeaderBlur; it
 * supplies no native modules, and each call creates a new manager.
 */
package com.ixrevo.monkeyai

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * 注册 [HeaderBlurManager] 的 ReactPackage。
 */
class HeaderBlurPackage : ReactPackage {
  override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> = emptyList()

  override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> {
    return listOf(HeaderBlurManager())
  }
}
