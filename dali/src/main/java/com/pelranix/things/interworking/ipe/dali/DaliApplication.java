package com.pelranix.things.interworking.ipe.dali;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelranix.things.interworking.ipe.common.IpeApplication;
import com.pelranix.things.interworking.ipe.common.operations.CheckConfigurationOperation;
import com.pelranix.things.interworking.ipe.common.operations.Operation;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

/**
 * Dali IPE application.
 * 
 * This class is used to declare and run the IPE application.
 * 
 */
public class DaliApplication extends IpeApplication<DaliConfiguration> {

	/**
	 * The configuration file name.
	 */
	private static final String CONFIG_FILE = "com/pelranix/things/interworking/ipe/dali/configuration.json";
	/**
	 * The scheduler for this IPE
	 */
	public static DaliScheduler scheduler;
	/**
	 * Json mapper to handle configuration file
	 */
	private ObjectMapper configMapper = new ObjectMapper();

	/**
	 * Main method.
	 * 
	 * @param args
	 *                 the arguments
	 * @throws Exception
	 *                       if something goes wrong when executing this method.
	 */
	public static void main(String[] args) throws Exception {
		new DaliApplication().run();
	}

	/**
	 * Application constructor.
	 */
	public DaliApplication() {
		// Without this, a configuration file containing comments fails to parse and the default
		// configuration is used instead.
		configMapper.enable(JsonParser.Feature.ALLOW_COMMENTS);
	}

	@Override
	protected DaliConfiguration initConfiguration() {
		DaliConfiguration configuration;
		// A missing resource or a parse error falls back to a default DaliConfiguration, so
		// startup still continues.
		try {
			ClassLoader classLoader = getClass().getClassLoader();
			InputStream stream = classLoader.getResourceAsStream(CONFIG_FILE);
			configuration = configMapper.readValue(stream, DaliConfiguration.class);
		} catch (Exception e) {
			LOGGER.warn("Cannot read configuration file", e);
			configuration = new DaliConfiguration();
		}
		return configuration;
	}

	@Override
	protected void applyConfiguration(DaliConfiguration configuration) {
		// Create the scheduler once, then apply the polling frequency
		if (scheduler == null) {
			// Static and created only once, so a later configuration changes only the polling
			// period; host, port and other settings stay those of the first one.
			scheduler = new DaliScheduler(configuration, resourceMapper, properties);
		}
		int pollingFrequency = configuration.getPollingFrequency();
		LOGGER.debug("pollingFrequency: {}", pollingFrequency);
		// The configured polling frequency is taken as milliseconds.
		scheduler.setPeriod(pollingFrequency, TimeUnit.MILLISECONDS);
	}

	@Override
	protected String getName() {
		return "dali";
	}

	@Override
	public void startIpe() {
		super.startIpe();
		// scheduler is created in applyConfiguration, which has to have run before this.
		scheduler.start();
	}

	@Override
	public void stopIpe() {
		super.stopIpe();
		scheduler.stop();
	}

	@Override
	protected Operation[] declareOperations() {
		// DaliOperation keeps the scheduler as it is at this moment, so it is null if declared
		// before applyConfiguration.
		return new Operation[] { new DaliOperation(scheduler), new CheckConfigurationOperation(this) };
	}
}
