/*
 * Stand-in for the shop's SOAP service (ECSync/EcsMobileInterface.asmx), which can't be had here: a small
 * HTTP server on 127.0.0.1 that speaks the same SOAP 1.1 as the app's CSharpSoapServiceHelper. Its state
 * (members, tokens and what each method group keeps) lives in memory, seeded from stubs/data/shop-seed.txt,
 * and every answer is computed from that state and the request.
 *
 * Run alone: mvn -B -q compile exec:java -Dexec.mainClass=example.shop.service.ShopService -Dexec.args=8080
 * The app is pointed at it with the system property ecplus.service.url (see CSharpSoapServiceHelper).
 */
package example.shop.service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import com.google.protobuf.MessageLite;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public final class ShopService {

	public static final String PATH = "/ECSync/EcsMobileInterface.asmx";

	private static final String NAMESPACE = "http://tempuri.org/";

	/** A refused call, answered with a SOAP fault. */
	static final class Fault extends Exception {
		Fault(String message) {
			super(message);
		}
	}

	/** A member account. */
	static final class Member {
		final String name;
		final String password;
		/** active, disabled or mustcheckemail. */
		String state;
		int failedLogins;
		double balance;

		Member(String name, String password, String state, double balance) {
			this.name = name;
			this.password = password;
			this.state = state;
			this.balance = balance;
		}
	}

	/** The folder of the seed file; data files named in it are read from here. */
	final File dataDir;
	/** Seed rows by kind: the fields after the kind. */
	private final Map<String, List<String[]>> seed = new HashMap<String, List<String[]>>();
	final Map<String, Member> members = new LinkedHashMap<String, Member>();
	/** Token to member name. */
	final Map<String, String> tokens = new HashMap<String, String>();
	private final List<MethodGroup> groups;
	private final HttpServer server;

	private ShopService(File seedFile, int port) throws IOException {
		dataDir = seedFile.getAbsoluteFile().getParentFile();
		for (String line : Files.readAllLines(seedFile.toPath(), StandardCharsets.UTF_8)) {
			if (!line.trim().isEmpty() && !line.startsWith("#")) {
				addRow(line);
			}
		}
		for (String[] row : rows("member")) {
			members.put(row[0], new Member(row[0], row[1], row[2], Double.parseDouble(row[3])));
		}
		for (String[] row : rows("token")) {
			tokens.put(row[0], row[1]);
		}
		groups = Arrays.asList(new MemberGroup(this), new AccountGroup(this), new ProductGroup(this));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	/** Starts the service on 127.0.0.1 (port 0: a free port), seeded from stubs/data/shop-seed.txt. */
	public static ShopService start(int port) throws IOException {
		return new ShopService(new File("stubs/data/shop-seed.txt"), port);
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
	}

	public void stop() {
		server.stop(0);
	}

	/** The seed rows of one kind (an empty list when there are none). */
	List<String[]> rows(String kind) {
		List<String[]> list = seed.get(kind);
		if (list == null) {
			list = new ArrayList<String[]>();
			seed.put(kind, list);
		}
		return list;
	}

	/** Adds one row as the seed file writes it, e.g. a product listed while the service runs. */
	public synchronized void addRow(String line) {
		String[] fields = line.split("\\|", -1);
		rows(fields[0]).add(Arrays.copyOfRange(fields, 1, fields.length));
	}

	/** The member that a token belongs to; an unknown token is refused. */
	Member member(String token) throws Fault {
		String name = token == null ? null : tokens.get(token);
		if (name == null) {
			throw new Fault("unknown member token");
		}
		return members.get(name);
	}

	/** Issues a new token for a member. */
	String issueToken(Member member) {
		String token = UUID.randomUUID().toString();
		tokens.put(token, member.name);
		return token;
	}

	/** A protobuf message as the Base64 text that the app decodes. */
	static String encode(MessageLite message) {
		return Base64.getEncoder().encodeToString(message.toByteArray());
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String method = null;
		String reply;
		int status = 200;
		try {
			Element body = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody())
					.getDocumentElement().getElementsByTagName("soap:Body").item(0);
			Element call = firstElement(body);
			method = call.getTagName();
			Map<String, String> params = new HashMap<String, String>();
			for (Element param = firstElement(call); param != null; param = nextElement(param)) {
				params.put(param.getTagName(), param.getTextContent());
			}
			Object answer = MethodGroup.NOT_MINE;
			for (int i = 0; i < groups.size() && answer == MethodGroup.NOT_MINE; i++) {
				answer = groups.get(i).call(method, params);
			}
			if (answer == MethodGroup.NOT_MINE) {
				throw new Fault("no such method: " + method);
			}
			reply = "<" + method + "Response xmlns=\"" + NAMESPACE + "\">" + result(method, answer) + "</" + method + "Response>";
		} catch (Exception e) {
			status = 500;
			reply = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
					+ "</faultstring></soap:Fault>";
		}
		byte[] bytes = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + reply + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String result(String method, Object answer) {
		if (answer == null) {
			return "";
		}
		StringBuilder text = new StringBuilder("<" + method + "Result>");
		if (answer instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) answer).entrySet()) {
				text.append('<').append(entry.getKey()).append('>').append(escape(String.valueOf(entry.getValue())))
						.append("</").append(entry.getKey()).append('>');
			}
		} else {
			text.append(escape(answer.toString()));
		}
		return text.append("</").append(method).append("Result>").toString();
	}

	private static Element firstElement(Node parent) {
		Node node = parent.getFirstChild();
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static Element nextElement(Node previous) {
		Node node = previous.getNextSibling();
		while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	public static void main(String[] args) throws IOException {
		ShopService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Shop stand-in service at " + service.url());
	}
}
