/*
 * Launcher that shows a JavaFX splash window, refuses to start while another process holds its
 * lock file, and rejects Java runtimes older than 1.8 update 60. It then runs a CheckerTask in a
 * background Service to bring the jars up to date, and afterwards loads the real application from
 * those jars. The static block resolves the per-user folder and the launcher version before
 * anything else. start() takes the lock, checks Java, redirects console output to a file and shows
 * BootPane, whose label and bar are bound to the service. On success startMainApp() builds a class
 * loader over ./lib and the user lib folder and hands control to the loaded Application, and this
 * class forwards stop() to it.
 */
package com.selrarel.boneup.boot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.Application;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class Boot extends Application
{
    /**
     * Per-user folder under the home directory, named by a dot plus Brand.APP_ID. It holds the
     * lock file, the console log, the check date and the user lib folder that overrides ./lib.
     */
    static final File USER_DIR;
    static final String VERSION;
    
    /**
     * Base address for the manifest and file downloads; the system property boneup.siteUrl
     * overrides the built-in default.
     */
    static final String SITE_URL = System.getProperty("boneup.siteUrl", "https://updates.example");
    
    static
    {
        USER_DIR = new File(System.getProperty("user.home"), '.' + Brand.APP_ID);
        
        if (!USER_DIR.isDirectory())
        {
            USER_DIR.mkdirs();
        }
        
        String version;
        
        // Reads at most 10 chars of the "version" resource beside this class. A missing resource
        // passes null to InputStreamReader, which throws NullPointerException. An empty one makes
        // read return -1, so new String throws. Both cases land in the catch and give "0.0".
        try (Reader in = new InputStreamReader(Boot.class.getResourceAsStream("version"), "utf-8"))
        {
            char[] buf = new char[10];
            int count = in.read(buf);
            version = new String(buf, 0, count);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            
            version = "0.0";
        }
        
        VERSION = version;
        
        // Published as a system property so the main application, running in the same JVM, can
        // read the launcher version.
        System.setProperty("boneup.boot.version", version);
    }
    
    public static void main(String[] args)
    {
        launch(args);
    }
    
    /**
     * @see javafx.application.Application#start(javafx.stage.Stage)
     */
    @Override
    public void start(Stage primaryStage) throws Exception
    {
        // The lock is taken first, so a second copy stops before it truncates the console log or
        // downloads anything.
        if (!acquireLock())
        {
            // открыта другая копия приложения
            return;
        }
        
        if (!checkJavaVersion()) { return; }
        
        // From here on, System.out and System.err go to console.txt, so later stack traces printed
        // by the checker and this class end up in that file.
        initConsole();
        
        BootPane pane = new BootPane();
        
        Scene scene = new Scene(pane);
        
        primaryStage.setScene(scene);
        primaryStage.setTitle("Английский язык");
        primaryStage.setResizable(false);
        // The transparent style gives an undecorated splash; the visible frame comes from
        // BootPane's own border style.
        primaryStage.initStyle(StageStyle.TRANSPARENT);
        primaryStage.getIcons().add(new Image(getClass().getResource("icon.png").toString()));
        primaryStage.show();
        
        // запускаем проверку
        
        Service<Void> service = new Service<Void>()
        {
            @Override
            protected Task<Void> createTask()
            {
                return new CheckerTask();
            }
        };
        
        // These bindings carry the task's updateMessage and updateProgress calls to the splash
        // widgets.
        pane.messageLabel.textProperty().bind(service.messageProperty());
        pane.progressBar.progressProperty().bind(service.progressProperty());
        
        // Reached when CheckerTask.call throws; the main application is not started and the splash
        // is hidden.
        service.setOnFailed(evt ->
        {
            Throwable error = evt.getSource().getException();
            
            ErrorHandler.handle(error);
            
            primaryStage.hide();
        });
        
        service.setOnSucceeded(evt ->
        {
            // A bound property cannot be set directly, so the binding is removed before writing
            // the final message.
            pane.messageLabel.textProperty().unbind();
            pane.messageLabel.setText("Запуск ...");
            
            try
            {
                // This runs on the JavaFX thread, so the main application's init and start also
                // run there.
                startMainApp();
            }
            catch (Exception e)
            {
                ErrorHandler.handle(e);
            }
            
            // The splash is hidden whether or not the main application started.
            primaryStage.hide();
        });
        
        service.start();
    }
    
    /**
     * Uses an OS file lock on USER_DIR/.lock. tryLock returns null when another process holds it,
     * and throws OverlappingFileLockException if this JVM already holds it. Both cases, and any IO
     * error, end at the warning dialog and false. On success the file stays open and locked for
     * the life of the process, and the shutdown hook releases the lock, closes the file and
     * deletes it.
     */
    private boolean acquireLock()
    {
        try
        {
            File file = new File(USER_DIR, ".lock");
            
            RandomAccessFile randomAccessFile = new RandomAccessFile(file, "rw");
            FileLock fileLock;
            
            try
            {
                fileLock = randomAccessFile.getChannel().tryLock();
            }
            catch (Exception e)
            {
                // Closes the handle before rethrowing so a failed attempt does not keep the file
                // open; the outer catch turns this into the warning.
                randomAccessFile.close();
                throw e;
            }
            
            if (fileLock != null)
            {
                Runtime.getRuntime().addShutdownHook(new Thread()
                {
                    public void run()
                    {
                        try
                        {
                            fileLock.release();
                            randomAccessFile.close();
                            file.delete();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                
                return true;
            }
            
            randomAccessFile.close();
        }
        catch (Exception e)
        {
            // ignore
            e.printStackTrace();
        }
        
        Alert alert = new Alert(Alert.AlertType.WARNING,
                "Проверьте, возможно программа уже запущена в другом окне.");
        alert.setTitle("Предупреждение");
        alert.setHeaderText("Не удаётся запустить приложение.");
        alert.showAndWait();
        
        return false;
    }
    
    /**
     * Accepts a java.specification.version of at least 1.8 parsed as a number (1.8, 9, 11 …). For
     * 1.8 runtimes it also requires update 60 or later. For example, "1.8.0_45" gives 45 and shows
     * the error dialog, while "1.8.0_60" passes. A specification version that does not parse as a
     * double leaves result false.
     */
    private boolean checkJavaVersion()
    {
        String required = "1.8.0_60";
        
        String actual = System.getProperty("java.version");
        
        boolean result = false;
        
        try
        {
            result = Double.parseDouble(System.getProperty("java.specification.version")) >= 1.8;
        }
        catch (Exception e)
        {
            // ignore;
        }
        
        // определим обновление явно
        if (result && actual.startsWith("1.8.0_"))
        {
            try
            {
                // substring(6) drops "1.8.0_". A suffix such as "1.8.0_60-ea" makes parseInt
                // throw, so that runtime is rejected.
                result = Integer.parseInt(actual.substring(6)) >= 60;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                result = false;
            }
        }
        
        if (!result)
        {
            Alert alert = new Alert(Alert.AlertType.ERROR, String.format(
                    "Используется Java версии %s\nТребуется версия %s или новее.", actual, required));
            alert.setTitle("Ошибка");
            alert.setHeaderText("Не поддерживаемая версия Java.\nУстановите требуемую версию.");
            alert.showAndWait();
        }
        
        return result;
    }
    
    /**
     * Replaces stdout and stderr with an autoflushing UTF-8 stream over USER_DIR/console.txt,
     * truncating the previous log. It then writes the time, all system properties and all
     * environment variables. If the file cannot be opened, output stays on the original streams.
     */
    private void initConsole()
    {
        try
        {
            PrintStream console = new PrintStream(new FileOutputStream(
                    new File(USER_DIR, "console.txt")), true, "utf-8");
            
            System.setOut(console);
            System.setErr(console);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        System.out.println(new Date());
        System.out.println();
        
        System.out.println("System properties:");
        System.getProperties().list(System.out);
        System.out.println();
        System.out.println("System environment:");
        for (Map.Entry<String, String> entry : System.getenv().entrySet())
        {
            System.out.println(entry.getKey() + " = " + entry.getValue());
        }
        System.out.println();
    }
    
    /**
     * Kept so stop() can forward to the main application and close its loader.
     */
    private Application mainApp;
    private URLClassLoader classLoader;
    
    /**
     * Loads com.selrarel.boneup.ui.Main through a new URLClassLoader over the jars from
     * buildClasspath, with the default delegation parent. It then drives that application's
     * lifecycle by hand with init and start on a new Stage. Exceptions propagate to the
     * onSucceeded handler.
     */
    protected void startMainApp() throws Exception
    {
        URL[] urls = buildClasspath();
        
        System.out.println("Main application classpath: " + Arrays.toString(urls));
        
        classLoader = URLClassLoader.newInstance(urls);
        
        // Setting the context loader lets main-app code that resolves classes or resources through
        // the thread context loader see the jars.
        Thread.currentThread().setContextClassLoader(classLoader);

        mainApp = (Application)classLoader.loadClass("com.selrarel.boneup.ui.Main").newInstance();
        
        mainApp.init();
        mainApp.start(new Stage());
    }
    
    /**
     * Collects .jar files from ./lib (relative to the working directory) and then from
     * USER_DIR/lib into a map keyed by lower-cased file name. A user jar App.jar therefore
     * replaces app.jar from ./lib. URLs come out in HashMap order. Files whose canonical path
     * fails are logged and skipped, and missing folders yield an empty array.
     */
    private URL[] buildClasspath()
    {
        File folder = new File("./lib");
        
        Map<String, File> map = new HashMap<>();
        
        if (folder.isDirectory())
        {
            File[] files = folder.listFiles(file -> (file.isFile()
                    && file.getName().toLowerCase(Locale.ROOT).endsWith(".jar")));
            
            if (files != null)
            {
                for (File file : files)
                {
                    try
                    {
                        map.put(file.getName().toLowerCase(), file.getCanonicalFile());
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        
        // библиотеки из папки пользователя заменяют одноимённые из ./lib
        folder = new File(USER_DIR, "lib");
        
        if (folder.isDirectory())
        {
            File[] files = folder.listFiles(file -> (file.isFile()
                    && file.getName().toLowerCase(Locale.ROOT).endsWith(".jar")));
            
            if (files != null)
            {
                for (File file : files)
                {
                    try
                    {
                        map.put(file.getName().toLowerCase(), file.getCanonicalFile());
                    }
                    catch (IOException ioe)
                    {
                        ioe.printStackTrace();
                    }
                }
            }
        }
        
        List<URL> result = new ArrayList<>(map.size());
        
        for (File file : map.values())
        {
            try
            {
                result.add(file.toURI().toURL());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        
        return result.toArray(new URL[result.size()]);
    }
    
    /**
     * Called by JavaFX on exit. It forwards to the main application, then clears the context
     * loader and closes the URLClassLoader.
     */
    @Override
    public void stop() throws Exception
    {
        if (mainApp != null)
        {
            mainApp.stop();
        }
        
        if (classLoader != null)
        {
            Thread.currentThread().setContextClassLoader(null);
            classLoader.close();
        }
    }
}
