/*
 * Draws a full-screen cape settings screen in virtual units scaled against a 960×540 target.
 * uiScale() turns the window size into a scale and centering offset, and layout() turns the
 * resulting virtual size into panel, column and footer rectangles; the render and most mouse
 * handlers recompute both on each call, so no geometry is stored between frames. Rendering pushes
 * a translate-and-scale matrix, draws header, left actions, a tab-dependent center panel, info
 * column, footer and tooltip, then pops it so super draws the real text-field widgets in screen
 * units. Mouse input is mapped back to virtual units and hit-tested against the same button lists
 * the renderers draw, then dispatched through handleAction to the config, texture manager, cloud
 * sync and library services. Asynchronous service calls report back through showStatus, and
 * switching tab mirrors the field texts before the widgets are rebuilt.
 */
package com.zenvevio.gui;

import com.zenvevio.AdaptiveCapes;
import com.zenvevio.cape.CapeTextureManager;
import com.zenvevio.config.CapeConfig;
import com.zenvevio.library.CapeLibraryService;
import com.zenvevio.network.CapeCloudSyncService;

import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.class_10017;
import net.minecraft.class_10042;
import net.minecraft.class_1041;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_407;
import net.minecraft.class_437;
import net.minecraft.class_490;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public final class CapeConfigScreen extends class_437 {
    /**
     * Reference size the canvas is fitted against in uiScale(); when the window reports 1280×720
     * at GUI factor 1 the scale is 1280 / 960 = 1.333, so the canvas measures about this many
     * virtual units.
     */
    private static final int TARGET_UI_WIDTH = 960;
    private static final int TARGET_UI_HEIGHT = 540;
    /**
     * Panel width bounds used by calculateResponsiveLayout; the minimum gives way to the room
     * available, so on a 600-unit canvas the panel is 584 wide rather than 760.
     */
    private static final int MAX_PANEL_WIDTH = 4096;
    private static final int MIN_PANEL_WIDTH = 760;
    private static final int MIN_PANEL_HEIGHT = 560;
    /**
     * Inner padding of the panel; the content columns, footer buttons and footer cards all start
     * this far in from the panel's side edges.
     */
    private static final int PANEL_PAD = 14;
    /**
     * Vertical bands inside the panel: content starts HEADER_HEIGHT below the panel top and the
     * footer takes the last FOOTER_HEIGHT units.
     */
    private static final int HEADER_HEIGHT = 96;
    private static final int FOOTER_HEIGHT = 92;
    /**
     * Space kept free around the panel on the canvas; the bottom margin is the larger one, so a
     * 540-tall canvas leaves 540 - 6 - 24 = 510 units of panel height.
     */
    private static final int SAFE_SIDE_MARGIN = 8;
    private static final int SAFE_TOP_MARGIN = 6;
    private static final int SAFE_BOTTOM_MARGIN = 24;
    /**
     * Preferred floor for the content height; calculateResponsiveLayout lowers it, down to 80,
     * when it would reach into the footer.
     */
    private static final int MIN_CONTENT_HEIGHT = 220;
    private static final int GAP = 14;
    /**
     * Upper bounds for the side columns in the three-column layout; the two-column layout has no
     * right column at all.
     */
    private static final int LEFT_WIDTH = 310;
    private static final int RIGHT_WIDTH = 330;
    /**
     * Height shared by the left action buttons and the footer buttons; aiHistoryLabelY also adds
     * it to clear the second AI action row.
     */
    private static final int ACTION_HEIGHT = 38;
    private static final int CYAN = 0xFF25D8FF;
    private static final int GREEN = 0xFF55F071;
    private static final String ADAPTIVECAPS_HOMEPAGE_URL = "https://mod-homepage.example/";
    /**
     * The two footer cards share at most FOOTER_CARD_MAX_TOTAL_WIDTH with FOOTER_CARD_GAP between
     * them, and the second card only exists when at least FOOTER_CARD_MIN_SPLIT_WIDTH is free.
     */
    private static final int FOOTER_CARD_GAP = 12;
    private static final int FOOTER_CARD_MAX_TOTAL_WIDTH = 560;
    private static final int FOOTER_CARD_MIN_SPLIT_WIDTH = 420;
    /**
     * Values cycled by the AI option buttons; array order is the cycling order, and each value is
     * appended to a translation key for display.
     */
    private static final String[] AI_STYLES = {"anime", "pixel_art", "fantasy", "cyber"};
    private static final String[] AI_COLORS = {"purple", "blue", "red", "green", "black", "white"};
    private static final String[] AI_QUALITIES = {"standard", "high", "draft"};
    /**
     * Caches for the reflective preview-render lookups: null means not searched yet and an empty
     * Optional means searched without a match, so each search runs at most once per class load and
     * a miss is never retried.
     */
    private static final AtomicReference<Optional<Method>> CACHED_STATE_METHOD = new AtomicReference<>();
    private static final AtomicReference<Optional<Method>> CACHED_QUATERNION_METHOD = new AtomicReference<>();

    private final class_437 parent;
    private final CapeConfig config;
    private final CapeTextureManager capeTextureManager;
    private final CapeCloudSyncService cloudSyncService;
    private final CapeLibraryService libraryService;

    /**
     * At most one of these widgets exists at a time, only while its tab is active; method_25426
     * sets both to null before creating the one for the current tab.
     */
    private class_342 playerNameField;
    private class_342 aiPromptField;
    private ActiveTab activeTab = ActiveTab.CAPE;
    /**
     * Mirrors of the field contents that outlive the widgets, so text typed on a tab is restored
     * when method_25426 recreates its field.
     */
    private String playerNameText = "";
    private String aiPromptText = "";
    /**
     * Footer status line and its color category; set by showStatus, and set to LOADING by the
     * async starters until their callback reports.
     */
    private String statusMessage = "";
    private StatusType statusType = StatusType.INFO;
    /**
     * Indices into the AI option arrays; handleAction advances them by one modulo the array
     * length, and the readers apply floorMod again.
     */
    private int aiStyleIndex;
    private int aiColorIndex;
    private int aiQualityIndex;

    /**
     * Player preview view state: rotation in degrees within 0..360, pitch within -35..35 and zoom
     * within 0.85..1.35, with 180, 0 and 1 as the reset values.
     */
    private float previewRotation = 180.0F;
    private float previewPitch = 0.0F;
    private float previewZoom = 1.0F;
    /**
     * Set by a left press on the zoom bar or the preview area and cleared on release; method_25403
     * uses them to route drags even after the pointer leaves the area.
     */
    private boolean draggingZoom = false;
    private boolean draggingPreview = false;
    /**
     * Index of the first quick slot shown; clamped against the slot count whenever the slots are
     * drawn or their buttons are built.
     */
    private int slotScrollOffset;
    /**
     * Result of the last nickname lookup, its decoded still image and, for animated results,
     * decoded frames with a playback cursor and next-switch time; clearCopyPreviewImage releases
     * the images.
     */
    private CapeCloudSyncService.CopyCapePreview copyPreview;
    private BufferedImage copyPreviewImage;
    private List<CapeTextureManager.CloudPreviewFrame> copyPreviewFrames = List.of();
    private int copyPreviewFrameIndex;
    private long nextCopyPreviewFrameAtMillis;

    /**
     * Only stores the screen to return to and the shared services; widgets are created later in
     * method_25426.
     */
    public CapeConfigScreen(class_437 parent, CapeConfig config, CapeTextureManager capeTextureManager, CapeCloudSyncService cloudSyncService, CapeLibraryService libraryService) {
        super(class_2561.method_43471("screen.adaptivecapes.config.title"));
        this.parent = parent;
        this.config = config;
        this.capeTextureManager = capeTextureManager;
        this.cloudSyncService = cloudSyncService;
        this.libraryService = libraryService;
    }

    /**
     * Rebuilds the single text field for the active tab. Its rectangle comes from the same virtual
     * layout the renderer uses, converted with toScreenRect, because widgets are drawn after the
     * scaled matrix is popped. The field is seeded from the mirrored text, so tab switches and
     * resizes keep what was typed; the nickname field takes 16 characters and the prompt 96. The
     * CAPE and SLOTS tabs get no field.
     */
    @Override
    protected void method_25426() {
        method_37067();
        UiScale uiScale = uiScale();
        Layout layout = layout();
        // Both references are cleared first, so a widget from the previous tab cannot keep
        // receiving keys through activeTextField after a switch to a tab with no field.
        playerNameField = null;
        aiPromptField = null;
        if (activeTab == ActiveTab.FAVORITES) {
            Rect field = toScreenRect(copyNickFieldRect(layout), uiScale);
            playerNameField = new class_342(this.field_22793, field.x(), field.y(), field.width(), field.height(), class_2561.method_43471("field.adaptivecapes.player_name"));
            playerNameField.method_1880(16);
            playerNameField.method_1852(this.playerNameText);
            method_37063(this.playerNameField);
        } else if (activeTab == ActiveTab.AI) {
            Rect field = toScreenRect(aiPromptRect(layout), uiScale);
            aiPromptField = new class_342(this.field_22793, field.x(), field.y(), field.width(), field.height(), class_2561.method_43471("field.adaptivecapes.ai_prompt"));
            aiPromptField.method_1880(96);
            aiPromptField.method_1852(this.aiPromptText);
            method_37063(this.aiPromptField);
        }
    }

    /**
     * Draws one frame. Usernames are refreshed first so suggestions drawn later use the latest
     * list. The background covers the screen in screen units; a translate-and-scale matrix then
     * puts all panel drawing in virtual units, the same units used for hit-testing. The finally
     * block keeps push and pop paired if a renderer throws, and super runs after the pop so the
     * widgets line up with their screen rectangles.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTicks) {
        cloudSyncService.refreshKnownUsernamesIfNeeded();

        renderActualBackground(graphics);

        UiScale uiScale = uiScale();
        // Pointer position in virtual units so hover tests match the scaled drawing; with scale 2
        // and zero offset, screen point (400, 300) becomes (200, 150).
        int scaledMouseX = uiScale.toVirtualX(mouseX);
        int scaledMouseY = uiScale.toVirtualY(mouseY);

        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(uiScale.offsetX(), uiScale.offsetY());
        graphics.method_51448().scale(uiScale.scale(), uiScale.scale());
        try {
            Layout layout = layout();

            // Panel body, grid and border are painted first so every section sits on top of them.
            drawRoundedRect(graphics, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), 10, 0xE8070C11);
            drawSubtleGrid(graphics, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight());
            drawBorder(graphics, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), 0xAA19C7EA);

            // Call order is paint order: the tooltip comes last so it covers every panel.
            renderHeader(graphics, layout);
            renderLeftPanel(graphics, layout, scaledMouseX, scaledMouseY);
            renderPreviewPanel(graphics, layout, scaledMouseX, scaledMouseY);
            renderRightPanel(graphics, layout);
            renderFooter(graphics, layout, scaledMouseX, scaledMouseY);
            renderHoveredTooltip(graphics, layout, scaledMouseX, scaledMouseY);
        } finally {
            graphics.method_51448().popMatrix();
        }

        super.method_25394(graphics, mouseX, mouseY, partialTicks);
    }

    /**
     * Handles a press. For button 0 the checks run in a fixed priority: the tab's text field,
     * tested in screen units where the widget lives, then the nickname suggestion rows, the button
     * list, the footer cards, the zoom bar and finally the preview area, where a double click also
     * resets the view. The first match consumes the click.
     */
    @Override
    public boolean method_25402(class_11909 mouseButtonEvent, boolean mouseButtonEventDoubleClick) {
        // Copy of the event with virtual coordinates; the original event is kept for the
        // text-field test and for super, which both work in screen units.
        class_11909 scaledMouse = scaleClick(mouseButtonEvent);
        Layout layout = layout();
        int mouseX = (int) scaledMouse.comp_4798();
        int mouseY = (int) scaledMouse.comp_4799();

        if (scaledMouse.method_74245() == 0) {
            if (isTextFieldClick((int) mouseButtonEvent.comp_4798(), (int) mouseButtonEvent.comp_4799())) {
                return super.method_25402(mouseButtonEvent, mouseButtonEventDoubleClick);
            }
            // The suggestion rows are drawn over the panel buttons, so they take the click first.
            if (activeTab == ActiveTab.FAVORITES && suggestionsVisible()) {
                // Recomputes the same list and visible count the renderer used, so a row index
                // maps to the name drawn in that row.
                List<String> suggestions = combinedNickSuggestions(currentNickFieldText());
                int suggestionLimit = suggestionVisibleCount(layout, suggestions.size());
                for (int index = 0; index < suggestionLimit; index++) {
                    if (suggestionRowRect(layout, index).contains(mouseX, mouseY)) {
                        String chosen = suggestions.get(index);
                        // The widget is updated as well as the mirror because previewCapeByNick
                        // reads the widget text whenever a widget exists.
                        playerNameText = chosen;
                        if (playerNameField != null) {
                            playerNameField.method_1852(chosen);
                        }
                        previewCapeByNick();
                        return true;
                    }
                }
            }
            for (UiButton button : buttons(layout)) {
                if (button.rect().contains(mouseX, mouseY)) {
                    if (button.active()) {
                        // Field texts are mirrored before acting because a tab switch inside
                        // handleAction discards the widgets and rebuilds the new field from the
                        // mirrors.
                        captureFieldTexts();
                        handleAction(button.action());
                    }
                    // A click on an inactive button is still consumed, so it does not fall through
                    // to the card or preview handlers underneath.
                    return true;
                }
            }
            // The footer cards are not part of the button list, so they get their own tests; the
            // homepage card only counts when the footer is wide enough to show it.
            if (sponsorCard(layout).contains(mouseX, mouseY)) {
                handleAction(ButtonAction.OPEN_SPONSOR);
                return true;
            }
            if (footerHasHomepageCard(layout) && homepageCard(layout).contains(mouseX, mouseY)) {
                handleAction(ButtonAction.OPEN_HOMEPAGE);
                return true;
            }
            // Starting a zoom drag applies the pointer position at once, so a single click on the
            // bar also sets the zoom.
            if (zoomBarRect(layout).contains(mouseX, mouseY)) {
                draggingZoom = true;
                updatePreviewZoomFromMouse(layout, mouseX);
                return true;
            }
            if (isInsidePreview(mouseX, mouseY, layout)) {
                if (mouseButtonEventDoubleClick) {
                    resetPreview();
                }
                draggingPreview = true;
                return true;
            }
        }

        // Unhandled clicks reach super in screen coordinates, where the text fields are placed.
        return super.method_25402(mouseButtonEvent, mouseButtonEventDoubleClick);
    }


    /**
     * Key presses go to the tab's text field only while it has focus; when the field consumes the
     * key the mirror is refreshed, so the suggestion list and later rebuilds see the new text.
     * Other keys fall back to super.
     */
    @Override
    public boolean method_25404(class_11908 event) {
        class_342 field = activeTextField();
        if (field != null && field.method_25370() && field.method_25404(event)) {
            captureFieldTexts();
            return true;
        }
        return super.method_25404(event);
    }

    /**
     * Same routing as key presses, for typed characters.
     */
    @Override
    public boolean method_25400(class_11905 characterEvent) {
        class_342 field = activeTextField();
        if (field != null && field.method_25370() && field.method_25400(characterEvent)) {
            captureFieldTexts();
            return true;
        }
        return super.method_25400(characterEvent);
    }

    /**
     * Drag deltas arrive in screen units and are divided by the scale so the rotation speed is the
     * same at every window size. Horizontal motion turns the model 1.5 degrees per virtual unit
     * and vertical motion tilts it 0.8 degrees, clamped to ±35; dragging 20 units left from 10
     * degrees gives 10 - 30 = -20, normalized to 340.
     */
    @Override
    public boolean method_25403(class_11909 mouseButtonEvent, double deltaX, double deltaY) {
        class_11909 scaledMouse = scaleClick(mouseButtonEvent);
        UiScale uiScale = uiScale();
        double scaledDeltaX = deltaX / uiScale.scale();
        double scaledDeltaY = deltaY / uiScale.scale();
        // The zoom drag is checked first, so a drag that began on the zoom bar never rotates the
        // model, even when the pointer crosses the preview.
        if (scaledMouse.method_74245() == 0 && draggingZoom) {
            updatePreviewZoomFromMouse(layout(), (int) scaledMouse.comp_4798());
            return true;
        }
        if (scaledMouse.method_74245() == 0 && draggingPreview) {
            previewRotation = normalizeRotation(previewRotation + (float) scaledDeltaX * 1.5F);
            previewPitch = clamp(previewPitch + (float) scaledDeltaY * 0.8F, -35.0F, 35.0F);
            return true;
        }
        return super.method_25403(mouseButtonEvent, deltaX, deltaY);
    }

    /**
     * Ends the zoom drag first, then the preview drag, one flag per release; only the button of
     * the raw event matters here, so no coordinate conversion is done.
     */
    @Override
    public boolean method_25406(class_11909 mouseButtonEvent) {
        if (mouseButtonEvent.method_74245() == 0 && draggingZoom) {
            draggingZoom = false;
            return true;
        }
        if (mouseButtonEvent.method_74245() == 0 && draggingPreview) {
            draggingPreview = false;
            return true;
        }
        return super.method_25406(mouseButtonEvent);
    }

    /**
     * Wheel input. On the slots tab anywhere over the center column scrolls one row per notch,
     * capped so the last slot stays at the bottom; over the preview or the zoom bar it changes
     * zoom by 0.08 per unit within 0.85..1.35, so 1.00 plus two units up becomes 1.16.
     */
    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        UiScale uiScale = uiScale();
        int scaledMouseX = uiScale.toVirtualX(mouseX);
        int scaledMouseY = uiScale.toVirtualY(mouseY);
        Layout layout = layout();
        if (activeTab == ActiveTab.SLOTS && centerContentRect(layout).contains(scaledMouseX, scaledMouseY)) {
            // Uses the same first-row position as renderSlotsPanel (contentY + 82), so the scroll
            // limit matches the rows drawn; with 7 slots and 4 visible rows the offset can reach
            // 3.
            int visibleRows = visibleRowCount(layout, layout.contentY() + 82);
            int maxOffset = Math.max(0, libraryService.quickSlots().size() - visibleRows);
            // A negative amount, wheel pulled toward the user, moves the window toward later
            // slots.
            int direction = verticalAmount < 0.0D ? 1 : -1;
            slotScrollOffset = clampInt(slotScrollOffset + direction, 0, maxOffset);
            return true;
        }
        if (isInsidePreview(scaledMouseX, scaledMouseY, layout) || zoomBarRect(layout).contains(scaledMouseX, scaledMouseY)) {
            previewZoom = clamp(previewZoom + (float) verticalAmount * 0.08F, 0.85F, 1.35F);
            return true;
        }
        // Passes the original screen position to super, where the text fields are placed.
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    /**
     * Releases the preview images before leaving, then saves the config and shows the parent
     * screen.
     */
    @Override
    public void method_25419() {
        clearCopyPreviewImage();
        saveAndReturn();
    }

    /**
     * Dispatches a button action. Tab actions rebuild widgets, toggles change the config and save
     * it at once, and library and cloud actions report their returned message through showStatus.
     * Numbered actions map to fixed arguments: favorites and AI history use 0-based list
     * positions, quick slots use 1-based slot numbers.
     */
    private void handleAction(ButtonAction action) {
        switch (action) {
            case TAB_CAPE -> switchTab(ActiveTab.CAPE);
            case TAB_AI -> switchTab(ActiveTab.AI);
            case TAB_FAVORITES -> switchTab(ActiveTab.FAVORITES);
            case TAB_SLOTS -> switchTab(ActiveTab.SLOTS);
            case IMPORT -> {
                // The import runs asynchronously: the returned text is shown at once as LOADING,
                // and the service later calls showStatus with its final message, which replaces
                // it.
                class_310 client = class_310.method_1551();
                statusMessage = capeTextureManager.importWithFileDialogAsync(client, this::showStatus);
                statusType = StatusType.LOADING;
                showOverlay(statusMessage);
            }
            case TOGGLE_VISIBILITY -> {
                config.setCapeVisible(!config.capeVisible());
                // The new value goes to the texture manager as well as into the saved config.
                capeTextureManager.setLocalVisible(config.capeVisible());
                save();
                showStatus(config.capeVisible() ? tr("message.adaptivecapes.cape_enabled") : tr("message.adaptivecapes.cape_disabled"));
            }
            case TOGGLE_OTHERS_VISIBILITY -> {
                config.setOtherCapesVisible(!config.otherCapesVisible());
                save();
                showStatus(config.otherCapesVisible() ? tr("message.adaptivecapes.other_capes_enabled") : tr("message.adaptivecapes.other_capes_disabled"));
            }
            // Opens the editor with this screen passed in; AI_EDIT below opens it the same way.
            case EDIT -> class_310.method_1551().method_1507(new CapeEditorScreen(this, capeTextureManager));
            case RELOAD -> showStatus(capeTextureManager.reloadLocalCape(class_310.method_1551()));
            case SEARCH -> previewCapeByNick();
            case APPLY_COPY_PREVIEW -> applyCopyPreview();
            case CLEAR_COPY_PREVIEW -> clearCopyPreview();
            case AI_GENERATE -> generateAiCape();
            case AI_STYLE -> aiStyleIndex = (aiStyleIndex + 1) % AI_STYLES.length;
            case AI_COLOR -> aiColorIndex = (aiColorIndex + 1) % AI_COLORS.length;
            case AI_QUALITY -> aiQualityIndex = (aiQualityIndex + 1) % AI_QUALITIES.length;
            case AI_EDIT -> class_310.method_1551().method_1507(new CapeEditorScreen(this, capeTextureManager));
            case AI_REGENERATE -> generateAiCape();
            case FAVORITE_CURRENT -> showStatus(libraryService.favoriteCurrent(class_310.method_1551()));
            case APPLY_FAVORITE_1 -> applyFavorite(0);
            case APPLY_FAVORITE_2 -> applyFavorite(1);
            case APPLY_FAVORITE_3 -> applyFavorite(2);
            case DELETE_FAVORITE_1 -> deleteFavorite(0);
            case DELETE_FAVORITE_2 -> deleteFavorite(1);
            case DELETE_FAVORITE_3 -> deleteFavorite(2);
            case APPLY_AI_1 -> applyAiHistory(0);
            case APPLY_AI_2 -> applyAiHistory(1);
            case APPLY_AI_3 -> applyAiHistory(2);
            case SLOT_APPLY_1 -> applySlot(1);
            case SLOT_APPLY_2 -> applySlot(2);
            case SLOT_APPLY_3 -> applySlot(3);
            case SLOT_APPLY_4 -> applySlot(4);
            case SLOT_APPLY_5 -> applySlot(5);
            case SLOT_SAVE_1 -> saveSlot(1);
            case SLOT_SAVE_2 -> saveSlot(2);
            case SLOT_SAVE_3 -> saveSlot(3);
            case SLOT_SAVE_4 -> saveSlot(4);
            case SLOT_SAVE_5 -> saveSlot(5);
            case RESET_VIEW -> resetPreviewRotation();
            case CENTER_VIEW -> centerPreview();
            // Both link actions parse a URI and hand it to class_407.method_61033 with this screen
            // as the first argument; the sponsor address comes from the config.
            case OPEN_SPONSOR -> class_407.method_61033(this, URI.create(config.sponsorCreditUrl()));
            case OPEN_HOMEPAGE -> class_407.method_61033(this, URI.create(ADAPTIVECAPS_HOMEPAGE_URL));
            case SAVE -> {
                // Saves locally and then requests an upload, unlike DONE, which saves and leaves
                // without one.
                save();
                capeTextureManager.requestLocalUpload();
                showStatus(tr("message.adaptivecapes.saved"));
            }
            case DONE -> saveAndReturn();
        }
    }

    /**
     * Header: title and subtitle centered on the panel, the four tabs, then a divider just above
     * the content made of a faint full-width line and a brighter 2-unit bar over the middle third
     * of the panel.
     */
    private void renderHeader(class_332 graphics, Layout layout) {
        int y = layout.panelY() + 16;
        int centerX = layout.panelX() + layout.panelWidth() / 2;

        graphics.method_27534(this.field_22793, class_2561.method_43471("screen.adaptivecapes.config.title"), centerX, y, 0xFFFFFF);
        graphics.method_27534(this.field_22793, class_2561.method_43471("screen.adaptivecapes.config.subtitle"), centerX, y + 20, CYAN);

        for (UiButton button : tabButtons(layout)) {
            drawTabButton(graphics, button);
        }

        graphics.method_25294(layout.panelX() + 1, layout.contentY() - 7, layout.panelX() + layout.panelWidth() - 1, layout.contentY() - 6, 0x7725D8FF);
        graphics.method_25294(layout.panelX() + layout.panelWidth() / 3, layout.contentY() - 8, layout.panelX() + layout.panelWidth() * 2 / 3, layout.contentY() - 6, CYAN);
    }

    /**
     * Left action column; only the import button uses the primary style.
     */
    private void renderLeftPanel(class_332 graphics, Layout layout, int mouseX, int mouseY) {
        drawCard(graphics, layout.leftX(), layout.contentY(), layout.leftWidth(), layout.contentHeight(), "title.adaptivecapes.actions", CYAN);
        for (UiButton button : leftButtons(layout)) {
            drawButton(graphics, button, mouseX, mouseY, button.action() == ButtonAction.IMPORT);
        }
    }

    /**
     * Center column. The AI, copy-nick and slots tabs draw their own panels and return, so only
     * the CAPE tab reaches the 3D preview, its view buttons and the zoom bar.
     */
    private void renderPreviewPanel(class_332 graphics, Layout layout, int mouseX, int mouseY) {
        if (activeTab == ActiveTab.AI) {
            renderAiPanel(graphics, layout, mouseX, mouseY);
            return;
        }
        if (activeTab == ActiveTab.FAVORITES) {
            renderCopyNickPanel(graphics, layout, mouseX, mouseY);
            return;
        }
        if (activeTab == ActiveTab.SLOTS) {
            renderSlotsPanel(graphics, layout, mouseX, mouseY);
            return;
        }

        drawCard(graphics, layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight(), "title.adaptivecapes.preview", CYAN);
        drawTextClamped(graphics, class_2561.method_43471("label.adaptivecapes.preview_instruction"), layout.centerX() + 24, layout.contentY() + 38, layout.centerWidth() - 48, 0xBFD8E8EF);

        Rect area = previewArea(layout);
        drawRoundedRect(graphics, area.x(), area.y(), area.width(), area.height(), 6, 0x66050A0F);
        drawPreviewDepth(graphics, area);
        drawPreviewPlatform(graphics, area);
        PreviewCompatibility.Tuning tuning = PreviewCompatibility.tuning();

        // The model is laid out as a 150×190 box at scale 1 (see renderPlayerPreview), so the fit
        // follows the tighter axis. For a 422×196 area: 162 / 190 = 0.853 and 386 / 150 = 2.57,
        // giving 0.853, which the compact floor 0.72 and ceiling 1.65 leave alone before tuning
        // and user zoom multiply it.
        int previewHeight = Math.max(90, area.height() - 34);
        int previewWidth = Math.max(90, area.width() - 36);
        float fitScale = Math.min(previewHeight / 190.0F, previewWidth / 150.0F);
        float scale = clamp(fitScale, compactContent(layout) ? 0.72F : 0.92F, 1.65F) * tuning.scaleMultiplier() * this.previewZoom;
        // Idle bob of up to ±2 units following a sine of wall-clock time, one cycle about every
        // 3.3 seconds (2π × 520 ms).
        int bob = Math.round((float) Math.sin(System.currentTimeMillis() / 520.0D) * 2.0F);
        int centerX = area.x() + area.width() / 2 + tuning.offsetX();
        // Foot line: the area bottom minus the tuning inset, plus the tuning offset;
        // renderPlayerPreview grows the model upward from here.
        int baseY = area.y() + area.height() - tuning.baseInset() + tuning.offsetY();
        drawSoftShadow(graphics, centerX, area.y() + area.height() - 56, Math.round(Math.min(132, area.width() / 5) * tuning.shadowMultiplier()));
        renderPlayerPreview(graphics, centerX, baseY + bob, scale, uiScale());

        for (UiButton button : previewButtons(layout)) {
            drawIconOnlyButton(graphics, button, mouseX, mouseY);
        }

        Rect zoom = zoomBarRect(layout);
        drawRoundedRect(graphics, zoom.x(), zoom.y(), zoom.width(), zoom.height(), 4, 0x88101820);
        drawBorder(graphics, zoom.x(), zoom.y(), zoom.width(), zoom.height(), 0x334A6676);
        drawPauseIcon(graphics, zoom.x() + 22, zoom.y() + 18, 0xFF86EEFF);
        // Shows the local cape's animation rate, or 0 for a static cape.
        drawTextClamped(graphics, class_2561.method_43470("FPS: " + displayFps()), zoom.x() + 56, zoom.y() + 14, 90, CYAN);
        int lineX = zoom.x() + 145;
        int lineY = zoom.y() + 20;
        // Slider track geometry; updatePreviewZoomFromMouse uses the same 145 offset and width
        // formula, so clicks land where the knob is drawn.
        int lineW = Math.max(70, zoom.width() - 238);
        graphics.method_25294(lineX, lineY, lineX + lineW, lineY + 2, 0x554A6676);
        // Maps zoom 0.85..1.35 onto the track: zoom 1.0 is 0.3 of the width, 55 units along a
        // 184-unit track.
        int knobX = lineX + Math.round(((this.previewZoom - 0.85F) / 0.50F) * lineW);
        drawRoundedRect(graphics, knobX - 5, lineY - 5, 10, 12, 3, CYAN);
        // Locale.ROOT keeps a dot as the decimal mark in every language, e.g. 1.2x.
        String zoomLabel = String.format(java.util.Locale.ROOT, "%.1fx", this.previewZoom);
        drawTextClamped(graphics, class_2561.method_43470(zoomLabel), zoom.x() + zoom.width() - 56, zoom.y() + 14, 46, 0xFF86EEFF);

        if (area.contains(mouseX, mouseY)) {
            drawBorder(graphics, area.x(), area.y(), area.width(), area.height(), 0xAA25D8FF);
        }
    }

    /**
     * AI tab: description and warning text, a frame around the prompt widget that brightens while
     * it has focus, the option row with current values, four action buttons and up to three
     * history rows. Every position derives from aiPromptRect, the same base the hit boxes in
     * buttons() use.
     */
    private void renderAiPanel(class_332 graphics, Layout layout, int mouseX, int mouseY) {
        drawCard(graphics, layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight(), "tab.adaptivecapes.ai", CYAN);
        drawWrappedText(graphics, class_2561.method_43471("label.adaptivecapes.ai_description"), layout.centerX() + 24, layout.contentY() + 42, layout.centerWidth() - 48, 0xBFD8E8EF, 2);
        drawWrappedText(graphics, class_2561.method_43471("label.adaptivecapes.ai_experimental_warning"), layout.centerX() + 24, layout.contentY() + 66, layout.centerWidth() - 48, 0xFFFFD166, 2);

        Rect field = aiPromptRect(layout);
        drawRoundedRect(graphics, field.x() - 1, field.y() - 1, field.width() + 2, field.height() + 2, 4, 0xAA050A0E);
        drawBorder(graphics, field.x() - 1, field.y() - 1, field.width() + 2, field.height() + 2, this.aiPromptField != null && this.aiPromptField.method_25370() ? 0xDD25D8FF : 0x665A6A76);
        for (UiButton button : aiOptionButtons(layout)) {
            drawButton(graphics, button, mouseX, mouseY, false);
        }
        drawAiOptionValues(graphics, layout);
        drawButton(graphics, aiGenerateButton(layout), mouseX, mouseY, true);
        drawButton(graphics, aiRegenerateButton(layout), mouseX, mouseY, true);
        drawButton(graphics, aiEditButton(layout), mouseX, mouseY, false);
        drawButton(graphics, aiFavoriteButton(layout), mouseX, mouseY, false);

        drawTextClamped(graphics, class_2561.method_43471("label.adaptivecapes.ai_history"), layout.centerX() + 24, aiHistoryLabelY(layout), layout.centerWidth() - 48, 0xFFFFFFFF);
        drawLibraryRows(graphics, layout, libraryService.aiHistory(), aiHistoryRowsY(layout), activeTab, mouseX, mouseY);
    }

    /**
     * Copy-nick tab: field frame, search, apply and clear buttons, the preview box, the favorites
     * list to its right and finally the suggestion drop-down, drawn last so it covers what lies
     * under the field. Apply and clear use the primary style only while a preview is loaded.
     */
    private void renderCopyNickPanel(class_332 graphics, Layout layout, int mouseX, int mouseY) {
        drawCard(graphics, layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight(), "tab.adaptivecapes.copy_nick", CYAN);
        drawWrappedText(graphics, class_2561.method_43471("label.adaptivecapes.copy_nick_description"), layout.centerX() + 24, layout.contentY() + 42, layout.centerWidth() - 48, 0xBFD8E8EF, 2);

        Rect field = copyNickFieldRect(layout);
        drawRoundedRect(graphics, field.x() - 1, field.y() - 1, field.width() + 2, field.height() + 2, 4, 0xAA050A0E);
        drawBorder(graphics, field.x() - 1, field.y() - 1, field.width() + 2, field.height() + 2, this.playerNameField != null && this.playerNameField.method_25370() ? 0xDD25D8FF : 0x665A6A76);
        drawButton(graphics, searchButton(layout), mouseX, mouseY, true);
        drawButton(graphics, applyCopyPreviewButton(layout), mouseX, mouseY, this.copyPreview != null);
        drawButton(graphics, clearCopyPreviewButton(layout), mouseX, mouseY, this.copyPreview != null);
        renderCopyPreview(graphics, layout);
        renderFavoritesSection(graphics, layout, mouseX, mouseY);
        drawNickSuggestions(graphics, layout, mouseX, mouseY);
    }

    /**
     * Favorites list beside the copy preview. It is skipped below 200×66, the same threshold at
     * which favoriteVisibleRows returns 0, so the hit boxes vanish with the drawing. Rows are 42
     * tall on a 50-unit pitch after a 30-unit header, and an empty list shows a placeholder.
     */
    private void renderFavoritesSection(class_332 graphics, Layout layout, int mouseX, int mouseY) {
        Rect area = favoritesAreaRect(layout);
        if (area.width() < 200 || area.height() < 66) {
            return;
        }
        drawTextClamped(graphics, class_2561.method_43471("tab.adaptivecapes.favorites"), area.x() + 2, area.y() + 8, Math.max(40, area.width() - 150), 0xFFFFFFFF);
        drawButton(graphics, favoriteCurrentButton(layout), mouseX, mouseY, true);
        List<CapeLibraryService.LibraryEntry> entries = libraryService.favorites();
        int rowsY = area.y() + FAVORITES_HEADER_HEIGHT;
        int limit = Math.min(favoriteVisibleRows(layout), entries.size());
        if (limit == 0) {
            drawTextClamped(graphics, class_2561.method_43471("label.adaptivecapes.library_empty"), area.x() + 2, rowsY + 8, area.width() - 4, 0xFFBFD8E8);
            return;
        }
        for (int index = 0; index < limit; index++) {
            CapeLibraryService.LibraryEntry entry = entries.get(index);
            Rect row = new Rect(area.x(), rowsY + index * LIBRARY_ROW_HEIGHT, area.width(), 42);
            drawRoundedRect(graphics, row.x(), row.y(), row.width(), row.height(), 5, row.contains(mouseX, mouseY) ? 0xAA122A36 : 0x77101820);
            drawBorder(graphics, row.x(), row.y(), row.width(), row.height(), 0x445A6A76);
            // Text width leaves 196 units on the right for the apply and delete buttons, which
            // start 182 and 90 units from the row's right edge.
            drawTextClamped(graphics, class_2561.method_43470(entry.name), row.x() + 10, row.y() + 8, Math.max(40, row.width() - 196), 0xFFF4F8FB);
            drawTextClamped(graphics, class_2561.method_43470(entry.type + (entry.animated ? " GIF" : "")), row.x() + 10, row.y() + 23, Math.max(40, row.width() - 196), CYAN);
            drawButton(graphics, favoriteApplyButton(index, row), mouseX, mouseY, true);
            drawButton(graphics, favoriteDeleteButton(index, row), mouseX, mouseY, false);
        }
    }

    /**
     * Area beside the copy preview box: it starts 96 below the field top, ends 18 above the
     * content bottom, and begins after a preview width computed exactly as in renderCopyPreview.
     * With centerWidth 458 that width is min(260, max(132, 193)) = 193, so the area starts at
     * centerX + 229 and is 205 wide.
     */
    private Rect favoritesAreaRect(Layout layout) {
        Rect field = copyNickFieldRect(layout);
        int top = field.y() + 96;
        int bottom = layout.contentY() + layout.contentHeight() - 18;
        int previewWidth = Math.min(260, Math.max(132, (layout.centerWidth() - 72) / 2));
        int x = layout.centerX() + 24 + previewWidth + 12;
        int width = (layout.centerX() + layout.centerWidth() - 24) - x;
        return new Rect(x, top, Math.max(0, width), Math.max(0, bottom - top));
    }

    /**
     * Right-aligned in the favorites header, half the area width within 90..140, sitting 2 units
     * above the area top.
     */
    private UiButton favoriteCurrentButton(Layout layout) {
        Rect area = favoritesAreaRect(layout);
        int width = Math.min(140, Math.max(90, area.width() / 2));
        Rect rect = new Rect(area.x() + area.width() - width, area.y() - 2, width, 24);
        return new UiButton(rect, "button.adaptivecapes.favorite_current", "tooltip.adaptivecapes.favorite_current", ButtonAction.FAVORITE_CURRENT, 11, true);
    }

    /**
     * Rows that fit below the header, at most FAVORITES_VISIBLE_ROWS. The +8 lets the last row's
     * trailing gap fall outside: a 124-tall area gives (124 - 30 + 8) / 50 = 2 rows.
     */
    private int favoriteVisibleRows(Layout layout) {
        Rect area = favoritesAreaRect(layout);
        if (area.width() >= 200 && area.height() >= 66) {
            return Math.min(FAVORITES_VISIBLE_ROWS, Math.max(0, (area.height() - FAVORITES_HEADER_HEIGHT + 8) / LIBRARY_ROW_HEIGHT));
        }
        return 0;
    }

    /**
     * Slots tab: rows start 82 below the content top and show a window of the quick-slot list
     * beginning at slotScrollOffset. The offset is clamped again here so a shorter list or a
     * resize cannot leave it past the end. Empty slots show a placeholder name, and their apply
     * button is drawn in the plain style.
     */
    private void renderSlotsPanel(class_332 graphics, Layout layout, int mouseX, int mouseY) {
        drawCard(graphics, layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight(), "tab.adaptivecapes.slots", CYAN);
        drawTextClamped(graphics, class_2561.method_43471("label.adaptivecapes.slots_description"), layout.centerX() + 24, layout.contentY() + 42, layout.centerWidth() - 48, 0xBFD8E8EF);
        int y = layout.contentY() + 82;
        List<CapeLibraryService.QuickSlot> slots = libraryService.quickSlots();
        int limit = Math.min(slots.size(), visibleRowCount(layout, y));
        int maxOffset = Math.max(0, slots.size() - limit);
        slotScrollOffset = clampInt(slotScrollOffset, 0, maxOffset);
        for (int index = 0; index < limit; index++) {
            // Index plus offset stays inside the list because maxOffset is the size minus the
            // number of rows drawn.
            CapeLibraryService.QuickSlot slot = slots.get(index + slotScrollOffset);
            Rect row = new Rect(layout.centerX() + 24, y, layout.centerWidth() - 48, 42);
            drawRoundedRect(graphics, row.x(), row.y(), row.width(), row.height(), 5, row.contains(mouseX, mouseY) ? 0xAA122A36 : 0x77101820);
            drawBorder(graphics, row.x(), row.y(), row.width(), row.height(), 0x445A6A76);
            String name = slot.entry == null ? tr("value.adaptivecapes.slot_empty") : slot.entry.name;
            // The label fills a translated template with the slot number and the entry name.
            drawTextClamped(graphics, class_2561.method_43469("label.adaptivecapes.slot_named", slot.slot, name), row.x() + 12, row.y() + 8, row.width() - 190, 0xFFF4F8FB);
            drawTextClamped(graphics, class_2561.method_43470(slot.entry == null ? "-" : slot.entry.type), row.x() + 12, row.y() + 23, row.width() - 190, CYAN);
            drawButton(graphics, slotApplyButton(layout, slot.slot, row.y()), mouseX, mouseY, slot.entry != null);
            drawButton(graphics, slotSaveButton(layout, slot.slot, row.y()), mouseX, mouseY, false);
            y += LIBRARY_ROW_HEIGHT;
        }
    }

    /**
     * Draws up to three library rows from startY, fewer when the content height runs out, each
     * with an apply button and, on the favorites tab, a delete button; actionWidth reserves 224 or
     * 132 units on the right for them. libraryApplyButtons builds matching hit boxes with the same
     * limit.
     */
    private void drawLibraryRows(class_332 graphics, Layout layout, List<CapeLibraryService.LibraryEntry> entries, int startY, ActiveTab tab, int mouseX, int mouseY) {
        int limit = Math.min(Math.min(3, entries.size()), visibleRowCount(layout, startY));
        if (limit == 0) {
            drawTextClamped(graphics, class_2561.method_43471("label.adaptivecapes.library_empty"), layout.centerX() + 24, startY + 8, layout.centerWidth() - 48, 0xFFBFD8E8);
            return;
        }
        for (int index = 0; index < limit; index++) {
            CapeLibraryService.LibraryEntry entry = entries.get(index);
            Rect row = new Rect(layout.centerX() + 24, startY + index * LIBRARY_ROW_HEIGHT, layout.centerWidth() - 48, 42);
            drawRoundedRect(graphics, row.x(), row.y(), row.width(), row.height(), 5, row.contains(mouseX, mouseY) ? 0xAA122A36 : 0x77101820);
            drawBorder(graphics, row.x(), row.y(), row.width(), row.height(), 0x445A6A76);
            int actionWidth = tab == ActiveTab.FAVORITES ? 224 : 132;
            drawTextClamped(graphics, class_2561.method_43470(entry.name), row.x() + 12, row.y() + 8, row.width() - actionWidth, 0xFFF4F8FB);
            drawTextClamped(graphics, class_2561.method_43470(entry.type + (entry.animated ? " GIF" : "")), row.x() + 12, row.y() + 23, row.width() - actionWidth, CYAN);
            drawButton(graphics, libraryApplyButton(layout, tab, index, row.y()), mouseX, mouseY, true);
            if (tab == ActiveTab.FAVORITES) {
                drawButton(graphics, libraryDeleteButton(layout, index, row.y()), mouseX, mouseY, false);
            }
        }
    }


    /**
     * Live widget text when the field exists, otherwise the mirror kept across tab switches.
     */
    private String currentNickFieldText() {
        return this.playerNameField == null ? this.playerNameText : this.playerNameField.method_1882();
    }

    /**
     * Merges usernames from the cloud service with names from the library, keeping those whose
     * lowercase form starts with the trimmed, lowercased prefix, or all when it is empty. The
     * TreeSet sorts case-insensitively and drops case variants, keeping the first added, so Steve
     * and steve collapse into whichever came first, cloud names being added first. The result is
     * cut to MAX_NICK_SUGGESTIONS.
     */
    private List<String> combinedNickSuggestions(String prefix) {
        String normalized = prefix == null ? "" : prefix.trim().toLowerCase(java.util.Locale.ROOT);
        TreeSet<String> merged = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : cloudSyncService.knownUsernames()) {
            if (normalized.isEmpty() || name.toLowerCase(java.util.Locale.ROOT).startsWith(normalized)) {
                merged.add(name);
            }
        }
        // The library receives the untrimmed prefix; its results go through the same prefix filter
        // as the cloud names.
        for (String name : libraryService.nickSuggestions(prefix)) {
            if (normalized.isEmpty() || name.toLowerCase(java.util.Locale.ROOT).startsWith(normalized)) {
                merged.add(name);
            }
        }
        List<String> result = new java.util.ArrayList<>(merged);
        return result.size() > MAX_NICK_SUGGESTIONS ? result.subList(0, MAX_NICK_SUGGESTIONS) : result;
    }

    /**
     * Anchors the drop-down to the copy-nick field on that tab and to the left-column nickname
     * rectangle otherwise.
     */
    private Rect suggestionsFieldRect(Layout layout) {
        return this.activeTab == ActiveTab.FAVORITES ? copyNickFieldRect(layout) : nickFieldRect(layout);
    }

    /**
     * Rows start 78 below the field top, past the buttons under the field, on a 16-unit pitch with
     * 14-unit-tall rows.
     */
    private Rect suggestionRowRect(Layout layout, int index) {
        Rect field = suggestionsFieldRect(layout);
        int y = field.y() + 78 + index * SUGGESTION_ROW_HEIGHT;
        return new Rect(field.x(), y, field.width(), SUGGESTION_ROW_HEIGHT - 2);
    }

    /**
     * At most six rows, and only as many as fit above 12 units from the content bottom. With the
     * field at contentY + 74 and contentHeight 312, rows start at contentY + 152, leaving 148
     * units for 9 rows, so 6 are shown.
     */
    private int suggestionVisibleCount(Layout layout, int total) {
        Rect field = suggestionsFieldRect(layout);
        int y = field.y() + 78;
        int available = Math.max(0, (layout.contentY() + layout.contentHeight() - 12) - y);
        int maxRows = Math.max(0, available / SUGGESTION_ROW_HEIGHT);
        return Math.min(total, Math.min(6, maxRows));
    }

    /**
     * The drop-down is drawn and clickable only while the nickname widget has focus.
     */
    private boolean suggestionsVisible() {
        return this.playerNameField != null && this.playerNameField.method_25370();
    }

    /**
     * Draws an opaque box from 4 units above the first row to 4 below the last, then each name,
     * highlighting the one under the pointer.
     */
    private void drawNickSuggestions(class_332 graphics, Layout layout, int mouseX, int mouseY) {
        if (!suggestionsVisible()) {
            return;
        }
        List<String> suggestions = combinedNickSuggestions(currentNickFieldText());
        int limit = suggestionVisibleCount(layout, suggestions.size());
        if (limit == 0) {
            return;
        }
        Rect field = suggestionsFieldRect(layout);
        Rect firstRow = suggestionRowRect(layout, 0);
        Rect lastRow = suggestionRowRect(layout, limit - 1);
        int panelTop = firstRow.y() - 4;
        int panelBottom = lastRow.y() + lastRow.height() + 4;
        drawRoundedRect(graphics, field.x(), panelTop, field.width(), panelBottom - panelTop, 5, 0xFA0B1319);
        drawBorder(graphics, field.x(), panelTop, field.width(), panelBottom - panelTop, 0xAA25D8FF);
        for (int index = 0; index < limit; index++) {
            Rect row = suggestionRowRect(layout, index);
            boolean hover = row.contains(mouseX, mouseY);
            if (hover) {
                drawRoundedRect(graphics, row.x() + 2, row.y(), row.width() - 4, row.height(), 3, 0xAA122A36);
            }
            drawTextClamped(graphics, class_2561.method_43470(suggestions.get(index)), row.x() + 10, row.y() + 4, row.width() - 20, hover ? 0xFFE9F9FF : 0xFF86EEFF);
        }
    }

    /**
     * Preview box for the looked-up cape, skipped when less than 58 units of height remain.
     * Without a loaded preview it shows a placeholder; otherwise it draws the still image or
     * current frame scaled to fit and, when at least 120 units are free to its right, the
     * username, type and, for animated capes, frame count and FPS.
     */
    private void renderCopyPreview(class_332 graphics, Layout layout) {
        Rect field = copyNickFieldRect(layout);
        int top = field.y() + 96;
        int bottom = layout.contentY() + layout.contentHeight() - 18;
        if (bottom - top < 58) {
            return;
        }
        // Same width formula as favoritesAreaRect, which starts the favorites list just past this
        // box.
        int previewWidth = Math.min(260, Math.max(132, (layout.centerWidth() - 72) / 2));
        Rect preview = new Rect(layout.centerX() + 24, top, previewWidth, bottom - top);
        drawRoundedRect(graphics, preview.x(), preview.y(), preview.width(), preview.height(), 6, 0x77070C11);
        drawBorder(graphics, preview.x(), preview.y(), preview.width(), preview.height(), 0x445A6A76);
        drawTextClamped(graphics, class_2561.method_43471("label.adaptivecapes.copy_preview_title"), preview.x() + 12, preview.y() + 10, preview.width() - 24, CYAN);

        if (this.copyPreview == null || this.copyPreviewImage == null) {
            drawTextClamped(graphics, class_2561.method_43471("label.adaptivecapes.copy_preview_empty"), preview.x() + 12, preview.y() + 34, preview.width() - 24, 0xFFBFD8E8);
            return;
        }

        BufferedImage currentPreviewImage = this.copyPreviewImage;
        if (!this.copyPreviewFrames.isEmpty()) {
            long now = System.currentTimeMillis();
            // Advances at most one frame per render once the scheduled time has passed; each delay
            // is floored at 20 ms, so a frame with delay 0 still lasts 20 ms. setCopyPreview
            // schedules the first change for the moment of loading, so the first render advances
            // at once.
            if (now >= this.nextCopyPreviewFrameAtMillis) {
                this.copyPreviewFrameIndex = (this.copyPreviewFrameIndex + 1) % this.copyPreviewFrames.size();
                this.nextCopyPreviewFrameAtMillis = now + Math.max(20L, this.copyPreviewFrames.get(this.copyPreviewFrameIndex).delayMillis());
            }
            currentPreviewImage = this.copyPreviewFrames.get(this.copyPreviewFrameIndex).art();
        }

        // Image bounds start 32 below the box top, under the title, and are at least 28 tall.
        Rect imageRect = fitImageRect(currentPreviewImage, new Rect(preview.x() + 12, preview.y() + 32, preview.width() - 24, Math.max(28, preview.height() - 44)));
        drawSampledImage(graphics, currentPreviewImage, imageRect);
        drawBorder(graphics, imageRect.x(), imageRect.y(), imageRect.width(), imageRect.height(), 0xAA25D8FF);

        int infoX = preview.x() + preview.width() + 20;
        int infoWidth = (layout.centerX() + layout.centerWidth() - 24) - infoX;
        if (infoWidth < 120) {
            return;
        }
        int infoY = top + 4;
        drawTextClamped(graphics, class_2561.method_43471("label.adaptivecapes.copy_preview_ready"), infoX, infoY, infoWidth, 0xFFFFD166);
        drawTextClamped(graphics, class_2561.method_43470(this.copyPreview.username()), infoX, infoY + 18, infoWidth, 0xFFF4F8FB);
        drawTextClamped(graphics, class_2561.method_43471("label.adaptivecapes.copy_preview_type").method_10852(class_2561.method_43470(": " + this.copyPreview.typeLabel())), infoX, infoY + 38, infoWidth, 0xFFBFD8E8);
        if (this.copyPreview.animated()) {
            drawTextClamped(graphics, class_2561.method_43471("label.adaptivecapes.copy_preview_frames").method_10852(class_2561.method_43470(": " + this.copyPreview.frameCount())), infoX, infoY + 56, infoWidth, 0xFFBFD8E8);
            drawTextClamped(graphics, class_2561.method_43471("label.adaptivecapes.copy_preview_fps").method_10852(class_2561.method_43470(": " + this.copyPreview.fps())), infoX, infoY + 74, infoWidth, 0xFFBFD8E8);
        }
    }


    /**
     * Info column, skipped under 180 units wide; the two-column layout reports width 0. A line
     * that does not fit returns y unchanged, so once one is skipped every later line is skipped
     * too.
     */
    private void renderRightPanel(class_332 graphics, Layout layout) {
        if (layout.rightWidth() < 180) {
            return;
        }
        drawCard(graphics, layout.rightX(), layout.contentY(), layout.rightWidth(), layout.contentHeight(), "title.adaptivecapes.info", CYAN);
        CapeTextureManager.CapeInfo info = capeTextureManager.localCapeInfo();

        int x = layout.rightX() + 26;
        int y = layout.contentY() + 50;
        int width = layout.rightWidth() - 48;
        int bottom = layout.contentY() + layout.contentHeight() - 20;
        y = drawInfoLineIfFits(graphics, x, y, width, bottom, 0, "label.adaptivecapes.info.visibility", config.capeVisible() ? tr("value.adaptivecapes.visible") : tr("value.adaptivecapes.hidden"), config.capeVisible() ? GREEN : 0xFFFFD166);
        y = drawInfoLineIfFits(graphics, x, y, width, bottom, 1, "label.adaptivecapes.info.type", displayType(info), 0xFFF4F8FB);
        y = drawInfoLineIfFits(graphics, x, y, width, bottom, 2, "label.adaptivecapes.info.frames", info.animated() ? Integer.toString(info.frameCount()) : "-", 0xFFF4F8FB);
        y = drawInfoLineIfFits(graphics, x, y, width, bottom, 3, "label.adaptivecapes.info.animation_fps", info.animated() ? info.animationFps() + " FPS" : "-", 0xFFF4F8FB);
        y = drawInfoLineIfFits(graphics, x, y, width, bottom, 4, "label.adaptivecapes.info.quality", localizedQuality(info.quality()), 0xFFF4F8FB);
        y = drawInfoLineIfFits(graphics, x, y, width, bottom, 5, "label.adaptivecapes.info.last_sync", lastSyncText(), 0xFFF4F8FB);
        y = drawInfoLineIfFits(graphics, x, y, width, bottom, 6, "label.adaptivecapes.info.cloud", cloudStatus(), cloudStatusColor());
        y = drawInfoLineIfFits(graphics, x, y, width, bottom, 5, "label.adaptivecapes.info.backup", libraryService.backupStatus(), libraryService.backupPending() ? 0xFFFFD166 : GREEN);
        drawInfoLineIfFits(graphics, x, y, width, bottom, 7, "label.adaptivecapes.info.bulk", Integer.toString(cloudSyncService.detectedCapePlayers()), 0xFFF4F8FB);
    }

    /**
     * Footer: sponsor card, optional homepage card, Save and Done buttons with Done in the primary
     * style, and the status line along the footer top in its category color; a blank status draws
     * nothing.
     */
    private void renderFooter(class_332 graphics, Layout layout, int mouseX, int mouseY) {
        drawFooterCard(graphics, mouseX, mouseY, sponsorCard(layout), "text.adaptivecapes.sponsor_short", "text.adaptivecapes.sponsor_short_subtitle");
        if (footerHasHomepageCard(layout)) {
            drawFooterCard(graphics, mouseX, mouseY, homepageCard(layout), "text.adaptivecapes.homepage_title", "text.adaptivecapes.homepage_short_subtitle");
        }
        for (UiButton button : footerButtons(layout)) {
            drawButton(graphics, button, mouseX, mouseY, button.action() == ButtonAction.DONE);
        }
        if (!statusMessage.isBlank()) {
            drawTextClamped(graphics, class_2561.method_43470(statusMessage), layout.panelX() + 20, layout.footerY() + 4, layout.panelWidth() - 40, statusType.color);
        }
    }

    /**
     * Card with the cloud icon and two translated lines, hover-highlighted; cards under 120 units
     * wide are not drawn.
     */
    private void drawFooterCard(class_332 graphics, int mouseX, int mouseY, Rect card, String titleKey, String subtitleKey) {
        if (card.width() < 120) {
            return;
        }
        boolean hover = card.contains(mouseX, mouseY);
        drawRoundedRect(graphics, card.x(), card.y(), card.width(), card.height(), 6, hover ? 0xAA102433 : 0x88101820);
        drawBorder(graphics, card.x(), card.y(), card.width(), card.height(), hover ? 0xAA25D8FF : 0x445A6A76);
        graphics.method_70845(ICON_CLOUD, card.x() + 26 - 14, card.y() + 22 - 9, 28, 18, 0.0F, 0.0F, 1.0F, 1.0F);
        int textWidth = Math.max(30, card.width() - 66);
        drawTextClamped(graphics, class_2561.method_43471(titleKey), card.x() + 54, card.y() + 13, textWidth, 0xFFF4F8FB);
        drawTextClamped(graphics, class_2561.method_43471(subtitleKey), card.x() + 54, card.y() + 27, textWidth, 0xFFBFD8E8);
    }

    /**
     * One info entry: icon, label wrapped to at most three 11-unit lines, and the value below it,
     * '-' when null or blank. Returns the next y: 38 for a one-line label plus 11 per extra line,
     * so a two-line label advances 49.
     */
    private int drawInfoLine(class_332 graphics, int x, int y, int width, int icon, String labelKey, String value, int valueColor) {
        drawInfoIcon(graphics, x, y + 13, icon);
        int textX = x + 34;
        int textWidth = width - 34;
        int labelLines = drawWrappedText(graphics, class_2561.method_43471(labelKey), textX, y, textWidth, CYAN, 3);
        drawTextClamped(graphics, class_2561.method_43470(value == null || value.isBlank() ? "-" : value), textX, y + 11 * labelLines + 3, textWidth, valueColor);
        return y + 38 + 11 * Math.max(0, labelLines - 1);
    }

    /**
     * Needs 34 units above bottom; otherwise nothing is drawn and y comes back unchanged.
     */
    private int drawInfoLineIfFits(class_332 graphics, int x, int y, int width, int bottom, int icon, String labelKey, String value, int valueColor) {
        if (y + 34 > bottom) {
            return y;
        }
        return drawInfoLine(graphics, x, y, width, icon, labelKey, value, valueColor);
    }

    /**
     * Draws the player model in screen units. The box is 150×190 and the size 46 at scale 1, times
     * the given scale, and each coordinate is converted with the UI scale and offset. The scaled
     * matrix is popped so the model is not scaled twice, and the same translate and scale are
     * pushed again on each return after the pop, keeping the caller's finally pop paired. Three
     * paths are tried in order: a state-based call, a reflective quaternion call, then
     * class_490.method_2486 with a synthetic pointer.
     */
    private void renderPlayerPreview(class_332 graphics, int centerX, int baseY, float scale, UiScale uiScale) {
        class_310 client = class_310.method_1551();
        // This early return happens before the pop, so the matrix is still in place for the
        // caller.
        if (client.field_1724 == null) {
            return;
        }

        int width = Math.round(150.0F * scale);
        int height = Math.round(190.0F * scale);
        int left = centerX - width / 2;
        int top = baseY - height;
        int size = Math.round(46.0F * scale);

        // Virtual to screen, as in toScreenRect: left 300 at scale 1.5 and offset 0 becomes 450.
        int sLeft = Math.round(left * uiScale.scale() + uiScale.offsetX());
        int sTop = Math.round(top * uiScale.scale() + uiScale.offsetY());
        int sRight = Math.round((left + width) * uiScale.scale() + uiScale.offsetX());
        int sBottom = Math.round((top + height) * uiScale.scale() + uiScale.offsetY());
        int sCenterX = Math.round(centerX * uiScale.scale() + uiScale.offsetX());
        int sBaseY = Math.round(baseY * uiScale.scale() + uiScale.offsetY());
        int sSize = Math.max(1, Math.round(size * uiScale.scale()));

        graphics.method_51448().popMatrix();
        if (renderPlayerPreviewWithState(graphics, sLeft, sTop, sRight, sBottom, sSize)) {
            graphics.method_51448().pushMatrix();
            graphics.method_51448().translate(uiScale.offsetX(), uiScale.offsetY());
            graphics.method_51448().scale(uiScale.scale(), uiScale.scale());
            return;
        }
        if (renderPlayerPreviewWithQuaternion(graphics, sCenterX, sBaseY, sLeft, sTop, sRight, sBottom, sSize)) {
            graphics.method_51448().pushMatrix();
            graphics.method_51448().translate(uiScale.offsetX(), uiScale.offsetY());
            graphics.method_51448().scale(uiScale.scale(), uiScale.scale());
            return;
        }

        // The fallback takes no rotation, so yaw becomes a pointer offset of sin(rotation - 90°) ×
        // 260, scaled: at the default 180° that is 260 units right of center, at 90° it is 0.
        // Pitch is added to a point 42% down the box.
        float yawOffset = (float) Math.sin(Math.toRadians(previewRotation - 90.0F)) * 260.0F;
        float syntheticMouseX = sCenterX + yawOffset * uiScale.scale();
        float syntheticMouseY = sTop + (sBottom - sTop) * 0.42F + previewPitch;
        class_490.method_2486(graphics, sLeft, sTop, sRight, sBottom, sSize, 0.18F, syntheticMouseX, syntheticMouseY, client.field_1724);
        graphics.method_51448().pushMatrix();
        graphics.method_51448().translate(uiScale.offsetX(), uiScale.offsetY());
        graphics.method_51448().scale(uiScale.scale(), uiScale.scale());
    }

    /**
     * First path: finds once a static method on class_490 that turns the player into a
     * class_10017, adjusts a few of its fields, and passes it to graphics.method_70856 with the
     * body and pitch rotations. Any reflective or runtime failure returns false so the next path
     * is tried.
     */
    private boolean renderPlayerPreviewWithState(class_332 graphics, int left, int top, int right, int bottom, int size) {
        try {
            class_310 client = class_310.method_1551();
            if (client.field_1724 == null) {
                return false;
            }
            Optional<Method> method = CACHED_STATE_METHOD.get();
            // First search; compareAndSet lets the first stored result win if two threads race,
            // and the re-read makes both use that same Optional.
            if (method == null) {
                method = Optional.ofNullable(findStateMethod(client.field_1724.getClass()));
                CACHED_STATE_METHOD.compareAndSet(null, method);
                method = CACHED_STATE_METHOD.get();
            }
            if (method.isEmpty()) {
                return false;
            }
            class_10017 state = (class_10017) method.get().invoke(null, client.field_1724);
            // For a class_10042, three fields are zeroed and, when field_53453 is nonzero,
            // field_53329 and field_53330 are divided by it and it becomes 1; the check prevents a
            // division by zero. With field_53453 at 0.5, field_53330 of 1.8 becomes 3.6.
            if (state instanceof class_10042 livingState) {
                livingState.field_53446 = 0.0F;
                livingState.field_53447 = 0.0F;
                livingState.field_53448 = 0.0F;
                if (livingState.field_53453 != 0.0F) {
                    livingState.field_53329 /= livingState.field_53453;
                    livingState.field_53330 /= livingState.field_53453;
                    livingState.field_53453 = 1.0F;
                }
            }
            // Lifts the model by half of field_53330, taken after any division above.
            Vector3f translation = new Vector3f(0.0F, state.field_53330 / 2.0F, 0.0F);
            Quaternionf bodyRotation = bodyRotation();
            Quaternionf pitchRotation = new Quaternionf().rotateX((float) Math.toRadians(previewPitch));
            graphics.method_70856(state, size, translation, bodyRotation, pitchRotation, left, top, right, bottom);
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Second path: a reflectively found static method on class_490 taking class_332 first and
     * ending with a Vector3f, two Quaternionf values and the player. An 8-parameter match gets
     * center, base and size; any other count gets the 10-argument rectangle form, and a mismatch
     * throws, is caught, and returns false so the fallback runs.
     */
    private boolean renderPlayerPreviewWithQuaternion(class_332 graphics, int centerX, int baseY, int left, int top, int right, int bottom, int size) {
        try {
            Optional<Method> method = CACHED_QUATERNION_METHOD.get();
            if (method == null) {
                method = Optional.ofNullable(findQuaternionMethod(class_310.method_1551().field_1724));
                CACHED_QUATERNION_METHOD.compareAndSet(null, method);
                method = CACHED_QUATERNION_METHOD.get();
            }
            if (method.isEmpty()) {
                return false;
            }
            Method explicit = method.get();
            Quaternionf bodyRotation = bodyRotation();
            Quaternionf pitchRotation = new Quaternionf().rotateX((float) Math.toRadians(previewPitch));
            Vector3f translation = new Vector3f(0.0F, 0.0F, 0.0F);
            if (explicit.getParameterCount() == 8) {
                explicit.invoke(null, graphics, (float) centerX, (float) baseY, (float) size, translation, bodyRotation, pitchRotation, class_310.method_1551().field_1724);
            } else {
                explicit.invoke(null, graphics, left, top, right, bottom, (float) size, translation, bodyRotation, pitchRotation, class_310.method_1551().field_1724);
            }
            return true;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Scans class_490's declared methods for a static one with a single parameter that accepts the
     * player's runtime class and a return type assignable to class_10017; the first match in
     * reflection order is made accessible and returned, or null when there is none.
     */
    private static Method findStateMethod(Class<?> playerClass) {
        for (Method method : class_490.class.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers())
                    && class_10017.class.isAssignableFrom(method.getReturnType())
                    && params.length == 1
                    && params[0].isAssignableFrom(playerClass)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Matches by shape only: static, void, at least 8 parameters, class_332 first, and the last
     * four being Vector3f, Quaternionf, Quaternionf and a type the player is an instance of.
     * Returns null for a null player or no match, which the caller stores as a permanent miss.
     */
    private static Method findQuaternionMethod(Object player) {
        if (player == null) {
            return null;
        }
        for (Method method : class_490.class.getDeclaredMethods()) {
            Class<?>[] params = method.getParameterTypes();
            if (Modifier.isStatic(method.getModifiers())
                    && method.getReturnType() == void.class
                    && params.length >= 8
                    && params[0] == class_332.class
                    && params[params.length - 1].isInstance(player)
                    && params[params.length - 2] == Quaternionf.class
                    && params[params.length - 3] == Quaternionf.class
                    && params[params.length - 4] == Vector3f.class) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * JOML's rotate calls post-multiply, so applied to the model these act in reverse order: pitch
     * about X first, then yaw about Y from previewRotation, then a half turn about Z.
     */
    private Quaternionf bodyRotation() {
        return new Quaternionf()
                .rotateZ((float) Math.PI)
                .rotateY((float) Math.toRadians(previewRotation))
                .rotateX((float) Math.toRadians(previewPitch));
    }

    /**
     * Builds the clickable buttons for the current state from the same geometry helpers the
     * renderers use: tabs, left actions, the tab's own buttons, then the footer. Order matters
     * because clicks and tooltips take the first rectangle containing the point, and inactive
     * buttons are included so they still block clicks and show tooltips.
     */
    private List<UiButton> buttons(Layout layout) {
        List<UiButton> buttons = new ArrayList<>();
        buttons.addAll(tabButtons(layout));
        buttons.addAll(leftButtons(layout));
        if (activeTab == ActiveTab.CAPE) {
            buttons.addAll(previewButtons(layout));
        } else if (activeTab == ActiveTab.AI) {
            buttons.addAll(aiOptionButtons(layout));
            buttons.add(aiGenerateButton(layout));
            buttons.add(aiRegenerateButton(layout));
            buttons.add(aiEditButton(layout));
            buttons.add(aiFavoriteButton(layout));
            buttons.addAll(libraryApplyButtons(layout, ActiveTab.AI));
        } else if (activeTab == ActiveTab.FAVORITES) {
            buttons.add(searchButton(layout));
            buttons.add(applyCopyPreviewButton(layout));
            buttons.add(clearCopyPreviewButton(layout));
            buttons.add(favoriteCurrentButton(layout));
            buttons.addAll(favoriteRowButtons(layout));
        } else if (activeTab == ActiveTab.SLOTS) {
            // Repeats renderSlotsPanel's row window and clamp exactly, so each button carries the
            // slot number drawn in its row.
            int startY = layout.contentY() + 82;
            List<CapeLibraryService.QuickSlot> slots = libraryService.quickSlots();
            int limit = Math.min(slots.size(), visibleRowCount(layout, startY));
            int maxOffset = Math.max(0, slots.size() - limit);
            slotScrollOffset = clampInt(slotScrollOffset, 0, maxOffset);
            for (int index = 0; index < limit; index++) {
                int slot = slots.get(index + slotScrollOffset).slot;
                buttons.add(slotApplyButton(layout, slot, startY + index * LIBRARY_ROW_HEIGHT));
                buttons.add(slotSaveButton(layout, slot, startY + index * LIBRARY_ROW_HEIGHT));
            }
        }
        buttons.addAll(footerButtons(layout));
        return buttons;
    }

    /**
     * Four tabs centered on the panel, 8 units apart, each 104 to 160 wide. With panelWidth 944 at
     * panelX 8: (944 - 52) / 4 = 223, capped to 160, and x = 8 + 472 - 332 = 148, giving tabs at
     * 148, 316, 484 and 652.
     */
    private List<UiButton> tabButtons(Layout layout) {
        int width = Math.min(160, Math.max(104, (layout.panelWidth() - 28 - 24) / 4));
        int x = layout.panelX() + layout.panelWidth() / 2 - (width * 4 + 24) / 2;
        int y = layout.panelY() + 62;
        List<UiButton> buttons = new ArrayList<>();
        buttons.add(new UiButton(new Rect(x, y, width, 24), "tab.adaptivecapes.cape", "tooltip.adaptivecapes.tab_cape", ButtonAction.TAB_CAPE, 1, true));
        buttons.add(new UiButton(new Rect(x + width + 8, y, width, 24), "tab.adaptivecapes.ai", "tooltip.adaptivecapes.tab_ai", ButtonAction.TAB_AI, 5, true));
        buttons.add(new UiButton(new Rect(x + (width + 8) * 2, y, width, 24), "tab.adaptivecapes.copy_nick", "tooltip.adaptivecapes.tab_copy_nick", ButtonAction.TAB_FAVORITES, 4, true));
        buttons.add(new UiButton(new Rect(x + (width + 8) * 3, y, width, 24), "tab.adaptivecapes.slots", "tooltip.adaptivecapes.tab_slots", ButtonAction.TAB_SLOTS, 9, true));
        return buttons;
    }

    /**
     * A 46-tall import button, then four ACTION_HEIGHT buttons spaced by leftButtonStep, inset 28
     * from the column edges. With step 40 the tops sit at contentY + 38, 92, 132, 172 and 212.
     */
    private List<UiButton> leftButtons(Layout layout) {
        int x = layout.leftX() + 28;
        int y = layout.contentY() + 38;
        int width = layout.leftWidth() - 56;
        int importHeight = 46;
        int step = leftButtonStep(layout);
        List<UiButton> buttons = new ArrayList<>();
        buttons.add(new UiButton(new Rect(x, y, width, importHeight), "button.adaptivecapes.import", "tooltip.adaptivecapes.import", ButtonAction.IMPORT, 0, true));
        buttons.add(new UiButton(new Rect(x, y + importHeight + 8, width, ACTION_HEIGHT), "button.adaptivecapes.hide_show_cape", "tooltip.adaptivecapes.toggle_cape", ButtonAction.TOGGLE_VISIBILITY, 1, true));
        buttons.add(new UiButton(new Rect(x, y + importHeight + 8 + step, width, ACTION_HEIGHT), "button.adaptivecapes.edit_cape", "tooltip.adaptivecapes.edit", ButtonAction.EDIT, 2, true));
        buttons.add(new UiButton(new Rect(x, y + importHeight + 8 + step * 2, width, ACTION_HEIGHT), "button.adaptivecapes.reload", "tooltip.adaptivecapes.reload", ButtonAction.RELOAD, 3, true));
        buttons.add(new UiButton(new Rect(x, y + importHeight + 8 + step * 3, width, ACTION_HEIGHT), "button.adaptivecapes.hide_others", "tooltip.adaptivecapes.toggle_others", ButtonAction.TOGGLE_OTHERS_VISIBILITY, 7, true));
        return buttons;
    }

    /**
     * On the copy-nick tab the button sits right of the field and stretches to the column's inner
     * right edge, at least 118 wide. It is active only when the cloud is configured and downloads
     * are enabled.
     */
    private UiButton searchButton(Layout layout) {
        Rect field = this.activeTab == ActiveTab.FAVORITES ? copyNickFieldRect(layout) : nickFieldRect(layout);
        if (this.activeTab == ActiveTab.FAVORITES) {
            int right = layout.centerX() + layout.centerWidth() - 24;
            int buttonX = field.x() + field.width() + 10;
            return new UiButton(new Rect(buttonX, field.y() - 1, Math.max(118, right - buttonX), 38), "button.adaptivecapes.preview_copy_nick", "tooltip.adaptivecapes.preview_copy_nick", ButtonAction.SEARCH, 4, config.hasCloudConfigured() && config.cloudDownloadEnabled());
        }
        return new UiButton(new Rect(field.x(), field.y() + 32, field.width(), 38), "button.adaptivecapes.search_use_cape", "tooltip.adaptivecapes.search_use_cape", ButtonAction.SEARCH, 4, config.hasCloudConfigured() && config.cloudDownloadEnabled());
    }


    /**
     * Apply and clear split the row below the field: each is (centerWidth - 58) / 2 wide with a
     * 10-unit gap, 200 each for centerWidth 458, ending at the column's inner right edge. Both are
     * active only while a preview is loaded.
     */
    private UiButton applyCopyPreviewButton(Layout layout) {
        Rect field = copyNickFieldRect(layout);
        int width = (layout.centerWidth() - 58) / 2;
        return new UiButton(new Rect(layout.centerX() + 24, field.y() + 46, width, 38), "button.adaptivecapes.apply_copy_preview", "tooltip.adaptivecapes.apply_copy_preview", ButtonAction.APPLY_COPY_PREVIEW, 9, this.copyPreview != null);
    }

    private UiButton clearCopyPreviewButton(Layout layout) {
        Rect field = copyNickFieldRect(layout);
        int width = (layout.centerWidth() - 58) / 2;
        return new UiButton(new Rect(layout.centerX() + 34 + width, field.y() + 46, width, 38), "button.adaptivecapes.clear_preview", "tooltip.adaptivecapes.clear_preview", ButtonAction.CLEAR_COPY_PREVIEW, 12, this.copyPreview != null);
    }

    /**
     * Generate and regenerate share the first action row, edit and favorite the second; each is
     * half the prompt width after an 8-unit gap, and the row offsets depend on compactContent.
     */
    private UiButton aiGenerateButton(Layout layout) {
        Rect field = aiPromptRect(layout);
        int width = (field.width() - 8) / 2;
        return new UiButton(new Rect(field.x(), field.y() + aiPrimaryActionOffset(layout), width, 38), "button.adaptivecapes.ai_generate", "tooltip.adaptivecapes.ai_generate", ButtonAction.AI_GENERATE, 5, true);
    }

    private UiButton aiRegenerateButton(Layout layout) {
        Rect field = aiPromptRect(layout);
        int width = (field.width() - 8) / 2;
        return new UiButton(new Rect(field.x() + width + 8, field.y() + aiPrimaryActionOffset(layout), width, 38), "button.adaptivecapes.ai_regenerate", "tooltip.adaptivecapes.ai_regenerate", ButtonAction.AI_REGENERATE, 3, true);
    }

    private UiButton aiEditButton(Layout layout) {
        Rect field = aiPromptRect(layout);
        int width = (field.width() - 8) / 2;
        return new UiButton(new Rect(field.x(), field.y() + aiSecondaryActionOffset(layout), width, 38), "button.adaptivecapes.edit", "tooltip.adaptivecapes.edit", ButtonAction.AI_EDIT, 2, true);
    }

    private UiButton aiFavoriteButton(Layout layout) {
        Rect field = aiPromptRect(layout);
        int width = (field.width() - 8) / 2;
        return new UiButton(new Rect(field.x() + width + 8, field.y() + aiSecondaryActionOffset(layout), width, 38), "button.adaptivecapes.favorite_current", "tooltip.adaptivecapes.favorite_current", ButtonAction.FAVORITE_CURRENT, 11, true);
    }

    /**
     * Three option buttons under the prompt; the third takes the remaining width so the row ends
     * at the field edge. For a 410-wide field: 131, 131 and 132.
     */
    private List<UiButton> aiOptionButtons(Layout layout) {
        Rect field = aiPromptRect(layout);
        int width = Math.max(96, (field.width() - 16) / 3);
        int y = field.y() + aiOptionOffset(layout);
        List<UiButton> buttons = new ArrayList<>();
        buttons.add(new UiButton(new Rect(field.x(), y, width, 38), "button.adaptivecapes.ai_style", "tooltip.adaptivecapes.ai_style", ButtonAction.AI_STYLE, 5, true));
        buttons.add(new UiButton(new Rect(field.x() + width + 8, y, width, 38), "button.adaptivecapes.ai_color", "tooltip.adaptivecapes.ai_color", ButtonAction.AI_COLOR, 6, true));
        buttons.add(new UiButton(new Rect(field.x() + (width + 8) * 2, y, Math.max(96, field.width() - (width + 8) * 2), 38), "button.adaptivecapes.ai_quality", "tooltip.adaptivecapes.ai_quality", ButtonAction.AI_QUALITY, 9, true));
        return buttons;
    }

    /**
     * Writes each option's current translated value under its label, at the label's x.
     */
    private void drawAiOptionValues(class_332 graphics, Layout layout) {
        for (UiButton button : aiOptionButtons(layout)) {
            String value = switch (button.action()) {
                case AI_STYLE -> aiStyleDisplay();
                case AI_COLOR -> aiColorDisplay();
                case AI_QUALITY -> aiQualityDisplay();
                default -> "";
            };
            if (value.isBlank()) {
                continue;
            }
            drawTextClamped(graphics, class_2561.method_43470(value), button.rect().x() + 54, button.rect().y() + 23, button.rect().width() - 64, 0xFF86EEFF);
        }
    }

    /**
     * Apply hit boxes for up to three rows with the same limit as drawLibraryRows; on the AI tab
     * the rows start at aiHistoryRowsY.
     */
    private List<UiButton> libraryApplyButtons(Layout layout, ActiveTab tab) {
        List<UiButton> buttons = new ArrayList<>();
        List<CapeLibraryService.LibraryEntry> entries = tab == ActiveTab.AI ? libraryService.aiHistory() : libraryService.favorites();
        int startY = tab == ActiveTab.AI ? aiHistoryRowsY(layout) : layout.contentY() + 116;
        int limit = Math.min(Math.min(3, entries.size()), visibleRowCount(layout, startY));
        for (int index = 0; index < limit; index++) {
            buttons.add(libraryApplyButton(layout, tab, index, startY + index * LIBRARY_ROW_HEIGHT));
        }
        return buttons;
    }

    private List<UiButton> libraryDeleteButtons(Layout layout) {
        List<UiButton> buttons = new ArrayList<>();
        List<CapeLibraryService.LibraryEntry> entries = libraryService.favorites();
        int startY = layout.contentY() + 116;
        int limit = Math.min(Math.min(3, entries.size()), visibleRowCount(layout, startY));
        for (int index = 0; index < limit; index++) {
            buttons.add(libraryDeleteButton(layout, index, startY + index * LIBRARY_ROW_HEIGHT));
        }
        return buttons;
    }

    /**
     * Index 0 and 1 map to the first two actions and any other index to the third. The x position
     * leaves room for a delete button on the favorites tab and none on the AI tab.
     */
    private UiButton libraryApplyButton(Layout layout, ActiveTab tab, int index, int rowY) {
        ButtonAction action = tab == ActiveTab.AI
                ? (index == 0 ? ButtonAction.APPLY_AI_1 : index == 1 ? ButtonAction.APPLY_AI_2 : ButtonAction.APPLY_AI_3)
                : (index == 0 ? ButtonAction.APPLY_FAVORITE_1 : index == 1 ? ButtonAction.APPLY_FAVORITE_2 : ButtonAction.APPLY_FAVORITE_3);
        int x = tab == ActiveTab.FAVORITES ? layout.centerX() + layout.centerWidth() - 220 : layout.centerX() + layout.centerWidth() - 134;
        return new UiButton(new Rect(x, rowY + 7, 86, 28), "button.adaptivecapes.apply", "tooltip.adaptivecapes.apply_library", action, 9, true);
    }

    private UiButton libraryDeleteButton(Layout layout, int index, int rowY) {
        ButtonAction action = index == 0 ? ButtonAction.DELETE_FAVORITE_1 : index == 1 ? ButtonAction.DELETE_FAVORITE_2 : ButtonAction.DELETE_FAVORITE_3;
        return new UiButton(new Rect(layout.centerX() + layout.centerWidth() - 126, rowY + 7, 88, 28), "button.adaptivecapes.delete", "tooltip.adaptivecapes.delete_favorite", action, 12, true);
    }

    /**
     * Positioned from the row passed in, so it matches the rows of renderFavoritesSection; indices
     * past 1 map to the third favorite action.
     */
    private UiButton favoriteApplyButton(int index, Rect row) {
        ButtonAction action = index == 0 ? ButtonAction.APPLY_FAVORITE_1 : index == 1 ? ButtonAction.APPLY_FAVORITE_2 : ButtonAction.APPLY_FAVORITE_3;
        return new UiButton(new Rect(row.x() + row.width() - 182, row.y() + 7, 86, 28), "button.adaptivecapes.apply", "tooltip.adaptivecapes.apply_library", action, 9, true);
    }

    private UiButton favoriteDeleteButton(int index, Rect row) {
        ButtonAction action = index == 0 ? ButtonAction.DELETE_FAVORITE_1 : index == 1 ? ButtonAction.DELETE_FAVORITE_2 : ButtonAction.DELETE_FAVORITE_3;
        return new UiButton(new Rect(row.x() + row.width() - 90, row.y() + 7, 88, 28), "button.adaptivecapes.delete", "tooltip.adaptivecapes.delete_favorite", action, 12, true);
    }

    /**
     * Hit boxes for the favorites list, built with the same area, header offset, row pitch and
     * visible count as renderFavoritesSection.
     */
    private List<UiButton> favoriteRowButtons(Layout layout) {
        List<UiButton> buttons = new ArrayList<>();
        Rect area = favoritesAreaRect(layout);
        int limit = Math.min(favoriteVisibleRows(layout), libraryService.favorites().size());
        int rowsY = area.y() + FAVORITES_HEADER_HEIGHT;
        for (int index = 0; index < limit; index++) {
            Rect row = new Rect(area.x(), rowsY + index * LIBRARY_ROW_HEIGHT, area.width(), 42);
            buttons.add(favoriteApplyButton(index, row));
            buttons.add(favoriteDeleteButton(index, row));
        }
        return buttons;
    }

    /**
     * Slot numbers 1 to 4 map to their own actions and every other number to the fifth.
     */
    private UiButton slotApplyButton(Layout layout, int slot, int rowY) {
        ButtonAction action = switch (slot) {
            case 1 -> ButtonAction.SLOT_APPLY_1;
            case 2 -> ButtonAction.SLOT_APPLY_2;
            case 3 -> ButtonAction.SLOT_APPLY_3;
            case 4 -> ButtonAction.SLOT_APPLY_4;
            default -> ButtonAction.SLOT_APPLY_5;
        };
        return new UiButton(new Rect(layout.centerX() + layout.centerWidth() - 224, rowY + 7, 88, 28), "button.adaptivecapes.apply", "tooltip.adaptivecapes.apply_slot", action, 9, true);
    }

    private UiButton slotSaveButton(Layout layout, int slot, int rowY) {
        ButtonAction action = switch (slot) {
            case 1 -> ButtonAction.SLOT_SAVE_1;
            case 2 -> ButtonAction.SLOT_SAVE_2;
            case 3 -> ButtonAction.SLOT_SAVE_3;
            case 4 -> ButtonAction.SLOT_SAVE_4;
            default -> ButtonAction.SLOT_SAVE_5;
        };
        return new UiButton(new Rect(layout.centerX() + layout.centerWidth() - 128, rowY + 7, 90, 28), "button.adaptivecapes.replace", "tooltip.adaptivecapes.save_slot", action, 3, true);
    }

    /**
     * Two icon-only view buttons stacked in the preview's top-left corner, 46 units apart.
     */
    private List<UiButton> previewButtons(Layout layout) {
        Rect area = previewArea(layout);
        int x = area.x() + 14;
        int y = area.y() + 18;
        List<UiButton> buttons = new ArrayList<>();
        buttons.add(new UiButton(new Rect(x, y, 38, 34), "button.adaptivecapes.center_view", "tooltip.adaptivecapes.center_view", ButtonAction.CENTER_VIEW, 5, true));
        buttons.add(new UiButton(new Rect(x, y + 46, 38, 34), "button.adaptivecapes.reset_view", "tooltip.adaptivecapes.reset_view", ButtonAction.RESET_VIEW, 6, true));
        return buttons;
    }

    /**
     * Done is right-aligned inside the padding and Save sits 16 units to its left, both panelWidth
     * / 7 wide within 118..180. footerCardsTotalWidth repeats this math to know where the cards
     * must stop.
     */
    private List<UiButton> footerButtons(Layout layout) {
        int y = layout.footerY() + 26;
        int buttonHeight = ACTION_HEIGHT;
        int doneWidth = Math.min(180, Math.max(118, layout.panelWidth() / 7));
        int saveWidth = doneWidth;
        int doneX = layout.panelX() + layout.panelWidth() - PANEL_PAD - doneWidth;
        int saveX = doneX - 16 - saveWidth;
        List<UiButton> buttons = new ArrayList<>();
        buttons.add(new UiButton(new Rect(saveX, y, saveWidth, buttonHeight), "button.adaptivecapes.save", "tooltip.adaptivecapes.save", ButtonAction.SAVE, 9, true));
        buttons.add(new UiButton(new Rect(doneX, y, doneWidth, buttonHeight), "button.adaptivecapes.done", "tooltip.adaptivecapes.done", ButtonAction.DONE, 10, true));
        return buttons;
    }

    /**
     * Nickname rectangle in the left column's lower section, inset 14 on each side and 32 below
     * its top.
     */
    private Rect nickFieldRect(Layout layout) {
        Rect copy = copySectionRect(layout);
        return new Rect(copy.x() + 14, copy.y() + 32, copy.width() - 28, 24);
    }

    /**
     * Prompt geometry; every AI button and the history position are offsets from this rectangle.
     */
    private Rect aiPromptRect(Layout layout) {
        return new Rect(layout.centerX() + 24, layout.contentY() + (compactContent(layout) ? 78 : 90), layout.centerWidth() - 48, 24);
    }

    /**
     * The field takes what the search button leaves: for centerWidth 458, content 410, button
     * max(118, 102) = 118, field 410 - 118 - 10 = 282. It sits 74 or 86 below the content top
     * depending on compactContent.
     */
    private Rect copyNickFieldRect(Layout layout) {
        int contentWidth = layout.centerWidth() - 48;
        int buttonWidth = Math.min(166, Math.max(118, contentWidth / 4));
        int fieldWidth = Math.max(140, contentWidth - buttonWidth - 10);
        return new Rect(layout.centerX() + 24, layout.contentY() + (compactContent(layout) ? 74 : 86), fieldWidth, 24);
    }

    /**
     * Lower section of the left column: it prefers 132 units ending 16 above the content bottom
     * but never starts higher than 16 below the last left button; when no room remains its height
     * is 0.
     */
    private Rect copySectionRect(Layout layout) {
        int x = layout.leftX() + 24;
        int maxBottom = layout.contentY() + layout.contentHeight() - 16;
        int minY = leftButtons(layout).stream()
                .mapToInt(button -> button.rect().y() + button.rect().height())
                .max()
                .orElse(layout.contentY() + 38) + 16;
        int preferredHeight = 132;
        int y = Math.max(minY, maxBottom - preferredHeight);
        int height = maxBottom <= y ? 0 : Math.min(preferredHeight, maxBottom - y);
        return new Rect(x, y, layout.leftWidth() - 48, height);
    }

    private Rect copyHintRect(Layout layout) {
        Rect field = nickFieldRect(layout);
        return new Rect(field.x(), field.y() + 86, field.width(), Math.max(42, layout.contentY() + layout.contentHeight() - field.y() - 104));
    }

    private boolean copySectionReady(Layout layout) {
        return copySectionRect(layout).height() >= 96;
    }

    /**
     * Preview box, at least 88 tall, leaving 58 on top for the title and instruction and space
     * below for the zoom bar.
     */
    private Rect previewArea(Layout layout) {
        return new Rect(layout.centerX() + 18, layout.contentY() + 58, layout.centerWidth() - 36, Math.max(88, layout.contentHeight() - 116));
    }

    /**
     * Zoom bar, 38 tall, ending 16 units above the content bottom.
     */
    private Rect zoomBarRect(Layout layout) {
        return new Rect(layout.centerX() + 18, layout.contentY() + layout.contentHeight() - 54, layout.centerWidth() - 36, 38);
    }

    private Rect centerContentRect(Layout layout) {
        return new Rect(layout.centerX(), layout.contentY(), layout.centerWidth(), layout.contentHeight());
    }

    /**
     * Width the cards may use between the left padding and 24 units before Save, capped at 560.
     * With panelX 8 and width 944: Done is 134 wide at 804, Save at 654, available 654 - 22 - 24 =
     * 608, so 560.
     */
    private int footerCardsTotalWidth(Layout layout) {
        int doneWidth = Math.min(180, Math.max(118, layout.panelWidth() / 7));
        int doneX = layout.panelX() + layout.panelWidth() - PANEL_PAD - doneWidth;
        int saveX = doneX - 16 - doneWidth;
        int available = Math.max(0, (saveX - (layout.panelX() + PANEL_PAD)) - 24);
        return Math.min(FOOTER_CARD_MAX_TOTAL_WIDTH, available);
    }

    /**
     * The second card appears only when 420 or more units are available; with 560 each card is
     * (560 - 12) / 2 = 274 wide.
     */
    private boolean footerHasHomepageCard(Layout layout) {
        return footerCardsTotalWidth(layout) >= FOOTER_CARD_MIN_SPLIT_WIDTH;
    }

    private Rect sponsorCard(Layout layout) {
        int total = footerCardsTotalWidth(layout);
        int width = footerHasHomepageCard(layout) ? (total - FOOTER_CARD_GAP) / 2 : total;
        return new Rect(layout.panelX() + PANEL_PAD, layout.footerY() + 18, Math.max(0, width), 58);
    }

    /**
     * Without room for a split this is an empty rectangle at the sponsor card's right edge;
     * callers also check footerHasHomepageCard first.
     */
    private Rect homepageCard(Layout layout) {
        Rect sponsor = sponsorCard(layout);
        if (!footerHasHomepageCard(layout)) {
            return new Rect(sponsor.x() + sponsor.width(), sponsor.y(), 0, 0);
        }
        return new Rect(sponsor.x() + sponsor.width() + FOOTER_CARD_GAP, sponsor.y(), sponsor.width(), sponsor.height());
    }

    /**
     * Below 340 units of content height, many vertical offsets switch to their tighter values.
     */
    private boolean compactContent(Layout layout) {
        return layout.contentHeight() < 340;
    }

    /**
     * Number of 50-unit library rows fitting between startY and 18 above the content bottom; the
     * +8 lets the last row's gap overhang. With contentHeight 312 and startY = contentY + 82: (294
     * - 82 + 8) / 50 = 4.
     */
    private int visibleRowCount(Layout layout, int startY) {
        int bottom = layout.contentY() + layout.contentHeight() - 18;
        return Math.max(0, (bottom - startY + 8) / LIBRARY_ROW_HEIGHT);
    }

    /**
     * With ACTION_HEIGHT 38 this leaves 2 units between left buttons below 360 content height and
     * 6 above.
     */
    private int leftButtonStep(Layout layout) {
        return layout.contentHeight() < 360 ? 40 : 44;
    }

    private int aiOptionOffset(Layout layout) {
        return compactContent(layout) ? 30 : 34;
    }

    private int aiPrimaryActionOffset(Layout layout) {
        return compactContent(layout) ? 76 : 98;
    }

    private int aiSecondaryActionOffset(Layout layout) {
        return compactContent(layout) ? 116 : 142;
    }

    /**
     * The label goes 16 units below the second action row but never lower than 84 above the
     * content bottom. At that cap the rows start 60 above the bottom and visibleRowCount gives (42
     * + 8) / 50 = 1 row.
     */
    private int aiHistoryLabelY(Layout layout) {
        Rect field = aiPromptRect(layout);
        int desired = field.y() + aiSecondaryActionOffset(layout) + ACTION_HEIGHT + 16;
        int max = layout.contentY() + layout.contentHeight() - 84;
        return Math.min(desired, max);
    }

    private int aiHistoryRowsY(Layout layout) {
        return aiHistoryLabelY(layout) + 24;
    }

    /**
     * Standard button: fill and border are picked by priority inactive, primary, hovered, default,
     * and hover is ignored on inactive buttons. A 1-unit divider at x + 40 separates the icon
     * slot, a texture for the five left-column actions or a drawn glyph otherwise, from the label
     * at x + 54.
     */
    private void drawButton(class_332 graphics, UiButton button, int mouseX, int mouseY, boolean primary) {
        Rect rect = button.rect();
        boolean hover = button.active() && rect.contains(mouseX, mouseY);
        int fill = !button.active() ? 0x66101820 : primary ? 0xCC027F9B : hover ? 0xBB1B3644 : 0x99152029;
        int border = !button.active() ? 0x445A6A76 : primary ? CYAN : hover ? 0xDD25D8FF : 0x775A6A76;

        drawRoundedRect(graphics, rect.x(), rect.y(), rect.width(), rect.height(), 5, fill);
        drawBorder(graphics, rect.x(), rect.y(), rect.width(), rect.height(), border);

        graphics.method_25294(rect.x() + 40, rect.y() + 1, rect.x() + 41, rect.y() + rect.height() - 1, 0x224A6676);
        class_2960 texture = iconTextureFor(button.action());
        if (texture != null) {
            int size = 20;
            int cx = rect.x() + 20;
            int cy = rect.y() + rect.height() / 2;
            // The set's add returns true only the first time an action is seen, so each action's
            // icon placement is logged once for the life of the class.
            if (ICON_DEBUG_LOGGED.add(button.action())) {
                AdaptiveCapes.LOGGER.info("[AdaptiveCapes][ICON DEBUG] action={}, icon={}, rect=({},{},{},{}), blitXY=({},{}), size={}",
                        button.action(), texture, rect.x(), rect.y(), rect.width(), rect.height(), cx - size / 2, cy - size / 2, size);
            }
            graphics.method_70845(texture, cx - size / 2, cy - size / 2, size, size, 0.0F, 0.0F, 1.0F, 1.0F);
        } else {
            drawActionIcon(graphics, rect.x() + 20, rect.y() + rect.height() / 2, button.icon(), button.active() ? 0xFFE9F9FF : 0xFF7A858C);
        }

        int color = button.active() ? 0xFFF4F8FB : 0xFF8A949C;
        drawTextClamped(graphics, class_2561.method_43471(button.labelKey()), rect.x() + 54, rect.y() + rect.height() / 2 - 4, rect.width() - 64, color);
    }

    /**
     * Actions whose icon placement has been logged; static and concurrent, so shared by every
     * instance of this screen.
     */
    private static final Set<ButtonAction> ICON_DEBUG_LOGGED = ConcurrentHashMap.newKeySet();

    private static final class_2960 ICON_IMPORT =
            class_2960.method_60655("adaptivecapes", "textures/gui/icons/import.png");
    private static final class_2960 ICON_HIDE_SHOW =
            class_2960.method_60655("adaptivecapes", "textures/gui/icons/hide_show.png");
    private static final class_2960 ICON_HIDE_SHOW_OFF =
            class_2960.method_60655("adaptivecapes", "textures/gui/icons/hide_show_off.png");
    private static final class_2960 ICON_EDIT =
            class_2960.method_60655("adaptivecapes", "textures/gui/icons/edit.png");
    private static final class_2960 ICON_RELOAD =
            class_2960.method_60655("adaptivecapes", "textures/gui/icons/reload.png");
    private static final class_2960 ICON_HIDE_OTHERS =
            class_2960.method_60655("adaptivecapes", "textures/gui/icons/hide_others.png");
    /**
     * Also drawn by drawFooterCard on both footer cards.
     */
    private static final class_2960 ICON_CLOUD =
            class_2960.method_60655("adaptivecapes", "textures/gui/icons/cloud.png");

    /**
     * Only the left-column actions have textures, and the visibility toggle picks its texture from
     * the current config; any other action returns null and drawButton draws a glyph instead.
     */
    private class_2960 iconTextureFor(ButtonAction action) {
        return switch (action) {
            case IMPORT -> ICON_IMPORT;
            case TOGGLE_VISIBILITY -> config.capeVisible() ? ICON_HIDE_SHOW : ICON_HIDE_SHOW_OFF;
            case TOGGLE_OTHERS_VISIBILITY -> ICON_HIDE_OTHERS;
            case EDIT -> ICON_EDIT;
            case RELOAD -> ICON_RELOAD;
            default -> null;
        };
    }

    /**
     * Highlights the tab matching activeTab; a non-tab action is drawn unselected.
     */
    private void drawTabButton(class_332 graphics, UiButton button) {
        Rect rect = button.rect();
        boolean tabActive;
        switch (button.action()) {
            case TAB_CAPE -> tabActive = activeTab == ActiveTab.CAPE;
            case TAB_AI -> tabActive = activeTab == ActiveTab.AI;
            case TAB_FAVORITES -> tabActive = activeTab == ActiveTab.FAVORITES;
            case TAB_SLOTS -> tabActive = activeTab == ActiveTab.SLOTS;
            default -> tabActive = false;
        }
        drawRoundedRect(graphics, rect.x(), rect.y(), rect.width(), rect.height(), 4, tabActive ? 0xCC0A7890 : 0x66101820);
        drawBorder(graphics, rect.x(), rect.y(), rect.width(), rect.height(), tabActive ? CYAN : 0x445A6A76);
        drawTextClamped(graphics, class_2561.method_43471(button.labelKey()), rect.x() + 8, rect.y() + 6, rect.width() - 16, tabActive ? 0xFFFFFFFF : 0xFFBFD8E8);
    }

    /**
     * Style for the preview's view buttons; it never reads the active flag.
     */
    private void drawIconOnlyButton(class_332 graphics, UiButton button, int mouseX, int mouseY) {
        Rect rect = button.rect();
        boolean hover = rect.contains(mouseX, mouseY);
        drawRoundedRect(graphics, rect.x(), rect.y(), rect.width(), rect.height(), 5, hover ? 0xBB143646 : 0x99101820);
        drawBorder(graphics, rect.x(), rect.y(), rect.width(), rect.height(), hover ? 0xDD25D8FF : 0x665A6A76);
        drawActionIcon(graphics, rect.x() + rect.width() / 2, rect.y() + rect.height() / 2, button.icon(), 0xFF86EEFF);
    }

    /**
     * Shows the tooltip of the first button under the pointer, in the same list order as clicks,
     * or else a footer card tooltip; inactive buttons show theirs too.
     */
    private void renderHoveredTooltip(class_332 graphics, Layout layout, int mouseX, int mouseY) {
        for (UiButton button : buttons(layout)) {
            if (button.rect().contains(mouseX, mouseY)) {
                graphics.method_51438(this.field_22793, class_2561.method_43471(button.tooltipKey()), mouseX, mouseY);
                return;
            }
        }
        if (sponsorCard(layout).contains(mouseX, mouseY)) {
            graphics.method_51438(this.field_22793, class_2561.method_43471("tooltip.adaptivecapes.sponsor"), mouseX, mouseY);
            return;
        }
        if (footerHasHomepageCard(layout) && homepageCard(layout).contains(mouseX, mouseY)) {
            graphics.method_51438(this.field_22793, class_2561.method_43471("tooltip.adaptivecapes.homepage"), mouseX, mouseY);
        }
    }

    /**
     * Vertical gradient over the whole preview, then a faint grid in the band from 72 to 18 units
     * above the bottom: verticals every 22 units, horizontals every 12.
     */
    private void drawPreviewDepth(class_332 graphics, Rect area) {
        graphics.method_25296(area.x(), area.y(), area.x() + area.width(), area.y() + area.height(), 0x77050A0F, 0xAA09131A);
        int horizon = area.y() + area.height() - 72;
        for (int x = area.x() + 12; x < area.x() + area.width() - 12; x += 22) {
            graphics.method_25294(x, horizon, x + 1, area.y() + area.height() - 18, 0x1225D8FF);
        }
        for (int y = horizon; y < area.y() + area.height() - 18; y += 12) {
            graphics.method_25294(area.x() + 12, y, area.x() + area.width() - 12, y + 1, 0x1225D8FF);
        }
    }

    private void drawPreviewPlatform(class_332 graphics, Rect area) {
        int cx = area.x() + area.width() / 2;
        int baseY = area.y() + area.height() - 54;
        int half = Math.min(150, area.width() / 4);
        graphics.method_25294(cx - half, baseY, cx + half, baseY + 1, 0xAA25D8FF);
        graphics.method_25294(cx - half + 16, baseY + 8, cx + half - 16, baseY + 10, 0x333BD9FF);
        graphics.method_25294(cx - 1, baseY - 54, cx + 1, baseY + 26, 0x2225D8FF);
    }

    /**
     * Near-transparent grid over the panel, lines every 64 units starting 24 in.
     */
    private void drawSubtleGrid(class_332 graphics, int x, int y, int width, int height) {
        for (int lineX = x + 24; lineX < x + width; lineX += 64) {
            graphics.method_25294(lineX, y + 1, lineX + 1, y + height - 1, 0x0500D7FF);
        }
        for (int lineY = y + 24; lineY < y + height; lineY += 64) {
            graphics.method_25294(x + 1, lineY, x + width - 1, lineY + 1, 0x0500D7FF);
        }
    }

    /**
     * Card frame: body, a 4-unit accent strip down the left side, a faint top highlight, border,
     * and the translated title 22 in and 16 down.
     */
    private void drawCard(class_332 graphics, int x, int y, int width, int height, String titleKey, int accentColor) {
        drawRoundedRect(graphics, x, y, width, height, 7, 0xCC0D141B);
        graphics.method_25294(x + 1, y + 6, x + 5, y + height - 6, accentColor);
        graphics.method_25294(x + 5, y + 1, x + width - 6, y + 2, 0x223BD9FF);
        drawBorder(graphics, x, y, width, height, 0x665A6A76);
        drawTextClamped(graphics, class_2561.method_43471(titleKey), x + 22, y + 16, width - 44, 0xFFFFFFFF);
    }

    /**
     * Flattens the text to a plain string, trims it with ellipsis to maxWidth and draws it as a
     * literal, so translation happens before measuring.
     */
    private void drawTextClamped(class_332 graphics, class_2561 text, int x, int y, int maxWidth, int color) {
        graphics.method_27535(this.field_22793, class_2561.method_43470(ellipsis(text.getString(), maxWidth)), x, y, color);
    }

    /**
     * Greedy word wrap on single spaces: a word starts a new line when adding it would exceed
     * maxWidth, unless the line is empty, so an overlong word gets its own line and is ellipsized.
     * Lines are 11 units apart, at most maxLines are drawn, and the return value is the number of
     * lines used, at least 1 even for empty text, which drawInfoLine uses to place the value.
     */
    private int drawWrappedText(class_332 graphics, class_2561 text, int x, int y, int maxWidth, int color, int maxLines) {
        String[] words = text.getString().split(" ");
        StringBuilder line = new StringBuilder();
        int lineIndex = 0;
        for (String word : words) {
            String candidate = line.isEmpty() ? word : line + " " + word;
            if (this.field_22793.method_1727(candidate) > maxWidth && !line.isEmpty()) {
                drawTextClamped(graphics, class_2561.method_43470(line.toString()), x, y + lineIndex * 11, maxWidth, color);
                line.setLength(0);
                line.append(word);
                lineIndex++;
                // Once the line budget is spent the method returns; the pending word and
                // everything after it are not drawn.
                if (lineIndex >= maxLines) {
                    return maxLines;
                }
            } else {
                line.setLength(0);
                line.append(candidate);
            }
        }
        if (!line.isEmpty() && lineIndex < maxLines) {
            drawTextClamped(graphics, class_2561.method_43470(line.toString()), x, y + lineIndex * 11, maxWidth, color);
            lineIndex++;
        }
        return Math.max(1, lineIndex);
    }

    /**
     * Largest rectangle with the image's aspect ratio inside bounds, centered. A 64×32 image in a
     * 100×100 box scales by min(1.5625, 3.125) = 1.5625 to 100×50, placed 25 units down; sizes are
     * floored at 1 to avoid dividing by zero.
     */
    private Rect fitImageRect(BufferedImage image, Rect bounds) {
        int imageWidth = Math.max(1, image.getWidth());
        int imageHeight = Math.max(1, image.getHeight());
        double scale = Math.min((double) bounds.width() / imageWidth, (double) bounds.height() / imageHeight);
        int width = Math.max(1, (int) Math.round(imageWidth * scale));
        int height = Math.max(1, (int) Math.round(imageHeight * scale));
        return new Rect(bounds.x() + (bounds.width() - width) / 2, bounds.y() + (bounds.height() - height) / 2, width, height);
    }

    /**
     * Draws an image as filled rectangles, sampling at most 160×160 points and no more than the
     * image or target has, which bounds the fill count. Each sample covers its share of the target
     * by integer division, and pixels with alpha 0 are skipped. A 64×32 image in a 128×64 rect
     * gives 64×32 samples, each a 2×2 fill.
     */
    private void drawSampledImage(class_332 graphics, BufferedImage image, Rect rect) {
        int sampleWidth = Math.max(1, Math.min(160, Math.min(image.getWidth(), rect.width())));
        int sampleHeight = Math.max(1, Math.min(160, Math.min(image.getHeight(), rect.height())));
        for (int y = 0; y < sampleHeight; y++) {
            int y1 = rect.y() + (y * rect.height() / sampleHeight);
            int y2 = rect.y() + ((y + 1) * rect.height() / sampleHeight);
            int sourceY = y * image.getHeight() / sampleHeight;
            for (int x = 0; x < sampleWidth; x++) {
                int color = image.getRGB(x * image.getWidth() / sampleWidth, sourceY);
                if ((color >>> 24) == 0) {
                    continue;
                }
                int x1 = rect.x() + (x * rect.width() / sampleWidth);
                int x2 = rect.x() + ((x + 1) * rect.width() / sampleWidth);
                // Each fill is at least 1 unit wide and tall, so a target smaller than the sample
                // grid still shows every sampled pixel.
                graphics.method_25294(x1, y1, Math.max(x1 + 1, x2), Math.max(y1 + 1, y2), color);
            }
        }
    }

    /**
     * Three translucent bands, each narrower and taller than the last, so the overlap darkens
     * toward the center.
     */
    private void drawSoftShadow(class_332 graphics, int centerX, int centerY, int radius) {
        graphics.method_25294(centerX - radius, centerY - 2, centerX + radius, centerY + 2, 0x44000000);
        graphics.method_25294(centerX - (radius * 3 / 4), centerY - 5, centerX + (radius * 3 / 4), centerY + 5, 0x33000000);
        graphics.method_25294(centerX - (radius / 2), centerY - 8, centerX + (radius / 2), centerY + 8, 0x22000000);
    }

    /**
     * Returns the text unchanged when it fits; otherwise keeps the longest prefix, character by
     * character, whose width plus the width of '...' fits. If not even one character fits the
     * result is just '...', and null counts as empty.
     */
    private String ellipsis(String text, int maxWidth) {
        String safe = text == null ? "" : text;
        if (this.field_22793.method_1727(safe) <= maxWidth) {
            return safe;
        }
        String suffix = "...";
        int suffixWidth = this.field_22793.method_1727(suffix);
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < safe.length(); index++) {
            char character = safe.charAt(index);
            if (this.field_22793.method_1727(builder.toString() + character) + suffixWidth > maxWidth) {
                break;
            }
            builder.append(character);
        }
        return builder + suffix;
    }

    /**
     * Glyphs built from fills and borders, chosen by the UiButton icon index 0 to 9; any other
     * index gets the default glyph.
     */
    private void drawActionIcon(class_332 graphics, int cx, int cy, int icon, int color) {
        switch (icon) {
            case 0 -> {
                drawBorder(graphics, cx - 9, cy - 8, 18, 16, color);
                graphics.method_25294(cx - 6, cy + 3, cx + 6, cy + 5, color);
                graphics.method_25294(cx - 4, cy - 2, cx - 1, cy + 1, color);
                graphics.method_25294(cx + 2, cy - 5, cx + 6, cy + 1, color);
            }
            case 1 -> {
                drawBorder(graphics, cx - 10, cy - 4, 20, 8, color);
                graphics.method_25294(cx - 2, cy - 2, cx + 3, cy + 3, color);
            }
            case 2 -> {
                graphics.method_25294(cx - 8, cy + 6, cx + 7, cy + 8, color);
                graphics.method_25294(cx + 5, cy - 8, cx + 8, cy - 5, color);
                graphics.method_25294(cx - 5, cy + 3, cx + 5, cy + 5, color);
                graphics.method_25294(cx - 2, cy, cx + 2, cy + 2, color);
            }
            case 3 -> {
                drawBorder(graphics, cx - 8, cy - 8, 16, 16, color);
                graphics.method_25294(cx + 4, cy - 10, cx + 8, cy - 5, color);
                graphics.method_25294(cx - 9, cy + 4, cx - 5, cy + 9, color);
            }
            case 4 -> {
                drawBorder(graphics, cx - 8, cy - 8, 13, 13, color);
                graphics.method_25294(cx + 4, cy + 4, cx + 10, cy + 7, color);
            }
            case 5 -> {
                drawBorder(graphics, cx - 9, cy - 9, 18, 18, color);
                graphics.method_25294(cx - 1, cy - 6, cx + 1, cy + 7, color);
                graphics.method_25294(cx - 6, cy - 1, cx + 7, cy + 1, color);
            }
            case 6 -> {
                drawBorder(graphics, cx - 8, cy - 8, 16, 16, color);
                graphics.method_25294(cx - 8, cy - 2, cx - 4, cy + 2, color);
                graphics.method_25294(cx + 4, cy - 2, cx + 8, cy + 2, color);
            }
            case 7 -> {
                drawBorder(graphics, cx - 7, cy - 7, 14, 14, color);
                graphics.method_25294(cx - 8, cy - 8, cx - 4, cy - 4, color);
                graphics.method_25294(cx - 3, cy - 3, cx + 1, cy + 1, color);
                graphics.method_25294(cx + 2, cy + 2, cx + 6, cy + 6, color);
                graphics.method_25294(cx + 5, cy + 5, cx + 9, cy + 9, color);
            }
            case 8 -> {
                drawBorder(graphics, cx - 8, cy - 8, 14, 14, color);
                graphics.method_25294(cx + 3, cy - 6, cx + 10, cy - 4, color);
                graphics.method_25294(cx + 8, cy - 6, cx + 10, cy + 1, color);
            }
            case 9 -> {
                drawBorder(graphics, cx - 8, cy - 8, 16, 16, color);
                graphics.method_25294(cx - 5, cy - 5, cx + 5, cy - 2, color);
                graphics.method_25294(cx - 4, cy + 3, cx + 4, cy + 6, color);
            }
            default -> {
                graphics.method_25294(cx - 8, cy - 2, cx - 2, cy + 4, color);
                graphics.method_25294(cx - 2, cy + 3, cx + 9, cy - 8, color);
            }
        }
    }

    /**
     * Glyph for an info line, 8 units in from x and centered on y; indices 5 and 6 share the cloud
     * glyph, and 0 or any unknown index uses the default.
     */
    private void drawInfoIcon(class_332 graphics, int x, int y, int icon) {
        int color = 0xFFE9F9FF;
        int cx = x + 8;
        switch (icon) {
            case 1 -> {
                drawBorder(graphics, cx - 7, y - 7, 14, 14, color);
                graphics.method_25294(cx - 4, y - 3, cx + 5, y - 1, color);
                graphics.method_25294(cx - 4, y + 3, cx + 5, y + 5, color);
            }
            case 2 -> {
                graphics.method_25294(cx - 8, y - 5, cx + 8, y - 3, color);
                graphics.method_25294(cx - 6, y, cx + 6, y + 2, color);
                graphics.method_25294(cx - 4, y + 5, cx + 4, y + 7, color);
            }
            case 3 -> {
                drawBorder(graphics, cx - 8, y - 8, 16, 16, color);
                graphics.method_25294(cx - 1, y - 6, cx + 1, y, color);
                graphics.method_25294(cx + 2, y - 1, cx + 6, y + 2, color);
            }
            case 4 -> {
                graphics.method_25294(cx - 8, y - 2, cx, y + 7, color);
                graphics.method_25294(cx, y - 2, cx + 8, y + 7, color);
                graphics.method_25294(cx - 5, y - 7, cx + 5, y - 2, color);
            }
            case 5, 6 -> drawCloudIcon(graphics, cx, y, color);
            case 7 -> {
                drawBorder(graphics, cx - 8, y - 6, 8, 9, color);
                drawBorder(graphics, cx + 2, y - 6, 8, 9, color);
                graphics.method_25294(cx - 5, y + 6, cx + 7, y + 8, color);
            }
            default -> {
                drawBorder(graphics, cx - 10, y - 4, 20, 8, color);
                graphics.method_25294(cx - 2, y - 2, cx + 3, y + 3, color);
            }
        }
    }

    /**
     * Three stacked bars, widest at the bottom.
     */
    private void drawCloudIcon(class_332 graphics, int cx, int cy, int color) {
        graphics.method_25294(cx - 11, cy, cx + 11, cy + 5, color);
        graphics.method_25294(cx - 7, cy - 5, cx + 7, cy, color);
        graphics.method_25294(cx - 3, cy - 9, cx + 4, cy - 5, color);
    }

    private void drawSmallInfoIcon(class_332 graphics, int cx, int cy, int color) {
        drawBorder(graphics, cx - 7, cy - 7, 14, 14, color);
        graphics.method_25294(cx, cy - 4, cx + 2, cy - 2, color);
        graphics.method_25294(cx, cy, cx + 2, cy + 5, color);
    }

    /**
     * Two vertical bars, 4 wide and 16 tall, 4 units apart.
     */
    private void drawPauseIcon(class_332 graphics, int cx, int cy, int color) {
        graphics.method_25294(cx - 6, cy - 8, cx - 2, cy + 8, color);
        graphics.method_25294(cx + 2, cy - 8, cx + 6, cy + 8, color);
    }

    /**
     * Approximates rounded corners with two crossing rectangles, one inset horizontally and one
     * vertically by radius, plus four corner fills inset by 2, which leaves a 2-unit margin
     * uncovered along the outer sides of each corner square.
     */
    private void drawRoundedRect(class_332 graphics, int x, int y, int width, int height, int radius, int color) {
        graphics.method_25294(x + radius, y, x + width - radius, y + height, color);
        graphics.method_25294(x, y + radius, x + width, y + height - radius, color);
        graphics.method_25294(x + 2, y + 2, x + radius, y + radius, color);
        graphics.method_25294(x + width - radius, y + 2, x + width - 2, y + radius, color);
        graphics.method_25294(x + 2, y + height - radius, x + radius, y + height - 2, color);
        graphics.method_25294(x + width - radius, y + height - radius, x + width - 2, y + height - 2, color);
    }

    /**
     * 1-unit frame drawn as four edge fills inside the given bounds; the corners are covered
     * twice.
     */
    private static void drawBorder(class_332 graphics, int x, int y, int width, int height, int color) {
        graphics.method_25294(x, y, x + width, y + 1, color);
        graphics.method_25294(x, y + height - 1, x + width, y + height, color);
        graphics.method_25294(x, y, x + 1, y + height, color);
        graphics.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    /**
     * Starts a lookup for the name in the field, or its mirror: the name is remembered by the
     * library, the old preview is discarded, and the service's immediate message is shown as
     * LOADING. The service later calls setCopyPreview with the result and showStatus with its
     * final message.
     */
    private void previewCapeByNick() {
        class_310 client = class_310.method_1551();
        String username = this.playerNameField == null ? this.playerNameText : this.playerNameField.method_1882();
        this.libraryService.rememberNick(username);
        clearCopyPreviewImage();
        this.copyPreview = null;
        this.statusMessage = this.cloudSyncService.previewCapeByPlayerName(username, client, this::setCopyPreview, this::showStatus);
        this.statusType = StatusType.LOADING;
        showOverlay(this.statusMessage);
    }

    /**
     * Callback for a finished lookup. It does nothing unless field_1755 of the
     * class_310.method_1551() object is this screen instance. Otherwise it releases the previous
     * images, stores the preview, decodes its still image, decodes frames only for animated
     * results that carry original bytes, and schedules the first frame change for now.
     */
    private void setCopyPreview(CapeCloudSyncService.CopyCapePreview preview) {
        if (class_310.method_1551().field_1755 != this) {
            return;
        }
        clearCopyPreviewImage();
        this.copyPreview = preview;
        this.copyPreviewImage = decodeCopyPreview(preview);
        if (preview.animated() && preview.originalBytes() != null && preview.originalBytes().length > 0) {
            this.copyPreviewFrames = this.capeTextureManager.decodeCloudOriginalPreviewFrames(preview.originalBytes(), preview.originalFileName());
        }
        this.nextCopyPreviewFrameAtMillis = System.currentTimeMillis();
    }

    /**
     * Prefers the original bytes with their file name; without them the render bytes are decoded.
     */
    private BufferedImage decodeCopyPreview(CapeCloudSyncService.CopyCapePreview preview) {
        if (preview.originalBytes() != null && preview.originalBytes().length > 0) {
            return this.capeTextureManager.decodeCloudOriginalPreview(preview.originalBytes(), preview.originalFileName());
        }
        return this.capeTextureManager.decodeCloudRenderPreview(preview.renderBytes());
    }

    /**
     * Hands the loaded preview to the cloud service and shows its returned message; without a
     * preview the empty-preview text is shown.
     */
    private void applyCopyPreview() {
        if (this.copyPreview == null) {
            showStatus(tr("label.adaptivecapes.copy_preview_empty"));
            return;
        }
        showStatus(this.cloudSyncService.applyCopyCapePreview(this.copyPreview, class_310.method_1551()));
    }

    /**
     * Drops the preview, releases its images and resets the status to the ready text.
     */
    private void clearCopyPreview() {
        this.copyPreview = null;
        clearCopyPreviewImage();
        showStatus(tr("message.adaptivecapes.ready"));
    }

    /**
     * Flushes the still image and each frame image, then resets the frame list and cursor.
     * copyPreview itself is left in place, so callers that want it gone clear it themselves.
     */
    private void clearCopyPreviewImage() {
        if (this.copyPreviewImage != null) {
            this.copyPreviewImage.flush();
            this.copyPreviewImage = null;
        }
        for (CapeTextureManager.CloudPreviewFrame frame : this.copyPreviewFrames) {
            frame.art().flush();
        }
        this.copyPreviewFrames = List.of();
        this.copyPreviewFrameIndex = 0;
    }

    /**
     * Starts generation with the prompt and the three current option values; the immediate message
     * is shown as LOADING and the service later reports through showStatus.
     */
    private void generateAiCape() {
        class_310 client = class_310.method_1551();
        String prompt = this.aiPromptField == null ? this.aiPromptText : this.aiPromptField.method_1882();
        this.statusMessage = this.libraryService.generateAiCape(prompt, currentAiStyle(), currentAiColor(), currentAiQuality(), client, this::showStatus);
        this.statusType = StatusType.LOADING;
        showOverlay(this.statusMessage);
    }

    /**
     * floorMod keeps any index in range, negatives included: -1 selects the last entry.
     */
    private String currentAiStyle() {
        return AI_STYLES[Math.floorMod(this.aiStyleIndex, AI_STYLES.length)];
    }

    private String currentAiColor() {
        return AI_COLORS[Math.floorMod(this.aiColorIndex, AI_COLORS.length)];
    }

    private String currentAiQuality() {
        return AI_QUALITIES[Math.floorMod(this.aiQualityIndex, AI_QUALITIES.length)];
    }

    /**
     * The translation key ends with the raw option value, such as pixel_art.
     */
    private String aiStyleDisplay() {
        return class_2561.method_43471("value.adaptivecapes.ai_style." + currentAiStyle()).getString();
    }

    private String aiColorDisplay() {
        return class_2561.method_43471("value.adaptivecapes.ai_color." + currentAiColor()).getString();
    }

    private String aiQualityDisplay() {
        return class_2561.method_43471("value.adaptivecapes.ai_quality." + currentAiQuality()).getString();
    }

    /**
     * Reads the list fresh, so the index refers to the order currently shown; an index past the
     * end reports the empty-library message instead of failing.
     */
    private void applyFavorite(int index) {
        List<CapeLibraryService.LibraryEntry> entries = libraryService.favorites();
        if (index >= entries.size()) {
            showStatus(tr("message.adaptivecapes.library_empty"));
            return;
        }
        showStatus(libraryService.applyEntry(entries.get(index).id, class_310.method_1551()));
    }

    private void deleteFavorite(int index) {
        List<CapeLibraryService.LibraryEntry> entries = libraryService.favorites();
        if (index >= entries.size()) {
            showStatus(tr("message.adaptivecapes.library_empty"));
            return;
        }
        showStatus(libraryService.deleteEntry(entries.get(index).id));
    }

    /**
     * Same bounds rule as applyFavorite, on the AI history list.
     */
    private void applyAiHistory(int index) {
        List<CapeLibraryService.LibraryEntry> entries = libraryService.aiHistory();
        if (index >= entries.size()) {
            showStatus(tr("message.adaptivecapes.library_empty"));
            return;
        }
        showStatus(libraryService.applyEntry(entries.get(index).id, class_310.method_1551()));
    }

    /**
     * Slot numbers are 1-based and go straight to the library service.
     */
    private void applySlot(int slot) {
        showStatus(libraryService.applySlot(slot, class_310.method_1551()));
    }

    private void saveSlot(int slot) {
        showStatus(libraryService.saveCurrentToSlot(slot, class_310.method_1551()));
    }

    /**
     * Re-selecting the current tab does nothing. Otherwise the field text is mirrored before the
     * change, because method_25426 discards the current widgets and builds the new tab's field
     * from the mirrors.
     */
    private void switchTab(ActiveTab tab) {
        if (this.activeTab == tab) {
            return;
        }
        captureFieldTexts();
        this.activeTab = tab;
        method_25426();
    }


    private void captureFieldTexts() {
        if (this.playerNameField != null) {
            this.playerNameText = this.playerNameField.method_1882();
        }
        if (this.aiPromptField != null) {
            this.aiPromptText = this.aiPromptField.method_1882();
        }
    }

    /**
     * Field that receives keys on this tab: the prompt on AI, otherwise the nickname field, which
     * is null except on the copy-nick tab.
     */
    private class_342 activeTextField() {
        return this.activeTab == ActiveTab.AI ? this.aiPromptField : this.playerNameField;
    }

    /**
     * Compares screen-unit coordinates with the widget's own position and size, edges inclusive.
     */
    private boolean isTextFieldClick(int mouseX, int mouseY) {
        class_342 field = activeTextField();
        return field != null && mouseX >= field.method_46426() && mouseX <= field.method_46426() + field.method_25368() && mouseY >= field.method_46427() && mouseY <= field.method_46427() + field.method_25364();
    }

    /**
     * Double-click reset of yaw, pitch and zoom together.
     */
    private void resetPreview() {
        this.previewRotation = 180.0F;
        this.previewPitch = 0.0F;
        this.previewZoom = 1.0F;
    }

    /**
     * Used by RESET_VIEW; only the yaw goes back to 180 degrees.
     */
    private void resetPreviewRotation() {
        this.previewRotation = 180.0F;
    }

    /**
     * Used by CENTER_VIEW; pitch and zoom are restored but the yaw is kept.
     */
    private void centerPreview() {
        this.previewPitch = 0.0F;
        this.previewZoom = 1.0F;
    }

    /**
     * 0 for a static cape; an animated one shows at least 1 even when its rate is 0.
     */
    private int displayFps() {
        CapeTextureManager.CapeInfo info = capeTextureManager.localCapeInfo();
        return info.animated() ? Math.max(1, info.animationFps()) : 0;
    }

    private boolean isInsidePreview(int mouseX, int mouseY, Layout layout) {
        return previewArea(layout).contains(mouseX, mouseY);
    }

    /**
     * Inverse of the knob mapping in renderPreviewPanel: the pointer's fraction along the track,
     * clamped to 0..1, maps linearly onto 0.85..1.35. 92 units along a 184-unit track gives 1.10,
     * and any point left of the track gives 0.85.
     */
    private void updatePreviewZoomFromMouse(Layout layout, int mouseX) {
        Rect zoom = zoomBarRect(layout);
        int lineX = zoom.x() + 145;
        int lineWidth = Math.max(70, zoom.width() - 238);
        float normalized = clamp((float) (mouseX - lineX) / Math.max(1, lineWidth), 0.0F, 1.0F);
        previewZoom = 0.85F + normalized * 0.50F;
    }

    /**
     * A pending local network sync takes precedence over the service status and shows as pending;
     * cloudStatusColor follows the same rule.
     */
    private String cloudStatus() {
        if (capeTextureManager.hasNetworkSyncPending()) {
            return tr("value.adaptivecapes.cloud_pending");
        }
        return switch (cloudSyncService.syncStatus()) {
            case OK -> tr("value.adaptivecapes.cloud_synced");
            case PENDING -> tr("value.adaptivecapes.cloud_pending");
            case ERROR -> tr("value.adaptivecapes.cloud_error");
            case SUSPENDED -> tr("value.adaptivecapes.cloud_suspended");
            case OFFLINE -> tr("value.adaptivecapes.cloud_offline");
        };
    }

    private int cloudStatusColor() {
        if (capeTextureManager.hasNetworkSyncPending()) {
            return 0xFFFFD166;
        }
        return switch (cloudSyncService.syncStatus()) {
            case OK -> GREEN;
            case PENDING -> 0xFFFFD166;
            case ERROR -> 0xFFFF6B6B;
            case SUSPENDED -> 0xFFFFA94D;
            case OFFLINE -> 0xFF9AA7B2;
        };
    }

    /**
     * A negative count means no sync yet. Under 60 seconds shows seconds; otherwise whole minutes
     * rounded down, at least 1, so 150 seconds shows 2 minutes.
     */
    private String lastSyncText() {
        long seconds = cloudSyncService.secondsSinceLastSync();
        if (seconds < 0L) {
            return tr("value.adaptivecapes.never");
        }
        if (seconds < 60L) {
            return class_2561.method_43469("value.adaptivecapes.seconds_ago", seconds).getString();
        }
        return class_2561.method_43469("value.adaptivecapes.minutes_ago", Math.max(1L, seconds / 60L)).getString();
    }

    /**
     * Pixel Art in any case maps to its translation, a WIDTHxHEIGHT value such as 64x32 passes
     * through, Alta in any case maps to the high-quality translation, and anything else, null
     * included, maps to standard.
     */
    private static String localizedQuality(String quality) {
        if ("Pixel Art".equalsIgnoreCase(quality)) {
            return tr("value.adaptivecapes.quality_pixel_art");
        }
        if (quality != null && quality.matches("\\d+x\\d+")) {
            return quality;
        }
        return "Alta".equalsIgnoreCase(quality) ? tr("value.adaptivecapes.quality_high") : tr("value.adaptivecapes.quality_standard");
    }

    private static String displayType(CapeTextureManager.CapeInfo info) {
        return info.animated() ? tr("value.adaptivecapes.type_gif") : tr("value.adaptivecapes.type_static");
    }

    /**
     * Full-screen gradient plus a dark overlay, drawn in screen units before the scaled panel.
     */
    private void renderActualBackground(class_332 graphics) {
        graphics.method_25296(0, 0, this.field_22789, this.field_22790, 0xE0070B10, 0xF00E1820);
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, 0x55000000);
    }

    /**
     * Suggestion cap, favorites row cap, library row pitch (42-tall rows with 8 units between),
     * favorites header height and suggestion row pitch.
     */
    private static final int MAX_NICK_SUGGESTIONS = 8;
    private static final int FAVORITES_VISIBLE_ROWS = 3;
    private static final int LIBRARY_ROW_HEIGHT = 50;
    private static final int FAVORITES_HEADER_HEIGHT = 30;
    private static final int SUGGESTION_ROW_HEIGHT = 16;

    /**
     * Recomputed on each call from the current UI scale, so a resize takes effect on the next
     * frame without stored geometry.
     */
    private Layout layout() {
        UiScale uiScale = uiScale();
        return calculateResponsiveLayout(uiScale.virtualWidth(), uiScale.virtualHeight());
    }

    /**
     * Scale from virtual to screen units: the window's method_4489 and method_4506 sizes fitted
     * against 960×540, divided by method_4495 (at least 1), replaced by 1 when not positive or not
     * finite, then clamped to 0.75..2. Sizes 1920 and 1080 with factor 2 give min(2, 2) / 2 = 1.
     * The virtual size is the screen size divided by the scale and rounded, and the offsets center
     * the rounding leftover.
     */
    private UiScale uiScale() {
        class_310 client = class_310.method_1551();
        class_1041 window = client.method_22683();
        float guiFactor = Math.max(1.0F, (float) window.method_4495());
        float scale = Math.min((float) window.method_4489() / TARGET_UI_WIDTH, (float) window.method_4506() / TARGET_UI_HEIGHT) / guiFactor;
        if (scale <= 0.0F || !Float.isFinite(scale)) {
            scale = 1.0F;
        }
        scale = clamp(scale, 0.75F, 2.00F);

        int virtualWidth = Math.max(1, Math.round(this.field_22789 / scale));
        int virtualHeight = Math.max(1, Math.round(this.field_22790 / scale));
        float offsetX = (this.field_22789 - virtualWidth * scale) / 2.0F;
        float offsetY = (this.field_22790 - virtualHeight * scale) / 2.0F;
        return new UiScale(scale, offsetX, offsetY, virtualWidth, virtualHeight);
    }

    /**
     * Virtual to screen: multiply by the scale and add the offset, rounding, with sizes kept at
     * least 1; used to place real widgets, which are drawn unscaled.
     */
    private Rect toScreenRect(Rect rect, UiScale scale) {
        return new Rect(
                Math.round(rect.x() * scale.scale() + scale.offsetX()),
                Math.round(rect.y() * scale.scale() + scale.offsetY()),
                Math.max(1, Math.round(rect.width() * scale.scale())),
                Math.max(1, Math.round(rect.height() * scale.scale()))
        );
    }

    /**
     * Copies the event with virtual coordinates and the same comp_4800() value.
     */
    private class_11909 scaleClick(class_11909 click) {
        UiScale uiScale = uiScale();
        return new class_11909(uiScale.toVirtualX(click.comp_4798()), uiScale.toVirtualY(click.comp_4799()), click.comp_4800());
    }

    /**
     * Splits the canvas into a centered panel, header band, content area and footer. For 960×540
     * the panel is 944×510 at (8, 6), content starts at y 102 with height 312, and the footer
     * starts at 424. Under 720 units of content width it uses two columns with no right column,
     * otherwise three.
     */
    private Layout calculateResponsiveLayout(int screenWidth, int screenHeight) {
        int availableWidth = Math.max(1, screenWidth - SAFE_SIDE_MARGIN * 2);
        int minPanelWidth = Math.min(MIN_PANEL_WIDTH, availableWidth);
        // The panel fills the available width, up to 4096.
        int panelWidth = clampInt(availableWidth, minPanelWidth, Math.max(minPanelWidth, Math.min(MAX_PANEL_WIDTH, availableWidth)));

        int availableHeight = Math.max(1, screenHeight - SAFE_TOP_MARGIN - SAFE_BOTTOM_MARGIN);
        int minPanelHeight = Math.min(MIN_PANEL_HEIGHT, availableHeight);
        int panelHeight = clampInt(availableHeight, minPanelHeight, availableHeight);

        int panelX = (screenWidth - panelWidth) / 2;
        int panelY = SAFE_TOP_MARGIN + Math.max(0, (availableHeight - panelHeight) / 2);
        int contentY = panelY + HEADER_HEIGHT;
        int footerY = panelY + panelHeight - FOOTER_HEIGHT;
        // Content gets the room between header and footer minus 10, at least 220; if that floor
        // would reach into the footer it drops back to the real room, with 80 as the last floor.
        int contentHeight = Math.max(MIN_CONTENT_HEIGHT, footerY - contentY - 10);
        if (contentY + contentHeight > footerY - 10) {
            contentHeight = Math.max(80, footerY - contentY - 10);
        }

        int contentX = panelX + PANEL_PAD;
        int contentWidth = panelWidth - PANEL_PAD * 2;
        // Two-column layout: the left column takes a third within 170..310 and the center the
        // rest; if the center would be under 220 it gets at least 180 and the left keeps the
        // remainder, at least 96. Content 600 gives left 200 and center 386, and the right width
        // of 0 hides the info panel.
        if (contentWidth < 720) {
            int leftWidth = Math.min(LEFT_WIDTH, Math.max(170, contentWidth / 3));
            int centerWidth = contentWidth - leftWidth - GAP;
            if (centerWidth < 220) {
                centerWidth = Math.max(180, contentWidth - 170 - GAP);
                leftWidth = Math.max(96, contentWidth - centerWidth - GAP);
            }
            int leftX = contentX;
            int centerX = leftX + leftWidth + GAP;
            int rightX = panelX + panelWidth - PANEL_PAD;
            return new Layout(panelX, panelY, panelWidth, panelHeight, contentY, contentHeight, footerY,
                    leftX, leftWidth, centerX, centerWidth, rightX, 0);
        }

        // Each side column takes 18% within its bounds; for content 916 that is left 210, right
        // 220 and center 458.
        int leftWidth = clampInt(Math.round(contentWidth * 0.18F), 210, LEFT_WIDTH);
        int rightWidth = clampInt(Math.round(contentWidth * 0.18F), 220, RIGHT_WIDTH);
        int leftX = contentX;
        int centerX = leftX + leftWidth + GAP;
        int rightX = contentX + contentWidth - rightWidth;
        int centerWidth = rightX - GAP - centerX;
        // A center under 300 takes the shortfall from both sides, left first with half rounded up,
        // without dropping either below 170 or 180. Content 720: center 262, deficit 38, 19 from
        // each side, giving left 191, right 201 and center 300.
        if (centerWidth < 300) {
            int deficit = 300 - centerWidth;
            int leftReduction = Math.min((deficit + 1) / 2, Math.max(0, leftWidth - 170));
            int rightReduction = Math.min(deficit - leftReduction, Math.max(0, rightWidth - 180));
            leftWidth -= leftReduction;
            rightWidth -= rightReduction;
            centerX = leftX + leftWidth + GAP;
            rightX = contentX + contentWidth - rightWidth;
            centerWidth = Math.max(1, rightX - GAP - centerX);
        }

        return new Layout(panelX, panelY, panelWidth, panelHeight, contentY, contentHeight, footerY,
                leftX, leftWidth, centerX, centerWidth, rightX, rightWidth);
    }

    /**
     * Single sink for messages, called directly and as the async callback. A null or blank message
     * becomes the ready text; the category comes from the text, and the message is also shown as
     * an overlay.
     */
    private void showStatus(String message) {
        statusMessage = message == null || message.isBlank() ? tr("message.adaptivecapes.ready") : message;
        statusType = statusTypeFor(statusMessage);
        showOverlay(statusMessage);
    }

    /**
     * Classifies by lowercase substrings in Portuguese and English, checking error, then loading,
     * then success, so the first match wins: 'Error while downloading' is an error even though it
     * also contains a loading word. Text matching none is INFO.
     */
    private static StatusType statusTypeFor(String message) {
        String normalized = message == null ? "" : message.toLowerCase(java.util.Locale.ROOT);
        if (normalized.contains("erro")
                || normalized.contains("error")
                || normalized.contains("falha")
                || normalized.contains("inválid")
                || normalized.contains("invalid")
                || normalized.contains("não foi possível")
                || normalized.contains("could not")) {
            return StatusType.ERROR;
        }
        if (normalized.contains("aguard")
                || normalized.contains("buscando")
                || normalized.contains("gerando")
                || normalized.contains("importando")
                || normalized.contains("baixando")
                || normalized.contains("waiting")
                || normalized.contains("loading")
                || normalized.contains("generating")
                || normalized.contains("importing")
                || normalized.contains("downloading")) {
            return StatusType.LOADING;
        }
        if (normalized.contains("salv")
                || normalized.contains("sucesso")
                || normalized.contains("ativad")
                || normalized.contains("desativad")
                || normalized.contains("aplicad")
                || normalized.contains("importad")
                || normalized.contains("saved")
                || normalized.contains("success")
                || normalized.contains("enabled")
                || normalized.contains("disabled")
                || normalized.contains("applied")
                || normalized.contains("imported")) {
            return StatusType.SUCCESS;
        }
        return StatusType.INFO;
    }

    /**
     * Shows the message with a fixed prefix through field_1705 of the class_310.method_1551()
     * object when that field is non-null.
     */
    private void showOverlay(String message) {
        class_310 client = class_310.method_1551();
        if (client.field_1705 != null) {
            client.field_1705.method_1758(class_2561.method_43470("AdaptiveCaps: " + message), false);
        }
    }

    private void save() {
        config.save();
    }

    /**
     * Saves before switching to the parent screen so the last changes are written.
     */
    private void saveAndReturn() {
        save();
        class_310.method_1551().method_1507(parent);
    }

    /**
     * Java's % keeps the sign of the dividend, so negatives need +360: -30 becomes 330 and 370
     * becomes 10.
     */
    private static float normalizeRotation(float value) {
        float normalized = value % 360.0F;
        return normalized < 0.0F ? normalized + 360.0F : normalized;
    }

    /**
     * When min exceeds max the result is min.
     */
    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampInt(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Resolves the translation into a plain string at call time, in whatever language is active
     * then.
     */
    private static String tr(String key) {
        return class_2561.method_43471(key).getString();
    }

    /**
     * Every action a button or footer card can trigger; handleAction has a case for each constant.
     */
    private enum ButtonAction {
        TAB_CAPE, TAB_AI, TAB_FAVORITES, TAB_SLOTS,
        IMPORT, TOGGLE_VISIBILITY, TOGGLE_OTHERS_VISIBILITY, EDIT, RELOAD,
        SEARCH, APPLY_COPY_PREVIEW, CLEAR_COPY_PREVIEW, AI_GENERATE, AI_STYLE, AI_COLOR, AI_QUALITY, AI_EDIT, AI_REGENERATE, FAVORITE_CURRENT, APPLY_FAVORITE_1, APPLY_FAVORITE_2, APPLY_FAVORITE_3,
        DELETE_FAVORITE_1, DELETE_FAVORITE_2, DELETE_FAVORITE_3, APPLY_AI_1, APPLY_AI_2, APPLY_AI_3,
        SLOT_APPLY_1, SLOT_APPLY_2, SLOT_APPLY_3, SLOT_APPLY_4, SLOT_APPLY_5,
        SLOT_SAVE_1, SLOT_SAVE_2, SLOT_SAVE_3, SLOT_SAVE_4, SLOT_SAVE_5,
        RESET_VIEW, CENTER_VIEW, OPEN_SPONSOR, OPEN_HOMEPAGE, SAVE, DONE
    }

    /**
     * FAVORITES is the tab labelled copy-nick; it holds both the nickname lookup and the favorites
     * list.
     */
    private enum ActiveTab {
        CAPE, AI, FAVORITES, SLOTS
    }

    /**
     * Footer text color for each status category.
     */
    private enum StatusType {
        SUCCESS(0xFFD4F7D9),
        ERROR(0xFFFF7070),
        LOADING(0xFFFFD166),
        INFO(0xFFBFD8E8);

        private final int color;

        StatusType(int color) {
            this.color = color;
        }
    }

    /**
     * Button description built anew by the builder methods on each use; icon selects a
     * drawActionIcon glyph, and active controls styling and whether handleAction runs.
     */
    private record UiButton(Rect rect, String labelKey, String tooltipKey, ButtonAction action, int icon, boolean active) {}

    /**
     * Rectangle in virtual units; contains is inclusive on all four edges, so a 10-wide rectangle
     * covers 11 positions and neighbours sharing an edge both match, the earlier one in a list
     * winning.
     */
    private record Rect(int x, int y, int width, int height) {
        boolean contains(int mouseX, int mouseY) {
            return mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= this.y && mouseY <= this.y + this.height;
        }
    }

    /**
     * Screen-to-virtual conversion rounding to the nearest unit: with scale 2 and offset 0.5,
     * screen x 101 maps to round(100.5 / 2) = 50.
     */
    private record UiScale(float scale, float offsetX, float offsetY, int virtualWidth, int virtualHeight) {
        int toVirtualX(double screenX) {
            return Math.round(((float) screenX - this.offsetX) / this.scale);
        }

        int toVirtualY(double screenY) {
            return Math.round(((float) screenY - this.offsetY) / this.scale);
        }
    }

    /**
     * Column positions and sizes in virtual units; a rightWidth of 0 marks the two-column layout.
     */
    private record Layout(int panelX, int panelY, int panelWidth, int panelHeight,
                          int contentY, int contentHeight, int footerY,
                          int leftX, int leftWidth, int centerX, int centerWidth,
                          int rightX, int rightWidth) {}
}
