/*
 * Holds the lock flag and last background time in volatile fields; unlock() clears both.
 */
package com.brasalor.jquick

/**
 * In-memory app-lock state.
 */
object AppLock {
    @Volatile var locked: Boolean = false
    @Volatile var lastBackgroundAt: Long = 0L
    const val IDLE_LIMIT_MS = 15 * 60_000L  // 15 minutes

    fun unlock() { locked = false; lastBackgroundAt = 0L }
}
