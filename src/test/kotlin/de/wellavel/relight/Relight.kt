/*
 * Stands in for the phone in the tests by setting up Robolectric shadows and calling into the
 * running MainActivity. phone() must run before start(), because start() builds and resumes the
 * activity at once and so reads the feature, the first-start file and the permissions during
 * setup. Later calls act on the running scan: payload() builds the bytes the app receives and
 * advertise() wraps them as an advertisement and hands them to every registered scan callback.
 * Every call that triggers work ends with idle() so the main looper has run it before assertions.
 */
package de.wellavel.relight

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/** Drives the app the way a phone would: Bluetooth, permissions, touches and advertisements. */
object Relight {
    /**
     * Read anew on each access; every helper goes through this same default adapter and its
     * shadow.
     */
    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    /**
     * With the defaults the phone supports Bluetooth LE, is on its first start and has granted
     * nothing. A file named firstStart in filesDir marks every later start.
     */
    fun phone(bluetoothLe: Boolean = true, started: Boolean = false, granted: Boolean = false) {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe)
        shadowOf(adapter).setEnabled(true)
        if (started) File(application.filesDir, "firstStart").createNewFile()
        if (granted) shadowOf(application).grantPermissions(*PERMISSIONS)
    }

    /**
     * setup() takes the activity through create, start and resume in one call.
     */
    fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** The file name of the image that ContentHandler shows. */
    fun shownImage(activity: MainActivity): String? {
        // Both fields are read by reflection, so renaming them in MainActivity or ContentHandler
        // breaks every test that uses this.
        val handler = ReflectionHelpers.getField<ContentHandler>(activity, "mContentHandler")
        return ReflectionHelpers.getField(handler, "mCurrentImage")
    }

    /** Touches imageWrapper at x, y percent of its size. */
    fun tap(activity: Activity, x: Float, y: Float) {
        val wrapper = activity.findViewById<FrameLayout>(R.id.imageWrapper)
        val time = SystemClock.uptimeMillis()
        // Coordinates are percentages of the wrapper's measured size, e.g. a width of 1000 px with
        // x = 50 touches at 500. Only an ACTION_DOWN is dispatched, with no ACTION_UP after it.
        wrapper.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, wrapper.width * x / 100, wrapper.height * y / 100, 0))
        idle()
    }

    /**
     * One entry for each registered callback, so its size counts running scans.
     */
    fun scanCallbacks(): Set<ScanCallback> = shadowOf(adapter.bluetoothLeScanner).scanCallbacks

    /**
     * A 27-byte payload: the eight fields fill bytes 0 to 7, bytes 8 to 25 stay zero and byte 26
     * is the XOR of bytes 0 to 25. For payload(0, green = 70) that is 1 xor 70 = 71. Values above
     * 127 wrap through toByte, so alpha 128 is stored as -128.
     */
    fun payload(type: Int, red: Int = 0, green: Int = 0, blue: Int = 0, effects: Int = 0, image: Int = 0, alpha: Int = 0, version: Int = 1): ByteArray {
        val bytes = ByteArray(27)
        listOf(version, type, red, green, blue, effects, image, alpha).forEachIndexed { i, value -> bytes[i] = value.toByte() }
        bytes[26] = bytes.take(26).fold(0) { sum, byte -> sum xor byte.toInt() }.toByte()
        return bytes
    }

    /** Delivers an advertisement with [data] as manufacturer data of company id 0 to the running scan. */
    fun advertise(data: ByteArray, mac: String = "AA:BB:CC:DD:EE:FF", rssi: Int = -60) {
        // A single advertising data structure: a length byte that counts itself out, the type byte
        // 0xFF for manufacturer-specific data and a two-byte company id of zero, then the payload.
        // For 27 bytes of data the length byte is 30.
        val bytes = byteArrayOf((data.size + 3).toByte(), 0xFF.toByte(), 0, 0) + data
        // ScanRecord.parseFromBytes is called by reflection to turn the raw bytes into the record
        // a scan result carries.
        val record = ReflectionHelpers.callStaticMethod<ScanRecord>(ScanRecord::class.java, "parseFromBytes", ClassParameter.from(ByteArray::class.java, bytes))
        // Every registered callback gets the same result, with a timestamp of zero.
        scanCallbacks().forEach { it.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(adapter.getRemoteDevice(mac), record, rssi, 0L)) }
        idle()
    }

    /**
     * Runs every task now due on the main looper without moving its clock.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The order matters where tests answer with result arrays in the same order, e.g. the middle
     * entry is BLUETOOTH_ADMIN.
     */
    val PERMISSIONS = arrayOf(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION)
}
