/*
 * Drives the live tab from one LViS event: setEvent registers a callback on the event and
 * subscribes to it, and the callback's state and element notifications then pick a progress view,
 * a countdown, an info screen or a child fragment for the newest element. Element fragments go
 * into one container and SSTO web views into another, tracked by the pairs
 * currentElement/detailFragment and sstoElement/sstoFragment, which the remove methods clear
 * together. The countdown is a CountDownTimer sized from the server-time offset; it is stopped on
 * pause and restarted on resume while the event is still upcoming. UI changes are posted to the UI
 * thread and skipped once the fragment is no longer added.
 */
package co.evrato.fancompanion.ui.navigation.live;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.fancompanion.react.ui.BaseReactFragment;
import co.evrato.fancompanion.react.ui.elements.AuditionGameFragment;
import co.evrato.fancompanion.react.ui.elements.EmoteAlongFragment;
import co.evrato.fancompanion.react.ui.elements.LiveGameFragment;
import co.evrato.fancompanion.react.ui.elements.LiveGameResultsFragment;
import co.evrato.fancompanion.react.ui.elements.PollFragment;
import co.evrato.fancompanion.react.ui.elements.PredictionFragment;
import co.evrato.fancompanion.react.ui.elements.QuizFragment;
import co.evrato.fancompanion.react.ui.elements.QuizQuestionFragment;
import co.evrato.fancompanion.react.ui.elements.RankingPollFragment;
import co.evrato.fancompanion.react.ui.elements.Rater2Fragment;
import co.evrato.fancompanion.react.ui.elements.RaterFragment;
import co.evrato.fancompanion.react.ui.elements.SixthSenseAuditions;
import co.evrato.fancompanion.react.ui.elements.SixthSenseSemi;
import co.evrato.fancompanion.react.ui.elements.SwingometerFragment;
import co.evrato.fancompanion.react.ui.elements.SwiperFragment;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.ui.misc.AdvancedWebviewFragment;
import co.evrato.fancompanion.util.PointsHelper;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.DateTimeTools;
import co.evrato.mercury.tools.PopupTools;
import co.evrato.mercury.tools.UrlTools;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import uk.co.evrato.lvis.core.LViS;
import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Trivia;
import uk.co.evrato.lvis.model.elements.base.Element;
import uk.co.evrato.lvis.util.ResultCallback;

public class LiveFragment extends Fragment {

	private static final String TAG = LiveFragment.class.getSimpleName();

	private View progressView;
	private View countdownScreen;
	private View infoScreen;
	private TextView infoTitle;
	private TextView infoSubtitle;
	private TextView countdownText;
	private ImageView backgroundImage;
	private CountDownTimer countdownTimer;
	/**
	 * Whole-second value last written to the countdown text; onTick compares against it so the
	 * text changes only when the second changes.
	 */
	private int lastCountdownSeconds = 0;

	/**
	 * Selects the AppSettings key set in showInfoScreen: NO_ELEMENTS uses the "countdown_zero_*"
	 * keys, NO_EVENTS the "no_tx_*" keys.
	 */
	enum InfoScreenType {
		NO_ELEMENTS, NO_EVENTS
	}

	private Event event;
	/**
	 * Element currently shown in the SSTO container, compared by reference in showSSTOFragment and
	 * onElementRevoked; null when no SSTO view is shown.
	 */
	private Element sstoElement;
	/**
	 * Element behind detailFragment, compared by reference so the same element is not rebuilt
	 * unless forced.
	 */
	private Element currentElement;

	private AdvancedWebviewFragment sstoFragment;
	private BaseReactFragment detailFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_live, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		progressView = view.findViewById(R.id.progress);
		countdownScreen = view.findViewById(R.id.countdown_screen);
		infoScreen = view.findViewById(R.id.info_screen);
		infoTitle = view.findViewById(R.id.info_title);
		infoSubtitle = view.findViewById(R.id.info_subtitle);
		countdownText = view.findViewById(R.id.countdown);
		backgroundImage = view.findViewById(R.id.background);
		TextView title = view.findViewById(R.id.title);

		backgroundImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A target of "internal" opens the URL inside the app tinted with the primary
				// colour; any other value, null included, opens it externally.
				String url = AppSettings.getString("countdown_clickthrough");
				String target = AppSettings.getString("countdown_click_target");

				if ("internal".equals(target)) {
					UrlTools.openUrlInternally(getActivity(), url, R.color.colorPrimary);
				} else {
					UrlTools.openUrlExternally(getActivity(), url);
				}

				if(countdownScreen.getVisibility() == View.VISIBLE ||
						infoTitle.getText().toString().equals(AppSettings.getString("countdown_zero_title"))) {

				}
			}
		});

		title.setText(AppSettings.getString("countdown_title"));

		// The progress view stays until setEvent picks a screen; it also drops any child fragments
		// left in the containers.
		showProgressScreen();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Stopping here keeps ticks from updating the text while paused; onResume starts a fresh
		// timer only if the event is still UPCOMING.
		stopCountdownTimer();
	}

	@Override
	public void onResume() {
		super.onResume();

		if(event != null && event.getState() == Event.State.UPCOMING) {
			startCountdownTimer();
		}
	}

	//region Event management
	public void setEvent(final Event event) {
		MLog.d(TAG, "setEvent event=" + (event != null ? event.getName() : "null"));

		// The previous event's callback is dropped, so that it no longer drives this screen.
		if (this.event != null) {
			this.event.registerCallback(null);
		}
		this.event = event;

		// Only a non-null, prolonged event is listened to and subscribed; null or non-prolonged
		// events go straight to the NO_EVENTS screen.
		if (this.event != null && this.event.isProlonged()) {
			listenToEvent(this.event);

			subscribeToEvent(this.event);
		} else {
			showInfoScreen(InfoScreenType.NO_EVENTS);
		}
	}

	public Event getEvent() {
		return event;
	}

	private void subscribeToEvent(final Event event) {
		MLog.d(TAG, "subscribe event=" + event.getName());

		LViS.getInstance().subscribe(event, new ResultCallback() {
			@Override
			public void onSuccess(Object result) {
				MLog.d(TAG, "subscribe event=" + event.getName() + " onSuccess");
			}

			@Override
			public void onFailed(String error) {
				MLog.d(TAG, "subscribe event=" + event.getName() + " onFailed error=" + error);
				// A failed subscription only logs and shows a toast; the screen already shown is
				// left as it is.
				showError(error);
			}
		});
	}

	private void listenToEvent(final Event event) {
		MLog.d(TAG, "listen event=" + event.getName());

		// Each UI-touching path is posted to the UI thread and checked with isAdded, because the
		// fragment may be detached when a notification arrives.
		event.registerCallback(new Event.Callback() {
			@Override
			public void onUpdated() {
				if (isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// An update may change the start time, so the timer is rebuilt to
							// recompute the remaining seconds.
							if(event.getState() == Event.State.UPCOMING) {
								stopCountdownTimer();
								startCountdownTimer();
							}
						}
					});
				}
			}

			@Override
			public void onStateChanged(Event.State state) {
				MLog.d(TAG, "listen event=" + event.getName() + " onStateChanged state=" + state);

				// UPCOMING shows the countdown, which starts the timer; ACTIVE stops the timer and
				// shows the newest element; FINISHED shows NO_EVENTS and clears the event field,
				// so onResume will not restart a countdown.
				switch (state) {
					case UPCOMING:
						showCountdownScreen();
						break;
					case ACTIVE:
						stopCountdownTimer();
						showLatestElement(event);
						// Show live tab indicator if activity added
						if (isAdded()) {
							((HomeActivity)getActivity()).changeLiveTabIndicatorVisibility(true);
						}
						break;
					case FINISHED:
						showInfoScreen(InfoScreenType.NO_EVENTS);
						LiveFragment.this.event = null;
						// Hide live tab indicator if activity added
						if (isAdded()) {
							((HomeActivity)getActivity()).changeLiveTabIndicatorVisibility(false);
						}
						break;
				}
			}

			@Override
			public void onElementPublished(final Element element) {
				MLog.d(TAG, "listen event=" + event.getName() + " onElementPublished element=" + element.getId());

				if (isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The screen is chosen from the event history rather than from the
							// published element; a non-SSTO publication also closes any SSTO
							// overlay.
							showLatestElement(event);

							if (!LViSBridge.isSSTOElement(element)) {
								removeSSTOFragment();
							}
						}
					});
				}
			}

			@Override
			public void onElementUpdated(final Element element) {
				MLog.d(TAG, "listen event=" + event.getName() + " onElementUpdated element=" + element.getId());

				if (isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only while ACTIVE, the updated element itself is shown with force
							// set, so the fragment is rebuilt even when it is already current.
							if (event.getState() == Event.State.ACTIVE && !LViSBridge.isSSTOElement(element)) {
								showElementFragment(element, true);

								// As soon as another non-SSTO element received, remove SSTO fragment if any
								removeSSTOFragment();
							}
						}
					});
				}
			}

			@Override
			public void onElementRevoked(final Element element) {
				MLog.d(TAG, "listen event=" + event.getName() + " onElementRevoked element=" + element.getId());

				if (isAdded()) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							boolean needToUpdate = false;
							// Clearing currentElement stops showElementFragment from treating the
							// replacement as already shown; a revoked element that is neither
							// current nor SSTO changes nothing.
							if (element == currentElement) {
								currentElement = null;
								needToUpdate = true;
							} else if (element == sstoElement) {
								removeSSTOFragment();
								needToUpdate = true;
							}

							if(needToUpdate) {
								showLatestElement(event);
							}
						}
					});
				}
			}
		});
	}

	private void showLatestElement(Event event) {
		MLog.d(TAG, "showElementScreenOrNoElementsScreen event=" + event.getName());

		// The history is copied, and the newest entry by updatedAt wins. The last entry is the
		// starting pick and only a strictly greater value replaces it, e.g. values [9, 3, 5] start
		// at 5 and end at the first entry (9), while [5, 9, 9] keep the last 9.
		List<Element> elements = new ArrayList<Element>(event.getHistory());
		if (elements.size() > 0) {
			Element latestElement = elements.get(elements.size() - 1);
			for (Element element : elements) {
				if (element.getUpdatedAt() > latestElement.getUpdatedAt()) {
					latestElement = element;
				}
			}
			// Element is available
			showElement(latestElement);
		} else {
			// Element is not yet available
			showInfoScreen(InfoScreenType.NO_ELEMENTS);
		}
	}
	//endregion

	//region Countdown
	private void startCountdownTimer() {
		MLog.d(TAG, "startCountdownTimer");
		stopCountdownTimer();

		// offset is server time minus device time. With startAt 1000 s, the server 2000 ms ahead
		// and now 990000 ms, timeLeft = 1000000 - 2000 - 990000 = 8000 ms. A null event gives 0,
		// which finishes the timer at once.
		long offset = LViS.getInstance().getServerTime() - System.currentTimeMillis();
		long timeLeft = event != null ?
				(event.getStartAt() * 1000 - offset - System.currentTimeMillis()) : 0;
		// timeLeft / 1000 is long division, so the value is already truncated before Math.round,
		// e.g. 8700 ms becomes 8 s.
		timeLeft = Math.round(timeLeft/1000);

		countdownTimer = new CountDownTimer(timeLeft * 1000, 1000) {
			public void onTick(long millis) {
				// Send message only on second change
				int seconds = (int) (millis / 1000);
				if (seconds != lastCountdownSeconds) {
					lastCountdownSeconds = seconds;
					updateCountdownText(lastCountdownSeconds);
				}
			}

			// Reaching the start time without an ACTIVE state yet shows the NO_ELEMENTS screen; a
			// later ACTIVE notification replaces it.
			public void onFinish() {
				updateCountdownText(0);
				showInfoScreen(InfoScreenType.NO_ELEMENTS);
			}
		}.start();
	}

	private void stopCountdownTimer() {
		MLog.d(TAG, "stopCountdownTimer");

		// cancel leaves the reference in place; startCountdownTimer always calls this first and
		// then creates a new timer.
		if(countdownTimer != null) {
			countdownTimer.cancel();
		}
	}

	private void updateCountdownText(final long seconds) {
		if (isAdded()) {
			// The text is set through the view's message queue, formatted from whole seconds by
			// convertSecondsToHMmSs.
			countdownText.post(new Runnable() {
				@Override
				public void run() {
					countdownText.setText(DateTimeTools.convertSecondsToHMmSs(seconds));
				}
			});
		}
	}
	//endregion

	//region Screens management
	private void showProgressScreen() {
		MLog.d(TAG, "showProgressScreen");

		progressView.setVisibility(View.VISIBLE);
		infoScreen.setVisibility(View.GONE);
		countdownScreen.setVisibility(View.GONE);

		// Resource id 0 clears the background image.
		backgroundImage.setImageResource(0);

		removeElementFragment();
		removeSSTOFragment();
	}

	private void showInfoScreen(final InfoScreenType infoScreenType) {
		// Read before posting so the runnable uses the value from the time of the call.
		final boolean isTablet = RMApplication.isTablet;

		MLog.d(TAG, "showInfoScreen infoScreenType=" + infoScreenType);

		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressView.setVisibility(View.GONE);
					countdownScreen.setVisibility(View.GONE);
					infoScreen.setVisibility(View.VISIBLE);

					// Any running countdown and both child fragments are dropped, so the info
					// screen is never covered by an element.
					stopCountdownTimer();
					removeElementFragment();
					removeSSTOFragment();

					switch (infoScreenType) {
						case NO_ELEMENTS:
							infoTitle.setText(AppSettings.getString("countdown_zero_title"));
							infoSubtitle.setText(AppSettings.getString("countdown_zero_subtitle"));

							String countdownZeroImageKey = isTablet ? "countdown_zero_tablet_img" : "countdown_zero_mobile_img";
							String countdownZeroImageUrl = AppSettings.getString(countdownZeroImageKey);
							// TextUtils.isEmpty is true for null as well as "", and in either case
							// the background image is left as it was.
							if (!TextUtils.isEmpty(countdownZeroImageUrl)) {
								Picasso.with(getActivity()).load(UrlTools.fixUrl(countdownZeroImageUrl)).into(backgroundImage);
							}
							break;
						case NO_EVENTS:
							infoTitle.setText(AppSettings.getString("no_tx_title"));
							infoSubtitle.setText(AppSettings.getString("no_tx_subtitle"));

							String noTxImageKey = isTablet ? "no_tx_tablet_img" : "no_tx_mobile_img";
							String noTxImageUrl = AppSettings.getString(noTxImageKey);
							if (!TextUtils.isEmpty(noTxImageUrl)) {
								Picasso.with(getActivity()).load(UrlTools.fixUrl(noTxImageUrl)).into(backgroundImage);
							}
							break;
					}
				}
			});
		}
	}

	private void showCountdownScreen() {
		MLog.d(TAG, "showCountdownScreen");

		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressView.setVisibility(View.GONE);
					infoScreen.setVisibility(View.GONE);
					countdownScreen.setVisibility(View.VISIBLE);

					String backgroundKey = RMApplication.isTablet ? "countdown_tablet_image" : "countdown_mobile_image";
					String backgroundUrl = AppSettings.getString(backgroundKey);
					if (!TextUtils.isEmpty(backgroundUrl)) {
						Picasso.with(getActivity()).load(UrlTools.fixUrl(backgroundUrl)).into(backgroundImage);
					}

					// Both child fragments are removed before the timer starts, so the countdown
					// is not hidden under an element view.
					removeElementFragment();
					removeSSTOFragment();

					startCountdownTimer();
				}
			});
		}
	}

	private void showElement(final Element element) {
		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					progressView.setVisibility(View.GONE);
					countdownScreen.setVisibility(View.GONE);
					infoScreen.setVisibility(View.GONE);

					backgroundImage.setImageResource(0);

					// SSTO elements go to their own container and leave detailFragment as it is;
					// for other elements a false result from showElementFragment falls back to
					// NO_ELEMENTS, which also removes both fragments.
					if (LViSBridge.isSSTOElement(element)) {
						showSSTOFragment(element);
					} else if (!showElementFragment(element, false)){
						// Show no elements screen if error occurred while creating fragment
						showInfoScreen(InfoScreenType.NO_ELEMENTS);
					}
				}

			});
		}
	}

	private void showError(final String error) {
		MLog.d(TAG, "showError error=" + error);

		if (isAdded()) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PopupTools.showToast(getContext(), error);
				}
			});
		}
	}
	//endregion

	//region Elements
	private boolean showElementFragment(Element raw, boolean force) {
		// Do not show the same element again unless forcing
		if (raw == currentElement && !force) {
			return true;
		}

		// The checks run in order and the first match wins. An element that matches none keeps
		// the previous detailFragment and returns false, so that showElement's no-elements
		// screen removes it.
		BaseReactFragment previous = detailFragment;
		// Cleared before the checks so that a non-null value afterwards means one of them matched.
		detailFragment = null;
		if (LViSBridge.isSixthSenseAuditionsElement(raw)) {
			detailFragment = new SixthSenseAuditions();
		} else if (LViSBridge.isSwiperElement(raw)) {
			detailFragment = new SwiperFragment();
		} else if (LViSBridge.isLivePlayElement(raw)) {
			detailFragment = new LiveGameFragment();
		} else if (LViSBridge.isLivePlayResults(raw)) {
			detailFragment = new LiveGameResultsFragment();
		} else if (LViSBridge.isSixthSenseSemiElement(raw)) {
			detailFragment = new SixthSenseSemi();
		} else if (LViSBridge.isRaterElement(raw)) {
			detailFragment = new RaterFragment();
		} else if (LViSBridge.isRater2Element(raw)) {
			detailFragment = new Rater2Fragment();
		} else if (LViSBridge.isSwingometerElement(raw)) {
			detailFragment = new SwingometerFragment();
		} else if (LViSBridge.isRankingPollElement(raw)) {
			detailFragment = new RankingPollFragment();
		} else if (LViSBridge.isQuizElement(raw)) {
			detailFragment = new QuizFragment();
		} else if (LViSBridge.isAuditionGameElement(raw)) {
			detailFragment = new AuditionGameFragment();
		} else if (LViSBridge.isEmoteAlongElement(raw)) {
			detailFragment = new EmoteAlongFragment();
		} else if (raw instanceof Trivia) {
			detailFragment = new QuizQuestionFragment();
		} else if (LViSBridge.isPollElement(raw)) {
			detailFragment = new PollFragment();
		} else if (LViSBridge.isPredictionElement(raw)) {
			detailFragment = new PredictionFragment();
		}

		if (detailFragment != null) {
			MLog.d(TAG, "showElementFragment element=" + raw.getId());

			detailFragment.setRootViewColor(R.color.colorLiveBackground);
			// currentElement is set before setData so the fragment receives the element now shown,
			// together with the event, the tablet flag and whether the element carries points.
			currentElement = raw;
			detailFragment.setData(event, currentElement, true, RMApplication.isTablet, PointsHelper.isElementHasPoints(currentElement));
			// replace swaps out any fragment already in the container; commitAllowingStateLoss
			// lets the commit run even after the activity state is saved, at the cost of the
			// change possibly being lost on restore.
			getChildFragmentManager().beginTransaction()
					.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
					.replace(R.id.live_fragment_container, detailFragment)
					.commitAllowingStateLoss();
			return true;
		}

		detailFragment = previous;
		return false;
	}

	/**
	 * Clearing both fields together means the next showElementFragment call never skips an element
	 * as already shown.
	 */
	private void removeElementFragment() {
		if (detailFragment != null) {
			getChildFragmentManager().beginTransaction()
					.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
					.remove(detailFragment)
					.commitAllowingStateLoss();
			detailFragment = null;
			currentElement = null;
		}
	}

	/**
	 * May return null when no element fragment is shown.
	 */
	public BaseReactFragment getDetailFragment() {
		return detailFragment;
	}
	//endregion

	//region SSTO
	private void showSSTOFragment(Element element) {
		// Do not allow receiving the same SSTO element
		if (element == sstoElement) {
			return;
		}

		String url = LViSBridge.Parser.getSSTOUrl(element);
		MLog.d(TAG, "showSSTOFragment url=" + url);

		// Recorded before the transaction so a second publication of the same element returns
		// early.
		sstoElement = element;

		sstoFragment = AdvancedWebviewFragment.newInstance(url, true, false);
		getChildFragmentManager().beginTransaction()
				.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
				.replace(R.id.ssto_fragment_container, sstoFragment, AdvancedWebviewFragment.class.getSimpleName())
				.commitAllowingStateLoss();
		// Closing the web view runs removeSSTOFragment, which detaches this observer and clears
		// both SSTO fields.
		sstoFragment.setCloseObserver(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				removeSSTOFragment();
			}
		});
	}

	/**
	 * Called on every screen change and on each non-SSTO element; it does nothing when no SSTO
	 * fragment is shown.
	 */
	public void removeSSTOFragment() {
		if (sstoFragment != null) {
			getChildFragmentManager().beginTransaction()
					.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
					.remove(sstoFragment)
					.commitAllowingStateLoss();
			// The observer is detached so the removed fragment cannot call back into this screen.
			sstoFragment.setCloseObserver(null);
			sstoFragment = null;
			sstoElement = null;
		}
	}
	//endregion
}
