/*
 * Declares the FileProvider subclass used to hand out crash archive URIs.
 */
package com.ixrevo.monkeyai

import androidx.core.content.FileProvider

class CrashLogFileProvider : FileProvider()
