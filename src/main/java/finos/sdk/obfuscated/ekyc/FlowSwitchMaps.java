/*
 * Builds ordinal-to-case-number tables for MockScenario and EkycFlow, numbering the listed
 * constants 1 to 3 in the order written and leaving others at 0. A constant absent at run time
 * throws NoSuchFieldError, which its own try absorbs, so only that slot stays 0.
 */
package finos.sdk.obfuscated.ekyc;

import finos.sdk.core.define.EkycFlow;
import finos.sdk.core.define.MockScenario;

public abstract class FlowSwitchMaps {
    public static final int[] $SwitchMap$finos$sdk$core$define$MockScenario;
    public static final int[] $SwitchMap$finos$sdk$core$define$EkycFlow;

    static {
        // The three listed scenarios, failedExpiredId, failedLivenessSpoof and
        // failedNfcChipTampered, get 1, 2 and 3.
        int[] scenarioMapping = new int[MockScenario.values().length];
        try {
            scenarioMapping[MockScenario.failedExpiredId.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            scenarioMapping[MockScenario.failedLivenessSpoof.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            scenarioMapping[MockScenario.failedNfcChipTampered.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$finos$sdk$core$define$MockScenario = scenarioMapping;
        // ocr gets 1, nfc 2 and liveness 3, whatever their ordinals.
        int[] flowMapping = new int[EkycFlow.values().length];
        try {
            flowMapping[EkycFlow.ocr.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            flowMapping[EkycFlow.nfc.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            flowMapping[EkycFlow.liveness.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$finos$sdk$core$define$EkycFlow = flowMapping;
        // this table is filled but never stored
        int[] stateMapping = new int[ScanState.values().length];
        try {
            stateMapping[1] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            ScanState idle = ScanState.IDLE;
            stateMapping[3] = 2;
        } catch (NoSuchFieldError e) {}
    }
}
