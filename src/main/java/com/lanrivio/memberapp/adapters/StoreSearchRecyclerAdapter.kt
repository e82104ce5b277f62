/*
 * Filters, orders and shows a fixed list of stores in a RecyclerView, with one blank spacer row
 * after the last store. When a location is set, the distance to every store is worked out once and
 * cached by store code, and all filters except favorites sort by that cache. Each update method
 * rebuilds the shown list from the untouched original list. It also records a mode and its
 * arguments, so updateData can replay the last filter. Binding takes its ordering flag and its
 * select and favorite listeners from the optional StoreSearchAdapter.
 */
package com.lanrivio.memberapp.adapters

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.location.Location
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanrivio.memberapp.MyApp
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.api.StoreList
import com.lanrivio.memberapp.util.DateUtil
import com.lanrivio.memberapp.util.MapUtil

import java.text.DecimalFormat

/**
 * originData is only read, never changed; emptyHeight is the height of the trailing spacer row;
 * when storeSearchAdapter is null, binding skips the select button and favorite star entirely.
 */
class StoreSearchRecyclerAdapter(
        private val originData: List<StoreList.Data>,
        private val emptyHeight: Int,
        private val activity: Activity,
        val storeSearchAdapter: StoreSearchAdapter?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Taken from the parent of the first view holder that gets created, and reused for every later
     * inflation.
     */
    lateinit var ctx: Context
    /**
     * Setting a location recomputes the distance cache, and clearing it empties the cache; neither
     * rebuilds the shown list, so callers must run a filter or updateData afterwards.
     */
    var location:Location? = null
        set(value) {
            field = value

            if(value != null){
                updateMeter()
            }
            else{
                meterMap.clear()
            }
        }
    private val typeCommon = 0
    private val typeEmpty = 1
    /**
     * Holds only the filtered stores; getItemCount adds one more for the spacer.
     */
    val data = mutableListOf<StoreList.Data>()    //真正呈現給user看的資料集
    /**
     * Maps a store code to its distance in km, rounded to two decimals.
     */
    private val meterMap = mutableMapOf<String,Double>()

    /**
     * The values 0 to 4 match the update methods; at -1, no filter has run yet and updateData only
     * clears the list.
     */
    private var mode = -1
    private var recordCity = ""
    private var recordDistrict = ""
    private var recordAddress = ""
    private fun isLogin() = MyApp.instance.loginManager.isLogin

    /**
     * The distance from MapUtil is divided by 1000 and shown as km; a failed measurement counts as
     * 0.0. Missing coordinates become 0.0 through getDouble, so such a store is measured against
     * latitude 0, longitude 0.
     */
    private fun updateMeter(){
        meterMap.clear()
        if(location != null){
            for(data in originData){

                val meter = try{
                    MapUtil.distanceMeasure(location!!.latitude,location!!.longitude,getDouble(data.latitude?.trim()), getDouble(data.longitude?.trim()))/1000
                }catch (e:Exception){
                    e.printStackTrace()
                    0.0
                }
                val code = data.code
                try {
                    // "#.##" rounds to two decimals, e.g. 1.23456 becomes "1.23" and then 1.23; if
                    // the formatted text can't be parsed back, for example because of a comma
                    // decimal separator, the store gets 0.0.
                    val df = DecimalFormat("#.##")
                    val mm = df.format(meter)
                    meterMap.put(code,mm.toDouble())
                }catch (e:Exception) {
                    meterMap.put(code,0.0)
                }

            }
        }
    }

    /**
     * Returns 0.0 for null, empty or non-numeric text instead of throwing.
     */
    private fun getDouble(value: String?): Double {
        return try { if (value.isNullOrEmpty()) 0.0 else value.toDouble() } catch (e:Exception) { e.printStackTrace(); 0.0 }
    }

    fun clearAll(){
        data.clear()
        notifyDataSetChanged()
    }

    /**
     * With no cached distances every sort key is null, and because the sort is stable, the
     * original order is kept.
     */
    fun showAll(){
        data.clear()
        originData
                .sortedBy { meterMap[it.code] }
                .forEach {
                    data.add(it)
                }
        notifyDataSetChanged()
        mode = 4
    }

    /**
     * Keeps stores up to and including 5 km (5.0 stays, 5.01 stops the loop); with no location the
     * cache is empty, so the list ends up empty.
     */
    fun updateByNearby(){
        data.clear()
        if(meterMap.isNotEmpty()) {
            // sorted by distance, so everything after the first store beyond 5 km is farther too
            for (store in originData.sortedBy { meterMap[it.code] }) {
                val meter = meterMap[store.code]
                if (meter != null && meter > 5)
                    break
                data.add(store)
            }
        }
        notifyDataSetChanged()
        mode = 0
    }

    /**
     * The all_zone string matches every district in the chosen city; stores in other cities are
     * always skipped.
     */
    fun updateByDistrict(city:String, district:String){
        data.clear()
        originData
                .sortedBy { meterMap[it.code] }
                .forEach {

                    if(it.city == city) {
                        if(it.district == district)
                            data.add(it)
                        else if(district == MyApp.instance.getString(R.string.all_zone))
                            data.add(it)

                    }
                }
        notifyDataSetChanged()
        mode = 1
        recordCity = city
        recordDistrict = district
    }

    /**
     * The search is a case-sensitive substring match against address, name or memo; an empty query
     * matches every store, and memo may be null.
     */
    fun updateByAddress(address:String){
        data.clear()
        originData
                .sortedBy { meterMap[it.code] }
                .forEach {
                    if (it.address!!.contains(address)||
                            it.name!!.contains(address) ||
                            it.memo?.contains(address) == true){
                        data.add(it)
                    }
                }
        notifyDataSetChanged()
        mode = 2
        recordAddress = address
    }

    /**
     * Favorites are ordered by their like sequence, not by distance.
     */
    fun updateByFavorite(){
        data.clear()
        originData
                .filter { it.like }
                .sortedBy { it.likeSeq }
                .forEach {
                    data.add(it)
                }
        notifyDataSetChanged()
        mode = 3
    }

    /**
     * Re-runs the last filter with its saved arguments, e.g. after the store objects' like flags
     * change.
     */
    fun updateData(){
        data.clear()
        when(mode){
            0->updateByNearby()
            1->updateByDistrict(recordCity,recordDistrict)
            2->updateByAddress(recordAddress)
            3->updateByFavorite()
            4->showAll()
        }
    }

    /**
     * Spacer rows are plain Views of emptyHeight; store rows are forced to one sixth of the screen
     * height, e.g. 2400 px gives 400 px.
     */
    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (!::ctx.isInitialized)
            ctx = viewGroup.context

        return when (viewType) {
            typeEmpty -> {
                val view = View(ctx)
                view.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,emptyHeight)
                EmptyViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(ctx).inflate(R.layout.item_store_search_2,viewGroup,false)

                val params = view.layoutParams
                val height = ctx.resources.displayMetrics.heightPixels / 6
                params.height = height
                view.layoutParams = params
                ViewHolder(view)
            }
        }
    }

    class ViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val tvStoreName: TextView by lazy { view.findViewById<TextView>(R.id.tvStoreName) }
        val tvPhone: TextView by lazy { view.findViewById<TextView>(R.id.tvPhone) }
        val tvKm: TextView by lazy { view.findViewById<TextView>(R.id.tvKm) }
        val tvMemo: TextView by lazy { view.findViewById<TextView>(R.id.tvMemo) }
        val tvAddress: TextView by lazy { view.findViewById<TextView>(R.id.tvAddress) }
        val tvSelect: TextView by lazy { view.findViewById<TextView>(R.id.tvSelect) }
        val ivFavorite: ImageView by lazy { view.findViewById<ImageView>(R.id.ivFavorite) }
        val tvTime: TextView by lazy { view.findViewById<TextView>(R.id.tvTime) }
    }

    class EmptyViewHolder(val view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount(): Int {
        /**
         * The extra item is the spacer, which sits at position data.size.
         */
        return data.size + 1
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        // The spacer position has no store to bind.
        if(position >= data.size)
            return

        val data = this.data[position]
        when(viewHolder){
            is ViewHolder ->{

                // Hidden when the memo is null or empty, so a recycled row doesn't keep an old
                // memo.
                if(data.memo != null && data.memo!!.isNotEmpty()==true){
                    viewHolder.tvMemo.visibility = View.VISIBLE
                    viewHolder.tvMemo.text = data.memo
                }
                else{
                    viewHolder.tvMemo.visibility = View.GONE
                }

                viewHolder.tvStoreName.text = data.name
                viewHolder.tvPhone.text = data.phone
                // Hours are shown only when the weekday and holiday start times are present and
                // non-empty.
                val time = when {
                    data.weekdayStartTime == null -> ""
                    data.weekdayStartTime!!.isEmpty() -> ""
                    data.holidayStartTime.isNullOrEmpty() -> ""
                    else -> "平${data.weekdayStartTime}~${data.weekdayEndTime}；假${data.holidayStartTime}~${data.holidayEndTime}"
                }
                viewHolder.tvTime.text = time
                // The underline covers the whole address, which works as a link to map navigation.
                val content = SpannableString(data.address)
                content.setSpan(UnderlineSpan(), 0, content.length, 0)
                viewHolder.tvAddress.text = content

                // The km label is only shown while a location is set; INVISIBLE keeps its space in
                // the layout.
                if (location != null){
                    viewHolder.tvKm.visibility = View.VISIBLE
                    viewHolder.tvKm.text = "${meterMap[data.code]} km"
                }
                else{
                    viewHolder.tvKm.visibility = View.INVISIBLE
                    viewHolder.tvKm.text = ""
                }

                viewHolder.tvAddress.setOnClickListener({
                    // An empty coordinate navigates with 0.0 in its place.
                    val lat2 = if(data.latitude!!.isEmpty()) 0.0 else data.latitude!!.toDouble()
                    val lng2 = if(data.longitude!!.isEmpty()) 0.0 else data.longitude!!.toDouble()
                    MapUtil.navigateByGoogle(activity,lat2, lng2)
                })

                /**
                 * 可否訂購?
                 */
                storeSearchAdapter?.apply {
                    // When ordering is off, the select button stays hidden unless today is the
                    // store's closing day.
                    if(isOrder)
                        viewHolder.tvSelect.visibility = View.VISIBLE
                    else
                        viewHolder.tvSelect.visibility = View.GONE

                    //停業日, 不論是否可支付 一律停業日
                    val publicHoliday = data.publicHoliday
                    // The day value is compared to the enum ordinal plus one, so a value of 3
                    // matches the third constant (ordinal 2). This check comes before closeOrder,
                    // so on a closing day the store is shown closed whatever its order state.
                    if(publicHoliday != null && publicHoliday.toInt() == DateUtil.getDayOfWeek().ordinal + 1){
                        if(isOrder)
                            setOrderDisable(viewHolder, true)
                        else
                            setInfoDisable(viewHolder)
                    }
                    else if(data.closeOrder == false){
                        // Every branch sets text, enabled state and colours, so a recycled row
                        // never keeps the look of another store.
                        viewHolder.tvSelect.text = "選取"
                        viewHolder.tvSelect.isEnabled = true
                        viewHolder.tvSelect.setTextColor(viewHolder.view.resources.getColor(R.color.colorMain, null))
                        viewHolder.tvSelect.setBackgroundResource(R.drawable.rect_border_orange_w1)
                    }
                    else{
                        //非停業日
                        if(isOrder){
                            // When closeOrder is true or null and ordering is on, the button shows
                            // the normal label but is greyed out and disabled.
                            setOrderDisable(viewHolder, false)
                        }
                    }

                    viewHolder.tvSelect.setOnClickListener({
                        onStoreSelectedListener?.invoke(data)
                    })

                    /**Favorite starts*/
                    if(isLogin()){
                        viewHolder.ivFavorite.visibility = View.VISIBLE
                    }
                    else{
                        viewHolder.ivFavorite.visibility = View.INVISIBLE
                    }
                    if(data.like == true){
                        viewHolder.ivFavorite.setImageResource(R.drawable.ic_star_checked)
                    }
                    else{
                        viewHolder.ivFavorite.setImageResource(R.drawable.ic_star_uncheck)
                    }
                    // The click reports the position and store captured at bind time, and chooses
                    // dislike or like from the current like flag.
                    viewHolder.ivFavorite.setOnClickListener({
                        if(data.like == true)
                            onFavoriteClickListener?.onDislike(position,data)
                        else
                            onFavoriteClickListener?.onLike(position,data)
                    })
                    /**Favorite ends*/
                }
            }
        }
    }

    /**
     * isHoliday only picks the label; either way the button is disabled and drawn grey.
     */
    private fun setOrderDisable(viewHolder: ViewHolder, isHoliday: Boolean) {
        if(isHoliday)
            viewHolder.tvSelect.text = "店休"
        else
            viewHolder.tvSelect.text = "選取"
        viewHolder.tvSelect.isEnabled = false
        viewHolder.tvSelect.setTextColor(viewHolder.view.resources.getColor(R.color.colorEditDefaultHint, null))
        viewHolder.tvSelect.setBackgroundResource(R.drawable.rect_border_gray_80_w1)
    }

    /**
     * Used in info-only mode, where the select button is otherwise hidden; it shows a disabled
     * closed label on a red border.
     */
    private fun setInfoDisable(viewHolder: ViewHolder) {
        viewHolder.tvSelect.visibility = View.VISIBLE
        viewHolder.tvSelect.isEnabled = false   //不可按
        viewHolder.tvSelect.text = "店休"
        viewHolder.tvSelect.setTextColor(Color.WHITE)
        viewHolder.tvSelect.setBackgroundResource(R.drawable.rect_border_red_w1)
    }

    override fun getItemViewType(position: Int): Int {
        // Only the last position, one past the stores, gets the spacer type.
        return if (position == data.size)
            typeEmpty
        else
            typeCommon
    }

}
