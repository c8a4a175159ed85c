/*
 * Serves as the root element zcm12 of an XML document. It holds two lists of memory entries, one
 * per channel, and one random-mode block, all read and written by JAXB through getter and setter
 * pairs.
 */
package pl.bralefen.ppz.device.zcm12.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import pl.bralefen.ppz.device.zcm11.model.ZCM11RandomModeXMLWrapper;

@XmlRootElement(name = "zcm12")
public class ZCM12XMLWrapper {
    /**
     * Both lists start empty, so reading a document with no entries gives an empty list, not null.
     */
    private ArrayList<ZCM12MemoryEntryXMLWrapper> program_channel_1 = new ArrayList<>();
    private ArrayList<ZCM12MemoryEntryXMLWrapper> program_channel_2 = new ArrayList<>();
    /**
     * This uses the random-mode wrapper from the zcm11 package and stays null until it is set.
     */
    private ZCM11RandomModeXMLWrapper randomMode;

    public ArrayList<ZCM12MemoryEntryXMLWrapper> getProgram() {
        return program_channel_1;
    }

    /**
     * The property is named program, so channel one's entries appear as repeated program elements,
     * not program_channel_1.
     */
    @XmlElement
    public void setProgram(ArrayList<ZCM12MemoryEntryXMLWrapper> program) {
        this.program_channel_1 = program;
    }

    public ArrayList<ZCM12MemoryEntryXMLWrapper> getProgram_channel_2() {
        return program_channel_2;
    }

    public void setProgram_channel_2(ArrayList<ZCM12MemoryEntryXMLWrapper> program_channel_2) {
        this.program_channel_2 = program_channel_2;
    }

    public ZCM11RandomModeXMLWrapper getRandomMode() {
        return randomMode;
    }

    public void setRandomMode(ZCM11RandomModeXMLWrapper randomMode) {
        this.randomMode = randomMode;
    }
}
