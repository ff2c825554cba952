/*
 * Runs each submitted Runnable asynchronously on one static cached thread pool that all instances
 * share.
 */
package com.selrebex.rocketdemo.data;

import com.selrebex.rocketdemo.domain.Executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadExecutor implements Executor {

    private static ExecutorService executorService = Executors.newCachedThreadPool();

    @Override
    public void execute(Runnable runnable) {
        executorService.submit(runnable);
    }
}
