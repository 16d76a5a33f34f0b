/*
 * Drives the torch and a repeating vibration for the given activity, keeping each state so
 * repeated requests do nothing. The torch uses the camera2 torch API from API 23 on, and below
 * that a held legacy Camera that release frees. Vibration repeats itself through a main-looper
 * callback until it is disabled.
 */
package de.wellavel.relight

import android.app.Activity
import android.content.Context
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

class Special(private val activity: Activity) {

    private var vibrateEnabled = false
    private var torchEnabled = false
    private var cam: Camera? = null
    private var lastVibrate: Long = 0

    /**
     * Returns unless the requested state differs from torchEnabled. From API 23 each camera
     * reporting a flash is switched, and below that the torch stays lit through a preview on the
     * held Camera. Any exception returns before torchEnabled is updated, so the next call tries
     * again.
     */
    fun handleTorch(enable: Boolean) {
        if (!enable && !torchEnabled) {
            return
        }

        if (enable == torchEnabled) {
            return
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val cameraManager = activity.applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    val cameraIdList = cameraManager.cameraIdList
                    cameraIdList.forEach { cameraId ->
                        val cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId)
                        val flashAvailable: Boolean = cameraCharacteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                        if (flashAvailable) {
                            cameraManager.setTorchMode(cameraId, enable)
                        }
                    }
                }
            } else {
                if (cam == null) {
                    cam = Camera.open()
                }

                if (cam == null) {
                    return
                }

                if (enable) {
                    val p: Camera.Parameters = cam!!.parameters
                    p.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                    cam!!.parameters = p
                    cam!!.startPreview()
                } else {
                    val p: Camera.Parameters = cam!!.parameters
                    p.flashMode = Camera.Parameters.FLASH_MODE_OFF
                    cam!!.parameters = p

                    // Switching off also frees the legacy camera, and the next enable opens it
                    // again.
                    release()
                }
            }
        } catch (exception: Exception) {
            return
        }

        torchEnabled = enable
    }

    fun release() {
        if (cam != null) {
            try {
                // Exceptions are swallowed, and cam stays set if stopping or releasing throws.
                cam!!.stopPreview()
                cam!!.release()
                cam = null
            } catch (exception: Exception) {
            }
        }
    }

    /**
     * Disabling only clears the flag; the pending repeat then sees it and ends the loop.
     */
    fun handleVibrate(enable: Boolean) {
        vibrateEnabled = enable
        if (enable) {
            vibrate()
        }
    }

    fun vibrate() {
        // Vibrates 500 ms at most once per 1000 ms, then reposts itself after 1002 ms, just past
        // the throttle, so it keeps repeating while enabled. Example: a vibration at t=0 lets the
        // repeat at t=1002 pass, since 0 + 1000 ≤ 1002.
        if (!vibrateEnabled || lastVibrate + 1000 > System.currentTimeMillis()) {
            return
        }

        val v = activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(500, 59))
        } else {
            v.vibrate(500)
        }
        lastVibrate = System.currentTimeMillis()

        Handler(Looper.getMainLooper()).postDelayed(object: Runnable {
            override fun run() {
                vibrate()
            }
        }, 1002)
    }
}
