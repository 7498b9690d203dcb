/*
 * Checks that ICNotificationCenter keeps calling the other subscribers when one callback
 * unsubscribes itself during dispatch, for both post overloads. setUp calls deInit then
 * initCenter, so no subscriptions survive from other tests, and tearDown clears the center again.
 */
package cn.galvilio.icdevicemanager.notify

import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent
import cn.galvilio.icdevicemanager.notify.global.ICGPublishEvent.ICGPublishEventType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ICNotificationCenterTest {

    @Before
    fun setUp() {
        ICNotificationCenter.deInit()
        ICNotificationCenter.initCenter()
    }

    @After
    fun tearDown() {
        ICNotificationCenter.deInit()
    }

    @Test
    fun aCallbackUnsubscribingItselfDuringEitherPostLeavesTheOthersCalled() {
        val event = ICGPublishEvent.create(ICGPublishEventType.ICGPublishEventTypeMemoryWaring)
        val called = mutableListOf<String>()
        // lateinit lets the callback's own body refer to the callback in order to unsubscribe it.
        lateinit var once: ICNotificationCenter.ICNotificationCallBack
        once = ICNotificationCenter.ICNotificationCallBack {
            called.add("once")
            ICNotificationCenter.unsubscribe(ICGPublishEvent::class.java, once)
        }
        val next = ICNotificationCenter.ICNotificationCallBack { called.add("next") }
        val last = ICNotificationCenter.ICNotificationCallBack { called.add("last") }
        val posts = mapOf<String, () -> Unit>(
            "post(event)" to { ICNotificationCenter.post(event) },
            "post(class, event)" to { ICNotificationCenter.post(ICGPublishEvent::class.java, event) },
        )
        // Each overload gets a fresh round: once, next and last are subscribed in that order, then
        // the center is posted to twice.
        for ((name, post) in posts) {
            for (callBack in listOf(once, next, last)) {
                ICNotificationCenter.subscribe(ICGPublishEvent::class.java, callBack)
            }
            post()
            // On the first post all three callbacks run, even though once removes itself partway
            // through.
            assertEquals(name, listOf("once", "next", "last"), called)
            post()
            // On the second post once is gone, so only next and last are added.
            assertEquals(name, listOf("once", "next", "last", "next", "last"), called)
            called.clear()
            // This unsubscribe takes only the callback. The once callback already removed itself,
            // so the next round starts with no subscribers.
            ICNotificationCenter.unsubscribe(next)
            ICNotificationCenter.unsubscribe(last)
        }
    }
}
