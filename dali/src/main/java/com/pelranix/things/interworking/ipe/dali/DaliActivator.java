/*
 * Plugs the DALI interworking into the common IPE activator, which is typed with DaliConfiguration
 * and gets a new DaliApplication as its IPE service.
 */
package com.pelranix.things.interworking.ipe.dali;

import com.pelranix.things.interworking.ipe.common.IpeActivator;
import com.pelranix.things.interworking.ipe.common.IpeService;

/**
 * Dali Ipe activator.
 */
public class DaliActivator extends IpeActivator<DaliConfiguration> {

	/**
	 * {@inheritDoc}
	 * 
	 * @see com.pelranix.things.interworking.ipe.common.IpeActivator#initIpeService()
	 */
	@Override
	protected IpeService initIpeService() {
		return new DaliApplication();
	}

}
