/*
 * Adapts a list of GridCell entries into RecyclerView rows, where a null entry is a trailing
 * progress row and a non-null ad scroller cell on a phone becomes a full-height web view row. A
 * scroll listener registered in the constructor asks for more data when the end is near and asks
 * for a refresh when the user scrolls back up to the first row. onBindViewHolder first resets a
 * recycled cell holder and then runs one branch per element kind, which loads the image, sets
 * texts and installs the click handler. Clicks pass cells to OnItemClickListener or to
 * HomeActivity. Instagram and tweet cells load content asynchronously and check the item view tag
 * so that late results do not land on a holder that was rebound. The cacheObserver placed on
 * ContentTracker refreshes the grid when a changed element is on or near screen.
 */
package co.evrato.fancompanion.ui.navigation.latest;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.evrato.fancompanion.GATracker;
import co.evrato.fancompanion.R;
import co.evrato.fancompanion.RMApplication;
import co.evrato.fancompanion.lvis.AppSettings;
import co.evrato.fancompanion.lvis.ContentTracker;
import co.evrato.fancompanion.lvis.LViSBridge;
import co.evrato.fancompanion.model.GridCell;
import co.evrato.fancompanion.model.Promo;
import co.evrato.fancompanion.ui.HomeActivity;
import co.evrato.fancompanion.util.ReactionsHelper;
import co.evrato.fancompanion.util.ShaderUtils;
import co.evrato.mercury.MLog;
import co.evrato.mercury.tools.DateTimeTools;
import co.evrato.mercury.tools.DeviceTools;
import co.evrato.mercury.tools.DigitTools;
import co.evrato.mercury.tools.HtmlTools;
import co.evrato.mercury.tools.InstagramTools;
import co.evrato.mercury.tools.TweetTools;
import co.evrato.mercury.tools.UrlTools;
import co.evrato.mercury.transforms.RoundedSquareTransform;
import co.evrato.mercury.videoplayer.grid.GridVideoPlayerView;
import co.evrato.mercury.views.DynamicHeightRelativeLayout;
import co.evrato.mercury.views.LinkedTextView;
import co.evrato.mercury.views.SimpleAspectRatioImageView;

import com.google.gson.JsonObject;
import com.squareup.picasso.Picasso;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.models.Tweet;
import com.twitter.sdk.android.tweetui.TweetUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

import uk.co.evrato.lvis.model.Event;
import uk.co.evrato.lvis.model.elements.Data;
import uk.co.evrato.lvis.model.elements.base.Element;

/**
 * The constructor takes the activity, the RecyclerView it serves and three listeners; it registers
 * itself with both the RecyclerView scroll events and ContentTracker, so one adapter per
 * RecyclerView is expected.
 */
public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {

    /**
     * Tag for Log and MLog output, taken from the class's simple name.
     */
    private final static String logTag = GridAdapter.class.getSimpleName();
    /**
     * Static, so a single queue is shared by every adapter and holder:
     * removeCallbacksAndMessages(null) in one tweet bind cancels a delayed video setup posted by
     * any other tweet cell. The no-argument Handler binds to the looper of the thread that first
     * loads this class.
     */
    private static Handler videoHandler = new Handler();
    /**
     * Shared in the same way as videoHandler, for delayed tweet image loads; only the most
     * recently posted image runnable survives a new bind.
     */
    private static Handler imageHandler = new Handler();
    /**
     * Read from AppSettings once in the constructor under the default_contestant_grid_label and
     * default_contestant_icon keys.
     */
    private String defaultContestantLabel;
    private String defaultContestantIconUrl;

    /**
     * The three view type codes: getItemViewType returns one of them and onCreateViewHolder
     * inflates a layout per code, so the values must stay distinct.
     */
    private final int cellViewType = 0;
    private final int progressViewType = 1;
    private final int webViewViewType = 2;

    /**
     * Taken from the RecyclerView in the constructor and queried on every scroll and in
     * cacheObserver for item counts and visible positions.
     */
    private GridLayoutManager layoutManager;
    /**
     * Backing list for every position; a null entry is the progress placeholder added by
     * addProgressCell and rendered by ProgressViewHolder.
     */
    private List<GridCell> gridCells = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Used for colors, strings, Picasso, runOnUiThread and, when it is a HomeActivity, as the
     * target of promo, GTL and SSTO clicks.
     */
    private Activity activity;
    private OnLoadMoreListener loadMoreListener;
    private OnAutoUpdateListener autoUpdateListener;
    private OnItemClickListener itemClickListener;
    /**
     * True from the moment onLoadMore is requested until setLoaded is called, so each scroll event
     * near the end does not fire another request.
     */
    private boolean loadingMore;
    /**
     * Refreshed from the layout manager at the start of each checkLoadMore call; they hold no
     * meaning between calls.
     */
    private int lastVisiblePosition, itemCount;

    /**
     * Start and end colors of the gradient painted on the type label: the data pair is used for
     * most cells, the element pair for quiz, poll, swiper, swingometer, prediction and ranking
     * poll cells.
     */
    private int gradientDataStartColor;
    private int gradientDataEndColor;
    private int gradientElementStartColor;
    private int gradientElementEndColor;

    private int darkGreenColor;
    private int pinkColor;
    private int purpleColor;
    private int lightGreenColor;
    /**
     * autoSelectCell returns early while this is true; it starts false and resetAutoSelect sets it
     * back to false.
     */
    private boolean autoSelectDone;
    /**
     * Starts true so the first bind on a tablet can open a detail cell; autoSelectCell sets it
     * false after opening one and showNextDetailElementForTablet sets it true again.
     */
    private boolean tabletAutoSelectEnabled = true;

    /**
     * Font names are read from string resources by initFontNames, once per adapter.
     */
    private String elementTypeFont;
    private String elementDateFont;
    private String elementTitleFont;
    private String tweetFullNameFont;
    private String tweetScreenNameFont;
    private String tweetTextFont;
    private String instagramTagFont;
    private String instagramAuthorFont;
    private String contentWarningFont;

    /**
     * The RecyclerView must already have a GridLayoutManager set, because it is cast and stored
     * here and every scroll check uses it. itemClickListener and autoUpdateListener are called
     * without null checks, so both must be non-null; loadMoreListener may be null.
     */
    public GridAdapter(Activity activity, RecyclerView recyclerView, OnLoadMoreListener loadMoreListener, OnAutoUpdateListener autoUpdateListener, OnItemClickListener itemClickListener) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.itemClickListener = itemClickListener;
        this.loadMoreListener = loadMoreListener;
        this.autoUpdateListener = autoUpdateListener;

        layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();

        // Both checks run on every scroll callback, including the ones with dy 0 that RecyclerView
        // sends after a layout, so a short list can ask for more data without any user scroll.
        this.recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                checkLoadMore();
                autoUpdateIfAtTop(dy);
            }
        });

        // Colors are resolved once here, so a change of theme or resources needs a new adapter.
        darkGreenColor = ContextCompat.getColor(this.activity, R.color.colorDarkGreen);
        pinkColor = ContextCompat.getColor(this.activity, R.color.colorPink);
        purpleColor = ContextCompat.getColor(this.activity, R.color.colorPurple);
        lightGreenColor = ContextCompat.getColor(this.activity, R.color.colorLightGreen);

        defaultContestantLabel = AppSettings.getString("default_contestant_grid_label");
        defaultContestantIconUrl = AppSettings.getString("default_contestant_icon");

        // ContentTracker keeps a single static observer; assigning it here replaces any observer
        // set by an earlier adapter. The field initializer of cacheObserver runs before this
        // constructor body, so the value stored is never null.
        ContentTracker.cacheObserver = cacheObserver;

        initGradientColors();
        initFontNames();
    }

    /**
     * Resolves the two gradient color pairs that onBindViewHolder applies to the type label with
     * ShaderUtils.
     */
    private void initGradientColors() {
        gradientDataStartColor = ContextCompat.getColor(activity, R.color.colorGridCellTypeDataGradientStart);
        gradientDataEndColor = ContextCompat.getColor(activity, R.color.colorGridCellTypeDataGradientEnd);
        gradientElementStartColor = ContextCompat.getColor(activity, R.color.colorGridCellTypeElementGradientStart);
        gradientElementEndColor = ContextCompat.getColor(activity, R.color.colorGridCellTypeElementGradientEnd);
    }

    /**
     * Loads all nine grid font names from string resources in one pass.
     */
    private void initFontNames() {
        elementTypeFont = activity.getString(R.string.fontGridElementType);
        elementDateFont = activity.getString(R.string.fontGridElementDate);
        elementTitleFont = activity.getString(R.string.fontGridElementTitle);
        tweetFullNameFont = activity.getString(R.string.fontGridTweetFullName);
        tweetScreenNameFont = activity.getString(R.string.fontGridTweetScreenName);
        tweetTextFont = activity.getString(R.string.fontGridTweetText);
        instagramTagFont = activity.getString(R.string.fontGridInstagramTag);
        instagramAuthorFont = activity.getString(R.string.fontGridInstagramAuthor);
        contentWarningFont = activity.getString(R.string.fontGridContentWarning);
    }

    /**
     * Asks for more data once the end is within five rows of the last visible row. Example: 20
     * items and last visible position 15 gives 20 <= 20, so onLoadMore fires; with position 14, 20
     * <= 19 fails. With an empty list the last visible position is -1, so 0 <= 4 fires at once.
     */
    private void checkLoadMore() {
        itemCount = layoutManager.getItemCount();
        lastVisiblePosition = layoutManager.findLastVisibleItemPosition();

        if (!loadingMore && itemCount <= lastVisiblePosition + 5) {
            if (loadMoreListener != null) {
                loadMoreListener.onLoadMore();
            }
            // Set even when no listener is attached, so without a listener the check stays off
            // until setLoaded.
            loadingMore = true;
        }
    }

    /**
     * Calls onAutoUpdate when the first row is at the top, the user is scrolling up and that row
     * has scrolled off by less than a quarter of its height. Example: a 400px first row with getY
     * of -80 gives 80 < 100, so it fires.
     */
    private void autoUpdateIfAtTop(int dy) {
        // With no attached children getChildAt(0) would return null, so the position and offset
        // checks run only when at least one child exists.
        if (layoutManager.getChildCount() > 0) {
            if (layoutManager.findFirstVisibleItemPosition() == 0 && dy < 0 &&
                    Math.abs(layoutManager.getChildAt(0).getY()) < layoutManager.getChildAt(0).getHeight() / 4f) {

                // There is no flag here as with loadingMore, so each qualifying scroll event
                // produces another onAutoUpdate call.
                autoUpdateListener.onAutoUpdate();
            }
        }
    }

    /**
     * Call after the requested page has been added. It reopens the load-more check and runs it at
     * once, so if the new rows still leave the end within five rows, another page is requested
     * without waiting for a scroll.
     */
    public void setLoaded() {
        loadingMore = false;
        checkLoadMore();
    }

    /**
     * Replaces the whole list and redraws all rows. Because clear runs before addAll, results must
     * be a different list from the one returned by getGridCells, or the grid ends up empty.
     */
    public void setGridCells(List<GridCell> results) {
        gridCells.clear();
        gridCells.addAll(results);
        notifyDataSetChanged();
    }

    /**
     * Update grid with this element
     *
     * @param event   LViS event
     * @param element LViS element
     */
    public void updateElement(Event event, Element element) {
        // The probe cell is built with type Rectangle only for the search; whether it matches a
        // stored Hero cell depends on GridCell.equals. indexOf finds the first match only, and an
        // element that is not in the list is ignored.
        int position = gridCells.indexOf(new GridCell(GridCell.Type.Rectangle, event, element));
        if (position >= 0) {
            GridCell oldGridCell = gridCells.get(position);
            // The replacement keeps the stored cell's type, so a Hero cell stays Hero and keeps
            // its square aspect ratio when its element is updated.
            gridCells.set(position, new GridCell(oldGridCell.getType(), event, element));
            notifyItemChanged(position);
        }
    }

    /**
     * Replaces the first entry equal to gridCell and redraws only that row; a cell that is not in
     * the list changes nothing.
     */
    public void updateGridCell(GridCell gridCell) {
        int position = gridCells.indexOf(gridCell);
        if (position >= 0) {
            gridCells.set(position, gridCell);
            notifyItemChanged(position);
        }
    }

    /**
     * Appends a null entry, which getItemViewType maps to the progress row; each call appends
     * another, and removeProgressCell removes one trailing null per call.
     */
    public void addProgressCell() {
        gridCells.add(null);
        notifyItemInserted(gridCells.size() - 1);
    }

    /**
     * Removes the last entry only when it is the null placeholder, so a real cell at the end is
     * never dropped. Example: size 11 with a null at index 10 removes it, size becomes 10, and
     * notifyItemRemoved(10) names the old last index.
     */
    public void removeProgressCell() {
        if (gridCells.size() > 0 && gridCells.get(gridCells.size() - 1) == null) {
            gridCells.remove(gridCells.size() - 1);
            notifyItemRemoved(gridCells.size());
        }
    }

    /**
     * Returns the live list, not a copy; a caller that changes it must send the matching notify
     * call itself.
     */
    public List<GridCell> getGridCells() {
        return gridCells;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        if (viewType == cellViewType) {
            View view = inflater.inflate(R.layout.view_grid_cell, parent, false);
            vh = new CellViewHolder(view);
        } else if (viewType == progressViewType) {
            View view = inflater.inflate(R.layout.view_grid_progress, parent, false);
            vh = new ProgressViewHolder(view);
        } else if (viewType == webViewViewType) {
            View view = inflater.inflate(R.layout.view_grid_webview, parent, false);
            vh = new WebViewViewHolder(view);
        }

        return vh;
    }

    /**
     * Shows label when it is non-empty and otherwise fallbackLabel; both pass through
     * HtmlTools.decodeUrl before display.
     */
    private void setTextOrFallback(final TextView labelTv, String label, String fallbackLabel) {
        if (!TextUtils.isEmpty(label)) {
            labelTv.setText(HtmlTools.decodeUrl(label));
        } else {
            labelTv.setText(HtmlTools.decodeUrl(fallbackLabel));
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof CellViewHolder) {
            final CellViewHolder viewHolder = (CellViewHolder) holder;
            // Never null here, because getItemViewType routes null entries to ProgressViewHolder.
            final GridCell cell = gridCells.get(position);
            // first and last decide the outer margins below: the first row gets no top margin and
            // only the last row gets a bottom margin.
            final boolean first = position == 0;
            final boolean last = position == gridCells.size() - 1;
            // The 8dp gap between rows and, for Instagram and tweet cells, the side margin.
            int spacing = (int) DeviceTools.dpToPx(8f);

            // aspect ratio based on grid cell type
            float aspectRatio;
            // Hero cells are square (ratio 1); all others use 9/16, which is 0.5625. The same
            // ratio goes to the image and the player surface so an autoplaying video covers the
            // image exactly.
            if (cell.getType() == GridCell.Type.Hero) {
                aspectRatio = 1f;
            } else {
                aspectRatio = 9f / 16;
            }
            ((SimpleAspectRatioImageView)viewHolder.image).setAspectRatio(aspectRatio);
            viewHolder.playerView.getVideoSurfaceView().setAspectRatio(aspectRatio);

            // Each flag comes from its own check and nothing here makes them exclusive; where
            // several could be true the order of the branches below decides which one renders the
            // cell.
            final boolean videoElement = LViSBridge.isVideoElement(cell.getElement());
            final boolean instagramElement = LViSBridge.isInstagramElement(cell.getElement());
            final boolean showTweetElement = LViSBridge.isShowTweetElement(cell.getElement());
            final boolean promoTileElement = LViSBridge.isPromoTileElement(cell.getElement());
            final boolean mpuElement = LViSBridge.isMPUElement(cell.getElement());
            final boolean sstoElement = LViSBridge.isSSTOElement(cell.getElement());
            final boolean adScrollerElement = LViSBridge.isAdScrollerElement(cell.getElement());
            // App settings promos are detected by class rather than by an LViSBridge check; their
            // data comes from the wrapped AppSettings.Promo.
            final boolean appSettingsPromo = cell.getElement() instanceof Promo;
            final boolean gtlElement = LViSBridge.isGTLElement(cell.getElement());
            final boolean galleryElement = LViSBridge.isGalleryElement(cell.getElement());
            final boolean articleElement = LViSBridge.isArticleElement(cell.getElement());

            // reset padding
            int padding = instagramElement ? (int) DeviceTools.dpToPx(24f) : 0;
            // Instagram cells get 24dp on the left, right and bottom; every other cell resets to
            // zero so a recycled Instagram holder does not keep its padding.
            viewHolder.mainContentLayout.setPadding(padding, 0, padding, padding);

            // A resource id of 0 removes the background, clearing the Instagram frame when the
            // holder is reused for another kind.
            viewHolder.itemView.setBackgroundResource(instagramElement ? R.drawable.bg_instagram : 0);

            // Social, promo, ad and GTL cells show no top panel or type icon; every other cell
            // turns them back on, which a recycled holder needs.
            if (instagramElement || showTweetElement || promoTileElement || mpuElement || sstoElement || adScrollerElement || appSettingsPromo || gtlElement) {
                viewHolder.panelTop.setVisibility(View.GONE);
                viewHolder.panelType.setVisibility(View.GONE);
            } else {
                viewHolder.panelTop.setVisibility(View.VISIBLE);
                viewHolder.panelType.setVisibility(View.VISIBLE);
            }

            // Only Instagram and tweet cells are inset from the sides.
            int horizontalMargin = instagramElement || showTweetElement ? spacing : 0;

            GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
            // Example with 8dp spacing: a middle tweet cell gets 8dp left, 8dp top, 8dp right and
            // 0 bottom; the first cell of the list gets 0 top; the last gets 8dp bottom.
            params.setMargins(horizontalMargin, first ? 0 : spacing, horizontalMargin, last ? spacing : 0);

            // Both values decide whether the reactions strip is shown: advertorial data hides it,
            // and a reactions set of -1 hides it as well.
            boolean dataAdvertorial = LViSBridge.Parser.getDataAdvertorial(cell.getElement());
            int reactionsSet = LViSBridge.Parser.getReactionsSet(cell.getElement());

            // Picks the panel backgrounds and the type icon: video panels for video, play panels
            // for gallery and article, and article panels with an icon per question kind for
            // everything else.
            if (videoElement) {
                viewHolder.panelTop.setBackgroundResource(R.drawable.panel_video_top);
                viewHolder.panelBottom.setBackgroundResource(R.drawable.panel_video_bottom);
                viewHolder.panelType.setImageResource(R.drawable.video);
            } else if (galleryElement || articleElement) {
                viewHolder.panelTop.setBackgroundResource(R.drawable.panel_play_top);
                viewHolder.panelBottom.setBackgroundResource(R.drawable.panel_play_bottom);
                if (galleryElement) {
                    viewHolder.panelType.setImageResource(R.drawable.gallery);
                } else {
                    viewHolder.panelType.setImageResource(R.drawable.article);
                }
            } else {
                viewHolder.panelTop.setBackgroundResource(R.drawable.panel_article_top);
                viewHolder.panelBottom.setBackgroundResource(R.drawable.panel_article_bottom);

                if (LViSBridge.isQuizElement(cell.getElement()) || LViSBridge.isPredictionElement(cell.getElement())) {
                    viewHolder.panelType.setImageResource(R.drawable.trivia);
                } else if (LViSBridge.isRaterElement(cell.getElement())) {
                    viewHolder.panelType.setImageResource(R.drawable.rater);
                } else if (LViSBridge.isSwiperElement(cell.getElement())) {
                    viewHolder.panelType.setImageResource(R.drawable.swiper);
                } else if (LViSBridge.isSwingometerElement(cell.getElement())) {
                    viewHolder.panelType.setImageResource(R.drawable.swingometer);
                } else if (LViSBridge.isAuditionGameElement(cell.getElement())) {
                    viewHolder.panelType.setImageResource(R.drawable.emote_along);
                } else if (LViSBridge.isPollElement(cell.getElement())) {
                    viewHolder.panelType.setImageResource(R.drawable.poll);
                } else if (LViSBridge.isLivePlayElement(cell.getElement()) || LViSBridge.isLivePlayResults(cell.getElement())) {
                    viewHolder.panelType.setImageResource(R.drawable.live_game);
                }else{
                    // Any element that matched none of the checks above, including audition games,
                    // gets the emote_along icon.
                    viewHolder.panelType.setImageResource(R.drawable.emote_along);
                }
            }

            // Warning and tweet views are hidden before the branch so a recycled holder shows
            // neither unless the current element turns them on.
            viewHolder.videoWarningContainer.setVisibility(View.GONE);
            viewHolder.tweetView.setVisibility(View.GONE);

            // set published date
            viewHolder.itemDate.setText(DateTimeTools.getFormattedDateXF_DR(cell.getElement().getPublishedAt()));

            // show or hide play button based on video element
            viewHolder.play.setVisibility(videoElement ? View.VISIBLE : View.GONE);
            // Visibility of the tweet, Instagram logo, player views and tweet image is reset for
            // every bind; the video, Instagram and tweet branches switch on what they need.
            viewHolder.tweetView.setVisibility(showTweetElement ? View.VISIBLE : View.GONE);
            viewHolder.instagramLogo.setVisibility(instagramElement ? View.VISIBLE : View.GONE);
            viewHolder.playerView.setVisibility(View.GONE);
            viewHolder.tweetPlayerView.setVisibility(View.GONE);
            viewHolder.tweetImage.setVisibility(View.GONE);

            // The video URL is carried in the player views' tag; clearing it together with the
            // video listener keeps a recycled holder from holding the previous cell's URL and
            // callbacks.
            viewHolder.playerView.setTag(null);
            viewHolder.tweetPlayerView.setTag(null);
            viewHolder.playerView.setVideoListener(null);

            // Instagram images are shown whole with FIT_CENTER; other cells fill and crop with
            // CENTER_CROP.
            viewHolder.image.setScaleType(instagramElement ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_CROP);

            // Cells of these kinds show no title area, type label or date. Only this case detaches
            // the player's bottom gradient view; the other case leaves whatever it was set to.
            if (gtlElement || promoTileElement || mpuElement || sstoElement || adScrollerElement || appSettingsPromo || instagramElement || showTweetElement) {
                viewHolder.titleContainer.setVisibility(View.GONE);
                viewHolder.type.setVisibility(View.GONE);
                viewHolder.title.setVisibility(View.GONE);
                // Detaching the gradient from the player keeps a reused holder's player from
                // driving a title gradient that is now hidden.
                viewHolder.playerView.setBottomGradientView(null);
                viewHolder.itemDate.setVisibility(View.GONE);
            } else {
                viewHolder.titleContainer.setVisibility(View.VISIBLE);
                viewHolder.type.setVisibility(View.VISIBLE);
                viewHolder.title.setVisibility(View.VISIBLE);
                viewHolder.itemDate.setVisibility(View.VISIBLE);
            }

            // set default image
            viewHolder.image.setImageResource(R.drawable.cell_no_image);

            // Tweet cells draw their own media in tweetImage and tweetPlayerView, so the main
            // image is hidden for them.
            viewHolder.image.setVisibility(showTweetElement ? View.GONE : View.VISIBLE);

            // set emojis area visibility && tag lines
            boolean showEmojisView = !mpuElement && !sstoElement && !adScrollerElement && !appSettingsPromo && !dataAdvertorial && reactionsSet != -1;
            // Reactions are hidden for MPU, SSTO, ad scroller, app settings promo and advertorial
            // cells and when the reactions set is -1; the divider at the end of this method
            // follows the same value for non-question cells.
            viewHolder.emojisView.setVisibility(showEmojisView ? View.VISIBLE : View.GONE);
            // The Instagram branch decides again from its tagline, so an Instagram cell with an
            // empty tagline ends up hiding this.
            viewHolder.tagLineLayout.setVisibility(instagramElement ? View.VISIBLE : View.GONE);

            // depending on type of item
            if (cell.getType() == GridCell.Type.Hero) {
                // Hero players are given fresh MATCH_PARENT params. Other cells swap the placement
                // rule on the params already on the view, which a recycled holder may carry.
                viewHolder.playerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            } else {
                // The opposite rule is removed before the new one is added, so params carried over
                // from an Instagram bind to a plain bind, or the other way round, never hold both
                // rules: Instagram players are centered, other players are aligned to the top.
                RelativeLayout.LayoutParams playerParams = (RelativeLayout.LayoutParams) viewHolder.playerView.getLayoutParams();
                playerParams.removeRule(instagramElement ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.CENTER_IN_PARENT);
                playerParams.addRule(instagramElement ? RelativeLayout.CENTER_IN_PARENT : RelativeLayout.ALIGN_PARENT_TOP);
                viewHolder.playerView.setLayoutParams(playerParams);
            }

            // A recycled holder keeps its last cell's listener; a type without a branch below
            // takes none.
            holder.itemView.setOnClickListener(null);

            // Video cells read 360 mode, autoplay, the no-ads flag and the stream URL from the
            // element data; adsEnabled is the negation of the no-ads flag.
            if (videoElement) {
                final boolean is360Video = LViSBridge.Parser.getDataVideo360(cell.getElement());
                final boolean autoplay = LViSBridge.Parser.getVideoAutoplay(cell.getElement());
                final boolean adsEnabled = !LViSBridge.Parser.getDataVideoNoads(cell.getElement());
                final String videoUrl = LViSBridge.Parser.getDataVideoUrl(cell.getElement());

                ((ImageView) viewHolder.play).setImageResource(is360Video ? R.drawable.ic_button_play_360 : R.drawable.ic_button_play);

                // get image URL
                String url = LViSBridge.Parser.getDataTitleImage(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // show the short title, or the title text if there is none
                String label = LViSBridge.Parser.getShortTitle(cell.getElement());
                // Video titles prefer the short title and fall back to the title text.
                String fallbackLabel = LViSBridge.Parser.getDataTitleText(cell.getElement());
                setTextOrFallback(viewHolder.title, label, fallbackLabel);

                // The type label text comes from AppSettings, using the 360 key for 360 video.
                viewHolder.type.setText(AppSettings.getString(is360Video ? "text_video_360" : "text_video"));

                // set item click listener to display details fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.view();
                        // The cell is fetched again by the position captured at bind time rather
                        // than through the captured cell variable.
                        itemClickListener.onElementClick(gridCells.get(position));

                        // The tag holds the pair stored on the item view later in this branch:
                        // autoplay cells are tracked as autoplay clicks and other videos as video
                        // views, both labelled with the title shown.
                        Pair<Boolean, String> data = (Pair<Boolean, String>) v.getTag();
                        if (data != null) {
                            if (data.first) {
                                RMApplication.globalTracker.trackEvent(GATracker.Category.AUTOPLAY_VIDEO, GATracker.Action.CLICK, viewHolder.title.getText().toString());
                            } else {
                                RMApplication.globalTracker.trackEvent(GATracker.Category.VIDEO, GATracker.Action.VIEW, viewHolder.title.getText().toString());
                            }
                        }
                    }
                });

                // get video warning if exists
                String videoWarning = LViSBridge.Parser.getVideoWarningTitle(cell.getElement());
                // The warning container was hidden during the reset, so it appears only when this
                // element has a non-empty warning title.
                if (!TextUtils.isEmpty(videoWarning)) {
                    viewHolder.videoWarningContainer.setVisibility(View.VISIBLE);
                    viewHolder.videoWarning.setText(videoWarning);
                }

                // Autoplay needs all three conditions. Example: no-ads true, autoplay true and not
                // 360 gives true, so the player is shown; any video with ads, or any 360 video,
                // shows the play button instead.
                final boolean autoPlayVideo = !adsEnabled && autoplay && !is360Video;

                // Stored on the item view so the click listener, which runs later, can tell an
                // autoplay click from a plain video view.
                Pair<Boolean, String> data = new Pair<>(autoPlayVideo, viewHolder.title.getText().toString());
                holder.itemView.setTag(data);

                // For autoplay the player gets the title and URL and uses the cell image as its
                // shutter, so the image stays visible until video frames arrive.
                if (autoPlayVideo) {
                    viewHolder.playerView.setVideoTitle(viewHolder.title.getText().toString());
                    viewHolder.playerView.setTag(videoUrl);
                    viewHolder.playerView.setShutterView(viewHolder.image);
                    viewHolder.playerView.setVisibility(View.VISIBLE);

                    // hide play button
                    viewHolder.play.setVisibility(View.GONE);
                } else {
                    // Turned on again because the reset may have left it hidden from an earlier
                    // bind.
                    viewHolder.play.setVisibility(View.VISIBLE);
                }

                // Attached to every video cell, autoplay or not, after the reset cleared any
                // previous listener.
                viewHolder.playerView.setVideoListener(new GridVideoPlayerView.VideoListener() {
                    @Override
                    public void onToggleMute(String title, boolean muted) {
                        RMApplication.globalTracker.trackEvent(GATracker.Category.AUTOPLAY_VIDEO,
                                muted ? GATracker.Action.MUTE : GATracker.Action.UNMUTE, title);
                    }

                    @Override
                    public void onVideoStop(String title, long timeWatched, float totalTime) {
                        // A stop with no watched time sends nothing. The watched time is given in
                        // milliseconds and divided by 1000 with integer division, so 2500 is
                        // reported as 2.
                        if (timeWatched > 0) {
                            RMApplication.globalTracker.trackEvent(GATracker.Category.AUTOPLAY_VIDEO, GATracker.Action.PLAY, title, timeWatched / 1000);
                        }
                    }
                });

                // Sent on every bind of an autoplay cell, so scrolling the cell out and back in
                // sends another impression.
                if (autoPlayVideo) {
                    RMApplication.globalTracker.trackEvent(GATracker.Category.AUTOPLAY_VIDEO, GATracker.Action.IMPRESSION, viewHolder.title.getText().toString());
                }
            } else if (gtlElement) {
                // get image url
                String url = LViSBridge.Parser.getPromoTileImageUrl(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // set item click listener to open the GTL element
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dispatch click event to latest fragment
                        if (activity != null && activity instanceof HomeActivity) {
                            // Opens the GTL element through the latest fragment; nothing happens
                            // when the activity is not a HomeActivity.
                            openGtlElement(cell.getElement());
                        }
                    }
                });

                // set title and type texts
                viewHolder.title.setText("");
                viewHolder.type.setText("");
            } else if (promoTileElement) {
                // The promo name labels both the impression and click events for this tile.
                final String labelText = LViSBridge.Parser.getPromoTileName(cell.getElement());

                // get image url and target url
                String url = LViSBridge.Parser.getPromoTileImageUrl(cell.getElement());
                final String targetUrl = LViSBridge.Parser.getPromoTileUrl(cell.getElement());
                final String buttonText = LViSBridge.Parser.getPromoTileLabel(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // set item click listener to open external url
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click is tracked first, then the target URL opens through
                        // HomeActivity when the activity is one.
                        RMApplication.globalTracker.trackEvent(GATracker.Category.PROMO_TILE, GATracker.Action.CLICK, labelText);

                        // dispatch click event to latest fragment
                        if (activity != null && activity instanceof HomeActivity) {
                            ((HomeActivity) activity).openAnyURI(targetUrl);
                        }
                    }
                });

                // set title and type texts
                viewHolder.title.setText("");
                viewHolder.type.setText("");

                // Sent on every bind of the tile.
                RMApplication.globalTracker.trackEvent(GATracker.Category.PROMO_TILE, GATracker.Action.IMPRESSION, labelText);
            } else if (mpuElement) {
                final String labelText = LViSBridge.Parser.getMPUName(cell.getElement());

                // get image url and target url
                String url = LViSBridge.Parser.getMPUImageUrl(cell.getElement());
                // The click URL comes from the list entry at the bound position, which is the same
                // entry as cell at bind time.
                final String targetUrl = LViSBridge.Parser.getMPUClickUrl(gridCells.get(position).getElement());
                final String target = LViSBridge.Parser.getMPUClickTarget(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // set item click listener to open external url
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A target of exactly internal opens the URL inside the app with the
                        // primary color; any other value, including null, opens it outside the
                        // app.
                        if ("internal".equals(target)) {
                            UrlTools.openUrlInternally(activity, targetUrl, R.color.colorPrimary);
                        } else {
                            UrlTools.openUrlExternally(activity, targetUrl);
                        }

                        RMApplication.globalTracker.trackEvent(GATracker.Category.MPU, GATracker.Action.CLICK, labelText);
                    }
                });

                // set title and type texts
                viewHolder.title.setText("");
                viewHolder.type.setText("");

                // MPU impressions, like promo tiles, are counted on every bind.
                RMApplication.globalTracker.trackEvent(GATracker.Category.MPU, GATracker.Action.IMPRESSION, labelText);
            } else if (sstoElement) {
                LViSBridge.Parser.getSSTOName(cell.getElement());

                // get image url and target url
                String url = LViSBridge.Parser.getSSTOImageUrl(cell.getElement());
                String targetUrl = LViSBridge.Parser.getSSTOUrl(gridCells.get(position).getElement());

                // load image
                loadImage(viewHolder.image, url);

                // set item click listener to open internal url
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // SSTO cells open through the latest fragment with the element itself.
                        openSstoElement(cell.getElement());
                    }
                });

                // set title and type texts
                viewHolder.title.setText("");
                viewHolder.type.setText("");
            } else if (adScrollerElement) {
                // Cell holders reach this branch for ad scrollers only on tablets, because on
                // phones getItemViewType sends them to WebViewViewHolder.
                final String labelText = LViSBridge.Parser.getAdScrollerName(cell.getElement());

                // get image url and target url
                String url = LViSBridge.Parser.getAdScrollerImageUrl(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // set item click listener to open internal url
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openSstoElement(cell.getElement());

                        // The click opens the element the same way an SSTO cell does, then it is
                        // tracked under the ad scroll category.
                        RMApplication.globalTracker.trackEvent(GATracker.Category.AD_SCROLL, GATracker.Action.CLICK, labelText);
                    }
                });

                // set title and type texts
                viewHolder.title.setText("");
                viewHolder.type.setText("");

                // Sent on every bind of a tablet ad scroller cell.
                RMApplication.globalTracker.trackEvent(GATracker.Category.AD_SCROLL, GATracker.Action.IMPRESSION, labelText);
            } else if (appSettingsPromo) {
                // The Promo wrapper carries an AppSettings.Promo whose image fills the cell and
                // whose uri names the tab opened on click.
                final AppSettings.Promo promo = ((Promo) cell.getElement()).getPromo();

                // load image
                loadImage(viewHolder.image, promo.image);

                // set item click listener to open appSettingsPromo URI
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // dispatch click event to latest fragment
                        if (activity != null && activity instanceof HomeActivity) {
                            ((HomeActivity) activity).openTab(promo.uri);
                        }
                    }
                });

                // set title and type texts
                viewHolder.title.setText("");
                viewHolder.type.setText("");
            } else if (instagramElement) {
                // Resource 0 clears the placeholder set during the reset, so the cell shows no
                // image until the async lookup returns.
                viewHolder.image.setImageResource(0);
                viewHolder.title.setText("");
                viewHolder.type.setText("");
                viewHolder.instaName.setText("");

                // get status url and tag line
                final String statusUrl = LViSBridge.Parser.getInstagramStatusUrl(cell.getElement());
                final String tagline = LViSBridge.Parser.getInstagramTagline(cell.getElement());

                // get tag line
                if (!TextUtils.isEmpty(tagline)) {
                    viewHolder.tagLineLabel.setText(tagline);
                    viewHolder.tagLineLayout.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tagLineLayout.setVisibility(View.GONE);
                }

                // set item click listener to open external url
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.view();
                        InstagramTools.openInstagramPost(activity, statusUrl);
                    }
                });

                // The post URL in the item view tag marks which post this holder shows now; the
                // callback compares against it to drop results that arrive after the holder has
                // been rebound.
                holder.itemView.setTag(statusUrl);
                InstagramTools.extractPictureAndVideoUrls(statusUrl, new Observer() {
                    @Override
                    public void update(Observable o, Object arg) {
                        // The result array holds, in this order, the post URL, the user, the
                        // picture URL and the video URL.
                        String[] result = (String[]) arg;
                        final String statusUrl = result[0];
                        final String user = result[1];
                        final String url = result[2];
                        final String videoUrl = result[3];

                        // Updates only when the tag still equals the returned post URL and an
                        // activity exists; the view changes are then posted to the UI thread.
                        if (String.valueOf(holder.itemView.getTag()).equals(statusUrl) && activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    viewHolder.instaName.setText("@examplechannel");

                                    // With no picture URL the placeholder comes back; a video URL
                                    // only counts when a picture URL is present too.
                                    if (!TextUtils.isEmpty(url)) {
                                        // load image for video or image
                                        Picasso.with(activity).load(url).into(viewHolder.image);

                                        // if there's a video, set it's play button
                                        if (!TextUtils.isEmpty(videoUrl)) { // it's a video
                                            // play automatically on grid
                                            viewHolder.playerView.setTag(videoUrl);
                                            // The player is marked with the video URL and uses the
                                            // loaded image as its shutter, matching autoplay video
                                            // cells.
                                            viewHolder.playerView.setShutterView(viewHolder.image);
                                            viewHolder.playerView.setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        viewHolder.image.setImageResource(R.drawable.cell_no_image);
                                    }
                                }
                            });
                        }
                    }
                });
            } else if (showTweetElement) {
                // Tweet cells start with no click listener; one is set only once the tweet has
                // loaded and the holder still shows it.
                holder.itemView.setOnClickListener(null);

                final long twitterId = LViSBridge.Parser.getTwitterId(cell.getElement());
                // The tweet id is stored as a Long tag and compared with the loaded tweet's id in
                // the callback to drop results for a rebound holder.
                holder.itemView.setTag(twitterId);

                // A new thread is started for each bind of a tweet cell, and loadTweet is called
                // from that thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        TweetUtils.loadTweet(twitterId, new Callback<Tweet>() {
                            @Override
                            public void success(Result<Tweet> result) {
                                final Tweet data = result.data;

                                // The tag is read as a string so any tag type can be tested:
                                // Instagram URLs, video pairs and other values fail the isLong
                                // check and the result is dropped.
                                String tag = String.valueOf(holder.itemView.getTag());

                                // update view only if it's no longer recycled
                                if (DigitTools.isLong(tag) && Long.valueOf(tag) == data.id) {
                                    // The click opens the loaded tweet; it is set only after
                                    // loading, so a tap before then does nothing.
                                    holder.itemView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            TweetTools.openTweet(activity, data);
                                        }
                                    });

                                    // When the same text is already shown, avatar, names, text and
                                    // action buttons are left as they are, so rebinding the same
                                    // tweet does not reload them.
                                    String oldText = viewHolder.tweetText.getText().toString();
                                    String newText = data.text;

                                    // if the same tweet text is already shown, skip
                                    if (!oldText.equals(newText)) {
                                        // Removing the _normal part of the profile image URL asks
                                        // for the original-size avatar instead of the small
                                        // thumbnail.
                                        String avatarUrl = data.user.profileImageUrl.replace("_normal", "");
                                        Picasso.with(activity).load(avatarUrl).transform(new RoundedSquareTransform()).into(viewHolder.tweetIcon);
                                        viewHolder.tweetFullName.setText(data.user.name);
                                        viewHolder.tweetScreenName.setText("@" + data.user.screenName);
                                        viewHolder.tweetText.setText(HtmlTools.decodeUrl(data.text));

                                        // linkify the text once the view has processed it
                                        viewHolder.tweetText.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                TweetTools.linkifyTweetText(viewHolder.tweetText);
                                            }
                                        });
                                        // The movement method is cleared right after setting the
                                        // text; the linkify runnable posted above runs later.
                                        viewHolder.tweetText.setMovementMethod(null);

                                        // Reply, retweet and like each act on the loaded tweet
                                        // through TweetTools.
                                        viewHolder.tweetReply.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                TweetTools.replyTweet(activity, data);
                                            }
                                        });
                                        viewHolder.tweetRetweet.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                TweetTools.retweetTweet(activity, data);
                                            }
                                        });
                                        viewHolder.tweetLike.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                TweetTools.likeTweet(activity, data);
                                            }
                                        });
                                    }

                                    // Both stay null unless the cell is a Hero, so tweets in other
                                    // cells never show media.
                                    String imageUrl = null;
                                    String videoUrl = null;

                                    if (cell.getType() == GridCell.Type.Hero) {
                                        // Takes the first media item's image when extended
                                        // entities have any media.
                                        imageUrl = data.extendedEntities != null && data.extendedEntities.media.size() > 0 ? data.extendedEntities.media.get(0).mediaUrl : null;
                                        // Takes the first variant of the first media item's video
                                        // info; a photo without video info leaves videoUrl null.
                                        videoUrl = data.extendedEntities != null && data.extendedEntities.media.size() > 0 && data.extendedEntities.media.get(0).videoInfo != null ? data.extendedEntities.media.get(0).videoInfo.variants.get(0).url : null;
                                    }

                                    // A video is shown only when both its URL and a preview image
                                    // exist; a video URL without an image shows nothing.
                                    if (!TextUtils.isEmpty(videoUrl)) {
                                        if (imageUrl != null) { // video
                                            // Clears any pending video setup from the shared
                                            // handler, then shows the preview image at once and
                                            // sets up the player 220ms later.
                                            videoHandler.removeCallbacksAndMessages(null);

                                            // load image at runnable creation
                                            viewHolder.tweetImage.setVisibility(View.VISIBLE);
                                            Picasso.with(activity).load(imageUrl).into(viewHolder.tweetImage);

                                            final String finalVideoUrl = videoUrl;
                                            videoHandler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // load video
                                                    viewHolder.tweetPlayerView.getVideoSurfaceView().setAspectRatio(9f / 16);
                                                    // The player gets the video URL as its tag and the
                                                    // preview image as its shutter, as the other
                                                    // autoplay cells do.
                                                    viewHolder.tweetPlayerView.setTag(finalVideoUrl);
                                                    viewHolder.tweetPlayerView.setShutterView(viewHolder.tweetImage);
                                                    viewHolder.tweetPlayerView.setVisibility(View.VISIBLE);
                                                    Log.e(logTag, "Twitter video loaded: " + finalVideoUrl);
                                                }
                                            }, 220);
                                        }
                                    } else if (imageUrl != null) {
                                        // Image-only tweets also use a shared handler: a pending
                                        // image load for another tweet is cancelled and this one
                                        // runs after 220ms.
                                        imageHandler.removeCallbacksAndMessages(null);
                                        final String finalImageUrl = imageUrl;

                                        imageHandler.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // load image
                                                viewHolder.tweetImage.setVisibility(View.VISIBLE);
                                                // Hides any player left visible on this holder so
                                                // the still image is not covered.
                                                viewHolder.tweetPlayerView.setVisibility(View.GONE);
                                                Picasso.with(activity).load(finalImageUrl).into(viewHolder.tweetImage);
                                                Log.e(logTag, "Twitter image loaded: " + finalImageUrl);
                                            }
                                        }, 220);
                                    }
                                }
                            }

                            @Override
                            public void failure(TwitterException exception) {
                                // A failed load is only logged; the tweet views keep whatever the
                                // reset and any earlier bind left in them.
                                Log.d("TwitterKit", "Load Tweet failure", exception);
                            }
                        });
                    }
                }).start();
            } else if (galleryElement) {
                // get url
                String url = LViSBridge.Parser.getDataTitleImage(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // show the short title, or the title text if there is none
                String label = LViSBridge.Parser.getShortTitle(cell.getElement());
                // Gallery cells use the same image and title rules as video, with the gallery type
                // label.
                String fallbackLabel = LViSBridge.Parser.getDataTitleText(cell.getElement());
                setTextOrFallback(viewHolder.title, label, fallbackLabel);

                // set type text
                viewHolder.type.setText(AppSettings.getString("text_gallery"));

                // set item click listener to display details fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each detail click first calls cell.view() and then passes the entry at
                        // the bound position to the click listener; gallery clicks are also
                        // tracked under the title shown.
                        cell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                        RMApplication.globalTracker.trackEvent(GATracker.Category.GALLERY, GATracker.Action.VIEW, viewHolder.title.getText().toString());
                    }
                });
            } else if (LViSBridge.isArticleElement(cell.getElement())) {
                // get url
                String url = LViSBridge.Parser.getDataTitleImage(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // show the short title, or the title text if there is none
                String label = LViSBridge.Parser.getShortTitle(cell.getElement());
                // Article cells share the gallery rules; their type label reads profile or
                // article, for which the element is cast to Data.
                String fallbackLabel = LViSBridge.Parser.getDataTitleText(cell.getElement());
                setTextOrFallback(viewHolder.title, label, fallbackLabel);

                // set type text
                viewHolder.type.setText(AppSettings.getString(LViSBridge.isProfileElement((Data) cell.getElement()) ? "text_profile" : "text_article"));

                // set item click listener to display details fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                        // Article views are tracked under the ARTICLE category with the title
                        // shown.
                        RMApplication.globalTracker.trackEvent(GATracker.Category.ARTICLE, GATracker.Action.VIEW, viewHolder.title.getText().toString());
                    }
                });
            } else if (LViSBridge.isQuizElement(cell.getElement())) {
                // get url
                String url = LViSBridge.Parser.getQuestionImageUrl(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // show the short title, or the image text if there is none
                String label = LViSBridge.Parser.getQuestionShortTitle(cell.getElement());
                // Quiz and the other question kinds that follow read the question image and prefer
                // the question short title, falling back to the question image text.
                String fallbackLabel = LViSBridge.Parser.getQuestionImageText(cell.getElement());
                setTextOrFallback(viewHolder.title, label, fallbackLabel);

                // set type text
                viewHolder.type.setText(AppSettings.getString("text_quiz"));

                // set item click listener to display details fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isRaterElement(cell.getElement()) || LViSBridge.isRater2Element(cell.getElement())) {
                // get url
                String url = LViSBridge.Parser.getQuestionImageUrl(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // show the short title, or the image text if there is none
                String label = LViSBridge.Parser.getQuestionShortTitle(cell.getElement());
                // Rater and rater 2 elements share one branch and the rater type label.
                String fallbackLabel = LViSBridge.Parser.getQuestionImageText(cell.getElement());
                setTextOrFallback(viewHolder.title, label, fallbackLabel);

                // set type text
                viewHolder.type.setText(AppSettings.getString("text_rater"));

                // set item click listener to display details fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isSwiperElement(cell.getElement())) {
                // get url
                String url = LViSBridge.Parser.getQuestionImageUrl(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // show the short title, or the image text if there is none
                String label = LViSBridge.Parser.getQuestionShortTitle(cell.getElement());
                // Swiper cells follow the question rules with the swipe type label.
                String fallbackLabel = LViSBridge.Parser.getQuestionImageText(cell.getElement());
                setTextOrFallback(viewHolder.title, label, fallbackLabel);

                // set type text
                viewHolder.type.setText(AppSettings.getString("text_swipe"));

                // set item click listener to display details fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isPredictionElement(cell.getElement())) {
                // get url
                String url = LViSBridge.Parser.getQuestionImageUrl(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // show the short title, or the image text if there is none
                String label = LViSBridge.Parser.getQuestionShortTitle(cell.getElement());
                // Prediction cells follow the question rules with the prediction type label.
                String fallbackLabel = LViSBridge.Parser.getQuestionImageText(cell.getElement());
                setTextOrFallback(viewHolder.title, label, fallbackLabel);

                // set type text
                viewHolder.type.setText(AppSettings.getString("text_prediction"));

                // set item click listener to display details fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isSwingometerElement(cell.getElement())) {
                // get url
                String url = LViSBridge.Parser.getQuestionImageUrl(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // show the short title, or the image text if there is none
                String label = LViSBridge.Parser.getQuestionShortTitle(cell.getElement());
                // Swingometer cells follow the question rules with the swing type label.
                String fallbackLabel = LViSBridge.Parser.getQuestionImageText(cell.getElement());
                setTextOrFallback(viewHolder.title, label, fallbackLabel);

                // set type text
                viewHolder.type.setText(AppSettings.getString("text_swing"));

                // set item click listener to display details fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isRankingPollElement(cell.getElement())) {
                // get url
                String url = LViSBridge.Parser.getQuestionImageUrl(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // show the short title, or the image text if there is none
                String label = LViSBridge.Parser.getQuestionShortTitle(cell.getElement());
                // Ranking polls share the poll type label with plain polls, but this branch comes
                // first, and the final styling step treats them as question elements.
                String fallbackLabel = LViSBridge.Parser.getQuestionImageText(cell.getElement());
                setTextOrFallback(viewHolder.title, label, fallbackLabel);

                // set type text
                viewHolder.type.setText(AppSettings.getString("text_poll"));

                // set item click listener to display details fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            }
            else if (LViSBridge.isAuditionGameElement(cell.getElement())) {
                // get url
                String url = LViSBridge.Parser.getQuestionImageUrl(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // show the short title, or the image text if there is none
                String label = LViSBridge.Parser.getQuestionShortTitle(cell.getElement());
                // Audition game cells follow the question rules with their own type label.
                String fallbackLabel = LViSBridge.Parser.getQuestionImageText(cell.getElement());
                setTextOrFallback(viewHolder.title, label, fallbackLabel);

                // set type text
                viewHolder.type.setText(AppSettings.getString("text_audition_game"));

                // set item click listener to display details fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isLivePlayElement(cell.getElement())) {
                // Both start empty so that any failure below still leaves the placeholder image
                // and an empty title.
                String url = "";
                String name = "";

                // get contestant image url and name from the event's custom fields
                try {
                    // contestant_number is 1-based and picks an entry from the event's
                    // live_play_contestants array. Example: a value of 3 reads entry 2.
                    int slotId = Integer.parseInt(LViSBridge.Parser.getQuestionField(cell.getElement(), "contestant_number"));
                    JsonObject contestantData = cell.getEvent().getCustomFields().get("live_play_contestants").getAsJsonArray().get(slotId - 1).getAsJsonObject();
                    // The contestant image URL goes through UrlTools.fixUrl before it is loaded.
                    url = UrlTools.fixUrl(contestantData.get("url").getAsString());
                    name = contestantData.get("name").getAsString();

                } catch (Exception e) {
                    // A non-numeric number, a missing field or an out-of-range slot all land here
                    // and leave url and name empty.
                    e.printStackTrace();
                }

                // load image
                loadImage(viewHolder.image, url);

                // The contestant name is the cell title; this branch sets no type label text.
                viewHolder.title.setText(HtmlTools.decodeUrl(name));

                // set item click listener to display details fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isLivePlayResults(cell.getElement())) {
                // Live play results take their image and name from the element's custom fields,
                // and the image URL goes through UrlTools.fixUrl.
                String url = LViSBridge.Parser.getCustomField(cell.getElement(), "image");
                url = UrlTools.fixUrl(url);
                String name = LViSBridge.Parser.getCustomField(cell.getElement(), "name");

                // load image
                loadImage(viewHolder.image, url);

                viewHolder.title.setText(HtmlTools.decodeUrl(name));

                // set item click listener to display details fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            } else if (LViSBridge.isPollElement(cell.getElement())) {
                // get url
                String url = LViSBridge.Parser.getQuestionImageUrl(cell.getElement());

                // load image
                loadImage(viewHolder.image, url);

                // show the short title, or the image text if there is none
                String label = LViSBridge.Parser.getQuestionShortTitle(cell.getElement());
                // Plain polls come last among the question kinds, after ranking polls, and use the
                // poll type label.
                String fallbackLabel = LViSBridge.Parser.getQuestionImageText(cell.getElement());
                setTextOrFallback(viewHolder.title, label, fallbackLabel);

                // set type text
                viewHolder.type.setText(AppSettings.getString("text_poll"));

                // set item click listener to display details fragment
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cell.view();
                        itemClickListener.onElementClick(gridCells.get(position));
                    }
                });
            }

            // Reactions are rendered only when the strip was made visible above, using the current
            // results held by ContentTracker for this event and element.
            if (viewHolder.emojisView.getVisibility() == View.VISIBLE) {
                JSONObject reactions = ContentTracker.getReactionsResults(cell.getEvent(), cell.getElement());

                // set emojies data
                ReactionsHelper.renderReactions(activity, viewHolder.emojisInnerLayout, reactions, cell, false);
            }

            // set item divider
            if (LViSBridge.isPollElement(cell.getElement()) ||
                    LViSBridge.isQuizElement(cell.getElement()) ||
                    LViSBridge.isSwingometerElement(cell.getElement()) ||
                    LViSBridge.isSwiperElement(cell.getElement()) ||
                    LViSBridge.isPredictionElement(cell.getElement()) ||
                    LViSBridge.isRankingPollElement(cell.getElement())) {

                // Question elements get no divider, the element gradient, a 7px shadow blur and
                // 80% opacity on the type label.
                viewHolder.titleDivider.setVisibility(View.GONE);
                ShaderUtils.applyGradientShader(viewHolder.type, gradientElementStartColor, gradientElementEndColor);
                viewHolder.type.setShadowLayer(7f, 1, 1, gradientElementEndColor);
                viewHolder.type.setAlpha(0.8f);
            } else {
                // All other cells show the divider only together with the reactions strip and use
                // the data gradient, a 12px shadow blur and full opacity.
                viewHolder.titleDivider.setVisibility(showEmojisView ? View.VISIBLE : View.GONE);
                ShaderUtils.applyGradientShader(viewHolder.type, gradientDataStartColor, gradientDataEndColor);
                viewHolder.type.setShadowLayer(12f, 1, 1, gradientDataEndColor);
                viewHolder.type.setAlpha(1f);
            }

            // Runs on every cell bind but does nothing on phones, after a selection has been made,
            // or while autoSelectDone is true; it always scans from the first entry.
            autoSelectCell(0);

            // 3.5dp above and below and twice that at the sides. Example: at density 2 this is 7px
            // vertically and 14px horizontally.
            int typePadding = (int) DeviceTools.dpToPx(3.5f);
            viewHolder.type.setPadding(typePadding * 2, typePadding, typePadding * 2, typePadding);

        } else if (holder instanceof ProgressViewHolder) {
            ((ProgressViewHolder) holder).bottomProgress.setIndeterminate(true);
        } else if (holder instanceof WebViewViewHolder) {
            // Web view holders are created only for ad scroller cells on phones, so the element
            // check below is always expected to pass.
            final WebViewViewHolder viewHolder = (WebViewViewHolder) holder;
            final GridCell cell = gridCells.get(position);

            if (LViSBridge.isAdScrollerElement(cell.getElement())) {
                // Every ad scroller row except the first gets a 5dp top gap.
                boolean first = position == 0;
                int margin = (int) DeviceTools.dpToPx(5f);
                margin = first ? 0 : margin;
                // The row takes the RecyclerView's full height and its first child takes 98% of
                // it. Example: a 1000px list gives a 1000px row with a 980px inner view.
                final float bezelRatio = 0.98f;
                // The RecyclerView height is read at bind time; before the first layout it may be
                // 0.
                int height = recyclerView.getHeight();
                GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) viewHolder.itemView.getLayoutParams();
                params.setMargins(0, margin, 0, 0);

                ((DynamicHeightRelativeLayout) viewHolder.itemView).setHeight(height);
                ((DynamicHeightRelativeLayout) viewHolder.itemView).getChildAt(0).getLayoutParams().height = (int) (height * bezelRatio);

                final String adScrollerName = LViSBridge.Parser.getAdScrollerName(cell.getElement());
                final String url = LViSBridge.Parser.getAdScrollerUrl(cell.getElement());

                // The ad page is loaded again on every bind, including rebinding the same row.
                viewHolder.webView.loadUrl(url);

                // Each bind counts as an ad scroll impression.
                RMApplication.globalTracker.trackEvent(GATracker.Category.AD_SCROLL, GATracker.Action.IMPRESSION, adScrollerName);

                // Returning true consumes every touch that reaches the hand view, so touches on it
                // go no further.
                viewHolder.hand.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        return true;
                    }
                });

                // keep touches in the web view until the finger is lifted
                viewHolder.webView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Each touch stops the parent RecyclerView from taking over the gesture;
                        // lifting the finger gives control back so the list can scroll again.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        switch (event.getAction() & MotionEvent.ACTION_MASK) {
                            case MotionEvent.ACTION_UP:
                                v.getParent().requestDisallowInterceptTouchEvent(false);
                                break;
                        }
                        // Returning false leaves the event to the WebView itself.
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Empty URLs and any URL containing .gif get the placeholder without a request; other URLs
     * load through Picasso, which also shows the placeholder if the load fails.
     */
    private void loadImage(ImageView imageView, String imageUrl) {
        if (TextUtils.isEmpty(imageUrl) || imageUrl.contains(".gif")) {
            imageView.setImageResource(R.drawable.cell_no_image);
        } else {
            Picasso.with(activity).load(imageUrl).error(R.drawable.cell_no_image).into(imageView);
        }
    }

    private void autoSelectCell(int index) {
        // Works only on tablets, while autoSelectDone is false and the selection is enabled.
        if (!RMApplication.isTablet || autoSelectDone || !tabletAutoSelectEnabled) {
            return;
        }

        // Scans from index to the end and opens the first entry that is not null and is none of
        // the excluded kinds. Example: cells of video, promo tile and article from index 0 open
        // the article at position 2.
        for (int i = index; i < gridCells.size(); i++) {
            GridCell cell = gridCells.get(i);
            if (cell == null) {
                continue;
            }
            // Video, social, promo, ad, SSTO, SSTO promo and GTL cells are never auto-opened.
            if (!LViSBridge.isGTLElement(cell.getElement()) &&
                    !(cell.getElement() instanceof Promo) &&
                    !LViSBridge.isPromoTileElement(cell.getElement()) &&
                    !LViSBridge.isMPUElement(cell.getElement()) &&
                    !LViSBridge.isSSTOElement(cell.getElement()) &&
                    !LViSBridge.isSSTOPromoElement(cell.getElement()) &&
                    !LViSBridge.isAdScrollerElement(cell.getElement()) &&
                    !LViSBridge.isInstagramElement(cell.getElement()) &&
                    !LViSBridge.isShowTweetElement(cell.getElement()) &&
                    !LViSBridge.isVideoElement(cell.getElement())) {

                // Marks the cell viewed and opens it through the same listener a tap would use.
                cell.view();
                itemClickListener.onElementClick(cell);
                // Disabled only when a cell is found; if none qualifies the flag stays true, so
                // the next bind retries from the start of the list.
                tabletAutoSelectEnabled = false;

                MLog.d(logTag, "checkAutoSelectForTablet on "
                        + cell.toString());
                // break main loop
                break;
            }
        }
    }

    /**
     * Re-enables tablet auto-select and opens the first eligible cell at or after index.
     */
    public void showNextDetailElementForTablet(int index) {
        tabletAutoSelectEnabled = true;
        autoSelectCell(index);
    }

    @Override
    public int getItemCount() {
        // The count includes null progress entries.
        return gridCells.size();
    }

    @Override
    public int getItemViewType(int position) {
        GridCell cell = gridCells.get(position);
        // Non-null ad scroller cells on phones get the web view type, null entries get the
        // progress type, and everything else, including ad scrollers on tablets, gets the cell
        // type.
        return cell != null && LViSBridge.isAdScrollerElement(cell.getElement()) && !RMApplication.isTablet ? webViewViewType : cell == null ? progressViewType : cellViewType;
    }

    public void resetAutoSelect() {
        // Clears only autoSelectDone; tabletAutoSelectEnabled keeps its value.
        autoSelectDone = false;
    }

    /**
     * Looks up every view of view_grid_cell once per holder; onBindViewHolder changes their
     * content and visibility on each bind.
     */
    public static class CellViewHolder extends RecyclerView.ViewHolder {
        public View panelTop, panelBottom, play, emojisView, titleDivider, tagLineLayout, tweetView, videoWarningContainer, titleContainer, mainContentLayout, instagramLogo, tweetFooter, mainLayout;
        public TextView type, title, videoWarning, instaName, tweetFullName, tweetScreenName, tagLineLabel, instagramAuthorName, itemDate;
        public ImageView image, tweetIcon, tweetReply, tweetRetweet, tweetLike, tweetImage, panelType, bottomContentLayoutBg;
        public LinearLayout emojisInnerLayout;
        public GridVideoPlayerView tweetPlayerView, playerView;
        public LinkedTextView tweetText;

        public CellViewHolder(View view) {
            super(view);
            panelTop = view.findViewById(R.id.panel_top);
            // panelBottom refers to the title_inner_layout view, which receives the bottom panel
            // backgrounds in onBindViewHolder.
            panelBottom = view.findViewById(R.id.title_inner_layout);
            panelType = view.findViewById(R.id.panel_type);
            image = view.findViewById(R.id.image);
            instagramLogo = view.findViewById(R.id.instagram_logo);
            mainContentLayout = view.findViewById(R.id.main_content_layout);
            titleContainer = view.findViewById(R.id.title_container);
            title = view.findViewById(R.id.title);
            type = view.findViewById(R.id.type);
            play = view.findViewById(R.id.play);
            emojisView = view.findViewById(R.id.view_emojis);
            emojisInnerLayout = view.findViewById(R.id.emojies_inner_layout);
            videoWarningContainer = view.findViewById(R.id.video_warning_container);
            videoWarning = view.findViewById(R.id.video_warning);
            playerView = view.findViewById(R.id.player_view);
            instaName = view.findViewById(R.id.insta_name);
            tweetView = view.findViewById(R.id.tweet_view);
            tweetIcon = view.findViewById(R.id.tweet_author_avatar);
            tweetFullName = view.findViewById(R.id.tweet_author_full_name);
            tweetScreenName = view.findViewById(R.id.tweet_author_screen_name);
            tweetText = view.findViewById(R.id.tweet_text);
            tweetReply = view.findViewById(R.id.tweet_reply);
            tweetRetweet = view.findViewById(R.id.tweet_retweet);
            tweetLike = view.findViewById(R.id.tweet_like);
            tweetImage = view.findViewById(R.id.tweet_image);
            tweetPlayerView = view.findViewById(R.id.tweet_player_view);
            ImageView twitterLogo = view.findViewById(R.id.twitter_logo);

            // tint the Twitter icon
            int twitterTint = ContextCompat.getColor(view.getContext(), R.color.white);
            // The Twitter logo and the three tweet action icons are tinted white with SRC_ATOP
            // once at creation, since no bind changes them.
            twitterLogo.setColorFilter(twitterTint, PorterDuff.Mode.SRC_ATOP);

            // tint the Twitter toolbar icons
            tweetReply.setColorFilter(twitterTint, PorterDuff.Mode.SRC_ATOP);
            tweetRetweet.setColorFilter(twitterTint, PorterDuff.Mode.SRC_ATOP);
            tweetLike.setColorFilter(twitterTint, PorterDuff.Mode.SRC_ATOP);

            tweetFooter = view.findViewById(R.id.tweet_footer);
            itemDate = view.findViewById(R.id.item_date);
            titleDivider = view.findViewById(R.id.title_divider);
            tagLineLayout = view.findViewById(R.id.tag_line_layout);
            tagLineLabel = view.findViewById(R.id.tag_line_text);
            instagramAuthorName = view.findViewById(R.id.instagram_author_name);
            mainLayout = view.findViewById(R.id.main_layout);
            bottomContentLayoutBg = view.findViewById(R.id.bottom_content_layout_bg);
        }
    }

    /**
     * Holds the progress bar shown for a null entry; onBindViewHolder only sets it to
     * indeterminate.
     */
    public static class ProgressViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar bottomProgress;

        public ProgressViewHolder(View v) {
            super(v);
            bottomProgress = v.findViewById(R.id.bottom_progress);
        }
    }

    /**
     * Holds the web view for phone ad scroller rows and the hand overlay that consumes touches.
     */
    public static class WebViewViewHolder extends RecyclerView.ViewHolder {
        public WebView webView;
        public View hand;

        /**
         * Both views come from view_grid_webview by id.
         */
        public WebViewViewHolder(View view) {
            super(view);
            webView = view.findViewById(R.id.web_view);
            hand = view.findViewById(R.id.hand);
        }
    }


    /**
     * Called from checkLoadMore at most once between setLoaded calls.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Called on each scroll event that moves up while the first row is nearly fully visible.
     */
    public interface OnAutoUpdateListener {
        void onAutoUpdate();
    }

    /**
     * Receives cells from detail clicks and from tablet auto-select.
     */
    public interface OnItemClickListener {
        void onElementClick(GridCell cell);
    }

    /**
     * Receives lists of changed elements from ContentTracker and redraws the whole grid when any
     * of them sits within two rows of the visible range.
     */
    private Observer cacheObserver = new Observer() {
        @Override
        public void update(Observable observable, final Object data) {
            // Nothing happens without an activity; otherwise the check runs on the UI thread,
            // where the layout manager and notify calls belong.
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The observer's data is treated as a list of elements; any other type
                            // throws, which the catch below prints and ignores.
                            List<Element> elements = (List<Element>) data;

                            // refresh only when a changed element is on or near the screen
                            int first = layoutManager.findFirstVisibleItemPosition() - 2;
                            int last = layoutManager.findLastVisibleItemPosition() + 2;
                            // With an empty list the first visible position is -1, so first clamps
                            // to 0 while last clamps to size 0 and the loop does not run.
                            first = first > 0 ? first : 0;
                            last = last < getGridCells().size() ? last : getGridCells().size();

                            for (int i = first; i < last; i++) {
                                // One match is enough: the whole set is refreshed once and the
                                // scan stops.
                                if (elements.contains(getGridCells().get(i).getElement())) {
                                    notifyDataSetChanged();
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            // Any failure during the check is printed and the grid is left as it
                            // is.
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    };

    /**
     * Hands an SSTO or ad scroller element to the latest fragment; nothing happens unless the
     * activity is a HomeActivity with a latest fragment.
     */
    private void openSstoElement(Element element) {
        // dispatch SSTO Element to latest fragment
        if (activity != null && activity instanceof HomeActivity) {
            if (((HomeActivity) activity).getLatestFragment() != null) {
                ((HomeActivity) activity).getLatestFragment().showSSTOFragment(element);
            }
        }
    }

    /**
     * Resolves the GTL URL from the element and hands it to the latest fragment, under the same
     * activity and fragment conditions as openSstoElement.
     */
    private void openGtlElement(Element element) {
        // dispatch GTL Element to latest fragment
        if (activity != null && activity instanceof HomeActivity) {
            if (((HomeActivity) activity).getLatestFragment() != null) {
                // The URL is read only after the activity and fragment checks pass.
                String gtlUrl = LViSBridge.Parser.getGTLUrl(element);

                ((HomeActivity) activity).getLatestFragment().showGTLFragment(gtlUrl);
            }
        }
    }

}
