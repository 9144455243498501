package app;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.annotations.Annotation;
import app.audio.AudioMode;
import app.audio.AudioPlayer;
import app.audio.ChapterTracker;
import app.chapter.ChapterFragment;
import app.common.R;
import app.layout.ChapterLayoutBuilder;
import app.media.OnAudioEventListener;
import app.media.VideoDownloadRequest;
import app.panes.ViewerLayout;
import app.plan.PlanItemRef;
import app.plans.PlanListFragment;
import app.plans.PlansFragment;
import app.position.ScrollPosition;
import app.position.SelectedElement;
import app.position.SelectionSet;
import app.reader.AppContainer;
import app.reader.Chapter;
import app.reader.ChapterContent;
import app.reader.Passage;
import app.reader.ProgressScope;
import app.reader.ProgressToken;
import app.util.StringUtils;
import app.video.Video;
import app.widgets.OnFontSizeChangedListener;
import app.widgets.OnScreenTapListener;
import app.widgets.OnTextChangedListener;
import config.AppSettings;
import config.BookSelection;
import core.BaseContainer;
import fragments.PopupLinkContract;
import layout.PaneMode;
import settingsui.SettingsDialog;
import textstyles.ColorTheme;

/**
 * The program's activity: it shows the pages of a book, one ChapterFragment at a time, starting
 * with the first book of the first collection. Its menu turns the pages, on into the collection's
 * next or previous book, and changes the text size, line height and colour theme; a tap on the
 * text shows or hides its action bar. While verses are selected, the menu also offers the
 * selection's actions (highlight, bookmark, note, copy, share, annotate); text selected in the
 * page gets copy, share and note items in its own menu. The menu also opens the settings screen.
 * With two collections or more, it also shows two of them in two panes, the same chapter in each
 * (stacked in portrait, side by side in landscape), and a pane's button changes its collection.
 */
public class ReaderActivity extends Activity implements OnScreenTapListener,
        ChapterFragment.OnScrollPositionChangedListener, ChapterFragment.OnPageLoadedListener,
        OnFontSizeChangedListener, OnTextChangedListener, PopupLinkContract.OnPopupLinkListener,
        ChapterFragment.OnVerseSelectedListener, OnAudioEventListener, ViewerLayout.OnLayoutListener,
        ChapterFragment.OnSelectedTextListener, PlansFragment.OnPlanSelectedListener {

    /**
     * The tag by which getPage finds the first pane's page; a fragment put in that frame without
     * it makes getPage null.
     */
    private static final String PAGE_TAG = "page";
    /**
     * Whether a fragment holds this tag decides if the second pane shows.
     */
    private static final String SECOND_PAGE_TAG = "second-page";
    /**
     * The titles double as values: the picked item's title is parsed into the line-height setting.
     */
    private static final String[] LINE_HEIGHTS = {"100%", "150%", "200%"};
    // Menu items; the line heights and themes are told by their group
    private static final int NEXT_PAGE = 1;
    private static final int PREVIOUS_PAGE = 2;
    private static final int LARGER_TEXT = 3;
    private static final int SMALLER_TEXT = 4;
    private static final int PLANS = 5;
    private static final int EDIT_TEXT = 6;
    private static final int SETTINGS = 7;
    private static final int PANES = 8;
    /**
     * Groups 1 to 3 reuse the plain items' ids. A line height or theme has id 0, and Colour_Green
     * has id 1, the same as NEXT_PAGE, so items are told by group before id.
     */
    private static final int LINE_HEIGHT_GROUP = 1;
    private static final int THEME_GROUP = 2;
    // The selection's actions, told by their group and their index: first the highlight colours,
    // then the others; the annotations come before COPY. Then the items for text selected in the page.
    private static final int SELECTION_GROUP = 3;
    /**
     * An action's index is its item id. The first HIGHLIGHT_COLORS.length entries are the colours,
     * REMOVE_HIGHLIGHTS to SHARE must stay at their indexes, and whatever comes after SHARE runs
     * annotateSelection.
     */
    private static final String[] SELECTION_ACTIONS = {"Colour_Yellow", "Colour_Green", "Colour_Blue", "Colour_Pink",
            "Menu_Remove_Highlights", "Menu_Bookmark", "Menu_Note", "Menu_Copy", "Menu_Share", "Menu_Annotate"};
    /**
     * One per colour entry, in the same order; its length marks where the colours end.
     */
    private static final int[] HIGHLIGHT_COLORS = {0xfffff59d, 0xffc5e1a5, 0xff90caf9, 0xfff8bbd0};
    private static final int REMOVE_HIGHLIGHTS = 4;
    private static final int BOOKMARK = 5;
    private static final int NOTE = 6;
    private static final int COPY = 7;
    private static final int SHARE = 8;
    /**
     * Item ids are the indexes; any id but COPY_TEXT or SHARE_TEXT makes a note.
     */
    private static final String[] TEXT_ACTIONS = {"Menu_Copy_Text", "Menu_Share_Text", "Menu_Note_Text"};
    private static final int COPY_TEXT = 0;
    private static final int SHARE_TEXT = 1;

    private ChapterTracker chapterTracker;
    /**
     * OFF again once the playing file completes.
     */
    private AudioMode audioMode = AudioMode.OFF;
    private ProgressScope collection;
    private Chapter book;
    // The page shown, in reading order: the introduction (when the book has one), then each chapter
    private int position;
    // The first selected verse has a bookmark: the bookmark item shows checked
    private boolean selectionBookmarked = false;

    /**
     * The application must be a ReaderApplication, or every call here throws ClassCastException.
     */
    private ReaderApplication getApp() {
        return (ReaderApplication) getApplication();
    }

    private AppContainer getContainer() {
        return getApp().getContainer();
    }

    private ChapterFragment getPage() {
        return (ChapterFragment) getFragmentManager().findFragmentByTag(PAGE_TAG);
    }

    /**
     * The page of the second pane; null in one pane.
     */
    private ChapterFragment getSecondPage() {
        return (ChapterFragment) getFragmentManager().findFragmentByTag(SECOND_PAGE_TAG);
    }

    /**
     * The pages that show: the first pane's (not while the plans take its place) and, in two
     * panes, the second's.
     */
    private List getPages() {
        List pages = new ArrayList();
        // First pane before second; a pane without a page is left out, so the list can be empty.
        for (ChapterFragment page : new ChapterFragment[] {getPage(), getSecondPage()}) {
            if (page != null) {
                pages.add(page);
            }
        }
        return pages;
    }

    /**
     * The second pane shows while it has a page: below the first in portrait, beside it in
     * landscape.
     */
    private void layOutPanes() {
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        ((LinearLayout) findViewById(R.id.panes)).setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        // Follows getSecondPage, so this must run after a transaction that adds or removes the
        // second page has been carried out.
        findViewById(R.id.second_frame).setVisibility(getSecondPage() != null ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reader);
        chapterTracker = new ChapterTracker(this, getContainer());
        // Fresh start: the default collection's default book at position 0, its introduction when
        // it has one. On restore only the fields come back, from the keys onSaveInstanceState
        // writes.
        if (savedInstanceState == null) {
            ProgressScope first = getContainer().getDefaultBook();
            showBook(first, first.getDefaultChapter(), 0, null);
        } else {
            // The page itself comes back with the fragment
            collection = getContainer().findBook(savedInstanceState.getString("collection-id"));
            book = collection.getChapter(savedInstanceState.getString("book-id"));
            position = savedInstanceState.getInt("position");
        }
        layOutPanes();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones onCreate reads back.
        outState.putString("collection-id", collection.getId());
        outState.putString("book-id", book.getId());
        outState.putInt("position", position);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page may have its view only now; before that updateCurrentPosition leaves the title
        // as it is.
        updateCurrentPosition();
    }

    /**
     * The book's chapters that have pages, once the book is read.
     */
    private List getChapters(ProgressScope collection, Chapter book) {
        // The book is read once, on its first use; countPages and findPage call this too.
        if (!book.isLoaded()) {
            getApp().getContentManager().loadBook(collection, book);
        }
        return getContainer().loadPassages(book);
    }

    /**
     * Shows a page of the book; the page scrolls to the verse, or stays at its top when it is null.
     */
    private void showBook(ProgressScope collection, Chapter book, int position, String verse) {
        this.collection = collection;
        this.book = book;
        showPage(position, verse);
    }

    /**
     * Shows the page at the position, which becomes the container's current chapter; a position
     * past either end goes on into the collection's previous or next book (as the container's
     * findPreviousPassage and findNextPassage do), and past the collection's ends changes nothing.
     */
    private void showPage(int position, String verse) {
        AppContainer container = getContainer();
        List chapters = getChapters(collection, book);
        // Example: a book with an introduction and three chapters has four positions; 0 is the
        // introduction and 2 shows chapters.get(1).
        int intro = book.hasIntroPassage() ? 1 : 0;
        if (position < 0 || position >= countPages(collection, book)) {
            // The previous book from its last page, the next from its first
            Chapter next = position < 0 ? collection.getPreviousChapter(book) : collection.getNextChapter(book);
            if (next != null) {
                showBook(collection, next, position < 0 ? countPages(collection, next) - 1 : 0, null);
            }
            return;
        }
        this.position = position;
        container.setCurrentChapter(book);
        // The introduction is no current passage: the container's getEffectivePassage gives it
        container.setCurrentPassage(position < intro ? null : (Passage) chapters.get(position - intro));
        container.setTargetVerse(verse);
        FragmentTransaction transaction = getFragmentManager().beginTransaction().replace(R.id.reader_frame, newPage(collection, book, position, 0), PAGE_TAG);
        // In two panes the second shows another selected collection's page of the same chapter
        List panes = container.getSelectedBooks();
        if (container.getSettings().getPaneMode() == PaneMode.TWO_PANE && panes.size() > 1) {
            ProgressScope other = (ProgressScope) panes.get(panes.get(0) == collection ? 1 : 0);
            Chapter otherBook = findSameBook(other);
            transaction.replace(R.id.second_frame, newPage(other, otherBook, findPage(other, otherBook, getChapterNumber()), 1), SECOND_PAGE_TAG);
        } else if (getSecondPage() != null) {
            transaction.remove(getSecondPage());
        }
        // commitNow, not commit: layOutPanes and updateCurrentPosition look the pages up by tag
        // straight after.
        transaction.commitNow();
        layOutPanes();
        updateCurrentPosition();
    }

    /**
     * The pane's page at the position of the book, in reading order; the pages of a right-to-left
     * collection run backwards.
     */
    private ChapterFragment newPage(ProgressScope collection, Chapter book, int position, int pane) {
        // Example: with four pages, position 0 of a right-to-left collection is page index 3; the
        // position field itself stays in reading order.
        int pageIndex = collection.isRightToLeft() ? countPages(collection, book) - 1 - position : position;
        return ChapterFragment.newInstance(book.getId(), collection.getId(), pageIndex, pane);
    }

    /**
     * The book's pages: its introduction, when it has one, and its chapters that have pages.
     */
    private int countPages(ProgressScope collection, Chapter book) {
        return getChapters(collection, book).size() + (book.hasIntroPassage() ? 1 : 0);
    }

    /**
     * The position of the book's page of the chapter of the number, the introduction first; the
     * book's start for a number of no chapter, or of one without a page.
     */
    private int findPage(ProgressScope collection, Chapter book, int number) {
        // Example: with an introduction, chapter 3 at chapters index 2 is position 3. Number 0 (an
        // introduction shown) or an unknown number gives position 0.
        int index = getChapters(collection, book).indexOf(book.findPassage(Integer.toString(number)));
        return index < 0 ? 0 : index + (book.hasIntroPassage() ? 1 : 0);
    }

    /**
     * The collection's book of the id of the book shown; its first book when it has none.
     */
    private Chapter findSameBook(ProgressScope collection) {
        // Books are matched across collections by id alone.
        Chapter same = collection.getChapter(book.getId());
        return same != null ? same : collection.getDefaultChapter();
    }

    /**
     * The number of the chapter shown; 0 for an introduction.
     */
    private int getChapterNumber() {
        return getContainer().hasCurrentPassage() ? getContainer().getCurrentPassage().getNumber() : 0;
    }

    /**
     * Shows the first selected collection at the chapter shown, and in two panes another one beside
     * it.
     */
    private void showSelection() {
        ProgressScope first = getContainer().getFirstSelectedBook();
        Chapter same = findSameBook(first);
        showBook(first, same, findPage(first, same, getChapterNumber()), null);
    }

    /**
     * The title is the title of the page shown, once the page is made, while it is not leaving for
     * another screen.
     */
    public void updateCurrentPosition() {
        ChapterFragment page = getPage();
        // No page while the plans take the frame, no view before it is made, and a page being
        // replaced keeps its title off the bar.
        if (page != null && page.getView() != null && !page.isRemoving()) {
            setTitle(page.getPageTitle().trim());
        }
    }

    public ChapterTracker getChapterTracker() {
        return chapterTracker;
    }

    /**
     * PLAYING while an audio file that a page asked for plays.
     */
    public AudioMode getAudioMode() {
        return audioMode;
    }

    /**
     * Back from a page that asks for it: the activity closes.
     */
    public void goBack() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The selection's actions come first, while verses are selected
        ChapterFragment page = getPage();
        // The selection items are built only while the page has highlights; invalidateOptionsMenu
        // rebuilds the menu when that changes.
        if (page != null && page.hasHighlights()) {
            Menu colors = menu.addSubMenu(BaseContainer.translate("Menu_Highlight"));
            // The colours go in the submenu, the other actions at the top; of these only the
            // bookmark item is checkable, checked from selectionBookmarked.
            for (int i = 0; i < SELECTION_ACTIONS.length; i++) {
                (i < HIGHLIGHT_COLORS.length ? colors : menu).add(SELECTION_GROUP, i, 0, BaseContainer.translate(SELECTION_ACTIONS[i]))
                        .setCheckable(i == BOOKMARK).setChecked(i == BOOKMARK && selectionBookmarked);
            }
        }
        menu.add(0, NEXT_PAGE, 0, BaseContainer.translate("Menu_Next_Page"));
        menu.add(0, PREVIOUS_PAGE, 0, BaseContainer.translate("Menu_Previous_Page"));
        menu.add(0, LARGER_TEXT, 0, BaseContainer.translate("Menu_Larger_Text"));
        menu.add(0, SMALLER_TEXT, 0, BaseContainer.translate("Menu_Smaller_Text"));
        menu.add(0, PLANS, 0, BaseContainer.translate("Menu_Plans"));
        menu.add(0, EDIT_TEXT, 0, BaseContainer.translate("Menu_Edit_Text"));
        menu.add(0, SETTINGS, 0, BaseContainer.translate("Menu_Settings"));
        // Switching panes needs two collections; the title names the mode the item switches to.
        if (getContainer().getBooks().size() > 1) {
            boolean twoPanes = getContainer().getSettings().getPaneMode() == PaneMode.TWO_PANE;
            menu.add(0, PANES, 0, BaseContainer.translate(twoPanes ? "Menu_One_Pane" : "Menu_Two_Panes"));
        }
        Menu lineHeights = menu.addSubMenu(BaseContainer.translate("Menu_Line_Height"));
        for (String height : LINE_HEIGHTS) {
            // Every line height has id 0; its title tells them apart.
            lineHeights.add(LINE_HEIGHT_GROUP, 0, 0, height);
        }
        Menu themes = menu.addSubMenu(BaseContainer.translate("Menu_Colour_Theme"));
        for (Iterator i = getContainer().getSettings().getColorThemes().iterator(); i.hasNext();) {
            // Themes are told by name alone, so two themes of one name cannot be told apart here.
            themes.add(THEME_GROUP, 0, 0, ((ColorTheme) i.next()).getName());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        AppSettings settings = getContainer().getSettings();
        ChapterFragment page = getPage();
        // The title is the value for the line height and theme items.
        String title = item.getTitle().toString();
        // The page of each pane takes the new text size, line height or colours in place; while
        // the plans take the first pane's place, its next page is made with them
        if (item.getGroupId() == LINE_HEIGHT_GROUP) {
            settings.getPreferences().putInt(ChapterLayoutBuilder.LINE_HEIGHT, StringUtils.parseInt(title));
            for (Iterator i = getPages().iterator(); i.hasNext();) {
                ((ChapterFragment) i.next()).setLineHeight(StringUtils.parseInt(title));
            }
        } else if (item.getGroupId() == THEME_GROUP) {
            // The setting that the settings' theme name reads
            settings.getPreferences().putString("theme", title);
            for (Iterator i = getPages().iterator(); i.hasNext();) {
                ((ChapterFragment) i.next()).updateColors();
            }
        } else if (item.getGroupId() == SELECTION_GROUP) {
            // These items exist only while a page had highlights when the menu was built.
            runSelectionAction(page, item.getItemId());
            // Rebuilt so the bookmark check and the selection items follow the action.
            invalidateOptionsMenu();
        } else if (item.getItemId() == NEXT_PAGE || item.getItemId() == PREVIOUS_PAGE) {
            // One step in reading order; past the book's ends showPage moves into the neighbouring
            // book.
            showPage(item.getItemId() == NEXT_PAGE ? position + 1 : position - 1, null);
        } else if (item.getItemId() == LARGER_TEXT || item.getItemId() == SMALLER_TEXT) {
            if (item.getItemId() == LARGER_TEXT) {
                settings.increaseFontSize();
            } else {
                settings.decreaseFontSize();
            }
            for (Iterator i = getPages().iterator(); i.hasNext();) {
                ((ChapterFragment) i.next()).setFontSize(settings.getFontSize());
            }
        } else if (item.getItemId() == PLANS) {
            // The plans take the page's place
            getFragmentManager().beginTransaction().replace(R.id.reader_frame, PlanListFragment.newInstance()).commitNow();
        } else if (item.getItemId() == EDIT_TEXT) {
            // In editing mode the page shown anew opens its text in the editor
            if (!getContainer().isEditing()) {
                // Set before showPage so the page made anew opens in the editor; while already
                // editing, the item does nothing.
                getContainer().setEditing(true);
                showPage(position, null);
            }
        } else if (item.getItemId() == SETTINGS) {
            // A changed setting makes the page anew, which reads the settings
            new SettingsDialog(this, getContainer().getSettingsList(), settings.getPreferences(), new Runnable() {
                @Override
                public void run() {
                    // While the plans show there is no page, and showing one would replace them.
                    if (getPage() != null) {
                        showPage(position, null);
                    }
                }
            }).show();
        } else if (item.getItemId() == PANES) {
            // Two panes show the pane mode's selected collections; one pane keeps the first pane's
            if (settings.getPaneMode() == PaneMode.SINGLE_PANE) {
                // Going to two panes applies the two-pane selection; going to one keeps the
                // collection shown.
                settings.setPaneMode(PaneMode.TWO_PANE);
                getContainer().applySelection();
            } else {
                getContainer().switchToSinglePane(collection);
            }
            // Both ways the panes are rebuilt from the selection, at the chapter shown.
            showSelection();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Runs the selection's action, an index of SELECTION_ACTIONS.
     */
    private void runSelectionAction(ChapterFragment page, int action) {
        // The colours come first, so the action is the colour's index; anything past SHARE
        // annotates.
        if (action < HIGHLIGHT_COLORS.length) {
            page.highlightSelection(HIGHLIGHT_COLORS[action]);
        } else if (action == REMOVE_HIGHLIGHTS) {
            page.removeSelectedHighlights();
        } else if (action == BOOKMARK) {
            page.toggleBookmark();
        } else if (action == NOTE) {
            page.addNote();
        } else if (action == COPY) {
            page.copySelectedText();
        } else if (action == SHARE) {
            page.shareSelectedText();
        } else {
            page.annotateSelection();
        }
    }

    @Override
    public void onScreenTap() {
        ActionBar bar = getActionBar();
        if (bar.isShowing()) {
            bar.hide();
        } else {
            bar.show();
        }
    }

    @Override
    public void onScreenDoubleTap() {
        // A double tap has no action of its own in the reader
    }

    /**
     * Shows the reference's book at its chapter (the book's start without one), scrolled to its
     * verses.
     */
    @Override
    public void onPopupLink(ProgressScope collection, ProgressToken reference, int mode) {
        Chapter target = collection.getChapter(reference.getChapterId());
        if (target != null) {
            // A reference to no book of the collection is ignored; mode is not used.
            showBook(collection, target, findPage(collection, target, reference.getChapterNumber()), reference.hasVerses() ? StringUtils.getVerseNumberPart(reference.getVerses()) : null);
        }
    }

    /**
     * The collection at the entry: the page at that position in its first book, the introduction
     * first; an entry past the book's pages is ignored.
     */
    @Override
    public void onBookCollectionLink(ProgressScope collection, int offset) {
        Chapter first = collection.getDefaultChapter();
        if (offset < countPages(collection, first)) {
            showBook(collection, first, offset, null);
        }
    }

    @Override
    public void onFootnoteClicked(ProgressScope collection, int index, ChapterContent content) {
        showNote(content.getFootnote(index), collection, content);
    }

    @Override
    public void onEndnoteClicked(ProgressScope collection, int index, ChapterContent content) {
        showNote(content.getEndnote(index), collection, content);
    }

    @Override
    public void onCrossReferenceClicked(ProgressScope collection, int index, ChapterContent content) {
        showNote(content.getCrossReference(index), collection, content);
    }

    @Override
    public void onNoteClicked(Annotation note) {
        showNote(note.getText(), null, null);
    }

    /**
     * Shows a note's text; a tap on a reference in it ("R-<n>" of the page's content) closes the
     * note and shows the reference's chapter, other links open as links do.
     */
    private void showNote(String html, final ProgressScope collection, final ChapterContent content) {
        final AlertDialog dialog = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null).create();
        Spannable text = (Spannable) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        // getSpans gives an array taken now, so spans set in the loop are not visited again.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            if (span.getURL().startsWith("R-")) {
                // Same range as the old span, which is then removed so a tap finds only this one.
                text.setSpan(new URLSpan(span.getURL()) {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The number in the link picks the reference in the page's content.
                        onPopupLink(collection, content.getReference(StringUtils.parseInt(getURL())), 0);
                    }
                }, text.getSpanStart(span), text.getSpanEnd(span), 0);
                text.removeSpan(span);
            }
        }
        dialog.setMessage(text);
        // The message view exists only once shown, so the links get their movement method after
        // show; without it the spans take no taps.
        dialog.show();
        ((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onImageClicked(int index, ChapterContent content) {
        ImageView image = new ImageView(this);
        try {
            // A drawable that cannot be read shows no dialog at all.
            image.setImageDrawable(getApp().getLoader().loadDrawable(content.getImage(index)));
        } catch (IOException ex) {
            return;
        }
        new AlertDialog.Builder(this).setView(image).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Another app plays a video that the page could not: an online one from its URL, a file from
     * its source's address.
     */
    @Override
    public void onPlayVideo(Video video) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // An offline video's address comes from the media source of its id.
        String location = video.isOnlineVideo() ? video.getUrl() : new VideoDownloadRequest(getContainer().getSettings().getMediaSources().find(video.getId()), video).getUrl();
        intent.setDataAndType(Uri.parse(location), "video/*");
        startActivity(intent);
    }

    @Override
    public void onVerseSelected(String verseId) {
        getPage().scrollToVerseNumber(StringUtils.parseInt(verseId));
    }

    @Override
    public void playAudioFile(String id, final AudioPlayer.OnCompletionListener listener) {
        // PLAYING from the start of play until the completion callback, which then passes
        // completion on to the caller's listener, if any.
        audioMode = AudioMode.PLAYING;
        new AudioPlayer(this).play(id, new AudioPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(AudioPlayer player) {
                audioMode = AudioMode.OFF;
                if (listener != null) {
                    listener.onCompletion(player);
                }
            }
        });
    }

    /**
     * The plan's page takes the list's place, at the plan's first day with an item left to read.
     */
    @Override
    public void onPlanSelected(String planId) {
        // Replaced without PAGE_TAG, so getPage gives null until showPage puts a page back; the
        // second pane, if any, stays.
        getFragmentManager().beginTransaction().replace(R.id.reader_frame, PlansFragment.newInstance(planId, 0)).commitNow();
    }

    /**
     * The plan's page takes the reader's place, at the day being read.
     */
    @Override
    public void onViewPlan(PlanItemRef item) {
        getFragmentManager().beginTransaction().replace(R.id.reader_frame, PlansFragment.newInstance(item.getPlan().getId(), item.getDay().getNumber())).commitNow();
    }

    /**
     * The other pane follows a pane's scroll to the same verse; the panes show distinct collections.
     */
    @Override
    public void onScrollPositionChanged(ScrollPosition position, String bookCollectionId) {
        for (Iterator i = getPages().iterator(); i.hasNext();) {
            ChapterFragment page = (ChapterFragment) i.next();
            // The pane that scrolled is skipped by its collection id; were both panes one
            // collection, neither would follow.
            if (!page.getBookCollection().getId().equals(bookCollectionId)) {
                page.scrollToTextPosition(position);
            }
        }
    }

    /**
     * The pane takes the next collection (after the last, the first), which the pane mode's selection
     * keeps; when the other pane showed it, that pane takes another.
     */
    @Override
    public void onChangeViewer(int paneIndex) {
        AppContainer container = getContainer();
        List books = container.getBooks();
        // The collections shown, the pane's next one in its place; rebalanceBooks keeps them distinct
        ProgressScope[] panes = getSecondPage() != null ? new ProgressScope[] {collection, getSecondPage().getBookCollection()} : new ProgressScope[] {collection};
        // Example: with [A, B, C], a pane on C takes (2 + 1) % 3 = 0, A; a collection not in the
        // list (index -1) also gives the first.
        panes[paneIndex] = (ProgressScope) books.get((books.indexOf(panes[paneIndex]) + 1) % books.size());
        container.rebalanceBooks(panes, paneIndex);
        // They become the pane mode's selection, which the panes show
        BookSelection selection = container.getSettings().getBookSelections().getSelection(container.getSettings().getPaneMode());
        // Written in pane order: showSelection puts the first entry in the first pane.
        selection.getEntries().clear();
        for (ProgressScope pane : panes) {
            selection.getEntries().addBookId(pane.getId());
        }
        container.applyBookSelection(selection);
        showSelection();
    }

    // A pinch has given its page a new text size, which the other pane's page takes; a page
    // reports its own load through updateCurrentPosition, and once it shows, its top image
    // starts moving.

    @Override
    public void onFontSizeChanged() {
        // Every page, the pinched one too, takes the setting's size.
        for (Iterator i = getPages().iterator(); i.hasNext();) {
            ((ChapterFragment) i.next()).setFontSize(getContainer().getSettings().getFontSize());
        }
    }

    @Override
    public void onPageLoaded() {
        getPage().resumeTopImage();
    }

    @Override
    public void onTextChanged() {
        // Typing in the editor marks its text changed
        getPage().getEditorHelper().markChanged();
    }

    /**
     * Back from the editor leaves editing mode: a changed text is saved and the page shows it.
     */
    @Override
    public void onBackPressed() {
        // Outside editing, back does what it does for any activity.
        if (!getContainer().isEditing()) {
            super.onBackPressed();
            return;
        }
        // Left before either branch, so the page that showPage makes shows the text, not the
        // editor.
        getContainer().setEditing(false);
        if (getPage().getEditorHelper().isChanged()) {
            getPage().showPreviousPane();
        } else {
            showPage(position, null);
        }
    }

    // The menu follows the selection: its actions show while verses are selected. Every selection
    // the page makes is taken.

    @Override
    public boolean onSelectionUpdated(ProgressScope collection, boolean hasAnnotation) {
        // The flag only checks the bookmark item; true takes the selection.
        selectionBookmarked = hasAnnotation;
        invalidateOptionsMenu();
        return true;
    }

    @Override
    public void onSelectionChanged(int paneIndex) {
        invalidateOptionsMenu();
    }

    @Override
    public void onSelectionCleared() {
        invalidateOptionsMenu();
    }

    // The page reports no finished selection and asks for no action by number.

    @Override
    public void onSelectionDone() {
    }

    @Override
    public void onSelectionAction(int action) {
    }

    /**
     * Asks for the note's text, under the reference and the text the note is on; the page keeps it.
     */
    @Override
    public void onAddNote(final ProgressToken reference, String text, String title) {
        final EditText input = new EditText(this);
        new AlertDialog.Builder(this).setTitle(title.isEmpty() ? BaseContainer.translate("Menu_Note") : title).setMessage(text).setView(input)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getPage().saveNote(reference, input.getText().toString());
                    }
                }).setNegativeButton(android.R.string.cancel, null).show();
    }

    @Override
    public void onSelectedText(ProgressScope collection, Chapter book, String text, String title) {
        // The page copies and shares selected text itself, and hands it on through onAddNote
    }

    /**
     * Offers the annotations the selection can take: a highlight colour, no highlight, a bookmark or
     * a note. The page clears its selection next, so the choice selects its verses again.
     */
    @Override
    public void onAnnotateSelection(ProgressScope collection, Chapter book, Passage chapter, SelectionSet elements) {
        final List ids = new ArrayList();
        for (SelectedElement element : elements) {
            ids.add(element.getId());
        }
        // Only the entries before COPY: the four colours, no highlight, bookmark and note; the
        // chosen index is the action's index, as in the menu.
        String[] choices = new String[COPY];
        for (int i = 0; i < COPY; i++) {
            choices[i] = BaseContainer.translate(SELECTION_ACTIONS[i]);
        }
        new AlertDialog.Builder(this).setTitle(BaseContainer.translate("Menu_Annotate")).setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The page has cleared its selection by now, so the ids go back first and the
                // action then runs on them.
                for (Object id : ids) {
                    getPage().getHighlightElements().addElement((String) id);
                }
                runSelectionAction(getPage(), which);
                invalidateOptionsMenu();
            }
        }).show();
    }

    /**
     * Text selected in the page: its menu also copies or shares the text, or makes a note of it; the
     * page's script hands the text to the page.
     */
    @Override
    public void onActionModeStarted(ActionMode mode) {
        // super first, then the text items are added to the mode's menu.
        super.onActionModeStarted(mode);
        MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == COPY_TEXT) {
                    getPage().retrieveSelectedTextForCopy();
                } else if (item.getItemId() == SHARE_TEXT) {
                    getPage().retrieveSelectedTextForShare();
                } else {
                    getPage().retrieveSelectedTextForNote();
                }
                return true;
            }
        };
        for (int i = 0; i < TEXT_ACTIONS.length; i++) {
            // Id i is the index in TEXT_ACTIONS, which the listener reads.
            mode.getMenu().add(0, i, 0, BaseContainer.translate(TEXT_ACTIONS[i])).setOnMenuItemClickListener(listener);
        }
    }
}
