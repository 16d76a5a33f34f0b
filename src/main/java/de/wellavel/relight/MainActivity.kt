/*
 * Runs a full-screen Android screen whose content is driven by a native bridge. User taps,
 * lifecycle events and Bluetooth LE advertisements become action strings or payloads for
 * RustBridge, and each JSON reply goes to ContentHandler and may switch scanning on or off.
 * Scanning is guarded by two timestamp-token timers on a main-looper Handler. One restarts the
 * scan after 3 s without results, and the other sends the "bluetooth_timeout" action when no
 * content arrives in time. Permission checks are cached for 5 s, and a broadcast receiver follows
 * adapter on/off changes; onCreate must run before taps or scan results, since both dereference
 * the ContentHandler it creates.
 */
package de.wellavel.relight

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import de.wellavel.relight.json.JsonData
import de.wellavel.relight.utils.Logging

import java.io.File
import java.nio.ByteBuffer

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat
import no.nordicsemi.android.support.v18.scanner.ScanCallback
import no.nordicsemi.android.support.v18.scanner.ScanResult
import no.nordicsemi.android.support.v18.scanner.ScanSettings

class MainActivity : Activity() {

    /**
     * Loads the native "receiver" library when the activity is constructed; this init block comes
     * before the RustBridge property, so the library is loaded before any external method can be
     * called.
     */
    init {
        System.loadLibrary("receiver")
    }

    private val mRustBridge = RustBridge()
    private val mScanCallback = SampleScanCallback()
    private var mContentHandler: ContentHandler? = null
    /**
     * Token of the pending timeout timer: the time in ms it was last scheduled, or 0 when
     * cancelled. A posted callback acts only if the token still equals the value it captured.
     */
    private var mLastTimeoutTimerTime = 0L
    /**
     * Same token scheme for the scan restart timer.
     */
    private var mLastRestartTimerTime = 0L
    /**
     * True from a successful scan start in restartBluetooth until stopBluetooth, so repeated start
     * or stop calls do nothing.
     */
    private var mBluetoothStarted = false
    /**
     * Set on the first "bluetooth" request so the system permission dialog is shown at most once
     * per activity instance.
     */
    private var mHasPermissionAsked = false
    private var mHasPermission = false
    /**
     * Time of the last check that found every permission granted; hasPermission trusts
     * mHasPermission for 5000 ms after it.
     */
    private var mLastSuccessfulPermissionCheck = 0L
    private var mTimer = Handler(Looper.getMainLooper())
    // onCreate may return before the receiver is registered
    private var mReceiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without BLE the activity shows a toast and finishes before the receiver is registered
        // and before mContentHandler exists, and onDestroy copes with both.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            closeApplication()
            return
        }

        mTimer = Handler(Looper.getMainLooper())

        Logging.init(application)
        mContentHandler = ContentHandler(this)

        setContentView(R.layout.loader)

        // Adapter on/off broadcasts reach mReceiver for the whole life of the activity, not only
        // while it is resumed.
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        this.registerReceiver(mReceiver, filter)
        mReceiverRegistered = true

        startApplication()
        registerClickManager()
    }

    override fun onDestroy() {
        super.onDestroy()

        mContentHandler?.release()

        if (mReceiverRegistered) {
            unregisterReceiver(mReceiver)
            mReceiverRegistered = false
        }
    }

    private fun registerClickManager() {
        val imageWrapper = findViewById<FrameLayout>(R.id.imageWrapper)
        // Tap positions are normalised to the wrapper size before lookup: a tap at (150, 300) on a
        // 300 by 600 wrapper becomes (0.5, 0.5).
        imageWrapper.setOnTouchListener { _, event ->
            if (event != null && event.action == MotionEvent.ACTION_DOWN) {
                val x = event.x / imageWrapper.width
                val y = event.y / imageWrapper.height

                // Relies on onCreate having created mContentHandler; a null result means the tap
                // hit no button.
                val action = mContentHandler!!.obtainClickedButtonAction(x, y)
                if (action != null) {
                    doAction(action)
                }
            }

            // Every event is reported as consumed, including moves and releases, which are
            // otherwise ignored.
            true
        }
    }

    override fun onResume() {
        super.onResume()

        val decorView = window.decorView
        val uiOptions = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
        decorView.systemUiVisibility = uiOptions

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Only the cached or silent check runs here and no dialog is requested, so scanning
        // resumes only if permission was already granted.
        if (hasPermission()) {
            startBluetooth()
        }
    }

    override fun onPause() {
        super.onPause()

        // Scanning stops whenever the activity leaves the foreground; stopBluetooth also cancels
        // both timers.
        stopBluetooth()
    }

    private fun firstStart(): Boolean {
        // The marker file in private storage makes this return true only on the first call after
        // the app's data is created; later calls find the file.
        val file = File(filesDir.toString() + "/", "firstStart")
        if (file.exists()) {
            return false
        }

        file.createNewFile()
        return true
    }

    private fun startApplication() {
        val firstStart = firstStart()
        // On the first start from API 23 on, "first_start" is sent and no timeout timer is armed;
        // otherwise "start" is sent plus a 3 s timeout timer.
        if (firstStart && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            doAction("first_start")
        } else {
            doAction("start")
            scheduleTimeoutTimer()
        }
    }

    private fun closeApplication() {
        Toast.makeText(this, R.string.ble_not_support, Toast.LENGTH_LONG).show()
        finish()
    }

    /**
     * Null and "unchanged" give null with no side effects, and invalid JSON is logged and gives
     * null. Valid JSON updates the content first, then the Bluetooth state, and is returned for
     * the debug view.
     */
    private fun handleContentMessage(contentMessage: String?): JsonData? {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Test: Handle content $contentMessage")
        }

        if (contentMessage == null) {
            if (Logging.hasErrorLogLevel()) {
                Logging.error("Empty content message.")
            }
            return null
        }

        if ("unchanged" == contentMessage) {
            return null
        }

        val data = try {
            JsonData(contentMessage)
        } catch (exception: Exception) {
            if (Logging.hasErrorLogLevel()) {
                Logging.error("Invalid json")
            }

            return null
        }

        mContentHandler!!.handleJson(data)
        handleBluetoothState(data)

        return data
    }

    private fun handleBluetoothState(json: JsonData) {
        // A true "bluetooth" flag requests scanning; a missing or false flag stops it.
        if (json.obtainNonEmptyBooleanWithPath("bluetooth", false)) {
            // Only the first request may open the permission dialog, whose answer arrives in
            // onRequestPermissionsResult; a later denial sends "bluetooth_disabled" at once
            // instead.
            val requestPermissionDialog = !mHasPermissionAsked
            mHasPermissionAsked = true
            if (!hasPermission(requestPermissionDialog)) {
                if (!requestPermissionDialog) {
                    bluetoothDisabled()
                }
                return
            }

            startBluetooth()
        } else {
            stopBluetooth()
        }
    }

    /**
     * Two actions are handled locally; every other goes to the native bridge, and its reply is
     * applied through handleContentMessage.
     */
    private fun doAction(action: String) {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Test: Handle action: $action")
        }

        if (action == "openBluetoothSettings") {
            openBluetoothSettings()
            return
        }

        if (action.startsWith("external:")) {
            // Strips the 9-character "external:" prefix, so "external:foo" opens "foo".
            val url = action.substring(9)
            openUrl(url)

            return
        }

        val contentMessage = mRustBridge.handleAction(action)
        handleContentMessage(contentMessage)
    }

    private fun openBluetoothSettings() {
        // Below API 23 the Bluetooth settings open; from 23 on, the app's details page, where
        // runtime permissions can be granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            val intent = Intent()
            intent.action = Settings.ACTION_BLUETOOTH_SETTINGS
            startActivity(intent)
        } else {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivity(intent)
        }
    }

    fun openUrl(url: String) {
        val uri = Uri.parse(url)
        if (uri == null) {
            if (Logging.hasErrorLogLevel()) {
                Logging.error("OpenUrl intent: Invalid url format")
            }
            return
        }

        // Started from the application context, which needs FLAG_ACTIVITY_NEW_TASK; NO_HISTORY
        // keeps the opened activity out of the history once the user leaves it.
        Handler(Looper.getMainLooper()).post {
            try {
                val intent = Intent(Intent.ACTION_VIEW, uri)

                intent.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_NO_HISTORY)

                application.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                if (Logging.hasErrorLogLevel()) {
                    Logging.error("There is not activity which can handle this file.")
                }
                return@post
            }
        }
    }

    private fun bluetoothDisabled() {
        doAction("bluetooth_disabled")
    }

    private fun bluetoothTimeout() {
        doAction("bluetooth_timeout")
    }

    /**
     * Replaces any pending timeout because the new token makes the older callback skip. Example:
     * scheduled at t=100 and again at t=2000, the first callback at t=3100 sees 100 ≠ 2000 and
     * does nothing, and only the one at t=5000 sends "bluetooth_timeout".
     */
    private fun scheduleTimeoutTimer(time: Long = 3000) {
        if (Logging.hasDebugLogLevel()) {
            Logging.debug("Schedule timeout timer")
        }

        mLastTimeoutTimerTime = System.currentTimeMillis()
        val currentTime = mLastTimeoutTimerTime
        mTimer.postDelayed({
            if (currentTime == mLastTimeoutTimerTime) {
                if (Logging.hasDebugLogLevel()) {
                    Logging.debug("Run timeout timer")
                }
                bluetoothTimeout()
            }
        }, time)
    }

    /**
     * Each scan result reschedules this, so the scan restarts only after 3000 ms without any
     * result, and each restart arms the next check.
     */
    private fun scheduleRestartTimer() {
        mLastRestartTimerTime = System.currentTimeMillis()
        val currentTime = mLastRestartTimerTime
        mTimer.postDelayed({
            if (currentTime == mLastRestartTimerTime) {
                restartBluetooth()
            }
        }, 3000L)
    }

    private fun restartBluetooth() {
        try {
            val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
            if (bluetoothAdapter == null) {
                // Device does not support Bluetooth
                closeApplication()
                return
            }

            if (!bluetoothAdapter.isEnabled) {
                // Cancels the pending timeout so the disabled notice is not followed by a timeout
                // notice.
                mLastTimeoutTimerTime = 0
                bluetoothDisabled()
                return
            }

            val bluetoothLeScanner = BluetoothLeScannerCompat.getScanner()
            // Stops any scan running with the same callback first, so a restart replaces a scan
            // rather than stacking a second one.
            bluetoothLeScanner.stopScan(mScanCallback)

            val settings = ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0L)
                .setUseHardwareBatchingIfSupported(true)
                .build()

            // No filters: every advertisement reaches mScanCallback, which picks out its own
            // payloads.
            bluetoothLeScanner.startScan(null, settings, mScanCallback)
            mBluetoothStarted = true

            scheduleRestartTimer()
        } catch (exception: Exception) {
            mLastTimeoutTimerTime = 0
            bluetoothDisabled()
        }
    }

    /**
     * Does nothing while scanning; a fresh start arms a 3 s timeout and starts the scan.
     */
    private fun startBluetooth() {
        if (mBluetoothStarted) {
            return
        }

        scheduleTimeoutTimer()
        restartBluetooth()
    }

    private fun stopBluetooth() {
        if (!mBluetoothStarted) {
            return
        }

        // Zeroing both tokens cancels every pending timer callback, since each captured a nonzero
        // time.
        mLastTimeoutTimerTime = 0
        mLastRestartTimerTime = 0

        val bluetoothLeScanner = BluetoothLeScannerCompat.getScanner()
        bluetoothLeScanner.stopScan(mScanCallback)

        mBluetoothStarted = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // The result counts as granted only if every returned entry is granted; with empty arrays
        // the loop does not run and scanning starts.
        val permissionCount = permissions.size
        var allGranted = true
        for (i in 0 until permissionCount) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                allGranted = false
            }
        }

        if (allGranted) {
            startBluetooth()
        } else {
            bluetoothDisabled()
        }
    }

    /**
     * Returns true without rechecking within 5000 ms of a full grant. Otherwise it checks the
     * three permissions, records the outcome, and, when asked, requests only the denied ones with
     * request code 105.
     */
    private fun hasPermission(requestPermissionDialog: Boolean = false): Boolean {
        if (mHasPermission && mLastSuccessfulPermissionCheck + 5000 > System.currentTimeMillis()) {
            return true
        }

        val permissions = arrayOf(
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.ACCESS_FINE_LOCATION
        )

        val denied = ArrayList<String>()
        for (permission in permissions) {
            val success = PackageManager.PERMISSION_GRANTED ==
                    ContextCompat.checkSelfPermission(this, permission)

            if (!success) {
                denied.add(permission)
            }
        }

        if (denied.size == 0) {
            mLastSuccessfulPermissionCheck = System.currentTimeMillis()
            mHasPermission = true
            return true
        }

        if (requestPermissionDialog) {
            ActivityCompat.requestPermissions(this, denied.toTypedArray(), 105)
        }

        mHasPermission = false
        return false
    }

    /**
     * Off stops scanning and sends "bluetooth_disabled", and on restarts scanning if permission is
     * held; intermediate states are ignored.
     */
    private val mReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                val state =
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)
                when (state) {
                    BluetoothAdapter.STATE_OFF -> {
                        stopBluetooth()
                        bluetoothDisabled()
                    }
                    BluetoothAdapter.STATE_ON -> {
                        if (hasPermission()) {
                            startBluetooth()
                        }
                    }
                }
            }
        }
    }

    private inner class SampleScanCallback : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            super.onScanResult(callbackType, result)

            // Any result, matching or not, shows the scan is alive and postpones the restart.
            scheduleRestartTimer()

            // Only manufacturer-specific data under id 0 with exactly 27 bytes reaches the bridge;
            // anything else is dropped here.
            val payload = result.scanRecord?.getManufacturerSpecificData(0) ?: return

            if (payload.size != 27) {
                return // not matching
            }

            val deviceId = result.device.address ?: return

            // handleFrames runs once for each matching advertisement, before the native parse.
            mContentHandler!!.handleFrames()

            // Copied into a direct buffer, whose memory JNI code can address without copying.
            val payloadBuffer = ByteBuffer.allocateDirect(payload.size)
            payloadBuffer.put(payload)
            val contentMessage = mRustBridge.handlePayload(deviceId, result.rssi, payloadBuffer)
            // A non-null reply pushes the timeout out to 30000 ms, and the parsed data, which may
            // be null, goes to the debug view with the device address.
            if (contentMessage != null) {
                scheduleTimeoutTimer(30000)
                val parsedData = handleContentMessage(contentMessage)

                mContentHandler!!.handleDebug(parsedData, deviceId)
            }
        }
    }
}
