package com.ixrevo.monkeyai

import java.util.Collections
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap

// Tracks which page keys are ready and which have painted, and runs actions waiting on a paint.
internal object NativePageReadiness {
  val ready: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
  private val painted = Collections.synchronizedSet(LinkedHashSet<String>())
  private val waiters = ConcurrentHashMap<String, MutableList<() -> Unit>>()

  @Synchronized
  fun markPainted(key: String) {
    painted += key
    // The waiters are removed and then run, so each action runs at most once.
    waiters.remove(key)?.forEach { it() }
  }

  // Runs the action once the page has painted; immediately if it already has.
  @Synchronized
  fun awaitPainted(key: String, action: () -> Unit) {
    if (painted.contains(key)) {
      action()
      return
    }
    waiters.getOrPut(key) { mutableListOf() } += action
  }

  // Drops all readiness and paint state for the key.
  fun forget(key: String) {
    painted -= key
    // Pending waiters are dropped without being run.
    waiters.remove(key)
    ready -= key
  }
}
