/*
 * Wraps the house JSON API in blocking HttpURLConnection calls. The public methods build JSON
 * bodies and pass them to send. send opens a request against base and adds a bearer token from the
 * token lambda, which is read on every request. It reads the body and turns any status of 400 or
 * more into an ApiException. When a reply is a JSON object whose "direct" field is an http(s) URL,
 * send fetches that URL instead and returns its body. openXmltv turns that follow off so it can
 * stream the direct response rather than buffer it.
 */
package ai.zalnezo.rabbitears.data

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Blocking JSON client; call off the main thread. */
class ApiClient(private val base: String, private val token: () -> String?) {

    /** Redeem a pairing code; returns the new device token. */
    fun pair(code: String): String {
        val body = JSONObject().put("code", code).put("name", "Fire TV")
        // pair goes out without auth because the device has no token yet. getString throws a
        // JSONException if the reply has no "token".
        return post("/api/pair", body, auth = false).getString("token")
    }

    /** Resolve a watch target into the server's play response. */
    fun play(type: String, id: String, ext: String?, format: String?): JSONObject {
        val body = JSONObject().put("type", type).put("id", id)
        // A null ext or format is left out of the body rather than sent as null.
        if (ext != null) body.put("ext", ext)
        if (format != null) body.put("format", format)
        return post("/api/play", body, auth = true)
    }

    fun getArray(path: String): JSONArray = JSONArray(get(path))

    fun getObject(path: String): JSONObject = JSONObject(get(path))

    fun putObject(path: String, body: JSONObject) {
        send("PUT", path, body.toString(), auth = true)
    }

    fun postObject(path: String, body: JSONObject): JSONObject =
        post(path, body, auth = true)

    fun delete(path: String) {
        send("DELETE", path, null, auth = true)
    }

    fun openXmltv(): InputStream {
        // This uses a 120-second timeout instead of the 60-second default. With followDirect set
        // to false, send returns the raw reply, so the guide can be streamed below rather than
        // read whole into a String.
        val text = send("GET", "/api/epg/xmltv", null, auth = true, timeoutMs = 120_000, followDirect = false)
        val direct = directUrl(text)
        // With no direct URL, the reply already read is the guide itself, re-encoded with the
        // platform default charset.
        return if (direct == null) ByteArrayInputStream(text.toByteArray())
        else openOrThrow(directConnection(direct, 120_000))
    }

    private fun post(path: String, body: JSONObject, auth: Boolean): JSONObject {
        return JSONObject(send("POST", path, body.toString(), auth))
    }

    private fun get(path: String): String = send("GET", path, null, auth = true)

    private fun send(method: String, path: String, body: String?, auth: Boolean, timeoutMs: Int = 60_000, followDirect: Boolean = true): String {
        val conn = connection(method, path, body, auth, timeoutMs)
        // The body is read before the status check so an error reply's text is available to
        // errorMessage.
        val text = readBody(conn)
        if (conn.responseCode >= 400) {
            throw ApiException(errorMessage(text, conn.responseCode))
        }
        val direct = if (followDirect) directUrl(text) else null
        if (direct != null) {
            val dconn = directConnection(direct, timeoutMs)
            val dtext = readBody(dconn)
            if (dconn.responseCode >= 400) throw ApiException("The lineup host returned ${dconn.responseCode}.")
            return dtext
        }
        return text
    }

    private fun readBody(conn: HttpURLConnection): String {
        // Error statuses are read from errorStream, which can be null, so the null-safe chain
        // falls back to "".
        val input = if (conn.responseCode >= 400) conn.errorStream else conn.inputStream
        return input?.bufferedReader()?.use { it.readText() }.orEmpty()
    }

    private fun openOrThrow(conn: HttpURLConnection): InputStream {
        if (conn.responseCode >= 400) throw ApiException("The lineup host returned ${conn.responseCode}.")
        return conn.inputStream
    }

    private fun directConnection(url: String, timeoutMs: Int): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        // Redirects are followed here, and no Authorization header is sent to the direct host.
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("Accept", "*/*")
        conn.setRequestProperty("User-Agent", "VLC/3.0.20 LibVLC/3.0.20")
        return conn
    }

    /** The "direct" http(s) URL from a JSON reply, or null if there is none. */
    private fun directUrl(text: String): String? {
        val trimmed = text.trim()
        // Arrays and non-JSON bodies return null here without being parsed.
        if (!trimmed.startsWith("{")) return null
        return try {
            // optString gives "" for a missing key. That fails both prefix tests and yields null.
            JSONObject(trimmed).optString("direct").takeIf { it.startsWith("http://") || it.startsWith("https://") }
        } catch (_: Exception) { null }
    }

    private fun connection(method: String, path: String, body: String?, auth: Boolean, timeoutMs: Int): HttpURLConnection {
        val baseTrimmed = base.trimEnd('/')
        val conn = URL(baseTrimmed + path).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeoutMs
        conn.setRequestProperty("Accept", "application/json")
        if (auth) token()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            // Writing the body opens the connection, so every header must be set before this line.
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        return conn
    }

    private fun errorMessage(text: String, code: Int): String = try {
        // A missing or blank "error" falls back to a generic message with the status code.
        JSONObject(text).optString("error").ifBlank { "The house API returned $code." }
    } catch (_: Exception) {
        "The house API returned $code."
    }
}
