/*
 * Checks account and watch arguments from JavaScript before they reach BookCompletionChecks, so
 * only matching IDs and tokens, bounded keys and texts, and a bare HTTPS base URL are stored.
 * setAccount rejects its promise on failure, while watch resolves false and otherwise resolves
 * with the result of BookCompletionChecks.watch. The status URL in the stored watch comes from the
 * base URL.
 */
package com.weltavo.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.net.URI

class BookCompletionNotifierModule(private val context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    override fun getName(): String = "BookCompletionNotifier"

    @ReactMethod
    fun setAccount(ownerId: String?, promise: Promise) {
        try {
            // A null ownerId skips the pattern check and is passed on as is.
            if (ownerId != null) require(canonicalId.matches(ownerId))
            BookCompletionChecks.setAccount(context, ownerId)
            promise.resolve(null)
        } catch (_: Exception) {
            promise.reject("BOOK_COMPLETION_ACCOUNT", "Could not update the book notification account.")
        }
    }

    @ReactMethod
    fun watch(
        requestId: String,
        ownerId: String,
        bookId: String,
        supabaseUrl: String,
        publishableKey: String,
        completionToken: String,
        localizedTitle: String,
        localizedBody: String,
        promise: Promise,
    ) {
        try {
            require(listOf(requestId, ownerId, bookId).all(canonicalId::matches))
            require(completionTokenPattern.matches(completionToken))
            require(publishableKey.length in 16..4096)
            // The key becomes a request header value, so whitespace and control characters are
            // refused.
            require(publishableKey.none { it.isWhitespace() || it.isISOControl() })
            require(localizedTitle.isNotBlank() && localizedTitle.length <= 160)
            require(localizedBody.isNotBlank() && localizedBody.length <= 512)
            val endpoint = URI(supabaseUrl)
            // Only bare HTTPS project URLs on the default port are accepted.
            require(endpoint.scheme == "https" && endpoint.host != null && endpoint.userInfo == null &&
                endpoint.query == null && endpoint.fragment == null && (endpoint.path == "" || endpoint.path == "/") &&
                (endpoint.port == -1 || endpoint.port == 443))
            // One timestamp serves as both startedAt and nextCheckAt.
            val now = System.currentTimeMillis()
            promise.resolve(BookCompletionChecks.watch(
                context,
                BookCompletionWatch(
                    requestId,
                    ownerId,
                    bookId,
                    endpoint.resolve("/rest/v1/rpc/check_automatic_book_watch").toString(),
                    publishableKey,
                    completionToken,
                    localizedTitle,
                    localizedBody,
                    now,
                    now,
                ),
            ))
        } catch (_: Exception) {
            // Any invalid input resolves to false instead of rejecting, so JavaScript always
            // receives a value.
            promise.resolve(false)
        }
    }
}
