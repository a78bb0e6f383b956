/*
 * Builds the React Native host lazily, adding the app's own packages to the autolinked package
 * list. On process start, `onCreate` works in a fixed order: it starts `AppLogs` and `CrashLogs`,
 * then registers the HTTP and WebSocket client builders, and only then calls `loadReactNative`.
 */
package com.ixrevo.monkeyai

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.modules.network.NetworkingModule
import com.facebook.react.modules.websocket.WebSocketModule

class MainApplication : Application(), ReactApplication {

  /**
   * The host is created once, on first access, and the same instance is reused after that.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that are not autolinked
          add(SystemBarsPackage())
          add(FileTransferPackage())
          add(CrashLogsPackage())
          add(AppLogsPackage())
          add(AppUpdatePackage())
          add(HapticsPackage())
          add(DeviceInfoPackage())
          add(HeaderBlurPackage())
          add(TitleContextMenuPackage())
          add(NativePagePackage())
          add(QrScannerPackage())
          add(TlsPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    AppLogs.start(this)
    CrashLogs.start(this)
    // This runs before `loadReactNative`, so both client builders are already registered when
    // React Native is loaded.
    installTlsTrust()
    loadReactNative(this)
  }

  // Routes HTTP and WebSocket clients through the app's TLS trust configuration
  private fun installTlsTrust() {
    // Each builder hands the client builder being configured, along with the application, to
    // `TlsTrust.applyTo`.
    NetworkingModule.setCustomClientBuilder { TlsTrust.applyTo(it, this) }
    WebSocketModule.setCustomClientBuilder { TlsTrust.applyTo(it, this) }
  }
}
