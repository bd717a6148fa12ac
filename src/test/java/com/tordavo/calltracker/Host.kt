package com.tordavo.calltracker

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.telephony.SubscriptionManager
import com.tordavo.calltracker.data.Db
import com.tordavo.calltracker.data.Repo
import com.tordavo.calltracker.stubs.PhoneBook
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder

/** The device the app runs on under Robolectric: call log and contacts stand-ins, two SIMs, permissions. */
object Host {
    val app get() = RuntimeEnvironment.getApplication()

    /** Installs the stand-ins, SIM 1 (subscription 1) and SIM 2 (subscription 2), and grants the permissions. */
    fun phone(grant: Boolean = true): PhoneBook {
        shadowOf(app.getSystemService(SubscriptionManager::class.java)).setActiveSubscriptionInfos(
            SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
            SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo())
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.POST_NOTIFICATIONS)
        return PhoneBook.install()
    }

    /** Drops the store and the cached snapshot that the last test's application left behind. */
    fun reset() {
        Db.resetForTests()
        Repo.invalidate()
    }

    /** [v] and every view under it, depth first. */
    fun views(v: View): Sequence<View> = sequenceOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /** Runs the main looper until Repo's worker thread and the main thread have nothing left to do. */
    fun settle() {
        repeat(3) {
            var done = false
            Repo.async({}) { done = true }
            val end = System.currentTimeMillis() + 20_000
            while (!done) {
                check(System.currentTimeMillis() < end) { "Repo did not finish" }
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
