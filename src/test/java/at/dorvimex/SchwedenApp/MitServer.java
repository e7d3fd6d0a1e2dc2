package at.dorvimex.SchwedenApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;

import vendor.VendorServer;

/** Basis der Tests mit dem Server-Ersatz: jeder Test bekommt seinen eigenen Datenordner. */
public abstract class MitServer {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected File daten;
	protected VendorServer server;

	@Before
	public void serverStarten() throws Exception {
		// A new folder for every test, so files from one test never reach the next.
		daten = tmp.newFolder();
		server = new VendorServer(daten);
	}

	@After
	public void serverStoppen() {
		// @After runs even when a test fails, so the server always stops.
		server.stop();
	}
}
