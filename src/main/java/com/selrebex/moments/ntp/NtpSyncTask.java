package com.selrebex.moments.ntp;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.selrebex.moments.tasks.TaskRegistry;

public class NtpSyncTask extends AsyncTask<Object, Object, Object>
{
    private NtpState clock;

    @Override
    protected Object doInBackground(Object... params)
    {
        String[] servers = NtpState.getServers();
        if (servers != null)
        {
            int timeout = (int) clock.timeoutMillis;
            NtpClient ntpClient = new NtpClient();

            for (int i = 0; i < servers.length; i++)
            {
                if (ntpClient.queryServer(servers[i], timeout))
                {
                    // The server time less the monotonic time at the response: adding a later
                    // elapsed-realtime reading gives the server time then, whatever the wall clock.
                    return ntpClient.correctedTime - ntpClient.syncElapsedRealtime;
                }
            }
        }
        // If there is no server list or no server answers, the device wall-clock time is used as
        // the synced time.
        return System.currentTimeMillis() - SystemClock.elapsedRealtime();
    }

    @Override
    protected void onProgressUpdate(Object... values)
    {
    }

    @Override
    protected void onPostExecute(Object result)
    {
        // The elapsed-realtime reading is taken when the result is stored, and syncedTime is the
        // time at this moment.
        long now = SystemClock.elapsedRealtime();
        clock.syncedTime = (Long) result + now;
        clock.syncedElapsedRealtime = now;
        TaskRegistry.release(NtpClient.class);
    }

    public NtpSyncTask(NtpState clock)
    {
        this.clock = clock;
        TaskRegistry.register(NtpClient.class, new Runnable()
        {
            @Override
            public void run()
            {
                TaskRegistry.release(NtpSyncTask.class);
            }
        });
    }
}
