// Stand-in for React Native's native network inspector (a JSI debugger hook): with the class
// shadowed, Robolectric turns its native methods into no-ops, as with no debugger attached.
package standin

import com.facebook.react.modules.network.InspectorNetworkReporter
import org.robolectric.annotation.Implements

@Implements(InspectorNetworkReporter::class)
class ShadowInspectorNetworkReporter
