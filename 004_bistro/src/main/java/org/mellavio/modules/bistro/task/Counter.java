/*
 * Posts runnables to two shared RequestProcessors: pour sends them to one that runs a single task
 * at a time, while percolate sends them to one allowing up to 100 concurrent tasks.
 */
package org.mellavio.modules.bistro.task;

import java.util.logging.Logger;

import org.openide.util.RequestProcessor;

/**
 * Holds the request processors used to run tasks.
 */
public class Counter {

	private static final Logger LOGGER = Logger.getLogger(Counter.class.getName());
	private static volatile Counter instance;
	/**
	 * With a throughput of 1, runnables passed to pour execute one after another, never
	 * overlapping.
	 */
	private static final RequestProcessor RP_BARMAN = new RequestProcessor("barman", 1);
	private static final RequestProcessor RP_PERCOLATING = new RequestProcessor("percolator", 100);

	public static Counter getDefault() {
		if (instance == null) {
			instance = new Counter();
		}
		return instance;
	}

	public static void pour(Runnable r) {
		RP_BARMAN.post(r);
	}

	public static void percolate(Runnable r) {
		RP_PERCOLATING.post(r);
	}
}
