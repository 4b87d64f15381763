// Stand-in for React Native's root view (React Native's renderer is native device code and the
// app's JS bundle is not in this repository). It "renders" a component as plain text, its name and
// its launch options, keeps the events sent to the component in order, and once it is attached to
// a window reports the component rendered to its instance manager, once per start.
package com.facebook.react;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Pair;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ReactRootView extends FrameLayout {
    private static int lastRootTag = 0;

    private final int rootTag;
    private final TextView content;
    private final List<Pair<String, Object>> events = new ArrayList<>();
    private ReactInstanceManager instanceManager;
    private String moduleName;
    private Bundle launchOptions;
    private boolean rendered;

    public ReactRootView(Context context) {
        super(context);
        synchronized (ReactRootView.class) {
            rootTag = ++lastRootTag;
        }
        content = new TextView(context);
        // Readable on any root view colour.
        content.setBackgroundColor(Color.WHITE);
        content.setTextColor(Color.BLACK);
        content.setVisibility(GONE);
        addView(content);
    }

    public int getRootViewTag() {
        return rootTag;
    }

    public String getJSModuleName() {
        return moduleName;
    }

    public Bundle getAppProperties() {
        return launchOptions;
    }

    /** The events the component received, in order: name and data. */
    public synchronized List<Pair<String, Object>> getEvents() {
        return new ArrayList<>(events);
    }

    public void startReactApplication(ReactInstanceManager instanceManager, String moduleName, Bundle launchOptions) {
        unmountReactApplication();
        this.instanceManager = instanceManager;
        this.moduleName = moduleName;
        this.launchOptions = launchOptions;
        rendered = false;
        StringBuilder text = new StringBuilder(moduleName);
        if (launchOptions != null) {
            for (String key : launchOptions.keySet()) {
                text.append('\n').append(key).append(": ").append(launchOptions.get(key));
            }
        }
        content.setText(text);
        content.setVisibility(VISIBLE);
        instanceManager.attach(this);
        if (isAttachedToWindow()) {
            reportRendered();
        }
    }

    public void unmountReactApplication() {
        if (instanceManager != null) {
            instanceManager.detach(this);
            instanceManager = null;
            content.setVisibility(GONE);
        }
    }

    synchronized void receive(String eventName, Object data) {
        events.add(new Pair<>(eventName, data));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        reportRendered();
    }

    private void reportRendered() {
        if (instanceManager != null && !rendered) {
            rendered = true;
            instanceManager.componentRendered(rootTag);
        }
    }
}
