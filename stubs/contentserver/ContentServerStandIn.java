/*
 * Stand-in for the app's content server, which can't be had here. It serves a folder of files
 * over HTTPS on 127.0.0.1 (stubs/hosts points the server's host name here), with the certificate
 * for that name in stubs/content_server.p12, which the tests' JVM trusts. A request for
 * <name>.zip where the folder holds a directory <name> gets that directory zipped, as a pack.
 * Anything else not in the folder gets 404.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ContentServerStandIn {
    public static final File DEFAULT_ROOT = new File("stubs/content_server");
    public static final File KEY_STORE = new File("stubs/content_server.p12");
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();

    private final HttpsServer m_server;
    private final File m_root;

    public ContentServerStandIn(File root, int port) throws IOException {
        m_root = root;
        m_server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        try (FileInputStream keyStoreInput = new FileInputStream(KEY_STORE)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(keyStoreInput, KEY_STORE_PASSWORD);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, KEY_STORE_PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            m_server.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        m_server.createContext("/", this::handle);
    }

    public ContentServerStandIn start() {
        m_server.start();
        return this;
    }

    public void stop() {
        m_server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(m_root, path);
        File packDirectory = new File(m_root, path.replaceFirst("\\.zip$", ""));
        byte[] body = null;
        if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else if (path.endsWith(".zip") && packDirectory.isDirectory()) {
            body = zip(packDirectory);
        }

        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
        exchange.close();
    }

    private static byte[] zip(File directory) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : directory.listFiles()) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
