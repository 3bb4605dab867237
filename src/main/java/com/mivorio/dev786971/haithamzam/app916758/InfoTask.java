package com.mivorio.dev786971.haithamzam.app916758;

/**
 * A running track-info fetch that can be stopped.
 */
public interface InfoTask {

    boolean cancel(boolean mayInterruptIfRunning);
}
