// Stand-in for the device's preview server: `java stubs/server/preview/PreviewServer.java PORT FILE` (0: any
// port). /preview/v1/session leases a random token; /preview/v1/stream with a leased X-Preview-Token streams
// FILE over and over, about once a second, else 401; elsewhere 404. It prints each request and its answer.
package preview;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.*;

public class PreviewServer {
  public final List<String> requests = new CopyOnWriteArrayList<>();
  public final HttpServer server;
  private final Set<String> tokens = ConcurrentHashMap.newKeySet();
  private final byte[] file;

  public PreviewServer(int port, Path file) throws IOException {
    this.file = Files.readAllBytes(file);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
  }

  private void handle(HttpExchange exchange) {
    String path = exchange.getRequestURI().getPath();
    String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
    try {
      if (path.equals("/preview/v1/session")) {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        byte[] body = ("{\"token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8);
        answer(request, 200);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
      } else if (path.equals("/preview/v1/stream") && tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-Preview-Token")))) {
        answer(request, 200);
        exchange.sendResponseHeaders(200, 0);
        for (OutputStream out = exchange.getResponseBody(); ; Thread.sleep(1000)) {
          out.write(file);
          out.flush();
        }
      } else {
        int code = path.equals("/preview/v1/stream") ? 401 : 404;
        answer(request, code);
        exchange.sendResponseHeaders(code, -1);
      }
    } catch (IOException | InterruptedException e) {
      System.out.println(request + " ended: " + e);
    } finally {
      exchange.close();
    }
  }

  private void answer(String request, int code) {
    requests.add(request + " " + code);
    System.out.println(request + " " + code);
  }

  public static void main(String[] args) throws IOException {
    PreviewServer preview = new PreviewServer(Integer.parseInt(args[0]), Path.of(args[1]));
    System.out.println("preview server on http://127.0.0.1:" + preview.server.getAddress().getPort() + "/preview/v1/stream");
  }
}
