/*
 * Collects a series of readings, one minute apart, that arrive as dictionary tuples, along with
 * the time range, the announced value count and the largest value. processSyncData passes each
 * received dictionary through processTupple, which sends keys 0 to 2 to start, end and count and
 * stores every other key at index key-3, then reports how complete the transfer is. The getters
 * rebuild ordered arrays from the index map, so they need every index below countValues to be
 * present.
 */
package com.getpebble.android.kit.util;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Container class to store tupple data received on the phone side
 */
public class SyncData {
    public final static String TAG = "RECDATA";

    private int countValues = 0;
    private double maxValue = 0;
    private long startTime;
    private long endTime;

    private int receivedTuples = 0;

    private HashMap<Integer,Long> values = new HashMap<>();

    public SyncData(){

    }

    /**
     * Builds a finished series from a byte array: each byte becomes the value at its index. Bytes
     * are signed, so maxValue stays 0 if no byte is positive.
     */
    public SyncData(long startTime, long endTime, byte[] values){
        this.startTime=startTime;
        this.endTime=endTime;
        this.countValues = 0;
        for(int i=0; i<values.length; i++) {
            this.values.put(i, new Long(values[i]));
            if (this.maxValue < values[i])
                this.maxValue = values[i];

            this.countValues++;
        }
    }

    /**
     * Returns received tuples over countValues+3 as a whole percentage; with countValues 60 and 21
     * tuples received, 21/63 gives 33. Until key 2 arrives countValues is 0, so the divisor is 3.
     */
    public int processSyncData(PebbleDictionary dict){
        boolean isDuplicate = false;
        Iterator<PebbleTuple> i = dict.iterator();
        while(i.hasNext()){
            PebbleTuple tupple = i.next();
            isDuplicate |= processTupple(tupple, dict);
            // A repeated index ends the loop and leaves the dictionary out of receivedTuples, so a
            // resent batch is not counted twice; tuples before the repeat were already stored.
            if(isDuplicate)
                break;
        }
        if(!isDuplicate)
            this.receivedTuples+=dict.size();

        // start date, end date and count tuples come along with the values
        int expectedValues = (this.countValues+3);
        float percenteage = (float)this.receivedTuples/(float)expectedValues;

        return (int)(100.0f*percenteage);
    }

    private boolean processTupple(PebbleTuple tupple, PebbleDictionary dict){
        boolean isDuplicate = false;

        switch(tupple.key){
            case 0: // start date
                this.startTime = dict.getUnsignedIntegerAsLong(tupple.key);
                break;
            case 1: // end date
                this.endTime = dict.getUnsignedIntegerAsLong(tupple.key);
                break;
            case 2: // value count
                this.countValues = dict.getUnsignedIntegerAsLong(tupple.key).intValue();
                break;
            default:
                // Value keys start at 3, so key 3 is index 0.
                Integer idx = new Integer(tupple.key-3);
                Long val = dict.getUnsignedIntegerAsLong(tupple.key);
                // The repeated value still overwrites the stored one.
                if(values.containsKey(idx))
                    isDuplicate = true;
                values.put(idx, val);
                break;
        }

        return isDuplicate;
    }

    public Date getStartDate(){
        // startTime is in seconds; multiplying by 1000 gives milliseconds before the zone shift.
        return new Date(toUTC(this.startTime*1000));
    }

    public Date getEndDate(){
        return new Date(toUTC(this.endTime*1000));
    }

    /**
     * Subtracts the default time zone's offset at that instant; 3,600,000 ms with a one-hour
     * offset gives 0.
     */
    public static long toUTC(long timestamp) {
        Calendar cal = Calendar.getInstance();
        int offset = cal.getTimeZone().getOffset(timestamp);
        return timestamp-offset;
    }

    /**
     * Dates are derived from the start date alone, one per value and one minute apart; endTime is
     * not used.
     */
    public Date[] getDateSeriesOrdered(){
        Date dates[] = new Date[this.countValues];

        Calendar cal = Calendar.getInstance();
        cal.setTime(this.getStartDate());

        for(int i=0; i<this.countValues; i++){
            dates[i] = cal.getTime();
            cal.add(Calendar.MINUTE, 1);
        }

        return dates;
    }

    /**
     * A missing index makes values.get return null and doubleValue throw NullPointerException.
     * This call also raises maxValue to the largest received value.
     */
    public double[] getValuesOrdered(){
        double[] ret = new double[this.countValues];
        for(int i=0; i<this.countValues;i++){
            ret[i] = values.get(new Integer(i)).doubleValue();
            maxValue = maxValue < ret[i] ? ret[i] : maxValue;
        }

        return ret;
    }

    public double getMaxValue(){
        return maxValue;
    }

    public Long getStartDateAsLong() { return this.startTime; }
    public Long getEndDateAsLong() { return this.endTime; }

    /**
     * Counts stored entries, which can differ from the announced countValues field.
     */
    public int countValues(){
        return this.values.size();
    }

    public byte[] getValuesAsByteArray(){
        byte[] ret = new byte[this.countValues];
        for(int i=0; i<this.countValues;i++){
            // Narrowing keeps only the low 8 bits, so 200 becomes -56.
            ret[i] = values.get(new Integer(i)).byteValue();
        }

        return ret;
    }
}
