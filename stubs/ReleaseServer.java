/*
 * Stand-in for the release host downloads.example, which can't be had here: an HTTPS server on
 * 127.0.0.1:443 for one folder. A GET of a path serves the file of that name with 200, or 404
 * where the folder lacks it. Its key comes from the standard javax.net.ssl.keyStore settings.
 * Run as its own process: java stubs/ReleaseServer.java <folder>
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.net.ssl.SSLContext;

public final class ReleaseServer {
  public static void main(String[] args) throws Exception {
    Path folder = Paths.get(args[0]);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
    server.createContext("/", exchange -> {
      Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
      boolean found = Files.isRegularFile(file);
      byte[] body = found ? Files.readAllBytes(file) : new byte[0];
      exchange.sendResponseHeaders(found ? 200 : 404, body.length > 0 ? body.length : -1);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    });
    server.start();
  }
}
