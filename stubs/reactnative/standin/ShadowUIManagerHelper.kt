// Stand-in for the native renderer's event path: events that views dispatch go to the recording
// dispatcher of the stand-in React context instead of to JavaScript.
package standin

import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.EventDispatcher
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(UIManagerHelper::class)
class ShadowUIManagerHelper {
  companion object {
    @JvmStatic
    @Implementation
    fun getEventDispatcherForReactTag(context: ReactContext, reactTag: Int): EventDispatcher? =
      getEventDispatcher(context, 0)

    @JvmStatic
    @Implementation
    fun getEventDispatcher(context: ReactContext, uiManagerType: Int): EventDispatcher? {
      val app = (context as? ThemedReactContext)?.reactApplicationContext ?: context
      return (app as? StandInReactContext)?.eventDispatcher
    }
  }
}
