/*
 * Checks that after ICErrorManager.shared() runs, an uncaught exception still reaches the default
 * handler that was installed before it, as the very same object.
 */
package cn.galvilio.icdevicemanager.manager.err

import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ICErrorManagerTest {

    @Test
    fun anUncaughtExceptionStillReachesTheDefaultHandlerItWasInstalledOver() {
        val before = Thread.getDefaultUncaughtExceptionHandler()
        val caught = LinkedBlockingQueue<Throwable>()
        // The process's own handler, as the system installs one that ends the process.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> caught.add(e) }
        try {
            ICErrorManager.shared()
            val error = IllegalStateException("uncaught")
            // The exception escapes the thread body, so the default handler chain runs on that
            // thread before join returns; poll still allows five seconds.
            thread { throw error }.join()
            assertSame(error, caught.poll(5, TimeUnit.SECONDS))
        } finally {
            // Restored in finally so that a failure cannot leave the recording handler, or the
            // manager's handler, installed for later tests.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }
}
