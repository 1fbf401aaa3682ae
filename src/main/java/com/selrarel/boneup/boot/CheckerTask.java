/*
 * Background task that brings the application files up to date from the update site before Boot
 * loads them. call() treats the check as mandatory when no jar exists in either lib folder;
 * otherwise it is optional and runs at most weekly. It then downloads the manifest, rejects a
 * different major version, and sizes, downloads to temp files, verifies and moves each stale file
 * into place. The progress fields are shared between the sizing pass and the counting stream of
 * the download pass. Only an error-free run records the check date; in optional mode errors are
 * logged and the existing jars are used.
 */
package com.selrarel.boneup.boot;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import javafx.concurrent.Task;

final class CheckerTask extends Task<Void>
{
    /**
     * Sum of the reported sizes of stale files; a file whose size comes back null adds nothing.
     */
    private long totalSize;
    /**
     * Bytes written so far across all downloads.
     */
    private long received;
    private long lastUpdate;
    
    /**
     * Throttles progress reports to one per 500 ms, plus any call that reaches totalSize so the
     * bar ends full. lastUpdate starts at 0, so the first call always reports.
     */
    protected void increment(int value)
    {
        received += value;
        
        long timestamp = System.currentTimeMillis();
        
        if (received >= totalSize || timestamp - lastUpdate > 500)
        {
            lastUpdate = timestamp;
            
            updateProgress(received, totalSize);
        }
    }
    
    @Override
    protected Void call() throws Exception
    {
        updateMessage("Проверка версии...");
        
        // Passing -1 for both makes the bar indeterminate while the amount of work is unknown.
        updateProgress(-1, -1);
        
        // Optional means some jar is already on disk, so a failed update still leaves something to
        // start.
        boolean updateIsOptional = isUpdateOptional();
        
        if (updateIsOptional && !needToCheck())
        {
            // необязательная проверка - прошло меньше недели после последней проверки
            // ничего не делаем
            
            System.out.println("skip version check");
            
            return null;
        }
        
        try
        {
            Properties manifest = new Properties();
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
            // The whole manifest body is buffered in memory, then parsed as properties.
            HttpUtil.load(new URL(Boot.SITE_URL + "/app/update/" + Brand.APP_MANIFEST), baos);
            
            baos.flush();
            
            manifest.load(new ByteArrayInputStream(baos.toByteArray()));
            
            // In optional mode an empty manifest yields no entries and no app.version. The run
            // then has no errors and records the check date.
            if (manifest.isEmpty() && !updateIsOptional)
            {
                throw new Exception("failed loading manifest data");
            }
            
            checkMajorVersion(manifest);
            
            int errorsCount = 0;
            
            List<FileEntry> entries = processManifest(manifest);
            
            // скачиваем файлы
            
            updateMessage("Загрузка файлов...");
            
            // The first pass only sums sizes for the progress bar. A failed size lookup counts as
            // an error, but that file is still downloaded below.
            for (FileEntry entry : entries)
            {
                if (entry.upToDate)
                    continue;
                
                try
                {
                    Long contentLength = HttpUtil.getContentLength(new URL(Boot.SITE_URL
                            + entry.remotePath));
                    
                    if (contentLength != null)
                    {
                        totalSize += contentLength;
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    ++errorsCount;
                }
            }
            
            for (FileEntry entry : entries)
            {
                if (entry.upToDate)
                    continue;
                
                // Each download goes to its own temp file in the system temp directory, prefixed
                // with "~", the app id and "-".
                File file = File.createTempFile('~' + Brand.APP_ID + '-', ".tmp");
                
                // Inside this anonymous class, out is FilterOutputStream's inherited field, the
                // FileOutputStream. Overriding the array write passes blocks straight through
                // instead of the byte-by-byte default, and counts len bytes.
                try (OutputStream out = new FilterOutputStream(new FileOutputStream(file))
                {
                    @Override
                    public void write(int b) throws IOException
                    {
                        out.write(b);
                        increment(1);
                    }
                    
                    @Override
                    public void write(byte b[], int off, int len) throws IOException
                    {
                        out.write(b, off, len);
                        increment(len);
                    }
                })
                {
                    HttpUtil.load(new URL(Boot.SITE_URL + entry.remotePath), out);
                }
                catch (Exception e)
                {
                    file.delete();
                    e.printStackTrace();
                    ++errorsCount;
                }
                
                entry.tempFile = file;
            }
            
            updateMessage("Обработка файлов...");
            
            updateProgress(-1, -1);
            
            // Verification starts only after every download attempt, so no local file is replaced
            // while downloads are still running.
            for (FileEntry entry : entries)
            {
                if (entry.tempFile != null)
                {
                    if (FileEntry.isValidChecksum(entry.tempFile, entry.remoteFileChecksum))
                    {
                        // скачанный файл корректен
                        entry.localFile.getParentFile().mkdirs();
                        
                        // mkdirs above creates folders for new paths; REPLACE_EXISTING lets a
                        // verified file overwrite the old one.
                        Files.move(entry.tempFile.toPath(), entry.localFile.toPath(),
                                StandardCopyOption.REPLACE_EXISTING);
                    }
                    else
                    {
                        // скачанный файл некорректен
                        ++errorsCount;
                        
                        entry.tempFile.delete();
                        
                        System.out.println("downloaded file corrupted - " + entry.remotePath);
                    }
                }
            }
            
            // Any error leaves checkdate untouched, so an optional run tries again on the next
            // start instead of waiting a week.
            if (errorsCount == 0)
            {
                setLastCheck();
            }
        }
        catch (Exception e)
        {
            // Mandatory mode rethrows, so the Service fails and the main application is not
            // started. Optional mode continues with what is on disk, including files already moved
            // in.
            if (!updateIsOptional)
            {
                throw e;
            }
            
            e.printStackTrace();
        }
        
        return null;
    }
    
    /**
     * True when USER_DIR/lib or ./lib holds at least one .jar.
     */
    private boolean isUpdateOptional()
    {
        if (!isEmpty(new File(Boot.USER_DIR, "lib"), ".jar")) return true;
        if (!isEmpty(new File("./lib"), ".jar")) return true;
        
        return false;
    }
    
    /**
     * True when the folder is missing, cannot be listed, is empty, or has no regular file whose
     * lower-cased name ends with ext; subfolders are not searched.
     */
    private boolean isEmpty(File folder, String ext)
    {
        if (!folder.isDirectory()) return true;
        
        File[] files = folder.listFiles();
        
        if (files == null || files.length == 0) return true;
        
        for (File file : files)
        {
            if (file.isFile())
            {
                if (file.getName().toLowerCase(Locale.ROOT).endsWith(ext))
                {
                    return false;
                }
            }
        }
        
        return true;
    }
    
    /**
     * The file holds the ISO date written by setLastCheck. With plusDays(7).isBefore(now), a check
     * recorded on day D is skipped through D+7 and repeated from D+8. A missing or unparsable file
     * forces a check.
     */
    private boolean needToCheck()
    {
        File file = new File(Boot.USER_DIR, "checkdate");
        
        if (!file.isFile()) return true;
        
        try
        {
            LocalDate date = LocalDate.parse(new String(Files.readAllBytes(file.toPath()), "utf-8"));
            
            System.out.println("last check was at " + date);
            
            return date.plusDays(7).isBefore(LocalDate.now());
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return true;
        }
    }
    
    private void setLastCheck()
    {
        try
        {
            Files.write(new File(Boot.USER_DIR, "checkdate").toPath(), LocalDate.now().toString()
                    .getBytes("utf-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Each key "file.<path>" becomes a FileEntry built from the text after the 5-char prefix and
     * the key's value. For example, "file.lib/a.jar" gives path "lib/a.jar". Other keys such as
     * app.version are ignored, and order follows the Properties enumeration.
     */
    private List<FileEntry> processManifest(Properties manifest) throws Exception
    {
        List<FileEntry> result = new ArrayList<>();
        
        for (Enumeration<String> names = (Enumeration<String>)manifest.propertyNames(); names
                .hasMoreElements();)
        {
            String name = names.nextElement();
            
            if (!name.startsWith("file."))
                continue;
            
            String path = name.substring(5);
            
            result.add(new FileEntry(path, manifest.getProperty(name)));
        }
        
        return result;
    }
    
    /**
     * Compares, ignoring case, the text before the first dot of the manifest's app.version with
     * Boot.VERSION. For example, remote "2.4" with local "2.1" passes, while "3.0" against "2.9"
     * throws. A missing app.version skips the check. With no dot, or a dot at index 0, the whole
     * string is compared.
     */
    private void checkMajorVersion(Properties manifest) throws Exception
    {
        String remoteVersion = manifest.getProperty("app.version");
        
        if (remoteVersion == null) return;
        
        int dot = remoteVersion.indexOf('.');
        
        if (dot > 0)
        {
            remoteVersion = remoteVersion.substring(0, dot);
        }
        
        String localVersion = Boot.VERSION;
        
        if (localVersion == null)
            throw new Exception("программа устарела, обновление невозможно - скачайте и установите новую версию");
        
        dot = localVersion.indexOf('.');
        
        if (dot > 0)
        {
            localVersion = localVersion.substring(0, dot);
        }
        
        if (!localVersion.equalsIgnoreCase(remoteVersion))
        {
            throw new Exception(
                    "программа устарела, обновление невозможно - скачайте и установите новую версию");
        }
    }
}
