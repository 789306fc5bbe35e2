/*
 * Drives the camera flash as a torch through the Camera API, as one process-wide instance bound to
 * the application context. Turning on adds a 1x1 overlay window whose SurfaceView serves as the
 * preview display, then opens, configures and starts the camera on the background executor.
 * turnOff switches only the flash mode off and cancels any pending alarm, leaving the camera open.
 * release frees the camera and overlay, but only while the torch is neither on nor turning on.
 */
package com.lorritec.launcher.tools.torch;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import common.util.system.service.SystemServiceLocator;
import com.lorritec.launcher.R;
import com.lorritec.launcher.executor.BackgroundExecutor;

import java.util.List;

/**
 * 闪光灯管理器
 */
public class FlashlightController implements SurfaceHolder.Callback {

    /**
     * Set to true only by the background worker once the flash mode is applied, and cleared by
     * turnOff.
     */
    private volatile boolean torchOn;
    private boolean previewing;

    private PendingIntent alarmIntent;
    /**
     * Stays true from scheduleAlarm until turnOff cancels the alarm, so repeated calls don't
     * restart the five-minute timer.
     */
    private boolean alarmScheduled;

    /**
     * 正在打开闪光灯
     */
    private volatile boolean turningOn;
    /**
     * Camera实例
     */
    private volatile Camera camera;
    /**
     * Camera Parameters实例
     */
    private volatile Camera.Parameters cameraParameters;
    /**
     * 打开闪光灯时使用的flash mode
     */
    private volatile String flashMode;

    private View overlayView;

    private Context appContext;

    private WindowManager windowManager;

    private WindowManager.LayoutParams overlayParams;

    private SurfaceView previewSurface;

    /**
     * A failed addView leaves this false but keeps the inflated views for the next attempt.
     */
    private boolean overlayAdded;

    private static FlashlightController instance;

    public static synchronized FlashlightController getInstance(Context context) {
        if (instance == null) {
            instance = new FlashlightController(context);
        }
        return instance;
    }

    private FlashlightController(Context context) {
        appContext = context.getApplicationContext();
        alarmScheduled = false;
        previewing = false;
        torchOn = false;
        turningOn = false;
        overlayAdded = false;
    }

    private void openCamera() {
        // Opens the camera once until release clears it; on failure camera stays null, which
        // turnOn treats as no torch.
        if (null == camera) {
            try {
                camera = android.hardware.Camera.open();
                cameraParameters = camera.getParameters();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    private void configureFlashMode() {
        // Does its work only while no flash mode is known. Torch mode is preferred over on; if
        // neither is supported, flashMode stays null and turnOn gives up.
        if (flashMode == null) {
            openCamera();
            if (camera != null && cameraParameters != null) {
                List<String> flashModes = cameraParameters.getSupportedFlashModes();
                if (flashModes != null) {
                    if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                        flashMode = Camera.Parameters.FLASH_MODE_TORCH;
                    } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                        flashMode = Camera.Parameters.FLASH_MODE_ON;
                    }
                }

                List<Camera.Size> sizes = cameraParameters.getSupportedPreviewSizes();

                // 选取宽度最小的预览尺寸
                Camera.Size previewSize = null;
                int minSize = 0;
                if (sizes != null) {
                    for (Camera.Size size : sizes) {
                        // Keeps the narrowest width, and on a tie the last one listed: for widths
                        // 640, 320, 320 it takes 640, then the first 320, then the second.
                        if (0 == minSize || minSize >= size.width) {
                            minSize = size.width;
                            previewSize = size;
                        }
                    }
                }

                if (null != previewSize) {
                    cameraParameters.setPreviewSize(previewSize.width, previewSize.height);
                }
            }
        }
    }

    private void startPreview() {
        try {
            if (!previewing && camera != null) {
                camera.startPreview();
                previewing = true;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    private void stopPreview() {
        try {
            if (previewing && camera != null) {
                camera.stopPreview();
                previewing = false;
            }
        } catch (Exception e) {
            // ignore
        }
    }

    public void setTorch(boolean enable) {
        if (enable) {
            turnOn();
        }else {
            turnOff();
        }
    }

    public void release() {
        // 闪光灯已打开或正在打开时不释放
        if (torchOn || turningOn) {
            return;
        }
        stopPreview();

        // Parameters are dropped with the camera, so the next openCamera reads fresh ones.
        if (camera != null) {
            camera.release();
            camera = null;
            cameraParameters = null;
        }

        // If removeView throws, overlayAdded stays true and the views are kept, so a later release
        // can try again.
        if (overlayAdded && overlayView != null) {
            try {
                windowManager.removeView(overlayView);
                overlayAdded = false;
                previewSurface.getHolder().removeCallback(this);

                overlayView = null;
                previewSurface = null;
                windowManager = null;
                overlayParams = null;

                System.gc();
            }
            catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * 开闪光灯
     */
    private void turnOn() {
        if (turningOn || torchOn) {
            return;
        }

        // Set on the calling thread before the worker runs, so release and isActive treat the
        // torch as busy from here on.
        turningOn = true;

        if (!overlayAdded) {

            if (null == overlayView) {
                // 1x1的悬浮窗口, 提供相机预览所需的SurfaceView
                overlayView = LayoutInflater.from(appContext).inflate(R.layout.torch_view, null);
                previewSurface = (SurfaceView) overlayView.findViewById(R.id.torch_surface);
                previewSurface.getHolder().addCallback(this);

                windowManager = (WindowManager) SystemServiceLocator.getSystemService(appContext, Context.WINDOW_SERVICE);
                overlayParams = new WindowManager.LayoutParams(1, 1,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
            }

            try {
                windowManager.addView(overlayView, overlayParams);
                overlayAdded = true;
            }
            catch (Exception e) {
                // ignore
            }
        }

        // 相机操作在后台线程执行
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                openCamera();
                configureFlashMode();

                // Each failure path clears turningOn, so release is no longer blocked and a later
                // turnOn can retry.
                if (camera == null || cameraParameters == null
                || (flashMode == null) || torchOn) {
                    turningOn = false;
                    return;
                }

                try {
                    // The preview needs a display surface, so the overlay's holder is attached
                    // before the preview starts.
                    camera.setPreviewDisplay(previewSurface.getHolder());
                }
                catch (Exception e) {
                    turningOn = false;
                    return;
                }

                try {
                    camera.setParameters(cameraParameters);
                }
                catch (Exception e) {
                    turningOn = false;
                    return;
                }

                startPreview();

                // The flash mode is applied in a second setParameters call, after the preview has
                // started with the chosen size.
                cameraParameters.setFlashMode(flashMode);
                try {
                    camera.setParameters(cameraParameters);
                }
                catch (Exception e) {
                    turningOn = false;
                    return;
                }
                torchOn = true;
                turningOn = false;
            }
        });
    }

    /**
     * 关闭闪光灯
     */
    private void turnOff() {
        // Calls made while the torch is still turning on are ignored, since torchOn is false until
        // the worker finishes.
        if (camera == null || cameraParameters == null || (flashMode == null) || !torchOn) {
            return;
        }

        if (alarmIntent != null) {
            AlarmManager am = (AlarmManager) SystemServiceLocator.getSystemService(appContext,
	    		Context.ALARM_SERVICE);
            am.cancel(alarmIntent);
            alarmIntent = null;
            alarmScheduled = false;
        }

        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        try {
            camera.setParameters(cameraParameters);
        }
        catch (Exception e) {
            // ignore
        }
        // Cleared even if setParameters failed.
        torchOn = false;
    }

    public boolean isActive() {
        return (torchOn || turningOn);
    }

    public void onIdle() {
    }

    /**
     * 闪光灯开启时, 5分钟后向tools service发送通知操作
     */
    public void scheduleAlarm() {
        // Schedules nothing unless the torch is on or turning on, and nothing a second time before
        // turnOff.
        if (!isActive() || alarmScheduled) {
            return;
        }

        alarmScheduled = true;

        if (null == alarmIntent) {
            // Request code 9 with FLAG_CANCEL_CURRENT replaces any earlier matching PendingIntent;
            // the service receives operation 9.
            alarmIntent = PendingIntent.getService(
                    appContext,
                    9,
                    new Intent("com.lorritec.launcher.ACTION_TOOLS_NOTIFICATION")
                            .setPackage("com.lorritec.launcher")
                            .putExtra("extra_tools_notify_operation",
                                    9),
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        AlarmManager am = (AlarmManager) SystemServiceLocator.getSystemService(appContext,
                Context.ALARM_SERVICE);

        // 300 * 1000 ms is five minutes of elapsed realtime, counting sleep, and the alarm wakes
        // the device to deliver it.
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 300 * 1000, alarmIntent);
    }

    /**
     * The callbacks are empty; the holder registration exists only so release can remove it.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
