package com.pelranix.things.interworking.ipe.dali;

import com.pelranix.things.interworking.data.Thing;
import com.pelranix.things.interworking.ipe.common.IpeException;
import com.pelranix.things.interworking.ipe.common.ThingsRetrieverScheduler;
import com.pelranix.things.interworking.ipe.common.properties.IpeProperties;
import com.pelranix.things.interworking.mapper.ResourceMapper;

import java.time.ZonedDateTime;
import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Dali IPE scheduler used to retrieve things every X milliseconds.
 */
public class DaliScheduler extends ThingsRetrieverScheduler {

	/**
	 * Dali IPE configuration.
	 */
	private final DaliConfiguration configuration;
	/**
	 * The api to call.
	 */
	private DaliApi api;
	/**
	 * The pool of thread used by this scheduler.
	 */
	private final ExecutorService pool;
	/**
	 * The IPE information and properties.
	 */
	IpeProperties properties;

	/**
	 * Scheduler constructor.
	 * 
	 * @param configuration
	 *                             the configuration
	 * @param resourceMapper
	 *                             the resource mapper to use
	 * @param properties
	 *                             the property accessor
	 */
	protected DaliScheduler(DaliConfiguration configuration, ResourceMapper resourceMapper, IpeProperties properties) {
		// The configuration is kept to supply host and port on every poll.
		super(resourceMapper);
		this.configuration = configuration;
		this.pool = Executors.newFixedThreadPool(20);
		// DaliApi is a singleton, so this instance and the one looked up in retrieveThings are the
		// same, built with the first configuration ever passed.
		api = DaliApi.getInstance(this.configuration);
		this.properties = properties;
	}

	@Override
	protected Collection<Thing> retrieveThings(ZonedDateTime lastRetrieveTime) throws IpeException {
		// Call the api to get all the things and return them.
		DaliApi api = DaliApi.getInstance(configuration);
		// lastRetrieveTime is not used: every poll runs the find script and rebuilds all things,
		// each tagged with properties.getName() as ipeName.
		return api.fetchThings(configuration.getHost(), configuration.getPort(), properties.getName());

	}

	/**
	 * Returns the api.
	 * 
	 * @return the api instance
	 */
	public DaliApi getApi() {
		return api;
	}

}
