/*
 * Poll view identical to PollFragment except that it launches the "Quiz" component.
 */
package co.evrato.fancompanion.react.ui.elements;

public class QuizFragment extends PollFragment
{
    @Override
    protected String getMainComponentName() {
        return "Quiz";
    }
}
