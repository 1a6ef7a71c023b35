// Stand-in for Expo's MapEventDispatcher (expo-modules-core): a property delegate whose value, called with
// a map, hands that map to the app's handler under the property's name, as Expo hands it to JS.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class MapEventDispatcher {
  operator fun getValue(view: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { event -> view.handlers[property.name]?.invoke(event) }
}
