/*
 * Decides at construction whether context awareness is switched on, using a boolean meta-data flag
 * in the app's manifest, and if it is, creates the provider that gathers context. The Google
 * provider is chosen only when Play Services is available and its library is present; otherwise
 * the internal provider is used. When the flag is off, enabled is false and provider stays null,
 * so callers must check enabled before they use provider.
 */
package com.selrebex.moments.context;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.selrebex.moments.environment.ProviderKind;
import com.selrebex.moments.device.DeviceIdentity;

public final class MasterContextMonitor {
    
    public boolean enabled = true;
    public BaseContextProvider provider;
    
    private MasterContextMonitor(Context ctx, int kind) {
        
        this.enabled = MasterContextMonitor.isContextAwareEnabled(ctx);
        
        if (!enabled) {
            return;
        }
        
        // Any kind other than GOOGLE goes straight to the internal provider.
        switch (kind) {
            case ProviderKind.GOOGLE:
                if (DeviceIdentity.isPlayServicesAvailable(ctx) && DeviceIdentity.isPlayServicesLibraryPresent()) {
                    this.provider = new GoogleContextProvider(ctx);
                } else {
                    Log.w("MasterCtxAwareMonitor", "GooglePlay Service not available, fallback to the internal context-aware provider.");
                    this.provider = new InternalContextProvider(ctx);
                }
                break;
            default:
                this.provider = new InternalContextProvider(ctx);
        }
    }
    
    
    /**
     * The public constructor always asks for the Google provider, which can still fall back to the
     * internal one.
     */
    public MasterContextMonitor(Context ctx) {
        this(ctx, ProviderKind.GOOGLE);
    }
    
    private static boolean isContextAwareEnabled(Context context) {
        boolean enabled = false;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            
            // getBoolean returns false when the key is absent. A missing package or no meta-data
            // at all also leaves this false.
            enabled = ai.metaData != null && ai.metaData.getBoolean("com.selrebex.moments.ENABLE_CONTEXT_AWARE");
        } catch (PackageManager.NameNotFoundException ignored) {
        
        }
        
        return (enabled);
    }
    
    
}
