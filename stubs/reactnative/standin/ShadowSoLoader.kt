// Stand-in for React Native's native runtime under Robolectric: SoLoader loads no native library
// (there is none for the JVM), and React Native's feature flags get the pure-Java accessor that
// react-android ships for tests in place of the JNI one. The start also brings up the device's CA
// store, which the platform would provide (DeviceCaStore).
package standin

import android.content.Context
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    @JvmStatic
    @Implementation
    fun init(context: Context, mapping: ExternalSoMapping) {
      // Each start gets fresh flags, as a new process would.
      ReactNativeFeatureFlagsForTests.setUp()
      DeviceCaStore.install()
    }

    @JvmStatic @Implementation fun loadLibrary(name: String): Boolean = true

    @JvmStatic @Implementation fun isInitialized(): Boolean = true
  }
}
