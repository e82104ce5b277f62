package com.lanrivio.memberapp.features.memberinfo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.lanrivio.memberapp.AppDriver
import org.robolectric.Shadows.shadowOf

/** View look-ups the member-area job tests share. */
object MemberAreaViews {
    /** Every view of type [T] under [root], depth first. */
    inline fun <reified T : View> all(root: View?): List<T> = tree(root).filterIsInstance<T>()

    fun tree(root: View?): List<View> = when (root) {
        null -> emptyList()
        is ViewGroup -> listOf(root) + (0 until root.childCount).flatMap { tree(root.getChildAt(it)) }
        else -> listOf(root)
    }

    /** The text a QR code image holds (transparent pixels read as white paper). */
    fun qrText(image: ImageView): String {
        val bitmap: Bitmap = (image.drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        for (i in pixels.indices) if (pixels[i] ushr 24 == 0) pixels[i] = -1
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    /** The shown texts under [root]. */
    fun texts(root: View?): List<String> = all<TextView>(root).filter { it.isShown }.map { it.text.toString() }

    /** Lays [list] out whole (as a tall screen would) and gives its rows' item views. */
    fun rows(list: RecyclerView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        list.layout(0, 0, list.measuredWidth, list.measuredHeight)
        return (0 until (list.adapter?.itemCount ?: 0)).mapNotNull { list.findViewHolderForAdapterPosition(it)?.itemView }
    }

    /** The shown RecyclerView under [root] whose adapter is an [A]. */
    inline fun <reified A : RecyclerView.Adapter<*>> listUsing(root: View?): RecyclerView =
        all<RecyclerView>(root).first { it.adapter is A && it.isShown }

    /** The page a ViewPager holds for [position] (its adapters hand the page views back as the pages' objects). */
    fun page(vp: androidx.viewpager.widget.ViewPager, position: Int = vp.currentItem): View {
        fun Any.field(name: String) = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)
        val items = androidx.viewpager.widget.ViewPager::class.java.getDeclaredField("mItems")
            .apply { isAccessible = true }.get(vp) as List<*>
        return items.first { it!!.field("position") == position }!!.field("object") as View
    }

    /** The next activity the app started (unwrapping a chooser to the intent it offers). */
    fun started(app: AppDriver): Intent? = generateSequence { shadowOf(app.activity).nextStartedActivity }
        .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
}
