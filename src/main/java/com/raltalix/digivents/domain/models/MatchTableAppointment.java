/*
 * Mutable record with public fields and no methods: a guest's full name and a table's name and
 * group.
 */
package com.raltalix.digivents.domain.models;

public class MatchTableAppointment {
    public long Id;
    public String GuestFullName;
    public String TableName;
    public String TableGroup;

    public MatchTableAppointment() {
    }
}
