/*
 * Shows one page of a book in a web view and lets the reader switch to a USFM text editor for the
 * same page; a page is a chapter, an introduction or a quiz page. The web view can be framed by
 * tinted border images and topped by a static or animated image. onCreateView reads the book,
 * collection, page and pane indexes from the arguments, refreshLayout builds the views, and
 * displayPage renders the page as HTML or loads the Bloom player. Script in the page calls back
 * into the public methods with verse and heading positions, selected text and Bloom messages;
 * these feed scrolling, scroll-position saving and plan progress. The verse ids in
 * highlightedElements drive bookmarks, highlights, notes, copy and share, and the host activity
 * must implement every listener cast in onAttach.
 */
package app.chapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.sil.app.android.scripture.components.UsfmEditor;

import app.annotations.Annotation;
import app.annotations.AnnotationList;
import app.annotations.AnnotationManager;
import app.annotations.AnnotationType;
import app.audio.AudioMode;
import app.audio.AudioPlayer;
import app.audio.MediaRequest;
import app.base.FragmentIds;
import app.common.AnnotationController;
import app.common.R;
import app.config.BorderImage;
import app.config.BorderPosition;
import app.config.BorderSize;
import app.config.CssSelectors;
import app.config.ImageAnimation;
import app.config.ImageAnimationType;
import app.config.ImagePosition;
import app.config.MediaLocation;
import app.config.MediaSource;
import app.config.MediaType;
import app.config.Orientation;
import app.json.JsonObject;
import app.json.JsonParser;
import app.layout.ChapterLayoutBuilder;
import app.media.AudioSearchConfig;
import app.media.AudioSearchTask;
import app.media.OnAudioEventListener;
import app.media.VideoDownloadRequest;
import app.panes.ViewerLayout;
import app.plan.PlanItem;
import app.plan.PlanItemRef;
import app.plans.PlanDatabase;
import app.position.Position;
import app.position.PositionList;
import app.position.ScrollPosition;
import app.position.SelectedElement;
import app.position.SelectionSet;
import app.quiz.Quiz;
import app.quiz.QuizAnswer;
import app.quiz.QuizQuestion;
import app.quiz.QuizRenderer;
import app.reader.AppContainer;
import app.reader.AudioTiming;
import app.reader.Chapter;
import app.reader.ChapterAudio;
import app.reader.ChapterContent;
import app.reader.ChapterPassage;
import app.reader.MarkerLine;
import app.reader.Passage;
import app.reader.ProgressScope;
import app.reader.ProgressToken;
import app.tools.FileUtils;
import app.tools.GraphicsUtils;
import app.transition.RectMath;
import app.transition.Transition;
import app.transition.TransitionGenerator;
import app.transition.TransitionImageView;
import app.ui.AppEnvironment;
import app.ui.FontManager;
import app.usfm.UsfmParser;
import app.util.ColorConverter;
import app.util.DateUtils;
import app.util.StringUtils;
import app.video.Video;
import app.video.VideoList;
import app.widgets.AnimatedImageView;
import app.widgets.EditorHelper;
import app.widgets.OnFontSizeChangedListener;
import app.widgets.OnScreenTapListener;
import app.widgets.OnTextChangedListener;
import app.widgets.ReaderWebView;
import app.widgets.ShareHelper;
import app.widgets.TopImageView;
import app.widgets.VideoDownloadListener;
import app.widgets.WebViewListener;
import config.AppSettings;
import core.BaseContainer;
import fragments.BaseListFragment;
import fragments.PopupLinkContract;
import layout.PaneMode;
import styles.StyleRule;
import utils.TextUtils;

/**
 * Acts as the gesture listener so single and double taps on the web view reach the screen-tap
 * listener, and as the transition listener so the animated top image pauses on its last frame when
 * a transition ends.
 */
public class ChapterFragment extends BaseListFragment
        implements GestureDetector.OnGestureListener,
        TransitionImageView.TransitionListener {

    /**
     * Bundle keys written by newInstance and read back in onCreateView; the book and collection
     * ids use literal keys in both places.
     */
    private static final String PAGE_INDEX_KEY = "page-index";
    private static final String PANE_INDEX_KEY = "pane-index";
    private static final String FRAGMENT_ID_KEY = "fragment-id";

    /**
     * Top of the last range passed to scrollToVerseRange, together with lastVerseBottom, so a
     * repeated report of the same range does not scroll again.
     */
    private String lastVerseTop;
    private ReaderWebView webView;
    private String lastVerseBottom;
    private ImageView topBorderImage;
    private ImageView topLeftBorderImage;
    private ImageView topRightBorderImage;
    private ImageView leftBorderImage;
    private ImageView rightBorderImage;
    private ImageView bottomBorderImage;
    private ImageView bottomLeftBorderImage;
    private ImageView bottomRightBorderImage;
    private UsfmEditor editor;
    private PopupWindow popupWindow;
    private EditorHelper editorHelper;
    private ChapterLayoutBuilder layoutBuilder;
    /**
     * Web view scale captured when positions are requested. Page coordinates from script are
     * multiplied by it to get scroll pixels, and scroll pixels are divided by it for lookups.
     * While it is still zero, buildScrollPosition and getCurrentVersePosition return null.
     */
    private float scale;
    /**
     * Top y of each section heading ("s1", "s2", ...) in page coordinates, filled by
     * addSectionHeadingPosition and used by scrollToVerseRange to keep a heading in view with its
     * verse.
     */
    private PositionList sectionHeadingPositions;
    /**
     * Top y of each verse and other id-bearing div in page coordinates, filled by addVersePosition
     * or the batch JSON callback; unusable while versePositionsPending is set.
     */
    private PositionList versePositions;
    private Typeface typeface;
    /**
     * Posted every 100 ms while the web view is not ready, so scrollToElement keeps retrying
     * pendingScrollId; created in onCreateView.
     */
    private Runnable scrollRunnable;
    /**
     * Clears the selection UI 200 ms after toggleBookmark, after the page script has updated the
     * bookmark mark.
     */
    private Runnable bookmarkRunnable;
    /**
     * The reader's current verse selection, created in onCreateView before any layout is built;
     * the annotation, copy and share actions all read it.
     */
    private SelectionSet highlightedElements;
    private Video currentVideo;
    private View rootView;
    private ViewSwitcher viewSwitcher;
    /**
     * The passage on this page; null stands for the introduction page or no passage, and several
     * methods fall back to the intro passage in that case.
     */
    private Passage currentChapter = null;
    private String bookId = "";
    private String bookCollectionId = "";
    /**
     * Page position in the pager; getCurrentChapter mirrors it for right-to-left collections and
     * subtracts one for an introduction page.
     */
    private int pageIndex = -1;
    /**
     * 0 for the first pane and 1 for the second in two-pane mode; it selects pane styles, margins,
     * cache keys and how isTargetChapter compares passages.
     */
    private int paneIndex = 0;
    private TopImageView topImage = null;
    private AnimatedImageView animatedTopImage = null;
    private TextView paneSwitchButton = null;
    private int fontSize = 0;
    private int lineHeight = 0;
    private long lastScaleTime = 0L;
    /**
     * Mode last passed to highlightElement with a non-zero value; a value of 2 forces smooth
     * scrolling in scrollToVerseRange whatever the distance.
     */
    private int scrollType = 0;
    /**
     * Set after every link is handled, so the single tap confirmed from the same touch is not also
     * sent to the screen-tap listener; the tap callback resets it.
     */
    private boolean tapSuppressed = false;
    /**
     * Set when the font size or line height changes, so the stored heading and verse positions are
     * requested again before the next use.
     */
    private boolean needsSectionPositions = false;
    private boolean needsVersePositions = false;
    /**
     * True from the moment verse positions are requested until clearVersePendingFlag runs;
     * meanwhile lookups treat the list as unavailable.
     */
    private boolean versePositionsPending = false;
    /**
     * Element id waiting for the web view to become ready; a blank value means no scroll is
     * waiting.
     */
    private String pendingScrollId = null;
    /**
     * Height covered by a header over the web view, subtracted from the measured height in
     * getVisibleHeight.
     */
    private int topOffset = 0;
    /**
     * Verse id restored from saved state; handlePageLoaded scrolls to it in preference to the
     * library's target verse.
     */
    private String savedPositionId = null;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last scroll offset read from the web view in pixels; 0 means the page is at its top.
     */
    private int scrollY = 0;
    /**
     * Time of the last touch on the web view; scroll changes within one second of it count as the
     * reader's own scrolling.
     */
    private long lastTouchTime = 0L;
    private boolean textHidden = false;
    /**
     * Quiz question counter as passed to Quiz.getQuestion; 0 means none chosen yet, and
     * getCurrentQuestion then starts at 1.
     */
    private int quizQuestion = 0;
    /**
     * Turned off briefly while the page changes its own layout, so the resulting scroll is not
     * reported as a reader position.
     */
    private boolean scrollTrackingEnabled = true;
    private GestureDetector gestureDetector = null;
    private ScaleGestureDetector scaleDetector = null;
    private OnScreenTapListener screenTapListener = null;
    private OnPageLoadedListener pageLoadedListener = null;
    private OnFontSizeChangedListener fontSizeChangedListener = null;
    private OnTextChangedListener textChangedListener = null;
    private OnScrollPositionChangedListener scrollPositionListener = null;
    private PopupLinkContract.OnPopupLinkListener popupLinkListener = null;
    private OnVerseSelectedListener verseSelectedListener = null;
    private OnAudioEventListener audioListener = null;
    private ViewerLayout.OnLayoutListener layoutListener = null;
    private OnSelectedTextListener selectedTextListener = null;
    /**
     * Scroll offset reported with the previous scroll position; it is also the top used when
     * deciding whether the plan marker has been reached.
     */
    private int lastScrollY = 0;

    /**
     * Maps this page to a book and passage through the library's page lookup, using the pane's
     * page count. When no passage is known and the book has an introduction, the introduction
     * passage is looked up instead.
     */
    private ChapterPassage resolveCurrentPosition() {
        int count = pageCountFor(getPaneIndex());
        Passage chapter = currentChapter;
        if (chapter == null) {
            chapter = getCurrentChapter();
        }
        Passage pageChapter = chapter == null && getBook().hasIntroPassage() ? getBook().getIntroPassage() : chapter;
        return getAppLibrary().findPageAt(getBookCollection(), getBook(), pageChapter, count);
    }

    /**
     * Script finds the element (or the id with an "a" suffix), then walks "id+1", "id+2", ... so a
     * verse split into several parts is treated as one range. It reports the top of the first part
     * and the bottom of the last in page coordinates. Position lists are reloaded first when
     * missing or stale after a font or line-height change.
     */
    private void scrollToElement(String elementId) {
        if (hasWebView()) {
            if (getWebView().isReady()) {
                scale = getWebView().getScale();
                if (needsSectionPositions || sectionHeadingPositions == null) {
                    loadSectionHeadingPositions();
                }
                if (versePositions == null || needsVersePositions) {
                    loadVersePositions();
                }
                evaluateJs("(function scrollToElement(id) { var found = false; var i = 0; var el = document.getElementById(id); var yTop = 0; var yBottom = 0; if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    if (yTop == 0) { yTop = rect.top; }    yBottom = rect.bottom;    found = true;  }  i++;  el = document.getElementById(id + '+' + i); }if (found) {  yTop = yTop + window.pageYOffset;  yBottom = yBottom + window.pageYOffset;  JsInterface.scrollToYPos(yTop, yBottom); } })('"
                        + elementId + "')");
                pendingScrollId = null;
            } else {
                logDebug("Not ready to scroll yet");
                pendingScrollId = elementId;
                handler.postDelayed(scrollRunnable, 100L);
            }
        }
    }

    /**
     * Decides whether this page is the library's current passage, so only that page reacts when
     * loaded. Pane 0 compares passage identity, and an introduction page matches when the library
     * has no current passage or its current passage is an introduction. Pane 1 compares chapter
     * numbers, with 0 for an introduction or missing passage, so the other book's passage with the
     * same number matches. Any other pane index gives false.
     */
    private boolean isTargetChapter() {
        AppContainer library = getAppLibrary();
        if (library == null) {
            return false;
        }
        if (getPaneIndex() == 0) {
            if (getBook().hasIntroPassage() && (currentChapter == null || currentChapter.isIntro())) {
                return !library.hasCurrentPassage() || library.getCurrentPassage().isIntro();
            }
            return currentChapter == library.getCurrentPassage();
        }
        if (getPaneIndex() == 1) {
            int number = currentChapter != null ? currentChapter.getNumber() : 0;
            int targetNumber = library.hasCurrentPassage() ? library.getCurrentPassage().getNumber() : 0;
            return number == targetNumber;
        }
        return false;
    }

    /**
     * Image layout needs both the fragment to allow it and the book to have it; when used, no web
     * view or borders are created and the top image fills the pane.
     */
    private boolean usesImageLayout() {
        return isImageLayoutAllowed() && Chapter.hasImageLayout(getBook());
    }

    /**
     * Looks up the border image configured for this edge and the current orientation; an empty
     * name means none, and loadBorderImage then skips that edge.
     */
    private String getBorderImageName(BorderPosition position) {
        Orientation orientation = isPortrait() ? Orientation.PORTRAIT : Orientation.LANDSCAPE;
        BorderImage borderImage = getAppLibrary().getSettings().getBorderImages().find(position, orientation);
        return borderImage != null ? borderImage.getFilename() : "";
    }

    /**
     * Bottom row of the frame: the corner views wrap their image width, and the centre view has
     * zero width with weight 1, so it stretches across whatever the corners leave.
     */
    private void addBottomBorderRow(LinearLayout layout) {
        LinearLayout parent = new LinearLayout(getActivity());
        parent.setOrientation(LinearLayout.HORIZONTAL);
        parent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bottomLeftBorderImage = createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F);
        parent.addView(bottomLeftBorderImage);
        bottomBorderImage = createBorderImageView(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        parent.addView(bottomBorderImage);
        bottomRightBorderImage = createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F);
        parent.addView(bottomRightBorderImage);
        layout.addView(parent);
    }

    /**
     * Turns the page index into a passage from the full or the non-empty passage list, depending
     * on "hide-empty-chapters". For example, in a right-to-left book with an introduction and 10
     * passages, the page count is 11. Page 0 gives 11 - 0 - 1 = 10, then 9 after the intro step,
     * which is the last passage; page 10 gives 0, then -1, so null is returned for the
     * introduction page. An index out of range also gives null.
     */
    private Passage getCurrentChapter() {
        Chapter book = getBook();
        if (book != null) {
            List chapters;
            if (isSettingEnabled("hide-empty-chapters")) {
                chapters = book.getNonEmptyPassages();
            } else {
                chapters = book.getAllPassages();
            }
            if (chapters != null) {
                int index = getPageIndex();
                if (getBookCollection().isRightToLeft()) {
                    index = countPages(book, chapters) - index - 1;
                }
                if (book.hasIntroPassage()) {
                    index--;
                }
                if (index >= 0 && index < chapters.size()) {
                    return (Passage) chapters.get(index);
                }
            }
        }
        return null;
    }

    /**
     * True when the page resolves to a book marked as a Bloom book; such pages load the Bloom
     * player instead of generated HTML.
     */
    private boolean isBloomPlayerChapter() {
        Chapter book = resolveCurrentPosition().getChapter();
        return book != null && book.isBloomBook();
    }

    private void selectElements(String elementId) {
        if (StringUtils.isNotBlank(elementId)) {
            evaluateJs("selectElements('" + elementId + "');");
        }
    }

    /**
     * Adds the collection's configured share message on its own line when one is set; otherwise
     * returns the text unchanged.
     */
    private String appendShareMessage(String text) {
        String message = getBookCollection().getConfig().getString("copy-share-message");
        return StringUtils.isNotBlank(message) ? text + "\n" + message : text;
    }

    /**
     * Chapter number of this page, or 0 for an introduction or unresolved page; plan handling
     * compares and increments this value.
     */
    private int getPageNumber() {
        return getCurrentChapter() != null ? getCurrentChapter().getNumber() : 0;
    }

    private boolean hasPendingScroll() {
        return StringUtils.isNotBlank(pendingScrollId);
    }

    /**
     * Adds a corner button naming the viewer, but only when the library has more than one book and
     * the setting is on. Tapping it asks the layout listener to change the viewer for this pane.
     */
    private void addViewerToggleButton(FrameLayout layout) {
        boolean showButton = isSettingEnabled("layout-config-change-viewer-button");
        if (appLibrary.getBooks().size() > 1 && showButton) {
            paneSwitchButton = new TextView(getActivity());
            paneSwitchButton.setPadding(12, 3, 12, 3);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, toPixels(2), toPixels(4), 0);
            params.gravity = Gravity.TOP | Gravity.END;
            paneSwitchButton.setLayoutParams(params);
            updatePaneButton();
            ProgressScope collection = getBookCollection();
            if (collection != null) {
                String title = collection.getViewerName();
                paneSwitchButton.setText(title);
            }
            layout.addView(paneSwitchButton);
            paneSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    layoutListener.onChangeViewer(getPaneIndex());
                }
            });
        }
    }

    /**
     * Reads a color for the current theme from the color scheme, falling back to the given CSS
     * color name when the value is blank.
     */
    private String getColorSetting(String key, String defaultValue) {
        String value = settings().getColorScheme().getValue(key, settings().getThemeName());
        return StringUtils.isNotBlank(value) ? value : defaultValue;
    }

    /**
     * The Bloom player reports whether the book can rotate; rotation permission wins, and
     * otherwise the orientation is locked to landscape or portrait as reported.
     */
    private void handleReportBookProperties(JsonObject message) {
        JsonObject params = message.getObject("params");
        boolean canRotate = params.getBoolean("canRotate");
        boolean landscape = params.getBoolean("landscape");
        if (canRotate) {
            unlockOrientation();
        } else if (landscape) {
            lockLandscape();
        } else {
            lockPortrait();
        }
    }

    /**
     * Starts the quiz at question 1 on first use; advanceQuizQuestion never moves past the number
     * of questions.
     */
    private QuizQuestion getCurrentQuestion() {
        Quiz quiz = getBook().getQuiz();
        if (quizQuestion == 0) {
            quizQuestion = 1;
        }
        return quiz.getQuestion(quizQuestion);
    }

    /**
     * An annotation without a reference gets one built from the collection, book and current
     * chapter number, with its element id as the verses; currentChapter must not be null here.
     */
    private void prepareAnnotation(Annotation annotation) {
        if (!annotation.hasReference()) {
            ProgressToken reference = new ProgressToken(getBookCollection().getId(), getBook().getId(), currentChapter.getNumber());
            reference.setVerses(annotation.getElementId());
            annotation.setReference(reference);
        }
    }

    /**
     * Turns scrollY into a position relative to verses: it divides by scale to get page y and
     * finds the first numeric verse whose top is below y - 10. The item before it, whatever its
     * id, is the start. The percent is how far the end verse still lies below the top, as a share
     * of the gap between the two. For example, scale 2 and scrollY 400 give y = 200; with start at
     * 150 and end at 250 the percent is (250 - 200) * 100 / 100 = 50. scrollToTextPosition
     * reverses this calculation.
     */
    private ScrollPosition buildScrollPosition() {
        Position previous = null;
        ScrollPosition position = null;
        if (scale > 0.0F && versePositions != null && !versePositionsPending) {
            position = new ScrollPosition();
            if (scrollY > 0) {
                position.setAtTop(false);
                int y = (int) (scrollY / scale);
                for (Position item : versePositions) {
                    if (item.getY() > y - 10 && StringUtils.isNumeric(item.getId())) {
                        position.setEndId(item.getId());
                        if (previous != null) {
                            position.setStartId(previous.getId());
                            int distance = item.getY() - previous.getY();
                            if (distance != 0) {
                                position.setPercent((item.getY() - y) * 100 / distance);
                            }
                        }
                        break;
                    }
                    previous = item;
                }
            } else {
                position.setAtTop(true);
            }
        }
        return position;
    }

    private void setViewBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }

    /**
     * Each annotation gets a reference before the batch is stored, so a batch can be saved the
     * same way as one annotation.
     */
    private void prepareAnnotations(AnnotationList annotations) {
        Iterator iterator = annotations.iterator();
        while (iterator.hasNext()) {
            prepareAnnotation((Annotation) iterator.next());
        }
    }

    /**
     * Uses the content manager's shared layout builder; only in two-pane mode is the pane
     * background color pushed into it, so the generated HTML matches its pane.
     */
    private ChapterLayoutBuilder createLayoutBuilder() {
        ChapterLayoutBuilder builder = getContentManager().getLayoutBuilder();
        if (isTwoPaneMode()) {
            builder.setPaneBackgroundColor(getPaneBackground());
        }
        return builder;
    }

    private void addTopBorderRow(LinearLayout layout) {
        LinearLayout parent = new LinearLayout(getActivity());
        parent.setOrientation(LinearLayout.HORIZONTAL);
        parent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        topLeftBorderImage = createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F);
        parent.addView(topLeftBorderImage);
        topBorderImage = createBorderImageView(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        parent.addView(topBorderImage);
        topRightBorderImage = createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F);
        parent.addView(topRightBorderImage);
        layout.addView(parent);
    }

    /**
     * Quiz pages show either every question or only the current one, as the quiz configuration
     * says.
     */
    private String buildPageContent(Chapter book) {
        Quiz quiz = book.getQuiz();
        QuizRenderer renderer = getContentManager().getQuizRenderer(getBookCollection(), book);
        return quiz.showAllQuestions() ? renderer.renderAll() : renderer.renderQuestion(getCurrentQuestion());
    }

    /**
     * Creates the web view with the pane background. Inside a border row it takes the leftover
     * width between the side images, and otherwise it fills the parent. In two-pane portrait mode
     * a 12 px gap separates the panes: bottom margin on pane 0, top margin on pane 1.
     */
    private void addReaderView(LinearLayout parentView, boolean insideBorderRow) {
        webView = createWebView(getBackgroundColor());
        webView.setAllowFullScreen(isSettingEnabled("video-allow-fullscreen"));
        ViewGroup.MarginLayoutParams params;
        if (insideBorderRow) {
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
        } else {
            params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (settings().getPaneMode() == PaneMode.TWO_PANE && isPortrait()) {
                if (getPaneIndex() == 0) {
                    params.setMargins(0, 0, 0, 12);
                } else {
                    params.setMargins(0, 12, 0, 0);
                }
            }
        }
        webView.setLayoutParams(params);
        parentView.addView(webView);
    }

    /**
     * Caps the top image at a percentage of the view height (default 45). For example, in a 1080 x
     * 1920 view the cap is 864. An 800 x 600 image has ratio 0.75, so at full width it is 810 high
     * and fits, giving MATCH_PARENT and WRAP_CONTENT. A 600 x 800 image has ratio 1.33, so full
     * width needs 1440; it is narrowed to 864 / 1.33 = 648 wide and 864 high.
     */
    private Rect computeImageRect(Drawable imageDrawable) {
        int parentWidth = viewWidth();
        double percentHeight = viewHeight() * getImageMaxHeight();
        int maxHeight = (int) (percentHeight / 100.0);
        double aspectRatio = (double) imageDrawable.getIntrinsicHeight() / imageDrawable.getIntrinsicWidth();
        int width;
        if ((int) (parentWidth * aspectRatio) > maxHeight) {
            width = (int) (maxHeight / aspectRatio);
        } else {
            width = ViewGroup.LayoutParams.MATCH_PARENT;
            maxHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return new Rect(0, 0, width, maxHeight);
    }

    /**
     * Logs the share with the selection's reference (null when nothing is selected), then opens
     * the system share chooser with a translated title.
     */
    private void sharePlainText(String text) {
        ShareHelper helper = new ShareHelper(getActivity(), settings());
        logShare("text", getSelectedPosition());
        helper.share(BaseContainer.translate("Share_Via"), text);
    }

    /**
     * Middle row of the frame: zero height with weight 1, so it takes the height that the top and
     * bottom rows leave; the web view sits between the side images.
     */
    private void addMiddleBorderRow(LinearLayout layout) {
        LinearLayout parent = new LinearLayout(getActivity());
        parent.setOrientation(LinearLayout.HORIZONTAL);
        parent.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        parent.setGravity(Gravity.CENTER);
        leftBorderImage = createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F);
        parent.addView(leftBorderImage);
        addReaderView(parent, true);
        rightBorderImage = createBorderImageView(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, 0.0F);
        parent.addView(rightBorderImage);
        layout.addView(parent);
    }

    /**
     * Border positions are logical, so in right-to-left layouts left and right views swap, corners
     * included; top and bottom are unchanged.
     */
    private ImageView getBorderView(BorderPosition position) {
        boolean rightToLeft = isRightToLeft();
        switch (position) {
            case TOP:
                return topBorderImage;
            case LEFT:
                return rightToLeft ? rightBorderImage : leftBorderImage;
            case RIGHT:
                return rightToLeft ? leftBorderImage : rightBorderImage;
            case BOTTOM:
                return bottomBorderImage;
            case TOP_LEFT:
                return rightToLeft ? topRightBorderImage : topLeftBorderImage;
            case BOTTOM_LEFT:
                return rightToLeft ? bottomRightBorderImage : bottomLeftBorderImage;
            case TOP_RIGHT:
                return rightToLeft ? topLeftBorderImage : topRightBorderImage;
            case BOTTOM_RIGHT:
                return rightToLeft ? bottomLeftBorderImage : bottomRightBorderImage;
            default:
                return null;
        }
    }

    /**
     * Single quotes in the explanation are escaped because the text is embedded in a single-quoted
     * script string. With no explanation, only the next button can be shown, and when that is not
     * wanted nothing runs.
     */
    private void showExplanation(QuizQuestion question, QuizAnswer answer, boolean withNextButton) {
        String explanation = question.getExplanation(answer);
        String javascript;
        if (StringUtils.isNotBlank(explanation)) {
            String text = getContentManager().getQuizRenderer(getBookCollection(), getBook())
                    .formatExplanation(explanation).replace("'", "\\'");
            if (withNextButton) {
                javascript = "showExplanationAndNextButton('" + text + "')";
            } else {
                javascript = "showExplanation('" + text + "')";
            }
        } else {
            if (!withNextButton) {
                return;
            }
            javascript = "showNextButton()";
        }
        evaluateJs(javascript);
    }

    /**
     * Rebuilds USFM source lines as backslash, marker, then argument and text, each added only
     * when non-empty; for example marker "c" with argument "3" and empty text gives "\c 3".
     */
    private void appendMarkerLines(List lines, StringBuilder builder) {
        for (MarkerLine line : (List<MarkerLine>) lines) {
            builder.append("\\");
            builder.append(line.getMarker());
            if (!line.getArgument().isEmpty()) {
                builder.append(" ");
                builder.append(line.getArgument());
            }
            if (!line.getText().isEmpty()) {
                builder.append(" ");
                builder.append(line.getText());
            }
            builder.append("\n");
        }
    }

    /**
     * Bloom pages expose the interface under a different name from ordinary pages; scripts
     * generated here call it as JsInterface.
     */
    private String getJsInterfaceName() {
        return isBloomPlayerChapter() ? "ParentProxy" : "JsInterface";
    }

    /**
     * With auto-advance the next question follows after the configured delay; otherwise the page
     * shows a button for the reader.
     */
    private void advanceOrShowNext() {
        if (getBook().getQuiz().getFeatures().getBoolean("auto-advance")) {
            scheduleAutoAdvance();
        } else {
            evaluateJs("showNextButton()");
        }
    }

    /**
     * Tints a mutable ARGB copy of the border bitmap so the recoloring does not touch the decoded
     * asset. Sepia maps white to the background and black to the theme text color. Dark first maps
     * white to a temporary grey, then black to the text color, then that exact grey to the
     * background. This way pixels that were white are out of reach of the black replacement even
     * when the background is near black. Other themes only map white to the background.
     */
    private Drawable tintBorderDrawable(Drawable drawable) {
        String theme = settings().getThemeName();
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap().copy(Bitmap.Config.ARGB_8888, true);
        if (theme.equals("Sepia")) {
            applyColorFilter(bitmap, Color.WHITE, getBackgroundColor(), 20);
            applyColorFilter(bitmap, Color.BLACK, GraphicsUtils.parseColor(settings().getColorScheme().getValue("TextColor", theme), Color.BLACK), 20);
        } else if (theme.equals("Dark")) {
            int grey = Color.rgb(197, 198, 199);
            applyColorFilter(bitmap, Color.WHITE, grey, 20);
            applyColorFilter(bitmap, Color.BLACK, GraphicsUtils.parseColor(settings().getColorScheme().getValue("TextColor", theme), Color.WHITE), 20);
            applyColorFilter(bitmap, grey, getBackgroundColor(), 0);
        } else {
            applyColorFilter(bitmap, Color.WHITE, getBackgroundColor(), 20);
        }
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Falls back to the introduction of the library's current book when this page has no passage;
     * it returns null when there is no library, book or introduction.
     */
    private ChapterContent getChapterContent() {
        Passage chapter = currentChapter;
        if (chapter == null) {
            AppContainer library = getAppLibrary();
            if (library == null) {
                return null;
            }
            Chapter book = library.getCurrentChapter();
            if (book == null) {
                return null;
            }
            chapter = book.getIntroPassage();
            if (chapter == null) {
                return null;
            }
        }
        return chapter.getContent();
    }

    /**
     * Loads, tints, sizes and caches one border image. The cache key adds the theme and pane index
     * to the file name because the tint depends on the theme and the background on the pane. A
     * failed asset read is logged and leaves that edge empty.
     */
    private void loadBorderImage(BorderPosition position, int fitDirection, float scaleX, float scaleY) {
        String imageName = getBorderImageName(position);
        ImageView borderView = getBorderView(position);
        if (StringUtils.isNotBlank(imageName) && borderView != null) {
            String cacheKey = imageName + "_" + settings().getThemeName() + "_" + getPaneIndex();
            Drawable image = (Drawable) getContentManager().getImageCache().get(cacheKey);
            if (image != null) {
                sizeBorderImage(borderView, image, fitDirection, scaleX, scaleY);
                setViewBackground(borderView, image);
            } else {
                try (InputStream stream = assets().open(imageName)) {
                    Drawable finalDrawable = tintBorderDrawable(Drawable.createFromStream(stream, null));
                    sizeBorderImage(borderView, finalDrawable, fitDirection, scaleX, scaleY);
                    setViewBackground(borderView, finalDrawable);
                    getContentManager().getImageCache().put(cacheKey, finalDrawable);
                } catch (IOException ex) {
                    Log.e("Images", "Failed to load border image: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Checks only the first selected element for bookmarks, then returns whatever the selection
     * listener answers for that flag.
     */
    private boolean hasSelectedAnnotations() {
        boolean hasAnnotation = false;
        if (!highlightedElements.isEmpty()) {
            SelectedElement element = (SelectedElement) highlightedElements.get(0);
            AnnotationList list = currentChapter.getAnnotations().getBookmarks(element.getId());
            if (list != null && !list.isEmpty()) {
                hasAnnotation = true;
            }
        }
        return selectedTextListener.onSelectionUpdated(getBookCollection(), hasAnnotation);
    }

    private void applyColorFilter(Bitmap bitmap, int color, int newColor, int tolerance) {
        GraphicsUtils.replaceColor(bitmap, color, newColor, tolerance);
    }

    /**
     * A configured value of 0 (unset) falls back to 45 percent of the view height.
     */
    private int getImageMaxHeight() {
        int maxHeight = getBook().getConfig().getInt("story-image-max-height");
        return maxHeight == 0 ? 45 : maxHeight;
    }

    /**
     * Scales the border art from its configured design size to the view. In portrait with a design
     * narrower than tall, width maps to width; otherwise the design's width and height swap roles.
     * Fit direction 1 sets only height (top and bottom stretch by weight), 2 only width (sides),
     * and 3 both (corners).
     */
    private void layoutBorderImages() {
        if (isBorderEnabled()) {
            BorderSize borderSize = settings().getBorderSize();
            int width = borderSize.getWidth();
            int height = borderSize.getHeight();
            float scaleX;
            float scaleY;
            if (isPortrait() && width < height) {
                scaleX = (float) viewWidth() / width;
                scaleY = (float) viewHeight() / height;
            } else {
                scaleX = (float) viewWidth() / height;
                scaleY = (float) viewHeight() / width;
            }
            loadBorderImage(BorderPosition.TOP, 1, scaleX, scaleY);
            loadBorderImage(BorderPosition.TOP_LEFT, 3, scaleX, scaleY);
            loadBorderImage(BorderPosition.TOP_RIGHT, 3, scaleX, scaleY);
            loadBorderImage(BorderPosition.LEFT, 2, scaleX, scaleY);
            loadBorderImage(BorderPosition.RIGHT, 2, scaleX, scaleY);
            loadBorderImage(BorderPosition.BOTTOM, 1, scaleX, scaleY);
            loadBorderImage(BorderPosition.BOTTOM_LEFT, 3, scaleX, scaleY);
            loadBorderImage(BorderPosition.BOTTOM_RIGHT, 3, scaleX, scaleY);
        }
    }

    /**
     * Looks up the verse id 10 page pixels above the current top; returns null until scale is
     * known and the verse positions have finished loading.
     */
    private String getCurrentVersePosition(boolean offset) {
        if (scale > 0.0F) {
            PositionList positions = versePositions;
            if (positions != null && !versePositionsPending) {
                return positions.findIdAt((int) (scrollY / scale) - 10, offset);
            }
        }
        return null;
    }

    /**
     * Places the page's top image above the content. When the passage has an image animation, its
     * size is set in device pixels (intrinsic size times density) before the crop rectangles are
     * computed from it. An animation type other than NONE gets the animated view; otherwise a
     * plain image view is used. Image layout pages get a black background. With no image name,
     * views left from an earlier load are removed.
     */
    private void loadTopImage() {
        String imageName = getTopImageUrl();
        LinearLayout topImageLayout = (LinearLayout) rootView.findViewById(R.id.content_layout);
        if (StringUtils.isNotBlank(imageName)) {
            try {
                Drawable imageDrawable = imageLoader().loadDrawable(imageName);
                if (imageDrawable != null) {
                    Passage chapter = resolveCurrentPosition().getPassage();
                    if (chapter.hasImageAnimation()) {
                        float density = getResources().getDisplayMetrics().density;
                        int width = (int) (imageDrawable.getIntrinsicWidth() * density);
                        int height = (int) (imageDrawable.getIntrinsicHeight() * density);
                        chapter.getImageAnimation().setWidth(width);
                        chapter.getImageAnimation().setHeight(height);
                    }
                    if (chapter.hasImageAnimation() && chapter.getImageAnimation().getType() != ImageAnimationType.NONE) {
                        animatedTopImage = createAnimatedTopImage(imageDrawable);
                        topImageLayout.addView(animatedTopImage, 0);
                        startTopImageTransition(chapter);
                    } else {
                        topImage = createTopImageView(imageDrawable);
                        topImageLayout.addView(topImage, 0);
                    }
                }
                int themeColor;
                if (usesImageLayout()) {
                    themeColor = Color.BLACK;
                } else {
                    themeColor = getBackgroundColor();
                }
                rootView.setBackgroundColor(themeColor);
                topImageLayout.setBackgroundColor(themeColor);
            } catch (IOException ex) {
                Log.e("Images", "Failed to load top image: " + ex.getMessage());
            } catch (OutOfMemoryError ex) {
                Log.e("Images", "Out of memory error loading image '" + imageName + "'");
            }
        } else {
            if (animatedTopImage != null) {
                topImageLayout.removeView(animatedTopImage);
            }
            if (topImage != null) {
                topImageLayout.removeView(topImage);
            }
        }
    }

    /**
     * Page count includes one extra page for the introduction when the book has one.
     */
    private int countPages(Chapter book, List chapters) {
        int count = chapters.size();
        return book.hasIntroPassage() ? count + 1 : count;
    }

    /**
     * Each instance gets a new fragment id from FragmentIds in its arguments, alongside the book,
     * collection, page and pane indexes.
     */
    public static ChapterFragment newInstance(String bookId, String bookCollectionId, int pageIndex, int paneIndex) {
        ChapterFragment fragment = new ChapterFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(FRAGMENT_ID_KEY, FragmentIds.next());
        bundle.putString("book-id", bookId);
        bundle.putString("book-collection-id", bookCollectionId);
        bundle.putInt(PAGE_INDEX_KEY, pageIndex);
        bundle.putInt(PANE_INDEX_KEY, paneIndex);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Answer elements in the quiz page have ids "answer-" plus their zero-based index.
     */
    private void changeAnswerColor(int index, String textColor, String bgColor) {
        String id = "answer-" + index;
        evaluateJs("changeAnswerColor('" + id + "', '" + textColor + "', '" + bgColor + "')");
    }

    /**
     * Duration of the top image transition, 5000 ms by default. A book with timed audio uses the
     * timing for this chapter number when it is positive. Otherwise the passage's audio gives
     * either its default duration (no file) or the file's duration when positive.
     */
    private long getPageDuration(Passage chapter) {
        long duration = 5000L;
        if (Chapter.hasTimedAudio(getBook())) {
            ChapterAudio audio = getBook().getAudio(chapter);
            if (audio != null) {
                getChapterTracker().loadTimings(getBook(), chapter);
                AudioTiming timing = audio.getTiming();
                if (timing != null) {
                    int pageDuration = timing.getDuration(chapter.getNumber());
                    if (pageDuration > 0) {
                        duration = pageDuration;
                    }
                }
            }
        } else {
            ChapterAudio audio = chapter.getAudio();
            if (audio != null) {
                if (!audio.hasFile()) {
                    duration = audio.getDefaultDuration();
                } else {
                    long fileDuration = audio.getFile().getDuration();
                    if (fileDuration > 0L) {
                        duration = fileDuration;
                    }
                }
            }
        }
        return duration;
    }

    /**
     * Handles links in the reading-plan block. "continue" opens the next chapter of the item's
     * reference. "close" hides the block and clears plan progress, with scroll tracking off for a
     * second so the layout jump is not reported. "next" saves the current item and moves to the
     * next one, opening it directly when it has no content. "view" shows the plan, and any other
     * action does nothing.
     */
    private void handlePlanAction(String action) {
        PlanItemRef progress = getAppLibrary().getPlanProgress();
        if (progress != null) {
            PlanItem item = progress.getItem();
            PlanDatabase planDatabase = new PlanDatabase(getContext(), getAppLibrary());
            ProgressToken reference;
            if (action.equals("continue")) {
                reference = new ProgressToken(item.getContent().getShareReference());
                reference.setChapterNumber(getPageNumber() + 1);
            } else {
                if (action.equals("close")) {
                    disableScrollTracking();
                    evaluateJs("hidePlanProgressBlock()");
                    scheduleResetScrollTracking();
                    getAppLibrary().getPlanProgress().clear();
                    getAppLibrary().resetPlanNavigation();
                    return;
                }
                if (!action.equals("next")) {
                    if (action.equals("view")) {
                        popupLinkListener.onViewPlan(progress);
                    }
                    return;
                }
                planDatabase.saveItemRef(progress);
                PlanItem nextItem = progress.getDay().nextItem(item);
                if (nextItem == null) {
                    return;
                }
                getAppLibrary().getPlanProgress().setItem(nextItem);
                if (!nextItem.hasContent()) {
                    nextItem.open();
                    return;
                }
                reference = nextItem.getContent();
            }
            ProgressScope collection = getBookCollection();
            getAppLibrary().resetPlanNavigation();
            popupLinkListener.onPopupLink(collection, reference, 2);
        }
    }

    /**
     * Correct answers use the right-answer colors (white on green by default), wrong ones the
     * wrong-answer colors (white on red by default).
     */
    private void applyQuizColors(int index, boolean correct) {
        String textColor;
        String bgColorKey;
        String bgDefault;
        if (correct) {
            textColor = getColorSetting("QuizRightAnswerTextColor", "white");
            bgColorKey = "QuizRightAnswerBackgroundColor";
            bgDefault = "green";
        } else {
            textColor = getColorSetting("QuizWrongAnswerTextColor", "white");
            bgColorKey = "QuizWrongAnswerBackgroundColor";
            bgDefault = "red";
        }
        changeAnswerColor(index, textColor, getColorSetting(bgColorKey, bgDefault));
    }

    private int getPageIndex() {
        return pageIndex;
    }

    /**
     * Only the first answer to a question counts, because it is marked answered at once. A right
     * answer shows its explanation immediately, with the next button unless auto-advance is on.
     * The rest continues in afterQuizAnswerComplete, straight away or after the feedback audio
     * finishes.
     */
    private void answerQuizQuestion(int answerIndex) {
        Quiz quiz = getBook().getQuiz();
        final QuizQuestion question = getCurrentQuestion();
        if (question != null && !question.isAnswered()) {
            final QuizAnswer answer = (QuizAnswer) question.getAnswers().get(answerIndex);
            boolean isRight = answer.isCorrect();
            question.setAnswered(true);
            question.setCorrect(isRight);
            applyQuizColors(answerIndex, isRight);
            if (isRight) {
                showExplanation(question, answer, !quiz.getFeatures().getBoolean("auto-advance"));
            }
            if (settings().isAudioEnabled()) {
                playAudio(getQuizFeedbackAudio(isRight), new AudioPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(AudioPlayer player) {
                        afterQuizAnswerComplete(question, answer);
                    }
                });
            } else {
                afterQuizAnswerComplete(question, answer);
            }
        }
    }

    private void resetQuizAnswerColor(int index) {
        changeAnswerColor(index, getColorSetting("QuizAnswerTextColor", "white"), getColorSetting("QuizAnswerBackgroundColor", "silver"));
    }

    private int getPaneIndex() {
        return paneIndex;
    }

    /**
     * Stays on the last question when already there, but still redraws the page.
     */
    private void advanceQuizQuestion() {
        if (quizQuestion < getBook().getQuiz().getQuestions().size()) {
            quizQuestion++;
        }
        refreshPage();
    }

    /**
     * Applies the settings' font size when this page becomes visible and its size differs, since
     * the size may have changed while another page was shown.
     */
    private void syncFontSize() {
        AppSettings readerSettings = settings();
        if (readerSettings != null) {
            int size = readerSettings.getFontSize();
            if (fontSize != size) {
                setFontSize(size);
            }
        }
    }

    /**
     * Ignored while the selection is locked; when the last verse is removed, the selection UI is
     * cleared.
     */
    private void deselectVerse(String verseId) {
        if (!isSelectionLocked()) {
            highlightedElements.removeElement(verseId);
            selectedTextListener.onSelectionChanged(getPaneIndex());
            if (highlightedElements.isEmpty()) {
                resetSelection();
            }
            evaluateJs("modifyClassOfElements('" + verseId + "', 'selected', false);");
        }
    }

    private String getHighlightColor() {
        return settings().getStyleValue("highlighting", "background-color");
    }

    /**
     * Adds a verse up to "annotation-max-select" entries. The page marks it as selected only when
     * the listener's answer from hasSelectedAnnotations is true; otherwise the verse is taken out
     * of the selection again.
     */
    private void selectVerse(String verseId) {
        if (!isSelectionLocked()) {
            int maxSelected = settings().getConfig().getInt("annotation-max-select");
            SelectionSet elements = highlightedElements;
            if (elements != null && elements.size() < maxSelected) {
                highlightedElements.addElement(verseId);
                selectedTextListener.onSelectionChanged(getPaneIndex());
                if (hasSelectedAnnotations()) {
                    evaluateJs("modifyClassOfElements('" + verseId + "', 'selected', true);");
                } else {
                    highlightedElements.removeElement(verseId);
                }
            }
        }
    }

    /**
     * Sets only the height for direction 1, only the width for 2, and both for 3, scaling the
     * image's intrinsic size by the border scale factors.
     */
    private void sizeBorderImage(ImageView borderView, Drawable imageDrawable, int fitDirection, float scaleX, float scaleY) {
        ViewGroup.LayoutParams params = borderView.getLayoutParams();
        if (fitDirection != 1) {
            if (fitDirection == 2) {
                params.width = (int) (imageDrawable.getIntrinsicWidth() * scaleX);
            } else if (fitDirection == 3) {
                params.width = (int) (imageDrawable.getIntrinsicWidth() * scaleX);
                params.height = (int) (imageDrawable.getIntrinsicHeight() * scaleY);
            }
        } else {
            params.height = (int) (imageDrawable.getIntrinsicHeight() * scaleY);
        }
        borderView.setLayoutParams(params);
    }

    /**
     * Share text for the selection: formatted verses, the optional share message, then a share
     * link line when the library can build one for the selection's reference.
     */
    private String buildSharedText() {
        ChapterPassage position = getCurrentPageContext();
        String referenceText = appendShareMessage(layoutBuilder.getShareText(getBookCollection(), position.getChapter(), position.getPassage(), highlightedElements));
        ProgressToken reference = getSelectedPosition();
        String referenceLine = getAppLibrary().buildShareUrl(reference);
        return StringUtils.isNotBlank(referenceLine) ? referenceText + "\n" + referenceLine : referenceText;
    }

    private void pauseBloomPlayer() {
        sendBloomPlayerMessage("{\"messageType\":\"control\", \"pause\":true}");
    }

    /**
     * Styles the pane button from "ui.pane1.name" or "ui.pane2.name": font, background (default
     * pane background) and a 1 dp border (default light grey) with rounded corners.
     */
    private void updatePaneButton() {
        if (paneSwitchButton != null) {
            String key;
            if (getPaneIndex() == 0) {
                key = "ui.pane1.name";
            } else {
                key = "ui.pane2.name";
            }
            applyButtonFont(getAppLibrary(), paneSwitchButton, key, getActivity());
            int bgColor = GraphicsUtils.parseColor(settings().getStyleValue(key, "background-color"), getBackgroundColor());
            int borderColor = GraphicsUtils.parseColor(settings().getStyleValue(key, "border-color"), Color.LTGRAY);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(bgColor);
            drawable.setCornerRadius(6.0F);
            drawable.setStroke(toPixels(1), borderColor);
            setViewBackground(paneSwitchButton, drawable);
        }
    }

    /**
     * Border views stretch their image to fill the view, so the sizes set in sizeBorderImage
     * decide how the art is scaled.
     */
    private ImageView createBorderImageView(int width, int height, float weight) {
        ImageView imageView = new ImageView(getActivity());
        imageView.setLayoutParams(new LinearLayout.LayoutParams(width, height, weight));
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        return imageView;
    }

    /**
     * A passage's own top image wins over the book's; the name is resolved to a path through the
     * library, and null is returned when neither has one.
     */
    private String getTopImageUrl() {
        ChapterPassage currentPosition = resolveCurrentPosition();
        Chapter book = currentPosition.getChapter();
        Passage chapter = currentPosition.getPassage();
        String imageName;
        if (chapter != null && chapter.hasTopImage()) {
            imageName = chapter.getTopImage();
        } else if (book != null && book.hasTopImage()) {
            imageName = book.getTopImage();
        } else {
            imageName = null;
        }
        return StringUtils.isNotBlank(imageName) ? getAppLibrary().resolveImagePath(imageName, getBookCollection(), book) : imageName;
    }

    /**
     * Plain layout sizes the image by computeImageRect and centers a narrowed image with equal
     * side margins. Image layout fits the image into the pane, taking off the toolbar (full-width
     * layouts), using the pane width otherwise, and taking off the bottom bar. For example, in a
     * 1080 x 1700 area a 600 x 1000 image (ratio 0.6) scales to 1020 wide, fits, and gets 30 px
     * side margins. A 1000 x 800 image (ratio 1.25) would need 2125 px of width, so its height
     * drops to 864 at the full 1080 width.
     */
    private void sizeTopImage(ImageView imageView, Drawable imageDrawable) {
        if (!usesImageLayout()) {
            Rect bounds = computeImageRect(imageDrawable);
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(bounds.width(), bounds.height());
            int margin;
            if (bounds.width() == ViewGroup.LayoutParams.MATCH_PARENT) {
                margin = 4;
            } else {
                margin = (viewWidth() - bounds.width()) / 2;
            }
            params.setMargins(margin, getBook().hasHeaderSpacing() ? toPixels(16) : toPixels(4), margin, 8);
            imageView.setLayoutParams(params);
        } else {
            int height = viewHeight();
            int width = viewWidth();
            if (isFullWidthLayout()) {
                height -= getToolbarHeight();
            } else {
                width = getPaneWidth();
            }
            if (hasBottomBar()) {
                height -= getBottomBarHeight();
            }
            float aspectRatio = (float) imageDrawable.getIntrinsicWidth() / imageDrawable.getIntrinsicHeight();
            int scaledWidth = (int) (height * aspectRatio);
            int margin;
            if (scaledWidth > width) {
                height = (int) (width / aspectRatio);
                margin = 0;
            } else {
                margin = (width - scaledWidth) / 2;
                width = scaledWidth;
            }
            ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(width, height);
            params.setMargins(margin, 4, margin, 4);
            imageView.setLayoutParams(params);
        }
    }

    /**
     * The plain top image forwards taps to the screen-tap listener like the web view does.
     */
    private TopImageView createTopImageView(Drawable imageDrawable) {
        TopImageView imageView = new TopImageView(getActivity(), null);
        sizeTopImage(imageView, imageDrawable);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setOnScreenTapListener(screenTapListener);
        imageView.setImageDrawable(imageDrawable);
        imageView.requestLayout();
        return imageView;
    }

    private ImageView getTopImageView() {
        ImageView imageView = animatedTopImage;
        return imageView == null ? topImage : imageView;
    }

    /**
     * Resets the list, then asks the page for each heading "s1", "s2", ... until one is missing,
     * each reported through addSectionHeadingPosition. The stale flag is cleared when the request
     * is sent, not when the answers arrive.
     */
    private void loadSectionHeadingPositions() {
        sectionHeadingPositions = new PositionList();
        evaluateJs("(function getSectionHeadingPositions() { var i = 1; var el = document.getElementById('s' + i); var yTop = 0; var yBottom = 0; while (el) {  var rect = el.getBoundingClientRect();  if (rect) {    yTop    = rect.top + window.pageYOffset;    yBottom = rect.bottom + window.pageYOffset;    JsInterface.addSectionHeadingPosition('s' + i, yTop, yBottom);   }  i++;  el = document.getElementById('s' + i); } })()");
        needsSectionPositions = false;
    }

    private Object createJsInterface() {
        return getApp().getJsInterfaceBuilder().build(getActivity(), this);
    }

    /**
     * Requests the position of every div with an id. Incremental mode calls addVersePosition for
     * each div and then finishedUpdatingVersePositions; the other mode sends one JSON array. The
     * pending flag stays set until clearVersePendingFlag runs, and nothing is requested before the
     * web view is ready.
     */
    private void loadVersePositions() {
        if (hasWebView() && getWebView().isReady()) {
            scale = getWebView().getScale();
            versePositions = new PositionList();
            versePositionsPending = true;
            needsVersePositions = false;
            String prefix = "(function getVersePositions() { var nodes = document.getElementsByTagName('div'); var yTop = 0; var yBottom = 0; var jsonData = [];var i; for (i = 0; i < nodes.length; i++) {   var id = nodes[i].id;   if (id != '') {     var rect = nodes[i].getBoundingClientRect();     if (rect) {      yTop    = rect.top + window.pageYOffset;       yBottom = rect.bottom + window.pageYOffset; ";
            String suffix;
            // Either one callback per verse or a single JSON array of all positions
            if (settings().getConfig().getVerseTracking().isIncremental()) {
                suffix = "       JsInterface.addVersePosition(id, yTop, yBottom);        }     }   }   JsInterface.finishedUpdatingVersePositions(); })()";
            } else {
                suffix = "         var item = {};         item[\"id\"] = id;         item[\"top\"] = yTop;         item[\"bottom\"] = yBottom;         jsonData.push(item);       }     }   }   JsInterface.addVersePositions(JSON.stringify(jsonData)); })()";
            }
            evaluateJs(prefix + suffix);
        }
    }

    /**
     * The animated image starts paused; the transition generator is attached afterwards, and
     * resumeTopImage or restartTopImage start it.
     */
    private AnimatedImageView createAnimatedTopImage(Drawable imageDrawable) {
        AnimatedImageView imageView = new AnimatedImageView(getActivity());
        sizeTopImage(imageView, imageDrawable);
        imageView.setOnScreenTapListener(screenTapListener);
        imageView.pause();
        imageView.setImageDrawable(imageDrawable);
        imageView.requestLayout();
        return imageView;
    }

    /**
     * Points the bundled Bloom player at the book file under the assets, with spaces in the path
     * encoded as %20. Extra options add a back button when the library enables it, and
     * "independent=false" when the player is not configured as independent.
     */
    private String buildPlayerUrl(Chapter book) {
        String url = ("file:///android_asset/books/" + getBookCollection().getId() + "/" + book.getId() + "/" + book.getFilename()).replace(" ", "%20");
        String params = "&allowToggleAppBar=true&initiallyShowAppBar=false&centerVertically=true&hideFullScreenButton=true&host=readerapp";
        if (getAppLibrary().isBloomBackButtonEnabled()) {
            params = params + "&showBackButton=true";
        }
        return "file:///android_asset/bloom-player/bloomplayer.htm?url=" + url
                + (!getAppLibrary().getSettings().getBloomPlayer().isIndependent() ? params + "&independent=false" : params);
    }

    private void playAudio(String id, AudioPlayer.OnCompletionListener listener) {
        audioListener.playAudioFile(id, listener);
    }

    /**
     * Only removes the selection marks in the page; the selection set is left for the caller to
     * clear.
     */
    private void deselectAllElements() {
        SelectionSet elements = highlightedElements;
        if (elements != null) {
            Iterator iterator = elements.iterator();
            while (iterator.hasNext()) {
                evaluateJs("deselectElements('" + ((SelectedElement) iterator.next()).getId() + "');");
            }
        }
    }

    /**
     * Maps a verse id to the element id used in this passage's HTML; without a passage the id is
     * used as given.
     */
    private String resolveId(String verseId) {
        Passage chapter = currentChapter;
        return chapter != null ? chapter.resolveVerseId(verseId) : verseId;
    }

    /**
     * Plays the question audio first, if any, then each answer's audio in turn starting from index
     * 0.
     */
    private void startAudioIfEnabled() {
        if (settings().isAudioEnabled()) {
            QuizQuestion question = getCurrentQuestion();
            if (question != null && question.hasAudio()) {
                if (question.hasQuestionAudio()) {
                    playAudio(question.getQuestionAudio(), new AudioPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(AudioPlayer player) {
                            playQuizAnswerAudio(0);
                        }
                    });
                } else {
                    playQuizAnswerAudio(0);
                }
            }
        }
    }

    /**
     * Marks the current plan item complete once the reader reaches its end. That needs the page to
     * be the item's last chapter (or the item has no content reference) and the visible bottom to
     * pass the "plan-progress" marker. For example, a marker at page y 3000 with scale 1.5 lies at
     * 4500 px; lastScrollY 4000 plus 600 px visible reaches 4600, so the item is saved.
     */
    private void reportPlanProgress() {
        if (getAppLibrary().hasActivePlan()) {
            PlanItemRef progress = getAppLibrary().getPlanProgress();
            PlanItem item = progress.getItem();
            boolean reachedEnd;
            if (item.hasContent()) {
                ProgressToken reference = item.getContent();
                int number = getPageNumber();
                reachedEnd = !(reference.hasEndChapter() && number < reference.getEndChapterNumber());
            } else {
                reachedEnd = true;
            }
            if (!progress.getItem().isCompleted() && reachedEnd) {
                PositionList positions = versePositions;
                if (positions != null && !versePositionsPending) {
                    int planPosition = positions.getPosition("plan-progress");
                    if (planPosition > 0) {
                        int planY = (int) (planPosition * scale);
                        int visibleHeight = getVisibleHeight();
                        if (lastScrollY + visibleHeight > planY) {
                            Log.i("ChapterFragment", "Plan item completed");
                            new PlanDatabase(getContext(), getAppLibrary()).saveItemRef(progress);
                        }
                    }
                }
            }
        }
    }

    private ReaderWebView getWebView() {
        return webView;
    }

    private void playVideoItem(Video video) {
        MediaSource source = settings().getMediaSources().find(video.getId());
        MediaLocation location = source != null ? source.getLocation() : MediaLocation.NONE;
        String resolvedUrl;
        switch (location) {
            case ASSETS:
                resolvedUrl = video.getFilename();
                break;
            case FOLDER:
            case DOWNLOAD:
                resolvedUrl = null;
                if (fileAccess().isAllowed(source, 202, 501)) {
                    if (video.hasLocalPath()) {
                        String path = video.getLocalPath();
                        if (StringUtils.isNotBlank(path)) {
                            if (path.toLowerCase().startsWith("content://")) {
                                path = FileUtils.getPath(getContext(), Uri.parse(path));
                            }
                            if (!path.toLowerCase().startsWith("file://")) {
                                resolvedUrl = "file://" + path;
                            } else {
                                resolvedUrl = path;
                            }
                        }
                    }
                    if (StringUtils.isBlank(resolvedUrl)) {
                        VideoDownloadListener listener = new VideoDownloadListener() {
                            @Override
                            public void onError(MediaRequest request) {
                                onFallback(request);
                            }

                            @Override
                            public void onComplete(MediaRequest request) {
                                if (request.isSuccessful()) {
                                    playVideoItem(request.getVideo());
                                }
                            }

                            @Override
                            public void onFallback(MediaRequest request) {
                                if (request.getMediaType() == MediaType.VIDEO) {
                                    popupLinkListener.onPlayVideo(request.getVideo());
                                }
                            }

                            @Override
                            public void onStream(MediaRequest request) {
                                if (request.getVideo().isOnlineVideo()) {
                                    openVideoItem(request.getVideo());
                                } else {
                                    openVideoFile(request.getVideo().getFilename());
                                }
                            }
                        };
                        VideoDownloadRequest downloadRequest = new VideoDownloadRequest(source, video);
                        new BaseListFragment.DownloadTask(downloadRequest, listener).execute(new String[0]);
                    }
                }
                break;
            default:
                resolvedUrl = null;
                break;
        }
        if (StringUtils.isNotBlank(resolvedUrl)) {
            String videoId = "VIDEO" + getChapterContent().getVideos().indexOf(video);
            evaluateJs("playVideoFile(\"" + videoId + "\", \"" + resolvedUrl + "\")");
        }
    }

    private void disableScrollTracking() {
        scrollTrackingEnabled = false;
    }

    /**
     * Dispatches page links by prefix after normalizing them: selection, audio, bookmarks, notes,
     * references, images, quiz, plan and video actions. Http, https and mailto open a viewer, and
     * tel opens the dialer. "Q-ANSWER-" must be tested before "Q-NEXT". An unrecognized link still
     * sets tapSuppressed, so the tap that made it is not treated as a screen tap.
     */
    private void handleUrlAction(String url) {
        String action = TextUtils.normalizeLink(url);
        ProgressScope collection = getBookCollection();
        Activity activity = getActivity();
        if (action.startsWith("SELECT-")) {
            selectVerse(action.substring(7));
        } else if (action.startsWith("DESELECT-")) {
            deselectVerse(action.substring(9));
        } else if (action.startsWith("A-")) {
            playAudio(action.substring(2), null);
        } else if (action.startsWith("B-")) {
            // Bookmark link: the selection is replaced by the annotation's element, and the
            // selection listener is told whether it has a bookmark.
            int index = Integer.parseInt(action.substring(2));
            Annotation annotation = (Annotation) getChapterContent().getAnnotations().get(index);
            clearHighlights();
            highlightedElements.addElement(annotation.getElementId());
            hasSelectedAnnotations();
            selectElements(annotation.getElementId());
        } else if (action.startsWith("F-")) {
            int index = Integer.parseInt(action.substring(2));
            popupLinkListener.onFootnoteClicked(collection, index, getChapterContent());
        } else if (action.startsWith("E-")) {
            int index = Integer.parseInt(action.substring(2));
            popupLinkListener.onEndnoteClicked(collection, index, getChapterContent());
        } else if (action.startsWith("G-")) {
            int collectionIndex = StringUtils.parseInt(action);
            int offset = StringUtils.parseLastInt(action);
            if (collectionIndex < getAppLibrary().getBooks().size()) {
                ProgressScope target = (ProgressScope) getAppLibrary().getBooks().get(collectionIndex);
                popupLinkListener.onBookCollectionLink(target, offset);
            }
        } else if (action.startsWith("I-")) {
            int index = Integer.parseInt(action.substring(2));
            popupLinkListener.onImageClicked(index, getChapterContent());
        } else if (action.startsWith("N-")) {
            int index = Integer.parseInt(action.substring(2));
            Annotation annotation = (Annotation) getChapterContent().getAnnotations().get(index);
            popupLinkListener.onNoteClicked(annotation);
        } else if (action.startsWith("PLAN-")) {
            handlePlanAction(action.substring(5));
        } else if (action.startsWith("X-")) {
            int index = Integer.parseInt(action.substring(2));
            popupLinkListener.onCrossReferenceClicked(collection, index, getChapterContent());
        } else if (action.startsWith("Q-ANSWER-")) {
            // substring(2) leaves "ANSWER-n", and the number is extracted from that.
            answerQuizQuestion(StringUtils.extractInt(action.substring(2)));
        } else if (action.startsWith("Q-NEXT")) {
            advanceQuizQuestion();
        } else if (action.startsWith("R-")) {
            int index = Integer.parseInt(action.substring(2));
            ProgressToken reference = getChapterContent().getReference(index);
            popupLinkListener.onPopupLink(collection, reference, 0);
        } else if (action.startsWith("V-")) {
            String verseId = action.substring(2);
            verseSelectedListener.onVerseSelected(verseId);
        } else if (action.startsWith("VIDEO-")) {
            playVideoByIndex(Integer.parseInt(action.substring(6)));
        } else if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            if (activity != null) {
                activity.startActivity(intent);
            }
        } else if (url.startsWith("tel:")) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            if (activity != null) {
                activity.startActivity(intent);
            }
        }
        tapSuppressed = true;
    }

    /**
     * When the native player is available, direct URLs play as files and others are rebuilt for
     * the configured video format and played as online video. Otherwise the URL is opened with an
     * external viewer.
     */
    private void openVideoItem(Video video) {
        if (isNativePlayerAvailable()) {
            String videoId = "VIDEO" + getChapterContent().getVideos().indexOf(video);
            boolean direct = video.isDirectUrl();
            String url = video.getUrl();
            String function;
            if (direct) {
                function = "playVideoFile('";
            } else {
                url = Video.buildUrl(url, true, settings().getVideoFormat());
                function = "playOnlineVideo('";
            }
            evaluateJs(function + videoId + "', '" + url + "')");
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(video.getUrl()));
            Context context = getActivity();
            if (context != null) {
                context.startActivity(intent);
            }
        }
    }

    /**
     * Rebuilds USFM source for the editor. The introduction page gets the book's header, title and
     * introduction lines. The first passage of a book without an introduction also gets the header
     * and title lines. saveEditedText clears those lines in the same cases before parsing, so they
     * are not duplicated.
     */
    private void loadEditorContent() {
        StringBuilder builder = new StringBuilder();
        Chapter book = getBook();
        FontManager.INSTANCE.applyFont(appLibrary, editor, "body", typeface);
        if (book != null) {
            currentChapter = getCurrentChapter();
            if (book.hasIntroPassage() && currentChapter == null) {
                appendMarkerLines(book.getHeaderLines(), builder);
                appendMarkerLines(book.getTitleLines(), builder);
                appendMarkerLines(book.getIntroPassage().getMarkerLines(), builder);
            } else if (currentChapter != null) {
                if (!book.hasIntroPassage() && currentChapter == book.getFirstPassage()) {
                    appendMarkerLines(book.getHeaderLines(), builder);
                    appendMarkerLines(book.getTitleLines(), builder);
                }
                appendMarkerLines(currentChapter.getMarkerLines(), builder);
            }
            fontSize = settings().getFontSize();
            editor.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
            editor.setText(builder.toString());
            editor.refreshFormatting();
            editorHelper.update();
        }
    }

    /**
     * Borders need settings that allow them, the library showing them for this page, and the
     * "border-enabled" preference, which defaults to true.
     */
    private boolean isBorderEnabled() {
        boolean hasBorders;
        if (settings().canShowBorder()) {
            ChapterPassage currentPosition = resolveCurrentPosition();
            hasBorders = getAppLibrary().showBorder(currentPosition.getChapter(), currentPosition.getPassage());
        } else {
            hasBorders = false;
        }
        return hasBorders ? settings().getPreferences().getBoolean("border-enabled", true) : hasBorders;
    }

    /**
     * Reads the answers aloud one after another: resets the previous answer's color, highlights
     * this one and plays its audio, then moves to index + 1 when it finishes. The chain stops at
     * the first answer without audio or past the last answer.
     */
    private void playQuizAnswerAudio(final int index) {
        QuizQuestion question = getCurrentQuestion();
        if (question != null) {
            if (index > 0) {
                resetQuizAnswerColor(index - 1);
            }
            if (index < question.getAnswers().size()) {
                QuizAnswer answer = (QuizAnswer) question.getAnswers().get(index);
                if (answer.hasAudio()) {
                    AudioPlayer.OnCompletionListener listener = new AudioPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(AudioPlayer player) {
                            playQuizAnswerAudio(index + 1);
                        }
                    };
                    highlightAnswer(index);
                    playAudio(answer.getAudioFile(), listener);
                }
            }
        }
    }

    /**
     * Renders the page. Hidden text and a page that cannot be resolved both clear the web view.
     * Image layout pages only tell the chapter tracker which passage is shown. Otherwise it builds
     * quiz, introduction or chapter HTML, or loads the Bloom player for Bloom books with the pane
     * button hidden. A chapter that is the library's current passage first triggers the
     * audio-chapter handling.
     */
    private void displayPage() {
        Chapter book = getBook();
        ProgressScope collection = getBookCollection();
        if (isTextHidden()) {
            if (!hasWebView()) {
                return;
            }
        } else {
            if (book == null) {
                return;
            }
            currentChapter = getCurrentChapter();
            logDebug("displayPageInViewer: " + getPageTitle());
            getContentManager().onDisplayChapter(collection, book, currentChapter);
            loadTopImage();
            Passage chapter;
            boolean missing;
            if (pageCountFor(getPaneIndex()) > 0) {
                ChapterPassage pageContext = resolveCurrentPosition();
                book = pageContext.getChapter();
                chapter = pageContext.getPassage();
                missing = book == null || chapter == null;
            } else {
                chapter = currentChapter;
                missing = false;
            }
            if (!missing) {
                if (!usesImageLayout()) {
                    layoutBorderImages();
                    String chapterHtml;
                    if (book.isQuiz()) {
                        chapterHtml = buildPageContent(book);
                    } else if (book.hasIntroPassage() && chapter == null) {
                        getChapterTracker().setChapter(book, book.getIntroPassage());
                        layoutBuilder = createLayoutBuilder();
                        chapterHtml = layoutBuilder.buildIntroduction(collection, book);
                    } else if (chapter != null) {
                        if (chapter == getAppLibrary().getCurrentPassage()) {
                            onAudioChapterDisplayed();
                        }
                        getChapterTracker().setChapter(book, chapter);
                        layoutBuilder = createLayoutBuilder();
                        chapterHtml = layoutBuilder.buildChapter(collection, book, chapter);
                    } else {
                        chapterHtml = "";
                    }
                    fontSize = settings().getFontSize();
                    if (hasWebView()) {
                        ReaderWebView view = getWebView();
                        view.setFullyZoomedOut(false);
                        if (isBloomPlayerChapter()) {
                            if (paneSwitchButton != null) {
                                paneSwitchButton.setVisibility(View.INVISIBLE);
                            }
                            view.loadUrl(buildPlayerUrl(book));
                            return;
                        }
                        if (paneSwitchButton != null) {
                            paneSwitchButton.setVisibility(View.VISIBLE);
                        }
                        view.loadContent(chapterHtml);
                    }
                    return;
                }
                Passage trackedChapter = chapter == null ? book.getIntroPassage() : chapter;
                getChapterTracker().setChapter(book, trackedChapter);
                return;
            }
            if (!hasWebView()) {
                return;
            }
        }
        getWebView().clear();
    }

    /**
     * True within one second of the last touch on the web view.
     */
    private boolean wasRecentlyTouched() {
        return System.currentTimeMillis() - lastTouchTime < 1000L;
    }

    /**
     * Index comes from a "VIDEO-n" link; the video is kept so playCurrentVideo can try it again,
     * and an index beyond the list is ignored.
     */
    private void playVideoByIndex(int index) {
        ChapterContent content = getChapterContent();
        VideoList videos;
        if (content != null) {
            videos = content.getVideos();
        } else {
            videos = null;
        }
        if (videos != null && index < videos.size()) {
            Video video = videos.get(index);
            currentVideo = video;
            if (video.isFileVideo()) {
                playVideoItem(video);
            } else if (video.isOnlineVideo()) {
                openVideoItem(video);
            }
        }
    }

    /**
     * Ignored when the question changed in the meantime. For a wrong answer the correct one is
     * revealed: after one second when audio is off, or at once when the feedback audio has already
     * made the pause. A negative correct index stops here.
     */
    private void afterQuizAnswerComplete(final QuizQuestion question, final QuizAnswer answer) {
        if (question == getCurrentQuestion()) {
            if (!answer.isCorrect()) {
                final int correctIndex = question.getCorrectAnswerIndex();
                if (correctIndex < 0) {
                    return;
                }
                if (!settings().isAudioEnabled()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            applyQuizColors(correctIndex, true);
                            finishQuizAnswer(question, answer);
                        }
                    }, 1000L);
                    return;
                }
                applyQuizColors(correctIndex, true);
            }
            finishQuizAnswer(question, answer);
        }
    }

    /**
     * Double quotes in the JSON are escaped because it is embedded in a double-quoted script
     * string; the script runs on the UI thread and only for Bloom pages.
     */
    private void sendBloomPlayerMessage(final String message) {
        if (isBloomPlayerChapter()) {
            getReaderActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String escaped = message.replace("\"", "\\\"");
                    getWebView().runScript("window.BloomPlayer.receiveMessage(\"" + escaped + "\")");
                }
            });
        }
    }

    /**
     * Ignored when the question changed. With explanation audio, the explanation is shown while it
     * plays and the next step follows afterwards; with auto-advance the explanation is shown and
     * the next question is scheduled; otherwise the explanation comes with a next button.
     */
    private void finishQuizAnswer(QuizQuestion question, QuizAnswer answer) {
        Quiz quiz = getBook().getQuiz();
        if (question == getCurrentQuestion()) {
            String explanationAudio = question.getExplanationAudio(answer);
            if (settings().isAudioEnabled() && StringUtils.isNotBlank(explanationAudio)) {
                showExplanation(question, answer, false);
                playAudio(explanationAudio, new AudioPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(AudioPlayer player) {
                        advanceOrShowNext();
                    }
                });
            } else if (quiz.getFeatures().getBoolean("auto-advance")) {
                showExplanation(question, answer, false);
                scheduleAutoAdvance();
            } else {
                showExplanation(question, answer, true);
            }
        }
    }

    private boolean hasTopImage() {
        return getTopImageView() != null;
    }

    /**
     * Runs when the page finishes loading, but only for the library's current passage and not for
     * Bloom pages. It scrolls to the saved position, or else the library's target verse. When
     * verse highlighting is requested, the verse is colored, scrolled to and faded, and the
     * request is cleared so it happens once. Audio search and the quiz's spoken question follow.
     */
    private void handlePageLoaded() {
        updateCurrentPosition();
        Passage chapter = currentChapter;
        Log.i("App", "Page loaded: " + new ProgressToken(bookCollectionId, bookId, chapter != null ? chapter.getNumber() : 0).getShareReference());
        if (!isBloomPlayerChapter() && isTargetChapter()) {
            resumeWebView();
            pageLoadedListener.onPageLoaded();
            String positionId = savedPositionId;
            if (positionId == null) {
                positionId = getAppLibrary().getTargetVerse();
            }
            if (StringUtils.isNotBlank(positionId)) {
                String elementId = resolveId(positionId);
                logDebug("Scroll to verse: " + elementId);
                logDebug("Verse highlighting: " + StringUtils.booleanToString(settings().isHighlightVerse()));
                if (settings().isHighlightVerse()) {
                    String color = getHighlightColor();
                    highlightElement(elementId, color, 1, true);
                    settings().setHighlightVerse(false);
                    if (StringUtils.isNotBlank(color)) {
                        fadeElement(elementId, color, settings().getFadeToColor(), "");
                    }
                } else {
                    scrollToElement(elementId);
                }
            }
            searchForAudio();
            if (Chapter.isQuizBook(getBook()) && !getBook().getQuiz().showAllQuestions()) {
                startAudioIfEnabled();
            }
        }
    }

    private boolean hasWebView() {
        return getWebView() != null;
    }

    /**
     * Reports the reader's position whenever the web view scrolls. Only scrolls within a second of
     * a touch are reported, so programmatic scrolling does not overwrite the saved place. The
     * report carries both the previous and the new scroll offset.
     */
    private void saveScrollPosition() {
        if (scrollTrackingEnabled) {
            if (versePositions == null || needsVersePositions) {
                loadVersePositions();
            }
            if (hasWebView()) {
                scrollY = getWebView().getScrollYPosition();
                if (wasRecentlyTouched()) {
                    ScrollPosition position = buildScrollPosition();
                    if (position != null) {
                        position.setPreviousScrollY(lastScrollY);
                        lastScrollY = getWebView().getScrollYPosition();
                        position.setScrollY(lastScrollY);
                        reportPlanProgress();
                        scrollPositionListener.onScrollPositionChanged(position, bookCollectionId);
                    }
                }
            }
        }
    }

    private void resetSelection() {
        selectedTextListener.onSelectionCleared();
    }

    /**
     * Delay comes from "auto-advance-delay", 2000 ms when unset.
     */
    private void scheduleAutoAdvance() {
        int delay = getBook().getQuiz().getFeatures().getInt("auto-advance-delay", 2000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                advanceQuizQuestion();
            }
        }, delay);
    }

    /**
     * Removes the selected highlights from the passage and from the page, returning the removed
     * annotations so their removal can be saved.
     */
    private AnnotationList removeHighlights() {
        AnnotationList removed = currentChapter.removeHighlights(highlightedElements);
        Iterator iterator = highlightedElements.iterator();
        while (iterator.hasNext()) {
            evaluateJs("removeHighlightingFromElements('" + ((SelectedElement) iterator.next()).getId() + "');");
        }
        return removed;
    }

    private void highlightAnswer(int index) {
        changeAnswerColor(index, getColorSetting("QuizAnswerTextColor", "white"), getColorSetting("QuizAnswerHighlightBackgroundColor", "grey"));
    }

    /**
     * Clearing the content layout also releases the web view, so a new one is created on the next
     * build.
     */
    private void removePaneViews(ViewGroup referenceView, ViewGroup topLayout) {
        if (topLayout != null) {
            topLayout.removeAllViews();
            releaseWebView();
        }
        if (referenceView != null) {
            TextView button = paneSwitchButton;
            if (button != null) {
                referenceView.removeView(button);
            }
        }
    }

    private void scheduleResetScrollTracking() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollTrackingEnabled = true;
            }
        }, 1000L);
    }

    /**
     * Fades each part of the element (id, id + "a", id + "+1", ...) between the two colors over
     * 3000 ms.
     */
    private void fadeElement(String elementId, String fromColor, String toColor, String suffix) {
        evaluateJs("(function fadeElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  fade(el, "
                + ColorConverter.toJsArray(fromColor) + ", " + ColorConverter.toJsArray(toColor) + ", '" + suffix
                + "', 3000);  i++;  el = document.getElementById(id + '+' + i); } })('" + elementId + "')");
    }

    /**
     * Wires the editor's text changes to the text-changed listener, then loads the body font and
     * the page source.
     */
    private void initEditor() {
        editor = (UsfmEditor) rootView.findViewById(R.id.usfm_editor);
        editorHelper = new EditorHelper(editor);
        editor.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                textChangedListener.onTextChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
            }
        });
        typeface = FontManager.INSTANCE.getTypeface(getApp(), getAppLibrary(), "body");
        loadEditorContent();
    }

    private void resumeBloomPlayer() {
        sendBloomPlayerMessage("{\"messageType\":\"control\", \"resume\":true}");
    }

    /**
     * Starts an audio search at most once per book, because the "searched-for-audio" property is
     * set before searching. It needs searching allowed, audio mode off, audio files in the book,
     * an FCBH, download or folder source, and a search configuration.
     */
    private void searchForAudio() {
        Chapter book = getBook();
        if (!AppEnvironment.isAudioSearchDisabled() && getAudioMode() == AudioMode.OFF && book.hasAudioFiles()
                && !book.getProperties().getBoolean("searched-for-audio", false)
                && (book.hasAudioSource(MediaLocation.FCBH) || book.hasAudioSource(MediaLocation.DOWNLOAD) || book.hasAudioSource(MediaLocation.FOLDER))) {
            book.getProperties().setBoolean("searched-for-audio", true);
            AudioSearchConfig config = getContentManager().getAudioSearchConfig();
            if (config != null) {
                AudioSearchTask task = new AudioSearchTask();
                task.setConfig(config);
                task.setLibrary(getAppLibrary());
                task.setBook(book);
                task.execute(new Void[0]);
            }
        }
    }

    /**
     * Rebuilds the page views from scratch: three border rows around the web view, or the web view
     * alone. Image layout pages get no web view, and displayPage then only records the passage.
     */
    private void refreshLayout() {
        FrameLayout referenceView = (FrameLayout) rootView.findViewById(R.id.viewer_frame);
        LinearLayout topLayout = (LinearLayout) rootView.findViewById(R.id.content_layout);
        removePaneViews(referenceView, topLayout);
        if (!usesImageLayout()) {
            if (isBorderEnabled()) {
                addTopBorderRow(topLayout);
                addMiddleBorderRow(topLayout);
                addBottomBorderRow(topLayout);
            } else {
                addReaderView(topLayout, false);
            }
            addViewerToggleButton(referenceView);
            setupWebView();
        }
        displayPage();
    }

    /**
     * Pinch zoom gets its own detector only when the "pinch-zoom" setting is on; double taps
     * always go to the screen-tap listener.
     */
    private void setupGestureDetectors() {
        gestureDetector = new GestureDetector(getActivity(), this);
        gestureDetector.setOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onDoubleTap(MotionEvent event) {
                screenTapListener.onScreenDoubleTap();
                return true;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                if (!tapSuppressed) {
                    screenTapListener.onScreenTap();
                }
                tapSuppressed = false;
                return false;
            }
        });
        if (isPinchZoomEnabled()) {
            scaleDetector = new ScaleGestureDetector(getActivity(), new PinchZoomListener());
        }
    }

    private String getQuizFeedbackAudio(boolean isRight) {
        return getBook().getQuiz().getFeedbackAudio(isRight);
    }

    /**
     * The transition lasts as long as the page audio (see getPageDuration), and this fragment is
     * notified when it ends.
     */
    private void startTopImageTransition(Passage chapter) {
        if (chapter.hasImageAnimation()) {
            long duration = getPageDuration(chapter);
            TopImageTransitionGenerator generator = new TopImageTransitionGenerator(chapter.getImageAnimation(), duration);
            animatedTopImage.setTransitionGenerator(generator);
            animatedTopImage.setTransitionListener(this);
        }
    }

    /**
     * Measured web view height less the header offset; scrolling decisions treat only this part as
     * visible.
     */
    private int getVisibleHeight() {
        return getWebView().getMeasuredHeight() - getHeaderOffset();
    }

    /**
     * Connects web view events to this fragment: link clicks go to handleUrlAction unless the page
     * is a Bloom page, load completion to handlePageLoaded, readiness to any pending scroll, and
     * scroll changes to saveScrollPosition.
     */
    private void setupJsInterface(ReaderWebView view, String jsInterfaceName) {
        Object jsObject = createJsInterface();
        view.setup(new WebViewListener() {
            @Override
            public boolean shouldHandleLinks() {
                return !isBloomPlayerChapter();
            }

            @Override
            public void onLinkClicked(String url) {
                handleUrlAction(url);
            }

            @Override
            public void onPageFinished() {
                handlePageLoaded();
            }

            @Override
            public void onReady() {
                if (hasPendingScroll()) {
                    scrollToElement(pendingScrollId);
                }
            }

            @Override
            public void onScrollChanged() {
                saveScrollPosition();
            }
        }, getActivity(), jsObject, jsInterfaceName);
    }

    /**
     * Does nothing when there is no web view, as in image layout or after release.
     */
    private void evaluateJs(String js) {
        if (hasWebView()) {
            getWebView().runScript(js);
        }
    }

    private int getBackgroundColor() {
        return GraphicsUtils.parseColor(getPaneBackground(), Color.WHITE);
    }

    /**
     * The touch listener feeds the pinch detector (if any) before the tap detector and stamps the
     * touch time that wasRecentlyTouched checks.
     */
    private void setupWebView() {
        ReaderWebView view = getWebView();
        setupJsInterface(view, getJsInterfaceName());
        view.setBackgroundColor(getBackgroundColor());
        view.configure();
        setupGestureDetectors();
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (scaleDetector != null) {
                    scaleDetector.onTouchEvent(event);
                }
                boolean handled = gestureDetector.onTouchEvent(event);
                lastTouchTime = System.currentTimeMillis();
                return handled;
            }
        });
        if (isLongPressSelectDisabled()) {
            view.disableLongPressSelect();
        }
        view.applySettings();
    }

    /**
     * Stores the annotation for this page through the annotation controller, then saves all
     * annotations.
     */
    private void addAnnotation(Annotation annotation) {
        AnnotationController controller = new AnnotationController(getApp(), getAppLibrary());
        prepareAnnotation(annotation);
        controller.addAnnotation(getBookCollection(), getBook(), getCurrentChapter(), annotation);
        getContentManager().saveAnnotations();
    }

    /**
     * Two-pane mode styles each pane from "ui.pane1" or "ui.pane2"; single pane uses
     * "ui.background".
     */
    private String getPaneBackground() {
        String key = settings().getPaneMode() == PaneMode.TWO_PANE ? getPaneIndex() == 0 ? "ui.pane1" : "ui.pane2" : "ui.background";
        return settings().getStyleValue(key, "background-color");
    }

    private void addAnnotations(AnnotationList annotations) {
        AnnotationController controller = new AnnotationController(getApp(), getAppLibrary());
        prepareAnnotations(annotations);
        controller.addAnnotations(getBookCollection(), getBook(), getCurrentChapter(), annotations);
        getContentManager().saveAnnotations();
    }

    /**
     * Long-press selection is off without a collection, when the collection does not allow it, and
     * for quiz books.
     */
    private boolean isLongPressSelectDisabled() {
        ProgressScope collection = getBookCollection();
        return collection == null || !collection.getConfig().getBoolean("bc-allow-long-press-select") || Chapter.isQuizBook(getBook());
    }

    private void removeAnnotations(AnnotationList annotations) {
        new AnnotationController(getApp(), getAppLibrary()).removeAnnotations(getBookCollection(), getBook(), getCurrentChapter(), annotations);
        getContentManager().saveAnnotations();
    }

    /**
     * Loads the book's content on first access, so callers get a loaded book or null.
     */
    private Chapter getBook() {
        if (hasCurrentBook()) {
            ProgressScope collection = getBookCollection();
            if (collection != null) {
                Chapter book = collection.getChapter(getBookId());
                if (book != null && !book.isLoaded()) {
                    getContentManager().loadBook(collection, book);
                }
                return book;
            }
        }
        return null;
    }

    private boolean isPinchZoomEnabled() {
        return isSettingEnabled("pinch-zoom");
    }

    /**
     * Parses the edited text back into the page. An introduction page parses into the
     * introduction, and a book without passages or introduction is parsed whole. The book is saved
     * afterwards.
     */
    private void saveEditedText() {
        List lines = StringUtils.split(editor.getText().toString(), '\n');
        Chapter book = getBook();
        UsfmParser parser = new UsfmParser(getAppLibrary());
        boolean clearHeader;
        if (currentChapter != null && !currentChapter.isIntro()) {
            clearHeader = !book.hasIntroPassage() && currentChapter == book.getFirstPassage();
        } else {
            clearHeader = true;
        }
        // Editing the introduction, a page with no chapter or the first chapter of a book without
        // an introduction replaces the header and title lines, where loadEditorContent added them.
        if (clearHeader) {
            book.getHeaderLines().clear();
            book.getTitleLines().clear();
        }
        if (currentChapter != null) {
            parser.parseChapter(lines, book, currentChapter);
        } else if (book.hasIntroPassage()) {
            parser.parseChapter(lines, book, book.getIntroPassage());
        } else {
            parser.parseBook(lines, book);
        }
        getContentManager().saveBook(book);
    }

    /**
     * With paged books the page lookup decides the book and passage; otherwise this page's book
     * and passage are used directly.
     */
    private ChapterPassage getCurrentPageContext() {
        Chapter book = getBook();
        Passage chapter = currentChapter;
        int count = pageCountFor(getPaneIndex());
        return count > 0 ? getAppLibrary().findPageAt(getBookCollection(), book, chapter, count) : new ChapterPassage(book, chapter);
    }

    private boolean isNativePlayerAvailable() {
        return true;
    }

    /**
     * Saves the verse at the top of the page only when the reader has scrolled away from the top.
     */
    private void saveScrollState(Bundle outState) {
        if (scrollY > 0) {
            String position = getCurrentVersePosition(true);
            if (StringUtils.isNotBlank(position)) {
                outState.putString("state-current-position-id", position);
                logDebug("Save position: " + position);
            }
        }
    }

    public boolean isPopupShowing() {
        PopupWindow window = popupWindow;
        return window != null && window.isShowing();
    }

    /**
     * Falls back to the library's default collection when the id is not found.
     */
    public ProgressScope getBookCollection() {
        ProgressScope collection = getAppLibrary().findBook(bookCollectionId);
        return collection == null ? getAppLibrary().getDefaultBook() : collection;
    }

    /**
     * Restores a position from buildScrollPosition. With both ends numeric, the offset is end -
     * (end - start) * percent / 100, times scale; for example 250 - 100 * 50 / 100 = 200 page
     * pixels, 400 at scale 2. With only one numeric end, that verse is placed 10 percent of the
     * visible height below the top. Nothing happens while the verse positions are still loading.
     */
    public void scrollToTextPosition(ScrollPosition position) {
        if (position != null && hasWebView()) {
            if (position.isAtTop()) {
                getWebView().scrollToY(0, true);
            } else {
                if (versePositions == null || needsVersePositions) {
                    loadVersePositions();
                }
                if (versePositions != null && !versePositionsPending) {
                    int visibleHeight = getVisibleHeight();
                    String startId = position.getStartId();
                    String endId = position.getEndId();
                    boolean isNumStart = StringUtils.isNumeric(position.getStartId());
                    boolean isNumEnd = StringUtils.isNumeric(position.getEndId());
                    int pos = -1;
                    if (isNumStart && isNumEnd) {
                        int startPos = versePositions.getPosition(startId);
                        int endPos = versePositions.getPosition(endId);
                        if (startPos >= 0 && endPos >= 0) {
                            pos = (int) (Math.max(0, endPos - (endPos - startPos) * position.getPercent() / 100) * scale);
                        }
                    } else if (!isNumStart && isNumEnd) {
                        int endPos = versePositions.getPosition(endId);
                        if (endPos >= 0) {
                            pos = (int) (endPos * scale) - (int) (visibleHeight * 0.1);
                        }
                    } else if (isNumStart) {
                        int startPos = versePositions.getPosition(startId);
                        if (startPos >= 0) {
                            pos = (int) (startPos * scale) - (int) (visibleHeight * 0.1);
                        }
                    }
                    if (pos >= 0) {
                        getWebView().scrollToY(pos, true);
                    }
                }
            }
        }
    }

    public String getBookId() {
        return bookId;
    }

    public void scrollToTop(boolean smooth) {
        getWebView().scrollToY(0, smooth);
    }

    public boolean isTextHidden() {
        return textHidden;
    }

    /**
     * Ignored while an earlier scroll is still waiting for the web view.
     */
    public void scrollToVerseNumber(int verseNumber) {
        if (!hasPendingScroll()) {
            scrollToElement(resolveId(Integer.toString(verseNumber)));
        }
    }

    public void setTopOffset(int offset) {
        topOffset = offset;
    }

    /**
     * Only the top is kept; the bottom argument is not used.
     */
    public void addSectionHeadingPosition(String id, String yTop, String yBottom) {
        sectionHeadingPositions.add(id, StringUtils.parseInt(yTop));
    }

    public void annotateSelection() {
        selectedTextListener.onAnnotateSelection(getBookCollection(), getBook(), currentChapter, highlightedElements);
        clearHighlights();
    }

    /**
     * Parts of a split verse ("7+1") are skipped. Numeric ids are reduced to their verse number
     * and only the first position of each verse is kept. Other ids, such as headings or the plan
     * marker, are stored as given.
     */
    public void addVersePosition(String key, String yTop, String yBottom) {
        if (!key.contains("+")) {
            int pos = StringUtils.parseInt(yTop);
            if (StringUtils.isNumeric(key)) {
                key = StringUtils.getVerseNumberPart(key);
                if (versePositions.contains(key)) {
                    // keep the first position of a verse
                    return;
                }
            }
            versePositions.add(key, pos);
        }
    }

    public void setTextHidden(boolean hidden) {
        textHidden = hidden;
    }

    public void clearVersePendingFlag() {
        versePositionsPending = false;
    }

    public void logMessage(String message) {
        Log.d("ChapterFragment", message);
    }

    public void retrieveSelectedTextForShare() {
        retrieveSelectedText(2);
    }

    /**
     * Parses a message from the Bloom player. Analytics, navigation bar and progress messages are
     * ignored; book properties set the orientation; the back button goes back on the UI thread;
     * error and unknown messages are logged.
     */
    public void onBloomPlayerMessage(String data) {
        logDebug("Bloom Player Message: " + data);
        JsonObject message = new JsonParser().parse(data);
        String messageType = message.getString("messageType");
        String text;
        String tag;
        switch (messageType) {
            case "sendAnalytics":
            case "hideNavBar":
            case "showNavBar":
            case "updateBookProgressReport":
                return;
            case "reportBookProperties":
                handleReportBookProperties(message);
                return;
            case "backButtonClicked":
                getReaderActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getReaderActivity().goBack();
                    }
                });
                return;
            case "logError":
                text = message.getString("message");
                tag = "Error message received";
                break;
            default:
                text = "Unexpected message: " + messageType;
                tag = "receiveMessage";
                break;
        }
        Log.e(tag, text);
    }

    public void shareSelectedText() {
        sharePlainText(buildSharedText());
        clearHighlights();
        resetSelection();
    }

    /**
     * Action 1 copies, 2 shares and 3 starts a note, matching retrieveSelectedTextForCopy,
     * ForShare and ForNote. Calls from page script arrive off the main thread, so the work is
     * posted to the UI thread.
     */
    public void onTextSelected(final String text, int action) {
        Log.i("Selected Text", text);
        Activity activity = getActivity();
        if (activity != null) {
            Runnable runnable;
            switch (action) {
                case 1:
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            copyToClipboard(getActivity(), text);
                            String copyMessage = BaseContainer.translate("Text_Copied");
                            toast(copyMessage, -1);
                        }
                    };
                    break;
                case 2:
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            String sharedText = appendShareMessage(text);
                            sharePlainText(sharedText);
                        }
                    };
                    break;
                case 3:
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            selectedTextListener.onAddNote(null, text, "");
                        }
                    };
                    break;
                default:
                    return;
            }
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Scrolls so a verse range is visible. The page range is scaled to pixels, and the section
     * heading before it is included when both fit on screen. Scrolling only happens when the range
     * ends within the bottom 10 percent margin or the target is above the top. For example, with
     * 1000 px visible at scroll 0 and scale 1.5, a verse at 800 to 900 becomes 1200 to 1350. A
     * heading at 700 (1050) fits with it, since 1350 - 1050 = 300, so the scroll goes smoothly to
     * 1050.
     */
    public void scrollToVerseRange(String yTop, String yBottom) {
        boolean isDifferent = !(yTop.equals(lastVerseTop) && yBottom.equals(lastVerseBottom));
        if (hasWebView() && isDifferent) {
            int top = StringUtils.parseInt(yTop);
            int bottom = StringUtils.parseInt(yBottom);
            int startPos = (int) (top * scale);
            int endPos = (int) (bottom * scale);
            int rangeHeight = endPos - startPos;
            int visibleHeight = getVisibleHeight();
            int currentY = getWebView().getScrollYPosition();
            int visibleBottom = currentY + visibleHeight;
            int headingPos = (int) (sectionHeadingPositions.getPositionBefore(top) * scale);
            // Include the section heading when the verse and heading fit on screen together
            boolean fitsWithHeading = endPos - headingPos < visibleHeight;
            int pos = fitsWithHeading ? headingPos : startPos;
            double margin = visibleHeight * 0.1;
            if (endPos > visibleBottom - margin || pos < currentY) {
                // A short range shown without its heading is placed 10 percent below the top
                // instead of flush against it.
                if (rangeHeight * 2 < visibleHeight && !fitsWithHeading) {
                    pos = Math.max(pos - (int) margin, 0);
                }
                int distance = Math.abs(currentY - pos);
                // Long jumps (two screens or more) are instant unless scrollType asks for smooth
                // scrolling.
                boolean smooth = scrollType == 2 || distance < visibleHeight * 2;
                getWebView().scrollToY(pos, smooth);
            }
            lastVerseTop = yTop;
            lastVerseBottom = yBottom;
        }
    }

    public void openLink(Context context, String url) {
        showLink(url);
    }

    public void showText() {
        textHidden = false;
        displayPage();
    }

    /**
     * Changes the body font size in the page and the editor; every stored position is then stale
     * and is requested again before its next use.
     */
    public void setFontSize(int size) {
        if (size != fontSize) {
            String sizeText = size + "px";
            evaluateJs("(function changeFontSize() { var el = document.getElementsByTagName('body')[0]; el.style.fontSize = '"
                    + sizeText + "'; })()");
            fontSize = size;
            TextView view = editor;
            if (view != null) {
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
            needsSectionPositions = true;
            needsVersePositions = true;
        }
    }

    /**
     * Switches to the editor view and loads this page's source into it.
     */
    public void showNextPane() {
        viewSwitcher.showNext();
        initEditor();
    }

    /**
     * Sets the body line height as a percentage; stored positions become stale, as with font
     * changes.
     */
    public void setLineHeight(int height) {
        if (height != lineHeight) {
            String heightText = height + "%";
            evaluateJs("(function changeLineHeight() { var el = document.getElementsByTagName('body')[0]; el.style.lineHeight = '"
                    + heightText + "'; })()");
            lineHeight = height;
            needsSectionPositions = true;
            needsVersePositions = true;
        }
    }

    /**
     * Saves the editor's text into the book before switching back, then rebuilds the reader views
     * from the updated content.
     */
    public void showPreviousPane() {
        saveEditedText();
        viewSwitcher.showPrevious();
        refreshLayout();
    }

    /**
     * Works on the first selected element only. Without a bookmark there, one is added to the
     * passage and page and stored; otherwise the first bookmark's mark is removed from the page
     * and all bookmarks on that element are removed. The passage content is invalidated so the
     * next render reflects the change, and the selection UI clears after 200 ms.
     */
    public void toggleBookmark() {
        if (!highlightedElements.isEmpty()) {
            SelectedElement element = (SelectedElement) highlightedElements.get(0);
            String elementId = element.getId();
            AnnotationList bookmarks = currentChapter.getAnnotations().getBookmarks(elementId);
            if (bookmarks == null) {
                new AnnotationManager(getAppLibrary()).prepare(currentChapter, highlightedElements);
                Annotation annotation = currentChapter.addBookmark(element, null, DateUtils.now());
                evaluateJs("addBookmark('" + elementId + "', " + getChapterContent().add(annotation) + ")");
                addAnnotation(annotation);
            } else {
                Annotation annotation = (Annotation) bookmarks.get(0);
                int index = getChapterContent().getAnnotations().indexOf(annotation);
                if (index >= 0) {
                    evaluateJs("removeBookmark(" + index + ")");
                }
                removeAnnotations(currentChapter.getAnnotations().remove(AnnotationType.BOOKMARK, elementId));
            }
            currentChapter.invalidateContent();
            hasSelectedAnnotations();
            clearHighlights();
            handler.postDelayed(bookmarkRunnable, 200L);
        }
    }

    public void clearLastTouchTime() {
        lastTouchTime = 0L;
    }

    /**
     * Applies theme colors to the views. In single-pane mode, for passages that do not need a
     * reload, color and background rules are added to the page's first stylesheet and the borders
     * are re-tinted. "span.wj" is included only when words-of-Jesus red letters are enabled.
     * Otherwise the page is re-rendered from invalidated content.
     */
    public void updateColors() {
        int backgroundColor = getBackgroundColor();
        rootView.setBackgroundColor(backgroundColor);
        if (hasWebView()) {
            getWebView().setBackgroundColor(backgroundColor);
        }
        updatePaneButton();
        if (editor != null) {
            editor.setBackgroundColor(backgroundColor);
            String textColor = settings().getStyleValue("body", "color");
            editor.setTextColor(GraphicsUtils.parseColor(textColor, Color.BLACK));
        }
        Passage chapter = getCurrentChapter();
        if (!isTwoPaneMode() && (chapter == null || !chapter.needsReloadOnColorChange())) {
            boolean redLetters = isSettingEnabled("wj-enabled") && isSettingEnabled("show-red-letters");
            StringBuilder builder = new StringBuilder();
            for (StyleRule rule : (Iterable<StyleRule>) settings().getStyles()) {
                String selector = rule.getSelector();
                if (!CssSelectors.isExcluded(selector) && (redLetters || !selector.equals("span.wj"))) {
                    if (rule.hasProperty("color")) {
                        String value = settings().getStyleValue(selector, "color");
                        builder.append("ss.addRule('");
                        builder.append(selector);
                        builder.append("', 'color:");
                        builder.append(value);
                        builder.append("'); ");
                    }
                    if (rule.hasProperty("background-color")) {
                        String value = settings().getStyleValue(selector, "background-color");
                        builder.append("ss.addRule('");
                        builder.append(selector);
                        builder.append("', 'background-color:");
                        builder.append(value);
                        builder.append("'); ");
                    }
                }
            }
            evaluateJs("(function changeColors() { ss = document.styleSheets[0]; " + builder + " })()");
            layoutBorderImages();
        } else {
            if (chapter != null) {
                chapter.invalidateContent();
            }
            displayPage();
        }
    }

    public void clearHighlights() {
        deselectAllElements();
        highlightedElements.clear();
    }

    /**
     * Reference for the current selection, or null when nothing is selected.
     */
    public ProgressToken getSelectedPosition() {
        return hasHighlights() ? getContentManager().getLayoutBuilder().getSelectionReference(getBookCollection(), getSelectionBook(), getSelectionChapter(), getHighlightElements()) : null;
    }

    public void playCurrentVideo() {
        playVideoItem(currentVideo);
    }

    public void dismissPopup() {
        if (isPopupShowing()) {
            popupWindow.dismiss();
            popupWindow = null;
        }
    }

    public SelectionSet getHighlightElements() {
        return highlightedElements;
    }

    /**
     * Resizes the current top image, animated or plain, after the available space changes.
     */
    public void resizeTopImage() {
        if (hasTopImage()) {
            Drawable imageDrawable = getTopImageView().getDrawable();
            sizeTopImage(getTopImageView(), imageDrawable);
            getTopImageView().requestLayout();
        }
    }

    public void retrieveSelectedTextForCopy() {
        retrieveSelectedText(1);
    }

    public void copySelectedText() {
        String text = buildSharedText();
        copyToClipboard(getActivity(), text);
        clearHighlights();
        resetSelection();
        toast(BaseContainer.translate("Text_Copied"), -1);
    }

    public void pauseTopImage() {
        AnimatedImageView imageView = animatedTopImage;
        if (imageView != null) {
            imageView.pause();
        }
    }

    public void pauseMedia() {
        pauseWebView();
    }

    @Override
    public void onTransitionStart(Transition transition) {
    }

    public EditorHelper getEditorHelper() {
        return editorHelper;
    }

    public void pauseWebView() {
        ReaderWebView view = webView;
        if (view != null) {
            view.onPause();
        }
    }

    /**
     * Pausing at the end keeps the image on its last frame until it is resumed or restarted.
     */
    @Override
    public void onTransitionEnd(Transition transition) {
        AnimatedImageView imageView = animatedTopImage;
        if (imageView != null) {
            imageView.pause();
        }
    }

    public boolean hasHighlights() {
        SelectionSet elements = highlightedElements;
        return elements != null && !elements.isEmpty();
    }

    public void refreshPage() {
        displayPage();
        updateCurrentPosition();
    }

    public void invalidateTopImage() {
        View view = animatedTopImage;
        if (view != null) {
            view.postInvalidateDelayed(50L);
        }
    }

    /**
     * Releases the web view and drops the reference, so later script calls are ignored until a new
     * one is built.
     */
    public void releaseWebView() {
        ReaderWebView view = webView;
        if (view != null) {
            view.release();
            webView = null;
        }
    }

    public void hideText() {
        textHidden = true;
        displayPage();
    }

    public void retrieveSelectedTextForNote() {
        retrieveSelectedText(3);
    }

    /**
     * Colors each part of the element when asked. A non-zero mode also scrolls to it and becomes
     * the scrollType for scrollToVerseRange. In two-pane mode, a numeric verse id is also reported
     * as a scroll position to the listener.
     */
    public void highlightElement(String elementId, String color, int mode, boolean colorize) {
        if (colorize) {
            evaluateJs("(function colorElement(id) { var i = 0; var el = document.getElementById(id); if (!el) {  el = document.getElementById(id + 'a'); }while (el) {  el.style.backgroundColor = '"
                    + color + "';  i++;  el = document.getElementById(id + '+' + i); } })('" + elementId + "')");
        }
        if (mode != 0) {
            scrollType = mode;
            scrollToElement(elementId);
            if (settings().getPaneMode() == PaneMode.TWO_PANE && StringUtils.isNumeric(elementId)) {
                String verse = StringUtils.getVerseNumberPart(elementId);
                ScrollPosition position = new ScrollPosition(verse);
                scrollPositionListener.onScrollPositionChanged(position, bookCollectionId);
            }
        }
    }

    /**
     * Removes the selected highlights from page and passage, clears the selection, and saves the
     * removal.
     */
    public void removeSelectedHighlights() {
        deselectAllElements();
        AnnotationList removed = removeHighlights();
        highlightedElements.clear();
        removeAnnotations(removed);
    }

    /**
     * Builds the note text and a reference for the selection, passes them with a formatted title
     * to the listener, then clears the selection.
     */
    public void addNote() {
        ChapterPassage position = getCurrentPageContext();
        String text = layoutBuilder.getNoteText(getBookCollection(), position.getChapter(), position.getPassage(), highlightedElements);
        ProgressToken reference = layoutBuilder.getSelectionReference(getBookCollection(), getBook(), currentChapter, highlightedElements);
        String title = getAppLibrary().formatReference(getBookCollection(), reference);
        selectedTextListener.onAddNote(reference, text, title);
        clearHighlights();
    }

    /**
     * Puts the note with the reader's text on the first verse of the reference, and its mark in the
     * page. A note on text selected in the page, which has no reference, goes on the verse at the
     * top of the page (the first verse before the page reports its positions).
     */
    public void saveNote(ProgressToken reference, String text) {
        // A non-numeric verse id puts the note on verse 1.
        String verse = reference != null ? reference.getVerses() : getCurrentVersePosition(true);
        String elementId = resolveId(StringUtils.isNumeric(verse) ? StringUtils.getVerseNumberPart(verse) : "1");
        Annotation note = currentChapter.addNote(new SelectedElement(elementId), text, DateUtils.now());
        evaluateJs("addNote('" + elementId + "', " + getChapterContent().add(note) + ")");
        addAnnotation(note);
    }

    /**
     * The host activity must implement every listener used here; each cast fails with a message
     * naming the missing interface.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                screenTapListener = (OnScreenTapListener) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(activity + " must implement OnScreenTapListener");
            }
            try {
                scrollPositionListener = (OnScrollPositionChangedListener) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(activity + " must implement OnScrollPositionChangedListener");
            }
            try {
                pageLoadedListener = (OnPageLoadedListener) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(activity + " must implement OnPageLoadedListener");
            }
            try {
                fontSizeChangedListener = (OnFontSizeChangedListener) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(activity + " must implement OnFontSizeChangedListener");
            }
            try {
                textChangedListener = (OnTextChangedListener) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(activity + " must implement OnTextChangedListener");
            }
            try {
                popupLinkListener = (PopupLinkContract.OnPopupLinkListener) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(activity + " must implement OnPopupLinkListener");
            }
            try {
                verseSelectedListener = (OnVerseSelectedListener) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(activity + " must implement OnVerseSelectedListener");
            }
            try {
                audioListener = (OnAudioEventListener) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(activity + " must implement OnAudioEventListener");
            }
            try {
                layoutListener = (ViewerLayout.OnLayoutListener) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(activity + " must implement OnLayoutListener");
            }
            try {
                selectedTextListener = (OnSelectedTextListener) activity;
            } catch (ClassCastException ex) {
                throw new ClassCastException(activity + " must implement OnSelectedTextListener");
            }
        }
    }

    /**
     * Only image layout books rebuild, since their top image and pane sizes depend on the
     * orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        Log.i("Configuration", "Configuration changed");
        if (Chapter.hasImageLayout(getBook())) {
            refreshLayout();
        }
    }

    /**
     * Reads the arguments before initFragment, restores the saved position, hidden-text flag and
     * quiz question, and creates the selection set before any layout is built. In editing mode,
     * the page of the library's current passage opens straight in the editor; other pages build
     * the reader.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        prepareLayout();
        Bundle arguments = getArguments();
        if (arguments != null) {
            bookId = arguments.getString("book-id");
            bookCollectionId = arguments.getString("book-collection-id");
            pageIndex = arguments.getInt(PAGE_INDEX_KEY, 0);
            paneIndex = arguments.getInt(PANE_INDEX_KEY, 0);
        }
        initFragment();
        logDebug("onCreateView " + arguments);
        highlightedElements = new SelectionSet();
        if (savedInstanceState != null) {
            savedPositionId = savedInstanceState.getString("state-current-position-id");
            textHidden = savedInstanceState.getBoolean("state-text-hidden");
            quizQuestion = savedInstanceState.getInt("state-current-quiz-question", 0);
        }
        rootView = inflater.inflate(R.layout.fragment_chapter, group, false);
        viewSwitcher = (ViewSwitcher) rootView.findViewById(R.id.view_switcher);
        if (hasCurrentBook()) {
            if (getAppLibrary().isEditing() && appLibrary.getCurrentPassage() == getCurrentChapter()) {
                showNextPane();
            } else {
                refreshLayout();
            }
        }
        scrollRunnable = new Runnable() {
            @Override
            public void run() {
                scrollToElement(pendingScrollId);
            }
        };
        bookmarkRunnable = new Runnable() {
            @Override
            public void run() {
                resetSelection();
            }
        };
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        releaseWebView();
        super.onDestroyView();
    }

    @Override
    public boolean onDown(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    /**
     * Records the current position before pausing the web view and the Bloom player.
     */
    @Override
    public void onPause() {
        logDebug("onPause");
        updateCurrentPosition();
        pauseMedia();
        pauseBloomPlayer();
        super.onPause();
    }

    @Override
    public void onResume() {
        logDebug("onResume");
        super.onResume();
        resumeWebView();
        resumeBloomPlayer();
    }

    /**
     * Saves the top verse (when scrolled), the hidden-text flag and the quiz question for
     * onCreateView to restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveScrollState(outState);
        outState.putBoolean("state-text-hidden", isTextHidden());
        outState.putInt("state-current-quiz-question", quizQuestion);
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return false;
    }

    /**
     * Replaces any existing highlights on the selection with new ones of the given color, marks
     * them in the page, clears the selection and saves the new annotations.
     */
    public void highlightSelection(int color) {
        deselectAllElements();
        removeHighlights();
        new AnnotationManager(getAppLibrary()).prepare(currentChapter, highlightedElements);
        AnnotationList highlights = currentChapter.addHighlights(highlightedElements, color, DateUtils.now());
        Iterator iterator = highlightedElements.iterator();
        while (iterator.hasNext()) {
            evaluateJs("highlightElements('" + ((SelectedElement) iterator.next()).getId() + "', " + color + ");");
        }
        highlightedElements.clear();
        addAnnotations(highlights);
    }

    public void restartTopImage() {
        TransitionImageView imageView = animatedTopImage;
        if (imageView != null) {
            imageView.restart();
        }
    }

    public void resumeTopImage() {
        AnimatedImageView imageView = animatedTopImage;
        if (imageView != null) {
            imageView.resume();
        }
    }

    public int getHeaderOffset() {
        return topOffset;
    }

    public void resumeWebView() {
        ReaderWebView view = webView;
        if (view != null) {
            view.onResume();
        }
    }

    /**
     * Brings the font size up to date each time this page becomes visible.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            syncFontSize();
        }
    }

    /**
     * Reads and then clears the page's text selection, passing the text back with the action type
     * that onTextSelected switches on.
     */
    public void retrieveSelectedText(int type) {
        evaluateJs("(function retrieveSelectedText() {     var text = \"\";    if (window.getSelection) {        text = window.getSelection().toString();    }    else if (document.selection && document.selection.type != \"Control\") {        text = document.selection.createRange().text;    }    JsInterface.retrievedSelectedText(text, "
                + type
                + ");    if (window.getSelection) {        window.getSelection().removeAllRanges();    }    else if (document.selection && document.selection.type != \"Control\") {        document.selection.empty();    } })()");
    }

    /**
     * Puts the tag on a new line when asked and the cursor is not already at a line start. The tag
     * replaces the selected text, or is inserted at the cursor when nothing is selected, and the
     * formatting is refreshed.
     */
    public void insertText(String tag, boolean newLine) {
        String formattedTag;
        if (newLine && editor.getSelectionStart() > 0 && editor.getText().charAt(editor.getSelectionStart() - 1) != '\n') {
            formattedTag = "\n" + tag;
        } else {
            formattedTag = tag;
        }
        // Insert the tag at the cursor position (or in place of the selection)
        int start = Math.max(editor.getSelectionStart(), 0);
        int end = Math.max(editor.getSelectionEnd(), 0);
        editor.getText().replace(Math.min(start, end), Math.max(start, end), formattedTag, 0, formattedTag.length());
        if (tag.startsWith("\\f")) {
            editor.setSelection(start + 5);
        }
        editor.refreshFormatting();
    }

    /**
     * Book title followed by the passage title, or by nothing for an introduction page.
     */
    public String getPageTitle() {
        Passage chapter = currentChapter;
        String title = chapter != null ? chapter.getTitle() : "";
        return getContentManager().getBookTitle(getBookCollection(), getBook()) + " " + title;
    }

    public interface OnPageLoadedListener {
        void onPageLoaded();
    }

    public interface OnScrollPositionChangedListener {
        void onScrollPositionChanged(ScrollPosition position, String bookCollectionId);
    }

    public interface OnVerseSelectedListener {
        void onVerseSelected(String verseId);
    }

    public interface OnSelectedTextListener {
        void onAddNote(ProgressToken reference, String text, String title);

        void onSelectedText(ProgressScope collection, Chapter book, String text, String title);

        void onSelectionAction(int action);

        void onAnnotateSelection(ProgressScope collection, Chapter book, Passage chapter, SelectionSet elements);

        void onSelectionCleared();

        boolean onSelectionUpdated(ProgressScope collection, boolean hasAnnotation);

        void onSelectionChanged(int paneIndex);

        void onSelectionDone();
    }

    /**
     * Changes the font by one step per scale event in the pinch direction, at most once every 100
     * ms, and notifies the listener even when the size is unchanged.
     */
    private class PinchZoomListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (System.currentTimeMillis() - lastScaleTime > 100L) {
                int scalePercent = (int) (detector.getScaleFactor() * 100.0F);
                AppSettings readerSettings = settings();
                if (scalePercent > 100) {
                    readerSettings.increaseFontSize();
                    setFontSize(readerSettings.getFontSize());
                } else if (scalePercent < 100) {
                    readerSettings.decreaseFontSize();
                    setFontSize(readerSettings.getFontSize());
                }
                fontSizeChangedListener.onFontSizeChanged();
                lastScaleTime = System.currentTimeMillis();
            }
            return true;
        }
    }

    /**
     * Builds pan-and-zoom transitions over the top image from the passage's start and end image
     * positions, all lasting the given page duration.
     */
    public class TopImageTransitionGenerator implements TransitionGenerator {
        private long duration;
        private Interpolator interpolator;
        private Transition lastTransition;
        private ImageAnimation animation = null;

        public TopImageTransitionGenerator(ImageAnimation animation, long duration) {
            setDuration(duration);
            setInterpolator(new AccelerateDecelerateInterpolator());
            setAnimation(animation);
        }

        /**
         * Returns a rectangle with the view's aspect ratio that spans the drawable's full height
         * or full width; in the first branch, a 2000 x 1000 drawable in a 1000 x 800 view gives
         * 1250 x 1000.
         */
        private RectF computeFitRect(RectF drawableRect, RectF viewRect) {
            RectF scaledRect;
            if (RectMath.getRectRatio(drawableRect) > RectMath.getRectRatio(viewRect)) {
                float newWidth = drawableRect.height() / viewRect.height() * viewRect.width();
                float height = drawableRect.height();
                scaledRect = new RectF(0.0F, 0.0F, newWidth, height);
            } else {
                float width = drawableRect.width();
                float newHeight = drawableRect.width() / viewRect.width() * viewRect.height();
                scaledRect = new RectF(0.0F, 0.0F, width, newHeight);
            }
            return scaledRect;
        }

        /**
         * Converts an animation position into a crop rectangle within the drawable. Values between
         * 0 and 2 are fractions of the animation size set in loadTopImage; others are pixels at
         * that size. For example, with animation width 1000 and drawable width 500, scaleX is 0.5
         * and x 0.2 becomes 200, then 100 in the drawable. The rectangle keeps the fitted aspect
         * ratio and is clamped so it stays inside the drawable.
         */
        private RectF computeCropRect(RectF drawableRect, RectF viewRect, RectF scaledRect, ImagePosition position) {
            // Values between 0 and 2 are fractions of the image size, others are pixels
            float x = position.x;
            int left = x > 0.0 && x < 2.0 ? (int) (x * animation.getWidth()) : (int) x;
            float width = position.width;
            int cropWidth = width > 0.0 && width < 2.0 ? (int) (width * animation.getWidth()) : (int) width;
            float y = position.y;
            int top = y > 0.0 && y < 2.0 ? (int) (y * animation.getHeight()) : (int) y;
            float scaleX = drawableRect.width() / animation.getWidth();
            int cropTop = (int) (top * (drawableRect.height() / animation.getHeight()));
            float scaleFactor = (int) (cropWidth * scaleX) / scaledRect.width();
            float rectWidth = scaledRect.width() * scaleFactor;
            float rectHeight = scaleFactor * scaledRect.height();
            int horizontalGap = (int) (drawableRect.width() - rectWidth);
            int rectLeft = horizontalGap > 0 ? Math.min((int) (left * scaleX), horizontalGap) : 0;
            int verticalGap = (int) (drawableRect.height() - rectHeight);
            int rectTop = verticalGap > 0 ? Math.min(cropTop, verticalGap) : 0;
            float leftEdge = rectLeft;
            float topEdge = rectTop;
            return new RectF(leftEdge, topEdge, rectWidth + leftEdge, rectHeight + topEdge);
        }

        /**
         * Each transition moves from the start crop to the end crop; without an animation both
         * rectangles are null.
         */
        @Override
        public Transition generateNextTransition(RectF drawableRect, RectF viewRect) {
            RectF startRect;
            RectF endRect;
            if (animation != null) {
                RectF scaledRect = computeFitRect(drawableRect, viewRect);
                startRect = computeCropRect(drawableRect, viewRect, scaledRect, animation.getStart());
                endRect = computeCropRect(drawableRect, viewRect, scaledRect, animation.getEnd());
            } else {
                startRect = null;
                endRect = null;
            }
            lastTransition = new Transition(startRect, endRect, duration, interpolator);
            return lastTransition;
        }

        /**
         * The image starts shown at the start crop, matching the start of the first transition.
         */
        @Override
        public RectF getInitialRect(RectF drawableRect, RectF viewRect) {
            return computeCropRect(drawableRect, viewRect, computeFitRect(drawableRect, viewRect), animation.getStart());
        }

        public void setAnimation(ImageAnimation animation) {
            this.animation = animation;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }
    }
}
