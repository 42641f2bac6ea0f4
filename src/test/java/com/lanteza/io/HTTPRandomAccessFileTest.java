/*
 * Runs a local server on one socket that answers two requests in turn: first a bare 200, then a
 * 206 whose body itself holds a blank line. The test checks that readDirect reports the header
 * length at index 0 of its result, so the header ends at the first CRLF CRLF and not at the one
 * inside the body.
 */
package com.lanteza.io;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class HTTPRandomAccessFileTest
{
	@Test
	public void theHeaderEndsAtTheFirstBlankLineThoughTheBodyHoldsAnother() throws Exception
	{
		final String header = "HTTP/1.1 206 Partial Content\r\nContent-Length: 8\r\n\r\n";
		// Port 0 lets the system pick a free port, which the client reads back through
		// getLocalPort.
		try (final ServerSocket server = new ServerSocket(0))
		{
			Thread serve = new Thread(() -> {
				try (Socket s = server.accept())
				{
					OutputStream out = s.getOutputStream();
					for (String response : new String[] {"HTTP/1.1 200 OK\r\n\r\n", header + "ab\r\n\r\ncd"})
					{
						// Reading the request before each reply keeps the replies paired with the
						// client's requests in order.
						s.getInputStream().read(new byte[4096]);
						out.write(response.getBytes());
						out.flush();
					}
				}
				catch (Exception e) {}
			});
			serve.start();
			HTTPRandomAccessFile file = new HTTPRandomAccessFile();
			try
			{
				file.open("http://127.0.0.1:" + server.getLocalPort() + "/a.mp4");
			}
			catch (IOException e)
			{
				// a status it can't read fails open() but leaves it connected
			}
			// The header is 51 bytes (30 for the status line, 19 for Content-Length, 2 for the
			// blank line), and the 8-byte body matches its Content-Length.
			assertEquals(header.length(), file.readDirect(new byte[64], 0, 8)[0]);
			file.close();
			// Joining after close lets the server thread finish its accept block before the socket
			// is closed.
			serve.join();
		}
	}
}
