/*
 * Single-method abstraction for running a Runnable, implemented by ThreadExecutor.
 */
package com.selrebex.rocketdemo.domain;

public interface Executor {

    void execute(Runnable runnable);
}
