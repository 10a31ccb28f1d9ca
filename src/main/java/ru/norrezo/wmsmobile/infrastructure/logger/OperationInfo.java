/*
 * Holds what startPerformanceCounter records for one named operation: its starting timer value and
 * its data.
 */
package ru.norrezo.wmsmobile.infrastructure.logger;

class OperationInfo {
    public final long InitialTimerValue;
    public final String OperationData;

    public OperationInfo(long initalTimerValue, String operationData) {
        InitialTimerValue = initalTimerValue;
        OperationData = operationData;
    }
}
