/*
 * Checks follow-up reminders from boot to alarm to notification, and the prompt posted after a
 * call ends. The receivers finish on their own threads, so until() pumps the main looper and
 * sleeps in 10 ms steps until a condition holds, failing after 10 s. Alarms and notifications are
 * read through the AlarmManager and NotificationManager shadows, and the notifications'
 * PendingIntents are unwrapped to their saved intents.
 */
package com.tordavo.calltracker.work

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.telephony.TelephonyManager
import com.tordavo.calltracker.Host
import com.tordavo.calltracker.data.Db
import com.tordavo.calltracker.data.Prefs
import com.tordavo.calltracker.model.LeadInfo
import com.tordavo.calltracker.ui.CallEditActivity
import com.tordavo.calltracker.ui.ClientActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** J16 follow-up reminders (boot → alarm → notification) and J17 the after-call prompt. */
@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val app get() = Host.app
    /**
     * A fresh shadow on each read, so it always reflects the current notifications.
     */
    private val notes get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After fun after() = Host.reset()

    /** Runs the main looper until [done] holds: the receivers work on their own threads. */
    private fun until(done: () -> Boolean) {
        // Ten seconds from now is the give-up point.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            // Throws IllegalStateException "timed out" instead of spinning forever.
            check(System.currentTimeMillis() < end) { "timed out" }
            // Idling runs posted main-thread work. The sleep gives the worker thread time to
            // advance.
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
        }
    }
    /**
     * A missing extra becomes the string "null" and fails the comparison, not the call.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test fun bootSetsFutureFollowUpsAgainAndTheAlarmPostsFollowUpWithCallAndWhatsApp() {
        Host.phone()
        val at = System.currentTimeMillis() + 3_600_000
        Db.get(app).saveLead(LeadInfo("9812345678", "+919812345678", "Ravi K", "Hot", "Villa", null, at))
        // This follow-up is already two hours past and must not be scheduled again.
        Db.get(app).saveLead(LeadInfo("9000000002", "9000000002", "Past", followUpAt = at - 7_200_000))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        until { alarms.scheduledAlarms.isNotEmpty() }
        // single() proves that only the future follow-up got an alarm.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtTime)

        alarms.fireAlarm(alarm)
        until { notes.allNotifications.isNotEmpty() }
        val n = notes.allNotifications.single()
        assertEquals("Follow up: Ravi K", n.text(Notification.EXTRA_TITLE))
        assertEquals("Hot · Villa", n.text(Notification.EXTRA_TEXT))
        assertEquals(listOf("Call", "WhatsApp"), n.actions.map { it.title.toString() })
        // Call opens the dialer and WhatsApp opens a URL.
        assertEquals(listOf(Intent.ACTION_DIAL, Intent.ACTION_VIEW), n.actions.map { shadowOf(it.actionIntent).savedIntent.action })
        assertEquals("https://wa.me/919812345678", shadowOf(n.actions[1].actionIntent).savedIntent.dataString)
        // Tapping the notification opens the client page for the stored number.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(ClientActivity::class.java.name, open.component?.className)
        assertEquals("+919812345678", open.getStringExtra("number"))

        // Clearing the follow-up cancels its alarm.
        Reminders.schedule(app, "9812345678", "+919812345678", "Ravi K", null)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun callEndingSyncsThenPromptsForTheLatestCallWhenSwitchedOn() {
        val phone = Host.phone()
        phone.calls.add("+919812345678", null, 1, System.currentTimeMillis() - 90_000, 45, "1")
        // The contact is keyed without "+91", yet the prompt below shows its name for the logged
        // number.
        phone.contacts.names["9812345678"] = "Ravi K"
        // OFFHOOK then IDLE is a call ending. idleFor moves the main looper 2.5 s ahead, so
        // delayed work runs.
        fun hangUp() {
            for (s in listOf(TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE))
                app.sendBroadcast(Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, s))
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        }
        // With the prompt off, ending a call must still sync.
        Prefs(app).afterCallPrompt = false
        hangUp()
        until { Prefs(app).lastSync > 0 }
        // Leaves room for a late notification to appear before asserting that none exists.
        Thread.sleep(300)
        assertTrue(notes.allNotifications.isEmpty())

        Prefs(app).afterCallPrompt = true
        hangUp()
        until { notes.allNotifications.isNotEmpty() }
        val n = notes.allNotifications.single()
        assertEquals("Incoming call · Ravi K", n.text(Notification.EXTRA_TITLE))
        // The text uses the logged 45 s duration.
        assertEquals("45s · tap to add outcome, note or tag", n.text(Notification.EXTRA_TEXT))
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(CallEditActivity::class.java.name, open.component?.className)
        // After two syncs the call is still stored once, and the prompt opens its notes.
        assertEquals(Db.get(app).allCalls().single().id, open.getLongExtra("id", 0))
    }
}
