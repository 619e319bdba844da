/*
 * Posts one on/off state for all relays as JSON to the relay endpoint, with the stored session
 * cookie.
 */
package com.elrilia.mobile.network

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private class SetAllRelaysAction(private val state: Boolean, private val client: ApiClient) {
  operator fun invoke() = run {
    // The Boolean interpolates as a bare JSON literal, e.g. {"state":true}.
    val body = """{"state":$state}""".toRequestBody("application/json".toMediaType())
    client.executeSimple(client.addSessionCookie(Request.Builder().url("${client.baseUrl}/api/relay/all")).post(body).build())
  }
}
