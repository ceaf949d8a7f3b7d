/*
 * Fetches a response body as a string. The body is decoded with the charset from the response
 * headers, re-encoded with that same charset, then read as UTF-8. The result, with cache headers
 * parsed from the response, goes to the listener when Volley delivers it.
 */
package app.fenrelin.helper

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser

import java.io.UnsupportedEncodingException
import java.nio.charset.Charset

class VolleyUTF8EncodingStringRequest(
    method: Int,
    url: String,
    private val mListener: Response.Listener<String>,
    errorListener: Response.ErrorListener
) : Request<String>(method, url, errorListener) {


    override fun deliverResponse(response: String) {
        mListener.onResponse(response)
    }


    override fun parseNetworkResponse(response: NetworkResponse): Response<String> {
        val charset: Charset = Charset.forName(HttpHeaderParser.parseCharset(response.headers))
        return try {
            // When there is no charset header, Volley's parser returns ISO-8859-1, and decoding
            // and re-encoding in it gives back the same bytes. So UTF-8 text such as the bytes C3
            // A9 comes out as é on the next line, not as two Latin-1 characters.
            val responseUTF8 = String(response.data, charset).toByteArray(charset)
            val responseUTF8String = String(responseUTF8, Charset.forName("UTF-8"))
            Response.success(responseUTF8String, HttpHeaderParser.parseCacheHeaders(response))
        } catch (e: UnsupportedEncodingException) {
            Response.error(ParseError(e))
        }
    }

}
