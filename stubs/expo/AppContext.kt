// Stand-in for Expo's AppContext (expo-modules-core cannot be built with Maven here): only the members
// that this module calls. The host's side (ModuleHost in Module.kt) makes one for the app.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, val currentActivity: Activity?)
