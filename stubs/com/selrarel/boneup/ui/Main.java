// Stand-in for the main application, which is not part of this project: a plain JavaFX
// application that opens one window, so that the launcher has something to load and start.
package com.selrarel.boneup.ui;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class Main extends Application
{
    @Override
    public void start(Stage stage)
    {
        System.out.println("stand-in main application: start");
        
        Label label = new Label("Заглушка основного приложения (com.selrarel.boneup.ui.Main)");
        label.setStyle("-fx-padding: 2em;");
        
        stage.setTitle("Английский язык");
        stage.setScene(new Scene(label));
        stage.show();
    }
    
    @Override
    public void stop()
    {
        System.out.println("stand-in main application: stop");
    }
}
