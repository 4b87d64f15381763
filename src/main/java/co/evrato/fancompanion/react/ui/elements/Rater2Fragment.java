/*
 * Rater view identical to RaterFragment apart from launching the "Rater-2.0" component.
 */
package co.evrato.fancompanion.react.ui.elements;

public class Rater2Fragment extends RaterFragment
{
    private static final String tag = Rater2Fragment.class.getSimpleName();

    @Override
    protected String getMainComponentName() {
        return "Rater-2.0";
    }
}
