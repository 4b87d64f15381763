// Stand-in for the maker's LViS SDK (not available): what LViS.open reports about the connection.
package uk.co.evrato.lvis;

import uk.co.evrato.lvis.model.Event;

public interface LViSObserver {

	/** The project is loaded; reinit is true after a dropped connection came back. */
	void onInit(boolean reinit);

	/** The connection is down; the next attempt runs after backoffMillis. */
	void onScheduleReinit(long backoffMillis);

	void onEventPublished(Event event);

	void onSettingsChanged();
}
