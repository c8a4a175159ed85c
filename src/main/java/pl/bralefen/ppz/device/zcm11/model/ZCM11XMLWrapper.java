/*
 * JAXB root element zcm11 that bundles a list of program entries with one random-mode block, so a
 * whole ZCM11 setup can be marshalled to one XML document or unmarshalled from one.
 */
package pl.bralefen.ppz.device.zcm11.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "zcm11")
public class ZCM11XMLWrapper {
    /**
     * Each list item is written as a repeated program element.
     */
    private ArrayList<ZCM11MemoryEntryXMLWrapper> program;
    private ZCM11RandomModeXMLWrapper randomMode;

    public ArrayList<ZCM11MemoryEntryXMLWrapper> getProgram() {
        return program;
    }

    @XmlElement
    public void setProgram(ArrayList<ZCM11MemoryEntryXMLWrapper> program) {
        this.program = program;
    }

    public ZCM11RandomModeXMLWrapper getRandomMode() {
        return randomMode;
    }

    public void setRandomMode(ZCM11RandomModeXMLWrapper randomMode) {
        this.randomMode = randomMode;
    }
}
