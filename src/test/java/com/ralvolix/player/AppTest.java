package com.ralvolix.player;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test on the host that the start uses, and closes what the test opened. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void startHost() throws Exception {
		Host.setUp();
	}

	@After
	public void closeScreens() throws Exception {
		Host.tearDown();
	}
}
