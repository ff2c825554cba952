package com.selrebex.rocketdemo.presentation;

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
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.selrebex.moments.ConnectionResult;
import com.selrebex.moments.Moments;
import com.selrebex.moments.MomentsClient;
import com.selrebex.moments.events.LDEvent;
import com.selrebex.moments.events.LDEventCategory;
import com.selrebex.moments.events.LDEventListener;
import com.selrebex.rocketdemo.R;
import com.selrebex.rocketdemo.presentation.trails.ui.ShowTrailsActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows the signals sent and the events received by the SelreBex SDK. The stored count is read
 * before the receiver is registered, so the first signal adds to the saved total.
 */
public class MainActivity extends AppCompatActivity {

    private static final String TAG = "RocketDemoApp";

    protected static final int PERMISSIONS_REQUEST = 100;
    protected String[] mPermissions = new String[] {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    //Send signal counter variables
    protected BroadcastReceiver receiver = null;
    /**
     * Mirrors the value stored under PAYLOAD_COUNT_KEY. It is written back on every received
     * signal and again in onDestroy.
     */
    protected int count = 0;
    private static final String PAYLOAD_COUNT_PREFS = "payloadCount.prefs";
    private static final String PAYLOAD_COUNT_KEY = "payloadCount";

    private Moments mMomentsClient;
    protected Context mContext = null;
    private LDEventListener mListener = null;
    /**
     * Static so the list outlives a recreated activity within the same process. Every access is
     * synchronized on the list because the SDK listener appends to it.
     */
    private static List<LDEvent> eventsHistory = new ArrayList<LDEvent>();

    //UI elements
    private TextView signalCounterTextView, adIdTextView;
    private ScrollViewWithMaxHeight scrollView;
    private Button fgOnlyToggleButton, mapViewButton;
    private TableLayout tableLayout;
    private int tableHeight;
    private Toolbar toolbar;
    private TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //Initialize references to layout
        tableLayout = (TableLayout) findViewById(R.id.main_table);
        signalCounterTextView = (TextView) findViewById(R.id.signalCounterView);
        adIdTextView = (TextView) findViewById(R.id.advertisingID);
        scrollView = (ScrollViewWithMaxHeight) findViewById(R.id.scrollView);
        fgOnlyToggleButton = (Button) findViewById(R.id.fgOnlyToggleButton);
        fgOnlyToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMomentsClient != null) {
                    // The button label is the only record of the foreground-only state, so the
                    // label and the SDK setting always flip together. Taps before the SDK connects
                    // do nothing.
                    if (fgOnlyToggleButton.getText().toString().equals(getString(R.string.fgOnly_btn_name))) {
                        mMomentsClient.setFgOnly(true);
                        fgOnlyToggleButton.setText(getString(R.string.fgOnly_enabled_btn_name));
                    } else {
                        mMomentsClient.setFgOnly(false);
                        fgOnlyToggleButton.setText(getString(R.string.fgOnly_btn_name));
                    }
                }
            }
        });
        mapViewButton = (Button) findViewById(R.id.mapViewButton);
        mapViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent mapIntent = new Intent(MainActivity.this, ShowTrailsActivity.class);
                startActivity(mapIntent);
            }
        });

        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);
        //to hide title of app from toolbar
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        //populate variables
        mContext = this;
        // Read before registerReceiver so the first signal increments the stored total rather than
        // zero.
        count = getPastCount();
        signalCounterTextView.setText(getString(R.string.signal_count_field_name)+count);

        //run process to calculate table size after load main view
        calculateTableHeight();

        //load event history
        loadActivitiesHistory();

        //register a receiver to count Payloads sent by SelreBex SDK
        registerReceiver();

        checkPermissionsAndLaunch();
    }

    /**
     * Process to calculate the size for the tableLayout. The scrollView component that contains the table will use it as a maxHeight
     */
    private void calculateTableHeight() {
        // Reset because both listeners below accumulate into it. The final value is buttonTop -
        // buttonHeight - tableTop. For example, a table at y=300 and a button at y=1500 that is
        // 100 px tall give 1100.
        tableHeight = 0;
        ViewTreeObserver tableObserver = tableLayout.getViewTreeObserver();

        // Each listener removes itself after its first pass. If it stayed attached, every layout
        // pass would add to tableHeight again.
        tableObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int[] position = new int[2];
                tableLayout.getLocationOnScreen(position);

                final int absY = position[1];

                // If this listener runs first, the max height is briefly negative, which
                // ScrollViewWithMaxHeight treats as no limit.
                tableHeight -= absY;

                tableLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                scrollView.setMaxHeight(tableHeight);
            }
        });

        tableObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final int[] position = new int[2];
                mapViewButton.getLocationOnScreen(position);

                final int absY = position[1];

                tableHeight += (absY - mapViewButton.getHeight());

                mapViewButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                scrollView.setMaxHeight(tableHeight);
            }
        });
    }

    protected void registerReceiver(){
        //register a receiver to count Payloads sent by SelreBex SDK
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Persisted on every signal so the total survives the process being killed without
                // onDestroy running.
                count++;

                updatePayloadSentCount();

                Toast.makeText(mContext, "Signal sent", Toast.LENGTH_SHORT).show();
                signalCounterTextView.setText(getString(R.string.signal_count_field_name) + count);
            }
        };

        // A local broadcast, so only intents sent within this app's process reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("com.selrebex.moments.PAYLOAD_SENT_INTENT"));
    }

    protected void checkPermissionsAndLaunch() {
        //HERE WE HAVE TO CHECK IF ALL PERMISSIONS HAVE BEEN GRANTED TO USE THE SELREBEX SDK. IF THEY AREN'T
        //WE HAVE TO ASK THEM. THEN, YOU LAUNCH THE INITIALIZATION
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!hasPermissions(this, mPermissions)) {
                ActivityCompat.requestPermissions(this, mPermissions, PERMISSIONS_REQUEST);
            }
        }

        //INITIALIZATION RUNS EVEN IF NOT ALL PERMISSIONS ARE GRANTED
        initializeSelreBexSDK();
    }

    private void initializeSelreBexSDK() {

        //THIS IS AN ASYNCHRONOUS PROCESS AND MOMENTS WILL BE EITHER CREATED OR AN ERROR WILL BE RETURNED

        MomentsClient.getInstance(this, new MomentsClient.ConnectionListener() {

            @Override
            public void onConnected(Moments momentsInstance) {
                if (isDestroyed()) {
                    // onDestroy ran before the client came, so it is let go here as onDestroy would.
                    momentsInstance.disconnect();
                    return;
                }
                Toast.makeText(mContext, "Initialization Successful", Toast.LENGTH_LONG).show();

                // The event listener is attached only after this assignment, because
                // addEventListener skips watchForEvents while the client is null.
                mMomentsClient = momentsInstance;

                //FROM NOW ON WHEN YOU NEED TO USE THE SDK IS REQUIRED TO USE THE MOMENTS CLIENT CREATED
                String advertisingId = mMomentsClient.getAdId();

                adIdTextView.setText(MainActivity.this.getString(R.string.adid_field_name)+advertisingId);

                //YOU CAN ADD A LISTENER FOR EVENTS NOW IF YOU WILL
                addEventListener();

            }

            @Override
            public void onConnectionError(ConnectionResult result) {
                Toast.makeText(mContext, "Initialization Failed", Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistered unconditionally, since onCreate always registers it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        if (mMomentsClient != null) {
            removeEventListener();

            Toast.makeText(this, "See you!", Toast.LENGTH_LONG).show();

            // Recorded before disconnect so the event is sent while the client is still connected.
            mMomentsClient.recordEvent("Stop SDK");

            mMomentsClient.disconnect();
        }

        updatePayloadSentCount();

        super.onDestroy();
    }

    //Sent signal counter preferences
    private void updatePayloadSentCount() {
        // commit writes synchronously on the calling thread.
        // The count is stored as a string, so getPastCount has to parse it.
        SharedPreferences preferences = getSharedPreferences(PAYLOAD_COUNT_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PAYLOAD_COUNT_KEY, String.valueOf(count));
        editor.commit();
    }

    private int getPastCount() {
        SharedPreferences preferences = getSharedPreferences(PAYLOAD_COUNT_PREFS, Context.MODE_PRIVATE);
        String value = preferences.getString(PAYLOAD_COUNT_KEY, "0");

        // A missing key yields "0". A stored value that is not a decimal int makes Integer.valueOf
        // throw NumberFormatException, and onCreate fails.
        return Integer.valueOf(value);
    }

    /**
     * Returns false at the first permission that is not granted. A null activity or a null array
     * counts as all granted.
     */
    private static boolean hasPermissions(Activity activity, String... permissions) {
        if (activity != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_DENIED &&
                                ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return false;
                }
            }
        }

        return true;
    }

    protected void addEventListener() {
        mListener = new LDEventListener() {
            @Override
            public void onEvent(LDEvent selreBexEvent) {
                Log.d(TAG, "Type = " + selreBexEvent.type);
                Log.d(TAG, "Category = " + selreBexEvent.category);

                //update eventsHistory
                updateEventsHistory(selreBexEvent);

                // Rows must be built on the UI thread, hence runOnUiThread. The history is updated
                // first so a recreated activity also shows this event.
                runOnUiThread(new DrawEvent(selreBexEvent));
            }
        };

        if (mMomentsClient != null) {
            //ASOCIATES WITH THE MOMENTS CLIENT A LISTENER TO LISTEN FOR EVENTS
            mMomentsClient.watchForEvents(mListener);
        }
    }

    protected void removeEventListener() {
        if (mMomentsClient != null) {
            mMomentsClient.ignoreEvents(mListener);
        }
    }

    /**
     * Update list with past activities that will be shown in the table
     */
    private void loadActivitiesHistory() {
        // Called from onCreate on the UI thread, so each DrawEvent runs immediately. Rows are
        // inserted at index 0, so walking from oldest to newest leaves the newest on top.
        synchronized (eventsHistory) {
            for (int i = 0; i < eventsHistory.size(); i++) {
                runOnUiThread(new DrawEvent(eventsHistory.get(i)));
            }
        }
    }

    /**
     * update the list of events/activities
     */
    private void updateEventsHistory(LDEvent selreBexEvent) {
        synchronized (eventsHistory) {
            eventsHistory.add(selreBexEvent);
        }
    }

    /**
     * Builds one three-column table row (label, confidence, time) for an event. It must run on the
     * UI thread.
     */
    class DrawEvent implements Runnable {

        private LDEvent mLDEvent = null;

        public DrawEvent(LDEvent evt) {
            mLDEvent = evt;
        }

        @Override
        public void run() {
            if (mLDEvent.type == null) {
                //the event contains no data, so skip
                return;
            }

            //start by creating a new row for the table
            TableRow newRow = new TableRow(mContext);
            newRow.setLayoutParams(layoutParams);

            TextView eventTypeView = new TextView(mContext);
            eventTypeView.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);
            eventTypeView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.font_size));
            eventTypeView.setLayoutParams(layoutParams);

            TextView eventConfidenceView = new TextView(mContext);
            eventConfidenceView.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);
            eventConfidenceView.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.font_size));
            eventConfidenceView.setLayoutParams(layoutParams);

            TextView eventTimestampView = new TextView(mContext);
            eventTimestampView.setGravity(Gravity.CENTER_HORIZONTAL |Gravity.CENTER_VERTICAL);
            eventTimestampView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_size));
            eventTimestampView.setLayoutParams(layoutParams);

            String type = mLDEvent.type.name();
            // GEO and PLACE events are labeled "<category>-<type>". Other categories show the type
            // name alone.
            eventTypeView.setText((mLDEvent.category == LDEventCategory.GEO || mLDEvent.category == LDEventCategory.PLACE) ? mLDEvent.category + "-" + mLDEvent.type.name() : type);
            eventConfidenceView.setText(String.valueOf(mLDEvent.confidence));

            // when is in epoch milliseconds. Only the time of day in the device's default time
            // zone is shown, so events from different days look alike.
            DateFormat dateformat = new SimpleDateFormat("HH:mm:ss");
            Date dateObject = new Date(mLDEvent.when);

            eventTimestampView.setText(dateformat.format(dateObject));

            //add created Views to row and add them to tableLayout
            newRow.addView(eventTypeView);
            newRow.addView(eventConfidenceView);
            newRow.addView(eventTimestampView);

            //specify position 0 to create the new item on top.
            tableLayout.addView(newRow, 0);
        }

    }
}
