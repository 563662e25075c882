/*
 * The app's start as Android and JS use it, under Robolectric: launches MainApplication and
 * MainActivity, calls the registered module as JS would, runs the scheduled poll job against the
 * Supabase stand-in and prints what came back. Run it with the README's start command.
 */
package com.weltavo.app

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import supabase.SupabaseStandIn

/**
 * Robolectric supplies the Android framework, so MainApplication and MainActivity start on the JVM
 * on top of the stubbed React Native classes.
 */
@RunWith(RobolectricTestRunner::class)
// The JDK's own TLS talks to the stand-in; Conscrypt as a provider breaks its EC setup.
@ConscryptMode(ConscryptMode.Mode.OFF)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // setup() drives the activity through create, start and resume, as a launch would.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("launched ${app.javaClass.simpleName} and ${activity.javaClass.simpleName}")
        val module = registeredModule(app)
        val owner = "0b6f1d0e-7c1a-4c55-9a6e-2f4a9d3b8e11"
        val key = "sb_publishable_start_key"
        val watches = mapOf(
            "complete" to Triple("5f3e2d1c-0b9a-4877-a665-544332211001", "6a1b2c3d-4e5f-4071-8293-a4b5c6d7e801", "a".repeat(40)),
            "pending" to Triple("5f3e2d1c-0b9a-4877-a665-544332211002", "6a1b2c3d-4e5f-4071-8293-a4b5c6d7e802", "b".repeat(40)),
        )
        SupabaseStandIn(key).use { supabase ->
            supabase.trustByDefault()
            // The owner is set first, since watch takes an owner too and a setAccount call with
            // another owner wipes what is stored.
            JsPromise().also { module.setAccount(owner, it) }.let { println("setAccount -> ${it.result}") }
            watches.forEach { (state, watch) ->
                val (requestId, bookId, token) = watch
                val promise = JsPromise()
                module.watch(requestId, owner, bookId, "https://localhost", key, token,
                    "Your book is ready", "Tap to open your new book.", promise)
                println("watch $requestId -> ${promise.result}")
                // The state is only asked for when the poll job runs, so setting it after watch is
                // early enough.
                supabase.setState(token, state)
            }
            println("stored: " + File(app.noBackupFilesDir, "book-completion-watches.json").readText())
            // Without this grant the job posts nothing and marks nothing as notified.
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            println("poll job ran: ${runPollJob(app)}")
        }
        val stored = File(app.noBackupFilesDir, "book-completion-watches.json").readText()
        watches.forEach { (state, watch) ->
            val watched = JSONObject(stored).getJSONArray("watches").toString().contains(watch.first)
            println("$state watch ${watch.first}: ${if (watched) "still watched" else "no longer watched"}")
        }
        println("stored after the job: $stored")
        val manager = app.getSystemService(NotificationManager::class.java)
        shadowOf(manager).allNotifications.forEach { notice ->
            val extras = notice.extras
            println("notification: title=${extras.getCharSequence("android.title")} " +
                "text=${extras.getCharSequence("android.text")} " +
                "channel=${manager.getNotificationChannel(notice.channelId).name}")
            // The saved Intent is what a tap on the notification would start.
            val tap = shadowOf(notice.contentIntent).savedIntent
            println("tap opens: ${tap.component?.className} with ${tap.data}")
        }
        // Runs any tasks still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
