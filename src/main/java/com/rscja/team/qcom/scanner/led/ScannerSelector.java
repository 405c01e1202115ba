/*
 * Chooses the ScanLed implementation for the current device by comparing the model string from
 * DeviceConfiguration_qcom against a fixed list; several models share one implementation. A model
 * that is not in the list gets null, so callers must check the result.
 */
package com.rscja.team.qcom.scanner.led;

import com.rscja.scanner.led.ScanLed;
import com.rscja.team.qcom.DeviceConfiguration_qcom;

public class ScannerSelector {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static ScannerSelector INSTANCE = new ScannerSelector();

    private ScannerSelector() {}

    public static ScannerSelector getInstance() {
        return INSTANCE;
    }

    public ScanLed getScanLed() {
        final String model = DeviceConfiguration_qcom.getModel();

        // Comparisons are exact and case-sensitive. A null model would throw NullPointerException
        // here.
        if (model.equals("C60_QCM2150_100")) {
            return ReaderTask.getInstance();
        } else if (model.equals("C60_SMD450_100")) {
            return ReaderTask.getInstance();
        } else if (model.equals("C66_SMD450_90")) {
            return Smd450C66Scanner.getInstance();
        } else if (model.equals("C61_SMD450_90")) {
            return Smd450C61Scanner.getInstance();
        } else if (model.equals("P80_8953_90")) {
            return Msm8953Scanner.getInstance();
        } else if (model.equals("C66P_SM6115_110")) {
            return Sm6115Scanner.getInstance();
        } else if (model.equals("C61P_SM6115_110")) {
            return Sm6115Scanner.getInstance();
        } else if (model.equals("C60_6765_110")) {
            return Mt6765Scanner.getInstance();
        } else if (model.equals("MC50_4350_120")) {
            return Smd4350Scanner.getInstance();
        } else if (model.equals("P80_8786_130")) {
            return Msm8786Scanner.getInstance();
        }

        // Reached by any model string that matches none of the entries above.
        return null;
    }
}
