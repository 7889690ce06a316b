package com.zenderen.fzsp.app;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin receiver that MainActivity asks to activate and LcService locks through.
 */
public class LockScreen extends DeviceAdminReceiver {
}
