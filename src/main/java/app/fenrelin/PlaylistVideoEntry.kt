/*
 * A concrete VideoItem subclass that adds no fields or behavior.
 */
package app.fenrelin

import app.fenrelin.model.VideoItemModal

internal class PlaylistVideoEntry : VideoItemModal.VideoItem()
