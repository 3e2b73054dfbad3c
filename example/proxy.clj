;; Serves the proxy servlet at /* in an embedded Jetty on 127.0.0.1.
;; Usage: clojure.main example/proxy.clj PORT [UPSTREAM-BASE-URL]
;; With an upstream, each request goes there with its path and query kept (a reverse proxy);
;; without one, Jetty's default forward proxy serves absolute URLs.
(ns puppetlabs.trapperkeeper.services.webserver.jetty9-core
  (:import (java.net InetSocketAddress)
           (javax.servlet.http HttpServletRequest)
           (org.eclipse.jetty.proxy ProxyServlet)
           (org.eclipse.jetty.server Server)
           (org.eclipse.jetty.servlet ServletContextHandler ServletHolder)))

(let [[port upstream] *command-line-args*
      servlet (if upstream
                (proxy [ProxyServlet] []
                  (rewriteTarget [^HttpServletRequest request]
                    (str upstream (.getRequestURI request)
                         (some->> (.getQueryString request) (str "?")))))
                (proxy [ProxyServlet] []))
      server (Server. (InetSocketAddress. "127.0.0.1" (Integer/parseInt port)))
      context (ServletContextHandler.)]
  (.addServlet context (ServletHolder. ^javax.servlet.Servlet servlet) "/*")
  (.setHandler server context)
  (.start server)
  (println (.getName (class servlet)) "serves on port" (.getLocalPort (first (.getConnectors server))))
  (.join server))
