/*
 * Renders a list of video items as cards in two modes: rows whose type is "app" show only a
 * channel icon, and every other row shows an episode title, an optional subtitle and a border. The
 * border reflects the episode's state, and a tap on an episode card asks the hosting
 * PlayerActivity to play it. Because RecyclerView reuses holders between rows, each bind branch
 * sets the visibility and foreground of every view it relies on.
 */
package app.fenrelin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.fenrelin.PlayerActivity
import app.fenrelin.R
import app.fenrelin.model.VideoItemModal.VideoItem
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Global
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.MyToast

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.makeramen.roundedimageview.RoundedImageView

import java.util.ArrayList
import java.util.Objects

/**
 * A null dataSet is treated as an empty list by getItemCount, so no rows are bound.
 */
class ItemEpisodeAdapter(
    private val act: Activity,
    private val dataSet: ArrayList<VideoItem>?
) :
    RecyclerView.Adapter<ItemEpisodeAdapter.ViewHolder>() {
    /**
     * Looks up the card's child views once per holder so that binding does not search the layout
     * again.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val card: CardView = view.findViewById(R.id.card)
        val epTitle: TextView = view.findViewById(R.id.epTitle)
        val epSubTitle: TextView = view.findViewById(R.id.epSubTitle)
        val appImage: RoundedImageView = view.findViewById(R.id.appImage)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(viewGroup.context)
                .inflate(R.layout.item_episode, viewGroup, false)
        )
    }

    /**
     * RecyclerView only binds positions below getItemCount, which is 0 for a null dataSet, so the
     * !! here always sees a non-null list.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        if (dataSet!![position].type == "app") {
            viewHolder.epTitle.visibility = View.GONE
            viewHolder.epSubTitle.visibility = View.GONE
            viewHolder.appImage.visibility = View.VISIBLE
            // Removes any episode border left by an earlier bind of this holder.
            viewHolder.card.foreground = null
            // When the global hideIcons flag is set, no image is requested for this row.
            if (!MyApp.getGlobalParams().hideIcons) {
                Glide.with(act.baseContext).load(Global.GET_ICON_URL(dataSet.get(position).channel!!))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewHolder.appImage)
            }

            // animations
            viewHolder.card.setOnClickListener {
                // For app rows a tap only plays the click animation and starts no playback.
                viewHolder.card.startAnimation(
                    AnimationUtils.loadAnimation(act, R.anim.image_click)
                )
            }
        } else {
            // Undoes the app-row layout, since this holder may last have shown an icon.
            viewHolder.appImage.visibility = View.GONE
            viewHolder.epTitle.visibility = View.VISIBLE
            viewHolder.epTitle.text = dataSet!![position].title
            if (dataSet[position].subTitle != null) {
                viewHolder.epSubTitle.text = dataSet[position].subTitle
                viewHolder.epSubTitle.visibility = View.VISIBLE
            } else {
                viewHolder.epSubTitle.visibility = View.GONE
            }
            // The selected state wins over the done state. An episode equal to the player's
            // current selection gets the selected border even if Cache marks it done.
            if (Objects.equals(
                    dataSet[position].episodeNo,
                    PlayerActivity.getSelectedPositionEpisodeGlobal()
                )
            ) {
                viewHolder.card.foreground =
                    ContextCompat.getDrawable(act, R.drawable.card_view_episode_selected)
            } else if (dataSet[position].episodeNo?.let { Cache.getIsDone(it) } == true) {
                viewHolder.card.foreground =
                    ContextCompat.getDrawable(act, R.drawable.card_view_episode_done)
            } else viewHolder.card.foreground =
                ContextCompat.getDrawable(act, R.drawable.card_view_episode)
            // animations
            viewHolder.card.setOnClickListener {
                viewHolder.card.startAnimation(
                    AnimationUtils.loadAnimation(act, R.anim.image_click)
                )

                // Catches the exception a null seasonNo or episodeNo throws at !! and any
                // exception from selectedVideo, and reports it in a support dialog under code
                // "1701" with the exception message.
                try {
                    // Under any other host activity a tap only animates.
                    if (act is PlayerActivity)
                        // Passes the position this holder was bound at, along with the row's
                        // season and episode numbers.
                        act.selectedVideo(act, dataSet[position].seasonNo!!, dataSet[position].episodeNo!!, position)
                } catch (ex: Exception) {
                    MyToast.dialogSupport(act, "1701", ex.message.toString())
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // Returns 0 rather than throwing when no list was supplied.
        return if (dataSet != null) dataSet.size else 0
    }
}
