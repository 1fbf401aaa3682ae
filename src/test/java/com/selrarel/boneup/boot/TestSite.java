/*
 * Shared fixture for the boot tests: a single HttpServer, started once per JVM on the port of
 * Boot.SITE_URL, serves the files map under /app/update/, logs every request into requests and
 * keeps each POST as a report. reset empties that state and the user and ./lib folders before each
 * test. The helpers write files and check dates, compute checksums, run code on the JavaFX thread
 * and wait on it, find windows by title, answer dialogs and build main-application jars for Boot
 * to load.
 */
package com.selrarel.boneup.boot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

import com.sun.net.httpserver.HttpServer;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Base of the tests that need the update site on Boot.SITE_URL (files, requests seen, error
 * reports), a clean ~/.boneup and ./lib, and the JavaFX toolkit.
 */
abstract class TestSite
{
    /**
     * These are static and concurrent because the server's handler thread writes to them while the
     * test thread reads them.
     */
    static final Map<String, byte[]> files = new ConcurrentHashMap<>();
    static final List<String> requests = new CopyOnWriteArrayList<>();
    static final List<String> reports = new CopyOnWriteArrayList<>();
    
    private static HttpServer server;
    
    final File checkdate = new File(Boot.USER_DIR, "checkdate");
    
    @BeforeAll
    static synchronized void start() throws Exception
    {
        // @BeforeAll runs once per subclass. A second Platform.startup would throw and the port is
        // already bound, so later calls return here.
        if (server != null) return;
        
        Platform.startup(() -> {});
        // Keeps the toolkit alive when the last window closes, such as the splash or a dialog
        // closing between tests.
        Platform.setImplicitExit(false);
        
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", new URL(Boot.SITE_URL).getPort()), 0);
        server.createContext("/", exchange ->
        {
            try (exchange)
            {
                // Each request is logged as method and URI, for example "GET
                // /app/update/lib/a.jar", so tests can count fetches.
                requests.add(exchange.getRequestMethod() + ' ' + exchange.getRequestURI());
                
                if (exchange.getRequestMethod().equals("POST"))
                {
                    // Each report is kept as query, newline, then body, which is why a report's
                    // first line is its query.
                    reports.add(exchange.getRequestURI().getQuery() + '\n'
                            + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    exchange.sendResponseHeaders(200, -1);
                    return;
                }
                
                byte[] data = files.get(exchange.getRequestURI().getPath().substring("/app/update/".length()));
                
                if (data == null)
                {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                // HEAD gets only the headers, with the length set above; GET gets the file with a
                // fixed length.
                exchange.sendResponseHeaders(200, exchange.getRequestMethod().equals("HEAD") ? -1 : data.length);
                exchange.getResponseBody().write(data);
            }
        });
        server.start();
    }
    
    /** Empties the site, ~/.boneup and ./lib. */
    @BeforeEach
    void reset() throws IOException
    {
        files.clear();
        requests.clear();
        reports.clear();
        
        for (File folder : new File[] { Boot.USER_DIR, new File("lib") })
        {
            if (folder.exists())
            {
                try (Stream<Path> walk = Files.walk(folder.toPath()))
                {
                    // Reverse order deletes each folder's children before the folder itself, which
                    // must be empty to be removed.
                    walk.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
                }
            }
        }
        
        Boot.USER_DIR.mkdirs();
    }
    
    static void put(File file, byte[] data) throws IOException
    {
        // The file must have a parent folder, and every caller passes a path inside one.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }
    
    void lastCheck(int daysAgo) throws IOException
    {
        // Writes today minus daysAgo in ISO form: 0 marks a check made today, 8 one made eight
        // days ago.
        put(checkdate, LocalDate.now().minusDays(daysAgo).toString().getBytes(StandardCharsets.UTF_8));
    }
    
    static String md5(byte[] data) throws Exception
    {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
    }
    
    static <T> T onFx(Callable<T> callable) throws Exception
    {
        // The FutureTask hands back the result, or the failure wrapped in ExecutionException. The
        // caller must not itself be on the JavaFX thread, or get would wait forever.
        FutureTask<T> task = new FutureTask<>(callable);
        Platform.runLater(task);
        return task.get();
    }
    
    static void await(Callable<Boolean> condition) throws Exception
    {
        // Makes up to 200 checks 50 ms apart, about ten seconds, then a final check that fails the
        // test.
        for (int i = 0; i < 200 && !condition.call(); i++)
        {
            Thread.sleep(50);
        }
        
        assertTrue(condition.call(), "timed out");
    }
    
    /** The showing window with this title, or null; asked on the JavaFX thread. */
    static Stage stage(String title)
    {
        // Must run on the JavaFX thread, as onFx does for every caller here.
        return Window.getWindows().stream().filter(w -> w.isShowing() && title.equals(((Stage)w)
                .getTitle())).map(Stage.class::cast).findFirst().orElse(null);
    }
    
    /** Waits for the dialog with this title, presses its button with the given text and returns its header and content. */
    static String answerDialog(String title, String button) throws Exception
    {
        await(() -> onFx(() -> stage(title)) != null);
        
        return onFx(() ->
        {
            DialogPane pane = (DialogPane)stage(title).getScene().getRoot();
            
            pane.getButtonTypes().stream().filter(type -> type.getText().equals(button))
                    .map(type -> (Button)pane.lookupButton(type)).findFirst().get().fire();
            
            // The header comes first, so the tests' startsWith checks match the dialog header.
            return pane.getHeaderText() + '\n' + pane.getContentText();
        });
    }
    
    /** A jar with a main application that shows a window with this title and records its stop. */
    static byte[] mainJar(String title) throws Exception
    {
        Path dir = Files.createTempDirectory("main");
        Path source = dir.resolve("Main.java");
        
        Files.writeString(source, "package com.selrarel.boneup.ui;\n"
                + "public class Main extends javafx.application.Application {\n"
                + "  public void start(javafx.stage.Stage stage) { stage.setTitle(\"" + title + "\"); stage.show(); }\n"
                + "  public void stop() { System.setProperty(\"main.stopped\", \"" + title + "\"); }\n"
                + "}\n");
        
        // Compiles against the test classpath so the JavaFX classes resolve. This needs a JDK,
        // since getSystemJavaCompiler returns null on a plain runtime.
        assertTrue(ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.toString(),
                "-cp", System.getProperty("java.class.path"), source.toString()) == 0);
        
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        
        try (JarOutputStream jar = new JarOutputStream(result))
        {
            // The jar holds only the compiled class, with no manifest.
            jar.putNextEntry(new JarEntry("com/selrarel/boneup/ui/Main.class"));
            Files.copy(dir.resolve("com/selrarel/boneup/ui/Main.class"), (OutputStream)jar);
        }
        
        return result.toByteArray();
    }
}
