/*
 * Holds only the profile name enum, whose single value is DGV_PROFILE_NETWORKING; instances carry
 * no state.
 */
package com.raltalix.digivents.domain.models;

public class EvtUserProfile {
    public enum ProfileNames { DGV_PROFILE_NETWORKING }

    public EvtUserProfile() {
    }
}
