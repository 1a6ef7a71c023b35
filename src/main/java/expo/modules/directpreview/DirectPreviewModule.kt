/*
 * Declares the Expo module DirectPreview. On creation it starts watching for the direct network.
 * It exposes DirectPreviewView with an onStatus event and the streamUrl, token and fill props,
 * each handed to the view's own setter.
 */
package expo.modules.directpreview

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DirectPreviewModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DirectPreview")

    // The direct network is watched from the start, so a view's first lease can already use it.
    OnCreate { appContext.reactContext?.let { DirectNetwork.watch(it) } }

    View(DirectPreviewView::class) {
      Events("onStatus")
      Prop("streamUrl") { view: DirectPreviewView, url: String? -> view.setStreamUrl(url) }
      Prop("token") { view: DirectPreviewView, token: String? -> view.setToken(token) }
      Prop("fill") { view: DirectPreviewView, fill: Boolean -> view.setFill(fill) }
    }
  }
}
