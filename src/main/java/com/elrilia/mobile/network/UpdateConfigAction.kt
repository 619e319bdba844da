/*
 * Sends a partial configuration update as a hand-built JSON object to the config endpoint, with
 * the stored session cookie. The escapeJson helper here makes string values safe to embed, and
 * login uses it for the PIN too.
 */
package com.elrilia.mobile.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Escapes backslashes, quotes and control characters so the value can sit inside a JSON string literal.
internal fun String.escapeJson(): String = replace("\\", "\\\\").replace("\"", "\\\"")
  .replace(Regex("[\\x00-\\x1f]")) { "\\u%04x".format(it.value[0].code) }

private class UpdateConfigAction(
  private val deviceName: String?,
  private val staSsid: String?,
  private val staPass: String?,
  private val pin: String?,
  private val buttonMode: Int?,
  private val relayNames: List<String>?,
  private val client: ApiClient
) {
  operator fun invoke() = run {
    // Only non-null fields are written, so a null leaves that setting out; with every field null
    // the body is {}.
    val payload = buildList {
      deviceName?.let { add("\"deviceName\":\"${it.escapeJson()}\"") }
      staSsid?.let { add("\"staSsid\":\"${it.escapeJson()}\"") }
      staPass?.let { add("\"staPass\":\"${it.escapeJson()}\"") }
      pin?.let { add("\"pin\":\"${it.escapeJson()}\"") }
      buttonMode?.let { add("\"buttonMode\":$it") }
      // E.g. relay names A and B become "relayNames":["A","B"], and an empty list becomes [].
      relayNames?.let { add("\"relayNames\":${it.joinToString(",", "[", "]") { value -> "\"${value.escapeJson()}\"" }}") }
    }.joinToString(",")
    val body = "{$payload}".toRequestBody("application/json".toMediaType())
    client.executeSimple(client.addSessionCookie(Request.Builder().url("${client.baseUrl}/api/config")).post(body).build())
  }
}
