/*
 * Checks the show end to end: an advertisement built by Relight reaches the running scan, the
 * receiver parses it and ContentHandler shows it. Before each test a phone that has started before
 * and has granted permissions is set up, and setup confirms that exactly one scan callback is
 * registered. Results are read back from the views, meaning the main layout's background colour,
 * the children of imageWrapper and the debug texts, and from shadows of the camera and vibrator.
 * The payload type decides what is asserted: 0 for colour, 1 for an image, 2 for debug values, and
 * malformed payloads must leave the last colour in place.
 */
package de.wellavel.relight

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Vibrator
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics

/** The show: advertisements reach the running app, the receiver parses them and ContentHandler shows them. */
@RunWith(RobolectricTestRunner::class)
class ShowTest {
    private lateinit var activity: MainActivity

    /**
     * Each test runs against an activity that is already scanning; the assertion stops a test
     * early if the scan did not start.
     */
    @Before
    fun startScanning() {
        Relight.phone(started = true, granted = true)
        activity = Relight.start().get()
        assertEquals(1, Relight.scanCallbacks().size)
    }

    /**
     * Expects the layout's background to be a plain ColorDrawable; any other drawable fails the
     * cast.
     */
    private fun background() = (activity.findViewById<View>(R.id.sample_main_layout).background as ColorDrawable).color

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Also asserts that the wrapper holds exactly one child before returning it.
     */
    private fun shownImageView(): ImageView {
        val wrapper = activity.findViewById<FrameLayout>(R.id.imageWrapper)
        assertEquals(1, wrapper.childCount)
        return wrapper.getChildAt(0) as ImageView
    }

    /**
     * A type 0 payload sets the background to its red, green and blue bytes and leaves
     * imageWrapper empty.
     */
    @Test
    fun colorPayloadColoursTheBackground() {
        Relight.advertise(Relight.payload(0, red = 10, green = 20, blue = 30))

        assertEquals(Color.rgb(10, 20, 30), background())
        assertEquals(0, activity.findViewById<FrameLayout>(R.id.imageWrapper).childCount)
    }

    @Test
    fun imagePayloadShowsItsImageWithItsAlphaFromTheSmallFolder() {
        // Image 1 is expected as "1.png" with imageAlpha 128, and its blue byte still colours the
        // background. The bitmap is 720 px wide under the default configuration.
        Relight.advertise(Relight.payload(1, blue = 40, image = 1, alpha = 128))

        assertEquals("1.png", Relight.shownImage(activity))
        assertEquals(128, shownImageView().imageAlpha)
        assertEquals(720, (shownImageView().drawable as BitmapDrawable).bitmap.width)
        assertEquals(Color.rgb(0, 0, 40), background())
    }

    /**
     * Under this configuration (480 dp at xxhdpi, which is 1440 px across) the same image 1 is
     * expected to load as a bitmap 1440 px wide.
     */
    @Test
    @Config(qualifiers = "w480dp-h853dp-xxhdpi")
    fun largeScreenTakesTheHighFolder() {
        Relight.advertise(Relight.payload(1, image = 1, alpha = 255))

        assertEquals(1440, (shownImageView().drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun effectsTurnTorchAndVibrationOnAndOff() {
        // Registers camera "0" with a flash, so that a torch exists for the app to switch.
        val cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameraManager).addCamera("0", characteristics)
        val vibrator = shadowOf(activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)

        // The effects byte 1 is expected to light the torch without vibrating, and 2 to turn the
        // torch off and vibrate.
        Relight.advertise(Relight.payload(0, effects = 1))
        assertTrue(shadowOf(cameraManager).getTorchMode("0"))
        assertFalse(vibrator.isVibrating)

        Relight.advertise(Relight.payload(0, effects = 2))
        assertFalse(shadowOf(cameraManager).getTorchMode("0"))
        assertTrue(vibrator.isVibrating)
    }

    /**
     * Identical debug payloads count as a run even when the mac changes. The rssi shown is the
     * mean of the run, (-50 - 60 - 70) / 3 = -60.0, and three copies give "Proven: 3".
     */
    @Test
    fun debugPayloadsShowVersionMacMeanRssiAndHowOftenTheyCameInARow() {
        val debug = Relight.payload(2, red = 1, green = 2, blue = 3)
        Relight.advertise(debug, rssi = -50)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.debugContainer).visibility)
        assertEquals("Version: 2.1.0", text(R.id.version))

        Relight.advertise(debug, mac = "11:22:33:44:55:66", rssi = -60)
        Relight.advertise(debug, mac = "11:22:33:44:55:66", rssi = -70)
        assertEquals("mac: 11:22:33:44:55:66", text(R.id.mac))
        assertEquals("rssi: -60.0", text(R.id.rssi))
        assertEquals("Proven: 3", text(R.id.proven))

        // A payload with different bytes starts a new run, with a count of 1 and only its own
        // rssi.
        Relight.advertise(Relight.payload(2, red = 9), rssi = -40)
        assertEquals("rssi: -40.0", text(R.id.rssi))
        assertEquals("Proven: 1", text(R.id.proven))

        // The next non-debug payload hides the debug panel again.
        Relight.advertise(Relight.payload(0))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.debugContainer).visibility)
    }

    /**
     * Red 50 is shown first. Each rejected payload would set red 60, so an unchanged background
     * shows that all five were dropped: a checksum off by one, version 2, type 3, 26 bytes and 28
     * bytes.
     */
    @Test
    fun rejectedPayloadsChangeNothing() {
        Relight.advertise(Relight.payload(0, red = 50))
        val wrongChecksum = Relight.payload(0, red = 60).also { it[26] = (it[26] + 1).toByte() }
        val rejected = listOf(wrongChecksum, Relight.payload(0, red = 60, version = 2), Relight.payload(3, red = 60),
                Relight.payload(0, red = 60).copyOf(26), Relight.payload(0, red = 60) + 0)

        rejected.forEach { Relight.advertise(it) }

        assertEquals(Color.rgb(50, 0, 0), background())
    }
}
