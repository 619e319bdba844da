/*
 * Posts a relay index and a duration in seconds as JSON to the temporary relay endpoint, with the
 * stored session cookie.
 */
package com.elrilia.mobile.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private class TemporaryRelayAction(private val index: Int, private val seconds: Int, private val client: ApiClient) {
  operator fun invoke() = run {
    // E.g. index 1 for 30 seconds gives {"index":1,"seconds":30}.
    val body = """{"index":$index,"seconds":$seconds}""".toRequestBody("application/json".toMediaType())
    client.executeSimple(client.addSessionCookie(Request.Builder().url("${client.baseUrl}/api/relay/temp")).post(body).build())
  }
}
