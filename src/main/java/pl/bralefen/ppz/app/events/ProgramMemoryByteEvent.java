package pl.bralefen.ppz.app.events;

import java.util.List;

import javafx.stage.Stage;

import pl.bralefen.ppz.app.models.MemoryData;

/**
 * Pages to write, one MemoryData each. The stage owns the progress window and may be null.
 */
public class ProgramMemoryByteEvent {

    private List<MemoryData> list;
    private Stage stage;

    public ProgramMemoryByteEvent(List<MemoryData> list, Stage stage) {
        this.list = list;
        this.stage = stage;
    }

    public List<MemoryData> getList() {
        return list;
    }

    public Stage getStage() {
        return stage;
    }
}
