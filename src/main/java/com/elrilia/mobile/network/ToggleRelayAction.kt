/*
 * Posts only a relay index as JSON to the toggle endpoint, attaching the stored session cookie; no
 * target state is sent.
 */
package com.elrilia.mobile.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private class ToggleRelayAction(private val index: Int, private val client: ApiClient) {
  operator fun invoke() = run {
    // E.g. index 3 gives {"index":3}.
    val body = """{"index":$index}""".toRequestBody("application/json".toMediaType())
    client.executeSimple(client.addSessionCookie(Request.Builder().url("${client.baseUrl}/api/relay/toggle")).post(body).build())
  }
}
