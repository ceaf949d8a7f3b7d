/*
 * Creates a Media3 OkHttp data source factory with a 60-second read timeout and the given user
 * agent. Each call builds a new client.
 */
package app.fenrelin.helper

import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

abstract class OkHttp {
    companion object {
        fun init(userAgent: String): OkHttpDataSource.Factory {
            val builder: OkHttpClient.Builder = OkHttpClient.Builder()
            builder.readTimeout(60, TimeUnit.SECONDS)
            return OkHttpDataSource.Factory(builder.build())
                .setUserAgent(userAgent);
        }
    }
}
