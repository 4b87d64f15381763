package co.evrato.fancompanion.react.ui;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.evrato.fancompanion.react.core.ReactFragment;

import com.google.gson.JsonObject;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.base.Element;

/**
 * A React screen showing one element of an event. Its payload is the element's own launch options,
 * then what setData received, the app settings and the app-specific options.
 */
public abstract class BaseReactFragment extends ReactFragment
{
    private Event event;
    private Element element;
    private boolean isLive;
    private boolean isTablet;
    private boolean hasPoints;

    private int rootViewColor;

    /**
     * The element's own launch options; null adds none.
     */
    protected abstract JsonObject getSpecificLaunchOptions();

    public void setData(Event event, Element element, boolean isLive, boolean isTablet, boolean hasPoints)
    {
        this.event = event;
        this.element = element;
        this.isLive = isLive;
        this.isTablet = isTablet;
        this.hasPoints = hasPoints;
    }

    public Event getEvent() {
        return event;
    }

    public Element getElement() {
        return element;
    }

    public boolean isLive() {
        return isLive;
    }

    /**
     * The root view's background, a colour resource.
     */
    public void setRootViewColor(int colorRes) {
        this.rootViewColor = colorRes;
    }

    @Override
    protected Bundle getLaunchOptions()
    {
        // A copy, since some elements give their own custom fields.
        JsonObject specific = getSpecificLaunchOptions();
        JsonObject payload = specific != null ? specific.deepCopy() : new JsonObject();

        payload.addProperty("is_live", isLive);
        payload.addProperty("is_tablet", isTablet);
        payload.addProperty("has_points", hasPoints);
        if (event != null) {
            payload.addProperty("event_id", event.getId());
        }
        payload.addProperty("element_id", element.getId());

        return toLaunchOptions(payload);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (rootViewColor != 0) {
            view.setBackgroundColor(ContextCompat.getColor(getActivity(), rootViewColor));
        }
        return view;
    }

    /**
     * Emits eventType with data (may be null) from tag to this fragment's component.
     */
    protected void send(String tag, String eventType, String data) {
        getReactBridge().send(getRootView().getRootViewTag(), tag, eventType, data);
    }
}
