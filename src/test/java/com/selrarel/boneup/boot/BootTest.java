/*
 * Starts Boot on the JavaFX thread against TestSite's local update site and clean user folder,
 * then checks the windows it opens. The cases are the splash handing over to the main application
 * from the user-folder jar, refusal while the lock is held or Java is too old, and an error dialog
 * that posts a report when the update check fails. startBoot only queues the start, so the tests
 * wait through await or answerDialog and read window state inside onFx.
 */
package com.selrarel.boneup.boot;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

class BootTest extends TestSite
{
    private final Boot boot = new Boot();
    private Stage splash;
    
    private void startBoot()
    {
        Platform.runLater(() ->
        {
            try
            {
                boot.start(splash = new Stage());
            }
            catch (Exception e)
            {
                throw new RuntimeException(e);
            }
        });
    }
    
    @Test
    void startShowsSplashThenMainAppFromUserJar() throws Exception
    {
        // One main jar goes in ./lib and one in the user folder, and each titles its window by
        // origin, so the window that opens shows which jar was loaded.
        put(new File("lib/BoneUp-UI.jar"), mainJar("dist"));
        put(new File(Boot.USER_DIR, "lib/boneup-ui.jar"), mainJar("user"));
        // With jars present, a check date of today means no request to the site, whose file map is
        // empty here.
        lastCheck(0);
        
        startBoot();
        
        onFx(() ->
        {
            assertTrue(splash.isShowing());
            assertEquals("Английский язык", splash.getTitle());
            assertEquals(StageStyle.TRANSPARENT, splash.getStyle());
            assertEquals(1, splash.getIcons().size());
            BootPane pane = (BootPane)splash.getScene().getRoot();
            assertInstanceOf(ImageView.class, pane.getChildren().get(0));
            assertTrue(((Label)pane.getChildren().get(1)).textProperty().isBound());
            assertInstanceOf(ProgressBar.class, pane.getChildren().get(2));
            return null;
        });
        
        // The user jar's window must appear and the splash must close; await polls for up to about
        // ten seconds.
        await(() -> onFx(() -> stage("user") != null && !splash.isShowing()));
        assertNull(onFx(() -> stage("dist")));
        
        onFx(() ->
        {
            boot.stop();
            // Hiding the window keeps stage("user") from finding it in a later test, since the
            // toolkit stays up between tests.
            stage("user").hide();
            return null;
        });
        // The compiled Main sets this in its stop, so the value proves boot.stop reached the user
        // copy.
        assertEquals("user", System.getProperty("main.stopped"));
    }
    
    @Test
    void secondCopyIsRefused() throws Exception
    {
        try (RandomAccessFile file = new RandomAccessFile(new File(Boot.USER_DIR, ".lock"), "rw");
                FileLock lock = file.getChannel().lock())
        {
            startBoot();
            
            assertTrue(answerDialog("Предупреждение", "OK").startsWith("Не удаётся запустить приложение."));
            assertFalse(new File(Boot.USER_DIR, "console.txt").exists());
        }
    }
    
    @Test
    void javaOlderThan8u60IsRefused() throws Exception
    {
        String specification = System.getProperty("java.specification.version");
        String version = System.getProperty("java.version");
        
        try
        {
            // Update 45 is below the 8u60 floor. The original values are restored in finally
            // because system properties are shared by every later test.
            System.setProperty("java.specification.version", "1.8");
            System.setProperty("java.version", "1.8.0_45");
            
            startBoot();
            
            assertTrue(answerDialog("Ошибка", "OK").startsWith("Не поддерживаемая версия Java."));
            assertFalse(new File(Boot.USER_DIR, "console.txt").exists());
        }
        finally
        {
            System.setProperty("java.specification.version", specification);
            System.setProperty("java.version", version);
        }
    }
    
    @Test
    void failedCheckShowsErrorAndReportsConsole() throws Exception
    {
        // No jars exist after reset, so the check must run, and the site has no manifest, so the
        // check fails.
        lastCheck(0);
        
        startBoot();
        
        String dialog = answerDialog("Ошибка", "Отправить отчёт об ошибке");
        
        assertTrue(dialog.contains("Ошибка при старте программы: failed fetching content"), dialog);
        assertFalse(checkdate.exists());
        
        await(() -> !reports.isEmpty());
        
        String[] report = reports.get(0).split("\n");
        assertEquals("op=er&b=boneup", report[0]);
        assertTrue(report[1].endsWith(" " + LocalDate.now().getYear()), report[1]);
        String body = reports.get(0);
        assertTrue(body.contains("\nSystem properties:\n") && body.contains("\nSystem environment:\n"));
    }
}
