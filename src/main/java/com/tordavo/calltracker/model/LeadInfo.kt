/*
 * Holds a tag, project, notes and epoch-millisecond follow-up time keyed by normalized number.
 */
package com.tordavo.calltracker.model

data class LeadInfo(
    val norm: String,
    val number: String = "",
    val name: String? = null,
    val tag: String? = null,
    val project: String? = null,
    val notes: String? = null,
    val followUpAt: Long? = null
)
