/*
 * Conference payload that DataResult picks when the "@class" property is "Conference".
 */
package com.eltevel.data.remote.vos;

/**
 * 会议Data
 *
 */
public class ConferenceDataResult extends DataResult {
    /**
     * Sets all five fields at once. The empty constructor below lets Jackson create the object
     * first and fill the fields afterwards.
     */
    public ConferenceDataResult(int id, String name, Long startTime, String roomNumber, String personids) {
        this.id = id;
        this.name = name;
        this.startTime = startTime;
        this.roomNumber = roomNumber;
        this.personids = personids;
    }

    public ConferenceDataResult() {
    }

    public int id;
    public String name;
    public Long startTime;
    public String roomNumber;

    /**
     * 参会人员
     */
    public String personids;

}
