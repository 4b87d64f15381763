// Stand-in for the maker's LViS SDK (not available): the answer to LViS.subscribe.
package uk.co.evrato.lvis.util;

public interface ResultCallback {

	void onSuccess(Object result);

	void onFailed(String error);
}
