package com.cyvivik.core.moderation;

import java.util.UUID;

/**
 * @deprecated Use {@link StaffNote} directly.
 */
@Deprecated
public class Note extends StaffNote {
    public Note(UUID playerId, UUID staffId, String note) {
        super(playerId, staffId, note);
    }
}
