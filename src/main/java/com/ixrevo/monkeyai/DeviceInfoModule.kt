/*
 * Exposes device facts to JavaScript as constants of the MonkeyDeviceInfo native module, read from
 * Build and BuildConfig each time getConstants runs; missing values become empty strings.
 */
package com.ixrevo.monkeyai

import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

class DeviceInfoModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  override fun getName() = "MonkeyDeviceInfo"

  override fun getConstants(): Map<String, Any> {
    val arch = Build.SUPPORTED_ABIS.firstOrNull() ?: ""
    val brand = (Build.MANUFACTURER ?: "").trim()
    val model = (Build.MODEL ?: "").trim()
    // A model that already starts with the brand, ignoring case, is used alone, so brand "abc"
    // with model "ABC 10" gives "ABC 10", not "abc ABC 10".
    val deviceName =
      when {
        model.isEmpty() -> brand
        brand.isEmpty() -> model
        model.lowercase().startsWith(brand.lowercase()) -> model
        else -> "$brand $model"
      }

    return mapOf(
      "arch" to arch,
      "devBuild" to BuildConfig.DEV_BUILD,
      "manufacturer" to brand,
      "model" to model,
      "deviceName" to deviceName,
      "osVersion" to (Build.VERSION.RELEASE ?: ""),
      "sdkVersion" to Build.VERSION.SDK_INT.toString(),
    )
  }
}
