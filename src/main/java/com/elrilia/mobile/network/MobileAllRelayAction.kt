/*
 * Posts a form with action=all to the device relay endpoint so one state applies to every relay of
 * the given sn, attaching the stored session cookie.
 */
package com.elrilia.mobile.network

import okhttp3.FormBody
import okhttp3.Request

private class MobileAllRelayAction(private val sn: String, private val state: Boolean, private val client: ApiClient) {
  operator fun invoke() = run {
    val body = FormBody.Builder()
      .add("sn", sn)
      .add("action", "all")
      .add("state", state.toString())
      .build()
    client.executeSimple(client.addSessionCookie(Request.Builder().url("${client.baseUrl}/api/device/relay")).post(body).build())
  }
}
