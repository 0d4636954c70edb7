// Stands in for the SJCJService web service (SJCJService.asmx) that the app calls: a small
// SOAP 1.1 server on 127.0.0.1:8701 answering Dataplatform(ywid, ywMsg) for the
// authorization (006), query (005), repeal (004) and photo (002) messages.
package sjcjservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class SJCJService implements HttpHandler {
	public static final int PORT = 8701;
	public static final String PATH = "/SJCJService.asmx";
	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String NS = "http://SJCJService/";

	/** One person a line: ZJHM|XM|XB|MZ|SR|ZZ|QF|YXQX|SJHM. */
	private final List<String[]> records = new ArrayList<String[]>();
	/** Authorizations granted, by ZJHM: the DATA of the request. */
	private final Map<String, String> grants = new HashMap<String, String>();
	private final File photoDir;

	private SJCJService(File records, File photoDir) throws IOException {
		this.photoDir = photoDir;
		for (String line : Files.readAllLines(records.toPath(), StandardCharsets.UTF_8)) {
			if (line.trim().length() > 0 && !line.startsWith("#")) {
				this.records.add(line.split("\\|", -1));
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: SJCJService RECORDS_FILE PHOTO_DIR");
			System.exit(2);
		}
		start(new File(args[0]), new File(args[1]));
		System.out.println("SJCJService listening on http://127.0.0.1:" + PORT + PATH);
	}

	/** Starts the service; stop it with server.stop(0). */
	public static HttpServer start(File records, File photoDir) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext(PATH, new SJCJService(records, photoDir));
		server.start();
		return server;
	}

	@Override
	public synchronized void handle(HttpExchange ex) throws IOException {
		try {
			String ywMsg;
			try {
				ywMsg = readYwMsg(ex.getRequestBody());
			} catch (Exception e) {
				send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e.getMessage()));
				return;
			}
			send(ex, 200, "text/xml; charset=utf-8", answerEnvelope(answer(ywMsg)));
		} finally {
			ex.close();
		}
	}

	/** The ywMsg parameter of a Dataplatform request, parsed with DOM. */
	private static String readYwMsg(InputStream in) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		Document doc = f.newDocumentBuilder().parse(in);
		Element body = (Element) doc.getDocumentElement().getElementsByTagNameNS(ENV, "Body").item(0);
		Element method = body == null ? null : firstElement(body.getFirstChild());
		if (method == null || !NS.equals(method.getNamespaceURI()) || !"Dataplatform".equals(method.getLocalName())) {
			throw new Exception("expected Dataplatform in " + NS);
		}
		for (Element e = firstElement(method.getFirstChild()); e != null; e = firstElement(e.getNextSibling())) {
			if ("ywMsg".equals(e.getLocalName())) {
				return e.getTextContent();
			}
		}
		throw new Exception("no ywMsg");
	}

	private static Element firstElement(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE) {
			n = n.getNextSibling();
		}
		return (Element) n;
	}

	/** "<HEADER>" + the request's header + "<DATA>成功|…" or "<DATA>失败|reason", then "<PARA><END>". */
	String answer(String msg) {
		String header = section(msg, "<HEADER>");
		String data = section(msg, "<DATA>");
		if (header == null || data == null) {
			return reply(header == null ? "" : header, "失败|报文格式错误");
		}
		String[] h = header.split("\\|", -1);
		String[] d = data.split("\\|", -1);
		String ywlx = field(h, 1);
		String result;
		if ("006".equals(ywlx)) {
			result = authorize(d);
		} else if ("005".equals(ywlx)) {
			String[] r = find(field(d, 2), field(d, 3));
			result = r == null ? "失败|未找到该人员" : "成功|" + String.join("|", r);
		} else if ("004".equals(ywlx)) {
			String[] r = find(field(d, 2), field(d, 3));
			if (r == null) {
				result = "失败|未找到该人员";
			} else {
				records.remove(r);
				result = "成功|" + r[0] + "|" + r[1];
			}
		} else if ("002".equals(ywlx)) {
			result = savePhoto(section(msg, "<FILE1>"));
		} else {
			result = "失败|不支持的业务类型";
		}
		return reply(header, result);
	}

	/** DATA: GLYZJ|SBBM|ZDBM|ZJHM|XM|DWBM|XXCJ|ZPCJ|XXSC|XXCX|YWSQ. */
	private String authorize(String[] d) {
		if (field(d, 3).length() == 0) {
			return "失败|证件号码为空";
		}
		if (field(d, 5).length() == 0) {
			return "失败|单位编码为空";
		}
		boolean any = false;
		for (int i = 6; i <= 10; i++) {
			any |= "1".equals(field(d, i));
		}
		if (!any) {
			return "失败|未选择任何权限";
		}
		grants.put(field(d, 3), String.join("|", d));
		return "成功|" + field(d, 3) + "|" + field(d, 4);
	}

	/** FILE1: name|base64. */
	private String savePhoto(String file1) {
		if (file1 == null) {
			return "失败|缺少照片文件";
		}
		int bar = file1.indexOf('|');
		if (bar < 0) {
			return "失败|照片文件格式错误";
		}
		String name = file1.substring(0, bar);
		try {
			byte[] bytes = Base64.getMimeDecoder().decode(file1.substring(bar + 1));
			photoDir.mkdirs();
			Files.write(new File(photoDir, name).toPath(), bytes);
		} catch (IllegalArgumentException | IOException e) {
			return "失败|照片保存失败";
		}
		return "成功|" + name;
	}

	private String[] find(String zjhm, String xm) {
		for (String[] r : records) {
			if (field(r, 0).equals(zjhm) && field(r, 1).equals(xm)) {
				return r;
			}
		}
		return null;
	}

	private static String field(String[] fields, int i) {
		return i < fields.length ? fields[i] : "";
	}

	/** The text after tag up to the next tag, or null without the tag. */
	private static String section(String msg, String tag) {
		int s = msg.indexOf(tag);
		if (s < 0) {
			return null;
		}
		s += tag.length();
		int e = msg.indexOf('<', s);
		return e < 0 ? msg.substring(s) : msg.substring(s, e);
	}

	private static String reply(String header, String data) {
		return "<HEADER>" + header + "<DATA>" + data + "<PARA><END>";
	}

	private static String answerEnvelope(String text) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>"
				+ "<DataplatformResponse xmlns=\"" + NS + "\">"
				+ "<DataplatformResult>" + escape(text) + "</DataplatformResult>"
				+ "</DataplatformResponse></soap:Body></soap:Envelope>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
