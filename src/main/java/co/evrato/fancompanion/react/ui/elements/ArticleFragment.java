/*
 * Launches the "Article" component with the custom fields of the current element, which must be a
 * Data element or the cast throws.
 */
package co.evrato.fancompanion.react.ui.elements;

import co.evrato.fancompanion.react.ui.BaseReactFragment;

import com.google.gson.JsonObject;

import uk.co.evrato.lvis.model.elements.Data;

public class ArticleFragment extends BaseReactFragment
{
    @Override
    protected JsonObject getSpecificLaunchOptions() {
        return ((Data) getElement()).getCustomFields();
    }

    @Override
    protected String getMainComponentName() {
        return "Article";
    }
}
