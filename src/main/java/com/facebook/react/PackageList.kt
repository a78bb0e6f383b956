package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/**
 * The list React Native's Gradle plugin generates from the autolinked libraries. No autolinked
 * library is part of this app, so it holds the core package alone.
 */
class PackageList(private val application: Application) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage())
}
