/*
 * The ID and token shapes that BookCompletionNotifierModule checks before storing and that
 * BookCompletionChecks.read requires of a stored owner.
 */
package com.weltavo.app

/** A canonical lower-case hyphenated UUID. */
val canonicalId = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

/** A bounded run of URL-safe token characters. */
val completionTokenPattern = Regex("[A-Za-z0-9_-]{32,256}")
