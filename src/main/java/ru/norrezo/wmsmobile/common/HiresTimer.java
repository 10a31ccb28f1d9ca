/*
 * Measures elapsed wall-clock time in milliseconds from System.currentTimeMillis. DifferentValues
 * returns the second value minus the first, e.g. 1500 minus 1000 gives 500.
 */
package ru.norrezo.wmsmobile.common;

final public class HiresTimer {


    public HiresTimer(){
    }

    public long getValue(){
        return System.currentTimeMillis();
    }

    public long DifferentValues(long ticks1){
        return DifferentValues(ticks1, getValue());
    }

    public long DifferentValues(long ticks1, long ticks2){
        return (ticks2-ticks1);
    }

}
