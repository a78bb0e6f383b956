package com.ixrevo.monkeyai

import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import standin.StandInReactHost

/** The app as Android starts it: MainApplication from the manifest, MainActivity resumed. */
internal class AppRun {
  val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()
  val app = RuntimeEnvironment.getApplication() as MainApplication
  val host = app.reactHost as StandInReactHost
  val activity: MainActivity get() = controller.get()

  /** The native module JavaScript gets under [name]. */
  @Suppress("UNCHECKED_CAST")
  fun <T : NativeModule> module(name: String): T = host.context.getNativeModule(name) as T
}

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
