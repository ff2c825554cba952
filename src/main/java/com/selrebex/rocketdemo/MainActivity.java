/*
 * Demo screen that connects the Moments SDK, shows the advertising ID and a count of sent signals,
 * and records events at launch and teardown. The count is loaded from shared preferences in
 * onCreate, raised by a local broadcast receiver each time the SDK reports a sent payload, and
 * saved after every increment and again in onDestroy. A toggle forwards a foreground-only setting
 * once the client has connected.
 */
package com.selrebex.rocketdemo;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.selrebex.moments.ConnectionResult;
import com.selrebex.moments.Moments;
import com.selrebex.moments.MomentsClient;

public class MainActivity extends Activity {

    // Moments SDK object
    private Moments mMomentsClient;

    // Permissions that we need to request
    protected String[] mPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    protected static final int PERMISSIONS_REQUEST = 100;
    protected BroadcastReceiver receiver=null;
    /**
     * Number of payload-sent broadcasts, kept across launches as a string in shared preferences.
     */
    protected int count= 0;
    protected Context mContext = null;
    protected String sPayloadSent = "# Signals sent = ";
    protected String sAdID = "Ad ID = ";
    private static final String PAYLOAD_COUNT_KEY = "payloadCount";
    private static final String PAYLOAD_COUNT_PREFS = "payloadCount.prefs";

    // The main (and only) image
    private ImageView imageView;
    private TextView signalCounterTextView;
    private TextView adIdTextView;

    private ToggleButton fgOnlyToggleButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        imageView = (ImageView) findViewById(R.id.imageView);
        signalCounterTextView = (TextView) findViewById(R.id.signalCounterView);
        adIdTextView = (TextView) findViewById(R.id.advertisingID);
        fgOnlyToggleButton = (ToggleButton) findViewById(R.id.fgOnlyToggleButton);

        fgOnlyToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggles made before the connection are neither stored nor replayed later.
                if (mMomentsClient != null)
                    mMomentsClient.setFgOnly(isChecked);
            }
        });

        mContext = this;
        // Loaded before the receiver is registered, so increments start from the saved value.
        count = getPastCount();
        signalCounterTextView.setText(sPayloadSent+count);

        registerReceiver();

        // Check permissions
        checkPermissionsAndLaunch();
    }

    protected void registerReceiver() {
        receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each increment is saved at once, so the count survives even if onDestroy never
                // runs.
                count = count + 1;
                updatePayloadSentCount();
                Toast.makeText(mContext, "Signal sent", Toast.LENGTH_SHORT).show();
                signalCounterTextView.setText(sPayloadSent + count);
            }
        };
        // The action matches the intent HttpTransport broadcasts after each request; the receiver
        // is removed in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.selrebex.moments.PAYLOAD_SENT_INTENT"));
    }

    protected void checkPermissionsAndLaunch() {

        // Android M permission check
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(this, mPermissions)) {
                ActivityCompat.requestPermissions(this, mPermissions, PERMISSIONS_REQUEST);
            }
        }
        // requestPermissions returns at once, so the SDK starts without waiting for the user's
        // answer.
        initializeSelreBexSDK();
    }

    private void initializeSelreBexSDK(){
        MomentsClient.getInstance(this, new MomentsClient.ConnectionListener() {
            @Override
            public void onConnected(Moments momentsClient) {
                Toast.makeText(mContext, "Initialization Successful", Toast.LENGTH_LONG).show();
                mMomentsClient = momentsClient;
                // The launch event is recorded only when the image view was found.
                if (imageView != null){
                    Glide.with(mContext)
                            .load(R.drawable.selrebex)
                            .into(imageView);
                    // We will log a "rocket launch" event here
                    mMomentsClient.recordEvent("Rocket launched");
                }
                String adID = mMomentsClient.getAdId();
                adIdTextView.setText(sAdID+adID);
            }

            @Override
            public void onConnectionError(ConnectionResult connectionResult) {
                // On failure the image is set directly without Glide, and no event is recorded.
                imageView.setImageResource(R.drawable.selrebex);
            }
        });

    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        if (mMomentsClient != null) {
            Toast.makeText(this,"See you!",Toast.LENGTH_LONG).show();
            mMomentsClient.recordEvent("Stop SDK");
            mMomentsClient.disconnect();
        }
        // Saved after disconnecting, storing the count reached by then.
        updatePayloadSentCount();
        super.onDestroy();
    }

    private void updatePayloadSentCount(){

        //use count to update the shared preference
        SharedPreferences sharedpreferences =  getSharedPreferences(PAYLOAD_COUNT_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedpreferences.edit();
        editor.putString(PAYLOAD_COUNT_KEY, String.valueOf(count));
        // commit writes synchronously, so the value is on disk before this method returns.
        editor.commit();

    }

    private int getPastCount(){
        SharedPreferences sharedpreferences =  getSharedPreferences(PAYLOAD_COUNT_PREFS, Context.MODE_PRIVATE);
        String countValue = sharedpreferences.getString(PAYLOAD_COUNT_KEY, "0");
        // The value is always written from an int by updatePayloadSentCount, and the default "0"
        // covers a first launch.
        return Integer.valueOf(countValue);
    }

    /**
     * Returns true when context or permissions is null; otherwise returns false at the first
     * permission that is not granted.
     */
    private static boolean hasPermissions(Activity context, String... permissions) {
        boolean hasAllPermissions = true;

        if (context != null && permissions != null) {
            for (String perm : permissions) {
                if (ActivityCompat.checkSelfPermission(
                        context, perm) != PackageManager.PERMISSION_GRANTED
                        || (ActivityCompat.checkSelfPermission(context, perm)
                        == PackageManager.PERMISSION_DENIED
                        && (ActivityCompat.shouldShowRequestPermissionRationale(context, perm)))) {
                    hasAllPermissions = false;
                    break;
                }
            }
        }

        return hasAllPermissions;
    }
}
