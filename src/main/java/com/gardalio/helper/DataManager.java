package com.gardalio.helper;

import android.app.Application;

/**
 * The application: holds the one MyStateManager that every screen shares.
 */
public class DataManager extends Application {

    /**
     * Created once with the application; every screen and API client reads this same instance.
     */
    private final MyStateManager stateManager = new MyStateManager();

    public MyStateManager getStateManager() {
        return stateManager;
    }
}
