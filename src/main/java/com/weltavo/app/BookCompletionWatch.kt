/*
 * Holds one watched request: its status endpoint and credentials, its notification text, and its
 * timestamps.
 */
package com.weltavo.app

data class BookCompletionWatch(
    val requestId: String,
    val ownerId: String,
    val bookId: String,
    val statusUrl: String,
    val publicKey: String,
    val token: String,
    val notificationTitle: String,
    val notificationBody: String,
    val startedAt: Long,
    val nextCheckAt: Long,
)
