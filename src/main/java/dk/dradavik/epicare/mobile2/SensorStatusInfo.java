/*
 * Holds a sensor's connection, charger, alarm, battery-voltage range, error code and
 * software-version status as public fields with no logic, which callers read and write directly.
 */
package dk.dradavik.epicare.mobile2;

/**
 * Stores information about a sensor.
 */

public final class SensorStatusInfo {

    public Boolean mIsConnected = false;

    public Boolean mChargerStateKnown = false;
    public Boolean mIsOnCharger = false;
    public Boolean mAlarmLevelKnown = false;
    public Boolean mIsAlarm = false;
    public Boolean mBattVoltKnown = false;
    public double mMinBattVolt = 0.0d;
    public double mMaxBattVolt = 0.0d;
    public int mErrorCodeNo = 0;
    public Boolean mSwVerKnown = false;
    public int mSwVersionNo = 0;

}
