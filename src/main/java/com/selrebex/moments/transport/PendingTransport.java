/*
 * Queues trail nodes and sends them one at a time to the trail/account path through HttpTransport,
 * from a task that a Handler reruns every minute. enqueue adds to an unbounded deque; each
 * Dispatcher run drains it while DeviceIdentity.canSend allows, stops at the first failure and
 * schedules itself again.
 */
package com.selrebex.moments.transport;

import android.os.Handler;
import android.util.Log;

import com.selrebex.moments.device.DeviceIdentity;
import com.selrebex.moments.model.NoContent;
import com.selrebex.moments.model.TrailNode;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;

public final class PendingTransport {

    private static PendingTransport instance =  null;

    BlockingQueue<TrailNode> pendingNodes = null;
    Runnable dispatcherTask = null;

    HttpTransport transport = null;

    protected Handler handler;


    private PendingTransport(
                Handler backgroundHandler,
                HttpTransport httpTransport
    ) throws RuntimeException {
        if (httpTransport == null) {
            throw new RuntimeException("LDTransport cannot be null!");
        }
        handler = backgroundHandler;
        pendingNodes = new LinkedBlockingDeque<>();
        transport = httpTransport;

        dispatcherTask = new Dispatcher();

        //trigger it for the first time in one minute.
        handler.postDelayed(dispatcherTask, 1000 * 60);
    }

    /**
     * As in HttpTransport.getInstance, only the first call's arguments are used.
     */
    public static PendingTransport getInstance(Handler handler,HttpTransport httpTransport){
        if (instance == null){
            instance = new PendingTransport(handler,httpTransport);
        }
        return instance;
    }


    public final void enqueue(TrailNode node) {
        if (node == null) {
            Log.w("PendingTransport", "Trail node is empty in add method");
            return;
        }
        pendingNodes.add(node);
    }

    public final class Dispatcher implements Runnable {

        public final void run() {
            try {
                // future.get blocks the handler thread until each request ends, and the one-second
                // sleep spaces requests apart.
                while (pendingNodes.size() > 0 && DeviceIdentity.canSend()) {
                    final TrailNode node = pendingNodes.take();
                    try {
                        Future<NoContent> future =
                                transport.post("trail/account", node, NoContent.class);

                        future.get();

                        Thread.sleep(1000);
                    } catch (Exception e) {
                        Log.e("PendingTransport", "dispatcher: failed", e);
                        // The failed node returns at the tail, behind newer nodes, and the round
                        // ends so it is retried a minute later.
                        pendingNodes.add(node);
                        break;
                    }
                }
                handler.postDelayed(PendingTransport.this.dispatcherTask, 1000 * 60);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }

        }
    }
}
