/*
 * Subclasses the androidx FileProvider without overrides, inheriting all of its behavior.
 */
package com.ixrevo.monkeyai

import androidx.core.content.FileProvider

class WorkspaceFileProvider : FileProvider()
