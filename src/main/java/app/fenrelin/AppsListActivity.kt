/*
 * Shows the app catalogue as a tabbed, searchable list in landscape, and opens a details dialog
 * for a chosen item that can lead into playback. Tab selection and search both end in setList,
 * which swaps in a new ItemAppAdapter over a filtered copy of MyApp.APP_LIST or the favourites.
 * The dialog's play buttons run loadRewardAd first and then switchHelper. switchHelper fetches the
 * playlist, stores it and its parameters in Cache and MyApp.appContainer, then finishes this task
 * and starts PlayerActivity. The last tab and last query are kept so that returning to the screen
 * restores them.
 */
package app.fenrelin

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.RelativeLayout
import androidx.annotation.OptIn
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.media3.common.util.UnstableApi
import androidx.recyclerview.widget.RecyclerView
import app.fenrelin.adapter.ItemAppAdapter
import app.fenrelin.helper.MyDatabase
import app.fenrelin.helper.MyGuideView
import app.fenrelin.model.AppItemModal
import app.fenrelin.utils.Analytic
import app.fenrelin.utils.API
import app.fenrelin.utils.Cache
import app.fenrelin.utils.Global
import app.fenrelin.utils.MyApp
import app.fenrelin.utils.MyToast
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxRewardedAd
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputLayout
import com.jakewharton.processphoenix.ProcessPhoenix
import java.util.Calendar
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import smartdevelop.ir.eram.showcaseviewlib.GuideView

/**
 * The activity reads shared state from MyApp and Cache on every tab change rather than holding its
 * own copy of the catalogue, so the lists it shows always reflect the current values of those
 * globals.
 */
@OptIn(UnstableApi::class)
class AppsListActivity : AppCompatActivity() {
    private lateinit var cardView: CardView
    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var searchLayout: TextInputLayout
    private lateinit var fabBack: AppCompatImageButton
    private lateinit var searchView: AppCompatEditText
    private lateinit var emptyList: AppCompatTextView
    /**
     * Holds the last non-empty query, lowercased. Tab 8 reruns it when reselected, so the search
     * results survive switching tabs.
     */
    private var lastTextSearch: String = ""

    /**
     * Wraps the base context so that resources resolve in the language stored in Cache.lang.
     */
    override fun attachBaseContext(newBase: Context) {
        val config = Configuration()
        // Only a non-empty stored language overrides the configuration. The device font scale is
        // copied in because setToDefaults would otherwise reset it.
        if (Cache.lang != null && Cache.lang != "") {
            config.setToDefaults()
            config.fontScale = newBase.resources.configuration.fontScale
            config.setLocale(Locale(Cache.lang))
        }
        val context = newBase.createConfigurationContext(config)
        super.attachBaseContext(context)
    }
    /**
     * The tab listener, search box, back button and first-run guide are wired here. The list
     * itself is filled later, in onStart through setSelected, so it is rebuilt each time the
     * activity becomes visible.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // set default orientation
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        // set content view
        setContentView(R.layout.activity_apps_list)

        //get components
        tabLayout = findViewById(R.id.tabLayout)
        cardView = findViewById(R.id.cardView)
        recyclerView = findViewById(R.id.recyclerView)
        searchView = findViewById(R.id.searchView)
        searchLayout = findViewById(R.id.searchLayout)
        fabBack = findViewById(R.id.fabBack)
        emptyList = findViewById(R.id.emptyList)

        tabLayout.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                try {
                    // Stores the tab in the shared container so that onStart can restore it after
                    // the activity is recreated. A failure opens the support dialog with code
                    // 1300.
                    setSelected(tab.position)
                    MyApp.appContainer?.lastPositionSelectedInTabs = tab.position
                }catch (ex: Exception){
                    MyToast.dialogSupport(this@AppsListActivity,"1300", ex.message.toString())
                }
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        searchLayout.placeholderText = getString(R.string.search_about_flavor)
        // Every editor action hides the keyboard and is consumed, but only search or done actually
        // runs a search.
        searchView.setOnEditorActionListener { v, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
                // An empty box searches for the literal word "temp". setSearchList suppresses the
                // no-results toast for that word, so clearing the query gives no warning.
                if (v.text == null || v.text.isEmpty()) {
                    setSearchList("temp")
                }else{
                    lastTextSearch = v.text.toString().lowercase()
                    setSearchList(lastTextSearch)
                }
            }
            val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(v.windowToken, 0)
            return@setOnEditorActionListener true
        }

        // Raises the back button above the list and tabs so it stays tappable where they overlap.
        fabBack.bringToFront()
        fabBack.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        //guideView
        if(Cache.getCacheDataBoolean("guide_appslist", true)){
            try{
                MyGuideView.create(this,tabLayout,
                    getString(R.string.guide_appslist_title),
                    getString(R.string.guide_appslist_subtitle),
                ){
                    //when skip guideView
                    Cache.setCacheDataBoolean("guide_appslist", false)
                    //show the item
                    guideItem?.build()?.show()
                }.build().show()
            } catch (_: Exception){}
        }
    }
    /**
     * Orientation is requested again here as well as in onCreate, and isRunning marks the span
     * between onStart and onStop.
     */
    override fun onStart() {
        super.onStart()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        isRunning = true
        // A stored position of -1 means no tab was chosen before. In that case two or more
        // favourites open the favourites tab (0). Otherwise the anime tab (1) opens, or the series
        // tab (3) when the package name contains ".cukur.". For example, one favourite under such
        // a package gives index 3.
        if(MyApp.appContainer?.lastPositionSelectedInTabs == -1){
            var index = 1
            if(MyApp.APP_LIST_FAVORITE.size < 2){
                if(packageName.contains(".cukur.")){
                    index = 3
                }
            }else index = 0
            setSelected(index)
        }else setSelected(MyApp.appContainer!!.lastPositionSelectedInTabs)
    }

    override fun onStop() {
        super.onStop()
        isRunning = false
    }
    /**
     * Moves the tab strip to the given index and fills the list for it. Tabs 1 to 4 filter by
     * type, and when the language is "en" only items with haveEnglish are kept. Tabs 5 to 7 filter
     * by a single flag, and tab 8 is search.
     */
    fun setSelected(index: Int){
        tabLayout.setScrollPosition(index, 0F, true)
        tabLayout.getTabAt(index)?.select()
        // Hides the search card and shows the empty label by default. setList then recalculates
        // the empty label, and tab 8 turns the card back on.
        cardView.visibility = View.GONE
        emptyList.visibility = View.VISIBLE
        try{
            when(index){
                0 -> setList(MyApp.APP_LIST_FAVORITE)
                1 -> setList(MyApp.APP_LIST!!.filter { it.type == "anime" && (if(Cache.lang == "en") it.haveEnglish == true else true) }.toMutableList() as ArrayList<AppItemModal.AppItem>)
                2 -> setList(MyApp.APP_LIST!!.filter { it.type == "cartoon" && (if(Cache.lang == "en") it.haveEnglish == true else true) }.toMutableList() as ArrayList<AppItemModal.AppItem>)
                3 -> setList(MyApp.APP_LIST!!.filter { it.type == "series" && (if(Cache.lang == "en") it.haveEnglish == true else true) }.toMutableList() as ArrayList<AppItemModal.AppItem>)
                4 -> setList(MyApp.APP_LIST!!.filter { it.type == "movie" && (if(Cache.lang == "en") it.haveEnglish == true else true) }.toMutableList() as ArrayList<AppItemModal.AppItem>)
                5 -> setList(MyApp.APP_LIST!!.filter { it.continues == true }.toMutableList() as ArrayList<AppItemModal.AppItem>)
                6 -> setList(MyApp.APP_LIST!!.filter { it.isNew == true }.toMutableList() as ArrayList<AppItemModal.AppItem>)
                7 -> setList(MyApp.APP_LIST!!.filter { it.isDubbed == true }.toMutableList() as ArrayList<AppItemModal.AppItem>)
                // The search tab starts from items of type "temp" and shows the search card. It
                // then reruns the last query, or focuses the box after layout when there is none.
                8 -> {
                    setList(MyApp.APP_LIST!!.filter { it.type == "temp" }.toMutableList() as ArrayList<AppItemModal.AppItem>)
                    cardView.visibility = View.VISIBLE
                    emptyList.visibility = View.GONE
                    if(lastTextSearch != ""){
                        setSearchList(lastTextSearch)
                    }else{
                        searchView.post {searchView.requestFocus()}
                    }
                }
            }
        }catch (ex: Exception){
            if(index == 0){
                Cache.resetFavorite()
            }
            setList(MyApp.APP_LIST)
        }
    }
    /**
     * Returns the number of items shown, which setSearchList uses to decide on its toast. Each
     * call builds a new adapter instead of updating the old one.
     */
    private fun setList(list: ArrayList<AppItemModal.AppItem>?): Int {
        if(list != null){
            // An empty list shows the empty label only while the search card is hidden. During
            // search, the toast from setSearchList takes its place.
            emptyList.visibility = if(list.size == 0) {
                if(cardView.visibility == View.VISIBLE){
                    View.GONE
                }else{
                    View.VISIBLE
                }
            } else {
                View.GONE
            }
            recyclerView.visibility = if(list.size == 0) {
                View.GONE
            } else {
                View.VISIBLE
            }
            val adapter = ItemAppAdapter(this@AppsListActivity, list)
            recyclerView.adapter = adapter
            return list.size
        }else{
            MyToast.show(this, getString(R.string.restarting_force))
            ProcessPhoenix.triggerRebirth(this)
        }
        return 0
    }
    /**
     * Matches the query as a substring of tags, both titles and appId, after lowercasing each
     * field. The query itself is not lowercased here, so callers pass it already lowercased.
     */
    private fun setSearchList(word: String){
        try{
            val list = MyApp.APP_LIST!!.filter {
                // The last test replaces each run of underscores in appId with a space. For
                // example, appId "one_piece" then matches the query "one piece".
                it.tags?.lowercase()?.contains(word) == true ||
                        it.title_ar?.lowercase()?.contains(word) == true ||
                            it.title_en?.lowercase()?.contains(word) == true ||
                                it.appId?.lowercase()?.contains(word) == true ||
                                    it.appId?.lowercase()?.replace("_+".toRegex(), " ")?.contains(word) == true
            }.toMutableList() as ArrayList<AppItemModal.AppItem>
            val listSize = setList(list)
            // The no-results toast is skipped for "temp", the word used when the search box is
            // empty.
            if (listSize == 0 && word != "temp") {
                MyToast.show(this, getString(R.string.empty_list_in_search), false)
            }
        }catch (ex: Exception){
            // Errors, including a null catalogue, open the support dialog with code 1301-1.
            MyToast.dialogSupport(this,"1301-1", ex.message.toString())
        }
    }
    /**
     * Builds a full-screen, non-cancelable dialog for one item, so it closes only through its own
     * buttons. Badges show the item's flags, the play buttons start the ad-then-load flow, and one
     * button removes the item from favourites.
     */
    @SuppressLint("SetTextI18n")
    fun appDetails(appItem: AppItemModal.AppItem){
        val dialog = Dialog(this, android.R.style.Theme_NoTitleBar_Fullscreen)
        dialog.setContentView(R.layout.dialog_app_details)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(getColor(R.color.bg_app_details)))
        dialog.setCancelable(false)

        // When splash images are enabled, the item's splash is loaded through Glide into a custom
        // target. Its alpha is set to 70 out of 255, so it sits faintly behind the dialog content.
        if(!MyApp.getGlobalParams().hideSplashImages){
            val myRelativeLayout = dialog.findViewById<RelativeLayout>(R.id.appSplashImage)
            Glide.with(baseContext).load(Global.GET_SPLASH(appItem.appId!!))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(object : CustomTarget<Drawable?>() {
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable?>?
                    ) {
                        resource.alpha = 70
                        myRelativeLayout.background = resource
                    }
                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
        }
        val btnClose = dialog.findViewById<AppCompatImageButton>(R.id.btnClose)
        btnClose.setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click))
            dialog.dismiss()
        }
        // Any type other than anime, cartoon or movie is labelled as a series.
        val dialogTitle = when{
            appItem.type == "anime" -> getString(R.string.anime)
            appItem.type == "cartoon" -> getString(R.string.cartoon)
            appItem.type == "movie" -> getString(R.string.movie)
            else -> getString(R.string.series)
        }
        val title = dialog.findViewById<AppCompatTextView>(R.id.title)
        title.text = "$dialogTitle ${appItem.title_ar}"

        // This is the same test loadRewardAd applies, so the watch-video hint appears exactly when
        // an ad will be requested. For example, with a first value of 3 and a frequency of 2,
        // counts 4 and 6 qualify, while 2 and 5 do not.
        val isRewardAds = Cache.clickApp() >= MyApp.getGlobalParams().firstRewardClickedApp && Cache.clickApp() % MyApp.getGlobalParams().freqRewardClickedApp == 0
        val watchVideo = dialog.findViewById<AppCompatTextView>(R.id.watchVideo)
        watchVideo.visibility = if(isRewardAds) View.VISIBLE else View.GONE

        val isDubbed = dialog.findViewById<RelativeLayout>(R.id.isDubbed)
        isDubbed.visibility = if(appItem.isDubbed == true) View.VISIBLE else View.GONE

        val btnPlaylistAr = dialog.findViewById<AppCompatButton>(R.id.btnPlaylistAr)
        val btnPlaylist = dialog.findViewById<AppCompatButton>(R.id.btnPlaylist)

        btnPlaylistAr.text = Html.fromHtml(getString(R.string.select_type_episodes_dub), Html.FROM_HTML_MODE_COMPACT)
        btnPlaylistAr.visibility = if(appItem.isDubbed == true) View.VISIBLE else View.GONE
        // Disables the other buttons and dims them so only one load runs at a time. It then
        // appends a dot every 250 ms as a progress sign until the completion callback cancels the
        // timer.
        btnPlaylistAr.setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click))
            btnPlaylistAr.isEnabled = false
            btnPlaylist.isEnabled = false
            btnPlaylist.alpha = 0.5f
            btnClose.isEnabled = false
            btnClose.alpha = 0.5f
            btnPlaylistAr.text = "."
            // The timer thread is not a daemon, and the UI text is only changed through
            // runOnUiThread.
            val timerTask = Timer("btnPlaylistArTimer", false)
            timerTask.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        btnPlaylistAr.text = "${btnPlaylistAr.text}."
                    }
                }
            }, 250, 250)
            // The dubbed button loads the "ar" playlist. The callback dismisses the dialog only if
            // both the activity and the dialog are still alive. Because switchHelper calls
            // finishAffinity first on success, this check is usually false on that path.
            loadRewardAd {
                switchHelper(appItem, "ar") {
                    timerTask.cancel()
                    timerTask.purge()
                    if(!this.isFinishing && !this.isDestroyed && dialog.isShowing){
                        dialog.dismiss()
                    }
                }
            }
        }

        btnPlaylist.text = Html.fromHtml(getString(R.string.select_type_episodes_sub), Html.FROM_HTML_MODE_COMPACT)
        // Same flow as the dubbed button, but with no language suffix, so the base appId playlist
        // is loaded.
        btnPlaylist.setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click))
            btnPlaylist.isEnabled = false
            btnPlaylistAr.isEnabled = false
            btnPlaylistAr.alpha = 0.5f
            btnClose.isEnabled = false
            btnClose.alpha = 0.5f
            btnPlaylist.text = "."
            val timerTask = Timer("btnPlaylistTimer", false)
            timerTask.scheduleAtFixedRate(object : TimerTask() {
                override fun run() {
                    runOnUiThread {
                        btnPlaylist.text = "${btnPlaylist.text}."
                    }
                }
            }, 250, 250)
            loadRewardAd {
                switchHelper(appItem, null) {
                    timerTask.cancel()
                    timerTask.purge()
                    if(!this.isFinishing && !this.isDestroyed && dialog.isShowing){
                        dialog.dismiss()
                    }
                }
            }
        }
        // For cartoons the plain button is relabelled with the dubbed text. This only changes the
        // label; the button still loads the unsuffixed playlist.
        if(appItem.type == "cartoon"){
            btnPlaylist.text = Html.fromHtml(getString(R.string.select_type_episodes_dub), Html.FROM_HTML_MODE_COMPACT)
        }

        val isContinue = dialog.findViewById<RelativeLayout>(R.id.isContinue)
        isContinue.visibility = if(appItem.continues == true) View.VISIBLE else View.GONE
        val isNew = dialog.findViewById<RelativeLayout>(R.id.isNew)
        isNew.visibility = if(appItem.isNew == true) View.VISIBLE else View.GONE

        val isFavorite = dialog.findViewById<RelativeLayout>(R.id.isFavorite)
        // A favourite counts for this item if its appId equals the item's appId, or equals it once
        // "_ar" or "_en" is appended. For example, favourite "naruto" matches item "naruto_ar".
        val filterFavoriteApp = MyApp.APP_LIST_FAVORITE.firstOrNull { it.appId == appItem.appId || it.appId + "_ar" == appItem.appId || it.appId + "_en" == appItem.appId }
        isFavorite.visibility = if(filterFavoriteApp != null) View.VISIBLE else View.GONE

        val textAppFavoriteRemove = dialog.findViewById<AppCompatButton>(R.id.textAppFavoriteRemove)
        // Removing a favourite reloads tab 0, which also switches the screen to the favourites
        // tab. It then closes the dialog and confirms with a toast.
        textAppFavoriteRemove.setOnClickListener {
            it.startAnimation(AnimationUtils.loadAnimation(this, R.anim.image_click))
            Cache.removeAppToFavoriteList(appItem)
            try{
                setSelected(0)
            }catch (_: Exception){}
            if(!this.isFinishing && !this.isDestroyed && dialog.isShowing){
                dialog.dismiss()
            }
            MyToast.show(this, getString(R.string.favorinte_app_remove_done), false)
        }

        val isBlocked = dialog.findViewById<RelativeLayout>(R.id.isBlocked)
        val isSoon = dialog.findViewById<RelativeLayout>(R.id.isSoon)
        isBlocked.visibility = View.GONE
        isSoon.visibility = View.GONE
        // Blocked takes precedence over coming soon. An item shows as soon when active is false or
        // null and it is not blocked.
        if(appItem.blocked == true){
            isBlocked.visibility = View.VISIBLE
        }else if(appItem.active != true){
            isSoon.visibility = View.VISIBLE
        }
        dialog.show()
    }

    /**
     * Runs function once the reward-ad step is over. That happens at once when rewards are hidden
     * by global params or the click count does not qualify. Otherwise it runs after the ad is
     * hidden, fails to display, or fails to load.
     */
    private fun loadRewardAd(function: () -> Unit) {
        if(MyApp.getGlobalParams().hideAdsRewards){
            Log.d("REWARD_ADS","Apps hidden by global params")
            function()
            return
        }
        if(Cache.clickApp() >= MyApp.getGlobalParams().firstRewardClickedApp && Cache.clickApp() % MyApp.getGlobalParams().freqRewardClickedApp == 0){
            val rewardedAd: MaxRewardedAd = MaxRewardedAd.getInstance(getString(R.string.applovin_reward_ad), this)
            rewardedAd.setListener(object : MaxRewardedAdListener {
                // The ad is shown as soon as it loads, so the user waits through load time with
                // the dot animation running.
                override fun onAdLoaded(ad: MaxAd) {
                    rewardedAd.showAd(this@AppsListActivity)
                }
                override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                    Log.d("REWARD_ADS","onAdDisplayFailed")
                    function()
                }
                // Records an impression in the local database and sends an ad_impression event,
                // tagged with the tube type and selected playlist from the shared container.
                override fun onAdDisplayed(ad: MaxAd) {
                    Log.d("REWARD_ADS","onAdDisplayed")
                    // Insert in database my ads impressions.
                    MyDatabase.insertAdImpressions(this@AppsListActivity, Cache.playlistId, "appodeal")
                    val bundle = Bundle()
                    bundle.putString("tube_type", MyApp.appContainer?.tubeType)
                    bundle.putString("app_id", MyApp.appContainer?.selectedPlaylist)
                    bundle.putString("floor", "appodeal")
                    bundle.putString("ad", "reward")
                    Analytic.logEvent("ad_impression", bundle)
                }

                override fun onAdHidden(ad: MaxAd) {
                    Log.d("REWARD_ADS","onAdHidden")
                    function()
                }
                override fun onAdClicked(ad: MaxAd) {
                    Log.d("REWARD_ADS","onAdClicked")
                }
                override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                    Log.d("REWARD_ADS","onAdLoadFailed")
                    function()
                }

                // Adds the reward amount to a running total kept per ad unit in Cache, under the
                // key "reward_" followed by the unit id.
                override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                    Log.d("REWARD_ADS","onUserRewarded")
                    val lastReward = Cache.getCacheDataInt("reward_${ad.adUnitId}", 0)
                    Cache.setCacheDataInt("reward_${ad.adUnitId}", lastReward + reward.amount);
                }
            })
            rewardedAd.loadAd()
        }else{
            function()
        }
    }

    /**
     * Loads the playlist for an item and, on success, replaces this task with PlayerActivity.
     * function runs after either success or a failed request, and callers use it to stop their
     * progress UI.
     */
    fun switchHelper(appItem: AppItemModal.AppItem, lang: String?, function: () -> Unit) {
        // With a language the id gets that suffix, for example "naruto" and "ar" give "naruto_ar".
        // Without one, the bare appId is used.
        val playlistId = when{
            lang != null -> "${appItem.appId}_${lang}"
            else -> appItem.appId!!
        }
        // The click is counted and recorded in the database before the request, so it is kept even
        // if loading fails.
        Cache.clickApp(true)
        // Insert in database my app clicks.
        MyDatabase.insertAppClick(this, playlistId)
        try{
            API.callVolley(this, Global.GET_PLAYLIST(playlistId),
                onDone = { jsonData ->

                    /******************************************************/

                    // Set Playlist
                    Cache.setPlayList(playlistId, jsonData)

                    /******************************************************/

                    // Set Ids For Analytics
                    Analytic.logEvent(playlistId)

                    /******************************************************/

                    // Set Playlist Id
                    Cache.playlistId = playlistId

                    /******************************************************/

                    // Set Playlist Params
                    Cache.setPlaylistParam("type", appItem.type!!)
                    Cache.setPlaylistParam("title", when {
                        // The stored title and app_lang follow the chosen language. "ar" and "en"
                        // pick the matching title, while no language uses the plain title and an
                        // empty app_lang.
                        lang == "ar" -> appItem.title_ar!!
                        lang == "en" -> appItem.title_en!!
                        else -> appItem.title!!
                    })
                    Cache.setPlaylistParam("app_lang", when {
                        lang == "ar" -> "ar"
                        lang == "en" -> "en"
                        else -> ""
                    })
                    Cache.addAppToFavoriteList(appItem)

                    /******************************************************/

                    // Save load time and selected playlist
                    Cache.setCacheDataLong("${playlistId}:load_playlist", Calendar.getInstance().timeInMillis)
                    MyApp.appContainer?.selectedPlaylist = playlistId
                    MyApp.appContainer?.tubeType = appItem.type!!
                    MyApp.APP_LIST_TEMP = MyApp.APP_LIST?.filter { it.active == true && it.type == appItem.type && (if(Cache.lang == "en") it.haveEnglish == true else true) }?.toMutableList() as ArrayList<AppItemModal.AppItem>?

                    /******************************************************/

                    finishAffinity()
                    startActivity(Intent(this, PlayerActivity::class.java))

                    function()
                },
                onFailed = {
                    //show error
                    MyToast.dialogSupport(this,"1401", it)
                    //reset last saved time for autoload & download new data again
                    Cache.setCacheDataLong("${playlistId}:load_playlist", 0)
                    function()
                },
            )
        }catch (ex: Exception){
            // Errors thrown while starting the request open the support dialog with code 1400.
            MyToast.dialogSupport(this,"1400", ex.message.toString())
        }
    }
    /**
     * guideItem is a builder registered from outside through setGuideItem and shown after the
     * first-run guide is skipped. isRunning lets other code check whether this screen is between
     * onStart and onStop.
     */
    companion object {
        @SuppressLint("StaticFieldLeak")
        private var guideItem: GuideView.Builder? = null
        var isRunning: Boolean = false
        fun setGuideItem(guide: GuideView.Builder?){
            guideItem = guide
        }
    }
}
