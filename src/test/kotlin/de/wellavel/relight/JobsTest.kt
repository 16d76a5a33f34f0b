/*
 * Checks what MainActivity does around the show, driving it only through the Relight helpers:
 * Bluetooth state broadcasts, taps on the image area, permission answers, main-looper time and
 * lifecycle calls. Each test prepares the phone with Relight.phone before Relight.start, because
 * setup runs the whole start-up path at once. The number of scan callbacks on the shadow scanner
 * stands for whether a scan is running. Relight.shownImage names the screen on show, and
 * Robolectric's record of started activities shows where a tap led.
 */
package de.wellavel.relight

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.time.Duration

/** What MainActivity does beside the show: buttons, links, Bluetooth state, permissions, timeout, pause. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Robolectric's application, whose shadow records the activities started from it, read one by
     * one through nextStartedActivity.
     */
    private val application = RuntimeEnvironment.getApplication()

    /**
     * The shadow adapter is switched first, so that it already reports the new state when the
     * broadcast is handled. Only STATE_ON enables it. Idling then lets the receiver and anything
     * it posts run before the test goes on.
     */
    private fun bluetoothState(activity: MainActivity, state: Int) {
        shadowOf(Relight.adapter).setEnabled(state == BluetoothAdapter.STATE_ON)
        activity.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state))
        Relight.idle()
    }

    /**
     * Moves the main looper's clock on and runs whatever comes due, e.g. 2.9 seconds becomes 2900
     * ms.
     */
    private fun advance(seconds: Double) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((seconds * 1000).toLong()))

    /**
     * A tap at half height does nothing and one at 80% height opens this app's details settings.
     * Once Bluetooth is on and an advertisement has replaced that screen, the same tap starts
     * nothing.
     */
    @Test
    fun bluetoothDisabledButtonOpensTheAppSettingsAndOnlyWhileItIsShown() {
        Relight.phone(started = true, granted = true)
        val activity = Relight.start().get()
        bluetoothState(activity, BluetoothAdapter.STATE_OFF)

        Relight.tap(activity, 50f, 50f)
        assertNull(shadowOf(application).nextStartedActivity)

        Relight.tap(activity, 50f, 80f)
        val settings = shadowOf(application).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.fromParts("package", activity.packageName, null), settings.data)

        bluetoothState(activity, BluetoothAdapter.STATE_ON)
        Relight.advertise(Relight.payload(0, green = 70))
        Relight.tap(activity, 50f, 80f)
        assertNull(shadowOf(application).nextStartedActivity)
    }

    /**
     * An "external:" action is expected to open the rest of the string as a VIEW intent.
     */
    @Test
    fun externalActionOpensItsUrl() {
        Relight.phone()
        val activity = Relight.start().get()

        // No screen of the receiver has an "external:" button, so the action goes in where a button's would: doAction.
        ReflectionHelpers.callInstanceMethod<Unit>(activity, "doAction", ClassParameter.from(String::class.java, "external:https://example.org/show"))
        // Runs any work doAction posted, so the started activity has been recorded before it is
        // read.
        Relight.idle()

        val view = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("https://example.org/show"), view.data)
    }

    /**
     * Turning Bluetooth off should remove the scan's callback and show the disabled screen;
     * turning it on should register exactly one callback again.
     */
    @Test
    fun bluetoothOffStopsTheScanAndOnStartsItAgain() {
        Relight.phone(started = true, granted = true)
        val activity = Relight.start().get()
        assertEquals(1, Relight.scanCallbacks().size)

        bluetoothState(activity, BluetoothAdapter.STATE_OFF)
        assertEquals(0, Relight.scanCallbacks().size)
        assertEquals("bluetooth_disabled.png", Relight.shownImage(activity))

        bluetoothState(activity, BluetoothAdapter.STATE_ON)
        assertEquals(1, Relight.scanCallbacks().size)
    }

    /**
     * No scan runs before the answer because permissions were not granted in phone(). In the
     * second half one denied entry out of three is enough to show the disabled screen.
     */
    @Test
    fun answeredPermissionRequestStartsTheScanOrShowsBluetoothDisabled() {
        Relight.phone(started = true)
        val granted = Relight.start()
        assertEquals(0, Relight.scanCallbacks().size)
        shadowOf(application).grantPermissions(*Relight.PERMISSIONS)
        // The permissions are granted in the shadow before the answer is delivered, so a check
        // made while handling it sees the grant. The array holds one result for each of the three
        // PERMISSIONS.
        granted.get().onRequestPermissionsResult(105, Relight.PERMISSIONS, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        assertEquals(1, Relight.scanCallbacks().size)
        // Pausing stops the first activity's scan; otherwise its callback would still be counted
        // at the end of this test.
        granted.pause()

        shadowOf(application).denyPermissions(*Relight.PERMISSIONS)
        val denied = Relight.start().get()
        denied.onRequestPermissionsResult(105, Relight.PERMISSIONS, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        assertEquals("bluetooth_disabled.png", Relight.shownImage(denied))
        assertEquals(0, Relight.scanCallbacks().size)
    }

    /**
     * The timeout comes 3000 ms after start (2900 + 100) and 30000 ms after a payload (29900 +
     * 100).
     */
    @Test
    fun withoutPayloadsTheTimeoutShowsAfterThreeSecondsAfterAPayloadAfterThirty() {
        Relight.phone(started = true, granted = true)
        val activity = Relight.start().get()

        advance(2.9)
        assertEquals("start.png", Relight.shownImage(activity))
        advance(0.1)
        assertEquals("bluetooth_timeout.png", Relight.shownImage(activity))

        // The timers tell themselves apart by the wall clock's millisecond.
        Thread.sleep(2)
        Relight.advertise(Relight.payload(0, blue = 80))
        advance(29.9)
        // A colour payload shows no image, so nothing is named until the timeout screen replaces
        // it.
        assertNull(Relight.shownImage(activity))
        advance(0.1)
        assertEquals("bluetooth_timeout.png", Relight.shownImage(activity))
    }

    /**
     * The scan follows the lifecycle, with no callbacks while paused and one after resume.
     */
    @Test
    fun pauseStopsTheScanAndResumeStartsIt() {
        Relight.phone(started = true, granted = true)
        val controller = Relight.start()

        controller.pause()
        assertEquals(0, Relight.scanCallbacks().size)
        controller.resume()
        assertEquals(1, Relight.scanCallbacks().size)
    }
}
