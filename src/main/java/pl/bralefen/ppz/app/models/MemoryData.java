/*
 * Byte buffer tagged with the bank and page it belongs to; ReadFromMemoryEvent carries lists of
 * these. The array is stored and returned by reference, so changes through either side are shared.
 * The constructor takes bank before page.
 */
package pl.bralefen.ppz.app.models;

public class MemoryData {

    private byte[] buffer;
    private byte page;
    private byte bank;

    public MemoryData(byte[] buffer, byte bank, byte page) {
        this.buffer = buffer;
        this.bank = bank;
        this.page = page;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    public void setBuffer(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte getPage() {
        return page;
    }

    public void setPage(byte page) {
        this.page = page;
    }

    public byte getBank() {
        return bank;
    }

    public void setBank(byte bank) {
        this.bank = bank;
    }


}
