/*
 * Empty marker interface; MemoryEntry implements it, giving entries one shared type.
 */
package pl.bralefen.ppz.app.models;

public interface AbstractMemoryEntry {

}
