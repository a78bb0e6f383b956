package com.ixrevo.monkeyai

import android.app.ActivityManager
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import android.view.View
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ReactStylesDiffMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowLooper
import standin.StandInReactHost

/** The app as Android starts it: MainApplication from the manifest, MainActivity resumed. */
internal class AppRun {
  val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val host = app.reactHost as StandInReactHost
  val activity: MainActivity get() = controller.get()

  init {
    // FileProvider keeps each authority's roots in a static cache, which would still point at an
    // earlier test's data folder.
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
  }

  /** Starts the app again, as the next process would after an exit. */
  fun restart() {
    Thread.sleep(2)
    app.onCreate()
  }

  /** Records an exit of the app's process, as Android keeps it for the next start. */
  fun exit(reason: Int) {
    Thread.sleep(2)
    val manager = app.getSystemService(ActivityManager::class.java)
    shadowOf(manager).addApplicationExitInfo(
      ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
        .setReason(reason).setTimestamp(System.currentTimeMillis()).build()
    )
  }

  /** The content URI of the chooser the activity started last. */
  fun sharedStream(): Uri {
    val chooser = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
  }

  /** The records of the current run log. */
  fun runLog(): List<JSONObject> =
    File(File(app.filesDir, "app-logs"), AppLogs.currentName()).readLines().map(::JSONObject)

  /** The native module JavaScript gets under [name]. */
  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = host.context.getNativeModule(name) as T
}

/** A view as React Native's renderer makes it: by its manager, in a themed context of the activity. */
@Suppress("UNCHECKED_CAST")
internal fun <V : View> AppRun.view(component: String, tag: Int = 2): Pair<ViewManager<V, *>, V> {
  val manager = host.context.getViewManager(component) as ViewManager<V, *>
  val themed = ThemedReactContext(host.context, activity, "MonkeyAI", 1)
  return manager to manager.createView(tag, themed, null, null, JSResponderHandler())
}

/** Sets props through the manager's @ReactProp setters, as the renderer does. */
internal fun <V : View> ViewManager<V, *>.props(view: V, vararg keysAndValues: Any?) =
  updateProperties(view, ReactStylesDiffMap(JavaOnlyMap.of(*keysAndValues)))

/** A promise as JavaScript holds it: settled once, from any thread. */
internal class TestPromise : Promise {
  private val settled = CountDownLatch(1)
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  /** Waits for the promise, running the main looper meanwhile; returns the resolved value. */
  fun await(seconds: Long = 20): Any? {
    val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
    while (!settled.await(10, TimeUnit.MILLISECONDS)) {
      ShadowLooper.idleMainLooper()
      check(System.nanoTime() < end) { "promise not settled" }
    }
    return value
  }

  val isSettled get() = settled.count == 0L

  override fun resolve(value: Any?) {
    this.value = value
    settled.countDown()
  }

  private fun fail(code: String?, message: String?) {
    this.code = code
    this.message = message
    settled.countDown()
  }

  override fun reject(code: String, message: String?) = fail(code, message)
  override fun reject(code: String, throwable: Throwable?) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, throwable: Throwable?) = fail(code, message)
  override fun reject(throwable: Throwable) = fail(null, throwable.message)
  override fun reject(throwable: Throwable, userInfo: WritableMap) = fail(null, throwable.message)
  override fun reject(code: String, userInfo: WritableMap) = fail(code, null)
  override fun reject(code: String, throwable: Throwable?, userInfo: WritableMap) = fail(code, throwable?.message)
  override fun reject(code: String, message: String?, userInfo: WritableMap) = fail(code, message)
  override fun reject(code: String?, message: String?, throwable: Throwable?, userInfo: WritableMap?) = fail(code, message)
  @Deprecated("") override fun reject(message: String) = fail(null, message)
}
