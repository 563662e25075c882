/*
 * Tracks pending book-completion checks for one account in a JSON file under no-backup storage,
 * polls them through a single persisted JobScheduler job, and posts a notification when a check
 * reports completion. Every public method is synchronized and rereads the file before writing, so
 * the file is the only shared state and each change is a read-modify-write. An account switch
 * wipes the file and cancels the job and earlier notifications. A new watch is stored and the job
 * scheduled; each job run takes the due watches, applies each status result, then reschedules for
 * the earliest nextCheckAt.
 */
package com.weltavo.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.PersistableBundle
import android.util.AtomicFile
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException

object BookCompletionChecks {
    /**
     * ownerId is null when the file is absent or its owner fails validation; notified holds
     * request IDs whose notification was actually posted.
     */
    private data class State(
        val ownerId: String?,
        val watches: List<BookCompletionWatch> = emptyList(),
        val notified: List<String> = emptyList(),
    )

    private const val FILE = "book-completion-watches.json"
    private const val CHANNEL = "book_completion"
    /**
     * One fixed job ID means at most one poll job exists, and scheduling again with the same ID
     * replaces it.
     */
    private const val ACTIVE_JOB = 1280573521
    /**
     * One week is 604,800,000 ms; due drops watches whose startedAt is at least this old.
     */
    private const val WEEK = 7L * 24 * 60 * 60 * 1000

    /**
     * AtomicFile commits a write only on finishWrite, so readers see either the old contents or
     * the new ones.
     */
    private fun store(context: Context) =
        AtomicFile(File(context.noBackupFilesDir, FILE))

    private fun read(context: Context): State {
        val file = store(context)
        val root =
            try {
                // Only a missing file counts as empty state; other read or parse errors reach the
                // caller.
                JSONObject(String(file.readFully(), Charsets.UTF_8))
            } catch (_: FileNotFoundException) {
                return State(null)
            }
        // An absent or non-matching owner yields an empty State, so every stored watch and
        // notified ID is ignored.
        val owner = root.optString("ownerId").takeIf { canonicalId.matches(it) }
            ?: return State(null)
        val arr = root.optJSONArray("watches") ?: JSONArray()
        val notifiedArr = root.optJSONArray("notified") ?: JSONArray()
        return State(
            owner,
            List(arr.length()) { i ->
                val item = arr.getJSONObject(i)
                // Owner is not stored per watch; each entry is rebuilt with the file's owner.
                BookCompletionWatch(
                    item.getString("requestId"),
                    owner,
                    item.getString("bookId"),
                    item.getString("statusUrl"),
                    item.getString("publicKey"),
                    item.getString("token"),
                    item.getString("title"),
                    item.getString("body"),
                    item.getLong("startedAt"),
                    item.getLong("nextCheckAt"),
                )
            },
            List(notifiedArr.length()) { i -> notifiedArr.getString(i) },
        )
    }

    private fun save(context: Context, state: State) {
        val arr = JSONArray()
        state.watches.forEach { watch ->
            arr.put(
                JSONObject()
                    .put("requestId", watch.requestId)
                    .put("bookId", watch.bookId)
                    .put("statusUrl", watch.statusUrl)
                    .put("publicKey", watch.publicKey)
                    .put("token", watch.token)
                    .put("title", watch.notificationTitle)
                    .put("body", watch.notificationBody)
                    .put("startedAt", watch.startedAt)
                    .put("nextCheckAt", watch.nextCheckAt),
            )
        }
        val json =
            JSONObject()
                .put("ownerId", state.ownerId.orEmpty())
                .put("watches", arr)
                .put("notified", JSONArray(state.notified))
        val file = store(context)
        val out = file.startWrite()
        try {
            out.write(json.toString().toByteArray(Charsets.UTF_8))
            // On any exception the partial write is discarded and the error rethrown, so the
            // caller never proceeds as if the state were saved.
            file.finishWrite(out)
        } catch (error: Exception) {
            file.failWrite(out)
            throw error
        }
    }

    @Synchronized
    fun setAccount(context: Context, owner: String?) {
        val previous = read(context)
        // Same owner keeps all state and only makes sure the job is scheduled.
        if (previous.ownerId == owner) {
            scheduleNext(context)
            return
        }
        save(context, State(owner))
        context.getSystemService(JobScheduler::class.java).cancel(ACTIVE_JOB)
        val manager = context.getSystemService(NotificationManager::class.java)
        // Cancels by tag requestId and id 1, the same pair showNotice posts with, so the previous
        // account's notifications disappear.
        previous.notified.forEach { requestId -> manager.cancel(requestId, 1) }
    }

    @Synchronized
    fun watch(context: Context, watch: BookCompletionWatch): Boolean {
        val state = read(context)
        // A watch for another owner is refused; an already notified request reports success
        // without being re-added, so it cannot notify twice.
        if (state.ownerId != watch.ownerId) return false
        if (watch.requestId in state.notified) return true
        val existing = state.watches.firstOrNull { it.requestId == watch.requestId }
        // An entry with the same token is left untouched, keeping its nextCheckAt; a new request
        // or a new token replaces the entry.
        if (existing?.token != watch.token) {
            val without = state.watches.filterNot { it.requestId == watch.requestId }
            save(context, state.copy(watches = without + watch))
        }
        return scheduleNext(context)
    }

    @Synchronized
    fun due(context: Context, now: Long): List<BookCompletionWatch> {
        val fresh = read(context)
        // Expired watches are removed and persisted here even if none is due.
        val active = fresh.watches.filter { now - it.startedAt < WEEK }
        if (active.size != fresh.watches.size) {
            save(context, fresh.copy(watches = active))
        }
        // At most four, earliest first; the rest wait for a later run.
        return active
            .filter { it.nextCheckAt <= now }
            .sortedBy { it.nextCheckAt }
            .take(4)
    }

    @Synchronized
    fun applyResult(
        context: Context,
        watch: BookCompletionWatch,
        result: String,
        isActive: () -> Boolean,
    ) {
        // Checked first so a run that is no longer active leaves the state alone.
        if (!isActive()) return
        val fresh = read(context)
        if (fresh.ownerId != watch.ownerId) return
        // Requiring the same token discards results for a watch that was replaced or removed
        // meanwhile.
        if (fresh.watches.none { it.requestId == watch.requestId && it.token == watch.token }) return
        val without = fresh.watches.filterNot { it.requestId == watch.requestId }
        val now = System.currentTimeMillis()
        // Age counts from startedAt, not from the last check.
        val age = now - watch.startedAt
        if (result == "complete") {
            // The request is marked notified only if the notification was really posted.
            val notified = if (showNotice(context, watch)) fresh.notified + watch.requestId else fresh.notified
            save(context, fresh.copy(watches = without, notified = notified))
            return
        }
        // Failed drops the watch at once; missing is tolerated for the first 180,000 ms, then
        // dropped. Any other result is rescheduled below.
        if (result == "failed" || (result == "missing" && age >= 3 * 60 * 1000L)) {
            save(context, fresh.copy(watches = without))
            return
        }
        // Poll less often the longer the book has been pending.
        val delay = when {
            // Example: age 10 min gives a check in 1 min, age 2 h in 5 min, age 7 h in 30 min.
            // Rescheduling is left to scheduleNext.
            age < 15 * 60 * 1000L -> 60_000L
            age < 6 * 60 * 60 * 1000L -> 5 * 60_000L
            else -> 30 * 60_000L
        }
        save(
            context,
            fresh.copy(watches = without + watch.copy(nextCheckAt = now + delay)),
        )
    }

    @Synchronized
    fun scheduleNext(context: Context, finishedJob: Boolean = false): Boolean {
        // No watches means nothing to schedule, reported as success.
        val next = read(context).watches.minOfOrNull { it.nextCheckAt } ?: return true
        val scheduler = context.getSystemService(JobScheduler::class.java)
        val now = System.currentTimeMillis()
        // Example: a check due 2 s ago still waits 5,000 ms.
        val delay = (next - now).coerceAtLeast(5_000)
        // Unless finishedJob is set, a pending job that runs by the next check is kept as is and
        // counts as success.
        val pendingAt = if (finishedJob) null else scheduler.getPendingJob(ACTIVE_JOB)?.extras?.getLong("runAt", Long.MAX_VALUE)
        if (pendingAt != null && pendingAt <= now + delay) return true
        val job =
            JobInfo.Builder(
                ACTIVE_JOB,
                ComponentName(context, BookCompletionJobService::class.java),
            )
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(delay)
                .setPersisted(true)
                .setExtras(PersistableBundle().apply { putLong("runAt", now + delay) })
                .build()
        return scheduler.schedule(job) == JobScheduler.RESULT_SUCCESS
    }

    /**
     * Returning false when nothing is shown keeps the request out of notified.
     */
    private fun showNotice(context: Context, watch: BookCompletionWatch): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (!manager.areNotificationsEnabled()) return false
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        // The book ID travels in the data URI, sent explicitly to MainActivity.
        val open =
            Intent(
                Intent.ACTION_VIEW,
                Uri.parse("lumetrove://book-complete/${watch.bookId}"),
            )
                .setClass(context, MainActivity::class.java)
                .setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                )
        // Intents with different data URIs are distinct, so each book keeps its own PendingIntent
        // despite request code 0.
        val pending =
            PendingIntent.getActivity(
                context,
                0,
                open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
        val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating an existing channel keeps the user's settings for it.
                manager.createNotificationChannel(
                    NotificationChannel(
                        CHANNEL,
                        context.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT,
                    ),
                )
                // The user may have switched the channel off.
                val channel = manager.getNotificationChannel(CHANNEL)
                if (channel?.importance == NotificationManager.IMPORTANCE_NONE) return false
                Notification.Builder(context, CHANNEL)
            } else {
                @Suppress("DEPRECATION") Notification.Builder(context)
            }
        val notification =
            builder
                .setSmallIcon(R.drawable.book_completion_icon)
                .setContentTitle(watch.notificationTitle)
                .setContentText(watch.notificationBody)
                .setStyle(Notification.BigTextStyle().bigText(watch.notificationBody))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setCategory(Notification.CATEGORY_STATUS)
                .build()
        return try {
            // The requestId tag with id 1 gives each request its own notification; a
            // SecurityException counts as not shown.
            manager.notify(watch.requestId, 1, notification)
            true
        } catch (_: SecurityException) {
            false
        }
    }
}
