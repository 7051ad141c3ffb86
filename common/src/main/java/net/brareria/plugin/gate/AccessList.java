package net.brareria.plugin.gate;

import java.util.Set;
import java.util.UUID;

/**
 * Who may join while link to play is on: linked players and guests.
 *
 * @param message the refusal the website chose, or null
 */
public record AccessList(boolean enabled, Set<UUID> players, Set<UUID> guests, WhenUnreachable whenUnreachable,
                         String message) {

    /** Who may join while the website cannot be asked. */
    public enum WhenUnreachable { EVERYONE, LINKED }

    /** The empty list, which is off. */
    public static final AccessList OFF = new AccessList(false, Set.of(), Set.of(), WhenUnreachable.EVERYONE, null);
}
