package com.belvolix.hxreaderid;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

import sjcjservice.SJCJService;

/** Test input: a card on the reader stand-in, the SJCJService stand-in on 127.0.0.1, seeded preferences. */
class Reader extends ExternalResource {
	final TemporaryFolder folder = new TemporaryFolder();
	HttpServer server;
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
		System.clearProperty("hxreader.card");
		folder.delete();
	}

	/** Puts 王明's card, from the sample records, on the reader. */
	void putCard() throws IOException {
		File photo = folder.newFile("photo.wlt");
		Files.write(photo.toPath(), new byte[] {1, 2, 3, 4});
		File card = folder.newFile("card.properties");
		Files.write(card.toPath(), ("name=王明\nsex=1\nnation=01\nbirth=19900101\naddress=北京市东城区示例街1号\n"
				+ "id=110101199001010000\nissuer=北京市公安局东城分局\nstart=20140916\nend=20340916\nphoto=" + photo
				+ "\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("hxreader.card", card.getPath());
	}
}
