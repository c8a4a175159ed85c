package pl.bralefen.ppz.app.events;

/**
 * A raw program buffer uploaded to bank 0, three programs to a 16-byte page.
 */
public class ProgramMemoryEvent {

    private byte[] buffer;
    private int programCount;

    public ProgramMemoryEvent(byte[] buffer, int programCount) {
        this.buffer = buffer;
        this.programCount = programCount;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public int getProgramCount() {
        return programCount;
    }
}
