package com.pelranix.things.interworking.ipe.dali;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DaliApiTest {

	@Test
	void aFailedFirstScanGivesNoThings() {
		// No gateway host is configured yet, so the scan fails
		assertTrue(DaliApi.getInstance(new DaliConfiguration()).fetchThings(null, 0, "dali").isEmpty());
	}
}
