package com.elrerex.charlieputhsongs;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;

/** A test whose app runs on the Host, with stubs/content served on 127.0.0.1:8765. */
abstract class ServedTest {
	HttpServer server;
	final Host host = new Host();

	@Before
	public void startServer() throws Exception {
		server = Host.serve();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}
}
