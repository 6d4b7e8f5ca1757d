package com.pelranix.things.interworking.ipe.common.utils;

import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Watchdog extends Observable {
	private Timer timer;
	private long period;
	private TimerTask timerTask;
	private Object args;
	private final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

	/**
	 * Constructor.
	 * 
	 * @param period the period of the timer in seconds
	 */
	public Watchdog(int period, Observer observer, Object args) {
		this.period = period * 1000;
		//Add the observer to the watchdog.
		addObserver(observer);
		this.args = args;
	}

	/**
	 * Constructor.
	 * 
	 * @param period the period of the timer in seconds
	 */
	public Watchdog(long period, Observer observer) {
		this.period = period * 1000;
		this.args = null;
		//Add the observer to the watchdog.
		addObserver(observer);
	}

	/**
	 * Starts the timer
	 * 
	 * @throws IllegalArgumentException
	 */
	public void start() throws IllegalArgumentException {
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				LOGGER.debug("Timer elapsed, triggering watchdog.");
				//Set this object as "Changed" in order to notify the Observer.
				setChanged();
				//Trigger the notification of the observer.
				notifyObservers(args);
			}
		};
		LOGGER.debug("(Re)Starting watchdog: {} ms...", period);
		timer.schedule(timerTask, period);
	}

	/**
	 * Refresh the timer.
	 */
	public void refresh(Class refresingClass) {
		LOGGER.debug("Refreshing watchdog from {}...", refresingClass);
		try {
			timerTask.cancel();
			timer.cancel();
			timer.purge();
			start();
		}
		//Watchdog not started (timer or task null).
		catch (NullPointerException npe) {
			LOGGER.warn("Watchdog not started. Please start the watchdog before refreshing....");
		}

		//Watchdog started but already cancelled.
		catch (IllegalStateException ise) {
			LOGGER.warn("{} at {}", ise.getMessage(), ise.getStackTrace());
		}
	}

	/**
	 * Stop the timer.
	 */
	public void stop() {
		try {
			//Cancel any current schedule
			timerTask.cancel();
			timer.cancel();
			timer.purge();
			LOGGER.debug("Watchdog stopped...");
		}
		//Watchdog not started (timer or task null).
		catch (NullPointerException npe) {
			LOGGER.warn("Watchdog not started. Please start the watchdog before stopping it....");
		}
		//Watchdog started but already cancelled.
		catch (IllegalStateException ise) {
			LOGGER.warn("{} at {}", ise.getMessage(), ise.getStackTrace());
		}

	}
}
