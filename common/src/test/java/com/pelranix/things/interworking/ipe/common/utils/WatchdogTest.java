/*
 * Checks that Watchdog notifies its observer with the given argument once its period of 1 second
 * passes without a refresh, that a refresh pushes the deadline back, and that stop cancels a
 * notice that is still pending.
 */
package com.pelranix.things.interworking.ipe.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WatchdogTest {

	@Test
	void notifiesOnceThePeriodPassesWithoutRefreshAndNotAfterStop() throws Exception {
		BlockingQueue<Object> notified = new LinkedBlockingQueue<>();
		Watchdog watchdog = new Watchdog(1, (observable, args) -> notified.add(args), "timeout");
		watchdog.start();
		Thread.sleep(600);
		// Refreshing at about 0.6 s moves the deadline to about 1.6 s, so nothing arrives by 1.3
		// s, but the notice comes within the following 2 seconds.
		watchdog.refresh(getClass());
		assertNull(notified.poll(700, TimeUnit.MILLISECONDS));
		assertEquals("timeout", notified.poll(2, TimeUnit.SECONDS));

		watchdog.start();
		watchdog.stop();
		assertNull(notified.poll(1500, TimeUnit.MILLISECONDS));
	}
}
