/*
 * One bank and page pair naming a memory block to read; RequestMemoryReadEvent carries lists of
 * them. The constructor takes bank first, then page.
 */
package pl.bralefen.ppz.app.models;

public class ReadRequest {

    private byte bank;
    private byte page;

    public ReadRequest(byte bank, byte page) {
        setBank(bank);
        setPage(page);
    }

    public byte getBank() {
        return bank;
    }

    public void setBank(byte bank) {
        this.bank = bank;
    }

    public byte getPage() {
        return page;
    }

    public void setPage(byte page) {
        this.page = page;
    }
}
