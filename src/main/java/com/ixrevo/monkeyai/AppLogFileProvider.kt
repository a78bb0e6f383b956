/*
 * Declares a FileProvider subclass that adds no behavior of its own.
 */
package com.ixrevo.monkeyai

import androidx.core.content.FileProvider

class AppLogFileProvider : FileProvider()
