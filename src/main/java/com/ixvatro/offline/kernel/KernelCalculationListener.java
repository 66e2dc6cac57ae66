/*
 * Callbacks that deliver a result list with an int: when the calculation finishes, after each
 * iteration, and when a result is updated.
 */
package com.ixvatro.offline.kernel;

import java.util.ArrayList;

public interface KernelCalculationListener {
    void onCalculationFinished(int editState, ArrayList result);
    void onIterationResult(int indicator, ArrayList result);
    void onResultUpdated(int editState, ArrayList result);
}
