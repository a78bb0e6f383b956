// Stand-in for React Native's default host, whose JavaScript runtime (Hermes, JSI, Fabric) is
// native: it returns a StandInReactHost built from the package list the app passes.
package standin

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactContext
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
  companion object {
    @JvmStatic
    @Implementation
    fun getDefaultReactHost(
      context: Context,
      packageList: List<ReactPackage>,
      jsMainModulePath: String,
      jsBundleAssetPath: String,
      jsBundleFilePath: String?,
      jsRuntimeFactory: JSRuntimeFactory?,
      useDevSupport: Boolean,
      cxxReactPackageProviders: List<(ReactContext) -> CxxReactPackage>,
      exceptionHandler: (Exception) -> Unit,
      bindingsInstaller: BindingsInstaller?,
    ): ReactHost = StandInReactHost(context, packageList)
  }
}
