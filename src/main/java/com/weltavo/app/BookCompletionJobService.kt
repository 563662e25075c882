/*
 * Runs a scheduled background job that, on a worker thread, takes the watches BookCompletionChecks
 * reports as due, POSTs each watch's token to its status URL and hands every outcome back to
 * BookCompletionChecks. The active field ties the worker to the JobParameters of the current run,
 * and onStopJob or a newer start ends the loop and cancels the finish step. The finish step runs
 * on the main thread, calls jobFinished and then asks scheduleNext for the next run on a separate
 * thread.
 */
package com.weltavo.app

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class BookCompletionJobService : JobService() {
    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because the worker thread and the main-thread callbacks both read and write it.
     */
    @Volatile private var active: JobParameters? = null

    override fun onStartJob(params: JobParameters): Boolean {
        active = params
        Thread({
            try {
                for (watch in BookCompletionChecks.due(applicationContext, System.currentTimeMillis())) {
                    // Stops early once onStopJob has cleared the field or a newer start has
                    // replaced it.
                    if (active != params) return@Thread
                    BookCompletionChecks.applyResult(applicationContext, watch, checkStatus(watch)) { active == params }
                }
            } catch (_: Exception) {
                // The finally block alone owns the platform handoff.
            } finally {
                main.post {
                    // Running on the main thread orders this check with onStopJob, so a stopped or
                    // replaced run neither finishes nor reschedules.
                    if (active != params) return@post
                    active = null
                    // False asks for no platform retry, because scheduleNext arranges the next
                    // run.
                    jobFinished(params, false)
                    Thread({ try { BookCompletionChecks.scheduleNext(applicationContext, true) } catch (_: Exception) {} },
                        "book-completion-reschedule")
                        .start()
                }
            }
        }, "book-completion-status").start()
        // True tells the platform that the work goes on after this method returns.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        if (active == params) active = null
        // True asks the platform to reschedule the stopped job.
        return true
    }

    /**
     * Returns one of four known states, or "retry" for any failed, unexpected or oversized reply.
     */
    private fun checkStatus(watch: BookCompletionWatch): String {
        val connection = (URL(watch.statusUrl).openConnection() as HttpURLConnection)
        try {
            connection.requestMethod = "POST"
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 7_000
            connection.readTimeout = 7_000
            connection.useCaches = false
            connection.doOutput = true
            connection.setRequestProperty("apikey", watch.publicKey)
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            val body = JSONObject().put("p_token", watch.token).toString().toByteArray()
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            // With redirects off, a 3xx reply also lands here.
            if (connection.responseCode != HttpURLConnection.HTTP_OK) return "retry"
            // Responses longer than 1024 characters are treated as a retry.
            val raw = connection.inputStream.bufferedReader().use { reader ->
                StringBuilder().also { output ->
                    val buffer = CharArray(256)
                    while (true) {
                        val read = reader.read(buffer)
                        if (read < 0) break
                        output.appendRange(buffer, 0, read)
                        // With full 256-character reads, a 1,100-character reply passes 1024 after
                        // the fifth read, so reading stops there.
                        if (output.length > 1024) return "retry"
                    }
                }.toString()
            }
            // Any state other than the known ones is retried.
            return when (val state = JSONObject(raw).optString("state")) {
                "complete", "missing", "pending", "failed" -> state
                else -> "retry"
            }
        } catch (_: Exception) {
            // Network errors and malformed JSON both end up here.
            return "retry"
        } finally {
            connection.disconnect()
        }
    }
}
