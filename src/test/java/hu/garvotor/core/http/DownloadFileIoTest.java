/*
 * Starts a JDK HttpServer on a free loopback port that serves one small FASTA body, then downloads
 * it twice with different folder separators and once as a missing file. The server is stopped
 * whatever the outcome.
 */
package hu.garvotor.core.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import hu.garvotor.TestFiles;

/** DownloadUtility against a local HTTP server: a 200 body lands in folder + name, a 404 leaves no file. */
class DownloadFileIoTest {
	@Test
	void downloadsBodyAndFailsOnMissing() throws Exception {
		// Port 0 lets the system choose a free port, which the test reads back before building the
		// URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/g.fna", ex -> {
			byte[] body = ">c1\nACGT\n".getBytes(StandardCharsets.UTF_8);
			// Any query string turns the reply into a 404, so the same handler serves both the
			// found and the missing case.
			ex.sendResponseHeaders(ex.getRequestURI().getQuery() == null ? 200 : 404, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/g.fna";
			DownloadUtility.downloadHttpFile(base, "h2dl\\", "a.fna");
			assertEquals(">c1\nACGT\n", TestFiles.read("h2dl\\a.fna"));
			DownloadUtility.downloadHttpFile(base, "h2dl/", "b.fna");
			assertEquals(">c1\nACGT\n", TestFiles.read("h2dl/b.fna"));
			// The 404 reply surfaces as an UncheckedIOException, and no c.fna is left behind.
			assertThrows(UncheckedIOException.class, () -> DownloadUtility.downloadHttpFile(base + "?missing", "h2dl/", "c.fna"));
			assertFalse(new File("h2dl/c.fna").exists());
			assertEquals(1, new File("h2dl").list().length);
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}
}
