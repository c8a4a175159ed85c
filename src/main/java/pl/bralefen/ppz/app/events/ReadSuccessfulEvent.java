/*
 * Fieldless marker class; receivers react only to its type.
 */
package pl.bralefen.ppz.app.events;

public class ReadSuccessfulEvent {
}
