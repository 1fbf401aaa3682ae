/*
 * Runs CheckerTask.call directly against the local site, whose manifest holds app.version and one
 * file.<path>=<md5> line per file. Each case checks what lands in the user folder, which requests
 * are made and whether the check date is written. The cases cover skipping files whose local copy
 * already matches, refusing another major version or a path that escapes the user folder, not
 * installing a download whose checksum differs, the weekly check interval, and a failed check
 * being fatal only when no jars exist.
 */
package com.selrarel.boneup.boot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

class CheckerTaskTest extends TestSite
{
    private final byte[] jar = "new jar".getBytes(StandardCharsets.UTF_8);
    
    private void manifest(String text)
    {
        files.put(Brand.APP_MANIFEST, text.getBytes(StandardCharsets.ISO_8859_1));
    }
    
    @Test
    void downloadsChangedFilesIntoUserDir() throws Exception
    {
        byte[] same = "same".getBytes(StandardCharsets.UTF_8);
        // same.jar already exists in ./lib with the listed checksum, so it is neither requested
        // nor copied; a.jar is missing locally and is fetched.
        put(new File("lib/same.jar"), same);
        files.put("lib/a.jar", jar);
        manifest("app.version=1.5\nfile.lib/a.jar=" + md5(jar) + "\nfile.lib/same.jar=" + md5(same));
        
        new CheckerTask().call();
        
        assertArrayEquals(jar, Files.readAllBytes(new File(Boot.USER_DIR, "lib/a.jar").toPath()));
        assertFalse(new File(Boot.USER_DIR, "lib/same.jar").exists());
        assertFalse(requests.stream().anyMatch(request -> request.contains("same.jar")));
        assertEquals(LocalDate.now().toString(), Files.readString(checkdate.toPath()));
    }
    
    @Test
    void otherMajorVersionIsRefused() throws Exception
    {
        files.put("lib/a.jar", jar);
        manifest("app.version=2.0\nfile.lib/a.jar=" + md5(jar));
        
        Exception e = assertThrows(Exception.class, () -> new CheckerTask().call());
        
        assertTrue(e.getMessage().startsWith("программа устарела"));
        assertFalse(new File(Boot.USER_DIR, "lib").exists());
    }
    
    @Test
    void corruptDownloadIsNotInstalled() throws Exception
    {
        files.put("lib/a.jar", jar);
        // The listed checksum is of other bytes, so the file is downloaded but not kept, and the
        // check date stays unwritten.
        manifest("file.lib/a.jar=" + md5("other".getBytes(StandardCharsets.UTF_8)));
        
        new CheckerTask().call();
        
        assertTrue(requests.contains("GET /app/update/lib/a.jar"));
        assertFalse(new File(Boot.USER_DIR, "lib/a.jar").exists());
        assertFalse(checkdate.exists());
    }
    
    @Test
    void pathOutsideUserDirIsRefused() throws Exception
    {
        // After the "file." prefix, the key gives the path ../x, one level above the user folder.
        files.put("../x", jar);
        manifest("file.../x=" + md5(jar));
        
        Exception e = assertThrows(Exception.class, () -> new CheckerTask().call());
        
        assertEquals("invalid update path: ../x", e.getMessage());
        assertFalse(new File(Boot.USER_DIR.getParentFile(), "x").exists());
    }
    
    @Test
    void checkRunsWeeklyWhenJarsArePresent() throws Exception
    {
        put(new File("lib/app.jar"), jar);
        manifest("app.version=1.0");
        // Seven days since the last check sends no request, and eight days sends one, the manifest
        // fetch.
        lastCheck(7);
        
        new CheckerTask().call();
        
        assertTrue(requests.isEmpty());
        
        lastCheck(8);
        
        new CheckerTask().call();
        
        assertEquals(1, requests.size());
        assertEquals(LocalDate.now().toString(), Files.readString(checkdate.toPath()));
    }
    
    @Test
    void failingCheckStopsStartOnlyWithoutJars() throws Exception
    {
        lastCheck(0);
        
        assertThrows(Exception.class, () -> new CheckerTask().call());
        
        put(new File(Boot.USER_DIR, "lib/app.jar"), jar);
        lastCheck(8);
        
        assertDoesNotThrow(() -> new CheckerTask().call());
        // Each call makes one manifest request, and both get a 404 because the site has no
        // manifest.
        assertEquals(2, requests.size());
    }
}
