package com.rallatro.smartsales

import android.app.Application
import dagger.hilt.android.HiltAndroidApp
import timber.log.Timber

/**
 * Application class for SmartSales app
 * Annotated with @HiltAndroidApp to trigger Hilt's code generation
 * and create a Hilt-enabled ApplicationComponent
 */
@HiltAndroidApp(Application::class)
class SmartSalesApplication : Hilt_SmartSalesApplication() {
    
    // Whether MainActivity has been created yet
    private var hasCreatedMainActivity = false

    /**
     * Planted here, before any activity starts, so all later logs reach Timber.
     */
    override fun onCreate() {
        super.onCreate()
        
        // Initialize Timber logging framework
        Timber.plant(Timber.DebugTree())
    }
    
    /**
     * Mark that the MainActivity has been created
     * Returns true if it hasn't been created yet, false otherwise
     */
    fun markMainActivityCreated(): Boolean {
        // Only the first call in a process returns true; the flag is never reset.
        return if (!hasCreatedMainActivity) {
            hasCreatedMainActivity = true
            true
        } else {
            false
        }
    }
}
