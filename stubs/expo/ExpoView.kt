// Stand-in for Expo's ExpoView (expo-modules-core): a ViewGroup that knows its AppContext. `handlers` is
// the host's side: the app's handler for each of the view's events, by name, as the app's element sets it.
package expo.modules.kotlin.views

import android.content.Context
import android.view.ViewGroup
import expo.modules.kotlin.AppContext
import java.util.concurrent.ConcurrentHashMap

abstract class ExpoView(context: Context, val appContext: AppContext) : ViewGroup(context) {
  internal val handlers = ConcurrentHashMap<String, (Map<String, Any?>) -> Unit>()
}
