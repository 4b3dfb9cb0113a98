/*
 * Shares one fixed pool of five threads; shutDown lets queued tasks finish and installs a fresh
 * pool.
 */
package com.dorsaria.lzdxmap.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 简单设计一个线程池提供使用
 * @see #exec(Runnable)
 *
 */
public class Pool {
	
	private static 	   ExecutorService service = Executors.newFixedThreadPool(5);
	
	public static void exec(Runnable run) {
		service.execute(run);
	}
	
	public static void shutDown() {
		service.shutdown();
		service = Executors.newFixedThreadPool(5);
	}
	
}
