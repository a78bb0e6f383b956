/*
 * Shows one page as a React Native surface named `MonkeyNativePage`, wrapped in a
 * `NativePageContainer`. The fragment expects three arguments: `pageKey`, `animatedEntry` and
 * `sheet`. The React view starts fully transparent. It fades in when `NativePageReadiness` reports
 * the page as painted, or after a fallback delay, whichever comes first. Separately, once any
 * enter animation has finished (or on resume when no entry is pending), `markReady` adds the key
 * to `NativePageReadiness.ready` and emits `MonkeyNativePageReady` with the key to JS.
 * `onDestroyView` stops the surface and releases the view references.
 */
package com.ixrevo.monkeyai

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import com.facebook.react.ReactApplication
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.modules.core.DeviceEventManagerModule

class NativePageFragment : Fragment() {
  /**
   * This flag is true while an enter animation is pending or running. While it is set, `onResume`
   * leaves `markReady` to the animation's end.
   */
  private var entering = false
  private var contentView: View? = null
  private var surface: ReactSurface? = null

  /**
   * Throws if the argument is missing.
   */
  private val pageKey get() = requireNotNull(requireArguments().getString("pageKey"))

  internal fun markReady() {
    // Posted callbacks may run after detach or after the view is destroyed, and in that case
    // nothing is marked.
    if (!isAdded || view == null) return
    // The key is recorded even when no React context is available. In that case the null-safe
    // chain below just skips the emit.
    NativePageReadiness.ready.add(pageKey)
    (requireActivity().application as ReactApplication).reactHost
      ?.currentReactContext
      ?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      ?.emit("MonkeyNativePageReady", pageKey)
  }

  override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
    // An animation resource of 0 means no animation. Returning `null` keeps the default, and
    // readiness is posted straight away for an entering page.
    if (nextAnim == 0) {
      if (enter) view?.post { markReady() }
      return null
    }
    if (enter) entering = true
    val animatedView = view
    // A hardware layer is used only for the duration of the animation and is removed in
    // `onAnimationEnd`.
    animatedView?.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    val animation = AnimationUtils.loadAnimation(requireContext(), nextAnim)
    animation.setAnimationListener(
      object : Animation.AnimationListener {
        override fun onAnimationStart(animation: Animation?) = Unit
        override fun onAnimationRepeat(animation: Animation?) = Unit
        override fun onAnimationEnd(animation: Animation?) {
          animatedView?.setLayerType(View.LAYER_TYPE_NONE, null)
          if (enter) {
            entering = false
            // `markReady` is posted so it runs after the current frame instead of inside the
            // animation callback.
            view?.post { markReady() }
          }
        }
      },
    )
    return animation
  }

  override fun onResume() {
    super.onResume()
    view?.let(ViewCompat::requestApplyInsets)
    // If an entry is still pending, the animation end calls `markReady` instead, so the page is
    // not reported ready mid-transition.
    view?.post { if (!entering) markReady() }
  }

  private fun revealContent() {
    val content = contentView ?: return
    // Once alpha has reached 1, a second trigger (the fallback timer or the paint signal) does
    // nothing.
    if (content.alpha >= 1f) return
    content.animate().cancel()
    content.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    content.animate()
      .alpha(1f)
      .setDuration(REVEAL_MS)
      .withEndAction { content.setLayerType(View.LAYER_TYPE_NONE, null) }
      .start()
  }

  /**
   * Skips every fade and transition, restoring full opacity and zero translation, and drops the
   * hardware layers.
   */
  fun showInstantly() {
    contentView?.run {
      animate().cancel()
      setLayerType(View.LAYER_TYPE_NONE, null)
      alpha = 1f
    }
    view?.run {
      alpha = 1f
      translationX = 0f
      clearAnimation()
      setLayerType(View.LAYER_TYPE_NONE, null)
    }
  }

  override fun onHiddenChanged(hidden: Boolean) {
    super.onHiddenChanged(hidden)
    if (hidden) {
      // A hidden page keeps no focused view.
      view?.findFocus()?.clearFocus()
    } else {
      // Insets are requested again when the page is shown, so the container recomputes its padding
      // for the current window state.
      view?.let(ViewCompat::requestApplyInsets)
    }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    NativePageReadiness.forget(pageKey)
    // Set from the argument here, before `onResume` can run, so an animated entry defers readiness
    // until `onCreateAnimation` has handled it.
    entering = requireArguments().getBoolean("animatedEntry")
    val host = requireNotNull((requireActivity().application as ReactApplication).reactHost)
    val props = Bundle().apply {
      putString("pageKey", requireArguments().getString("pageKey"))
    }
    // The surface starts immediately with only `pageKey` as props. It is stopped in
    // `onDestroyView`.
    surface = host.createSurface(requireActivity(), "MonkeyNativePage", props).also { it.start() }
    val reactView = requireNotNull(surface?.view)
    val sheet = requireArguments().getBoolean("sheet")
    // Sheets don't reserve the navigation bar inset.
    return NativePageContainer(requireActivity(), reserveNavigationInset = !sheet).apply {
      layoutParams = ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT,
      )
      setBackgroundColor(Color.TRANSPARENT)
      addView(reactView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
      // The content stays invisible until `revealContent` fades it in.
      reactView.alpha = 0f
      contentView = reactView
    }
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // This timer is a fallback: it reveals the content if the paint signal never arrives.
    view.postDelayed({ revealContent() }, PAINT_FALLBACK_MS)
    // The reveal is posted to the view's message queue instead of running inside the readiness
    // callback.
    NativePageReadiness.awaitPainted(pageKey) { view.post { revealContent() } }
  }

  override fun onDestroyView() {
    // Cleanup happens before `super`, while the surface and view references are still valid.
    NativePageReadiness.forget(pageKey)
    contentView?.setLayerType(View.LAYER_TYPE_NONE, null)
    contentView = null
    view?.setLayerType(View.LAYER_TYPE_NONE, null)
    surface?.stop()
    surface = null
    super.onDestroyView()
  }
}
