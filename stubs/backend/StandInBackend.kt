/*
 * Stand-in for the identity backend, which can't be had here: a JDK HttpServer on 127.0.0.1 (an
 * ephemeral port) that speaks the SDK's four-step protocol under one base, http://127.0.0.1:PORT/api/v1.
 * Its answers are computed from the requests: ids, tokens and codes are issued and checked.
 * A test may set how the next job's status answers: how many 202s first, a result code and note
 * without a token, or an error status with its body.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger

class StandInBackend : AutoCloseable {

    private class Job(var pending: Int, val resultCode: Int?, val resultNote: String?, val error: Pair<Int, String>?)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ids = AtomicInteger()
    private val sessions = ConcurrentHashMap.newKeySet<String>()
    private val jobs = ConcurrentHashMap<String, Job>()
    private val tokens = ConcurrentHashMap<String, String>()

    /** Every request as "METHOD path", in order. */
    val requests = CopyOnWriteArrayList<String>()

    /** The job requests' JSON bodies, in order. */
    val jobRequests = CopyOnWriteArrayList<JSONObject>()

    /** How the status of the next job answers. */
    var pendingPolls = 0
    var resultCode: Int? = null
    var resultNote: String? = null
    var errorStatus: Pair<Int, String>? = null
    var comparison = 0.93

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/v1"

    init {
        server.createContext("/api/v1/") { exchange ->
            exchange.use { handle(it) }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/v1/")
        requests += "${exchange.requestMethod} $path"
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString()
        when ("${exchange.requestMethod} $path") {
            "GET oauth2/authorization" -> authorization(exchange, query)
            "POST authentication/sdk-authentication-request" -> sendJob(exchange, JSONObject(body.ifEmpty { "{}" }))
            "POST authentication/sdk-authentication-request-status" -> status(exchange, JSONObject(body.ifEmpty { "{}" }))
            "POST oauth2/authorize-client" -> authorizeClient(exchange, query)
            else -> answer(exchange, 404, """{"error":"Not found"}""")
        }
    }

    private fun authorization(exchange: HttpExchange, query: Map<String, String>) {
        val clientId = query["client_id"].orEmpty()
        if (clientId.isEmpty() || query["response_type"] != "code") return answer(exchange, 400, """{"error":"client_id and response_type=code are required"}""")
        val session = "oid-${ids.incrementAndGet()}"
        sessions += session
        redirect(exchange, "$baseUrl/oauth2/callback?oauth2_id=$session")
    }

    private fun sendJob(exchange: HttpExchange, request: JSONObject) {
        jobRequests += request
        val problem = when {
            request.optString("oauth2_id") !in sessions -> "oauth2_id is unknown"
            !request.optJSONObject("photo_from_camera")?.optString("front").orEmpty().startsWith("data:image/") -> "photo_from_camera.front must be an image"
            listOf("pinfl", "passport_data", "sdk_hash").none { request.has(it) } -> "pinfl, passport_data or sdk_hash is required"
            !request.has("sdk_hash") && !request.has("birth_date") -> "birth_date is required"
            else -> null
        }
        if (problem != null) return answer(exchange, 400, JSONObject().put("detail", JSONArray().put(JSONObject().put("msg", problem))).toString())
        val jobId = "job-${ids.incrementAndGet()}"
        jobs[jobId] = Job(pendingPolls, resultCode, resultNote, errorStatus)
        answer(exchange, 200, JSONObject().put("job_id", jobId).toString())
    }

    private fun status(exchange: HttpExchange, request: JSONObject) {
        val jobId = request.optString("job_id")
        val job = jobs[jobId] ?: return answer(exchange, 404, """{"detail":[{"msg":"job not found"}]}""")
        if (job.pending > 0) {
            job.pending--
            return answer(exchange, 202, "")
        }
        job.error?.let { (status, body) -> return answer(exchange, status, body) }
        val result = JSONObject().put("comparison_value", comparison)
        if (job.resultCode != null) {
            result.put("result_code", job.resultCode).put("result_note", job.resultNote)
        } else {
            val token = "token-$jobId"
            tokens[token] = jobId
            result.put("access_token", token).put("token_type", "Bearer").put("result_code", 1).put("result_note", "ok")
        }
        answer(exchange, 200, result.toString())
    }

    private fun authorizeClient(exchange: HttpExchange, query: Map<String, String>) {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val jobId = tokens[token] ?: return answer(exchange, 401, """{"error":"invalid token"}""")
        if (query["oauth2_id"] !in sessions) return answer(exchange, 400, """{"error":"oauth2_id is unknown"}""")
        redirect(exchange, "$baseUrl/oauth2/callback?code=code-$jobId")
    }

    private fun redirect(exchange: HttpExchange, location: String) {
        exchange.responseHeaders.add("Location", location)
        answer(exchange, 307, "")
    }

    private fun answer(exchange: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray()
        if (bytes.isNotEmpty()) exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }
}
