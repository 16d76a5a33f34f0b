/*
 * Opens an asset image as a Drawable, scaling bitmaps to screen density; any failure yields null.
 */
package de.wellavel.relight.utils

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

    object ContentLoader {
        fun loadImage(
            context: Context,
            path: String,
        ): Drawable? {
            return try {
                val d = context.assets.open(path).use { Drawable.createFromStream(it, null) }
                if (d is BitmapDrawable) {
                    // Otherwise the bitmap keeps its default density and may draw at the wrong
                    // size.
                    d.setTargetDensity(context.resources.displayMetrics)
                }
                d
            } catch (e: Exception) {
                null
            }
        }
    }
