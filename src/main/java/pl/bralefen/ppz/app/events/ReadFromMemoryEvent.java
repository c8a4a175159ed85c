/*
 * Event carrying a list of MemoryData blocks plus an integer error status; the list is stored as
 * given, not copied.
 */
package pl.bralefen.ppz.app.events;

import java.util.List;

import pl.bralefen.ppz.app.models.MemoryData;

public class ReadFromMemoryEvent {

    private List<MemoryData> list;
    /**
     * Starts at 0 because the constructor leaves it unset; only setErrorStat changes it.
     */
    private int errorStat;

    public ReadFromMemoryEvent(List<MemoryData> list) {
        setList(list);
    }

    public List<MemoryData> getList() {
        return list;
    }

    public void setList(List<MemoryData> list) {
        this.list = list;
    }

    public int getErrorStat() {
        return errorStat;
    }

    public void setErrorStat(int errorStat) {
        this.errorStat = errorStat;
    }

}
