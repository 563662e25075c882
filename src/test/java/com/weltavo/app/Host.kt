/*
 * Does the host's part for the start and the tests: takes the module from the application's
 * registered packages as React Native does, settles promises as JS would see them, and runs the
 * poll job as JobScheduler would.
 */
package com.weltavo.app

import android.app.Application
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.os.Looper
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

const val POLL_JOB = 1280573521

fun registeredModule(app: Application): BookCompletionNotifierModule =
    (app as ReactApplication).reactNativeHost.packages
        .flatMap { it.createNativeModules(ReactApplicationContext(app)) }
        .single { it.name == "BookCompletionNotifier" } as BookCompletionNotifierModule

class JsPromise : Promise {
    var result: Any? = "unsettled"

    override fun resolve(value: Any?) {
        result = value
    }

    override fun reject(code: String, message: String) {
        result = "rejected $code"
    }
}

/** Runs the pending poll job until it finishes and has scheduled its successor; false if none is pending. */
fun runPollJob(app: Application): Boolean {
    val job = app.getSystemService(JobScheduler::class.java).getPendingJob(POLL_JOB) ?: return false
    val service = Robolectric.buildService(BookCompletionJobService::class.java).create().get()
    val params = JobParameters(
        null, null, job.id, job.extras, job.transientExtras, job.clipData, job.clipGrantFlags,
        false, false, false, null, null, null,
    )
    service.onStartJob(params)
    while (!shadowOf(service).isJobFinished) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    Thread.getAllStackTraces().keys.filter { it.name == "book-completion-reschedule" }.forEach { it.join() }
    return true
}
