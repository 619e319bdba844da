/*
 * Logs in by posting the trimmed PIN as JSON, then stores the session cookie on the shared
 * ApiClient so later requests can attach it. The device status comes from the login body when that
 * body parses as a status; otherwise an extra authenticated status request fetches it. Network and
 * parsing failures come back as a failed Result.
 */
package com.elrilia.mobile.network

import com.elrilia.mobile.model.DeviceStatus
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal class ApiClientLoginAction(private val pin: String, private val client: ApiClient) {
  operator fun invoke(): Result<DeviceStatus> {
    val payload = pin.trim()
    // Cleared first so any failed attempt leaves the client without a session.
    client.sessionCookie = null
    val request = Request.Builder()
      .url("${client.baseUrl}/api/login")
      .header("Accept", "application/json")
      .header("Content-Type", "application/json")
      .post("""{"pin":"${payload.escapeJson()}"}""".toRequestBody("application/json".toMediaType()))
      .build()
    val response = try {
      client.client.newCall(request).execute()
    } catch (exception: Exception) {
      return Result.failure(exception)
    }
    return try {
      response.use { current ->
        val body = current.body?.string()
        val parsed = body?.let { runCatching { client.jsonAdapter.fromJson(it) }.getOrNull() }
        // A missing or unparsable body on a 2xx response is not an error here.
        if (!current.isSuccessful || parsed?.success == false) {
          return Result.failure(Exception(parsed?.error ?: "Invalid PIN"))
        }

        // E.g. 'session=abc; Path=/' yields 'session=abc'; having no such pair counts as a failed
        // login.
        val sessionCookie = current.headers("Set-Cookie")
          .asSequence()
          .flatMap { header -> header.split(";").asSequence() }
          .map(String::trim)
          .firstOrNull { candidate -> candidate.startsWith("session=") }
          ?: return Result.failure(Exception("Invalid PIN"))

        client.sessionCookie = ApiClient.normalizeSessionCookie(sessionCookie)
        val statusFromBody = body?.let { runCatching { client.statusAdapter.fromJson(it) }.getOrNull() }
        if (statusFromBody != null) {
          return Result.success(statusFromBody)
        }

        val statusRequest = client.addSessionCookie(Request.Builder().url("${client.baseUrl}/api/status"))
          .get()
          .build()
        val status = client.executeJson(statusRequest, client.statusAdapter)
          .getOrElse { exception ->
            client.sessionCookie = null
            return Result.failure(Exception("Login failed: ${exception.message}"))
          }

        Result.success(status)
      }
    } catch (exception: Exception) {
      Result.failure(exception)
    }
  }
}
