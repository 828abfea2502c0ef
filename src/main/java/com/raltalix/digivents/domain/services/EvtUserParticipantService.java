package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.domain.models.EvtUserParticipant;

/**
 * The event's participants (api/EvtUserParticipant), kept in the local database.
 */
public class EvtUserParticipantService extends DomainService<EvtUserParticipant> {
    public EvtUserParticipantService(Context context) {
        super(EvtUserParticipant.class, context);
    }
}
