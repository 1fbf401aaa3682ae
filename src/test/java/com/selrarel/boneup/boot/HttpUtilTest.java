/*
 * Checks that HttpUtil.load resumes a download broken by a connection reset, using a Range
 * request, only when the server sent Accept-Ranges. Otherwise load fails with the SocketException
 * and keeps the bytes already written. breakingSite runs a thread that answers two connections on
 * a raw socket and cuts the first one halfway.
 */
package com.selrarel.boneup.boot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HttpUtilTest
{
    private final byte[] data = new byte[100_000];
    
    /**
     * Serves data over two connections: the first is reset after half of it, the second answers
     * "Range: bytes=N-" with the rest. A raw socket, as only a reset breaks the download: a plain
     * close before Content-Length is reached reads as the end of the body.
     */
    private URL breakingSite(ServerSocket server, boolean acceptRanges) throws Exception
    {
        // The thread serves at most two connections, and any failure ends it quietly, for example
        // accept failing when the test closes the server before a second connection comes.
        new Thread(() ->
        {
            for (int i = 0; i < 2; i++)
            {
                try (Socket socket = server.accept())
                {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(),
                            StandardCharsets.ISO_8859_1));
                    int from = 0;
                    for (String line; !(line = in.readLine()).isEmpty();)
                    {
                        if (line.startsWith("Range: bytes="))
                        {
                            // Takes the digits between the 13-character "Range: bytes=" and the
                            // final "-", so "Range: bytes=50000-" gives 50000.
                            from = Integer.parseInt(line.substring(13, line.length() - 1));
                        }
                    }
                    
                    OutputStream out = socket.getOutputStream();
                    out.write(((from == 0 ? "HTTP/1.1 200 OK" : "HTTP/1.1 206 Partial Content")
                            + "\r\nContent-Length: " + (data.length - from)
                            + (acceptRanges ? "\r\nAccept-Ranges: bytes" : "") + "\r\n\r\n")
                            .getBytes(StandardCharsets.ISO_8859_1));
                    // The first connection sends 50,000 of the 100,000 bytes despite announcing
                    // the full Content-Length; the second sends everything from the requested
                    // offset.
                    out.write(data, from, i == 0 ? data.length / 2 : data.length - from);
                    out.flush();
                    
                    if (i == 0)
                    {
                        Thread.sleep(500);
                        // The pause lets the client read the first half. A zero linger then makes
                        // the close at the end of the try send a reset instead of a normal close.
                        socket.setSoLinger(true, 0);
                    }
                }
                catch (Exception e)
                {
                    return;
                }
            }
        }).start();
        
        return new URL("http://127.0.0.1:" + server.getLocalPort() + "/app/update/a.jar");
    }
    
    @Test
    void brokenDownloadResumesOnlyWithAcceptRanges() throws Exception
    {
        // The content is non-zero, so a gap of zero bytes in the result would not match.
        Arrays.fill(data, (byte)7);
        
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress()))
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            HttpUtil.load(breakingSite(server, true), out);
            assertArrayEquals(data, out.toByteArray());
        }
        
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress()))
        {
            URL url = breakingSite(server, false);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            assertThrows(SocketException.class, () -> HttpUtil.load(url, out));
            // The first half stays in out, so load writes to the stream as it reads rather than at
            // the end.
            assertEquals(data.length / 2, out.size());
        }
    }
}
