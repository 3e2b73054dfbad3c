/*
 * Subclasses Jetty's ProxyServlet so that each overridden method can be replaced at run time by a
 * Clojure function held in one shared map keyed by method name. Every override looks its name up
 * in that map on each call. When a function is found, it is invoked with this followed by the
 * method's arguments, and its result is cast or unboxed to the declared return type; otherwise the
 * ProxyServlet or servlet superclass implementation runs. The map must be installed with
 * __initClojureFnMappings before __updateClojureFnMappings is used, and until then every call
 * falls back to the superclass. Instances refuse Java serialization in both directions.
 */
package puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy;

import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.IProxy;
import clojure.lang.Numbers;
import clojure.lang.RT;

import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.proxy.ProxyServlet;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.log.Logger;

public class ProxyServlet$ff19274a extends ProxyServlet implements IProxy {
   /**
    * Maps method-name strings to IFn values. It is volatile so that a map set by one thread is
    * seen by request threads on their next lookup. Overloads of a name share one entry, so a
    * function stored under "log", "init", "service" or "addViaHeader" must accept every arity
    * those overloads pass.
    */
   private volatile IPersistentMap __clojureFnMap;

   /**
    * Always throws NotSerializableException. rethrow lets that checked exception leave a method
    * with no throws clause, so any attempt to serialize an instance fails at once.
    */
   private void writeObject(ObjectOutputStream output) {
      try {
         throw new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a");
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Deserialization is blocked the same way, so a stream holding this class cannot be read back
    * into an instance.
    */
   private void readObject(ObjectInputStream input) {
      try {
         throw new NotSerializableException("puppetlabs.trapperkeeper.services.webserver.jetty9_core.proxy$org.eclipse.jetty.proxy.ProxyServlet$ff19274a");
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   /**
    * Replaces the whole map and drops any earlier entries. Passing null sends every later call to
    * the superclass, because RT.get on a null map yields null.
    */
   public void __initClojureFnMappings(IPersistentMap m) {
      this.__clojureFnMap = m;
   }

   public void __updateClojureFnMappings(IPersistentMap m) {
      // cons merges the given map's entries into the current one, with new keys winning: {"log" f}
      // updated with {"log" g, "init" h} gives {"log" g, "init" h}. The current map must be
      // non-null, so __initClojureFnMappings has to run first.
      this.__clojureFnMap = (IPersistentMap)this.__clojureFnMap.cons(m);
   }

   /**
    * Returns the map object itself, the same one that later lookups read.
    */
   public IPersistentMap __getClojureFnMappings() {
      return this.__clojureFnMap;
   }

   public Response.Listener newProxyResponseListener(HttpServletRequest request, HttpServletResponse response) {
      // The lookup runs on every call rather than once, so a mapping added or removed later takes
      // effect on the next invocation of this method.
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "newProxyResponseListener");
      // A found function fully replaces the superclass logic. If the function calls
      // newProxyResponseListener on the passed instance, that call looks up the same function
      // again and recurses. A result that is not a Listener fails here with ClassCastException.
      return null != fn?(Response.Listener)fn.invoke(this, request, response):super.newProxyResponseListener(request, response);
   }

   public String getInitParameter(String name) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getInitParameter");
      return null != fn?(String)fn.invoke(this, name):super.getInitParameter(name);
   }

   public void onServerResponseHeaders(HttpServletRequest request, HttpServletResponse response, Response serverResponse) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "onServerResponseHeaders");
      // For void methods the function's return value is ignored; only its side effects count.
      if(null != fn) {
         fn.invoke(this, request, response, serverResponse);
      } else {
         super.onServerResponseHeaders(request, response, serverResponse);
      }
   }

   public boolean expects100Continue(HttpServletRequest request) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "expects100Continue");
      // The function must return a Boolean: a null result throws NullPointerException on unboxing,
      // and any other type throws ClassCastException.
      return null != fn?((Boolean)fn.invoke(this, request)).booleanValue():super.expects100Continue(request);
   }

   public void log(String message) {
      // Shares the "log" key with the two-argument overload below, so a single function receives
      // either (this, message) or (this, message, failure).
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "log");
      if(null != fn) {
         fn.invoke(this, message);
      } else {
         super.log(message);
      }
   }

   public boolean hasContent(HttpServletRequest request) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "hasContent");
      return null != fn?((Boolean)fn.invoke(this, request)).booleanValue():super.hasContent(request);
   }

   public Set getBlackListHosts() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getBlackListHosts");
      // The function's result is cast to a raw Set; its element type is not checked.
      return null != fn?(Set)fn.invoke(this):super.getBlackListHosts();
   }

   public Logger createLogger() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "createLogger");
      return null != fn?(Logger)fn.invoke(this):super.createLogger();
   }

   public void addProxyHeaders(HttpServletRequest request, Request proxyRequest) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "addProxyHeaders");
      if(null != fn) {
         fn.invoke(this, request, proxyRequest);
      } else {
         super.addProxyHeaders(request, proxyRequest);
      }
   }

   public void onProxyResponseFailure(HttpServletRequest request, HttpServletResponse response, Response serverResponse, Throwable failure) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "onProxyResponseFailure");
      if(null != fn) {
         fn.invoke(this, request, response, serverResponse, failure);
      } else {
         super.onProxyResponseFailure(request, response, serverResponse, failure);
      }
   }

   public String rewriteTarget(HttpServletRequest request) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "rewriteTarget");
      return null != fn?(String)fn.invoke(this, request):super.rewriteTarget(request);
   }

   public String getServletInfo() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getServletInfo");
      return null != fn?(String)fn.invoke(this):super.getServletInfo();
   }

   public String toString() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "toString");
      return null != fn?(String)fn.invoke(this):super.toString();
   }

   public void init(ServletConfig config) {
      // The try routes any checked exception, such as a ServletException from the superclass init,
      // through rethrow. This lets it escape even though this override declares no throws clause.
      try {
         // Uses the same "init" key as the no-argument init below, where a stored function is
         // called with (this) instead of (this, config). Without a function, the superclass
         // init(config) itself calls init().
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "init");
         if(null != fn) {
            fn.invoke(this, config);
         } else {
            super.init(config);
         }

      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public int getRequestId(HttpServletRequest request) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getRequestId");
      // Any Number is accepted and narrowed with intValue, so a Long 4294967297 from the function
      // becomes 1.
      return null != fn?((Number)fn.invoke(this, request)).intValue():super.getRequestId(request);
   }

   public ContentProvider proxyRequestContent(HttpServletRequest request, HttpServletResponse response, Request proxyRequest) {
      try {
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "proxyRequestContent");
         // The returned provider is cast to ContentProvider. A checked exception thrown by either
         // branch escapes unchanged through rethrow.
         return null != fn?(ContentProvider)fn.invoke(this, request, response, proxyRequest):super.proxyRequestContent(request, response, proxyRequest);
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public boolean equals(Object other) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "equals");
      // Because equals, hashCode and toString go through the map, a function stored for one of
      // them changes how instances behave in hash sets and maps. equals and hashCode are looked up
      // independently of each other.
      return null != fn?((Boolean)fn.invoke(this, other)).booleanValue():super.equals(other);
   }

   public void doOptions(HttpServletRequest request, HttpServletResponse response) {
      try {
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "doOptions");
         if(null != fn) {
            fn.invoke(this, request, response);
         } else {
            super.doOptions(request, response);
         }

      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public void onResponseContent(HttpServletRequest request, HttpServletResponse response, Response serverResponse, byte[] buffer, int offset, int length, Callback callback) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "onResponseContent");
      if(null != fn) {
         // offset and length are boxed as Integer before the call, while buffer is passed as the
         // same array reference.
         fn.invoke(this, request, response, serverResponse, buffer, Integer.valueOf(offset), Integer.valueOf(length), callback);
      } else {
         super.onResponseContent(request, response, serverResponse, buffer, offset, length, callback);
      }

   }

   public void onContinue(HttpServletRequest request, Request proxyRequest) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "onContinue");
      if(null != fn) {
         fn.invoke(this, request, proxyRequest);
      } else {
         super.onContinue(request, proxyRequest);
      }

   }

   public Object clone() {
      try {
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "clone");
         // The function's result is returned uncast, so it may be any object. Without a function
         // the superclass clone runs, and rethrow carries any checked exception from it, such as
         // CloneNotSupportedException, out unchecked.
         return null != fn?fn.invoke(this):super.clone();
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public long getTimeout() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getTimeout");
      // longValue widens any Number result, so an Integer 30000 returns 30000L.
      return null != fn?((Number)fn.invoke(this)).longValue():super.getTimeout();
   }

   public void doDelete(HttpServletRequest request, HttpServletResponse response) {
      try {
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "doDelete");
         if(null != fn) {
            fn.invoke(this, request, response);
         } else {
            super.doDelete(request, response);
         }

      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public void onProxyResponseSuccess(HttpServletRequest request, HttpServletResponse response, Response serverResponse) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "onProxyResponseSuccess");
      if(null != fn) {
         fn.invoke(this, request, response, serverResponse);
      } else {
         super.onProxyResponseSuccess(request, response, serverResponse);
      }

   }

   public HttpClient getHttpClient() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getHttpClient");
      return null != fn?(HttpClient)fn.invoke(this):super.getHttpClient();
   }

   public Enumeration getInitParameterNames() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getInitParameterNames");
      return null != fn?(Enumeration)fn.invoke(this):super.getInitParameterNames();
   }

   public int hashCode() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "hashCode");
      // intValue narrows a Long hash, so 4294967296 returns 0.
      return null != fn?((Number)fn.invoke(this)).intValue():super.hashCode();
   }

   public void copyRequestHeaders(HttpServletRequest request, Request proxyRequest) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "copyRequestHeaders");
      if(null != fn) {
         fn.invoke(this, request, proxyRequest);
      } else {
         super.copyRequestHeaders(request, proxyRequest);
      }

   }

   public HttpClient createHttpClient() {
      try {
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "createHttpClient");
         return null != fn?(HttpClient)fn.invoke(this):super.createHttpClient();
      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public void init() {
      try {
         // A function under "init" is invoked here with only this, so it must also accept this
         // single-argument arity.
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "init");
         if(null != fn) {
            fn.invoke(this);
         } else {
            super.init();
         }

      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public Set getWhiteListHosts() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getWhiteListHosts");
      return null != fn?(Set)fn.invoke(this):super.getWhiteListHosts();
   }

   public ServletContext getServletContext() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getServletContext");
      return null != fn?(ServletContext)fn.invoke(this):super.getServletContext();
   }

   public Set findConnectionHeaders(HttpServletRequest request) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "findConnectionHeaders");
      return null != fn?(Set)fn.invoke(this, request):super.findConnectionHeaders(request);
   }

   public String getServletName() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getServletName");
      return null != fn?(String)fn.invoke(this):super.getServletName();
   }

   public void doPut(HttpServletRequest request, HttpServletResponse response) {
      try {
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "doPut");
         if(null != fn) {
            fn.invoke(this, request, response);
         } else {
            super.doPut(request, response);
         }

      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public String getViaHost() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getViaHost");
      return null != fn?(String)fn.invoke(this):super.getViaHost();
   }

   public long getLastModified(HttpServletRequest request) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getLastModified");
      return null != fn?((Number)fn.invoke(this, request)).longValue():super.getLastModified(request);
   }

   public void destroy() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "destroy");
      if(null != fn) {
         fn.invoke(this);
      } else {
         super.destroy();
      }

   }

   public void log(String message, Throwable failure) {
      // Passes failure along with the message, so a function under "log" must handle this
      // three-argument form as well as the two-argument one.
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "log");
      if(null != fn) {
         fn.invoke(this, message, failure);
      } else {
         super.log(message, failure);
      }

   }

   public boolean validateDestination(String host, int port) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "validateDestination");
      // The port is boxed to Integer before the call. The function receives host and port as
      // objects and must return a Boolean.
      return null != fn?((Boolean)fn.invoke(this, host, Integer.valueOf(port))).booleanValue():super.validateDestination(host, port);
   }

   public void service(HttpServletRequest request, HttpServletResponse response) {
      try {
         // The HTTP-typed overload of service. It shares the "service" key with the ServletRequest
         // overload further down.
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "service");
         if(null != fn) {
            fn.invoke(this, request, response);
         } else {
            super.service(request, response);
         }

      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public void doGet(HttpServletRequest request, HttpServletResponse response) {
      try {
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "doGet");
         if(null != fn) {
            fn.invoke(this, request, response);
         } else {
            super.doGet(request, response);
         }

      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public void onProxyRewriteFailed(HttpServletRequest request, HttpServletResponse response) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "onProxyRewriteFailed");
      if(null != fn) {
         fn.invoke(this, request, response);
      } else {
         super.onProxyRewriteFailed(request, response);
      }

   }

   public Request newProxyRequest(HttpServletRequest request, String rewrittenTarget) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "newProxyRequest");
      return null != fn?(Request)fn.invoke(this, request, rewrittenTarget):super.newProxyRequest(request, rewrittenTarget);
   }

   public HttpClient newHttpClient() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "newHttpClient");
      return null != fn?(HttpClient)fn.invoke(this):super.newHttpClient();
   }

   public void setTimeout(long timeout) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "setTimeout");
      if(null != fn) {
         // Numbers.num boxes the primitive long timeout into a Clojure number object before
         // handing it to the function.
         fn.invoke(this, Numbers.num(timeout));
      } else {
         super.setTimeout(timeout);
      }

   }

   public void onClientRequestFailure(HttpServletRequest request, Request proxyRequest, HttpServletResponse response, Throwable failure) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "onClientRequestFailure");
      if(null != fn) {
         fn.invoke(this, request, proxyRequest, response, failure);
      } else {
         super.onClientRequestFailure(request, proxyRequest, response, failure);
      }

   }

   public int proxyResponseStatus(Throwable failure) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "proxyResponseStatus");
      // The function maps a failure to a status code, and any Number it returns is narrowed with
      // intValue.
      return null != fn?((Number)fn.invoke(this, failure)).intValue():super.proxyResponseStatus(failure);
   }

   public void sendProxyRequest(HttpServletRequest request, HttpServletResponse response, Request proxyRequest) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "sendProxyRequest");
      if(null != fn) {
         fn.invoke(this, request, response, proxyRequest);
      } else {
         super.sendProxyRequest(request, response, proxyRequest);
      }

   }

   public void addViaHeader(Request proxyRequest) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "addViaHeader");
      if(null != fn) {
         fn.invoke(this, proxyRequest);
      } else {
         super.addViaHeader(proxyRequest);
      }

   }

   public String filterServerResponseHeader(HttpServletRequest request, Response serverResponse, String headerName, String headerValue) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "filterServerResponseHeader");
      // Whatever String the function returns, including null, is handed back unchanged as the
      // header value.
      return null != fn?(String)fn.invoke(this, request, serverResponse, headerName, headerValue):super.filterServerResponseHeader(request, serverResponse, headerName, headerValue);
   }

   public void doHead(HttpServletRequest request, HttpServletResponse response) {
      try {
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "doHead");
         if(null != fn) {
            fn.invoke(this, request, response);
         } else {
            super.doHead(request, response);
         }

      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public void sendProxyResponseError(HttpServletRequest request, HttpServletResponse response, int status) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "sendProxyResponseError");
      if(null != fn) {
         // The status code is boxed to Integer for the function call; without a function the
         // superclass sends the error response.
         fn.invoke(this, request, response, Integer.valueOf(status));
      } else {
         super.sendProxyResponseError(request, response, status);
      }

   }

   public void doTrace(HttpServletRequest request, HttpServletResponse response) {
      try {
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "doTrace");
         if(null != fn) {
            fn.invoke(this, request, response);
         } else {
            super.doTrace(request, response);
         }

      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public String getHostHeader() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getHostHeader");
      return null != fn?(String)fn.invoke(this):super.getHostHeader();
   }

   public int clientRequestStatus(Throwable failure) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "clientRequestStatus");
      return null != fn?((Number)fn.invoke(this, failure)).intValue():super.clientRequestStatus(failure);
   }

   public void service(ServletRequest request, ServletResponse response) {
      try {
         // With a function under "service", both overloads call it with (this, request, response),
         // so it receives servlet-typed and HTTP-typed requests through the same entry. Without
         // one, the superclass casts and calls the HTTP overload above, which looks up "service"
         // again, finds nothing and runs the superclass HTTP dispatch.
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "service");
         if(null != fn) {
            fn.invoke(this, request, response);
         } else {
            super.service(request, response);
         }

      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public void doPost(HttpServletRequest request, HttpServletResponse response) {
      try {
         IFn fn = (IFn)RT.get(this.__clojureFnMap, "doPost");
         if(null != fn) {
            fn.invoke(this, request, response);
         } else {
            super.doPost(request, response);
         }

      } catch (Throwable t) {
         throw rethrow(t);
      }
   }

   public void addXForwardedHeaders(HttpServletRequest request, Request proxyRequest) {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "addXForwardedHeaders");
      if(null != fn) {
         fn.invoke(this, request, proxyRequest);
      } else {
         super.addXForwardedHeaders(request, proxyRequest);
      }

   }

   public void addViaHeader(HttpServletRequest request, Request proxyRequest) {
      // Shares the "addViaHeader" key with the one-argument form: the function gets (this,
      // request, proxyRequest) here and (this, proxyRequest) there.
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "addViaHeader");
      if(null != fn) {
         fn.invoke(this, request, proxyRequest);
      } else {
         super.addViaHeader(request, proxyRequest);
      }

   }

   public ServletConfig getServletConfig() {
      IFn fn = (IFn)RT.get(this.__clojureFnMap, "getServletConfig");
      // As with every getter here, a stored function's result is returned in place of the
      // superclass value, cast to ServletConfig.
      return null != fn?(ServletConfig)fn.invoke(this):super.getServletConfig();
   }

   // Rethrows any throwable unchecked, so checked exceptions pass through undeclared.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so it never throws ClassCastException and the original throwable
      // leaves unchanged. The RuntimeException return type lets callers write throw rethrow(t),
      // which the compiler accepts as ending the method.
      throw (T) thrown;
   }
}
