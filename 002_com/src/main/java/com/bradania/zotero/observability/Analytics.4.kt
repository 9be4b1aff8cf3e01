package com.bradania.zotero.observability

import com.bradania.zotero.billing.OpenRepairFirst
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.ServerKind
import com.bradania.zotero.webdav.ServerUrl
import com.bradania.zotero.zotero.ZoteroApiException
import java.io.IOException
import java.util.concurrent.CancellationException

object Analytics {

// --- purchase ---

    fun purchaseRepairFirst(gate: Analytics.PaywallGate, cause: OpenRepairFirst.Cause) {
        purchase("Purchase.repairFirst", mapOf("gate" to gate.wire, "cause" to cause.wire))
    }

    /** Every purchase signal also carries the store it went through. */
    private fun purchase(name: String, parameters: Map<String, String> = emptyMap()) {
        signal(name, parameters + ("store" to store.wire))
    }

// --- notifications ---

    /** Where a notification permission prompt was shown. */
    enum class NotificationAsk(val wire: String) {
        TRIAL_START("trial_start"),
        DOWNLOAD("download"),
        REMINDERS("reminders"),
        READING_PLAN("reading_plan"),
    }

    /** The answer to a notification permission request. */
    enum class PermissionAnswer(val wire: String) {
        ALLOWED("allowed"),
        DENIED("denied"),
        PROVISIONAL("provisional");

        companion object {
            /** Maps a granted flag to [ALLOWED] or [DENIED]. */
            fun of(granted: Boolean) = if (granted) ALLOWED else DENIED
        }
    }

    /** The kinds of reminder notification. */
    enum class ReminderKind(val wire: String) {
        TIP("tip"),
        OFFER("offer"),
        ENDING("ending"),
        DAY1("day1"),
        DAY3("day3"),
    }

    fun notificationPermission(at: NotificationAsk, answer: PermissionAnswer) {
        signal("Notification.permission", mapOf("at" to at.wire, "answer" to answer.wire))
    }

    fun reminderScheduled(kind: ReminderKind, link: Boolean) {
        signal("Reminder.scheduled", mapOf("kind" to kind.wire, "link" to link.yesNo()))
    }

    fun reminderDelivered(kind: ReminderKind) {
        signal("Reminder.delivered", mapOf("kind" to kind.wire))
    }

    fun reminderOpened(kind: ReminderKind, link: Boolean) {
        signal("Reminder.opened", mapOf("kind" to kind.wire, "link" to link.yesNo()))
    }

    private fun Boolean.yesNo() = if (this) "yes" else "no"

// --- milestones ---

    fun milestoneReached(step: Milestones.Step, installAge: String) {
        signal("Milestone.reached", mapOf("step" to step.wire, "install_age" to installAge))
    }

// --- features ---

    /** How a feature was invoked. */
    enum class Via(val wire: String) {
        MENU("menu"),
        KEY("key"),
        TOOLBAR("toolbar"),
        CONTEXT_MENU("context_menu"),
        BUTTON("button"),
        DRAG("drag"),
        MOUSE_BUTTON("mouse_button"),
        SWIPE("swipe"),
        TOOL_RAIL("tool_rail"),
    }

    /** Only the optional fields that are present are sent. */
    fun featureUsed(
        feature: Feature,
        via: Analytics.Via? = null,
        surface: Analytics.Surface? = null,
    ) {
        signal("Feature.used", buildMap {
            put("feature", feature.wire)
            via?.let { put("via", it.wire) }
            surface?.let { put("surface", it.wire) }
        })
    }

    /** Where a feature was used. */
    enum class Surface(val wire: String) {
        PDF("pdf"),
        READING("reading"),
        LIBRARY("library"),
        THEME("theme"),
        SHELF("shelf"),
    }

    /** Where a `Theme.sent` came from. */
    enum class ThemeSurface(val wire: String) {
        PDF_SELECTION("pdf_selection"),
        PDF_ANNOTATION("pdf_annotation"),
        READING_SELECTION("reading_selection"),
        READING_MARKUP("reading_markup"),
        TOOLBAR("toolbar"),
        KEY("key"),
    }

    fun themeSent(surface: Analytics.ThemeSurface) {
        signal("Theme.sent", mapOf("surface" to surface.wire))
        Milestones.reach(Milestones.Step.FIRST_THEME_SEND)
    }

    fun themeSourceOpened(found: Boolean) {
        signal("Theme.sourceOpened", mapOf("found" to flag(found)))
    }

    /** How a PDF add was started. */
    enum class AddVia(val wire: String) {
        ADD_BUTTON("add_button"),
        KEY("key"),
        DROP("drop"),
        SHARE("share"),
        WATCH_FOLDER("watch_folder"),
    }

    fun pdfAddSucceeded(
        itemType: String,
        source: String,
        seconds: Double,
        bytes: Long,
        state: String,
        via: Analytics.AddVia? = null,
    ) {
        signal("PDFAdd.succeeded", buildMap {
            put("item_type", itemType)
            put("source", source)
            put("seconds", UsageMeter.Band.seconds(seconds))
            put("size", bytesBand(bytes))
            put("state", state)
            via?.let { put("via", it.wire) }
        })
    }

    fun pdfAddFailed(
        stage: String,
        reason: Analytics.FailureReason,
        itemType: String,
        state: String,
        via: Analytics.AddVia? = null,
    ) {
        signal("PDFAdd.failed", buildMap {
            put("stage", stage)
            put("reason", reason.wire)
            put("item_type", itemType)
            put("state", state)
            via?.let { put("via", it.wire) }
        })
    }

    fun pdfAddItemTypeFallback(rejected: String, outcome: String) {
        signal("PDFAdd.itemTypeFallback", mapOf("rejected" to rejected, "outcome" to outcome))
    }

    fun pdfAddOrphanCleanup(trigger: String, outcome: String) {
        signal("PDFAdd.orphanCleanup", mapOf("trigger" to trigger, "outcome" to outcome))
    }

    fun transferFinished(kind: String, outcome: String, process: String, state: String) {
        signal("Transfer.finished", mapOf("kind" to kind, "outcome" to outcome, "process" to process, "state" to state))
    }

    fun transferNotified(kind: String, succeeded: Boolean, result: String) {
        signal("Transfer.notified", mapOf(
            "kind" to kind,
            "succeeded" to if (succeeded) "yes" else "no",
            "result" to result,
        ))
    }

    /** Classifies a transfer's error into a closed outcome value. */
    fun transferOutcome(error: Throwable?): String = when {
        error == null -> "ok"
        error is CancellationException -> "cancelled"

        // HTTP status class, e.g. "http_4xx".
        error is ZoteroApiException && error.code in 100..599 ->
            "http_${error.code / 100}xx"

        error is IOException -> "network"
        else -> "no_response"
    }

    fun bytesBand(bytes: Long): String = when {
        bytes < 1_000_000L -> "<1MB"
        bytes < 10_000_000L -> "1-10MB"
        bytes < 50_000_000L -> "10-50MB"
        else -> "50MB+"
    }

// --- watch folder ---

    /** One scan of the watch folder; the counts are sent as bands. */
    fun watchFolderScanned(
        found: Int,
        added: Int,
        renamed: Int,
        failed: Int,
        mode: String,
    ) {
        signal("WatchFolder.scanned", mapOf(
            "found" to UsageMeter.Band.count(found),
            "added" to UsageMeter.Band.count(added),
            "renamed" to UsageMeter.Band.count(renamed),
            "failed" to UsageMeter.Band.count(failed),
            "mode" to mode,
        ))
    }

// --- WebDAV ---

    fun webDavConfigured(serverKind: ServerKind, scheme: ServerUrl.Scheme) {
        signal(
            "WebDAV.configured",
            mapOf("serverKind" to serverKind.wire, "scheme" to scheme.wire),
        )
    }

    fun webDavVerified(
        outcome: ServerCheck.Outcome,
        serverKind: ServerKind,
        /** True when the check created the remote directory; a verified check then reports `created_dir`. */
        createdDir: Boolean = false,
    ) {
        val outcome = if (createdDir && outcome.verified) "created_dir" else outcome.wire
        signal("WebDAV.verified", mapOf("outcome" to outcome, "serverKind" to serverKind.wire))
    }

    /** `size` is only sent when the byte count is known. */
    fun webDavDownloaded(
        outcome: WebDavDownload,
        bytes: Long? = null,
        via: WebDavVia? = null,
    ) {
        signal("WebDAV.downloaded", buildMap {
            put("outcome", outcome.wire)
            bytes?.let { put("size", bytesBand(it)) }
            via?.let { put("via", it.wire) }
        })
    }

    fun webDavUploaded(
        outcome: WebDavUpload,
        stage: String,
        bytes: Long,
        kind: WebDavUploadKind = WebDavUploadKind.PDF,
    ) {
        signal("WebDAV.uploaded", mapOf(
            "kind" to kind.wire,
            "outcome" to outcome.wire,
            "stage" to stage,
            "size" to bytesBand(bytes),
        ))
    }
}
