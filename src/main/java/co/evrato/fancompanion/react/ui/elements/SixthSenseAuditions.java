/*
 * Prediction view with every PredictionFragment behaviour, launching "SixthSenseAuditions".
 */
package co.evrato.fancompanion.react.ui.elements;

public class SixthSenseAuditions extends PredictionFragment
{
    @Override
    protected String getMainComponentName() {
        return "SixthSenseAuditions";
    }
}
