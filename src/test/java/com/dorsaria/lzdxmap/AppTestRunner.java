/*
 * Robolectric runner for the app's tests. It also provides two helpers. waitFor advances the main
 * looper in 20 ms steps until a condition holds. exits runs code with a SecurityManager that turns
 * System.exit into a recorded SecurityException, and reports whether exit was attempted.
 */
package com.dorsaria.lzdxmap;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * 测试的运行器：org.apache.http取自httpclient，而不是android-all里的同名旧类。
 * 另有测试共用的等待异步回调和拒绝System.exit。
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Classes in org.apache.http are left out of Robolectric's own loading, so the httpclient
		// copy is used instead of the same-named classes in android-all.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
	}

	/** 运行主线程消息直到条件成立，最多等10秒 */
	public static void waitFor(BooleanSupplier condition) {
		// The limit is wall-clock time, so slow background threads count against it too.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			// Each round sleeps 20 ms of real time for background threads and then runs 20 ms of
			// main-looper messages. Results posted from other threads therefore get handled.
			LockSupport.parkNanos(20000000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** 运行action和它排进主线程的消息，其中的System.exit被拒绝；返回是否调用了exit */
	@SuppressWarnings("removal")
	public static boolean exits(Runnable action) {
		final boolean[] exited = {false};
		// An array cell lets the anonymous class record the call.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				exited[0] = true;
				throw new SecurityException("exit");
			}

			// Allowing every other permission check keeps the installed manager from breaking
			// ordinary code.
			@Override
			public void checkPermission(java.security.Permission perm) {
			}
		});
		try {
			action.run();
			// Runs messages that action posted, so an exit requested from a handler is also seen.
			shadowOf(Looper.getMainLooper()).idle();
		} catch (SecurityException e) {
			// 已拒绝exit
		} finally {
			// The manager is removed in every case, so later tests can exit normally.
			System.setSecurityManager(null);
		}
		return exited[0];
	}
}
