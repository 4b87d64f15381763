/*
 * Poll view that keeps all PollFragment behaviour and launches the "Rater" component.
 */
package co.evrato.fancompanion.react.ui.elements;

public class RaterFragment extends PollFragment
{
    private static final String tag = RaterFragment.class.getSimpleName();

    @Override
    protected String getMainComponentName() {
        return "Rater";
    }
}
