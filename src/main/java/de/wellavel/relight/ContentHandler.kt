/*
 * Turns incoming JSON messages into what the activity shows. handleJson sends each message's
 * "effect" part to Special for torch and vibration, and its "content" part, chosen by "type", to
 * the image, debug-panel and background-colour handlers. Image content also keeps a "buttons"
 * array, which obtainClickedButtonAction later tests click positions against. The debug flag set
 * by showDebug and hideDebug gates handleDebug, so debug values are drawn only after a "Debug"
 * content message. handleFrames counts its own calls into a per-second rate, and release passes
 * cleanup on to Special.
 */
package de.wellavel.relight

import android.app.Activity
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Point
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.get

import de.wellavel.relight.json.JsonData
import de.wellavel.relight.json.JsonDataArray
import de.wellavel.relight.utils.ContentLoader
import de.wellavel.relight.utils.Logging

import org.json.JSONObject

class ContentHandler(private val activity: Activity) {
    /**
     * Written only by showDebug and hideDebug, so it follows the type of the latest content
     * message.
     */
    private var mDebugMode: Boolean = false

    /**
     * Start of the current frame-counting window; mFrames counts handleFrames calls since then.
     */
    private var mStart: Long = System.currentTimeMillis()
    private var mFrames: Int = 0

    private val mSpecial: Special=Special(activity)
    /**
     * Filename of the image now shown. It lets an unchanged image be skipped, and its being
     * non-null tells handleContent that there is an image to clear.
     */
    private var mCurrentImage: String? = null
    private var mButtons:JsonDataArray?=null

    fun handleDebug(json: JsonData?, mac: String) {
        // When debug mode is off this returns at once, so the mac is not written either.
        if (!mDebugMode) return

        json?.let { data ->
            data.obtainNumberWithPath("proven")?.let {
                handleProven(it.toInt())
            }

            data.obtainNumberWithPath("rssi_avg")?.let {
                handleRssi(it.toFloat())
            }

        }
        // Runs even when json is null, as long as debug mode is on.
        handleMac(mac)
    }

    fun handleJson(json: JsonData) {
        // Effect comes before content; a missing section is skipped inside each handler.
        handleEffect(json.obtainDictionaryWithPath("effect"))
        handleContent(json.obtainDictionaryWithPath("content"))
    }

    private fun handleEffect(effect: JsonData?){
        effect?:return
        val led = effect.obtainNonEmptyBooleanWithPath("led", false)
        val vibration = effect.obtainNonEmptyBooleanWithPath("vibration", false)
        mSpecial.handleTorch(led)
        mSpecial.handleVibrate(vibration)
    }

    private fun handleContent(content: JsonData?){
        content?: return
        val type = content.obtainNonEmptyStringWithPath("type")

        if ("Video" == type) {
            handleVideo(content)
        }

        if ("Image" == type) {
            handleImage(content)
            // This runs after handleImage so a newly added ImageView gets the alpha. When the
            // filename is unchanged, the existing view is still updated.
            handleAlpha(content)

            // Replaced on every Image message, even when the image itself was skipped as
            // unchanged.
            mButtons = content.obtainArrayWithPath("buttons")

        } else if (mCurrentImage != null) {
            clearViews()
            // Resetting this makes the next Image message load again, even if it names the same
            // file.
            mCurrentImage = null
            mButtons = null
        }

        // Every type other than "Debug" hides the panel and so turns handleDebug off.
        if ("Debug" == type) {
            showDebug()
        } else {
            hideDebug()
        }

        // Applied for every content type, including Image and Debug.
        handleRGB(content)
    }

    /**
     * Returns the "action" of the first button, in array order, that contains the click, or null
     * when there is none.
     */
    fun  obtainClickedButtonAction(clickX: Float, clickY: Float):String?  {
        val buttons:JsonDataArray = mButtons ?: return null

        buttons.forEach {
            val button: JsonData = JsonData(it as JSONObject)
            // A button that lacks any of width, height, x or y is skipped without matching.
            button.obtainNumberWithPath("width")?.let{ width ->
                button.obtainNumberWithPath("height")?.let{ height ->
                    button.obtainNumberWithPath("x")?.let{ x ->
                        button.obtainNumberWithPath("y")?.let{ y ->
                            val rx = clickX * 100
                            // Click coordinates are scaled by 100 before the check. For example,
                            // 0.25 becomes 25, which matches a button with x=20 and width=10
                            // because 20 < 25 < 30.
                            val ry = clickY * 100
                            // The comparisons are strict, so a click exactly on an edge does not
                            // match.
                            if (rx > x.toFloat() && rx < x.toFloat() + width.toFloat() && ry > y.toFloat() && ry < y.toFloat() + height.toFloat()) {
                                return button.obtainStringWithPath("action")
                            }
                        }
                    }
                }
            }
        }

        return null
    }

    fun release(){
        mSpecial.release()
    }

    private fun handleImage(content: JsonData){
        val filename = content.obtainNonEmptyStringWithPath("filename")
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Handle image: $filename")
        }

        // An unchanged filename leaves the current view in place, with no reload or clear.
        if (mCurrentImage == filename) {
            if (Logging.hasDebugLogLevel()) {
                Logging.debug("Image did not change. Skip.")
            }

            return
        }

        // This is set before loading, so if the drawable fails to load, the same filename is
        // skipped next time until something resets it.
        mCurrentImage = filename

        val resolution = getScreenResolution()

        val path: String
        // The raw pixel size is compared as it is. 1080x1920 gives medium and 1080x2340 gives
        // high, while a landscape 1280x720 gives high because its width is above 1080.
        if (resolution[0] <= 720 && resolution[1] <= 1280) {
            //small
            path = "small/$filename"
        } else if (resolution[0] <= 1080 && resolution[1] <= 1920) {
            //medium
            path = "medium/$filename"
        } else {
            path = "high/$filename"
        }
        // Clearing first keeps at most one image in the wrapper.
        clearViews()

        val wrapperLayout = activity.findViewById<FrameLayout>(R.id.imageWrapper)

        wrapperLayout?.let {
            val aspect = content.obtainNonEmptyStringWithPath("aspect", "Box")

            val drawable = ContentLoader.loadImage(activity, path)
            drawable?.let{
                val imageView = ImageView(activity)
                imageView.setImageDrawable(drawable)

                // Only "Box" sets layout params. Any other aspect adds the view with the default
                // FrameLayout params.
                when(aspect){
                    "Box"-> {
                        val params =
                                FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        params.gravity = Gravity.CENTER
                        imageView.layoutParams = params
                        imageView.scaleType = ImageView.ScaleType.CENTER
                        imageView.adjustViewBounds = true
                    }
                }

                wrapperLayout.addView(imageView)
            }
        }
    }

    private fun clearViews(){
        val imageWrapper = activity.findViewById<FrameLayout>(R.id.imageWrapper)
        imageWrapper?.let {
            imageWrapper.removeAllViews()
        }
    }

    private fun handleVideo(content: JsonData){
        val filename = content.obtainNonEmptyStringWithPath("fileName")
        val orientation = content.obtainNonEmptyStringWithPath("orientation")
        val pos = content.obtainNonEmptyNumberWithPath("position", -1)
    }

    private fun handleAlpha(content: JsonData){
        val alpha = content.obtainNonEmptyNumberWithPath("alpha", 0)


        val imageWrapper = activity.findViewById<FrameLayout>(R.id.imageWrapper)
        imageWrapper?.let {
            for(i in 0 until imageWrapper.childCount){
                val view = imageWrapper[i]
                if(view is ImageView){
                    // ImageView.imageAlpha takes 0 (transparent) to 255 (opaque).
                    view.imageAlpha = alpha.toInt()
                }
            }
        }
    }

    private fun handleRGB(content: JsonData) {
        val red = content.obtainNonEmptyNumberWithPath("red")
        val green = content.obtainNonEmptyNumberWithPath("green")
        val blue = content.obtainNonEmptyNumberWithPath("blue")

        val layout = activity.findViewById<View>(R.id.sample_main_layout)
        // Color.rgb expects each component in 0–255.
        layout.setBackgroundColor(Color.rgb(red.toInt(), green.toInt(), blue.toInt()))
    }

    fun handleFrames() {
        mFrames++
        val end = System.currentTimeMillis()
        // The window closes on the first call more than 1000 ms after mStart. The count includes
        // that call, so 60 calls in the window show "fps: 60".
        if (end - mStart > 1000) {
            val framesView = activity.findViewById<TextView>(R.id.frames)
            framesView.text = "fps: $mFrames"
            mStart = end
            mFrames = 0
        }
    }

    private fun handleMac(mac: String) {
        val macView = activity.findViewById<TextView>(R.id.mac)
        macView.text = "mac: $mac"
    }

    private fun handleRssi(rssi: Float) {
        val rssiView = activity.findViewById<TextView>(R.id.rssi)
        rssiView.text = "rssi: $rssi"
    }

    private fun handleProven(proven: Int) {
        val provenView = activity.findViewById<TextView>(R.id.proven)
        provenView.text = "Proven: $proven"
    }

    private fun hideDebug() {
        mDebugMode = false

        val debugContainer = activity.findViewById<LinearLayout>(R.id.debugContainer)
        debugContainer.visibility = View.GONE
    }

    private fun showDebug() {
        mDebugMode = true

        val debugContainer = activity.findViewById<LinearLayout>(R.id.debugContainer)
        debugContainer.visibility = View.VISIBLE

        val version = activity.findViewById<TextView>(R.id.version)
        // The version line is refreshed each time a Debug message arrives.
        version.text = "Version: ${BuildConfig.VERSION_NAME}"
    }

    private fun getScreenResolution():Array<Int> {
        // These are the system display metrics, read before any activity-specific source.
        var width = Resources.getSystem().displayMetrics.widthPixels
        var height = Resources.getSystem().displayMetrics.heightPixels

        // The WindowManager metrics are used only when both system values are zero.
        if (width == 0 && height == 0) {
            val displayMetrics = DisplayMetrics()
            val windowManager = activity.windowManager
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            width = displayMetrics.widthPixels
            height = displayMetrics.heightPixels
        }

        // A last fallback through Display.getSize, again only when both values are still zero.
        if (width == 0 && height == 0) {
            val manager = activity.windowManager
            val display = manager.defaultDisplay
            val point = Point()
            display.getSize(point)
            width = point.x
            height = point.y
        }

        // Index 0 is the width and index 1 is the height, as handleImage reads them.
        return arrayOf(width,height)
    }
}
