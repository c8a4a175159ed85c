/*
 * Event holding one mutable JavaFX Stage reference; the constructor stores it through the setter,
 * and it can be replaced later.
 */
package pl.bralefen.ppz.app.events;

import javafx.stage.Stage;

public class ReadAllAdataZCM11 {

    private Stage stageMain;

    public ReadAllAdataZCM11(Stage stageMain) {
        setStageMain(stageMain);
    }

    public Stage getStageMain() {
        return stageMain;
    }

    public void setStageMain(Stage stageMain) {
        this.stageMain = stageMain;
    }

}
