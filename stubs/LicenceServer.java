import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the licence service, which can't be had here: a plain Java SE HTTP server on this
 * machine that reads each registration key sent to it and refuses it (403). It knows no key that
 * passes. Start it with: java stubs/LicenceServer.java [port], port 8091 by default.
 */
public class LicenceServer
{
	public static HttpServer start(int port) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/register", exchange ->
		{
			InputStream in = exchange.getRequestBody();
			String key = new String(in.readAllBytes(), "UTF-8");
			byte[] answer = "refused".getBytes("UTF-8");
			System.out.println("Refused registration key: " + key);
			exchange.sendResponseHeaders(403, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
		System.out.println("Licence service stand-in on port " + server.getAddress().getPort());
	}
}
