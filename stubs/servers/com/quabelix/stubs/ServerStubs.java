// Stand-ins for the servers the app talks to, which can't be had here: the publisher's licensing
// and update servers and VirusTotal's file-report API. Each listens on 127.0.0.1; its baseUrl() goes
// into the app's setting (quabelix.licensing.url, quabelix.virustotal.url, quabelix.update.url).
// The host start and the tests start them in-process; one can also be started alone:
//   java stubs/servers/com/quabelix/stubs/ServerStubs.java licensing <port>
//   java stubs/servers/com/quabelix/stubs/ServerStubs.java virustotal <port> <api key> <table file>
//   java stubs/servers/com/quabelix/stubs/ServerStubs.java update <port> <apk> <versionCode> <versionName> [force]
package com.quabelix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

public final class ServerStubs {
  private ServerStubs() {}

  /** A server on 127.0.0.1 (port 0 takes a free one). */
  public abstract static class Stub {
    final HttpServer server;

    Stub(int port) throws IOException {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    }

    public String baseUrl() {
      return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
      server.stop(0);
    }
  }

  /**
   * The licensing server. It answers the two calls LicensingApiService makes and refuses every key:
   * validate gives valid=false with an error, lookup finds no license.
   */
  public static final class Licensing extends Stub {
    public Licensing(int port) throws IOException {
      super(port);
      server.createContext("/api/licenses/validate", exchange ->
          reply(exchange, 200, "application/json", json("{\"valid\":false,\"error\":\"License key not recognized\"}")));
      server.createContext("/api/licenses/lookup", exchange ->
          reply(exchange, 404, "application/json", json("{\"success\":false,\"error\":\"License not found\"}")));
      server.start();
    }
  }

  /**
   * VirusTotal's GET files/{sha256} with the x-apikey header: a key other than the one it was started
   * with gets 401; a hash in its table gets a report with data.attributes.last_analysis_stats from
   * that table; any other hash 404. The table is a text file, read on each request, one line per
   * file: sha256 malicious suspicious undetected harmless timeout (# starts a comment).
   */
  public static final class VirusTotal extends Stub {
    private static final String[] STATS = {"malicious", "suspicious", "undetected", "harmless", "timeout"};

    public VirusTotal(int port, String apiKey, Path table) throws IOException {
      super(port);
      server.createContext("/files/", exchange -> {
        String hash = exchange.getRequestURI().getPath().substring("/files/".length()).toLowerCase(Locale.ROOT);
        String[] row = find(table, hash);
        if (!apiKey.equals(exchange.getRequestHeaders().getFirst("x-apikey"))) {
          reply(exchange, 401, "application/json", error("WrongCredentialsError", "Wrong API key"));
        } else if (row == null) {
          reply(exchange, 404, "application/json", error("NotFoundError", "File not found"));
        } else {
          StringBuilder stats = new StringBuilder();
          for (int i = 0; i < STATS.length; i++) {
            stats.append(i == 0 ? "" : ",").append('"').append(STATS[i]).append("\":").append(Integer.parseInt(row[i + 1]));
          }
          reply(exchange, 200, "application/json", json("{\"data\":{\"id\":\"" + hash
              + "\",\"type\":\"file\",\"attributes\":{\"last_analysis_stats\":{" + stats + "}}}}"));
        }
      });
      server.start();
    }

    private static String[] find(Path table, String hash) throws IOException {
      for (String line : Files.readAllLines(table)) {
        String[] row = line.replaceAll("#.*", "").trim().split("\\s+");
        if (row.length == 6 && row[0].equalsIgnoreCase(hash)) return row;
      }
      return null;
    }

    private static byte[] error(String code, String message) {
      return json("{\"error\":{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}}");
    }
  }

  /**
   * The update server: GET quabelix/version.json describes the APK file it is given (versionCode
   * and versionName as given, size and SHA-256 computed from the file at each request, apkUrl
   * pointing at itself, a changelog), and GET quabelix/<file name> serves that file.
   */
  public static final class Update extends Stub {
    public Update(int port, Path apk, int versionCode, String versionName, boolean forceUpdate) throws IOException {
      super(port);
      String apkPath = "quabelix/" + apk.getFileName();
      server.createContext("/quabelix/version.json", exchange -> {
        byte[] bytes = Files.readAllBytes(apk);
        reply(exchange, 200, "application/json", json("{\"versionCode\":" + versionCode + ",\"versionName\":\"" + versionName
            + "\",\"apkUrl\":\"" + baseUrl() + apkPath + "\",\"apkSizeBytes\":" + bytes.length
            + ",\"sha256\":\"" + sha256(bytes) + "\",\"forceUpdate\":" + forceUpdate
            + ",\"changelog\":[{\"version\":\"" + versionName + "\",\"versionCode\":" + versionCode
            + ",\"date\":\"2026-12-01\",\"changes\":[{\"text\":\"Faster APK parsing\"},{\"text\":\"Bug fixes\"}]}]}"));
      });
      server.createContext("/" + apkPath, exchange ->
          reply(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(apk)));
      server.start();
    }

    private static String sha256(byte[] bytes) {
      try {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
      } catch (NoSuchAlgorithmException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  static byte[] json(String text) {
    return text.getBytes(StandardCharsets.UTF_8);
  }

  static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
    exchange.getRequestBody().readAllBytes();
    exchange.getResponseHeaders().set("Content-Type", contentType);
    exchange.sendResponseHeaders(status, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[1]);
    Stub stub = switch (args[0]) {
      case "licensing" -> new Licensing(port);
      case "virustotal" -> new VirusTotal(port, args[2], Path.of(args[3]));
      case "update" -> new Update(port, Path.of(args[2]), Integer.parseInt(args[3]), args[4], args.length > 5 && args[5].equals("force"));
      default -> throw new IllegalArgumentException("licensing, virustotal or update");
    };
    System.out.println(args[0] + " stand-in at " + stub.baseUrl());
  }
}
