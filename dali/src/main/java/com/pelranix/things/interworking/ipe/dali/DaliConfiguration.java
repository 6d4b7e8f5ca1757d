package com.pelranix.things.interworking.ipe.dali;

import com.pelranix.things.interworking.ipe.common.configuration.IpeConfiguration;

/**
 * Dali IPE configuration.
 */
public class DaliConfiguration extends IpeConfiguration {

	/**
	 * The DALI gateway host.
	 */
	private String host;
	/**
	 * The DALI gateway port.
	 */
	private int port;
	/**
	 * The polling period in milliseconds.
	 */
	private int pollingFrequency;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getPollingFrequency() {
		return pollingFrequency;
	}

	public void setPollingFrequency(int pollingFrequency) {
		this.pollingFrequency = pollingFrequency;
	}
}
