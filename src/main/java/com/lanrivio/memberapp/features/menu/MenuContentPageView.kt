/*
 * Renders one page of a view pager as a single menu image that Glide loads from imageUrl, decoding
 * it at its source size and scaling it down to fit. A Lottie animation view stays visible while
 * the request runs and is hidden by the listener on either outcome. Below the image, emptyView is
 * sized to bottomNavHeight so the page content is not hidden by the bottom navigation.
 */
package com.lanrivio.memberapp.features.menu

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.airbnb.lottie.LottieAnimationView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.lanrivio.memberapp.R
import com.lanrivio.memberapp.components.PageView

class MenuContentPageView(
    private val ctx: Context,
    vp: ViewGroup,
    private val imageUrl: String,
    private val bottomNavHeight: Int
    ) : PageView(ctx, vp, R.layout.pageview_menu_content) {

    val iv: ImageView by bindView(R.id.iv)
    val emptyView: View by bindView(R.id.emptyView)
    val animationView: LottieAnimationView by bindView(R.id.animation_view)

    override fun initView() {

        // SIZE_ORIGINAL decodes at the image's own dimensions instead of the view's size, and
        // centerInside then scales down without cropping.
        var options = RequestOptions().centerInside()
            .override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)

        Glide.with(iv)
            .load(GlideUrl(imageUrl))
            .listener(object : RequestListener<Drawable> {
                // Returning false in both callbacks lets Glide carry on with its default handling
                // of the target, so the listener only hides the animation.
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean): Boolean {

                    animationView.visibility = View.GONE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>,
                    dataSource: DataSource,
                    isFirstResource: Boolean): Boolean {

                    animationView.visibility = View.GONE
                    return false
                }
            })
            .apply(options)
            .thumbnail(0.5f)
            .into(iv)

        // set bottom navigation height for view pager
        val layoutParams = emptyView.layoutParams
        layoutParams.height = bottomNavHeight
        // Assigning the params back makes the view request a new layout, which changing the height
        // in place does not do.
        emptyView.layoutParams = layoutParams

    }

    override fun initEvent() {

    }

}
