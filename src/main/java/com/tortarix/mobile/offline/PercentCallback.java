/*
 * Receives a progress value as an int percentage.
 */
package com.tortarix.mobile.offline;

public interface PercentCallback {
    public void onPercent(int percent);
}
