package com.mivorio.dev900778.app1067547;

import android.app.Application;

/**
 * Stand-in for the AirBop push-notification SDK's Application class, which no registry serves.
 * It is a plain Application: no push registration happens.
 */
public class AirBopApplication extends Application {
}
