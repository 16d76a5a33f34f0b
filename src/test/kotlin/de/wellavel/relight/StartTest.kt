/*
 * Checks what MainActivity shows and asks for as it starts, depending on how Relight.phone set up
 * the phone. The first-start file, or its absence, decides between the first-start screen and the
 * start screen with a permission request. A phone without Bluetooth LE should get a toast and a
 * finishing activity, and a tap in the right area moves the first-start screen on to the start
 * screen.
 */
package de.wellavel.relight

import android.widget.FrameLayout
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Starting the app: MainActivity asks the receiver for its first screen. Run alone, it is the app's start. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstStartShowsFirstStartWithoutAskingForPermissions() {
        // Defaults leave no first-start file and no granted permissions.
        Relight.phone()
        val activity = Relight.start().get()

        assertEquals("first_start.png", Relight.shownImage(activity))
        val wrapper = activity.findViewById<FrameLayout>(R.id.imageWrapper)
        assertEquals(1, wrapper.childCount)
        assertTrue(wrapper.getChildAt(0) is ImageView)
        // No permission request may be made while the first-start screen is shown.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun laterStartShowsStartAndAsksForPermissions() {
        Relight.phone(started = true)
        val activity = Relight.start().get()

        assertEquals("start.png", Relight.shownImage(activity))
        assertEquals(Relight.PERMISSIONS.toSet(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
    }

    @Test
    fun withoutBluetoothLeTheAppSaysSoAndCloses() {
        // Only the Bluetooth LE feature is switched off here; the adapter itself is still enabled.
        Relight.phone(bluetoothLe = false)
        val activity = Relight.start().get()

        assertEquals(activity.getString(R.string.ble_not_support), ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    /**
     * A tap at half height leaves the first-start screen and asks for nothing. A tap at 80% height
     * moves on to the start screen and requests all of Relight.PERMISSIONS.
     */
    @Test
    fun firstStartButtonLeadsToStartAndOnlyInsideItsArea() {
        Relight.phone()
        val activity = Relight.start().get()

        Relight.tap(activity, 50f, 50f)
        assertEquals("first_start.png", Relight.shownImage(activity))
        assertNull(shadowOf(activity).lastRequestedPermission)

        Relight.tap(activity, 50f, 80f)
        assertEquals("start.png", Relight.shownImage(activity))
        assertEquals(Relight.PERMISSIONS.toSet(), shadowOf(activity).lastRequestedPermission.requestedPermissions.toSet())
    }
}
