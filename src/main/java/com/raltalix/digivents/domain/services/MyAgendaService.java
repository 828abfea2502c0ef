package com.raltalix.digivents.domain.services;

import android.content.Context;

import com.raltalix.digivents.domain.models.MyAgendaView;

/** The logged-in user's agenda entries (api/myagenda), kept in the MyAgendaView table. */
public class MyAgendaService extends DomainService<MyAgendaView> {

    public MyAgendaService(Context context) {
        super(MyAgendaView.class, context);
    }

    @Override
    protected String getApiPath() {
        return "myagenda";
    }
}
