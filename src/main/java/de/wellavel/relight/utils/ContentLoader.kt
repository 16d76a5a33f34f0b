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
                val d = Drawable.createFromStream(context.assets.open(path), null)
                if (d is BitmapDrawable) {
                    d.setTargetDensity(context.resources.displayMetrics)
                }
                d
            } catch (e: Exception) {
                null
            }
        }
    }
