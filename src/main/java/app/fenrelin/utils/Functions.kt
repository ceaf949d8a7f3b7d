/*
 * Reads an input stream to its end and decodes the bytes as UTF-8, returning null if reading
 * throws an IOException.
 */
package app.fenrelin.utils

import java.io.IOException
import java.io.InputStream

abstract class Functions {
    companion object {
        fun inputStreamToString(inputStream: InputStream): String? {
            try {
                val bytes = inputStream.readBytes()
                return String(bytes)
            } catch (e: IOException) {
                return null
            }
        }
    }
}
