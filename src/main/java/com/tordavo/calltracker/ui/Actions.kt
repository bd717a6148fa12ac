/*
 * Builds the intents that hand a phone number to the dialer, the SMS app, the contacts app or a
 * wa.me link. Each Context-taking method pairs with a builder that needs no Context, and passes
 * that builder's intent to the private start helper. start launches the intent and shows a short
 * toast instead when no installed app handles it.
 */
package com.tordavo.calltracker.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.widget.Toast
import com.tordavo.calltracker.model.Phone

/** Launches the phone apps for a number. */
object Actions {

    fun call(ctx: Context, number: String) {
        start(ctx, dialIntent(number), "No phone app found")
    }

    // ACTION_DIAL opens the dialer pre-filled without a CALL_PHONE permission
    fun dialIntent(number: String): Intent =
        Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(number)}"))

    /** Opens the contacts app to add [number], pre-filled with [name] when known. */
    fun saveContact(ctx: Context, number: String, name: String?) {
        start(ctx, saveContactIntent(number, name), "No contacts app found")
    }

    /**
     * Setting the raw-contact MIME type makes the contacts app open its insert form. The name
     * extra is added only when it is non-blank, so a null or blank name leaves that field empty.
     */
    fun saveContactIntent(number: String, name: String?): Intent =
        Intent(ContactsContract.Intents.Insert.ACTION).apply {
            type = ContactsContract.RawContacts.CONTENT_TYPE
            putExtra(ContactsContract.Intents.Insert.PHONE, number)
            if (!name.isNullOrBlank()) {
                putExtra(ContactsContract.Intents.Insert.NAME, name)
            }
        }

    fun sms(ctx: Context, number: String) {
        start(ctx, smsIntent(number), "No SMS app found")
    }

    fun smsIntent(number: String): Intent =
        Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(number)}"))

    fun whatsApp(ctx: Context, number: String, text: String = "") {
        start(ctx, whatsAppIntent(number, text), "WhatsApp is not installed")
    }

    fun whatsAppIntent(number: String, text: String = ""): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(whatsAppUrl(number, text)))

    fun whatsAppUrl(number: String, text: String = ""): String {
        val url = "https://wa.me/" + Phone.forWhatsApp(number)
        // Uri.encode percent-escapes the message, so text "hi there" gives "?text=hi%20there" on
        // the link, while blank text gives the bare link.
        return if (text.isNotBlank()) "$url?text=${Uri.encode(text)}" else url
    }

    private fun start(ctx: Context, intent: Intent, fallbackMsg: String) {
        // Only ActivityNotFoundException becomes a toast; any other exception from startActivity
        // reaches the caller.
        try {
            ctx.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(ctx, fallbackMsg, Toast.LENGTH_SHORT).show()
        }
    }
}
