package com.ixrevo.monkeyai

/**
 * Part of a container of the given height, ending at containerBottom, that is covered by an IME
 * whose top edge sits at windowBottom - imeBottom.
 */
fun remainingImeInset(imeBottom: Int, containerBottom: Int, windowBottom: Int, height: Int): Int {
  if (imeBottom <= 0 || height <= 0) return 0
  // Example: container bottom 1800, window bottom 2000 and IME 500 give 300 covered, clamped to
  // the height.
  return (containerBottom - (windowBottom - imeBottom)).coerceIn(0, height)
}

fun imePagePadding(remaining: Int, navigationBottom: Int): Int {
  if (remaining <= 0) return 0
  // The part of the overlap already covered by the navigation bar inset is not padded again.
  return (remaining - navigationBottom.coerceAtLeast(0)).coerceAtLeast(0)
}
