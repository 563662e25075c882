package com.weltavo.app

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import supabase.SupabaseStandIn

@RunWith(RobolectricTestRunner::class)
// The JDK's own TLS talks to the stand-in; Conscrypt as a provider breaks its EC setup.
@ConscryptMode(ConscryptMode.Mode.OFF)
class BookCompletionTest {
    /**
     * JUnit builds a new instance for each test, so these are looked up afresh every time.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val module = registeredModule(app)
    private val scheduler = app.getSystemService(JobScheduler::class.java)
    private val notices = app.getSystemService(NotificationManager::class.java)
    private val file = File(app.noBackupFilesDir, "book-completion-watches.json")
    private lateinit var supabase: SupabaseStandIn

    @Before
    fun startSupabase() {
        supabase = SupabaseStandIn(KEY).apply { trustByDefault() }
        // setAccount resolves null on success; a rejection would show here as a string.
        assertNull(call { module.setAccount(OWNER, it) })
    }

    @After
    fun stopSupabase() = supabase.close()

    /**
     * Gives "unsettled" if the block never settles the promise.
     */
    private fun call(block: (JsPromise) -> Unit) = JsPromise().also(block).result

    /**
     * The two-digit suffix keeps the last group at 12 hex digits: request(7) ends in 544332211007,
     * so n must stay within 0 to 99 to give a canonical ID.
     */
    private fun request(n: Int) = "5f3e2d1c-0b9a-4877-a665-5443322110%02d".format(n)

    /** Watches request n through the module, with the given state set on the stand-in. */
    private fun watch(
        n: Int,
        state: String? = null,
        url: String = "https://localhost",
        key: String = KEY,
        token: String = "token-$n-".padEnd(40, 'x'),
        title: String = "Your book is ready",
    ): Any? {
        state?.let { supabase.setState(token, it) }
        return call { module.watch(request(n), OWNER, BOOK, url, key, token, title, "Tap to open it.", it) }
    }

    private fun stored() = JSONObject(file.readText())

    private fun storedWatches() = stored().getJSONArray("watches").let { arr ->
        List(arr.length()) { arr.getJSONObject(it) }.associateBy { it.getString("requestId") }
    }

    /** Moves a stored watch's start and next check the given time into the past. */
    private fun age(n: Int, millis: Long) {
        val root = stored()
        val watches = root.getJSONArray("watches")
        for (i in 0 until watches.length()) {
            val watch = watches.getJSONObject(i)
            if (watch.getString("requestId") != request(n)) continue
            // Both times move back together, so the watch looks older and is also due at once.
            watch.put("startedAt", watch.getLong("startedAt") - millis)
            watch.put("nextCheckAt", watch.getLong("nextCheckAt") - millis)
        }
        file.writeText(root.toString())
    }

    @Test
    fun watchStoresValidWatchAndSchedulesPollJob() {
        assertEquals(true, watch(1, url = "https://example.supabase.co"))
        val stored = storedWatches().getValue(request(1))
        // The stored status URL is the given base plus the RPC path.
        assertEquals("https://example.supabase.co/rest/v1/rpc/check_automatic_book_watch", stored.getString("statusUrl"))
        assertEquals(BOOK, stored.getString("bookId"))
        assertNotNull(scheduler.getPendingJob(POLL_JOB))
    }

    @Test
    fun watchResolvesFalseForInvalidInput() {
        // A blank title, a plain-http URL and a 5-character token, below the 32 the token pattern
        // needs, each resolve false.
        assertEquals(false, watch(1, title = " "))
        assertEquals(false, watch(2, url = "http://localhost"))
        assertEquals(false, watch(3, token = "short"))
        assertTrue(storedWatches().isEmpty())
        assertNull(scheduler.getPendingJob(POLL_JOB))
    }

    @Test
    fun setAccountKeepsSameOwnerAndWipesForAnother() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        watch(1, "complete")
        watch(2, "pending")
        runPollJob(app)
        assertEquals(1, shadowOf(notices).size())
        // The job already dropped the complete watch; setting the same owner again leaves the
        // pending one in place.
        assertNull(call { module.setAccount(OWNER, it) })
        assertEquals(setOf(request(2)), storedWatches().keys)

        // Another owner clears the watches and cancels the job, and afterwards no notification is
        // left posted.
        assertNull(call { module.setAccount("7c9e6679-7425-40de-944b-e07fc1f90ae7", it) })
        assertTrue(storedWatches().isEmpty())
        assertNull(scheduler.getPendingJob(POLL_JOB))
        assertEquals(0, shadowOf(notices).size())
        assertEquals("rejected BOOK_COMPLETION_ACCOUNT", call { module.setAccount("NOT-AN-ID", it) })
    }

    @Test
    fun pollJobAppliesEachOutcomeAndSchedulesTheNextRun() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        watch(1, "complete")
        // Only the complete watch ends up in the notified list; failed and complete are both
        // dropped, and pending stays.
        watch(2, "failed")
        watch(3, "pending")
        val first = scheduler.getPendingJob(POLL_JOB)
        val before = System.currentTimeMillis()
        assertTrue(runPollJob(app))
        val after = System.currentTimeMillis()
        assertEquals(setOf(request(3)), storedWatches().keys)
        assertEquals(listOf(request(1)), stored().getJSONArray("notified").let { a -> List(a.length()) { a.getString(it) } })
        val nextCheck = storedWatches().getValue(request(3)).getLong("nextCheckAt")
        // The pending watch's next check is 60 s after the run, so it must fall between before +
        // 60000 and after + 60000.
        assertTrue(nextCheck in before + 60_000..after + 60_000)
        val next = scheduler.getPendingJob(POLL_JOB)
        assertNotSame(first, next)
        // The successor job waits more than 50 s.
        assertTrue(next!!.minLatencyMillis > 50_000)
    }

    @Test
    fun missingIsKeptForThreeMinutesAndAWeekOldWatchIsDropped() {
        watch(1)
        watch(2)
        watch(3, "pending")
        age(1, 2 * 60_000L)
        age(2, 3 * 60_000L)
        age(3, 7 * 24 * 60 * 60_000L)
        runPollJob(app)
        // A watch missing for 2 minutes is kept, one missing for 3 minutes is dropped, and a
        // pending watch is dropped once a week old.
        assertEquals(setOf(request(1)), storedWatches().keys)
    }

    @Test
    fun oneRunChecksAtMostFourWatches() {
        (1..5).forEach { watch(it, "failed") }
        runPollJob(app)
        assertEquals(1, storedWatches().size)
    }

    @Test
    fun refusedOrOversizedRepliesAreRetried() {
        watch(1, "complete", key = "sb_publishable_wrong_key")
        watch(2, "complete".padEnd(1100, ' '))
        runPollJob(app)
        val now = System.currentTimeMillis()
        assertEquals(setOf(request(1), request(2)), storedWatches().keys)
        storedWatches().values.forEach { assertTrue(it.getLong("nextCheckAt") > now + 50_000) }
        assertEquals(0, shadowOf(notices).size())
    }

    @Test
    fun completionNoticeOpensTheBookInMainActivity() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        watch(1, "complete")
        runPollJob(app)
        // The notice is tagged with the request ID and has ID 1.
        val notice = shadowOf(notices).getNotification(request(1), 1)
        assertEquals("Your book is ready", notice.extras.getCharSequence("android.title").toString())
        assertEquals("Tap to open it.", notice.extras.getCharSequence("android.text").toString())
        assertEquals(app.getString(R.string.app_name), notices.getNotificationChannel(notice.channelId).name)
        assertEquals(R.drawable.book_completion_icon, notice.smallIcon.resId)
        val tap = shadowOf(notice.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // A tap opens MainActivity with the book's deep link.
        assertEquals("lumetrove://book-complete/$BOOK", tap.dataString)
    }

    @Test
    fun deniedNotificationPermissionPostsNothingAndMarksNothing() {
        watch(1, "complete")
        runPollJob(app)
        assertEquals(0, shadowOf(notices).size())
        assertEquals(0, stored().getJSONArray("notified").length())
    }

    private companion object {
        const val OWNER = "0b6f1d0e-7c1a-4c55-9a6e-2f4a9d3b8e11"
        const val BOOK = "6a1b2c3d-4e5f-4071-8293-a4b5c6d7e801"
        const val KEY = "sb_publishable_test_key"
    }
}
