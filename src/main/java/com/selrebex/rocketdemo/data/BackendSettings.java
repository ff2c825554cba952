/*
 * Reads the system property on every call, so setting it at runtime takes effect on the next
 * lookup; when it is unset, the fixed default is returned.
 */
package com.selrebex.rocketdemo.data;

/**
 * The backend both Retrofit repositories call. The system property
 * com.selrebex.rocketdemo.BACKEND_URL points them elsewhere, such as a stub backend.
 */
public final class BackendSettings {

    private BackendSettings() {
    }

    public static String baseUrl() {
        return System.getProperty("com.selrebex.rocketdemo.BACKEND_URL", "https://api.demo-service.example/");
    }
}
