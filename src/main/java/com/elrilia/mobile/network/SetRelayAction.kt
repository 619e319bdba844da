/*
 * Posts a JSON index and state to the relay endpoint to set one relay, attaching the stored
 * session cookie.
 */
package com.elrilia.mobile.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private class SetRelayAction(private val index: Int, private val state: Boolean, private val client: ApiClient) {
  operator fun invoke() = run {
    // E.g. index 2 and state false give {"index":2,"state":false}.
    val body = """{"index":$index,"state":$state}""".toRequestBody("application/json".toMediaType())
    client.executeSimple(client.addSessionCookie(Request.Builder().url("${client.baseUrl}/api/relay")).post(body).build())
  }
}
