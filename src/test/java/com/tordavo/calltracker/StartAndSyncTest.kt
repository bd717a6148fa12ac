package com.tordavo.calltracker

import android.Manifest.permission.READ_CALL_LOG
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.DialogFragment
import com.tordavo.calltracker.data.CallLogSync
import com.tordavo.calltracker.data.Db
import com.tordavo.calltracker.data.Prefs
import com.tordavo.calltracker.ui.AnalyticsScreen
import com.tordavo.calltracker.ui.MainActivity
import com.tordavo.calltracker.ui.PermissionActivity
import com.tordavo.calltracker.Host.views
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate

/** J1 start, J2 sync, J5 share report, J6 SIM filter, J7 CSV export: through MainActivity and its title bar. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class StartAndSyncTest {
    private val app get() = Host.app
    /**
     * Read once per test instance. Call times are offsets back from it, and the sync test expects
     * Prefs.lastSync to be at least this value.
     */
    private val now = System.currentTimeMillis()

    /**
     * Host.reset drops Db and Repo's cached snapshot. Without it, the next test's fresh
     * application would find the previous test's rows.
     */
    @After fun after() = Host.reset()

    /**
     * setup runs create, start and resume. settle then lets the first background load finish
     * before anything is asserted.
     */
    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { Host.settle() }
    /** Clicks the title-bar button with this description. */
    private fun MainActivity.button(desc: String) = views(window.decorView).first { it.contentDescription == desc }
    /**
     * Settling after the click lets any load or sync the click started finish. button uses first,
     * so an unknown description throws rather than doing nothing.
     */
    private fun MainActivity.tap(desc: String) { button(desc).performClick(); Host.settle() }
    /**
     * Null when the intent names no explicit component.
     */
    private fun Intent.cls() = component?.className

    @Test fun startAppliesNightModeMakesChannelsAndWaitsForCallLogPermission() {
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Both channels exist as soon as the application starts, before any activity has run, and
        // no others do.
        assertEquals(setOf("followup", "aftercall"), nm.notificationChannels.map { (it as NotificationChannel).id }.toSet())
        // The saved mode (default: dark) is applied before the first screen is drawn.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, Prefs(app).nightMode)
        // The process-wide default night mode is set from the stored preference.
        assertEquals(Prefs(app).nightMode, AppCompatDelegate.getDefaultNightMode())

        Host.phone(grant = false)
        // Without READ_CALL_LOG, MainActivity finishes during setup and starts another activity.
        val denied = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(denied.isFinishing)
        // The intent MainActivity started is replayed into PermissionActivity, which stays open
        // while the log permission is missing.
        val perm = Robolectric.buildActivity(PermissionActivity::class.java, shadowOf(denied).nextStartedActivity).setup()
        assertFalse(perm.get().isFinishing)
        shadowOf(app).grantPermissions(READ_CALL_LOG)
        // Only READ_CALL_LOG is granted. The re-check on resume is enough for PermissionActivity
        // to send the user on to MainActivity.
        perm.pause().resume()
        assertEquals(MainActivity::class.java.name, shadowOf(perm.get()).nextStartedActivity.cls())

        // With the call log readable, this MainActivity stays open.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val a = main.get()
        assertTrue(a.resources.configuration.isNightModeActive)
        assertEquals(MainActivity.TAB_ANALYTICS, a.nav.selected)
        // The default tab's screen is actually in the window, not just selected.
        assertTrue(a.screen(MainActivity.TAB_ANALYTICS)!!.view.isAttachedToWindow)
        // Contacts, phone state and notifications are still missing: the banner opens the permission screen in fix mode.
        val banner = views(a.window.decorView).first { it is TextView && it.text.startsWith("Some required") }.parent as View
        // The banner is the parent of its text, and the click target.
        assertTrue(banner.isShown)
        banner.performClick()
        val fix = shadowOf(a).nextStartedActivity
        // The banner's intent carries fix=true, which separates it from the first-run intent at
        // 216.
        assertEquals(PermissionActivity::class.java.name, fix.cls()); assertTrue(fix.getBooleanExtra("fix", false))
        val fixer = Robolectric.buildActivity(PermissionActivity::class.java, fix).setup()
        assertFalse(fixer.get().isFinishing)
        // Host.phone() with its default grants all four permissions.
        Host.phone()
        fixer.pause().resume()
        // In fix mode, once everything is granted, PermissionActivity just finishes. It does not
        // start MainActivity again, unlike the first-run path at 220.
        assertTrue(fixer.get().isFinishing); assertNull(shadowOf(fixer.get()).nextStartedActivity)
        main.pause().resume()
        // Resuming MainActivity re-checks permissions, and the banner is no longer shown.
        assertFalse(banner.isShown)
    }

    @Test fun firstLoadSyncsSimSlotsAndContactNamesThenSyncAgainAddsOnlyNewCalls() {
        val phone = Host.phone()
        // Argument order is number, name, type, time, duration, subscription. The fourth argument
        // in the expected pairs shows subscription "1" ending up as SIM 1.
        phone.calls.add("+919812345678", null, 1, now - 7_200_000, 60, "1")
        phone.calls.add("9000000002", "Anil", 2, now - 3_600_000, 30, "2")
        // A call with no subscription is stored with SIM 0. With no log name, it is listed by
        // number.
        phone.calls.add("9000000003", null, 3, now - 1_800_000, 0, null)
        // The contact is keyed as 0-prefixed while the log has +91. The expected "Ravi K" shows
        // the lookup matches across these two formats.
        phone.contacts.names["09812345678"] = "Ravi K"
        open()
        val db = Db.get(app)
        // Rows come back newest first: 30 min, 1 h, then 2 h ago.
        assertEquals(listOf("9000000003" to 0, "Anil" to 2, "Ravi K" to 1), db.allCalls().map { (it.name ?: it.number) to it.sim })
        assertTrue(Prefs(app).lastSync >= now)
        phone.calls.add("9000000002", "Anil", 1, now - 60_000, 10, "2")
        // Only the call newer than the stored ones is added. sync returns that count, so the
        // earlier three are not inserted twice.
        assertEquals(1, CallLogSync.sync(app))
        assertEquals(4, db.allCalls().size)
    }

    @Test fun shareButtonSendsAnalyticsReportToWhatsAppElseChooser() {
        val phone = Host.phone()
        phone.calls.add("9000000001", "Asha", 1, now - 1_000, 90, "1")
        phone.calls.add("9000000002", "Anil", 3, now - 2_000, 0, "2")
        val a = open()
        val pm = shadowOf(app.packageManager)
        fun handles(cn: ComponentName, f: IntentFilter) {
            // An activity without a DEFAULT-category filter would not resolve for an implicit
            // intent, so the category is added to each filter.
            pm.addActivityIfNotPresent(cn); pm.addIntentFilterForActivity(cn, f.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        handles(ComponentName("com.whatsapp", "com.whatsapp.Share"), IntentFilter(Intent.ACTION_SEND, "text/plain"))
        handles(ComponentName("android", "android.Chooser"), IntentFilter(Intent.ACTION_CHOOSER))
        // With activity checking on, starting an intent that no registered activity resolves
        // throws. The WhatsApp intent must therefore match the filter registered above.
        shadowOf(app).checkActivities(true)
        // The report is built from the activity's last snapshot. One call is outgoing and one is
        // missed, so the totals are 2 and 1.
        val report = (a.screen(MainActivity.TAB_ANALYTICS) as AnalyticsScreen).shareText(a.last!!)
        assertTrue(report, report.contains("Total calls: 2") && report.contains("Missed: 1"))
        a.tap("Share report on WhatsApp")
        val sent = shadowOf(a).nextStartedActivity
        // When WhatsApp resolves, the send intent is pinned to its package and carries the report
        // as text.
        assertEquals(listOf(Intent.ACTION_SEND, "com.whatsapp", report), listOf(sent.action, sent.`package`, sent.getStringExtra(Intent.EXTRA_TEXT)))
        // With WhatsApp gone, the same tap falls back to a chooser. The chooser wraps an unpinned
        // SEND with the same text.
        pm.removePackage("com.whatsapp")
        a.tap("Share report on WhatsApp")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, null, report), listOf(send.action, send.`package`, send.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test fun simPopupCountsAndNarrowsCallsOrToastsWhenNoCallHasASlot() {
        val phone = Host.phone()
        // Subscription is null, so this call has no SIM slot.
        phone.calls.add("9000000001", "Asha", 1, now - 600_000, 90, null)
        val a = open()
        // Opens the SIM popup and reads the item titles. It then picks the item with this id and
        // settles, so the returned titles show the counts before the pick.
        fun pick(id: Int): List<String> {
            a.tap("Choose SIM")
            val menu = ShadowPopupMenu.getLatestPopupMenu().menu
            return (0 until menu.size()).map { menu.getItem(it).title.toString() }.also { menu.performIdentifierAction(id, 0); Host.settle() }
        }
        // The only call has no slot: All counts it, and both SIMs count 0. Picking SIM 1 then
        // brings up the toast checked next.
        assertEquals(listOf("All SIMs  (1)", "SIM 1  (0)", "SIM 2  (0)"), pick(1))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("This phone has not reported SIM slots yet"))
        phone.calls.add("9000000002", "Anil", 2, now - 300_000, 30, "2")
        phone.calls.add("9000000003", "Ravi", 1, now - 200_000, 20, "1")
        phone.calls.add("9000000004", "Mona", 3, now - 100_000, 0, "2")
        // reload re-reads the call log. Without it, the popup would still count only the first
        // call.
        a.reload(background = true); Host.settle()
        // Four calls in all. SIM 1 has Ravi, and SIM 2 has Anil and Mona, while Asha still has no
        // slot.
        assertEquals(listOf("All SIMs  (4)", "SIM 1  (1)", "SIM 2  (2)"), pick(2))
        // Choosing SIM 2 narrows the visible list to its calls, newest first: Mona at 100 s ago,
        // then Anil at 300 s ago.
        assertEquals(listOf("Mona", "Anil"), a.visibleCalls(a.last!!).map { it.name })
        // The SIM button now shows a "2" badge for the chosen SIM.
        assertTrue(views(a.button("Choose SIM")).any { it is TextView && it.text == "2" })
        // Still only the toast from 292. Choosing a SIM once calls carry slots raises none.
        assertEquals(1, ShadowToast.shownToastCount())
    }

    @Test fun exportSharesDateRangeCsvThroughFileProviderOrToastsWhenNoCalls() {
        val phone = Host.phone()
        val a = open()
        // Taps export, then confirms the date-range dialog tagged "export" with its preselected
        // range.
        fun export() {
            a.tap("Export to Excel")
            (a.supportFragmentManager.findFragmentByTag("export") as DialogFragment).requireDialog()
                .findViewById<View>(com.google.android.material.R.id.confirm_button)!!.performClick()
            Host.settle()
        }
        export()
        // An empty store gives a toast instead of a share.
        assertEquals("No calls in those dates", ShadowToast.getTextOfLatestToast())
        phone.calls.add("+919812345678", "Ravi, K", 1, now - 1_000, 75, "1")
        phone.calls.add("9000000002", "Anil", 2, now - 2_000, 30, "2")
        // These calls are synced straight into the store, with no reload of the activity. Export
        // still finds both, so it reads the synced rows.
        CallLogSync.sync(app)
        export()
        // The started activity is a chooser. The actual SEND intent is inside its EXTRA_INTENT.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, "text/csv"), listOf(send.action, send.type))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Call report: 2 calls"))
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val today = LocalDate.now()
        // The file is served through the app's FileProvider authority. Its name spans the
        // preselected range, from the 1st of this month to today.
        assertEquals("content://com.tordavo.calltracker.files/exports/CallSync_${today.withDayOfMonth(1)}_to_$today.csv", uri.toString())
        // Rows end with CRLF, so splitting on "\r\n" leaves one empty string after the last row.
        val lines = app.contentResolver.openInputStream(uri)!!.reader().readText().split("\r\n")
        assertTrue(lines[0].startsWith("\uFEFFDate,Time,Name,Number,Type,Duration (sec)"))
        // Anil's call is 1 s older than Ravi's and comes first, so rows here run oldest first. 30
        // s is written both raw and as 00:00:30.
        assertTrue(lines[1], lines[1].contains(",Anil,9000000002,Outgoing,30,00:00:30,"))
        // The name holding a comma is quoted. The number keeps its logged +91 form, and 75 s
        // becomes 00:01:15.
        assertTrue(lines[2], lines[2].contains(",\"Ravi, K\",+919812345678,Incoming,75,00:01:15,"))
        // Header, two rows, then the empty piece after the final CRLF.
        assertEquals("", lines[3]); assertEquals(4, lines.size)
    }
}
