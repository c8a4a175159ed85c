package pl.bralefen.ppz.device.zcm22.model;

import java.util.ArrayList;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class which holds list of programs entries.
 * Used to easier xml files manipulation.
 */
@XmlRootElement(name = "zcm22")
public class ZCM22XMLWrapper {

    /**
     * Each entry is one repeated program element under the root named zcm22. The field has no
     * default list and stays null until set.
     */
    private ArrayList<ZCM22MemoryEntryXMLWrapper> program;

    public ArrayList<ZCM22MemoryEntryXMLWrapper> getProgram() {
        return program;
    }

    @XmlElement
    public void setProgram(ArrayList<ZCM22MemoryEntryXMLWrapper> program) {
        this.program = program;
    }
}
