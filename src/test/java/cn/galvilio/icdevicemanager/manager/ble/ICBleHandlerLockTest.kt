/*
 * Checks that ICBleHandlerLock instances are independent, so notifyLock on one lock wakes only the
 * thread waiting on that same lock. The helper waiting starts a thread that calls waitLock while
 * holding the monitor of the lock's flag. It then polls for up to five seconds until that thread
 * is WAITING, so a notify cannot be sent before the wait has begun.
 */
package cn.galvilio.icdevicemanager.manager.ble

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ICBleHandlerLockTest {

    /** An operation's thread as the handler runs it: it holds the lock's flag and waits on it. */
    private fun waiting(lock: ICBleHandlerLock): Thread {
        // The thread is a daemon so that, if it is never released, it cannot keep the test JVM
        // alive.
        val t = thread(isDaemon = true) { synchronized(lock.flag) { lock.waitLock() } }
        val end = System.currentTimeMillis() + 5_000
        while (t.state != Thread.State.WAITING && System.currentTimeMillis() < end) Thread.sleep(5)
        return t
    }

    @Test
    fun aNotifyReleasesOnlyTheOperationWaitingOnItsOwnLock() {
        val first = ICBleHandlerLock()
        val second = ICBleHandlerLock()
        val firstOp = waiting(first)
        val secondOp = waiting(second)

        second.notifyLock()
        secondOp.join(2_000)
        assertFalse("the second operation is still waiting", secondOp.isAlive)
        // firstOp must still be alive after the second lock's notify; a shared monitor or
        // notifyAll across locks would release both threads.
        assertTrue("the first operation was released by the second's notify", firstOp.isAlive)

        first.notifyLock()
        firstOp.join(2_000)
        assertFalse(firstOp.isAlive)
    }
}
