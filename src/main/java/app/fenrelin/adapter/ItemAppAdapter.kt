/*
 * Shows a list of AppItem records as cards in a RecyclerView. onCreateViewHolder inflates
 * item_app, ViewHolder looks up its child views once, and onBindViewHolder fills them with the
 * title, an icon loaded through Glide (unless the global hideIcons flag is set) and, for anime,
 * series and movie items, a row of status badges that each show a toast when tapped. The card at
 * position 0 may also hand a guide to AppsListActivity, and a cached boolean controls whether it
 * does. Tapping an active card either launches the configured default app package or passes the
 * item to AppsListActivity.appDetails.
 */
package app.fenrelin.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.fenrelin.AppsListActivity
import app.fenrelin.R
import app.fenrelin.helper.MyGuideView
import app.fenrelin.model.AppItemModal
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Global
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.MyToast
import app.fenrelin.utils.Utils

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy

import smartdevelop.ir.eram.showcaseviewlib.config.Gravity

class ItemAppAdapter(private val act: Activity, private val dataSet: List<AppItemModal.AppItem>
) : RecyclerView.Adapter<ItemAppAdapter.ViewHolder>() {

    /**
     * Holds the lookups done once per inflated view, so rebinding a recycled card does not repeat
     * findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val appName: TextView
        val appIcon: ImageView
        val appIconCenter: ImageView
        val cardAppView: CardView

        val layoutSmallIcons: RelativeLayout

        val icAppAr: ImageView
        val icAppNew: ImageView
        val icAppContinue: ImageView
        val icAppSoon: ImageView
        val icAppBlocked: ImageView
        val icAppFavorite: ImageView

        init {

            appName = view.findViewById(R.id.appName)
            appIcon = view.findViewById(R.id.appIcon)
            appIconCenter = view.findViewById(R.id.appIconCenter)
            cardAppView = view.findViewById(R.id.cardAppView)

            layoutSmallIcons = view.findViewById(R.id.layoutSmallIcons)

            icAppAr = view.findViewById(R.id.icAppAr)
            icAppNew = view.findViewById(R.id.icAppNew)
            icAppContinue = view.findViewById(R.id.icAppContinue)
            icAppSoon = view.findViewById(R.id.icAppSoon)
            icAppBlocked = view.findViewById(R.id.icAppBlocked)
            icAppFavorite = view.findViewById(R.id.icAppFavorite)
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.item_app, viewGroup, false)
        return ViewHolder(view)
    }

    /**
     * Views are reused, so each badge gets both its visibility and its click listener set on every
     * bind, and hidden badges have their listener cleared with null.
     */
    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {

        // The guide is tied to the first card only. The cached flag defaults to true, and the
        // callback passed to MyGuideView.create writes false, so once it has run, later binds skip
        // the guide.
        if (position == 0) {

            try {

                if(Cache.getCacheDataBoolean("guide_appslist_item", true))
                {
                    AppsListActivity.setGuideItem(
                        MyGuideView.create(
                            act,
                            viewHolder.cardAppView,
                            act.getString(R.string.guide_appslist_title_item),
                            act.getString(R.string.guide_appslist_subtitle_item),
                            Gravity.auto
                        ) { Cache.setCacheDataBoolean("guide_appslist_item", false) })
                }

            } catch (ignored: Exception) {
                // the guide is optional; failures are ignored
            }

        }

        viewHolder.appName.text = dataSet[position].title

        // Only these three exact type strings get the badge row and the cropped left icon. Any
        // other type, including null, takes the else branch and uses the centered icon instead.
        if (dataSet[position].type == "anime" || dataSet[position].type == "series" || dataSet[position].type == "movie") {

            viewHolder.layoutSmallIcons.visibility = View.VISIBLE

            viewHolder.appIcon.visibility = View.VISIBLE
            viewHolder.appIconCenter.visibility = View.GONE

            if (!MyApp.getGlobalParams().hideIcons) {
                // appId must be non-null here, or the !! throws during binding. The same holds in
                // the else branch.
                Glide.with(act.baseContext)
                    .load(Global.GET_ICON_URL(dataSet[position].appId!!)).centerCrop()
                    .diskCacheStrategy(DiskCacheStrategy.ALL).into(viewHolder.appIcon)
            }

            // isDubbed is nullable, so comparing with true makes null count as not dubbed. The
            // isNew, continues and blocked badges follow the same rule.
            viewHolder.icAppAr.visibility = if(dataSet[position].isDubbed == true) View.VISIBLE else View.GONE
            if (viewHolder.icAppAr.visibility == View.VISIBLE) {
                viewHolder.icAppAr.setOnClickListener { v ->
                    v.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
                    MyToast.show(act, act.getString(R.string.dubbed))
                }
            }
            else
                viewHolder.icAppAr.setOnClickListener(null)

            viewHolder.icAppNew.visibility = if(dataSet[position].isNew == true) View.VISIBLE else View.GONE
            if (viewHolder.icAppNew.visibility == View.VISIBLE) {
                viewHolder.icAppNew.setOnClickListener { v ->
                    v.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
                    MyToast.show(act, act.getString(R.string.isnew))
                }
            }
            else
                viewHolder.icAppNew.setOnClickListener(null)

            viewHolder.icAppContinue.visibility = if(dataSet[position].continues == true) View.VISIBLE else View.GONE
            if (viewHolder.icAppContinue.visibility == View.VISIBLE) {
                viewHolder.icAppContinue.setOnClickListener { v ->
                    v.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
                    MyToast.show(act, act.getString(R.string.continues))
                }
            }
            else
                viewHolder.icAppContinue.setOnClickListener(null)

            // The item counts as a favorite when its appId equals a favorite's appId with nothing,
            // "_ar" or "_en" appended. For example, favorite "abc" matches items "abc", "abc_ar"
            // and "abc_en".
            viewHolder.icAppFavorite.visibility = if(MyApp.APP_LIST_FAVORITE.firstOrNull{ it.appId == dataSet[position].appId || it.appId + "_ar" == dataSet[position].appId || it.appId + "_en" == dataSet[position].appId } != null) View.VISIBLE else View.GONE
            if (viewHolder.icAppFavorite.visibility == View.VISIBLE) {
                viewHolder.icAppFavorite.setOnClickListener { v ->
                    v.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
                    MyToast.show(act, act.getString(R.string.favorite))
                }
            }
            else
                viewHolder.icAppFavorite.setOnClickListener(null)

            viewHolder.icAppBlocked.visibility = if(dataSet[position].blocked == true) View.VISIBLE else View.GONE
            if (viewHolder.icAppBlocked.visibility == View.VISIBLE) {
                viewHolder.icAppBlocked.setOnClickListener { v ->
                    v.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
                    MyToast.show(act, act.getString(R.string.blocked))
                }
            }
            else
                viewHolder.icAppBlocked.setOnClickListener(null)

            // The soon badge needs blocked to be null or false and active to be exactly false. So
            // it never shows together with the blocked badge, and an item whose active is null
            // shows neither.
            viewHolder.icAppSoon.visibility = if(dataSet[position].blocked != true && dataSet[position].active == false) View.VISIBLE else View.GONE
            if (viewHolder.icAppSoon.visibility == View.VISIBLE) {
                viewHolder.icAppSoon.setOnClickListener { v ->
                    v.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
                    MyToast.show(act, act.getString(R.string.soon))
                }
            }
            else
                viewHolder.icAppSoon.setOnClickListener(null)

        } else {

            viewHolder.appIcon.visibility = View.GONE
            viewHolder.appIconCenter.visibility = View.VISIBLE

            if (!MyApp.getGlobalParams().hideIcons)
                Glide.with(act.baseContext)
                    .load(Global.GET_ICON_URL(dataSet[position].appId!!))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(viewHolder.appIconCenter)
        }

        // This is the reverse of the favorite match: the item's own appId plus a suffix is
        // compared with Cache.playlistId. For example, item "abc" is highlighted when playlistId
        // is "abc", "abc_ar" or "abc_en".
        if(dataSet[position].appId == Cache.playlistId || dataSet[position].appId + "_ar" == Cache.playlistId || dataSet[position].appId + "_en" == Cache.playlistId)
            viewHolder.cardAppView.foreground = ContextCompat.getDrawable(act, R.drawable.card_view_episode_favorit)
        else
            viewHolder.cardAppView.foreground = ContextCompat.getDrawable(act, R.drawable.card_view_episode)

        // Only an explicit false marks an item inactive. A null active is treated like true and
        // gets the normal click behaviour.
        if (dataSet[position].active == false) {
            // Dims the inactive card, and the tap then shows only the app_is_soon toast.
            viewHolder.cardAppView.alpha = 0.7f
            viewHolder.cardAppView.setOnClickListener { v ->
                v.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
                MyToast.show(act, act.getString(R.string.app_is_soon))
            }
        } else {
            viewHolder.cardAppView.setOnClickListener { v ->
                v.startAnimation(AnimationUtils.loadAnimation(act, R.anim.image_click))
                // This global flag is read when the card is tapped, not when it is bound, so a
                // change between those two moments takes effect on the next tap.
                if(MyApp.getGlobalParams().thisAppIsBlockedGoToDefaultApp)
                    Utils.startNewActivity(act, MyApp.getGlobalParams().defaultAppPackage)
                else {
                    try {
                        // appDetails is called only while the activity is alive and only when it
                        // is an AppsListActivity. Any other Activity type makes the tap do nothing
                        // beyond the animation.
                        if (!act.isFinishing && !act.isDestroyed)
                            if (act is AppsListActivity)
                                act.appDetails(dataSet[position])
                    } catch (ex: Exception) {
                        // Any exception from appDetails is shown in a support dialog tagged "1702"
                        // together with its message.
                        MyToast.dialogSupport(act, "1702", ex.message.toString())
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return dataSet.size
    }

    /**
     * Returning the position as the view type gives each position its own type, so RecyclerView
     * reuses a holder only for the same position.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }
}
