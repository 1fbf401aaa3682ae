/*
 * Splash content: a centred vertical box holding the logo100.png image, a message label and a
 * 200px progress bar; both controls are package-visible final fields so Boot can bind them to the
 * update service.
 */
package com.selrarel.boneup.boot;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

class BootPane extends VBox
{
    final Label messageLabel;
    final ProgressBar progressBar;
    
    BootPane()
    {
        setStyle("-fx-border-width: 3px; -fx-border-color: -fx-outer-border; -fx-padding: .5em; -fx-spacing: 1em;");
        setAlignment(Pos.CENTER);
        
        messageLabel = new Label();
        
        progressBar = new ProgressBar();
        progressBar.setPrefWidth(200.0);
        
        getChildren().addAll(new ImageView(new Image(getClass().getResource("logo100.png")
                .toString())), messageLabel, progressBar);
    }
}
