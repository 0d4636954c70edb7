package com.belvolix.hxreaderid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import sjcjservice.SJCJService;

/** Test input: a card on the reader stand-in, the SJCJService stand-in on 127.0.0.1, seeded preferences. */
class Reader extends ExternalResource {
	final TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
	ServerSocket held;
	File photos;

	@Override
	protected void before() throws Throwable {
		folder.create();
		photos = folder.newFolder("photos");
		server = SJCJService.start(new File("stubs/sjcjservice/records.txt"), photos);
		Context context = RuntimeEnvironment.getApplication();
		context.getSharedPreferences("IPAddresst", 0).edit().putString("service", "127.0.0.1").commit();
		context.getSharedPreferences("SelectAllow", 0).edit().putString("SFZE002", "G002")
				.putString("SFZE004", "G004").putString("SFZE005", "G005").putString("SFZE006", "G006").commit();
		System.clearProperty("hxreader.card");
	}

	@Override
	protected void after() {
		server.stop(0);
		try {
			if (held != null) held.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		System.clearProperty("hxreader.card");
		folder.delete();
	}

	/** Puts 王明's card, from the sample records, on the reader. */
	void putCard() throws IOException {
		putCard("王明");
	}

	/** Puts 王明's card under another name on the reader. */
	void putCard(String name) throws IOException {
		File photo = folder.newFile("photo.wlt");
		Files.write(photo.toPath(), new byte[] {1, 2, 3, 4});
		File card = folder.newFile("card.properties");
		Files.write(card.toPath(), ("name=" + name + "\nsex=1\nnation=01\nbirth=19900101\naddress=北京市东城区示例街1号\n"
				+ "id=110101199001010000\nissuer=北京市公安局东城分局\nstart=20140916\nend=20340916\nphoto=" + photo
				+ "\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("hxreader.card", card.getPath());
	}

	/** Stops the service; the next request then waits, unanswered, for release or drop. */
	void hold() throws IOException {
		server.stop(0);
		held = new ServerSocket(SJCJService.PORT, 50, InetAddress.getByName("127.0.0.1"));
	}

	/** Answers the held request with result, as the service would, then starts the service again. */
	void release(String result) throws Exception {
		Socket request = held.accept();
		byte[] body = ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><DataplatformResponse "
				+ "xmlns=\"http://SJCJService/\"><DataplatformResult>" + result
				+ "</DataplatformResult></DataplatformResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
		OutputStream out = request.getOutputStream();
		out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/xml; charset=utf-8\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(body);
		request.shutdownOutput();
		InputStream in = request.getInputStream();
		while (in.read(new byte[1024]) >= 0) {
			// the request, until the app closes the connection
		}
		request.close();
		drop();
		server = SJCJService.start(new File("stubs/sjcjservice/records.txt"), photos);
	}

	/** Closes the held request unanswered; the service stays stopped. */
	void drop() throws IOException {
		held.close();
		held = null;
	}

	/** Runs what the app's threads post to the UI thread until done holds, for at most 40 s. */
	static void await(Callable<Boolean> done) throws Exception {
		for (long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
		}
	}
}
