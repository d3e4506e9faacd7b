/*
 * Robolectric tests for the FileDownloader service. Each test delivers a request intent with a
 * source URI, a target path and a timestamp, marks text/html as unacceptable, and checks the
 * DOWNLOADING, DOWNLOADED, CANCELLED and ERROR broadcasts that follow. They cover an HTTP error
 * from a local JDK HttpServer, an unacceptable content type and a source file that does not exist.
 * They also cover keeping or overwriting an existing target, and a cancel that reaches only
 * requests with an earlier timestamp.
 */
package com.Dorvofen.Allaithpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	private static final String BROADCAST = "com.Dorvofen.Allaithpro.FileDownloader.broadcast.";
	private Phone phone;
	private File target;

	@Before
	public void setUp() throws Exception
	{
		phone = new Phone(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "CANCELLED", BROADCAST + "ERROR");
		target = new File(phone.app.getFilesDir(), "target.mp3");
	}

	private Intent request(String uri)
	{
		// text/html is the only type listed as unacceptable, so a source reported with that type
		// ends in ERROR.
		ArrayList<String> unacceptable = new ArrayList<>(List.of("text/html"));
		return new Intent(phone.app, FileDownloader.class).putExtra(FileDownloader.EXTRA_FROM_URI, uri)
				.putExtra(FileDownloader.EXTRA_TO_PATH, target.getPath()).putExtra(FileDownloader.EXTRA_TIMESTAMP, 1L)
				.putStringArrayListExtra("com.Dorvofen.Allaithpro.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
	}

	/**
	 * Asserts that ERROR was the last broadcast and that no DOWNLOADED came. It also asserts that
	 * neither the target nor its temporary file is left behind, then returns the error message.
	 */
	private String errorMessage()
	{
		List<String> actions = phone.actions();
		assertEquals("ERROR", actions.get(actions.size() - 1));
		assertFalse(actions.contains("DOWNLOADED"));
		assertFalse(target.exists());
		assertFalse(new File(AudioCacheMap.tempPath(target.getPath())).exists());
		return phone.broadcasts.get(actions.size() - 1).getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE);
	}

	@Test
	public void anHttpErrorStatusIsAnError() throws Exception
	{
		// Port 0 lets the system choose a free port, which is read back through getAddress().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// A 404 status with a length of -1 sends no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try
		{
			phone.deliver(request("http://127.0.0.1:" + server.getAddress().getPort() + "/missing.mp3"));
		}
		finally
		{
			// Stopped in finally so the server is shut down even if delivery throws.
			server.stop(0);
		}
		assertTrue(errorMessage().contains("404"));
	}

	@Test
	public void anUnacceptableContentTypeOrAnUnreadableUriIsAnError() throws Exception
	{
		File page = new File(phone.app.getFilesDir(), "page.html");
		assertTrue(page.createNewFile());
		phone.deliver(request(page.toURI().toString()));
		assertTrue(errorMessage().contains("text/html"));

		phone.broadcasts.clear();
		// A file: URI to a file that does not exist cannot be opened, and the message carries the
		// exception's class name.
		phone.deliver(request(new File(phone.app.getFilesDir(), "absent.mp3").toURI().toString()));
		assertTrue(errorMessage().contains("FileNotFoundException"));
	}

	@Test
	public void anExistingFileIsKeptUnlessOverwriteIsSet() throws Exception
	{
		File source = new File(phone.app.getFilesDir(), "source.mp3");
		try (FileOutputStream out = new FileOutputStream(source))
		{
			out.write(new byte[] {1, 2, 3});
		}
		// A one-byte target already exists. Without OVERWRITE it keeps its length of 1 and only
		// DOWNLOADED is broadcast, with no DOWNLOADING. With OVERWRITE it takes the 3-byte source.
		Files.write(target.toPath(), new byte[] {9});
		phone.deliver(request(source.toURI().toString()));
		assertEquals(List.of("DOWNLOADED"), phone.actions());
		assertEquals(1, target.length());

		phone.deliver(request(source.toURI().toString()).putExtra("com.Dorvofen.Allaithpro.extra.OVERWRITE", true));
		assertEquals(3, target.length());
	}

	@Test
	public void aCancelReachesOnlyDownloadsRequestedBeforeIt() throws Exception
	{
		File source = new File(phone.app.getFilesDir(), "source.mp3");
		assertTrue(source.createNewFile());
		FileDownloader downloader = phone.service(FileDownloader.class);
		// The cancel carries timestamp 5, so the request stamped 1 that follows counts as earlier
		// and is cancelled. The request stamped 6 comes later and downloads normally.
		downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL, null, phone.app, FileDownloader.class)
				.putExtra(FileDownloader.EXTRA_FROM_URI, source.toURI().toString()).putExtra(FileDownloader.EXTRA_TIMESTAMP, 5L), 0, 0);
		phone.deliver(request(source.toURI().toString()));
		assertEquals(List.of("CANCELLED"), phone.actions());
		assertFalse(target.exists());

		phone.broadcasts.clear();
		phone.deliver(request(source.toURI().toString()).putExtra(FileDownloader.EXTRA_TIMESTAMP, 6L));
		assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), phone.actions());
		assertTrue(target.exists());
	}
}
