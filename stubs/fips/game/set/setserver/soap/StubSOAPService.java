/*
 * Stand-in for the SOAP side of the Set server, which is not part of this
 * project: answers SOAPConnection's Apache SOAP RPC calls (urn:SOAPSetService)
 * over HTTP on the game state of a StubSetServer.
 */
package fips.game.set.setserver.soap;

import fips.game.set.setserver.tcp.StubSetServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.soap.Constants;
import org.apache.soap.Envelope;
import org.apache.soap.Fault;
import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.rpc.Parameter;
import org.apache.soap.rpc.RPCConstants;
import org.apache.soap.rpc.Response;
import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.xml.QName;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StubSOAPService implements HttpHandler {
	private final static QName sessionname = new QName(SOAPConnection.serviceurn, "Session");

	private StubSetServer server;
	/** the users with their session keys */
	private Hashtable sessions = new Hashtable();

	/** A user connected over SOAP: its events wait for getMessage. */
	static class SOAPUser extends StubSetServer.User {
		private LinkedList events = new LinkedList();
		/** getMessage calls under way, and when the last one came */
		private int polls;
		private long lastpoll = System.currentTimeMillis();

		protected synchronized void deliver(Object[] event) {
			events.add(event);
			notifyAll();
		}

		synchronized Object[] nextEvent(long timeout) throws InterruptedException {
			lastpoll = System.currentTimeMillis();
			long endtime = lastpoll + timeout;
			polls++;
			try {
				while (events.isEmpty() && System.currentTimeMillis() < endtime) {
					wait(Math.max(1, endtime - System.currentTimeMillis()));
				}
			} finally {
				polls--;
			}
			return events.isEmpty() ? null : (Object[])events.removeFirst();
		}

		/** @return whether the user has stopped polling for two of SOAPConnection's 60 s polls */
		synchronized boolean isGone() {
			return polls == 0 && System.currentTimeMillis() - lastpoll > 120000;
		}
	}

	/**
	 * Serves SOAP calls on the port, at any path.
	 * @return the HTTP server
	 */
	public static HttpServer start(StubSetServer server, int port) throws IOException {
		final StubSOAPService service = new StubSOAPService();
		service.server = server;
		HttpServer httpserver = HttpServer.create(new InetSocketAddress(port), 0);
		httpserver.createContext("/", service);
		// getMessage waits for events, so each call gets a thread
		httpserver.setExecutor(Executors.newCachedThreadPool());
		httpserver.start();
		new Timer(true).schedule(new TimerTask() {
			public void run() {
				service.logoffGoneUsers();
			}
		}, 10000, 10000);
		return httpserver;
	}

	/** Logs off the users that no longer poll, as a TCP user whose socket closed. */
	private void logoffGoneUsers() {
		synchronized (sessions) {
			for (Iterator i = sessions.values().iterator(); i.hasNext();) {
				SOAPUser user = (SOAPUser)i.next();
				if (user.isGone()) {
					server.logoff(user);
					i.remove();
				}
			}
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		SOAPMappingRegistry registry = new SOAPMappingRegistry();
		SOAPContext ctx = new SOAPContext();
		String method = null;
		Response response;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Envelope envelope = Envelope.unmarshall(factory.newDocumentBuilder().parse(exchange.getRequestBody()).getDocumentElement());
			Element call = (Element)envelope.getBody().getBodyEntries().get(0);
			method = call.getLocalName();
			Vector args = new Vector();
			for (Node node = call.getFirstChild(); node != null; node = node.getNextSibling()) {
				if (node instanceof Element) {
					Parameter parameter = (Parameter)registry.unmarshall(Constants.NS_URI_SOAP_ENC, RPCConstants.Q_ELEM_PARAMETER, node, ctx).value;
					args.add(parameter.getValue());
				}
			}
			Object result = call(method, envelope.getHeader().getAttribute(sessionname), args);
			Parameter ret = result == null ? null : new Parameter("return", result.getClass(), result, null);
			response = new Response(SOAPConnection.serviceurn, method, ret, null, null, Constants.NS_URI_SOAP_ENC, ctx);
		} catch (Exception e) {
			Throwable t = e instanceof InvocationTargetException ? ((InvocationTargetException)e).getTargetException() : e;
			Fault fault = new Fault();
			fault.setFaultCode(Constants.FAULT_CODE_SERVER);
			fault.setFaultString(String.valueOf(t.getMessage()));
			response = new Response(SOAPConnection.serviceurn, method, fault, null, null, Constants.NS_URI_SOAP_ENC, ctx);
		}
		StringWriter writer = new StringWriter();
		response.buildEnvelope().marshall(writer, registry, ctx);
		byte[] body = writer.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/**
	 * Calls the server's method of that name for the session's user; logon
	 * answers a new session key, getMessage the user's next event or null.
	 */
	private Object call(String method, String session, Vector args) throws Exception {
		if ("logon".equals(method)) {
			SOAPUser user = new SOAPUser();
			server.logon(user, (String)args.get(0));
			session = UUID.randomUUID().toString();
			sessions.put(session, user);
			return session;
		}
		SOAPUser user = session == null ? null : (SOAPUser)sessions.get(session);
		if (user == null) {
			throw new Exception("Not logged on");
		}
		if ("getMessage".equals(method)) {
			return user.nextEvent(((Long)args.get(0)).longValue());
		}
		args.add(0, user);
		Method[] methods = StubSetServer.class.getMethods();
		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(method) && methods[i].getParameterTypes().length == args.size()) {
				return methods[i].invoke(server, args.toArray());
			}
		}
		throw new Exception("Unknown method " + method);
	}
}
