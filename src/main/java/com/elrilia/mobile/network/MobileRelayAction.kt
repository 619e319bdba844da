/*
 * Posts a form with action=set to the device relay endpoint to set one relay by index for the
 * given sn. The stored session cookie is attached, and the outcome is whatever executeSimple
 * returns.
 */
package com.elrilia.mobile.network

import okhttp3.FormBody
import okhttp3.Request

private class MobileRelayAction(private val sn: String, private val index: Int, private val state: Boolean, private val client: ApiClient) {
  operator fun invoke() = run {
    // Index and state go as text fields, e.g. index=2 and state=true.
    val body = FormBody.Builder()
      .add("sn", sn)
      .add("index", index.toString())
      .add("action", "set")
      .add("state", state.toString())
      .build()
    client.executeSimple(client.addSessionCookie(Request.Builder().url("${client.baseUrl}/api/device/relay")).post(body).build())
  }
}
