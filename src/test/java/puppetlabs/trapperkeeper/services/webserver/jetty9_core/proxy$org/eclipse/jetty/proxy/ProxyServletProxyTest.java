/*
 * Tests a Clojure proxy of Jetty's ProxyServlet, built at run time by evaluating proxy forms,
 * against real Jetty servers on loopback ports. Before each test, startUpstream starts an upstream
 * server that echoes what it received. The servlet is served by a second server, and requests
 * reach it either as a forward proxy or directly. Every started server is recorded in servers so
 * stopServers can stop them all, and tests call it early to make Jetty destroy the servlet.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import clojure.java.api.Clojure;
import clojure.lang.IPersistentMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The class as Clojure's proxy and a Jetty 9.4 server join it, with an upstream of the test's own. */
class ProxyServletProxyTest {
   /**
    * Prefixed to every evaluated string, so the code runs in that namespace with ProxyServlet and
    * ServletException importable by short name; the trailing space separates the ns form from the
    * appended code.
    */
   private static final String NS = "(ns puppetlabs.trapperkeeper.services.webserver.jetty9-core"
         + " (:import org.eclipse.jetty.proxy.ProxyServlet javax.servlet.ServletException)) ";

   /**
    * Holds every server started in this test, upstream included, for stopServers to stop.
    */
   private final List<Server> servers = new ArrayList<>();
   private String upstream;

   /** Evaluates Clojure code in the namespace that the class's package names. */
   private static Object eval(String code) {
      // load-string evaluates every form and returns the value of the last, so the ns form's
      // result is discarded and the caller gets its own code's value.
      return Clojure.var("clojure.core", "load-string").invoke(NS + code);
   }

   private static ProxyServlet$ff19274a servlet(String methods) {
      // The empty vector passes no superclass constructor arguments; methods holds method forms
      // such as "(getViaHost [] \"x\")", or "" for no mappings.
      return (ProxyServlet$ff19274a)eval("(proxy [ProxyServlet] [] " + methods + ")");
   }

   /** Starts a Jetty server with the handler on a free loopback port, and gives the port. */
   private int start(Handler handler) throws Exception {
      Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
      server.setHandler(handler);
      // The server is recorded before start, so one that fails to start is still stopped after the
      // test.
      servers.add(server);
      server.start();
      // Port 0 lets the OS pick a free port; the bound port is read back from the running server.
      return server.getURI().getPort();
   }

   /** Serves the servlet at /* on a free loopback port, with the given init parameters. */
   private int serve(ProxyServlet$ff19274a servlet, String... initParameters) throws Exception {
      ServletHolder holder = new ServletHolder(servlet);
      // Arguments are read as name, value pairs, so an odd count throws
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < initParameters.length; i += 2) {
         holder.setInitParameter(initParameters[i], initParameters[i + 1]);
      }
      ServletContextHandler context = new ServletContextHandler();
      context.addServlet(holder, "/*");
      return start(context);
   }

   @BeforeEach
   void startUpstream() throws Exception {
      upstream = "http://127.0.0.1:" + start(new AbstractHandler() {
         @Override
         public void handle(String target, org.eclipse.jetty.server.Request base, HttpServletRequest request, HttpServletResponse response) throws IOException {
            String query = request.getQueryString();
            String body = new String(request.getInputStream().readAllBytes());
            response.setStatus(201);
            response.setHeader("X-Upstream", "yes");
            // A GET of /a?q=1 with no body echoes "GET /a?q=1 ", keeping the trailing space;
            // status 201 and X-Upstream show the response came from here.
            response.getWriter().print(request.getMethod() + " " + request.getRequestURI() + (query == null ? "" : "?" + query) + " " + body);
            // Marks the request handled so Jetty does not answer it with its own 404.
            base.setHandled(true);
         }
      });
   }

   @AfterEach
   void stopServers() throws Exception {
      for (Server server : servers) {
         server.stop();
      }
      // Clearing lets a test call this early and leaves nothing for the AfterEach call to stop
      // twice.
      servers.clear();
   }

   private static HttpResponse<String> send(HttpClient client, HttpRequest.Builder request) throws Exception {
      // Pinning HTTP/1.1 keeps the JDK client from attempting an HTTP/2 upgrade on plain http.
      return client.send(request.version(HttpClient.Version.HTTP_1_1).build(), HttpResponse.BodyHandlers.ofString());
   }

   /** Sends a request for an absolute URL of the upstream through the servlet, as to a forward proxy. */
   private HttpResponse<String> forward(int proxyPort, HttpRequest.Builder request) throws Exception {
      // With a proxy set, the client connects to the servlet's port and sends the absolute
      // upstream URL as the request target.
      HttpClient client = HttpClient.newBuilder().proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxyPort))).build();
      return send(client, request);
   }

   /** A rewriteTarget body that sends each request to the upstream under the given path, with its query. */
   private String rewriteUnder(String path) {
      // Yields Clojure code: for path "/first" and a request to /a?k=v it builds upstream +
      // "/first/a?k=v"; some->> drops the "?" part when there is no query.
      return "(str \"" + upstream + path + "\" (.getRequestURI request) (some->> (.getQueryString request) (str \"?\")))";
   }

   @Test
   void forwardsWithJettyBehaviourWhenNothingIsMapped() throws Exception {
      // With no mappings, Jetty's own rewriteTarget forwards the absolute URL unchanged, and POST
      // bodies pass through.
      int proxyPort = serve(servlet(""));
      HttpResponse<String> got = forward(proxyPort, HttpRequest.newBuilder(URI.create(upstream + "/a?q=1")));
      assertEquals(201, got.statusCode());
      assertEquals("yes", got.headers().firstValue("X-Upstream").orElse(null));
      assertEquals("GET /a?q=1 ", got.body());

      HttpResponse<String> posted = forward(proxyPort, HttpRequest.newBuilder(URI.create(upstream + "/b")).POST(HttpRequest.BodyPublishers.ofString("hello")));
      assertEquals(201, posted.statusCode());
      assertEquals("POST /b hello", posted.body());
   }

   @Test
   void proxyGivesThisClassAndItsMappedRewriteTargetReverseProxies() throws Exception {
      ProxyServlet$ff19274a servlet = servlet("(rewriteTarget [request] " + rewriteUnder("") + ")");
      assertSame(ProxyServlet$ff19274a.class, servlet.getClass());
      // Sent directly rather than through a proxy, so only the mapped rewriteTarget can route it
      // to the upstream.
      URI uri = URI.create("http://127.0.0.1:" + serve(servlet) + "/x/y?k=v");
      HttpResponse<String> got = send(HttpClient.newHttpClient(), HttpRequest.newBuilder(uri));
      assertEquals(201, got.statusCode());
      assertEquals("GET /x/y?k=v ", got.body());
   }

   @Test
   void updateProxyMergesOnALiveServletAndNilFallsBackToJetty() throws Exception {
      ProxyServlet$ff19274a servlet = servlet("(rewriteTarget [request] " + rewriteUnder("/first") + ") (getViaHost [] \"kept\")");
      int proxyPort = serve(servlet);
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(upstream + "/a"));
      assertEquals("GET /first/a ", forward(proxyPort, request).body());

      // Functions in an update-proxy map take this explicitly before the method's arguments.
      Clojure.var("clojure.core", "update-proxy").invoke(servlet, eval("{\"rewriteTarget\" (fn [this request] " + rewriteUnder("/second") + ")}"));
      assertEquals("GET /second/a ", forward(proxyPort, request).body());
      IPersistentMap mappings = (IPersistentMap)Clojure.var("clojure.core", "proxy-mappings").invoke(servlet);
      // update-proxy merges, so getViaHost survives beside the replaced rewriteTarget, giving two
      // mappings.
      assertEquals(2, mappings.count());
      assertEquals("kept", servlet.getViaHost());

      // Mapping a name to nil removes its override, so Jetty forwards the request to /a itself.
      Clojure.var("clojure.core", "update-proxy").invoke(servlet, eval("{\"rewriteTarget\" nil}"));
      assertEquals("GET /a ", forward(proxyPort, request).body());
   }

   @Test
   void initParametersReachJettyWhenInitIsNotMapped() throws Exception {
      ProxyServlet$ff19274a servlet = servlet("");
      serve(servlet, "timeout", "1234");
      assertEquals(1234, servlet.getTimeout());
      assertTrue(servlet.getHttpClient().isStarted());
      // Stopping the server destroys the servlet, which stops the HttpClient that Jetty's init
      // started.
      stopServers();
      assertTrue(servlet.getHttpClient().isStopped());
   }

   @Test
   void mappedInitAndDestroyReplaceJettys() throws Exception {
      eval("(def calls (atom []))");
      ProxyServlet$ff19274a servlet = servlet("(init [config] (swap! calls conj (.getInitParameter config \"timeout\")))"
            + " (destroy [] (swap! calls conj \"destroyed\"))");
      serve(servlet, "timeout", "1234");
      // Null because the mapped init replaced Jetty's, which would have created the client.
      assertNull(servlet.getHttpClient());
      stopServers();
      assertEquals(List.of("1234", "destroyed"), eval("@calls"));
   }

   @Test
   void resultsAndArgumentsAreConvertedAsTheCodeStates() {
      eval("(def seen (atom nil))");
      ProxyServlet$ff19274a servlet = servlet("(hasContent [request] true) (getRequestId [request] 4294967297)"
            + " (getTimeout [] 1500.7) (validateDestination [host port] (instance? Integer port))"
            + " (setTimeout [timeout] (reset! seen timeout)) (init [config] (throw (ServletException. \"refused\")))");
      assertTrue(servlet.hasContent(null));
      // 4294967297 is 2^32 + 1, and converting it to int keeps the low 32 bits, giving 1.
      assertEquals(1, servlet.getRequestId(null));
      // The double result becomes a long with its fraction dropped, giving 1500.
      assertEquals(1500L, servlet.getTimeout());
      assertTrue(servlet.validateDestination("127.0.0.1", 80));
      servlet.setTimeout(5);
      // The int argument reaches Clojure as a Long, so 5L is seen.
      assertEquals(5L, eval("@seen"));
      assertEquals("refused", assertThrows(ServletException.class, () -> servlet.init(null)).getMessage());
   }

   @Test
   void writingAnInstanceIsRefused() {
      ProxyServlet$ff19274a servlet = servlet("");
      // The proxy instance can't be serialized, so writeObject throws.
      assertThrows(NotSerializableException.class, () -> new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(servlet));
   }
}
