/*
 * Installs one lifecycle watcher that decides, as activities are created and started, whether to
 * push LockActivity over them. A counter of started activities detects when the app moves between
 * background and foreground. When the counter falls to zero, the time is saved in
 * AppLock.lastBackgroundAt, and the next start compares it with LOCK_AFTER_MS. A cold start sets
 * AppLock.locked, and maybeLock sets it and launches LockActivity, only when 2FA is enrolled.
 */
package com.brasalor.jquick

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * App-wide lock watcher. When 2FA is enrolled, any non-[LockActivity]
 * screen brings [LockActivity] on top:
 *
 * - on cold start;
 * - while [AppLock.locked] is set;
 * - when the app comes back from the background after more than
 *   [LOCK_AFTER_MS] away.
 *
 * [AppLock.lastBackgroundAt] is set when the LAST started activity stops.
 */
class JQuickApp : Application() {

    override fun onCreate() {
        super.onCreate()
        registerActivityLifecycleCallbacks(LockWatcher())
    }

    private class LockWatcher : ActivityLifecycleCallbacks {
        /**
         * Counts activities that are started and not yet stopped; zero means no screen of the app
         * is visible.
         */
        private var started = 0

        override fun onActivityStarted(activity: Activity) {
            // The post-increment compares the old count, so only the first start after none were
            // running goes on to check the lock.
            val wasBackground = started++ == 0
            if (!wasBackground) return

            maybeLock(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            if (--started == 0) {
                // This runs only when the last started activity stops. Going from 2 to 1 records
                // nothing; going from 1 to 0 records the time.
                AppLock.lastBackgroundAt = System.currentTimeMillis()
            }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            // Cold start: set the lock; the start that follows shows the gate.
            if (started == 0 && activity !is LockActivity && AuthStore(activity).twofaEnrolled) {
                AppLock.locked = true
            }
        }

        private fun maybeLock(activity: Activity) {
            // LockActivity is its own gate.
            if (activity is LockActivity) return
            // No 2FA enrolled, nothing to gate.
            if (!AuthStore(activity).twofaEnrolled) return

            val now = System.currentTimeMillis()
            // Being away needs a recorded background time, so a lastBackgroundAt of 0 never
            // counts. For example, leaving at t and returning at t plus 16 minutes exceeds the
            // 15-minute limit.
            val away = AppLock.lastBackgroundAt > 0 &&
                now - AppLock.lastBackgroundAt > LOCK_AFTER_MS

            if (AppLock.locked || away) {
                // locked is set before launching, so later starts keep bringing the gate back
                // until the flag is cleared.
                AppLock.locked = true
                activity.startActivity(
                    Intent(activity, LockActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }
        }

        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }

    companion object {
        /** Away longer than this → locked when you return. */
        private const val LOCK_AFTER_MS = AppLock.IDLE_LIMIT_MS
    }
}
