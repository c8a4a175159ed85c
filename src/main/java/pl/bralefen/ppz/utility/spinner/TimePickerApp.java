/*
 * Starts a standalone JavaFX window that shows a single TimePicker on a 500 by 300 stage, inside a
 * horizontal flow pane with centred rows and columns. main passes its arguments to launch, and
 * JavaFX then calls start on its application thread.
 */
package pl.bralefen.ppz.utility.spinner;

import javafx.application.Application;
import javafx.geometry.HPos;
import javafx.geometry.Orientation;
import javafx.geometry.VPos;
import javafx.scene.Scene;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

public class TimePickerApp extends Application
{
    @Override
    public void start(Stage primaryStage) throws Exception
    {
        FlowPane pane = new FlowPane(Orientation.HORIZONTAL);
        pane.setRowValignment(VPos.CENTER);
        pane.setColumnHalignment(HPos.CENTER);

        TimePicker picker = new TimePicker();
        pane.getChildren().add(picker);

        Scene scene = new Scene(pane);
        primaryStage.setScene(scene);
        primaryStage.setWidth(500.0);
        primaryStage.setHeight(300.0);
        primaryStage.show();
    }

    public static void main(String[] args)
    {
        launch(args);
    }
}
