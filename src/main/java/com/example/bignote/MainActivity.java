package com.example.bignote;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {
    private static final String WEBSITE_URL = "https://website.example";
    /**
     * Caps each tab's undo stack at this many whole-text snapshots; trimHistory drops the oldest
     * entries beyond it.
     */
    private static final int MAX_UNDO_HISTORY = 100;

    /**
     * Records which operation is waiting on the create-document picker, since the launcher
     * callback only receives a URI. Callers set it, and pendingSearchSpec for search-based
     * actions, right before launching; executePendingOutput reads it, resets it to NONE and
     * dispatches.
     */
    private enum PendingOutputAction {
        NONE,
        SAVE_SMALL_AS,
        SAVE_LARGE_COPY,
        LARGE_REPLACE_ALL,
        LARGE_EXTRACT,
        SMALL_EXTRACT
    }

    /**
     * A single worker thread, so file reads, saves, searches and exports never overlap and run in
     * the order submitted; a page load queued behind a long export waits for it. Results come back
     * through runOnUiThread.
     */
    private final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler used to defer cursor-info refreshes until after a key event has been
     * applied to the text.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private RecentFileStore recentFileStore;
    private EditorSessions.BaseSession currentSession;
    /**
     * The last page delivered in large mode; paging and refreshAfterLargeMutation start from its
     * line range. selectTab resets it to null until loadLargePage delivers a page for the new
     * session.
     */
    private EditorSessions.PageSnapshot currentPage;
    /**
     * The large-mode row the user tapped; findNextLarge searches from its anchor line and
     * replaceSelectedLarge edits it.
     */
    private EditorSessions.LineViewRecord selectedLineRecord;
    private String pendingSelectionStableId;
    /**
     * Search settings handed from a dialog or the tool buttons to the picker callback for
     * replace-all and extract; handleSave clears it.
     */
    private EditorSessions.SearchSpec pendingSearchSpec;
    private PendingOutputAction pendingOutputAction = PendingOutputAction.NONE;
    /**
     * Tabs in display order; refreshTabs draws them in this order and closeTabNow picks the
     * neighbour by index.
     */
    private final List<DocumentTab> openTabs = new ArrayList<>();
    private DocumentTab activeTab;
    /**
     * Source of tab ids, increased on each createTab so ids stay distinct within this activity;
     * refreshTabs compares ids to style the active tab.
     */
    private long nextTabId = 1L;
    /**
     * Set while the code itself replaces the editor text, so the text watcher skips undo recording
     * and the session update for that change.
     */
    private boolean suppressEditorWatcher;
    private boolean wrapLines = true;
    /**
     * Last query and options used by any search action; dialogs prefill from them, and
     * rememberSearchState rewrites all five together.
     */
    private String lastFindQuery = "";
    private String lastReplaceQuery = "";
    private boolean lastRegex;
    private boolean lastCaseSensitive;
    private boolean lastWholeWord;

    private Toolbar toolbar;
    private View loadingStrip;
    private View welcomeCard;
    private View recentCard;
    private View tabBarCard;
    private View statusCard;
    private View toolsCard;
    private View editorCard;
    private View controlDock;
    private FrameLayout adContainer;
    private LinearLayout tabsContainer;
    private MaterialButton backDockButton;
    private MaterialButton openDockButton;
    private MaterialButton saveDockButton;
    private MaterialButton menuDockButton;
    private TextView documentName;
    private TextView documentMeta;
    private TextView documentNotice;
    private View emptyStatePane;
    private View smallEditorPane;
    private View largeEditorPane;
    private LinearLayout recentFilesContainer;
    private TextView searchInfo;
    private TextView selectedLineInfo;
    private TextView toolsModeHint;
    private EditText toolFindInput;
    private EditText toolReplaceInput;
    private MaterialCheckBox toolRegexCheckBox;
    private MaterialCheckBox toolCaseCheckBox;
    private MaterialCheckBox toolWholeWordCheckBox;
    private MaterialButton toolFindNextButton;
    private MaterialButton toolReplaceNextButton;
    private MaterialButton toolReplaceAllButton;
    private MaterialButton toolCountButton;
    private MaterialButton toolExtractButton;
    private MaterialButton toolDuplicateLineButton;
    private MaterialButton toolInsertTimestampButton;
    private MaterialButton toolTrimSpacesButton;
    private MaterialButton toolSortLinesButton;
    private MaterialButton toolUniqueLinesButton;
    private MaterialButton toolUppercaseButton;
    private MaterialButton toolLowercaseButton;
    private TextView largeSearchInfo;
    private TextView cursorInfo;
    private TextView pageInfo;
    private TextView dirtyBadge;
    private TextView largeDirtyBadge;
    private TextView emptyPageHint;
    private LinearProgressIndicator progressBar;
    private TextView progressText;
    private EditorEditText editorInput;
    private ListView lineListView;
    private MaterialButton prevPageButton;
    private MaterialButton nextPageButton;

    private PageLineAdapter lineAdapter;
    private ActivityResultLauncher<String[]> openDocumentLauncher;
    private ActivityResultLauncher<String> createDocumentLauncher;
    private ConsentInformation consentInformation;
    private AdView bannerAdView;
    private boolean adsInitialized;
    private boolean bannerAdLoaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // bindViews must run before the configure steps: it creates lineAdapter, which
        // configureLargeList and applyWrapMode use, and every later step touches the bound views.
        recentFileStore = new RecentFileStore(this);
        bindViews();
        configureToolbar();
        configureBackNavigation();
        configureLaunchers();
        configureButtons();
        configureEditor();
        configureLargeList();
        // The recent list and the empty state are drawn before consent is requested, so the home
        // screen is complete whatever the ads flow does.
        refreshRecentFiles();
        applyWrapMode();
        showEmptyState();
        configureAds();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        MenuItem wrap = menu.findItem(R.id.menu_wrap);
        wrap.setChecked(wrapLines);
        // updateMenuState enables items against the current session; the invalidateOptionsMenu
        // calls elsewhere make the system rebuild the menu through this method.
        updateMenuState(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both the options menu and the dock popup route clicks here, so each id behaves the same
        // from either place.
        int id = item.getItemId();
        if (id == R.id.menu_open) {
            launchOpenDocument();
            return true;
        }
        if (id == R.id.menu_new) {
            createBlankNote();
            return true;
        }
        if (id == R.id.menu_save) {
            handleSave(false);
            return true;
        }
        if (id == R.id.menu_save_as) {
            handleSave(true);
            return true;
        }
        if (id == R.id.menu_find) {
            showFindReplaceDialog();
            return true;
        }
        if (id == R.id.menu_undo) {
            undoSmallEdit();
            return true;
        }
        if (id == R.id.menu_redo) {
            redoSmallEdit();
            return true;
        }
        if (id == R.id.menu_extract) {
            showExtractDialog();
            return true;
        }
        if (id == R.id.menu_count) {
            showCountDialog();
            return true;
        }
        if (id == R.id.menu_text_tools) {
            showTextToolsDialog();
            return true;
        }
        if (id == R.id.menu_close_tab) {
            closeActiveTab();
            return true;
        }
        if (id == R.id.menu_go_to) {
            showGoToLineDialog();
            return true;
        }
        if (id == R.id.menu_encoding) {
            showEncodingDialog();
            return true;
        }
        if (id == R.id.menu_reload) {
            reloadCurrentFile();
            return true;
        }
        if (id == R.id.menu_info) {
            showInfoDialog();
            return true;
        }
        if (id == R.id.menu_website) {
            openWebsite();
            return true;
        }
        if (id == R.id.menu_privacy_options) {
            showPrivacyOptionsForm();
            return true;
        }
        if (id == R.id.menu_wrap) {
            // The new state is the inverse of the item's current check mark; the mark, the
            // EditText and the line adapter are then brought in line with it.
            wrapLines = !item.isChecked();
            item.setChecked(wrapLines);
            applyWrapMode();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The banner exists only after ads were initialized and loadHomeBanner ran, so the null
        // check covers the time before consent allows ads.
        if (bannerAdView != null) {
            bannerAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        destroyBannerAd();
        // Queued IO tasks are discarded and a running one is interrupted, so no new file work
        // starts after destruction.
        ioExecutor.shutdownNow();
        super.onDestroy();
    }

    private void bindViews() {
        loadingStrip = findViewById(R.id.loadingStrip);
        welcomeCard = findViewById(R.id.welcomeCard);
        recentCard = findViewById(R.id.recentCard);
        tabBarCard = findViewById(R.id.tabBarCard);
        statusCard = findViewById(R.id.statusCard);
        toolsCard = findViewById(R.id.toolsCard);
        editorCard = findViewById(R.id.editorCard);
        controlDock = findViewById(R.id.controlDock);
        adContainer = findViewById(R.id.adContainer);
        documentName = findViewById(R.id.documentName);
        documentMeta = findViewById(R.id.documentMeta);
        documentNotice = findViewById(R.id.documentNotice);
        progressBar = findViewById(R.id.progressBar);
        progressText = findViewById(R.id.progressText);
        recentFilesContainer = findViewById(R.id.recentFilesContainer);
        tabsContainer = findViewById(R.id.tabsContainer);
        emptyStatePane = findViewById(R.id.emptyStatePane);
        smallEditorPane = findViewById(R.id.smallEditorPane);
        largeEditorPane = findViewById(R.id.largeEditorPane);
        editorInput = findViewById(R.id.editorInput);
        toolFindInput = findViewById(R.id.toolFindInput);
        toolReplaceInput = findViewById(R.id.toolReplaceInput);
        lineListView = findViewById(R.id.lineListView);
        cursorInfo = findViewById(R.id.cursorInfo);
        searchInfo = findViewById(R.id.searchInfo);
        pageInfo = findViewById(R.id.pageInfo);
        largeSearchInfo = findViewById(R.id.largeSearchInfo);
        selectedLineInfo = findViewById(R.id.selectedLineInfo);
        toolsModeHint = findViewById(R.id.toolsModeHint);
        dirtyBadge = findViewById(R.id.dirtyBadge);
        largeDirtyBadge = findViewById(R.id.largeDirtyBadge);
        emptyPageHint = findViewById(R.id.emptyPageHint);
        toolFindNextButton = findViewById(R.id.toolFindNextButton);
        toolReplaceNextButton = findViewById(R.id.toolReplaceNextButton);
        toolReplaceAllButton = findViewById(R.id.toolReplaceAllButton);
        toolCountButton = findViewById(R.id.toolCountButton);
        toolExtractButton = findViewById(R.id.toolExtractButton);
        toolDuplicateLineButton = findViewById(R.id.toolDuplicateLineButton);
        toolInsertTimestampButton = findViewById(R.id.toolInsertTimestampButton);
        toolTrimSpacesButton = findViewById(R.id.toolTrimSpacesButton);
        toolSortLinesButton = findViewById(R.id.toolSortLinesButton);
        toolUniqueLinesButton = findViewById(R.id.toolUniqueLinesButton);
        toolUppercaseButton = findViewById(R.id.toolUppercaseButton);
        toolLowercaseButton = findViewById(R.id.toolLowercaseButton);
        prevPageButton = findViewById(R.id.prevPageButton);
        nextPageButton = findViewById(R.id.nextPageButton);
        backDockButton = findViewById(R.id.backDockButton);
        openDockButton = findViewById(R.id.openDockButton);
        saveDockButton = findViewById(R.id.saveDockButton);
        menuDockButton = findViewById(R.id.menuDockButton);
        toolRegexCheckBox = findViewById(R.id.toolRegexCheckBox);
        toolCaseCheckBox = findViewById(R.id.toolCaseCheckBox);
        toolWholeWordCheckBox = findViewById(R.id.toolWholeWordCheckBox);

        // The adapter is created here rather than in configureLargeList because applyWrapMode and
        // the list listeners both need it.
        lineAdapter = new PageLineAdapter(this);
        lineListView.setAdapter(lineAdapter);
    }

    private void configureToolbar() {
        toolbar = null;
    }

    private void configureBackNavigation() {
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // With no document open, back is passed on: the callback disables itself so the
                // dispatcher falls through to the next handler or the default behaviour, then
                // re-enables itself for the next press.
                if (!handleBackNavigation()) {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });
    }

    private void configureLaunchers() {
        // Launchers are registered during onCreate, as the Activity Result API requires before the
        // activity is started.
        openDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> {
                    // A null URI means the picker was cancelled. The grant is made persistable
                    // first so the recent-files list can reopen this URI later.
                    if (uri != null) {
                        persistUriPermission(uri);
                        openFile(uri, null);
                    }
                }
        );

        createDocumentLauncher = registerForActivityResult(
                new ActivityResultContracts.CreateDocument("text/plain"),
                uri -> {
                    if (uri != null) {
                        persistUriPermission(uri);
                        // Cancelling the save picker leaves pendingOutputAction set; the next
                        // action that launches the picker overwrites it.
                        executePendingOutput(uri);
                    }
                }
        );
    }

    private void configureButtons() {
        findViewById(R.id.openButton).setOnClickListener(v -> launchOpenDocument());
        findViewById(R.id.newButton).setOnClickListener(v -> createBlankNote());
        // The dock back button ignores handleBackNavigation's result; updateControlDock disables
        // it when no document is open.
        backDockButton.setOnClickListener(v -> handleBackNavigation());
        openDockButton.setOnClickListener(v -> launchOpenDocument());
        saveDockButton.setOnClickListener(v -> handleSave(false));
        menuDockButton.setOnClickListener(this::showDockMenu);

        toolFindNextButton.setOnClickListener(v -> handleToolFindNext());
        toolReplaceNextButton.setOnClickListener(v -> handleToolReplaceNext());
        toolReplaceAllButton.setOnClickListener(v -> handleToolReplaceAll());
        toolCountButton.setOnClickListener(v -> handleToolCountMatches());
        toolExtractButton.setOnClickListener(v -> handleToolExtract());
        toolDuplicateLineButton.setOnClickListener(v -> duplicateCurrentLineSmall());
        toolInsertTimestampButton.setOnClickListener(v -> insertTimestampSmall());
        toolTrimSpacesButton.setOnClickListener(v -> trimTrailingSpacesSmall());
        toolSortLinesButton.setOnClickListener(v -> sortLinesSmall());
        toolUniqueLinesButton.setOnClickListener(v -> uniqueLinesSmall());
        toolUppercaseButton.setOnClickListener(v -> changeSelectionCaseSmall(true));
        toolLowercaseButton.setOnClickListener(v -> changeSelectionCaseSmall(false));

        findViewById(R.id.jumpButton).setOnClickListener(v -> showGoToLineDialog());

        prevPageButton.setOnClickListener(v -> {
            if (currentPage == null) {
                return;
            }
            // Steps back one page from the first shown line, clamped to 1. For example, firstLine
            // 500 gives 340, and firstLine 100 gives 1.
            long startLine = Math.max(1L, currentPage.firstLine - EditorSessions.PAGE_LINES);
            loadLargePage(startLine, null);
        });

        nextPageButton.setOnClickListener(v -> {
            if (currentPage == null) {
                return;
            }
            // The next page starts right after the last shown line; loadLargePage disables this
            // button when the snapshot has no next page.
            loadLargePage(currentPage.lastLine + 1L, null);
        });
    }

    private void configureEditor() {
        // applyWrapMode, which runs later in onCreate, sets horizontal scrolling again from
        // wrapLines.
        editorInput.setHorizontallyScrolling(true);
        // Keeps the keyboard from replacing the editor with a full-screen extract view in
        // landscape.
        editorInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        editorInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Programmatic replacements set suppressEditorWatcher and handle history and the
                // session update themselves.
                if (suppressEditorWatcher) {
                    return;
                }
                EditorSessions.SmallSession smallSession = getSmallSession();
                if (smallSession == null) {
                    return;
                }
                String text = s.toString();
                // History is recorded before the session update; recordSmallEditHistory compares
                // with the tab's last snapshot, so each watcher call that changes the text pushes
                // one undo entry.
                recordSmallEditHistory(text);
                smallSession.updateText(text, true);
                updateDirtyBadges();
                updateCursorInfo();
            }
        });
        editorInput.setOnClickListener(v -> updateCursorInfo());
        editorInput.setSelectionChangedListener(this::updateCursorInfo);
        // Cursor info is refreshed from clicks, selection changes and keys. The key listener posts
        // the refresh so it runs after the key has changed the text, and returns false so the key
        // is still handled normally.
        editorInput.setOnKeyListener((v, keyCode, event) -> {
            mainHandler.post(this::updateCursorInfo);
            return false;
        });
    }

    private void configureLargeList() {
        // Tapping a row selects it; the selection feeds find-next and replace in large mode.
        lineListView.setOnItemClickListener((parent, view, position, id) -> {
            selectLine(lineAdapter.getItem(position));
        });
        // Long-press selects the row and opens its action list; returning true consumes the event
        // so a tap does not also fire.
        lineListView.setOnItemLongClickListener((parent, view, position, id) -> {
            selectLine(lineAdapter.getItem(position));
            showLineActions(lineAdapter.getItem(position));
            return true;
        });
    }

    private void configureAds() {
        // Consent info is refreshed on every launch. After a successful update the consent form is
        // shown if required, and ads start when canRequestAds is true, either after the form
        // closes or right away. The menu is invalidated at each step so the privacy-options item's
        // visibility follows the consent status.
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                () -> {
                    invalidateOptionsMenu();
                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            this,
                            formError -> {
                                invalidateOptionsMenu();
                                if (consentInformation != null && consentInformation.canRequestAds()) {
                                    initializeAdsOnce();
                                }
                            }
                    );
                    if (consentInformation.canRequestAds()) {
                        initializeAdsOnce();
                    }
                },
                formError -> {
                    // On update failure, ads can still start if consent gathered earlier allows
                    // requests.
                    invalidateOptionsMenu();
                    if (consentInformation != null && consentInformation.canRequestAds()) {
                        initializeAdsOnce();
                    }
                }
        );
        // Consent stored from an earlier run may already allow ads before the update finishes, so
        // this check can start ads immediately; initializeAdsOnce turns later calls into no-ops.
        if (consentInformation.canRequestAds()) {
            initializeAdsOnce();
        }
    }

    private void initializeAdsOnce() {
        // The flag is set before the start, so any later call from another consent callback
        // returns here.
        if (adsInitialized) {
            return;
        }
        adsInitialized = true;
        // Initialization runs on a new background thread; its completion returns to the UI thread
        // and then posts to the ad container, so loadHomeBanner runs from the container's queue,
        // giving layout a chance to assign the container a width.
        new Thread(() -> MobileAds.initialize(this, initializationStatus -> runOnUiThread(() -> adContainer.post(this::loadHomeBanner)))).start();
    }

    private void loadHomeBanner() {
        // Only one banner is made: an existing bannerAdView stops a second load.
        if (adContainer == null || bannerAdView != null) {
            return;
        }
        AdView adView = new AdView(this);
        adView.setAdUnitId(getString(R.string.admob_banner_ad_unit_id));
        // The adaptive size API takes a width in density-independent pixels, which
        // getBannerWidthDp supplies.
        adView.setAdSize(AdSize.getLargeAnchoredAdaptiveBannerAdSize(this, getBannerWidthDp()));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                bannerAdLoaded = true;
                updateAdVisibility();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                bannerAdLoaded = false;
                updateAdVisibility();
            }
        });
        bannerAdView = adView;
        adContainer.removeAllViews();
        adContainer.addView(adView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        ));
        // The container stays hidden until onAdLoaded; updateAdVisibility then shows it only on
        // the home screen.
        adContainer.setVisibility(View.GONE);
        adView.loadAd(new AdRequest.Builder().build());
    }

    private int getBannerWidthDp() {
        float density = getResources().getDisplayMetrics().density;
        // When the container has not been measured yet, the screen width minus 32 dp is used. For
        // example, at 1080 px wide and density 2.625, 32 dp is 84 px, and 996 / 2.625 rounds to
        // 379 dp. The result is at least 1.
        int adWidthPx = adContainer.getWidth();
        if (adWidthPx == 0) {
            adWidthPx = getResources().getDisplayMetrics().widthPixels - dpToPx(32);
        }
        return Math.max(1, Math.round(adWidthPx / density));
    }

    private void updateAdVisibility() {
        if (adContainer == null) {
            return;
        }
        // The banner shows only on the home screen with no open document, and only once an ad has
        // loaded; bindCurrentSession and showEmptyState call this on every switch.
        boolean showHomeBanner = currentSession == null && bannerAdLoaded;
        adContainer.setVisibility(showHomeBanner ? View.VISIBLE : View.GONE);
    }

    private void showPrivacyOptionsForm() {
        // consentInformation is set in configureAds; before that, nothing happens.
        if (consentInformation == null) {
            return;
        }
        UserMessagingPlatform.showPrivacyOptionsForm(
                this,
                formError -> {
                    invalidateOptionsMenu();
                    // Any form error is reported, and ads start if the updated consent now allows
                    // them.
                    if (formError != null && formError.getMessage() != null) {
                        showMessage(formError.getMessage());
                    }
                    if (consentInformation != null && consentInformation.canRequestAds()) {
                        initializeAdsOnce();
                    }
                }
        );
    }

    private void destroyBannerAd() {
        // Clearing bannerAdLoaded as well keeps updateAdVisibility from showing an empty container
        // afterwards.
        if (bannerAdView != null) {
            bannerAdView.destroy();
            bannerAdView = null;
        }
        if (adContainer != null) {
            adContainer.removeAllViews();
        }
        bannerAdLoaded = false;
    }

    private void launchOpenDocument() {
        openDocumentLauncher.launch(new String[]{"text/*", "application/octet-stream", "*/*"});
    }

    private void createBlankNote() {
        // A blank note has no source URI, so saving it goes through the save-as picker and
        // rememberRecent leaves it out of the recent list.
        EditorSessions.BaseSession session = EditorSessions.createBlank(
                getString(R.string.blank_note_name),
                EditorSessions.defaultCharset()
        );
        DocumentTab tab = createTab(session);
        selectTab(tab);
    }

    private void openFile(Uri uri, EditorSessions.CharsetOption overrideCharset) {
        // Document info is read first to choose small or large mode, then the session is built on
        // the IO thread. The strip starts indeterminate; large opens switch it to the indexing
        // percentage through the progress callback. Each successful open adds a new tab, even for
        // a URI already open in another tab.
        showProgress(getString(R.string.status_loading), true, 0);
        ioExecutor.execute(() -> {
            try {
                EditorSessions.DocumentInfo info = EditorSessions.readDocumentInfo(getContentResolver(), uri, overrideCharset);
                EditorSessions.BaseSession session;
                // Text files up to 8 MiB are edited in memory; anything else is paged from disk.
                if (!info.likelyBinary && info.sizeBytes >= 0L && info.sizeBytes <= 8388608L) {
                    session = EditorSessions.openSmall(getContentResolver(), uri, overrideCharset);
                } else {
                    session = EditorSessions.openLarge(
                            getContentResolver(),
                            uri,
                            overrideCharset,
                            (percent, indeterminate) -> runOnUiThread(() -> showProgress(getString(R.string.status_indexing), indeterminate, percent))
                    );
                }
                // Tab creation touches views, so it runs on the UI thread; the progress strip is
                // hidden whether binding succeeds or throws.
                runOnUiThread(() -> {
                    try {
                        DocumentTab tab = createTab(session);
                        selectTab(tab);
                        rememberRecent(session);
                    } catch (RuntimeException ex) {
                        showMessage(getString(R.string.toast_open_failed) + " " + ex.getMessage());
                    } finally {
                        hideProgress();
                    }
                });
            } catch (Exception ex) {
                // Read and indexing failures, including runtime errors thrown on the IO thread,
                // land here and only hide progress and report the message.
                runOnUiThread(() -> {
                    hideProgress();
                    showMessage(getString(R.string.toast_open_failed) + " " + ex.getMessage());
                });
            }
        });
    }

    private void bindCurrentSession() {
        // Menu items depend on the session type, so the menu is rebuilt first. With no session,
        // the home screen is shown instead.
        invalidateOptionsMenu();
        if (currentSession == null) {
            showEmptyState();
            return;
        }

        welcomeCard.setVisibility(View.GONE);
        recentCard.setVisibility(View.GONE);
        updateAdVisibility();
        tabBarCard.setVisibility(View.VISIBLE);
        statusCard.setVisibility(View.VISIBLE);
        // The tools card always starts hidden on a rebind.
        toolsCard.setVisibility(View.GONE);
        editorCard.setVisibility(View.VISIBLE);
        documentName.setText(currentSession.displayName);
        documentMeta.setText(getDocumentMeta(currentSession));
        if (toolbar != null) {
            toolbar.setSubtitle(getDocumentMeta(currentSession));
        }
        updateToolbarNavigation();
        updateControlDock();
        refreshTabs();
        // The notice shows for large sessions and for any session flagged as likely binary.
        documentNotice.setVisibility(currentSession.isLarge() || currentSession.likelyBinary ? View.VISIBLE : View.GONE);

        if (currentSession.isLarge()) {
            // Large sessions show either the binary-preview notice or the safe-copy notice;
            // handleSave always sends large sessions through the picker to a chosen destination.
            documentNotice.setText(currentSession.likelyBinary ? R.string.status_binary_preview : R.string.status_save_safe_copy);
            emptyStatePane.setVisibility(View.GONE);
            smallEditorPane.setVisibility(View.GONE);
            largeEditorPane.setVisibility(View.VISIBLE);
            editorInput.clearFocus();
            long tabPageStart = activeTab != null ? activeTab.pageStartLine : 1L;
            String tabStableId = activeTab != null ? activeTab.selectedStableId : null;
            largeSearchInfo.setText(activeTab != null && !activeTab.largeSearchStatus.isEmpty()
                    ? activeTab.largeSearchStatus
                    : getString(R.string.label_search_idle));
            loadLargePage(tabPageStart, tabStableId);
        } else {
            emptyStatePane.setVisibility(View.GONE);
            smallEditorPane.setVisibility(View.VISIBLE);
            largeEditorPane.setVisibility(View.GONE);
            EditorSessions.SmallSession smallSession = (EditorSessions.SmallSession) currentSession;
            // The watcher is suppressed while the session's own text is loaded, so the load is
            // neither recorded as an undo step nor written back to the session. The cursor goes to
            // the start.
            suppressEditorWatcher = true;
            editorInput.setText(smallSession.getText());
            if (editorInput.getText() != null) {
                editorInput.setSelection(0);
            }
            suppressEditorWatcher = false;
            // The snapshot is reset to the loaded text so the next typed change is compared with
            // what is shown.
            if (activeTab != null) {
                activeTab.lastTextSnapshot = smallSession.getText();
            }
            searchInfo.setText(activeTab != null && !activeTab.smallSearchStatus.isEmpty()
                    ? activeTab.smallSearchStatus
                    : getString(R.string.label_search_idle));
            cursorInfo.setText(R.string.label_cursor_default);
        }
        // Badges and cursor info are refreshed for either mode once the panes are in place.
        updateDirtyBadges();
        updateCursorInfo();
    }

    private void showEmptyState() {
        // Restores the home screen: the welcome and recent cards are visible, all document cards
        // are hidden and the tab strip is emptied. Labels return to their idle texts so nothing
        // from the last document stays on screen.
        welcomeCard.setVisibility(View.VISIBLE);
        recentCard.setVisibility(View.VISIBLE);
        updateAdVisibility();
        tabBarCard.setVisibility(View.GONE);
        tabsContainer.removeAllViews();
        statusCard.setVisibility(View.GONE);
        toolsCard.setVisibility(View.GONE);
        editorCard.setVisibility(View.GONE);
        if (toolbar != null) {
            toolbar.setSubtitle(R.string.toolbar_subtitle);
        }
        updateToolbarNavigation();
        updateControlDock();
        documentName.setText(R.string.hint_no_document);
        documentMeta.setText(R.string.hint_open_document);
        documentNotice.setVisibility(View.GONE);
        emptyStatePane.setVisibility(View.VISIBLE);
        smallEditorPane.setVisibility(View.GONE);
        largeEditorPane.setVisibility(View.GONE);
        dirtyBadge.setVisibility(View.GONE);
        largeDirtyBadge.setVisibility(View.GONE);
        searchInfo.setText(R.string.label_search_idle);
        largeSearchInfo.setText(R.string.label_search_idle);
        selectedLineInfo.setText(R.string.label_cursor_default);
        pageInfo.setText(R.string.label_page_default);
    }

    private void updateToolbarNavigation() {
        if (toolbar == null) {
            return;
        }
        if (currentSession == null) {
            toolbar.setNavigationIcon(null);
            toolbar.setNavigationOnClickListener(null);
            return;
        }
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(v -> handleBackNavigation());
    }

    private void showDockMenu(@NonNull View anchor) {
        // Uses the same menu resource as the options menu, with open and save hidden because the
        // dock has its own buttons. Clicks go through onOptionsItemSelected, and the wrap check
        // mark is set from wrapLines so toggling from the popup inverts the real state.
        PopupMenu popupMenu = new PopupMenu(this, anchor);
        popupMenu.getMenuInflater().inflate(R.menu.main_menu, popupMenu.getMenu());
        popupMenu.getMenu().findItem(R.id.menu_open).setVisible(false);
        popupMenu.getMenu().findItem(R.id.menu_save).setVisible(false);

        popupMenu.getMenu().findItem(R.id.menu_wrap).setChecked(wrapLines);
        updateMenuState(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);
        popupMenu.show();
    }

    private void openWebsite() {
        // A browsable VIEW intent; when no app can handle it, a message is shown instead of the
        // exception escaping.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE_URL));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            showMessage(getString(R.string.toast_no_browser));
        }
    }

    private void updateControlDock() {
        if (controlDock == null) {
            return;
        }
        // The dock is always visible; back and save are enabled only while a document is open.
        controlDock.setVisibility(View.VISIBLE);
        boolean hasDocument = currentSession != null;
        backDockButton.setEnabled(hasDocument);
        saveDockButton.setEnabled(hasDocument);
    }

    private boolean handleBackNavigation() {
        // With a document open, back closes the active tab, asking first if it is unsaved, rather
        // than leaving. It returns false only on the home screen, so the system default can run.
        if (currentSession == null) {
            return false;
        }
        closeActiveTab();
        return true;
    }

    private DocumentTab createTab(@NonNull EditorSessions.BaseSession session) {
        // Only registers the tab; callers follow with selectTab to show it.
        DocumentTab tab = new DocumentTab(nextTabId++, session);
        openTabs.add(tab);
        return tab;
    }

    private void selectTab(@NonNull DocumentTab tab) {
        // The outgoing tab's editor text, page position, selection and search status are saved
        // before activeTab changes; after that, the views would be read into the new tab. Page and
        // selection state are cleared so nothing from the old session is used until the new one is
        // bound.
        persistActiveTabState();
        activeTab = tab;
        currentSession = tab.session;
        currentPage = null;
        selectedLineRecord = null;
        pendingSelectionStableId = tab.selectedStableId;
        bindCurrentSession();
    }

    private void persistActiveTabState() {
        if (activeTab == null || currentSession == null) {
            return;
        }
        // For a small session the editor holds the live text, so it is written back to the session
        // and kept as the tab's undo baseline, along with the search status.
        if (currentSession instanceof EditorSessions.SmallSession && editorInput.getText() != null) {
            String text = editorInput.getText().toString();
            ((EditorSessions.SmallSession) currentSession).updateText(text, false);
            activeTab.lastTextSnapshot = text;
            activeTab.smallSearchStatus = searchInfo.getText() != null ? searchInfo.getText().toString() : "";
            return;
        }
        // For a large session only the view position is kept: the first shown line, the selected
        // row's stable id and the search status text.
        if (currentSession instanceof EditorSessions.LargeSession) {
            if (currentPage != null) {
                activeTab.pageStartLine = currentPage.firstLine;
            }
            activeTab.selectedStableId = selectedLineRecord != null ? selectedLineRecord.stableId : null;
            activeTab.largeSearchStatus = largeSearchInfo.getText() != null ? largeSearchInfo.getText().toString() : "";
        }
    }

    private void refreshTabs() {
        // Rebuilt from scratch on each call; updateDirtyBadges calls it after every edit so the "
        // *" unsaved marker stays current. The active tab is found by id and gets its own style
        // through a themed context. Tapping a button switches to that tab, and long-press asks to
        // close it.
        tabsContainer.removeAllViews();
        if (openTabs.isEmpty()) {
            tabBarCard.setVisibility(View.GONE);
            return;
        }
        tabBarCard.setVisibility(View.VISIBLE);
        for (DocumentTab tab : openTabs) {
            int styleRes = activeTab != null && activeTab.id == tab.id
                    ? R.style.Widget_BigNote_Button_TabActive
                    : R.style.Widget_BigNote_Button_TabIdle;
            MaterialButton button = new MaterialButton(new ContextThemeWrapper(this, styleRes), null, 0);
            button.setText(tab.session.displayName + (tab.session.isDirty() ? " *" : ""));
            button.setCheckable(false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            params.rightMargin = dpToPx(8);
            button.setLayoutParams(params);
            button.setOnClickListener(v -> selectTab(tab));
            button.setOnLongClickListener(v -> {
                requestCloseTab(tab);
                return true;
            });
            tabsContainer.addView(button);
        }
    }

    private void closeActiveTab() {
        if (activeTab == null) {
            return;
        }
        // Goes through the same unsaved-changes check as a long-press on the tab button.
        requestCloseTab(activeTab);
    }

    private void requestCloseTab(@NonNull DocumentTab tab) {
        // Unsaved sessions need confirmation; confirming closes the tab directly and the unsaved
        // changes are dropped with it.
        if (tab.session.isDirty()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.dialog_unsaved_title)
                    .setMessage(R.string.dialog_unsaved_message)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.button_confirm, (dialog, which) -> closeTabNow(tab))
                    .show();
            return;
        }
        closeTabNow(tab);
    }

    private void closeTabNow(@NonNull DocumentTab tab) {
        // State is saved first, while the shown tab is still the active one.
        persistActiveTabState();
        int index = openTabs.indexOf(tab);
        // A tab no longer in the list is ignored.
        if (index < 0) {
            return;
        }
        openTabs.remove(index);
        // Closing the last tab clears all session state and returns to the home screen.
        if (openTabs.isEmpty()) {
            activeTab = null;
            currentSession = null;
            currentPage = null;
            selectedLineRecord = null;
            pendingSelectionStableId = null;
            invalidateOptionsMenu();
            showEmptyState();
            return;
        }
        // The neighbour at the same index takes over, or the new last tab when the closed one was
        // last. For tabs A, B, C: closing B shows C, and closing C shows B. This switch happens
        // even when the closed tab was not the active one.
        DocumentTab next = openTabs.get(Math.min(index, openTabs.size() - 1));
        // activeTab is cleared so the persist call inside selectTab does nothing, since state was
        // already saved above.
        activeTab = null;
        selectTab(next);
    }

    /**
     * The session is captured now and the page is read on the IO thread. Page state and selection
     * are set on the main thread when the read finishes, if that session is still shown.
     */
    private void loadLargePage(long startLine, @Nullable String preferredStableId) {
        EditorSessions.LargeSession session = getLargeSession();
        if (session == null) {
            return;
        }
        // Every path on the UI thread hides this strip again.
        showProgress(getString(R.string.status_loading), true, 0);
        ioExecutor.execute(() -> {
            try {
                EditorSessions.PageSnapshot snapshot = session.loadPage(getContentResolver(), startLine);
                runOnUiThread(() -> {
                    // A page read for a tab that is no longer shown is dropped.
                    if (session != currentSession) {
                        hideProgress();
                        return;
                    }
                    // The tab remembers the snapshot's own first line, so a later rebind reopens
                    // at the page actually shown.
                    currentPage = snapshot;
                    if (activeTab != null) {
                        activeTab.pageStartLine = snapshot.firstLine;
                    }
                    // The adapter gets the new rows before the selection is applied, because
                    // applySelectedLine looks the id up among them.
                    lineAdapter.submit(snapshot.records);
                    pendingSelectionStableId = preferredStableId;
                    applySelectedLine(preferredStableId);
                    // An empty page shows a hint instead of a blank list.
                    emptyPageHint.setVisibility(snapshot.records.isEmpty() ? View.VISIBLE : View.GONE);
                    pageInfo.setText(getString(
                            R.string.page_pattern,
                            EditorSessions.formatLineCount(snapshot.firstLine),
                            EditorSessions.formatLineCount(snapshot.lastLine)
                    ));
                    // Paging buttons follow the snapshot, so the first and last pages cannot page
                    // past either end.
                    prevPageButton.setEnabled(snapshot.hasPrevious);
                    nextPageButton.setEnabled(snapshot.hasNext);
                    hideProgress();
                });
            } catch (IOException ex) {
                runOnUiThread(() -> {
                    hideProgress();
                    showMessage(ex.getMessage());
                });
            }
        });
    }

    private void applySelectedLine(@Nullable String preferredStableId) {
        // A null id clears the selection. An id not present on the loaded page also clears it,
        // through selectLine(null).
        if (preferredStableId == null) {
            selectedLineRecord = null;
            lineAdapter.setSelectedStableId(null);
            selectedLineInfo.setText(R.string.label_cursor_default);
            return;
        }
        EditorSessions.LineViewRecord record = lineAdapter.findByStableId(preferredStableId);
        if (record != null) {
            selectLine(record);
        } else {
            selectLine(null);
        }
    }

    private void selectLine(@Nullable EditorSessions.LineViewRecord record) {
        // Selection is kept in three places: this field for find and replace, the tab for later
        // restores, and the adapter for highlighting. A null record clears all three.
        selectedLineRecord = record;
        if (activeTab != null) {
            activeTab.selectedStableId = record != null ? record.stableId : null;
        }
        lineAdapter.setSelectedStableId(record != null ? record.stableId : null);
        if (record == null) {
            selectedLineInfo.setText(R.string.label_cursor_default);
        } else {
            selectedLineInfo.setText(getString(R.string.selected_line_pattern, record.displayLine));
        }
    }

    private void updateDirtyBadges() {
        // Only one badge is visible at a time, chosen by mode. The tab strip, dock and menu are
        // refreshed too, since they show the unsaved marker and the undo and redo availability.
        boolean dirty = currentSession != null && currentSession.isDirty();
        dirtyBadge.setVisibility(isLargeMode() ? View.GONE : (dirty ? View.VISIBLE : View.GONE));
        largeDirtyBadge.setVisibility(isLargeMode() && dirty ? View.VISIBLE : View.GONE);
        refreshTabs();
        updateControlDock();
        invalidateOptionsMenu();
    }

    private void updateCursorInfo() {
        EditorSessions.SmallSession smallSession = getSmallSession();
        if (smallSession == null || editorInput.getText() == null) {
            cursorInfo.setText(R.string.label_cursor_default);
            return;
        }
        // getSelectionStart returns -1 when there is no selection, so it is clamped to 0.
        int cursor = Math.max(0, editorInput.getSelectionStart());
        Editable text = editorInput.getText();
        int line = 1;
        int column = 1;
        for (int index = 0; index < cursor && index < text.length(); index++) {
            if (text.charAt(index) == '\n') {
                line++;
                column = 1;
            } else {
                column++;
            }
        }
        cursorInfo.setText(getString(R.string.small_cursor_pattern, line, column));
    }

    private void handleSave(boolean saveAs) {
        // Saving with nothing open creates a blank note instead.
        if (currentSession == null) {
            createBlankNote();
            return;
        }
        if (!currentSession.isLarge()) {
            EditorSessions.SmallSession smallSession = (EditorSessions.SmallSession) currentSession;
            // A small session with a source saves in place unless save-as was chosen; otherwise
            // the picker opens with the document's name as the suggestion.
            if (!saveAs && smallSession.sourceUri != null) {
                saveSmallToUri(smallSession.sourceUri, true);
                return;
            }
            pendingOutputAction = PendingOutputAction.SAVE_SMALL_AS;
            pendingSearchSpec = null;
            createDocumentLauncher.launch(smallSession.displayName);
            return;
        }
        // A large session always saves through the picker to a destination chosen there, under a
        // default name.
        pendingOutputAction = PendingOutputAction.SAVE_LARGE_COPY;
        pendingSearchSpec = null;
        createDocumentLauncher.launch(getString(R.string.default_save_name));
    }

    private void saveSmallToUri(@NonNull Uri uri, boolean rebindSource) {
        EditorSessions.SmallSession session = getSmallSession();
        if (session == null) {
            return;
        }
        // The editor holds the latest text; it is pushed into the session before the write because
        // the IO thread saves from the session.
        if (editorInput.getText() != null) {
            session.updateText(editorInput.getText().toString(), false);
        }
        showProgress(getString(R.string.status_loading), true, 0);
        ioExecutor.execute(() -> {
            try {
                session.save(getContentResolver(), uri);
                // Info is read back from the written URI so the session can pick up the
                // destination's name and size.
                EditorSessions.DocumentInfo info = EditorSessions.readDocumentInfo(getContentResolver(), uri, session.charsetOption);
                runOnUiThread(() -> {
                    // With rebindSource set, the session is rebound to the written URI with that
                    // name and size before the badges and labels refresh.
                    if (rebindSource) {
                        session.rebind(uri, info.displayName, info.sizeBytes);
                    }
                    updateDirtyBadges();
                    documentName.setText(session.displayName);
                    documentMeta.setText(getDocumentMeta(session));
                    // The saved file is recorded in the recent list with its new details.
                    rememberRecent(session);
                    hideProgress();
                    showMessage(getString(R.string.toast_saved));
                });
            } catch (IOException ex) {
                runOnUiThread(() -> {
                    hideProgress();
                    showMessage(ex.getMessage());
                });
            }
        });
    }

    private void executePendingOutput(@NonNull Uri uri) {
        // The action is read and reset before dispatch, so a URI arriving without a fresh request
        // does nothing. Each branch fetches its own session type and returns when it is absent, so
        // a mode change between request and callback makes the action a no-op.
        PendingOutputAction action = pendingOutputAction;
        pendingOutputAction = PendingOutputAction.NONE;
        switch (action) {
            case SAVE_SMALL_AS:
                saveSmallToUri(uri, true);
                return;
            case SAVE_LARGE_COPY:
                performLargeCopySave(uri);
                return;
            case LARGE_REPLACE_ALL:
                performLargeReplaceAll(uri);
                return;
            case LARGE_EXTRACT:
                performLargeExtract(uri);
                return;
            case SMALL_EXTRACT:
                performSmallExtract(uri);
                return;
            case NONE:
            default:
        }
    }

    private void performLargeCopySave(@NonNull Uri uri) {
        // session.savePatchedCopy writes to the picked URI; that file is then opened in a new tab
        // with the same charset, and the original tab is left as it was.
        EditorSessions.LargeSession session = getLargeSession();
        if (session == null) {
            return;
        }
        showProgress(getString(R.string.status_loading), true, 0);
        ioExecutor.execute(() -> {
            try {
                session.savePatchedCopy(getContentResolver(), uri);
                runOnUiThread(() -> {
                    hideProgress();
                    openFile(uri, session.charsetOption);
                    showMessage(getString(R.string.toast_saved));
                });
            } catch (IOException ex) {
                runOnUiThread(() -> {
                    hideProgress();
                    showMessage(ex.getMessage());
                });
            }
        });
    }

    private void performLargeReplaceAll(@NonNull Uri uri) {
        EditorSessions.LargeSession session = getLargeSession();
        // The spec is captured from pendingSearchSpec before the background task starts, so a
        // later search cannot change it mid-run. The result is written to the picked URI and
        // opened as a new tab.
        EditorSessions.SearchSpec searchSpec = pendingSearchSpec;
        if (session == null || searchSpec == null) {
            return;
        }
        showProgress(getString(R.string.status_loading), true, 0);
        ioExecutor.execute(() -> {
            try {
                session.replaceAllTo(getContentResolver(), uri, searchSpec);
                runOnUiThread(() -> {
                    hideProgress();
                    openFile(uri, session.charsetOption);
                    showMessage(getString(R.string.toast_large_replace_saved));
                });
            } catch (IOException ex) {
                runOnUiThread(() -> {
                    hideProgress();
                    showMessage(ex.getMessage());
                });
            }
        });
    }

    private void performLargeExtract(@NonNull Uri uri) {
        // Writes the lines matching the spec to the picked URI and reports how many were written;
        // the new file is not opened.
        EditorSessions.LargeSession session = getLargeSession();
        EditorSessions.SearchSpec searchSpec = pendingSearchSpec;
        if (session == null || searchSpec == null) {
            return;
        }
        showProgress(getString(R.string.status_loading), true, 0);
        ioExecutor.execute(() -> {
            try {
                int written = session.extractMatchingLines(getContentResolver(), uri, searchSpec);
                runOnUiThread(() -> {
                    hideProgress();
                    showMessage(getString(R.string.extract_result_pattern, written));
                });
            } catch (IOException ex) {
                runOnUiThread(() -> {
                    hideProgress();
                    showMessage(ex.getMessage());
                });
            }
        });
    }

    private void performSmallExtract(@NonNull Uri uri) {
        // Extraction reads from the session, so the editor text is pushed into it first; the spec
        // is captured before the background task.
        EditorSessions.SmallSession session = getSmallSession();
        if (session == null || pendingSearchSpec == null) {
            return;
        }
        if (editorInput.getText() != null) {
            session.updateText(editorInput.getText().toString(), false);
        }
        EditorSessions.SearchSpec searchSpec = pendingSearchSpec;
        showProgress(getString(R.string.status_loading), true, 0);
        ioExecutor.execute(() -> {
            try {
                int written = writeLinesToUri(uri, session, searchSpec);
                runOnUiThread(() -> {
                    hideProgress();
                    showMessage(getString(R.string.extract_result_pattern, written));
                });
            } catch (IOException ex) {
                runOnUiThread(() -> {
                    hideProgress();
                    showMessage(ex.getMessage());
                });
            }
        });
    }

    private void showFindReplaceDialog() {
        if (currentSession == null) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_find_replace, null);
        EditText findInput = view.findViewById(R.id.findInput);
        EditText replaceInput = view.findViewById(R.id.replaceInput);
        MaterialCheckBox regexCheckBox = view.findViewById(R.id.regexCheckBox);
        MaterialCheckBox caseCheckBox = view.findViewById(R.id.caseCheckBox);
        MaterialCheckBox wholeWordCheckBox = view.findViewById(R.id.wholeWordCheckBox);

        findInput.setText(lastFindQuery);
        replaceInput.setText(lastReplaceQuery);
        regexCheckBox.setChecked(lastRegex);
        caseCheckBox.setChecked(lastCaseSensitive);
        wholeWordCheckBox.setChecked(lastWholeWord);

        // Buttons are created with null listeners and wired in the show listener through
        // getButton, so find next and replace next run without closing the dialog. Neutral is find
        // next, negative is replace next and positive is replace all.
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_find_title)
                .setView(view)
                .setNegativeButton(R.string.button_replace_next, null)
                .setNeutralButton(R.string.button_find_next, null)
                .setPositiveButton(R.string.button_replace_all, null)
                .create();

        dialog.setOnShowListener(dialogInterface -> {
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> {
                EditorSessions.SearchSpec spec = buildSearchSpec(
                        findInput,
                        replaceInput,
                        regexCheckBox.isChecked(),
                        caseCheckBox.isChecked(),
                        wholeWordCheckBox.isChecked()
                );
                // buildSearchSpec has already shown why a spec was rejected, so invalid input just
                // leaves the dialog open.
                if (spec == null) {
                    return;
                }
                rememberSearchState(findInput, replaceInput, regexCheckBox.isChecked(), caseCheckBox.isChecked(), wholeWordCheckBox.isChecked());
                if (isLargeMode()) {
                    findNextLarge(spec);
                } else {
                    findNextSmall(spec);
                }
            });

            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
                EditorSessions.SearchSpec spec = buildSearchSpec(
                        findInput,
                        replaceInput,
                        regexCheckBox.isChecked(),
                        caseCheckBox.isChecked(),
                        wholeWordCheckBox.isChecked()
                );
                if (spec == null) {
                    return;
                }
                rememberSearchState(findInput, replaceInput, regexCheckBox.isChecked(), caseCheckBox.isChecked(), wholeWordCheckBox.isChecked());
                if (isLargeMode()) {
                    replaceSelectedLarge(spec);
                } else {
                    replaceNextSmall(spec);
                }
            });

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                EditorSessions.SearchSpec spec = buildSearchSpec(
                        findInput,
                        replaceInput,
                        regexCheckBox.isChecked(),
                        caseCheckBox.isChecked(),
                        wholeWordCheckBox.isChecked()
                );
                if (spec == null) {
                    return;
                }
                rememberSearchState(findInput, replaceInput, regexCheckBox.isChecked(), caseCheckBox.isChecked(), wholeWordCheckBox.isChecked());
                // In large mode replace-all writes a new file, so the spec waits for the picker
                // result; in small mode the editor text is replaced at once.
                if (isLargeMode()) {
                    pendingOutputAction = PendingOutputAction.LARGE_REPLACE_ALL;
                    pendingSearchSpec = spec;
                    createDocumentLauncher.launch(getString(R.string.default_replace_name));
                    dialog.dismiss();
                } else {
                    replaceAllSmall(spec);
                    dialog.dismiss();
                }
            });
        });

        dialog.show();
    }

    private void showExtractDialog() {
        if (currentSession == null) {
            return;
        }
        // Prefills from the last search; the mode is read only on confirm. Passing null as the
        // replace field makes rememberSearchState reset the stored replacement to empty.
        View view = getLayoutInflater().inflate(R.layout.dialog_extract, null);
        EditText extractInput = view.findViewById(R.id.extractInput);
        MaterialCheckBox regexCheckBox = view.findViewById(R.id.extractRegexCheckBox);
        MaterialCheckBox caseCheckBox = view.findViewById(R.id.extractCaseCheckBox);
        MaterialCheckBox wholeWordCheckBox = view.findViewById(R.id.extractWholeWordCheckBox);

        extractInput.setText(lastFindQuery);
        regexCheckBox.setChecked(lastRegex);
        caseCheckBox.setChecked(lastCaseSensitive);
        wholeWordCheckBox.setChecked(lastWholeWord);

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_extract_title)
                .setView(view)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_extract, (dialog, which) -> {
                    EditorSessions.SearchSpec spec = buildSearchSpec(
                            extractInput,
                            null,
                            regexCheckBox.isChecked(),
                            caseCheckBox.isChecked(),
                            wholeWordCheckBox.isChecked()
                    );
                    if (spec == null) {
                        return;
                    }
                    rememberSearchState(extractInput, null, regexCheckBox.isChecked(), caseCheckBox.isChecked(), wholeWordCheckBox.isChecked());
                    pendingSearchSpec = spec;
                    pendingOutputAction = isLargeMode() ? PendingOutputAction.LARGE_EXTRACT : PendingOutputAction.SMALL_EXTRACT;
                    createDocumentLauncher.launch(getString(R.string.default_extract_name));
                })
                .show();
    }

    private void showCountDialog() {
        if (currentSession == null) {
            return;
        }
        // Reuses the extract layout for the query and options; counting shows its result in place,
        // and large mode scans on the IO thread.
        View view = getLayoutInflater().inflate(R.layout.dialog_extract, null);
        EditText extractInput = view.findViewById(R.id.extractInput);
        MaterialCheckBox regexCheckBox = view.findViewById(R.id.extractRegexCheckBox);
        MaterialCheckBox caseCheckBox = view.findViewById(R.id.extractCaseCheckBox);
        MaterialCheckBox wholeWordCheckBox = view.findViewById(R.id.extractWholeWordCheckBox);

        extractInput.setText(lastFindQuery);
        regexCheckBox.setChecked(lastRegex);
        caseCheckBox.setChecked(lastCaseSensitive);
        wholeWordCheckBox.setChecked(lastWholeWord);

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.button_count_matches)
                .setView(view)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_count_matches, (dialog, which) -> {
                    EditorSessions.SearchSpec spec = buildSearchSpec(
                            extractInput,
                            null,
                            regexCheckBox.isChecked(),
                            caseCheckBox.isChecked(),
                            wholeWordCheckBox.isChecked()
                    );
                    if (spec == null) {
                        return;
                    }
                    rememberSearchState(extractInput, null, regexCheckBox.isChecked(), caseCheckBox.isChecked(), wholeWordCheckBox.isChecked());
                    if (isLargeMode()) {
                        countMatchesLarge(spec);
                    } else {
                        countMatchesSmall(spec);
                    }
                })
                .show();
    }

    private void showTextToolsDialog() {
        if (isLargeMode()) {
            showMessage(getString(R.string.toast_small_mode_only));
            return;
        }
        String[] items = new String[]{
                getString(R.string.button_duplicate_current_line),
                getString(R.string.button_insert_timestamp),
                getString(R.string.button_trim_trailing_spaces),
                getString(R.string.button_sort_lines),
                getString(R.string.button_unique_lines),
                getString(R.string.button_uppercase_selection),
                getString(R.string.button_lowercase_selection)
        };
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.label_edit_tools)
                .setItems(items, (dialog, which) -> {
                    // The index checks follow the order of the items array, so the two must change
                    // together.
                    if (which == 0) {
                        duplicateCurrentLineSmall();
                    } else if (which == 1) {
                        insertTimestampSmall();
                    } else if (which == 2) {
                        trimTrailingSpacesSmall();
                    } else if (which == 3) {
                        sortLinesSmall();
                    } else if (which == 4) {
                        uniqueLinesSmall();
                    } else if (which == 5) {
                        changeSelectionCaseSmall(true);
                    } else if (which == 6) {
                        changeSelectionCaseSmall(false);
                    }
                })
                .show();
    }

    private void focusPowerTools(boolean showToast) {
        if (currentSession == null) {
            return;
        }
        syncToolState();
        updateToolsModeHint();
        toolsCard.setVisibility(View.VISIBLE);
        toolFindInput.requestFocus();
        toolFindInput.post(() -> toolFindInput.setSelection(toolFindInput.getText() == null ? 0 : toolFindInput.getText().length()));
        if (showToast) {
            showMessage(getString(R.string.label_extract_ready));
        }
    }

    private void syncToolState() {
        toolFindInput.setText(lastFindQuery);
        toolReplaceInput.setText(lastReplaceQuery);
        toolRegexCheckBox.setChecked(lastRegex);
        toolCaseCheckBox.setChecked(lastCaseSensitive);
        toolWholeWordCheckBox.setChecked(lastWholeWord);
    }

    private void updateToolsModeHint() {
        toolsModeHint.setText(isLargeMode() ? R.string.label_power_hint_large : R.string.label_power_hint_small);
    }

    private void handleToolFindNext() {
        // Tool-card actions read their options from the tool checkboxes through the two-argument
        // buildSearchSpec and otherwise mirror the dialog buttons.
        EditorSessions.SearchSpec spec = buildSearchSpec(toolFindInput, toolReplaceInput);
        if (spec == null) {
            return;
        }
        rememberSearchState(toolFindInput, toolReplaceInput, toolRegexCheckBox.isChecked(), toolCaseCheckBox.isChecked(), toolWholeWordCheckBox.isChecked());
        if (isLargeMode()) {
            findNextLarge(spec);
        } else {
            findNextSmall(spec);
        }
    }

    private void handleToolReplaceNext() {
        EditorSessions.SearchSpec spec = buildSearchSpec(toolFindInput, toolReplaceInput);
        if (spec == null) {
            return;
        }
        rememberSearchState(toolFindInput, toolReplaceInput, toolRegexCheckBox.isChecked(), toolCaseCheckBox.isChecked(), toolWholeWordCheckBox.isChecked());
        if (isLargeMode()) {
            replaceSelectedLarge(spec);
        } else {
            replaceNextSmall(spec);
        }
    }

    private void handleToolReplaceAll() {
        EditorSessions.SearchSpec spec = buildSearchSpec(toolFindInput, toolReplaceInput);
        if (spec == null) {
            return;
        }
        rememberSearchState(toolFindInput, toolReplaceInput, toolRegexCheckBox.isChecked(), toolCaseCheckBox.isChecked(), toolWholeWordCheckBox.isChecked());
        // As in the dialog, large-mode replace-all waits for the picker while small mode replaces
        // at once.
        if (isLargeMode()) {
            pendingOutputAction = PendingOutputAction.LARGE_REPLACE_ALL;
            pendingSearchSpec = spec;
            createDocumentLauncher.launch(getString(R.string.default_replace_name));
        } else {
            replaceAllSmall(spec);
        }
    }

    private void handleToolExtract() {
        EditorSessions.SearchSpec spec = buildSearchSpec(toolFindInput, null);
        if (spec == null) {
            return;
        }
        rememberSearchState(toolFindInput, null, toolRegexCheckBox.isChecked(), toolCaseCheckBox.isChecked(), toolWholeWordCheckBox.isChecked());
        // Same hand-off as the extract dialog: the spec and the action wait for the picker result.
        pendingSearchSpec = spec;
        pendingOutputAction = isLargeMode() ? PendingOutputAction.LARGE_EXTRACT : PendingOutputAction.SMALL_EXTRACT;
        createDocumentLauncher.launch(getString(R.string.default_extract_name));
    }

    private void handleToolCountMatches() {
        EditorSessions.SearchSpec spec = buildSearchSpec(toolFindInput, null);
        if (spec == null) {
            return;
        }
        rememberSearchState(toolFindInput, null, toolRegexCheckBox.isChecked(), toolCaseCheckBox.isChecked(), toolWholeWordCheckBox.isChecked());
        if (isLargeMode()) {
            countMatchesLarge(spec);
        } else {
            countMatchesSmall(spec);
        }
    }

    private void showGoToLineDialog() {
        if (!isLargeMode()) {
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_go_to_line, null);
        EditText input = view.findViewById(R.id.goToLineInput);
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_go_to_line_title)
                .setView(view)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_confirm, (dialog, which) -> {
                    String raw = input.getText() == null ? "" : input.getText().toString().trim();
                    try {
                        long targetLine = Long.parseLong(raw);
                        loadLargePage(Math.max(1L, targetLine), "line-" + Math.max(1L, targetLine));
                    } catch (NumberFormatException ex) {
                        showMessage(getString(R.string.toast_invalid_number));
                    }
                })
                .show();
    }

    private void showEncodingDialog() {
        if (currentSession == null) {
            return;
        }
        List<EditorSessions.CharsetOption> options = EditorSessions.supportedCharsets();
        String[] labels = new String[options.size()];
        // The current charset is preselected by label, or the first option if none matches.
        int selected = 0;
        for (int i = 0; i < options.size(); i++) {
            labels[i] = options.get(i).label;
            if (options.get(i).label.equals(currentSession.charsetOption.label)) {
                selected = i;
            }
        }

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_encoding_title)
                .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                    EditorSessions.CharsetOption option = options.get(which);
                    // A file-backed session is reread with the chosen charset after the
                    // unsaved-changes check, and openFile opens the result as a new tab. A session
                    // with no source just has its charset option replaced, with its text left as
                    // it is.
                    if (currentSession != null && currentSession.sourceUri != null) {
                        dialog.dismiss();
                        runWithDiscardCheck(() -> openFile(currentSession.sourceUri, option));
                    } else if (currentSession != null) {
                        currentSession.charsetOption = option;
                        showMessage(getString(R.string.toast_charset_changed));
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.button_cancel, null)
                .show();
    }

    private void showInfoDialog() {
        if (currentSession == null) {
            return;
        }
        // Summarises the session: name, mode, size, line count, charset and line-break style.
        String body = getString(
                R.string.info_body_pattern,
                currentSession.displayName,
                getString(currentSession.isLarge() ? R.string.label_mode_large : R.string.label_mode_small),
                EditorSessions.formatBytes(currentSession.sizeBytes),
                EditorSessions.formatLineCount(currentSession.getLineCount()),
                currentSession.charsetOption.label,
                currentSession.newLineStyle.label
        );
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.info_dialog_title)
                .setMessage(body)
                .setPositiveButton(R.string.button_confirm, null)
                .show();
    }

    private void showLineActions(@NonNull EditorSessions.LineViewRecord record) {
        if (!isLargeMode()) {
            return;
        }

        // labels and actions are parallel lists: the tapped position picks an action code, so
        // entries can be hidden without renumbering. Codes are 0 edit, 1 remove inserted, 2 delete
        // or restore, 3 insert before, 4 insert after, 5 duplicate and 6 copy.
        List<String> labels = new ArrayList<>();
        List<Integer> actions = new ArrayList<>();

        // Inserted lines can be edited, removed, duplicated or copied. Original lines can be
        // deleted or restored and can have lines inserted around them; edit, duplicate and copy
        // are offered only while they are not deleted.
        if (record.isInserted) {
            labels.add(getString(R.string.button_edit_line));
            actions.add(0);
            labels.add(getString(R.string.button_remove_inserted));
            actions.add(1);
            labels.add(getString(R.string.button_duplicate_line));
            actions.add(5);
            labels.add(getString(R.string.button_copy_line));
            actions.add(6);
        } else {
            if (!record.isDeleted) {
                labels.add(getString(R.string.button_edit_line));
                actions.add(0);
            }
            labels.add(record.isDeleted ? getString(R.string.button_restore_line) : getString(R.string.button_delete_line));
            actions.add(2);
            labels.add(getString(R.string.button_insert_before));
            actions.add(3);
            labels.add(getString(R.string.button_insert_after));
            actions.add(4);
            if (!record.isDeleted) {
                labels.add(getString(R.string.button_duplicate_line));
                actions.add(5);
                labels.add(getString(R.string.button_copy_line));
                actions.add(6);
            }
        }

        new MaterialAlertDialogBuilder(this)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    int action = actions.get(which);
                    if (action == 0) {
                        showEditLineDialog(record);
                    } else if (action == 1) {
                        EditorSessions.LargeSession session = getLargeSession();
                        if (session != null && record.insertedId != null) {
                            session.removeInserted(record.insertedId);
                            // The removed line no longer has a row, so no selection is restored.
                            refreshAfterLargeMutation(null);
                        }
                    } else if (action == 2) {
                        EditorSessions.LargeSession session = getLargeSession();
                        if (session != null) {
                            // toggleDelete flips the line between deleted and restored, and the
                            // same row stays selected.
                            session.toggleDelete(record.anchorLine);
                            refreshAfterLargeMutation(record.stableId);
                        }
                    } else if (action == 3) {
                        showInsertLineDialog(record.anchorLine, false);
                    } else if (action == 4) {
                        showInsertLineDialog(record.anchorLine, true);
                    } else if (action == 5) {
                        duplicateLargeLine(record);
                    } else if (action == 6) {
                        copyLineToClipboard(record.text);
                    }
                })
                .show();
    }

    private void showEditLineDialog(@NonNull EditorSessions.LineViewRecord record) {
        // Records flagged as truncated cannot be edited. Inserted lines are changed by their
        // insert id and original lines by their anchor line number; the same row is reselected
        // after the page reloads.
        if (record.isTruncated) {
            showMessage(getString(R.string.toast_long_line_edit_disabled));
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_line, null);
        TextView label = view.findViewById(R.id.editLineLabel);
        EditText input = view.findViewById(R.id.editLineInput);
        label.setText(getString(R.string.line_label_pattern, record.displayLine));
        input.setText(record.text);

        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.dialog_edit_line_title)
                .setView(view)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_confirm, (dialog, which) -> {
                    EditorSessions.LargeSession session = getLargeSession();
                    if (session == null || input.getText() == null) {
                        return;
                    }
                    String updatedText = input.getText().toString();
                    if (record.isInserted && record.insertedId != null) {
                        session.updateInserted(record.insertedId, updatedText);
                    } else {
                        session.replaceExistingLine(record.anchorLine, updatedText);
                    }
                    refreshAfterLargeMutation(record.stableId);
                })
                .show();
    }

    private void showInsertLineDialog(long anchorLine, boolean after) {
        View view = getLayoutInflater().inflate(R.layout.dialog_edit_line, null);
        TextView label = view.findViewById(R.id.editLineLabel);
        EditText input = view.findViewById(R.id.editLineInput);
        label.setText(getString(
                after ? R.string.insert_after_label_pattern : R.string.insert_before_label_pattern,
                EditorSessions.formatLineCount(anchorLine)
        ));
        new MaterialAlertDialogBuilder(this)
                .setTitle(after ? R.string.button_insert_after : R.string.button_insert_before)
                .setView(view)
                .setNegativeButton(R.string.button_cancel, null)
                .setPositiveButton(R.string.button_confirm, (dialog, which) -> {
                    EditorSessions.LargeSession session = getLargeSession();
                    if (session == null || input.getText() == null) {
                        return;
                    }
                    // insertLine returns the new line's id, and the page reloads with "insert-"
                    // plus that id selected.
                    refreshAfterLargeMutation("insert-" + session.insertLine(anchorLine, after, input.getText().toString()));
                })
                .show();
    }

    private void refreshAfterLargeMutation(@Nullable String preferredStableId) {
        // Edits change the session in memory; the badge is updated and the current page is reread
        // from its first line so the change shows in place.
        updateDirtyBadges();
        long startLine = currentPage != null ? currentPage.firstLine : 1L;
        loadLargePage(startLine, preferredStableId);
    }

    private void duplicateLargeLine(@NonNull EditorSessions.LineViewRecord record) {
        EditorSessions.LargeSession session = getLargeSession();
        // Inserts a copy of the row's text after its anchor line and selects the copy; deleted
        // rows are skipped.
        if (session == null || record.isDeleted) {
            return;
        }
        refreshAfterLargeMutation("insert-" + session.insertLine(record.anchorLine, true, record.text));
        showMessage(getString(R.string.toast_line_duplicated));
    }

    private void copyLineToClipboard(@NonNull String text) {
        ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboardManager == null) {
            return;
        }
        // The clip is labelled with the fixed text "line".
        clipboardManager.setPrimaryClip(ClipData.newPlainText("line", text));
        showMessage(getString(R.string.toast_line_copied));
    }

    private void recordSmallEditHistory(@NonNull String currentText) {
        // Undo stores whole-text snapshots. When the new text differs from the tab's snapshot, the
        // old snapshot is pushed, redo is cleared and the new text becomes the snapshot. Typing a,
        // then b, into empty text pushes the empty text and then a.
        if (activeTab == null || !(currentSession instanceof EditorSessions.SmallSession)) {
            return;
        }
        if (activeTab.lastTextSnapshot.equals(currentText)) {
            return;
        }
        activeTab.undoStack.push(activeTab.lastTextSnapshot);
        trimHistory(activeTab.undoStack);
        activeTab.redoStack.clear();
        activeTab.lastTextSnapshot = currentText;
    }

    private void trimHistory(@NonNull Deque<String> stack) {
        // push adds at the head, so removeLast drops the oldest snapshot; the 101st push drops the
        // first.
        while (stack.size() > MAX_UNDO_HISTORY) {
            stack.removeLast();
        }
    }

    private void undoSmallEdit() {
        if (!canUndoSmall()) {
            showMessage(getString(R.string.toast_nothing_to_undo));
            return;
        }
        // The editor's current text moves to redo and the popped snapshot is shown.
        // applySmallTextState is used rather than applySmallTextChange so the restore pushes no
        // history of its own; the cursor returns to the start.
        String current = editorInput.getText() == null ? "" : editorInput.getText().toString();
        String undoValue = activeTab.undoStack.pop();
        activeTab.redoStack.push(current);
        activeTab.lastTextSnapshot = undoValue;
        applySmallTextState(undoValue);
        searchInfo.setText(R.string.label_search_idle);
    }

    private void redoSmallEdit() {
        if (!canRedoSmall()) {
            showMessage(getString(R.string.toast_nothing_to_redo));
            return;
        }
        // Mirror of undo: the current text goes back onto the undo stack, trimmed to the cap, and
        // the redo snapshot is shown.
        String current = editorInput.getText() == null ? "" : editorInput.getText().toString();
        String redoValue = activeTab.redoStack.pop();
        activeTab.undoStack.push(current);
        trimHistory(activeTab.undoStack);
        activeTab.lastTextSnapshot = redoValue;
        applySmallTextState(redoValue);
        searchInfo.setText(R.string.label_search_idle);
    }

    private boolean canUndoSmall() {
        // Undo and redo exist only for small sessions; these checks also drive the enabled state
        // of the menu items.
        return activeTab != null && !isLargeMode() && !activeTab.undoStack.isEmpty();
    }

    private boolean canRedoSmall() {
        return activeTab != null && !isLargeMode() && !activeTab.redoStack.isEmpty();
    }

    private void countMatchesSmall(@NonNull EditorSessions.SearchSpec spec) {
        if (editorInput.getText() == null) {
            return;
        }
        // Counts in the editor's live text; zero shows a message and keeps the previous status.
        long count = spec.countMatchesIn(editorInput.getText().toString());
        if (count == 0L) {
            showMessage(getString(R.string.toast_no_match));
            return;
        }
        searchInfo.setText(getString(R.string.count_result_pattern, count));
    }

    private void countMatchesLarge(@NonNull EditorSessions.SearchSpec spec) {
        EditorSessions.LargeSession session = getLargeSession();
        if (session == null) {
            return;
        }
        // Scans the session on the IO thread; zero shows a message, otherwise the count goes to
        // the large search status.
        showProgress(getString(R.string.status_loading), true, 0);
        ioExecutor.execute(() -> {
            try {
                long count = session.countMatches(getContentResolver(), spec);
                runOnUiThread(() -> {
                    hideProgress();
                    if (count == 0L) {
                        showMessage(getString(R.string.toast_no_match));
                        return;
                    }
                    largeSearchInfo.setText(getString(R.string.count_result_pattern, count));
                });
            } catch (IOException ex) {
                runOnUiThread(() -> {
                    hideProgress();
                    showMessage(ex.getMessage());
                });
            }
        });
    }

    private void duplicateCurrentLineSmall() {
        EditorSessions.SmallSession session = getSmallSession();
        Editable editable = editorInput.getText();
        if (session == null || editable == null) {
            showMessage(getString(R.string.toast_small_mode_only));
            return;
        }
        // The cursor's line is found with breaks of either kind, so lineText holds no break
        // characters.
        int cursor = Math.max(0, editorInput.getSelectionStart());
        int lineStart = findLineStart(editable, cursor);
        int lineEnd = findLineEnd(editable, cursor);
        String lineText = editable.subSequence(lineStart, lineEnd).toString();
        // On the last line there is no break to copy after it, so a break plus the line is
        // appended at its end; otherwise the line plus a break goes in at the start of the next
        // line. For one, newline, two with the cursor in two, the text becomes one, two, two; with
        // the cursor in one, the copy is inserted at offset 4.
        boolean insertBefore = lineEnd >= editable.length();
        String inserted;
        int insertionOffset;
        if (insertBefore) {
            inserted = session.newLineStyle.sequence + lineText;
            insertionOffset = lineEnd;
        } else {
            int nextLineStart = skipLineBreak(editable, lineEnd);
            inserted = lineText + session.newLineStyle.sequence;
            insertionOffset = nextLineStart;
        }
        String updatedText = editable.subSequence(0, insertionOffset).toString()
                + inserted
                + editable.subSequence(insertionOffset, editable.length()).toString();
        // The new break uses the session's line-break style, and the inserted text is left
        // selected.
        applySmallTextChange(updatedText, insertionOffset, insertionOffset + inserted.length());
        showMessage(getString(R.string.toast_line_duplicated));
    }

    private void insertTimestampSmall() {
        Editable editable = editorInput.getText();
        EditorSessions.SmallSession session = getSmallSession();
        if (session == null || editable == null) {
            showMessage(getString(R.string.toast_small_mode_only));
            return;
        }
        // The stamp replaces any selection and the cursor lands after it; the time is local and
        // the format uses the default locale. The end is kept at or after the start so the
        // substring bounds stay ordered.
        int selectionStart = Math.max(0, editorInput.getSelectionStart());
        int selectionEnd = Math.max(selectionStart, editorInput.getSelectionEnd());
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        String updatedText = editable.subSequence(0, selectionStart).toString()
                + stamp
                + editable.subSequence(selectionEnd, editable.length()).toString();
        applySmallTextChange(updatedText, selectionStart + stamp.length(), selectionStart + stamp.length());
        showMessage(getString(R.string.toast_timestamp_inserted));
    }

    private void trimTrailingSpacesSmall() {
        EditorSessions.SmallSession session = getSmallSession();
        if (session == null || editorInput.getText() == null) {
            showMessage(getString(R.string.toast_small_mode_only));
            return;
        }
        String text = editorInput.getText().toString();
        // Spaces and tabs at the end of each line are removed. Lines are rejoined with the
        // session's line-break style, so any other breaks in the text are normalised too; the
        // cursor goes to the start.
        LineCollection collection = splitEditorLines(text);
        List<String> rewritten = new ArrayList<>(collection.lines.size());
        for (String line : collection.lines) {
            rewritten.add(line.replaceAll("[ \\t]+$", ""));
        }
        applySmallTextChange(joinLines(rewritten, session.newLineStyle.sequence, collection.hadTrailingBreak), 0, 0);
        showMessage(getString(R.string.toast_trim_done));
    }

    private void sortLinesSmall() {
        EditorSessions.SmallSession session = getSmallSession();
        if (session == null || editorInput.getText() == null) {
            showMessage(getString(R.string.toast_small_mode_only));
            return;
        }
        LineCollection collection = splitEditorLines(editorInput.getText().toString());
        List<String> sorted = new ArrayList<>(collection.lines);
        // The sort ignores case and is stable, so lines equal apart from case keep their order: B,
        // a, A becomes a, A, B.
        Collections.sort(sorted, String.CASE_INSENSITIVE_ORDER);
        applySmallTextChange(joinLines(sorted, session.newLineStyle.sequence, collection.hadTrailingBreak), 0, 0);
        showMessage(getString(R.string.toast_sort_done));
    }

    private void uniqueLinesSmall() {
        EditorSessions.SmallSession session = getSmallSession();
        if (session == null || editorInput.getText() == null) {
            showMessage(getString(R.string.toast_small_mode_only));
            return;
        }
        LineCollection collection = splitEditorLines(editorInput.getText().toString());
        // LinkedHashSet keeps the first occurrence of each line in its original order, comparing
        // exactly with case: b, a, b becomes b, a.
        List<String> unique = new ArrayList<>(new LinkedHashSet<>(collection.lines));
        applySmallTextChange(joinLines(unique, session.newLineStyle.sequence, collection.hadTrailingBreak), 0, 0);
        showMessage(getString(R.string.toast_unique_done));
    }

    private void changeSelectionCaseSmall(boolean uppercase) {
        Editable editable = editorInput.getText();
        EditorSessions.SmallSession session = getSmallSession();
        if (session == null || editable == null) {
            showMessage(getString(R.string.toast_small_mode_only));
            return;
        }
        int start = Math.max(0, editorInput.getSelectionStart());
        int end = Math.max(start, editorInput.getSelectionEnd());
        // Works only on a non-empty selection.
        if (start == end) {
            showMessage(getString(R.string.toast_select_text_first));
            return;
        }
        String selection = editable.subSequence(start, end).toString();
        Locale locale = Locale.getDefault();
        // Case conversion uses the default locale and can change the length, as when ß becomes SS
        // in uppercase, so the new selection spans the replacement's own length.
        String replacement = uppercase ? selection.toUpperCase(locale) : selection.toLowerCase(locale);
        String updatedText = editable.subSequence(0, start).toString()
                + replacement
                + editable.subSequence(end, editable.length()).toString();
        applySmallTextChange(updatedText, start, start + replacement.length());
        showMessage(getString(uppercase ? R.string.toast_uppercase_done : R.string.toast_lowercase_done));
    }

    private void applySmallTextChange(@NonNull String updatedText, int selectionStart, int selectionEnd) {
        // The entry point for tool edits: when the result differs, the current text is pushed to
        // undo, redo is cleared and the snapshot becomes the new text. An unchanged result adds no
        // history.
        if (activeTab != null) {
            String current = editorInput.getText() == null ? "" : editorInput.getText().toString();
            if (!current.equals(updatedText)) {
                activeTab.undoStack.push(current);
                trimHistory(activeTab.undoStack);
                activeTab.redoStack.clear();
                activeTab.lastTextSnapshot = updatedText;
            }
        }
        applySmallTextState(updatedText, selectionStart, selectionEnd);
    }

    private void applySmallTextState(@NonNull String updatedText) {
        applySmallTextState(updatedText, 0, 0);
    }

    private void applySmallTextState(@NonNull String updatedText, int selectionStart, int selectionEnd) {
        // The watcher is suppressed during setText so the change is not recorded a second time;
        // the session is updated explicitly afterwards.
        suppressEditorWatcher = true;
        editorInput.setText(updatedText);
        // Selection bounds are clamped to the new text: with 5 characters, a request for 8 to 9
        // becomes 5 to 5.
        int start = Math.max(0, Math.min(updatedText.length(), selectionStart));
        int end = Math.max(start, Math.min(updatedText.length(), selectionEnd));
        editorInput.setSelection(start, end);
        suppressEditorWatcher = false;
        EditorSessions.SmallSession session = getSmallSession();
        if (session != null) {
            session.updateText(updatedText, true);
        }
        updateDirtyBadges();
        updateCursorInfo();
    }

    private int findLineStart(@NonNull CharSequence text, int cursor) {
        // The cursor is clamped into the text, then the walk goes back to just after the previous
        // '\n' or '\r', or to 0.
        int index = Math.max(0, Math.min(cursor, text.length()));
        while (index > 0) {
            char currentChar = text.charAt(index - 1);
            if (currentChar == '\n' || currentChar == '\r') {
                break;
            }
            index--;
        }
        return index;
    }

    private int findLineEnd(@NonNull CharSequence text, int cursor) {
        // Walks forward to the next '\n' or '\r', which is not included, or to the end of the
        // text.
        int index = Math.max(0, Math.min(cursor, text.length()));
        while (index < text.length()) {
            char currentChar = text.charAt(index);
            if (currentChar == '\n' || currentChar == '\r') {
                break;
            }
            index++;
        }
        return index;
    }

    private int skipLineBreak(@NonNull CharSequence text, int lineEnd) {
        // Steps past one break at lineEnd, treating "\r\n" as a single break, so the result is the
        // next line's start; with no break there, lineEnd comes back unchanged.
        int index = Math.max(0, Math.min(lineEnd, text.length()));
        if (index < text.length()) {
            char currentChar = text.charAt(index);
            if (currentChar == '\r') {
                index++;
                if (index < text.length() && text.charAt(index) == '\n') {
                    index++;
                }
            } else if (currentChar == '\n') {
                index++;
            }
        }
        return index;
    }

    @NonNull
    private LineCollection splitEditorLines(@NonNull String text) {
        // The -1 limit keeps empty parts. A trailing break would leave an empty last part, which
        // is dropped and recorded instead: a, b with a trailing newline splits to a, b, empty and
        // keeps a, b with hadTrailingBreak set. Empty text yields one empty line, so joinLines can
        // rebuild it.
        boolean hadTrailingBreak = text.endsWith("\n") || text.endsWith("\r");
        String[] parts = text.split("\\r\\n|\\n|\\r", -1);
        int actualSize = parts.length;
        if (hadTrailingBreak && actualSize > 0 && parts[actualSize - 1].isEmpty()) {
            actualSize--;
        }
        List<String> lines = new ArrayList<>(Math.max(actualSize, 1));
        for (int i = 0; i < actualSize; i++) {
            lines.add(parts[i]);
        }
        if (lines.isEmpty()) {
            lines.add("");
        }
        return new LineCollection(lines, hadTrailingBreak);
    }

    @NonNull
    private String joinLines(@NonNull List<String> lines, @NonNull String lineBreak, boolean trailingBreak) {
        // Inverse of splitEditorLines: lines joined by lineBreak, plus one more break when
        // trailingBreak is set. One empty line with a trailing break yields just the break.
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                builder.append(lineBreak);
            }
            builder.append(lines.get(i));
        }
        if (trailingBreak) {
            builder.append(lineBreak);
        }
        return builder.toString();
    }

    private void findNextSmall(@NonNull EditorSessions.SearchSpec spec) {
        if (editorInput.getText() == null) {
            return;
        }
        String text = editorInput.getText().toString();
        // The search starts at the selection end so repeated presses move past the current match,
        // then wraps to offset 0 once. The match is selected and its line is reported.
        int start = Math.max(0, editorInput.getSelectionEnd());
        EditorSessions.SearchRange range = spec.findIn(text, start);
        if (range == null && start > 0) {
            range = spec.findIn(text, 0);
        }
        if (range == null) {
            showMessage(getString(R.string.toast_no_match));
            return;
        }
        editorInput.requestFocus();
        editorInput.setSelection(range.start, range.end);
        searchInfo.setText(getString(R.string.search_result_pattern, EditorSessions.formatLineCount(lineForOffset(text, range.start))));
        updateCursorInfo();
    }

    private void replaceNextSmall(@NonNull EditorSessions.SearchSpec spec) {
        if (editorInput.getText() == null) {
            return;
        }
        String text = editorInput.getText().toString();
        int start = Math.max(0, editorInput.getSelectionEnd());
        EditorSessions.SearchRange range = spec.findIn(text, start);
        if (range == null && start > 0) {
            range = spec.findIn(text, 0);
        }
        if (range == null) {
            showMessage(getString(R.string.toast_no_match));
            return;
        }
        // Only the found range is replaced. The selection end is shifted by the length change:
        // replacing cat at 0 to 3 with tiger gives a delta of 2 and a selection of 0 to 5.
        EditorSessions.ReplacementResult result = spec.replaceRangeIn(text, range);
        if (result.replacements == 0) {
            showMessage(getString(R.string.toast_no_match));
            return;
        }
        int delta = result.text.length() - text.length();
        int selectionStart = Math.max(0, Math.min(result.text.length(), range.start));
        int selectionEnd = Math.max(selectionStart, Math.min(result.text.length(), range.end + delta));
        applySmallTextChange(result.text, selectionStart, selectionEnd);
        searchInfo.setText(getString(R.string.replace_result_pattern, result.replacements));
    }

    private void replaceAllSmall(@NonNull EditorSessions.SearchSpec spec) {
        if (editorInput.getText() == null) {
            return;
        }
        // Every match is replaced in one undoable step, and the cursor returns to the start.
        EditorSessions.ReplacementResult result = spec.replaceAllIn(editorInput.getText().toString());
        if (result.replacements == 0) {
            showMessage(getString(R.string.toast_no_match));
            return;
        }
        applySmallTextChange(result.text, 0, 0);
        searchInfo.setText(getString(R.string.replace_result_pattern, result.replacements));
    }

    private void findNextLarge(@NonNull EditorSessions.SearchSpec spec) {
        EditorSessions.LargeSession session = getLargeSession();
        if (session == null) {
            return;
        }
        // The scan starts from the selected row's anchor line, or 0 with no selection.
        long currentLine = selectedLineRecord != null ? selectedLineRecord.anchorLine : 0L;
        showProgress(getString(R.string.status_loading), true, 0);
        ioExecutor.execute(() -> {
            try {
                EditorSessions.SearchOutcome outcome = session.findNext(getContentResolver(), spec, currentLine);
                runOnUiThread(() -> {
                    hideProgress();
                    // A match found for a tab that is no longer shown is dropped.
                    if (session != currentSession) {
                        return;
                    }
                    if (outcome == null) {
                        showMessage(getString(R.string.toast_no_match));
                        return;
                    }
                    largeSearchInfo.setText(getString(R.string.search_result_pattern, EditorSessions.formatLineCount(outcome.lineNumber)));
                    loadLargePage(Math.max(1L, outcome.lineNumber - 53L), "line-" + outcome.lineNumber);
                });
            } catch (IOException ex) {
                runOnUiThread(() -> {
                    hideProgress();
                    showMessage(ex.getMessage());
                });
            }
        });
    }

    private void replaceSelectedLarge(@NonNull EditorSessions.SearchSpec spec) {
        EditorSessions.LargeSession session = getLargeSession();
        // Replaces within the selected line only, in the session's memory; no file is written
        // here. A deleted line is treated as having no match.
        if (session == null || selectedLineRecord == null) {
            showMessage(getString(R.string.toast_line_required));
            return;
        }
        if (selectedLineRecord.isDeleted) {
            showMessage(getString(R.string.toast_no_match));
            return;
        }
        EditorSessions.ReplacementResult result = session.replaceSelection(selectedLineRecord, spec);
        if (result.replacements == 0) {
            showMessage(getString(R.string.toast_no_match));
            return;
        }
        largeSearchInfo.setText(getString(R.string.replace_result_pattern, result.replacements));
        refreshAfterLargeMutation(selectedLineRecord.stableId);
    }

    private void reloadCurrentFile() {
        // Rereads the source with the current charset after the unsaved-changes check, and
        // openFile opens it as a new tab. Sessions with no source cannot be reloaded.
        if (currentSession == null || currentSession.sourceUri == null) {
            return;
        }
        runWithDiscardCheck(() -> openFile(currentSession.sourceUri, currentSession.charsetOption));
    }

    private void rememberSearchState(@NonNull EditText findInputField,
                                     @Nullable EditText replaceInputField,
                                     boolean regex,
                                     boolean caseSensitive,
                                     boolean wholeWord) {
        lastFindQuery = findInputField.getText() == null ? "" : findInputField.getText().toString();
        // A null replace field stores an empty replacement.
        lastReplaceQuery = replaceInputField == null || replaceInputField.getText() == null
                ? ""
                : replaceInputField.getText().toString();
        lastRegex = regex;
        lastCaseSensitive = caseSensitive;
        lastWholeWord = wholeWord;
    }

    @Nullable
    private EditorSessions.SearchSpec buildSearchSpec(@NonNull EditText findInputField,
                                                      @Nullable EditText replaceInputField) {
        // Reads the options from the tool card's checkboxes.
        return buildSearchSpec(
                findInputField,
                replaceInputField,
                toolRegexCheckBox.isChecked(),
                toolCaseCheckBox.isChecked(),
                toolWholeWordCheckBox.isChecked()
        );
    }

    @Nullable
    private EditorSessions.SearchSpec buildSearchSpec(@NonNull EditText findInputField,
                                                      @Nullable EditText replaceInputField,
                                                      boolean regex,
                                                      boolean caseSensitive,
                                                      boolean wholeWord) {
        String query = findInputField.getText() == null ? "" : findInputField.getText().toString();
        // A query that is empty or only whitespace is refused with a message, though an accepted
        // query is kept untrimmed.
        if (query.trim().isEmpty()) {
            showMessage(getString(R.string.toast_empty_query));
            return null;
        }
        String replacement = replaceInputField == null || replaceInputField.getText() == null
                ? ""
                : replaceInputField.getText().toString();
        try {
            EditorSessions.SearchSpec spec = new EditorSessions.SearchSpec(
                    query,
                    replacement,
                    regex,
                    caseSensitive,
                    wholeWord
            );
            spec.validate();
            return spec;
        } catch (RuntimeException ex) {
            showMessage(ex.getMessage());
            return null;
        }
    }

    private void rememberRecent(@NonNull EditorSessions.BaseSession session) {
        // Unsaved notes have no URI and are left out of the recent list.
        if (session.sourceUri == null) {
            return;
        }
        recentFileStore.remember(session.sourceUri, session.displayName, getDocumentMeta(session));
        refreshRecentFiles();
    }

    private void removeRecentEntry(@NonNull RecentFileStore.Entry entry) {
        recentFileStore.remove(entry.uri);
        refreshRecentFiles();
        showMessage(getString(R.string.toast_recent_removed));
    }

    private void refreshRecentFiles() {
        // Rebuilt from the store on each call, and an empty store shows a single placeholder pill.
        // Each entry reopens its stored URI string, which relies on the persistable grant taken
        // when the file was opened or saved.
        recentFilesContainer.removeAllViews();
        List<RecentFileStore.Entry> entries = recentFileStore.load();
        if (entries.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.label_no_recent_files);
            empty.setBackgroundResource(R.drawable.bg_pill_primary);
            empty.setTextColor(ContextCompat.getColor(this, R.color.ink_700));
            empty.setPadding(dpToPx(12), dpToPx(10), dpToPx(12), dpToPx(10));
            recentFilesContainer.addView(empty);
            return;
        }

        for (RecentFileStore.Entry entry : entries) {
            View itemView = getLayoutInflater().inflate(R.layout.item_recent_file, recentFilesContainer, false);
            itemView.setOnClickListener(v -> openFile(Uri.parse(entry.uri), null));
            TextView name = itemView.findViewById(R.id.recentFileName);
            TextView subtitle = itemView.findViewById(R.id.recentFileMeta);
            MaterialButton removeButton = itemView.findViewById(R.id.recentRemoveButton);
            name.setText(entry.displayName);
            subtitle.setText(entry.subtitle);
            removeButton.setOnClickListener(v -> removeRecentEntry(entry));
            recentFilesContainer.addView(itemView);
        }
    }

    private void showProgress(@NonNull String message, boolean indeterminate, int progress) {
        loadingStrip.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        // Determinate mode shows the percentage through progress_pattern; indeterminate mode shows
        // the message.
        progressBar.setIndeterminate(indeterminate);
        if (!indeterminate) {
            progressBar.setProgressCompat(progress, true);
            progressText.setText(getString(R.string.progress_pattern, progress));
        } else {
            progressText.setText(message);
        }
    }

    private void hideProgress() {
        loadingStrip.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        progressText.setVisibility(View.GONE);
    }

    private void showMessage(@NonNull String message) {
        // Anchored on the content root, so messages show in any screen state.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    private void persistUriPermission(@NonNull Uri uri) {
        // Asks to keep read and write access across restarts. A provider that offers no
        // persistable grant makes this throw SecurityException, which is ignored, and the current
        // grant is used as it is.
        try {
            getContentResolver().takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            );
        } catch (SecurityException ignored) {
        }
    }

    private void updateMenuState(@NonNull Menu menu) {
        // Shared by the options menu and the dock popup. Save, find, extract and count need a
        // session; text tools need small mode; go-to needs large mode; reload needs a source URI.
        boolean hasSession = currentSession != null;
        boolean largeMode = isLargeMode();
        menu.findItem(R.id.menu_save).setEnabled(hasSession);
        menu.findItem(R.id.menu_save_as).setEnabled(hasSession);
        menu.findItem(R.id.menu_find).setEnabled(hasSession);
        menu.findItem(R.id.menu_undo).setEnabled(canUndoSmall());
        menu.findItem(R.id.menu_redo).setEnabled(canRedoSmall());
        menu.findItem(R.id.menu_extract).setEnabled(hasSession);
        menu.findItem(R.id.menu_count).setEnabled(hasSession);
        menu.findItem(R.id.menu_text_tools).setEnabled(hasSession && !largeMode);
        menu.findItem(R.id.menu_go_to).setEnabled(largeMode);
        menu.findItem(R.id.menu_encoding).setEnabled(hasSession);
        menu.findItem(R.id.menu_reload).setEnabled(hasSession && currentSession.sourceUri != null);
        menu.findItem(R.id.menu_info).setEnabled(hasSession);
        menu.findItem(R.id.menu_close_tab).setEnabled(hasSession);
        MenuItem privacyOptionsItem = menu.findItem(R.id.menu_privacy_options);
        if (privacyOptionsItem != null) {
            // The privacy item shows only when the consent status says privacy options are
            // required.
            privacyOptionsItem.setVisible(
                    consentInformation != null
                            && consentInformation.getPrivacyOptionsRequirementStatus()
                            == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
            );
        }
    }

    private void applyWrapMode() {
        // The editor stays multi-line; the multi-line setting turns horizontal scrolling off, so
        // the wrap choice is applied after it.
        editorInput.setSingleLine(false);
        editorInput.setHorizontallyScrolling(!wrapLines);
        // The large list follows the same wrap setting.
        lineAdapter.setWrapLines(wrapLines);
    }

    private boolean isLargeMode() {
        return currentSession instanceof EditorSessions.LargeSession;
    }

    @Nullable
    private EditorSessions.SmallSession getSmallSession() {
        return currentSession instanceof EditorSessions.SmallSession ? (EditorSessions.SmallSession) currentSession : null;
    }

    @Nullable
    private EditorSessions.LargeSession getLargeSession() {
        return currentSession instanceof EditorSessions.LargeSession ? (EditorSessions.LargeSession) currentSession : null;
    }

    @NonNull
    private String getDocumentMeta(@NonNull EditorSessions.BaseSession session) {
        // Size, charset and line count in one line, used for the status card and as the
        // recent-file subtitle.
        return getString(
                R.string.meta_pattern,
                EditorSessions.formatBytes(session.sizeBytes),
                session.charsetOption.label,
                EditorSessions.formatLineCount(session.getLineCount())
        );
    }

    private long lineForOffset(@NonNull String text, int offset) {
        // The 1-based line of an offset, counting only '\n' breaks; used for the small-mode find
        // status.
        long line = 1L;
        for (int index = 0; index < offset && index < text.length(); index++) {
            if (text.charAt(index) == '\n') {
                line++;
            }
        }
        return line;
    }

    private int writeLinesToUri(@NonNull Uri uri,
                                @NonNull EditorSessions.SmallSession session,
                                @NonNull EditorSessions.SearchSpec spec) throws IOException {
        // Split from the session's text, not the editor, which is why performSmallExtract syncs
        // the editor first; the -1 limit keeps empty lines.
        String[] parts = session.getText().split("\\r\\n|\\n|\\r", -1);
        int count = 0;
        try (OutputStream outputStream = EditorSessions.openWritableOutputStream(getContentResolver(), uri)) {
            // Lines that spec.matches accepts are written in file order, joined by the session's
            // line-break style, with no trailing break. A BOM goes first only when the session had
            // one and the charset defines one. For lines a1, b, a2 and a spec matching a1 and a2,
            // the file holds a1, a break and a2, and 2 is returned.
            if (session.hadBom && session.charsetOption.hasBom()) {
                outputStream.write(session.charsetOption.bomBytes);
            }
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, session.charsetOption.charset))) {
                boolean first = true;
                for (String line : parts) {
                    if (!spec.matches(line)) {
                        continue;
                    }
                    if (!first) {
                        writer.write(session.newLineStyle.sequence);
                    }
                    writer.write(line);
                    first = false;
                    count++;
                }
                writer.flush();
            }
        }
        return count;
    }

    private void runWithDiscardCheck(@NonNull Runnable yesAction) {
        // With no unsaved changes the action runs at once; otherwise it runs only after
        // confirmation, and cancel does nothing.
        if (currentSession != null && currentSession.isDirty()) {
            new MaterialAlertDialogBuilder(this)
                    .setTitle(R.string.dialog_unsaved_title)
                    .setMessage(R.string.dialog_unsaved_message)
                    .setNegativeButton(R.string.button_cancel, null)
                    .setPositiveButton(R.string.button_confirm, (dialog, which) -> yesAction.run())
                    .show();
            return;
        }
        yesAction.run();
    }

    private int dpToPx(int dp) {
        // 8 dp at density 2.0 gives 16 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Result of splitEditorLines: the lines without breaks and whether the text ended with a
     * break, so joinLines can put that break back.
     */
    private static final class LineCollection {
        final List<String> lines;
        final boolean hadTrailingBreak;

        LineCollection(@NonNull List<String> lines, boolean hadTrailingBreak) {
            this.lines = lines;
            this.hadTrailingBreak = hadTrailingBreak;
        }
    }

    /**
     * Per-tab state kept while another tab is shown: the large-mode page start and selected row,
     * status texts for each mode, and the small-mode undo history.
     */
    private static final class DocumentTab {
        final long id;
        EditorSessions.BaseSession session;
        @Nullable
        String selectedStableId;
        long pageStartLine = 1L;
        @NonNull
        String smallSearchStatus = "";
        @NonNull
        String largeSearchStatus = "";
        @NonNull
        final Deque<String> undoStack = new ArrayDeque<>();
        @NonNull
        final Deque<String> redoStack = new ArrayDeque<>();
        /**
         * The text the next edit is compared with; recordSmallEditHistory pushes it to undo when
         * the text changes.
         */
        @NonNull
        String lastTextSnapshot = "";

        DocumentTab(long id, @NonNull EditorSessions.BaseSession session) {
            this.id = id;
            this.session = session;
            // Small sessions start their snapshot from the session text, so the first edit can be
            // undone back to it.
            if (session instanceof EditorSessions.SmallSession) {
                this.lastTextSnapshot = ((EditorSessions.SmallSession) session).getText();
            }
        }
    }
}
