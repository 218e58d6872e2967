/*
 * Stand-in for the operator's provisioning server, which this project can't reach. It serves
 * the SOAP method getUserSettings over HTTP on a loopback port and looks the brand pin up in
 * brandpins.properties beside it: status 5 with that pin's settings, 2 for an inactive pin,
 * 1 for an unknown pin, 3 for any other method.
 * Run: java stubs/ProvisioningServer.java PORT (0 picks a free port); it prints the port.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class ProvisioningServer {
	static final String METHOD = "getUserSettings";

	public static void main(String[] args) throws Exception {
		Properties pins = new Properties();
		try (FileInputStream in = new FileInputStream("stubs/brandpins.properties")) {
			pins.load(in);
		}
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String reply;
			try {
				Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(exchange.getRequestBody());
				if (request.getElementsByTagName(METHOD).getLength() == 0) {
					reply = "<status>3</status>";
				} else {
					String pin = request.getElementsByTagName("brandpin").item(0).getTextContent();
					String[] settings = pins.getProperty(pin, "1").split(" ");
					reply = "<status>" + settings[0] + "</status>";
					for (int i = 1; i < settings.length; i++) {
						String[] kv = settings[i].split("=", 2);
						reply += "<" + kv[0] + ">" + kv[1] + "</" + kv[0] + ">";
					}
				}
			} catch (Exception e) {
				reply = "<status>3</status>";
			}
			byte[] body = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope"
					+ " xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><" + METHOD
					+ "Response>" + reply + "</" + METHOD + "Response></soap:Body></soap:Envelope>")
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println(server.getAddress().getPort());
	}
}
