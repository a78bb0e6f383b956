// Stand-in for React Native's host and its bridgeless React instance, whose JavaScript runtime is
// native. It owns one React context with real message-queue threads, creates the packages' native
// modules and view managers by the names JavaScript asks for, forwards the activity's lifecycle,
// results and intents to that context, and records what would reach JavaScript: device events,
// other JS-module calls and the events views dispatch.
package standin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.facebook.react.BaseReactPackage
import com.facebook.react.MemoryPressureRouter
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.CatalystInstance
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaScriptContextHolder
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.UIManager
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec
import com.facebook.react.common.LifecycleState
import com.facebook.react.devsupport.ReleaseDevSupportManager
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.runtime.internal.bolts.Task
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.events.BatchEventDispatchedListener
import com.facebook.react.uimanager.events.Event
import com.facebook.react.uimanager.events.EventDispatcher
import com.facebook.react.uimanager.events.EventDispatcherListener
import com.facebook.react.uimanager.events.RCTModernEventEmitter
import java.lang.reflect.Proxy

/** A call that would have reached JavaScript: `module.method(args)`. */
data class JsCall(val module: String, val method: String, val args: ReadableArray)

/** An event a view dispatched to JavaScript. */
data class ViewEvent(val viewTag: Int, val name: String, val data: WritableMap?)

class StandInReactContext(base: Context, private val packages: List<ReactPackage>) :
  ReactApplicationContext(base) {
  val jsCalls = mutableListOf<JsCall>()
  val viewEvents = mutableListOf<ViewEvent>()
  private val modules = linkedMapOf<String, NativeModule>()
  private val listed = mutableMapOf<ReactPackage, List<NativeModule>>()

  init {
    initializeMessageQueueThreads(
      ReactQueueConfigurationImpl.create(ReactQueueConfigurationSpec.createDefault()) { throw it }
    )
  }

  /** The device events sent to JavaScript, as name and argument. */
  val deviceEvents: List<Pair<String, Any?>>
    get() = synchronized(jsCalls) { jsCalls.toList() }.filter { it.method == "emit" }.map { it.args.getString(0)!! to it.args.toArrayList().getOrNull(1) }

  val eventDispatcher: EventDispatcher = object : EventDispatcher {
    private val emitter = object : RCTModernEventEmitter {
      override fun receiveEvent(surfaceId: Int, targetTag: Int, eventName: String, params: WritableMap?) {
        viewEvents += ViewEvent(targetTag, eventName, params)
      }

      override fun receiveEvent(surfaceId: Int, targetReactTag: Int, eventName: String, canCoalesceEvent: Boolean, customCoalesceKey: Int, params: WritableMap?, category: Int) {
        viewEvents += ViewEvent(targetReactTag, eventName, params)
      }

      @Deprecated("legacy")
      override fun receiveEvent(targetTag: Int, eventName: String, params: WritableMap?) {
        viewEvents += ViewEvent(targetTag, eventName, params)
      }

      // Touch batches sent through this method are dropped and never reach viewEvents.
      @Deprecated("legacy")
      override fun receiveTouches(eventName: String, touches: com.facebook.react.bridge.WritableArray, changedIndices: com.facebook.react.bridge.WritableArray) {}
    }

    // Each event is recorded at once and then disposed. No coalescing happens and no listener is
    // told, unlike the renderer's dispatcher on a device, which notifies added listeners and may
    // merge coalescable events before JavaScript sees them.
    override fun dispatchEvent(event: Event<*>) {
      event.dispatchModern(emitter)
      event.dispose()
    }

    override fun dispatchAllEvents() {}
    override fun addListener(listener: EventDispatcherListener) {}
    override fun removeListener(listener: EventDispatcherListener) {}
    override fun addBatchEventDispatchedListener(listener: BatchEventDispatchedListener) {}
    override fun removeBatchEventDispatchedListener(listener: BatchEventDispatchedListener) {}
    override fun onCatalystInstanceDestroyed() {}
  }

  /** The module JavaScript would get under [name], created on first use. */
  @Synchronized
  override fun getNativeModule(name: String): NativeModule? {
    modules[name]?.let { return it }
    for (reactPackage in packages) {
      if (reactPackage is BaseReactPackage) {
        reactPackage.getModule(name, this)?.let { return it.also { modules[name] = it } }
      } else {
        listed(reactPackage).firstOrNull { it.name == name }?.let { return it.also { modules[name] = it } }
      }
    }
    return null
  }

  // A plain ReactPackage creates all its modules at once, and only once.
  private fun listed(reactPackage: ReactPackage) =
    listed.getOrPut(reactPackage) { reactPackage.createNativeModules(this) }

  /** The JS names of every native module the packages offer. */
  fun moduleNames(): List<String> =
    packages.flatMap { p ->
      if (p is BaseReactPackage) p.getReactModuleInfoProvider().getReactModuleInfos().keys else listed(p).map { it.name }
    }

  /** The component names of every view manager the packages offer. */
  fun viewManagerNames(): List<String> = packages.flatMap { p -> p.createViewManagers(this).map { it.name } }

  override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? {
    val name = nativeModuleInterface.getAnnotation(ReactModule::class.java)?.name
    val module = name?.let(::getNativeModule) ?: modules.values.firstOrNull(nativeModuleInterface::isInstance)
    return nativeModuleInterface.cast(module)
  }

  override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>) =
    getNativeModule(nativeModuleInterface) != null

  override fun getNativeModules(): Collection<NativeModule> = modules.values.toList()

  /** The view manager registered under [name], as the renderer asks for it. */
  fun getViewManager(name: String): ViewManager<*, *>? =
    packages.firstNotNullOfOrNull { p -> p.createViewManagers(this).firstOrNull { it.name == name } }

  /** JavaScript modules are proxies that convert their arguments as React Native does, then record the call. */
  override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(
      Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, method, args ->
        val converted = fromJavaArgs(args ?: emptyArray())
        synchronized(jsCalls) { jsCalls += JsCall(jsInterface.simpleName, method.name, converted) }
        null
      }
    )

  // The argument types React Native's Arguments.fromJavaArgs accepts; any other throws, as on a device.
  private fun fromJavaArgs(args: Array<out Any?>): ReadableArray {
    val array = JavaOnlyArray()
    for (arg in args) {
      when (arg) {
        null -> array.pushNull()
        is Boolean -> array.pushBoolean(arg)
        is Int -> array.pushDouble(arg.toDouble())
        is Double -> array.pushDouble(arg)
        is Float -> array.pushDouble(arg.toDouble())
        is String -> array.pushString(arg)
        is ReadableMap -> array.pushMap(arg)
        is ReadableArray -> array.pushArray(arg)
        else -> throw RuntimeException("Cannot convert argument of type ${arg.javaClass}")
      }
    }
    return array
  }

  override fun getCatalystInstance(): CatalystInstance = throw UnsupportedOperationException("bridgeless")
  override fun hasActiveCatalystInstance() = true
  override fun hasActiveReactInstance() = true
  override fun hasCatalystInstance() = false
  override fun hasReactInstance() = true
  override fun destroy() {}
  override fun handleException(e: Exception) = throw RuntimeException(e)
  override fun isBridgeless() = true
  override fun getJavaScriptContextHolder(): JavaScriptContextHolder? = null
  override fun getJSCallInvokerHolder(): CallInvokerHolder? = null
  override fun getFabricUIManager(): UIManager? = null
  override fun getSourceURL(): String? = null
  override fun registerSegment(segmentId: Int, path: String, callback: com.facebook.react.bridge.Callback) {}
}

class StandInReactHost(context: Context, packages: List<ReactPackage>) : ReactHost {
  val context = StandInReactContext(context.applicationContext, packages)
  /** The main component names the activities asked to render, in order. */
  val surfaces = mutableListOf<String>()
  private val done: TaskInterface<Void> = Task.forResult(null)

  override val lifecycleState: LifecycleState get() = context.lifecycleState
  override val currentReactContext get() = context
  override val devSupportManager = ReleaseDevSupportManager()
  override val reactQueueConfiguration get() = null
  override val memoryPressureRouter = MemoryPressureRouter(context)

  /**
   * Back presses never reach JavaScript here, while a device host sends hardwareBackPress once its
   * instance is up and then returns true.
   */
  override fun onBackPressed() = false
  override fun onHostResume(activity: Activity?, defaultBackButtonImpl: DefaultHardwareBackBtnHandler?) = context.onHostResume(activity)
  override fun onHostResume(activity: Activity?) = context.onHostResume(activity)
  override fun onHostLeaveHint(activity: Activity?) = context.onUserLeaveHint(activity)
  override fun onHostPause(activity: Activity?) = context.onHostPause()
  override fun onHostPause() = context.onHostPause()
  override fun onHostDestroy() = context.onHostDestroy()
  /**
   * The activity is ignored, so any call moves the context to destroyed, where a device host does
   * so only for its current activity.
   */
  override fun onHostDestroy(activity: Activity?) = context.onHostDestroy()

  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface {
    surfaces += moduleName
    val view = ReactRootView(context)
    return object : ReactSurface {
      private var running = false
      // Every surface gets ID 1, where a device gives each surface its own.
      override val surfaceID = 1
      override val moduleName = moduleName
      override val isRunning get() = running
      override val view: ViewGroup = view
      override val context = context
      override fun prerender() = done
      // Starting only marks the surface running. No JavaScript runs, so nothing renders into the
      // root view.
      override fun start() = done.also { running = true }
      override fun stop() = done.also { running = false }
      override fun clear() {}
      override fun detach() {}
    }
  }

  override fun start() = done
  /**
   * Reloading and destroying do nothing but return the already finished task.
   */
  override fun reload(reason: String) = done
  override fun destroy(reason: String, ex: Exception?) = done
  override fun destroy(reason: String, ex: Exception?, onDestroyFinished: (Boolean) -> Unit) = done.also { onDestroyFinished(true) }
  override fun invalidate() {}

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    context.onActivityResult(activity, requestCode, resultCode, data)

  override fun onWindowFocusChange(hasFocus: Boolean) = context.onWindowFocusChange(hasFocus)
  override fun onNewIntent(intent: Intent) = context.onNewIntent(context.currentActivity, intent)
  override fun onConfigurationChanged(updatedContext: Context) {}
  override fun addBeforeDestroyListener(onBeforeDestroy: () -> Unit) {}
  override fun removeBeforeDestroyListener(onBeforeDestroy: () -> Unit) {}
  /**
   * Listeners are dropped and never told of a context, where a device host calls them once its
   * React instance is created.
   */
  override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {}
  override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {}
}
