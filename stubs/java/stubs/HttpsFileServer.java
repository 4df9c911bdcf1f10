/*
 * Any request method gets the file's bytes with no Content-Type header. A path that leaves the
 * folder or is not a regular file gets 404 with no body.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the servers this app reaches that can't be had here: the release server
 * (updates.example, the APK hosts) and the avatar image hosts. It serves the files of the folder
 * it is given over TLS on 127.0.0.1:443. Its certificate is made when it starts, by the JDK's
 * keytool, for every name that the hosts file in jdk.net.hosts.file points at this machine, and is
 * written to the key store that javax.net.ssl.trustStore names, so that the run trusts it.
 * Run: java -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=F stubs/java/stubs/HttpsFileServer.java FOLDER
 */
public final class HttpsFileServer {
    private static HttpsServer server;

    public static void main(String[] args) throws Exception { start(Paths.get(args[0])); }

    /** Starts serving the folder, once for the whole run; a later call serves the same folder. */
    public static synchronized void start(Path folder) throws Exception {
        if (server != null) return;
        String store = System.getProperty("javax.net.ssl.trustStore"), password = "changeit";
        String names = Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file"))).stream()
                .filter(line -> line.startsWith("127.0.0.1"))
                .flatMap(line -> Arrays.stream(line.trim().split("\\s+")).skip(1))
                .map(name -> "dns:" + name).collect(Collectors.joining(","));
        Files.deleteIfExists(Paths.get(store));
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store, "-storetype", "PKCS12", "-storepass", password, "-alias", "stub",
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=stub", "-ext", "SAN=" + names)
                .inheritIO().start();
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) { keys.load(in, password.toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        Path root = folder.toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
    }
}
