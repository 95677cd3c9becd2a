/*
 * Looks up resource ids by name in the app's own package and converts between dp, sp and pixels
 * using the context's display metrics. The id lookups return 0 when no resource of that name and
 * type exists; getString turns that case into null. loadDrawableFromAssets logs and returns null
 * when the asset can't be opened or decoded.
 */
package com.ralnotra.sdk.helper

import android.content.Context
import android.graphics.drawable.Drawable

import io.github.aakira.napier.Napier

object ResourceHelper {
    /**
     * getIdentifier gives 0 for an unknown name, the same in every id getter below, so callers
     * must check for 0 before using the id.
     */
    fun getAttrId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "attr", mContext.packageName)
    }

    fun getColorId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "color", mContext.packageName)
    }

    fun getDimenId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "dimen", mContext.packageName)
    }

    fun getDrawableId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "drawable", mContext.packageName)
    }

    fun loadDrawableFromAssets(context: Context, imgName: String): Drawable? {
        var drawable: Drawable? = null
        try {
            // Reads from the fixed assets folder yhsdk/config/img/; use closes the stream even
            // when decoding throws.
            drawable = context.assets.open("yhsdk/config/img/$imgName").use { Drawable.createFromStream(it, null) }
        } catch (error: Throwable) {
            Napier.e(error, message = { "getDrawableImg fail,$imgName" })
        }
        return drawable
    }

    fun getViewId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "id", mContext.packageName)
    }

    fun getLayoutId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "layout", mContext.packageName)
    }

    fun getMenuId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "menu", mContext.packageName)
    }

    fun getStringId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "string", mContext.packageName)
    }

    fun getString(mContext: Context, name: String): String? {
        return try {
            // An unknown name gives id 0, whose string lookup throws and is turned into null here.
            mContext.getString(getStringId(mContext, name))
        } catch (ignore: Throwable) {
            null
        }
    }

    fun getStyleId(mContext: Context, name: String?): Int {
        return mContext.resources.getIdentifier(name, "style", mContext.packageName)
    }

    /**
     * dp to pixel
     */
    fun dpToPx(context: Context, dp: Float): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel, e.g. 10 dp at density 2.75 is
        // 27.5 + 0.5 = 28 px.
        val scale = context.resources.displayMetrics.density
        return (dp * scale + 0.5f).toInt()
    }

    /**
     * pixel to dp
     */
    fun pxToDp(context: Context, px: Float): Int {
        val scale = context.resources.displayMetrics.density
        // The same rounding in reverse: 28 px at density 2.75 is about 10.18, plus 0.5 truncates
        // to 10 dp.
        return (px / scale + 0.5f).toInt()
    }

    /**
     * pixel to sp
     */
    fun pxToSp(context: Context, px: Float): Int {
        // scaledDensity also carries the user's font scale, so the same px gives fewer sp when the
        // font size is enlarged.
        val scale = context.resources.displayMetrics.scaledDensity
        return (px / scale + 0.5f).toInt()
    }

    /**
     * sp to pixel
     */
    fun spToPx(context: Context, sp: Float): Int {
        val scale = context.resources.displayMetrics.scaledDensity
        return (sp * scale + 0.5f).toInt()
    }
}
