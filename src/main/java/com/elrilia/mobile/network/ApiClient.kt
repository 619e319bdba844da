/*
 * Wraps a device's HTTP JSON API in suspend functions that return Result instead of throwing,
 * using OkHttp for transport and Moshi for JSON. Each public call moves to Dispatchers.IO, builds
 * a Request on baseUrl and attaches the stored credentials. It then hands the request to
 * executeSimple, executeSimpleStatusOnly or executeJson, which turn the HTTP status and body into
 * success or failure. mobileLogin fills sessionCookie and mobileToken, and every later request
 * that calls addSessionCookie sends them, so calls needing a login must run after it succeeds.
 */
package com.elrilia.mobile.network

import android.util.Log
import com.elrilia.mobile.model.ApiResponse
import com.elrilia.mobile.model.ConfigResponse
import com.elrilia.mobile.model.DeviceIdentity
import com.elrilia.mobile.model.DeviceStatus
import com.elrilia.mobile.model.MobileHomeResponse
import com.elrilia.mobile.model.MobileLoginResponse
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/**
 * baseUrl is used as a plain prefix before paths such as "/api/status", so it must not end with a
 * slash; with the default NO_COOKIES jar OkHttp keeps no cookies, and credentials travel only
 * through the headers built in addSessionCookie.
 */
class ApiClient(
    internal val baseUrl: String,
    private val cookieJar: CookieJar = CookieJar.NO_COOKIES
) {
    private val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    /**
     * Decodes the shared success/error envelope that executeSimple inspects on command responses.
     */
    internal val jsonAdapter = moshi.adapter(ApiResponse::class.java)
    private val identityAdapter = moshi.adapter(DeviceIdentity::class.java)
    internal val statusAdapter = moshi.adapter(DeviceStatus::class.java)
    private val configAdapter = moshi.adapter(ConfigResponse::class.java)
    private val mobileLoginAdapter = moshi.adapter(MobileLoginResponse::class.java)
    private val mobileHomeAdapter = moshi.adapter(MobileHomeResponse::class.java)

    /**
     * One client serves all calls; a connect, read or write that exceeds 10 seconds throws, and
     * the executors turn that exception into a failed Result.
     */
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Session cookie sent with every request; normalized to a `name=value` form. */
    var sessionCookie: String? = null
        set(value) {
            // Null clears the cookie; otherwise a bare value gains a prefix, e.g. "abc123" becomes
            // "session=abc123", while "rfcontrol_session=x" is kept as is.
            field = value?.let { normalizeSessionCookie(it) }
        }

    /** Mobile token sent as `X-Mobile-Token` and bearer token; blank values are stored as null. */
    var mobileToken: String? = null
        set(value) {
            // " tok " is stored as "tok", and "   " or "" is stored as null, so no empty token
            // header is ever sent.
            field = value?.trim()?.takeIf { it.isNotBlank() }
        }

    /**
     * Because the setter always prefixes a non-null value, this is true exactly when a cookie has
     * been set and not cleared.
     */
    fun hasSessionCookie(): Boolean = !sessionCookie.isNullOrBlank()

    /**
     * Each header is added only when its value is non-null; the token goes out twice, once as
     * X-Mobile-Token and once as a Bearer Authorization header.
     */
    private fun Request.Builder.addSessionCookie(): Request.Builder {
        sessionCookie?.let { addHeader("Cookie", it) }
        mobileToken?.let {
            addHeader("X-Mobile-Token", it)
            addHeader("Authorization", "Bearer $it")
        }
        return this
    }

    /**
     * Lets code that builds its own Request.Builder attach the same Cookie and token headers.
     */
    internal fun addSessionCookie(builder: Request.Builder): Request.Builder = builder.addSessionCookie()

    suspend fun mobileLogin(username: String, password: String): Result<MobileLoginResponse> =
        withContext(Dispatchers.IO) {
            // Clears the old cookie first so a failed login leaves no stale session; mobileToken
            // is not cleared here, and this request sends no credentials.
            sessionCookie = null
            // The username is trimmed, the password is sent exactly as given.
            val json = moshi.adapter(Map::class.java).toJson(
                mapOf(
                    "username" to username.trim(),
                    "password" to password
                )
            )
            val request = Request.Builder()
                .url("$baseUrl/api/mobile/login")
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
            try {
                client.newCall(request).execute().use { response ->
                    val body = response.body?.string().orEmpty()
                    Log.d("Control4Relay", "mobileLogin ${request.url} -> ${response.code}")
                    // A body that is not valid login JSON yields null instead of throwing, so an
                    // HTML error page still falls through to the HTTP-code message.
                    val parsed = runCatching { mobileLoginAdapter.fromJson(body) }.getOrNull()
                    // Both a 2xx status and an explicit success=true are required; a 200 with
                    // success=false is a failure.
                    if (response.isSuccessful && parsed?.success == true) {
                        // A Set-Cookie header wins, with its attributes cut off, e.g.
                        // "rfcontrol_session=ab; Path=/; HttpOnly" gives "rfcontrol_session=ab";
                        // otherwise cookieName "session" and session "xyz" from the body give
                        // "session=xyz".
                        val setCookie = response.headers("Set-Cookie")
                            .firstOrNull { it.startsWith("rfcontrol_session=") }
                        sessionCookie = setCookie?.substringBefore(";")
                            ?: parsed.session?.let { "${parsed.cookieName}=$it" }
                        mobileToken = parsed.token
                        // The returned copy carries the normalized cookie and token as stored, not
                        // the raw body values.
                        Result.success(parsed.copy(session = sessionCookie, token = mobileToken))
                    } else {
                        // The server's own error text is preferred; without it the status code is
                        // mapped by httpError.
                        Result.failure(Exception(parsed?.error ?: httpError(response.code)))
                    }
                }
            } catch (e: Exception) {
                Log.e("Control4Relay", "mobileLogin failed for $baseUrl", e)
                Result.failure(e)
            }
        }

    suspend fun mobileHome(): Result<MobileHomeResponse> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/api/mobile/home")
            .addSessionCookie()
            .header("Accept", "application/json")
            .get()
            .build()
        // Logging is a side effect only; the Result from executeJson is returned unchanged.
        executeJson(request, mobileHomeAdapter).also { result ->
            result.onSuccess { home ->
                val statesLine = home.cards.joinToString { DeviceCardStateSummary(it) }
                Log.d("Control4Relay", "mobileHome sync ok cards=${home.cards.size} $statesLine")
            }
            result.onFailure { e -> Log.e("Control4Relay", "mobileHome sync failed for $baseUrl: ${e.message}", e) }
        }
    }

    suspend fun mobileRelay(sn: String, index: Int, state: Boolean): Result<Boolean> =
        withContext(Dispatchers.IO) {
            // Produces a body such as {"sn":"A1","index":2,"state":true}.
            val json = moshi.adapter(Map::class.java).toJson(
                mapOf(
                    "sn" to sn,
                    "index" to index,
                    "state" to state
                )
            )
            executeSimple(
                Request.Builder()
                    .url("$baseUrl/api/mobile/relay")
                    .addSessionCookie()
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .build()
            )
        }

    suspend fun mobileAllRelay(sn: String, state: Boolean): Result<Boolean> =
        withContext(Dispatchers.IO) {
            val json = moshi.adapter(Map::class.java).toJson(
                mapOf(
                    "sn" to sn,
                    "state" to state
                )
            )
            executeSimple(
                Request.Builder()
                    .url("$baseUrl/api/mobile/relay/all")
                    .addSessionCookie()
                    .post(json.toRequestBody("application/json".toMediaType()))
                    .build()
            )
        }

    suspend fun login(pin: String): Result<DeviceStatus> = withContext(Dispatchers.IO) {
        // Runs the login action with the PIN and this client on the IO dispatcher and returns
        // whatever it yields.
        ApiClientLoginAction(pin, this@ApiClient)()
    }

    suspend fun isReachable(): Boolean {
        // Any failure of getIdentity, including an HTTP error status, an empty body or bad JSON,
        // counts as unreachable, not only a lost connection.
        return getIdentity().isSuccess
    }

    suspend fun logout(): Result<Boolean> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/api/logout")
            .addSessionCookie()
            .post("".toRequestBody(null))
            .build()
        // A non-2xx reply here gives success(false), not a failure, so callers must check the
        // Boolean.
        executeSimpleStatusOnly(request)
    }

    suspend fun getIdentity(): Result<DeviceIdentity> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/api/identity")
            .addSessionCookie()
            .get()
            .build()
        executeJson(request, identityAdapter)
    }

    suspend fun getStatus(): Result<DeviceStatus> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/api/status")
            .addSessionCookie()
            .get()
            .build()
        executeJson(request, statusAdapter)
    }

    suspend fun setRelay(index: Int, state: Boolean): Result<Boolean> = withContext(Dispatchers.IO) {
        val json = moshi.adapter(Map::class.java).toJson(
            mapOf(
                "index" to index,
                "state" to state
            )
        )
        executeSimple(
            Request.Builder()
                .url("$baseUrl/api/relay")
                .addSessionCookie()
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
        )
    }

    suspend fun toggleRelay(index: Int): Result<Boolean> = withContext(Dispatchers.IO) {
        val json = moshi.adapter(Map::class.java).toJson(mapOf("index" to index))
        executeSimple(
            Request.Builder()
                .url("$baseUrl/api/relay/toggle")
                .addSessionCookie()
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
        )
    }

    suspend fun setAllRelays(state: Boolean): Result<Boolean> = withContext(Dispatchers.IO) {
        val json = moshi.adapter(Map::class.java).toJson(mapOf("state" to state))
        executeSimple(
            Request.Builder()
                .url("$baseUrl/api/relay/all")
                .addSessionCookie()
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
        )
    }

    suspend fun temporaryRelay(index: Int, seconds: Int): Result<Boolean> = withContext(Dispatchers.IO) {
        val json = moshi.adapter(Map::class.java).toJson(
            mapOf(
                "index" to index,
                "seconds" to seconds
            )
        )
        executeSimple(
            Request.Builder()
                .url("$baseUrl/api/relay/temporary")
                .addSessionCookie()
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
        )
    }

    suspend fun getConfig(): Result<ConfigResponse> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/api/config")
            .addSessionCookie()
            .get()
            .build()
        executeJson(request, configAdapter)
    }

    suspend fun updateConfig(
        deviceName: String? = null,
        staSsid: String? = null,
        staPass: String? = null,
        pin: String? = null,
        buttonMode: Int? = null,
        relayNames: List<String>? = null
    ): Result<Boolean> = withContext(Dispatchers.IO) {
        // Only the fields that were given are sent
        val fields = buildMap<String, Any> {
            deviceName?.let { put("deviceName", it) }
            staSsid?.let { put("staSsid", it) }
            staPass?.let { put("staPass", it) }
            pin?.let { put("pin", it) }
            buttonMode?.let { put("buttonMode", it) }
            relayNames?.let { put("relayNames", it) }
        }
        // If every argument is null the body is just "{}".
        val json = moshi.adapter(Map::class.java).toJson(fields)
        executeSimple(
            Request.Builder()
                .url("$baseUrl/api/config")
                .addSessionCookie()
                .post(json.toRequestBody("application/json".toMediaType()))
                .build()
        )
    }

    suspend fun getSchedules(): Result<String> = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("$baseUrl/api/schedules")
            .addSessionCookie()
            .get()
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (response.isSuccessful) {
                    // The schedules are returned as raw text without parsing; an empty 2xx body
                    // gives success("").
                    Result.success(response.body?.string().orEmpty())
                } else {
                    Result.failure(Exception(httpError(response.code)))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun setSchedules(relayIndex: Int, schedulesJson: String): Result<Boolean> =
        withContext(Dispatchers.IO) {
            executeSimple(
                Request.Builder()
                    .url("$baseUrl/api/schedules?relay=$relayIndex")
                    .addSessionCookie()
                    .post(schedulesJson.toRequestBody("application/json".toMediaType()))
                    .build()
            )
        }

    suspend fun setAllSchedules(schedulesJson: String): Result<Boolean> =
        withContext(Dispatchers.IO) {
            executeSimple(
                Request.Builder()
                    .url("$baseUrl/api/schedules/all")
                    .addSessionCookie()
                    .post(schedulesJson.toRequestBody("application/json".toMediaType()))
                    .build()
            )
        }

    suspend fun restart(): Result<Boolean> = withContext(Dispatchers.IO) {
        executeSimple(
            Request.Builder()
                .url("$baseUrl/api/restart")
                .addSessionCookie()
                .post("".toRequestBody(null))
                .build()
        )
    }

    /**
     * Ignores the body completely; only exceptions become failures.
     */
    private fun executeSimpleStatusOnly(request: Request): Result<Boolean> {
        return try {
            client.newCall(request).execute().use { response ->
                Result.success(response.isSuccessful)
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Succeeds on a 2xx whose body is missing, unparseable (including empty) or has success=true;
     * e.g. 200 with {"success":false,"error":"Bad PIN"} fails with "Bad PIN", and 500 with an HTML
     * page fails with "HTTP 500".
     */
    internal fun executeSimple(request: Request): Result<Boolean> {
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string()
                val parsed = body?.let { runCatching { jsonAdapter.fromJson(it) }.getOrNull() }
                if (response.isSuccessful && (parsed == null || parsed.success)) {
                    Result.success(true)
                } else {
                    Result.failure(Exception(parsed?.error ?: httpError(response.code)))
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Checks run in order: status first, then empty or blank body, then decoding; the early
     * returns leave the whole function, and use still closes the response.
     */
    internal fun <T> executeJson(
        request: Request,
        adapter: JsonAdapter<T>
    ): Result<T> {
        return try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return Result.failure(Exception(httpError(response.code)))
                }
                val body = response.body?.string()
                if (body.isNullOrBlank()) {
                    return Result.failure(Exception("Empty body"))
                }
                // A body holding JSON null decodes to null and becomes "Parse error", while
                // malformed JSON throws and is returned as that exception.
                adapter.fromJson(body)?.let { Result.success(it) }
                    ?: Result.failure(Exception("Parse error"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    private fun httpError(code: Int): String = when (code) {
        // Both codes give the same message; any other code becomes text such as "HTTP 404".
        302, 401 -> "Login required"
        else -> "HTTP $code"
    }

    companion object {
        /** Prefixes `session=` unless the value already starts with `session=` or `rfcontrol_session=`. */
        internal fun normalizeSessionCookie(raw: String): String =
            if (raw.startsWith("session=") || raw.startsWith("rfcontrol_session=")) {
                raw
            } else {
                "session=$raw"
            }

        fun create(ip: String, port: Int = 80): ApiClient {
            val clean = ip.trim()
                .removePrefix("http://")
                .removePrefix("https://")
                .substringBefore('/')
                .substringBefore(':')
            val baseUrl = "http://$clean:$port"
            return ApiClient(baseUrl)
        }
    }
}
