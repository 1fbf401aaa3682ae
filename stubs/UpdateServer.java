// Stand-in for the update site, which can't be had here: a small working replacement that serves
// the files of a site folder under /app/update/, a manifest computed from them, and takes error
// reports. Runs without a build step:
//   java stubs/UpdateServer.java PORT SITE_FOLDER [APP_VERSION]
// Reports are stored in the folder "reports" beside the site folder.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class UpdateServer
{
    public static void main(String[] args) throws Exception
    {
        int port = Integer.parseInt(args[0]);
        Path site = Paths.get(args[1]).toAbsolutePath().normalize();
        String version = args.length > 2 ? args[2] : "1.0";
        Path reports = site.resolveSibling("reports");
        
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        
        server.createContext("/app/update/", exchange ->
        {
            try (exchange)
            {
                System.out.println(exchange.getRequestMethod() + ' ' + exchange.getRequestURI());
                
                String path = exchange.getRequestURI().getPath().substring("/app/update/".length());
                
                byte[] data;
                
                if (path.equals("manifest.properties"))
                {
                    data = manifest(site, version).getBytes(StandardCharsets.ISO_8859_1);
                }
                else
                {
                    Path file = site.resolve(path).normalize();
                    
                    if (!file.startsWith(site) || !Files.isRegularFile(file))
                    {
                        exchange.sendResponseHeaders(404, -1);
                        return;
                    }
                    
                    data = Files.readAllBytes(file);
                }
                
                send(exchange, data);
            }
        });
        
        server.createContext("/app/api.php", exchange ->
        {
            try (exchange)
            {
                if (!exchange.getRequestMethod().equals("POST"))
                {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                
                Files.createDirectories(reports);
                
                Path file = Files.createTempFile(reports, "report-", ".txt");
                
                Files.write(file, exchange.getRequestBody().readAllBytes());
                
                System.out.println("report (" + exchange.getRequestURI().getQuery() + "): " + file);
                
                exchange.sendResponseHeaders(200, -1);
            }
        });
        
        server.start();
        
        System.out.println("update site " + site + " (version " + version + ") at http://127.0.0.1:"
                + port);
    }
    
    /**
     * Sends the data, or its part from N on for "Range: bytes=N-"; HEAD gets the headers alone.
     */
    private static void send(HttpExchange exchange, byte[] data) throws IOException
    {
        int from = 0;
        int code = 200;
        
        String range = exchange.getRequestHeaders().getFirst("Range");
        
        if (range != null && range.matches("bytes=\\d+-"))
        {
            code = 206;
            from = Math.min(Integer.parseInt(range.substring(6, range.length() - 1)), data.length);
            
            exchange.getResponseHeaders().set("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        
        int length = data.length - from;
        
        if (exchange.getRequestMethod().equals("HEAD"))
        {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(length));
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        
        exchange.sendResponseHeaders(code, length == 0 ? -1 : length);
        
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(data, from, length);
        }
    }
    
    private static String manifest(Path site, String version) throws IOException
    {
        StringBuilder result = new StringBuilder("app.version=" + version + "\n");
        
        List<Path> files;
        
        try (Stream<Path> walk = Files.walk(site))
        {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        
        for (Path file : files)
        {
            String path = site.relativize(file).toString().replace('\\', '/');
            
            result.append("file.").append(path).append('=').append(md5(file)).append('\n');
        }
        
        return result.toString();
    }
    
    private static String md5(Path file) throws IOException
    {
        try
        {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file)));
        }
        catch (java.security.NoSuchAlgorithmException e)
        {
            throw new IOException(e);
        }
    }
}
