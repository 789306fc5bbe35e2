package com.lorritec.launcher.tools.torch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashlightControllerTest {

    @Test
    public void torchOnSchedulesAutoOffAndTurnsOff() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Camera device = Camera.open();
        Camera.Parameters params = device.getParameters();
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        device.setParameters(params);
        device.release();

        // the controller is process-wide; each test is a fresh process
        ReflectionHelpers.setStaticField(FlashlightController.class, "instance", null);
        FlashlightController torch = FlashlightController.getInstance(app);
        torch.setTorch(true);
        for (int i = 0; i < 200 && !Camera.Parameters.FLASH_MODE_TORCH.equals(Camera.open().getParameters().getFlashMode()); i++) {
            Thread.sleep(10);
        }
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Camera.open().getParameters().getFlashMode());
        assertTrue(torch.isActive());

        // screen off: after 5 minutes LauncherService gets operation 9 (torch off)
        torch.scheduleAlarm();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(9, shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent().getIntExtra("extra_tools_notify_operation", 0));

        torch.setTorch(false);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Camera.open().getParameters().getFlashMode());
        assertFalse(torch.isActive());
        assertEquals(null, alarms.getNextScheduledAlarm());
    }
}
