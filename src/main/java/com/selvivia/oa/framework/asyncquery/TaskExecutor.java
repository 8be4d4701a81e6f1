/*
 * Shares one fixed pool of three threads for all Task work. At most three tasks run at once, and
 * later ones wait in the order they were submitted.
 */
package com.selvivia.oa.framework.asyncquery;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

	private static TaskExecutor instance;

	private final ExecutorService pool = Executors.newFixedThreadPool(3);

	/**
	 * Created lazily under the class lock, so concurrent first calls still get one instance.
	 */
	public static synchronized TaskExecutor getInstance() {
		if (instance == null) {
			instance = new TaskExecutor();
		}
		return instance;
	}

	public void execute(Task task) {
		pool.execute(task);
	}
}
