/*
 * Checks two network paths against the local test server. A Volley call for a missing file must
 * report exactly one error, a string starting "Response{" with code=404. The UTF-8 string request
 * must decode bodies as UTF-8 whatever charset the Content-Type names.
 */
package app.fenrelin

import app.fenrelin.helper.VolleyUTF8EncodingStringRequest
import app.fenrelin.utils.API
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkTest : AppTest() {
    @Test
    fun volleyFailureFallsBackToOkHttpAndReportsOnce() {
        val act = start(FaqActivity::class.java).get()
        val calls = CopyOnWriteArrayList<String>()
        API.callVolley(act, "https://${server.host()}/api/v6-60/none.json", { calls += "done" }, { calls += it })
        waitFor { calls.isNotEmpty() }
        // The sleep and idle give a late second callback time to arrive, so the size check below
        // catches a duplicate report.
        Thread.sleep(300)
        idle(1000)
        assertEquals(1, calls.size)
        assertTrue(calls[0], calls[0].startsWith("Response{") && "code=404" in calls[0])
    }

    @Test
    fun requestReadsTheBodyAsUtf8WhateverTheHeaderCharset() {
        val req = VolleyUTF8EncodingStringRequest(Request.Method.GET, "https://${server.host()}/", {}, {})
        // parseNetworkResponse is not public, so it is reached by reflection and fed hand-built
        // responses. The same UTF-8 bytes go through under three headers, one of them naming
        // ISO-8859-1.
        val parse = VolleyUTF8EncodingStringRequest::class.java
            .getDeclaredMethod("parseNetworkResponse", NetworkResponse::class.java).apply { isAccessible = true }
        val text = "نور café"
        for (type in listOf("text/plain; charset=ISO-8859-1", "application/json; charset=utf-8", "text/plain")) {
            val res = parse.invoke(req, NetworkResponse(200, text.toByteArray(Charsets.UTF_8),
                mapOf("Content-Type" to type), false)) as Response<*>
            assertEquals(type, text, res.result)
        }
    }
}
