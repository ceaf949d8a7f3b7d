/*
 * Captures the generic List<SeasonItem> type so Gson can deserialize season lists.
 */
package app.fenrelin

import app.fenrelin.model.SeasonItemModal
import com.google.gson.reflect.TypeToken

internal class SeasonListTypeToken : TypeToken<List<SeasonItemModal.SeasonItem>>()
