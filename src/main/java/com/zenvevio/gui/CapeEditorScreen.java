/*
 * Runs a pixel editor for a 32x64 grid that reads and writes the portrait image held by the
 * CapeTextureManager's CapeData, each editor pixel covering a 2x2 block of it. The whole UI is
 * laid out in a 960x540 virtual space: uiScale picks a scale and offset, rendering draws under
 * that transform, and every mouse handler converts screen coordinates to virtual ones before
 * hit-testing. A left press is offered to the toolbar, then the palette, then the HSV picker and
 * last the canvas, while the other two buttons pan and the wheel zooms about the cursor. Edits go
 * straight into CapeData; the first changed pixel of a drag pushes one full-grid undo snapshot,
 * and the texture manager is told only on release, save or close. The canvasDirty flag tells the
 * renderer when to re-read its cached copy of the grid.
 */
package com.zenvevio.gui;

import com.zenvevio.cape.CapeData;
import com.zenvevio.cape.CapeTextureManager;

import java.awt.Color;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Queue;
import java.util.regex.Pattern;

import net.minecraft.class_1041;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_437;
import net.minecraft.class_490;

public final class CapeEditorScreen extends class_437
{
    /**
     * All layout Rects are in this virtual space; uiScale maps it onto the real screen, so
     * coordinates in the Rects are never raw screen pixels.
     */
    private static final int TARGET_UI_WIDTH = 960;
    private static final int TARGET_UI_HEIGHT = 540;
    /**
     * Editor pixels double to portrait coordinates, so edits reach portrait x 0..63 and y 0..127.
     */
    private static final int EDIT_WIDTH = 32;
    private static final int EDIT_HEIGHT = 64;
    private static final int PANEL_PAD = 12;
    private static final int LEFT_WIDTH = 112;
    private static final int RIGHT_WIDTH = 232;
    private static final int FOOTER_HEIGHT = 38;
    /**
     * Each snapshot is a full 2048-int copy of the grid (32 times 64); pushUndoState drops the
     * oldest beyond this many.
     */
    private static final int MAX_HISTORY_STATES = 32;
    private static final int CYAN = 0xFF25D8FF;
    private static final int GREEN = 0xFF55F071;
    private static final int PANEL = 0xE00D141B;
    private static final int PANEL_SOFT = 0xB012202A;
    private static final int BORDER = 0x775A6A76;
    /**
     * Six to eight digits pass this test, but parseHexColor only produces a value for lengths 6
     * and 8, so a seven-digit entry still yields null.
     */
    private static final Pattern HEX_COLOR_PATTERN = Pattern.compile("[0-9a-fA-F]{6,8}");
    /**
     * Nine opaque favorites; key 1 (and key 0) reach index 0 and key 9 reaches index 8 through
     * selectFavorite.
     */
    private static final int[] DEFAULT_COLORS = {
        0xFF000000, 0xFFFFFFFF, 0xFFFF004D, 0xFFFFA300, 0xFFFFEC27,
        0xFF00E436, 0xFF29ADFF, 0xFF7E2553, 0xFFFF77A8
    };

    private final class_437 parent;
    private final CapeTextureManager capeTextureManager;
    /**
     * Renderer's copy of the grid, refilled from CapeData only while canvasDirty is set, so any
     * edit path must set that flag or the change won't appear.
     */
    private final int[] canvasCache = new int[EDIT_WIDTH * EDIT_HEIGHT];
    /**
     * Both stacks keep the newest snapshot at the head: push and pop work at the front, and
     * removeLast trims the oldest.
     */
    private final Deque<int[]> undoHistory = new ArrayDeque<>();
    private final Deque<int[]> redoHistory = new ArrayDeque<>();

    private class_342 hexField;
    private Tool selectedTool = Tool.PENCIL;
    private int selectedColor = DEFAULT_COLORS[0];
    /**
     * Cloned so that overwriting slot 0 in applyHexField leaves DEFAULT_COLORS unchanged.
     */
    private int[] favorites = DEFAULT_COLORS.clone();
    /**
     * Most recent color first; only the first recentColorCount entries are valid, drawn and
     * clickable.
     */
    private final int[] recentColors = new int[5];
    private int recentColorCount;
    /**
     * Starts true so the first render fills the cache.
     */
    private boolean canvasDirty = true;
    private boolean panning;
    private boolean selecting;
    /**
     * Set by the first pixel change of a drag and cleared on release, so a whole stroke shares a
     * single undo snapshot.
     */
    private boolean strokeInProgress;
    /**
     * Set when paintAt changes pixels; the manager is notified once on release, close or save
     * instead of on every dragged pixel.
     */
    private boolean pendingTextureBake;
    /**
     * Zoom multiplies the fitted pixel size; panX and panY are virtual-unit offsets added to the
     * centered canvas origin.
     */
    private double zoom = 1.0;
    private double panX;
    private double panY;
    /**
     * Selection corners in editor pixels, with -1 meaning no selection; the start is fixed on the
     * first canvas event of a drag and the end follows the cursor.
     */
    private int selectionStartX = -1;
    private int selectionStartY = -1;
    private int selectionEndX = -1;
    private int selectionEndY = -1;
    /**
     * HSV copy of the selected color, each in 0..1, used to tint the picker and to build colors
     * from picker clicks.
     */
    private float hue;
    private float saturation;
    private float brightness;

    private int hoverPixelX = -1;
    private int hoverPixelY = -1;
    private String statusMessage = "";
    /**
     * Throttle for the preview sway: previewMouseX only moves once the current time reaches this
     * deadline.
     */
    private long nextPreviewUpdateMillis;
    private float previewMouseX;

    /**
     * Every open resets the grid to opaque white before anything is drawn, and seeds the HSV
     * fields from the first default color, opaque black.
     */
    public CapeEditorScreen(class_437 parent, CapeTextureManager capeTextureManager)
    {
        super(class_2561.method_43471("screen.adaptivecapes.editor.title"));
        this.parent = parent;
        this.capeTextureManager = capeTextureManager;
        prepareBlankCanvas();
        this.updateHsvFromColor(this.selectedColor);
    }

    @Override
    protected void method_25426()
    {
        this.method_37067();

        // The hex field is a real widget drawn outside the scaled matrix, so its virtual rect is
        // converted to screen coordinates here and rebuilt whenever this runs.
        UiScale scale = this.uiScale();
        Layout layout = this.layout();
        Rect hex = this.toScreenRect(layout.hexField(), scale);
        this.hexField = new class_342(
            this.field_22793,
            hex.x(),
            hex.y(),
            hex.width(),
            hex.height(),
            class_2561.method_43471("field.adaptivecapes.hex_color")
        );
        // Nine characters fit a leading # plus eight digits, the longest form toHex writes.
        this.hexField.method_1880(9);
        this.hexField.method_1852(toHex(this.selectedColor));
        // Each text change re-parses without an error message, so partial input is simply ignored
        // until it forms a valid color.
        this.hexField.method_1863(value -> this.applyHexField(false));
        this.method_37063(this.hexField);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta)
    {
        // Drawn before the matrix push, so the gradient covers the whole screen including margins
        // outside the virtual area.
        this.renderBackground(context);

        UiScale scale = this.uiScale();
        // Mouse positions are turned into virtual units so hover checks line up with the scaled
        // layout drawn below.
        int scaledMouseX = scale.toVirtualX(mouseX);
        int scaledMouseY = scale.toVirtualY(mouseY);

        // Translate then scale, so a virtual point v lands at offset plus v times scale, the same
        // mapping toScreenRect uses.
        context.method_51448().pushMatrix();
        context.method_51448().translate(scale.offsetX(), scale.offsetY());
        context.method_51448().scale(scale.scale(), scale.scale());
        try
        {
            Layout layout = this.layout();
            // Must run before renderCanvas and renderFooter, which read the hover pixel it stores.
            this.updateHoverPixel(layout, scaledMouseX, scaledMouseY);
            this.renderShell(context, layout);
            this.renderToolbar(context, layout, scaledMouseX, scaledMouseY);
            this.renderCanvas(context, layout);
            this.renderSidePanel(context, layout, scaledMouseX, scaledMouseY);
            this.renderFooter(context, layout);
        }
        finally
        {
            // Popping in finally keeps a failing draw step from leaving later drawing scaled.
            context.method_51448().popMatrix();
        }

        // Runs after the pop so the hex field, placed in screen coordinates, is drawn unscaled.
        super.method_25394(context, mouseX, mouseY, delta);
    }

    @Override
    public boolean method_25402(class_11909 click, boolean doubled)
    {
        // Virtual-space copy of the click; the unscaled original is still needed for the hex field
        // and for super.
        class_11909 scaledClick = this.scaleClick(click);
        Layout layout = this.layout();
        int mouseX = (int) scaledClick.comp_4798();
        int mouseY = (int) scaledClick.comp_4799();

        // The hex field lives in real screen coordinates, so it gets the unscaled click
        if (this.hexField != null && this.containsWidget(this.hexField, (int) click.comp_4798(), (int) click.comp_4799()))
            return super.method_25402(click, doubled);

        // Buttons 1 and 2 pan only when pressed inside the canvas card; anywhere else the press
        // goes to super.
        if (scaledClick.method_74245() == 1 || scaledClick.method_74245() == 2)
        {
            this.panning = layout.canvasArea().contains(mouseX, mouseY);
            return this.panning || super.method_25402(click, doubled);
        }

        if (scaledClick.method_74245() != 0)
            return super.method_25402(click, doubled);

        // buttons() rebuilds the rects from the current layout, so hit tests match exactly what
        // renderToolbar drew.
        for (EditorButton button : this.buttons(layout))
            if (button.rect().contains(mouseX, mouseY))
            {
                this.handleAction(button.action());
                return true;
            }

        // Palette and HSV tests come before the canvas; the first region hit consumes the click.
        if (this.selectPalette(layout, mouseX, mouseY))
            return true;

        if (this.selectHsv(layout, mouseX, mouseY))
            return true;

        // A press on the grid starts a stroke or a selection; points in the padding around the
        // grid fall through to super.
        if (this.paintAt(layout, scaledClick.comp_4798(), scaledClick.comp_4799()))
            return true;

        return super.method_25402(click, doubled);
    }

    @Override
    public boolean method_25403(class_11909 click, double offsetX, double offsetY)
    {
        class_11909 scaledClick = this.scaleClick(click);
        UiScale scale = this.uiScale();
        Layout layout = this.layout();
        // Drag offsets arrive in screen units and are divided by the scale so the canvas tracks
        // the cursor; at scale 1.5 a 30-unit drag moves pan by 20.
        double scaledOffsetX = offsetX / scale.scale();
        double scaledOffsetY = offsetY / scale.scale();

        if (this.panning)
        {
            this.panX += scaledOffsetX;
            this.panY += scaledOffsetY;
            return true;
        }

        // Button-0 drags keep painting; beginStroke's flag keeps each extra pixel from pushing its
        // own undo state.
        if (scaledClick.method_74245() == 0 && this.paintAt(layout, scaledClick.comp_4798(), scaledClick.comp_4799()))
            return true;

        // The hex field sits in screen coordinates, so super gets the unscaled drag.
        return super.method_25403(click, offsetX, offsetY);
    }

    @Override
    public boolean method_25406(class_11909 click)
    {
        // Clearing both flags here means the next drag starts a fresh selection and pushes a new
        // undo snapshot.
        this.selecting = false;
        this.strokeInProgress = false;
        // Sends at most one deferred texture update per stroke.
        this.bakePendingTexture();

        if (this.panning)
        {
            this.panning = false;
            return true;
        }

        return super.method_25406(click);
    }

    /**
     * Clears the flag before notifying, so repeated calls during one release or close notify only
     * once.
     */
    private void bakePendingTexture()
    {
        if (!this.pendingTextureBake)
            return;

        this.pendingTextureBake = false;
        this.capeTextureManager.markEditorDirty(class_310.method_1551());
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount)
    {
        UiScale scale = this.uiScale();
        Layout layout = this.layout();
        int scaledMouseX = scale.toVirtualX(mouseX);
        int scaledMouseY = scale.toVirtualY(mouseY);
        if (layout.canvasArea().contains(scaledMouseX, scaledMouseY))
        {
            double previous = this.zoom;
            // Each wheel unit changes zoom by 0.08, bounded to 0.45..3.0.
            this.zoom = clamp(this.zoom + verticalAmount * 0.08, 0.45, 3.0);
            double factor = this.zoom / previous;
            Rect area = layout.canvasArea();
            // Keep the point under the cursor fixed while zooming
            this.panX = (this.panX - (scaledMouseX - area.centerX())) * factor + (scaledMouseX - area.centerX());
            this.panY = (this.panY - (scaledMouseY - area.centerY())) * factor + (scaledMouseY - area.centerY());
            return true;
        }
        return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
    }

    @Override
    public boolean method_25404(class_11908 input)
    {
        // While the hex field has focus the key goes to it first; the digit shortcuts are for the canvas.
        if (this.hexField != null && this.hexField.method_25370())
            return super.method_25404(input);
        int key = keyCode(input);
        // Codes 49..57 map to favorite indices 0..8 by subtracting 49.
        if (key >= 49 && key <= 57)
        {
            this.selectFavorite(key - 49);
            return true;
        }
        // Code 48 also selects index 0, the same slot as code 49.
        if (key == 48)
        {
            this.selectFavorite(0);
            return true;
        }
        // Undo and redo share restoreHistory and differ only in which stack is the source and
        // which is the target.
        if (key == 90 && hasModifier(input, "control"))
        {
            this.restoreHistory(this.undoHistory, this.redoHistory);
            return true;
        }
        if (key == 89 && hasModifier(input, "control"))
        {
            this.restoreHistory(this.redoHistory, this.undoHistory);
            return true;
        }
        return super.method_25404(input);
    }

    @Override
    public void method_25419()
    {
        // Bake first so an unreleased stroke still reaches the manager before the upload request
        // and flush.
        this.bakePendingTexture();
        this.capeTextureManager.requestLocalUpload();
        this.capeTextureManager.flush(class_310.method_1551());
        // Hands the stored parent to the client's method_1507 as this screen closes.
        class_310.method_1551().method_1507(this.parent);
    }

    /**
     * Computes every region in virtual units; the whole Layout is rebuilt on each call, so nothing
     * here is cached between frames.
     */
    private Layout layout()
    {
        UiScale scale = this.uiScale();
        int width = scale.virtualWidth();
        int height = scale.virtualHeight();
        int availableWidth = Math.max(1, width - 16);
        int availableHeight = Math.max(1, height - 16);
        // The inner min/max pair never drops below the available size, so this reduces to min(960,
        // available). A 960x540 virtual space gives a 944x524 panel at (8, 8), footer at y 482,
        // work area from y 56 with height 414, and a canvas card 552 wide at x 144.
        int panelW = Math.min(TARGET_UI_WIDTH, Math.max(Math.min(640, availableWidth), availableWidth));
        int panelH = Math.min(TARGET_UI_HEIGHT, Math.max(Math.min(420, availableHeight), availableHeight));
        int panelX = Math.max(0, (width - panelW) / 2);
        int panelY = Math.max(0, (height - panelH) / 2);
        int footerY = panelY + panelH - FOOTER_HEIGHT - PANEL_PAD;
        int top = panelY + 48;
        // Work height and canvas width have a floor of 220 virtual units whatever the panel size.
        int workH = Math.max(220, footerY - top - PANEL_PAD);
        Rect left = new Rect(panelX + PANEL_PAD, top, LEFT_WIDTH, workH);
        Rect right = new Rect(panelX + panelW - RIGHT_WIDTH - PANEL_PAD, top, RIGHT_WIDTH, workH);
        Rect canvas = new Rect(left.x() + left.width() + PANEL_PAD, top, Math.max(220, right.x() - left.x() - left.width() - PANEL_PAD * 2), workH);
        Rect footer = new Rect(panelX + PANEL_PAD, footerY, panelW - PANEL_PAD * 2, FOOTER_HEIGHT);
        // Placed 92 below the side panel top, just under the HEX label that renderSidePanel draws
        // at +82.
        Rect hex = new Rect(right.x() + 16, right.y() + 92, right.width() - 32, 22);
        return new Layout(panelX, panelY, panelW, panelH, left, canvas, right, footer, hex);
    }

    private UiScale uiScale()
    {
        class_1041 window = class_310.method_1551().method_22683();
        float guiFactor = Math.max(1.0F, (float) window.method_4495());
        // The window's two dimensions are divided by 960 and 540, the smaller ratio kept and
        // divided by the GUI factor; values 1920 and 1080 with factor 2 give min(2, 2) / 2 = 1.0.
        float scale = Math.min((float) window.method_4489() / TARGET_UI_WIDTH, (float) window.method_4506() / TARGET_UI_HEIGHT) / guiFactor;
        // A zero, negative, NaN or infinite ratio falls back to 1 before clamping to 0.75..2.0.
        if (scale <= 0.0F || !Float.isFinite(scale))
            scale = 1.0F;
        scale = (float) clamp(scale, 0.75, 2.0);

        // Virtual size is the screen size divided by the scale, rounded and at least 1; at scale
        // 1.0 it equals field_22789 by field_22790.
        int virtualWidth = Math.max(1, Math.round(this.field_22789 / scale));
        int virtualHeight = Math.max(1, Math.round(this.field_22790 / scale));
        // Offsets center the rounded virtual area, absorbing the rounding left over; they are 0
        // whenever the division is exact.
        float offsetX = (this.field_22789 - virtualWidth * scale) / 2.0F;
        float offsetY = (this.field_22790 - virtualHeight * scale) / 2.0F;
        return new UiScale(scale, offsetX, offsetY, virtualWidth, virtualHeight);
    }

    /**
     * Inverse of UiScale.toVirtualX/Y: multiply by the scale, add the offset, round, and keep
     * sizes at least 1.
     */
    private Rect toScreenRect(Rect rect, UiScale scale)
    {
        return new Rect(
            Math.round(rect.x() * scale.scale() + scale.offsetX()),
            Math.round(rect.y() * scale.scale() + scale.offsetY()),
            Math.max(1, Math.round(rect.width() * scale.scale())),
            Math.max(1, Math.round(rect.height() * scale.scale()))
        );
    }

    private boolean containsWidget(class_342 widget, int mouseX, int mouseY)
    {
        // Edges are inclusive on all four sides, like Rect.contains.
        return mouseX >= widget.method_46426()
            && mouseX <= widget.method_46426() + widget.method_25368()
            && mouseY >= widget.method_46427()
            && mouseY <= widget.method_46427() + widget.method_25364();
    }

    private class_11909 scaleClick(class_11909 click)
    {
        UiScale scale = this.uiScale();
        // Keeps the click's third component unchanged and only replaces the coordinates.
        return new class_11909(scale.toVirtualX(click.comp_4798()), scale.toVirtualY(click.comp_4799()), click.comp_4800());
    }

    private void renderBackground(class_332 context)
    {
        context.method_25296(0, 0, this.field_22789, this.field_22790, 0xF0060A0E, 0xF00F1820);
    }

    private void renderShell(class_332 context, Layout layout)
    {
        fill(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), 0xE8070C11);
        drawBorder(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight(), 0xAA25D8FF);
        this.drawGridBackground(context, layout.panelX(), layout.panelY(), layout.panelWidth(), layout.panelHeight());
        context.method_27534(this.field_22793, class_2561.method_43471("screen.adaptivecapes.editor.title"), layout.panelX() + layout.panelWidth() / 2, layout.panelY() + 14, 0xFFFFFFFF);
        context.method_27534(this.field_22793, class_2561.method_43470("32x64"), layout.panelX() + layout.panelWidth() / 2, layout.panelY() + 30, CYAN);

        this.card(context, layout.leftPanel(), "Ferramentas");
        this.card(context, layout.canvasArea(), "Canvas");
        this.card(context, layout.sidePanel(), "Paleta");
        fill(context, layout.footer().x(), layout.footer().y(), layout.footer().width(), layout.footer().height(), PANEL_SOFT);
        drawBorder(context, layout.footer().x(), layout.footer().y(), layout.footer().width(), layout.footer().height(), BORDER);
    }

    private void renderToolbar(class_332 context, Layout layout, int mouseX, int mouseY)
    {
        for (EditorButton button : this.buttons(layout))
        {
            // Command actions carry a null tool and selectedTool is never null, so only tool
            // buttons can show as selected; others only show hover.
            boolean selected = button.action().tool == this.selectedTool;
            boolean hover = button.rect().contains(mouseX, mouseY);
            // Selected wins over hover, which wins over idle.
            int fillColor = selected ? 0xCC0A7890 : hover ? 0xBB1B3644 : 0x99152029;
            int borderColor = selected ? CYAN : hover ? 0xDD25D8FF : BORDER;
            fill(context, button.rect().x(), button.rect().y(), button.rect().width(), button.rect().height(), fillColor);
            drawBorder(context, button.rect().x(), button.rect().y(), button.rect().width(), button.rect().height(), borderColor);
            context.method_27534(this.field_22793, class_2561.method_43471(button.labelKey()), button.rect().centerX(), button.rect().y() + 8, 0xFFE9F9FF);
        }
    }

    private void renderCanvas(class_332 context, Layout layout)
    {
        // Cheap when nothing changed, since refreshCanvasCache returns early unless the dirty flag
        // is set.
        this.refreshCanvasCache();
        // Must equal the inset in pixelAt, or clicks would land on a different pixel than the one
        // drawn.
        Rect area = layout.canvasArea().inset(16, 28, 16, 16);
        fill(context, area.x(), area.y(), area.width(), area.height(), 0xFF050B10);
        drawBorder(context, area.x(), area.y(), area.width(), area.height(), 0x6625D8FF);

        double pixelSize = this.pixelSize(area);
        double originX = this.canvasOriginX(area, pixelSize);
        double originY = this.canvasOriginY(area, pixelSize);
        this.drawChecker(context, originX, originY, pixelSize);

        for (int y = 0; y < EDIT_HEIGHT; y++)
            for (int x = 0; x < EDIT_WIDTH; x++)
            {
                int color = this.canvasCache[y * EDIT_WIDTH + x];
                // Zero-alpha pixels are skipped so the checkerboard shows through; any nonzero
                // alpha is drawn.
                if ((color >>> 24) != 0)
                    fillPrecise(context, originX + x * pixelSize, originY + y * pixelSize, pixelSize, pixelSize, color);
            }
        this.drawPixelGrid(context, originX, originY, pixelSize);
        // The frame sits one unit outside the grid, with floor and ceil so it never cuts into edge
        // pixels.
        drawBorder(context, (int) Math.floor(originX) - 1, (int) Math.floor(originY) - 1, (int) Math.ceil(EDIT_WIDTH * pixelSize) + 2, (int) Math.ceil(EDIT_HEIGHT * pixelSize) + 2, CYAN);

        if (this.hoverPixelX >= 0 && this.hoverPixelY >= 0)
            drawBorder(context, (int) Math.floor(originX + this.hoverPixelX * pixelSize), (int) Math.floor(originY + this.hoverPixelY * pixelSize), Math.max(1, (int) Math.ceil(pixelSize)), Math.max(1, (int) Math.ceil(pixelSize)), 0xFFFFFFFF);
        if (this.selectionStartX >= 0 && this.selectionEndX >= 0)
        {
            // A selection can be dragged in any direction, so corners are normalized with min and
            // max; the +1 makes the box include the end pixel.
            int minX = Math.min(this.selectionStartX, this.selectionEndX);
            int minY = Math.min(this.selectionStartY, this.selectionEndY);
            int maxX = Math.max(this.selectionStartX, this.selectionEndX);
            int maxY = Math.max(this.selectionStartY, this.selectionEndY);
            drawBorder(context, (int) Math.round(originX + minX * pixelSize), (int) Math.round(originY + minY * pixelSize), Math.max(1, (int) Math.round((maxX - minX + 1) * pixelSize)), Math.max(1, (int) Math.round((maxY - minY + 1) * pixelSize)), 0xFFFFEC27);
        }
    }

    private void renderSidePanel(class_332 context, Layout layout, int mouseX, int mouseY)
    {
        Rect side = layout.sidePanel();
        // Offsets in this panel pair with the hit-test helpers: HSV grid at +136, favorites at
        // +226 under the label at +212, recents at +306 under the label at +292.
        context.method_27535(this.field_22793, class_2561.method_43471("label.adaptivecapes.editor_color"), side.x() + 16, side.y() + 32, CYAN);

        fill(context, side.x() + 16, side.y() + 48, 42, 32, this.selectedColor);
        drawBorder(context, side.x() + 16, side.y() + 48, 42, 32, 0xFFE9F9FF);
        context.method_27535(this.field_22793, class_2561.method_43470("HEX"), side.x() + 16, side.y() + 82, 0xFFBFD8E8);

        context.method_27535(this.field_22793, class_2561.method_43470("HSV"), side.x() + 16, side.y() + 122, CYAN);
        this.renderHsvPicker(context, layout);

        context.method_27535(this.field_22793, class_2561.method_43471("label.adaptivecapes.editor_favorites"), side.x() + 16, side.y() + 212, CYAN);
        for (int i = 0; i < this.favorites.length; i++)
        {
            Rect rect = this.favoriteRect(layout, i);
            boolean selected = this.favorites[i] == this.selectedColor;
            fill(context, rect.x(), rect.y(), rect.width(), rect.height(), this.favorites[i]);
            drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), selected ? 0xFFFFFFFF : BORDER);
            // Labels start at 1, so slot 0 reads 1, matching the digit key that selects it.
            context.method_27535(this.field_22793, class_2561.method_43470(Integer.toString(i + 1)), rect.x() + 6, rect.y() + 6, 0xAA000000);
        }

        context.method_27535(this.field_22793, class_2561.method_43471("label.adaptivecapes.editor_recent"), side.x() + 16, side.y() + 292, CYAN);
        for (int i = 0; i < this.recentColorCount; i++)
        {
            Rect rect = this.recentRect(layout, i);
            fill(context, rect.x(), rect.y(), rect.width(), rect.height(), this.recentColors[i]);
            drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), this.recentColors[i] == this.selectedColor ? 0xFFFFFFFF : BORDER);
        }

        this.renderPreview(context, layout);
    }

    private void renderPreview(class_332 context, Layout layout)
    {
        Rect side = layout.sidePanel();
        int y = side.y() + side.height() - 72;
        context.method_27535(this.field_22793, class_2561.method_43471("label.adaptivecapes.editor_preview"), side.x() + 16, y - 12, CYAN);
        fill(context, side.x() + 16, y, side.width() - 32, 60, 0x88101820);
        drawBorder(context, side.x() + 16, y, side.width() - 32, 60, BORDER);

        class_310 client = class_310.method_1551();
        // When client.field_1724 is null only a message is drawn, and the sway timer is left
        // alone.
        if (client.field_1724 == null)
        {
            this.drawTextClamped(context, class_2561.method_43471("message.adaptivecapes.preview_in_world"), side.x() + 26, y + 26, side.width() - 52, 0xFFBFD8E8);
            return;
        }

        long now = System.currentTimeMillis();
        // Interval in milliseconds from the configured FPS, with values below 1 treated as 1; 20
        // FPS gives 50 ms.
        long interval = 1000L / Math.max(1, this.capeTextureManager.config().editorPreviewFps());
        if (now >= this.nextPreviewUpdateMillis)
        {
            // Sway the virtual mouse so the preview player turns back and forth
            float rotation = (now % 6000L) / 6000.0F;
            this.previewMouseX = side.x() + side.width() / 2.0F + (float) Math.sin(rotation * Math.PI * 2.0) * 36.0F;
            this.nextPreviewUpdateMillis = now + interval;
        }
        class_490.method_2486(context, side.x() + 74, y + 2, side.x() + side.width() - 74, y + 58, 26, 0.15F, this.previewMouseX, y + 28, client.field_1724);
    }

    private void renderFooter(class_332 context, Layout layout)
    {
        Rect footer = layout.footer();
        String coord = this.hoverPixelX >= 0 ? "x:" + this.hoverPixelX + " y:" + this.hoverPixelY : "x:- y:-";
        // Zoom shows as a rounded percent, so 1.08 reads 108%; a blank status is replaced by the
        // fallback word.
        String text = "Zoom " + Math.round(this.zoom * 100.0) + "%  |  " + coord + "  |  " + this.selectedTool.label + "  |  " + (this.statusMessage.isBlank() ? "Pronto" : this.statusMessage);
        this.drawTextClamped(context, class_2561.method_43470(text), footer.x() + 14, footer.y() + 14, footer.width() - 28, 0xFFD4F7D9);
    }

    /**
     * Returns true whenever the point lies on the grid, even if nothing changed, so the click is
     * consumed; returns false for points off the grid so the caller can pass them on.
     */
    private boolean paintAt(Layout layout, double mouseX, double mouseY)
    {
        Pixel pixel = this.pixelAt(layout, mouseX, mouseY);
        if (pixel == null)
            return false;

        CapeData data = this.capeTextureManager.data();
        // Selection only records corners and never touches the texture.
        if (this.selectedTool == Tool.SELECT)
        {
            if (!this.selecting)
            {
                this.selectionStartX = pixel.x();
                this.selectionStartY = pixel.y();
                this.selecting = true;
            }
            this.selectionEndX = pixel.x();
            this.selectionEndY = pixel.y();
            this.statusMessage = class_2561.method_43471("message.adaptivecapes.selection_updated").getString();
            return true;
        }
        if (this.selectedTool == Tool.EYEDROPPER)
        {
            this.setSelectedColor(getEditorPixel(data, pixel.x(), pixel.y()), true);
            // Picking a value of exactly 0 switches to the eraser, any other value to the pencil.
            this.selectedTool = this.selectedColor == 0 ? Tool.ERASER : Tool.PENCIL;
            return true;
        }

        // The eraser writes 0, which has zero alpha and so is skipped by renderCanvas.
        int color = this.selectedTool == Tool.ERASER ? 0 : this.selectedColor;
        if (this.selectedTool == Tool.FILL)
        {
            // Checking for no change before beginStroke means dragging over pixels already in this
            // color pushes no undo state.
            if (getEditorPixel(data, pixel.x(), pixel.y()) == color)
                return true;
            // Fill joins the current stroke, so a press-and-drag fill touching several regions is
            // undone as one step.
            this.beginStroke();
            floodFillEditor(data, pixel.x(), pixel.y(), color);
        }
        else
        {
            if (getEditorPixel(data, pixel.x(), pixel.y()) == color)
                return true;
            this.beginStroke();
            setEditorPixel(data, pixel.x(), pixel.y(), color);
        }
        // Only the cache refresh and the deferred bake are flagged here; the manager hears of it
        // on release.
        this.canvasDirty = true;
        this.pendingTextureBake = true;
        return true;
    }

    private void handleAction(Action action)
    {
        switch (action)
        {
            case PENCIL -> this.selectedTool = Tool.PENCIL;
            case ERASER -> this.selectedTool = Tool.ERASER;
            case FILL -> this.selectedTool = Tool.FILL;
            case EYEDROPPER -> this.selectedTool = Tool.EYEDROPPER;
            case SELECT -> this.selectedTool = Tool.SELECT;
            case UNDO -> this.restoreHistory(this.undoHistory, this.redoHistory);
            case REDO -> this.restoreHistory(this.redoHistory, this.undoHistory);
            case CLEAR ->
            {
                // Clear pushes undo directly instead of through beginStroke, and markChanged
                // notifies the manager at once; the clear color matches prepareBlankCanvas.
                this.pushUndoState();
                this.capeTextureManager.data().clear(0xFFFFFFFF);
                this.markChanged(class_2561.method_43471("message.adaptivecapes.canvas_cleared").getString());
            }
            case SAVE -> this.saveCape();
            case BACK, DONE -> this.method_25419();
        }
    }

    private void saveCape()
    {
        class_310 client = class_310.method_1551();
        // Dropped because markEditorDirty is called directly below, so a later release sends
        // nothing extra.
        this.pendingTextureBake = false;
        // Applies whatever valid color is typed in the field before the manager is marked dirty
        // and flushed.
        this.applyHexField(false);
        this.capeTextureManager.markEditorDirty(client);
        this.capeTextureManager.flush(client);
        this.capeTextureManager.requestLocalUpload();
        this.statusMessage = class_2561.method_43471("message.adaptivecapes.cape_saved").getString();
        // The chat message is only sent when client.field_1705 exists.
        if (client.field_1705 != null)
            client.field_1705.method_1758(class_2561.method_43470("AdaptiveCaps: " + this.statusMessage), false);
    }

    /**
     * Used by clear and history restore, which notify the manager immediately instead of deferring
     * like paint strokes.
     */
    private void markChanged(String status)
    {
        this.canvasDirty = true;
        this.statusMessage = status;
        this.capeTextureManager.markEditorDirty(class_310.method_1551());
    }

    private boolean selectPalette(Layout layout, int mouseX, int mouseY)
    {
        // Favorites are tested before recents; the first rect containing the point wins.
        for (int i = 0; i < this.favorites.length; i++)
            if (this.favoriteRect(layout, i).contains(mouseX, mouseY))
            {
                this.selectFavorite(i);
                return true;
            }
        for (int i = 0; i < this.recentColorCount; i++)
            if (this.recentRect(layout, i).contains(mouseX, mouseY))
            {
                this.setSelectedColor(this.recentColors[i], true);
                // Always the pencil, since rememberRecent never stores a zero-alpha color.
                this.selectedTool = Tool.PENCIL;
                return true;
            }
        return false;
    }

    private void selectFavorite(int index)
    {
        // Indices outside the favorites array are ignored, so any key code mapping past it does
        // nothing.
        if (index < 0 || index >= this.favorites.length)
            return;
        this.setSelectedColor(this.favorites[index], true);
        this.selectedTool = this.selectedColor == 0 ? Tool.ERASER : Tool.PENCIL;
    }

    private void applyHexField(boolean showError)
    {
        Integer parsed = parseHexColor(this.hexField == null ? "" : this.hexField.method_1882());
        if (parsed == null)
        {
            // With showError false bad input leaves the status untouched; the text responder
            // always passes false.
            if (showError)
                this.statusMessage = class_2561.method_43471("message.adaptivecapes.invalid_color").getString();
            return;
        }
        // A valid hex entry that changes the color replaces favorite slot 0, the slot reached by
        // the keys 1 and 0; the field set to the color already selected leaves it.
        if (parsed != this.selectedColor)
            this.favorites[0] = parsed;
        // updateField false keeps the user's text as typed; otherwise ff0000 would be rewritten to
        // #FFFF0000 while typing.
        this.setSelectedColor(parsed, false);
        this.selectedTool = parsed == 0 ? Tool.ERASER : Tool.PENCIL;
        this.statusMessage = "";
    }

    /**
     * Main path for changing the color: keeps HSV and the recent list in step and optionally
     * rewrites the field text.
     */
    private void setSelectedColor(int color, boolean updateField)
    {
        this.selectedColor = color;
        this.updateHsvFromColor(color);
        this.rememberRecent(color);
        if (updateField && this.hexField != null)
            this.hexField.method_1852(toHex(color));
    }

    private EditorButton[] buttons(Layout layout)
    {
        Rect left = layout.leftPanel();
        // Tool buttons stack 31 units apart (24 high plus a 7 gap); history and clear start 8
        // units lower, and save and done are anchored to the panel bottom, also 31 apart. Each y
        // += inside the arguments advances before that rect is built.
        int x = left.x() + 12;
        int y = left.y() + 34;
        int w = left.width() - 24;
        int h = 24;
        int gap = 7;
        return new EditorButton[] {
            new EditorButton(new Rect(x, y, w, h), "button.adaptivecapes.brush", Action.PENCIL),
            new EditorButton(new Rect(x, y += h + gap, w, h), "button.adaptivecapes.eraser", Action.ERASER),
            new EditorButton(new Rect(x, y += h + gap, w, h), "button.adaptivecapes.fill", Action.FILL),
            new EditorButton(new Rect(x, y += h + gap, w, h), "button.adaptivecapes.eyedropper", Action.EYEDROPPER),
            new EditorButton(new Rect(x, y += h + gap, w, h), "Selecionar", Action.SELECT),
            new EditorButton(new Rect(x, y += h + gap + 8, w, h), "button.adaptivecapes.undo", Action.UNDO),
            new EditorButton(new Rect(x, y += h + gap, w, h), "button.adaptivecapes.redo", Action.REDO),
            new EditorButton(new Rect(x, y += h + gap, w, h), "button.adaptivecapes.clear", Action.CLEAR),
            new EditorButton(new Rect(x, left.y() + left.height() - 79, w, h), "button.adaptivecapes.save", Action.SAVE),
            new EditorButton(new Rect(x, left.y() + left.height() - 48, w, h), "button.adaptivecapes.done", Action.DONE)
        };
    }

    private void refreshCanvasCache()
    {
        // Skipped while clean, so a full re-read of 2048 pixels happens only after an edit.
        if (!this.canvasDirty)
            return;
        CapeData data = this.capeTextureManager.data();
        for (int y = 0; y < EDIT_HEIGHT; y++)
            for (int x = 0; x < EDIT_WIDTH; x++)
                this.canvasCache[y * EDIT_WIDTH + x] = getEditorPixel(data, x, y);
        this.canvasDirty = false;
    }

    private void pushUndoState()
    {
        // Every new edit clears redo, so redo only works directly after undos.
        this.undoHistory.push(this.captureState());
        // Trims from the tail, which holds the oldest snapshot, keeping at most 32.
        while (this.undoHistory.size() > MAX_HISTORY_STATES)
            this.undoHistory.removeLast();
        this.redoHistory.clear();
    }

    private void beginStroke()
    {
        // Only the first change of a stroke snapshots; the flag is cleared in method_25406.
        if (!this.strokeInProgress)
        {
            this.pushUndoState();
            this.strokeInProgress = true;
        }
    }

    private void restoreHistory(Deque<int[]> source, Deque<int[]> target)
    {
        // An empty source does nothing, not even a status change.
        if (source.isEmpty())
            return;
        // The current grid goes onto the opposite stack before applying, so undo followed by redo
        // returns to the same state.
        target.push(this.captureState());
        this.applyState(source.pop());
        this.markChanged(class_2561.method_43471("message.adaptivecapes.history_restored").getString());
    }

    private int[] captureState()
    {
        // Each entry comes from getEditorPixel, so only the top-left texel of each 2x2 block is
        // recorded.
        int[] state = new int[EDIT_WIDTH * EDIT_HEIGHT];
        CapeData data = this.capeTextureManager.data();
        for (int y = 0; y < EDIT_HEIGHT; y++)
            for (int x = 0; x < EDIT_WIDTH; x++)
                state[y * EDIT_WIDTH + x] = getEditorPixel(data, x, y);
        return state;
    }

    private void applyState(int[] state)
    {
        CapeData data = this.capeTextureManager.data();
        for (int y = 0; y < EDIT_HEIGHT; y++)
            for (int x = 0; x < EDIT_WIDTH; x++)
                setEditorPixel(data, x, y, state[y * EDIT_WIDTH + x]);
    }

    private void updateHoverPixel(Layout layout, int mouseX, int mouseY)
    {
        Pixel pixel = this.pixelAt(layout, mouseX, mouseY);
        this.hoverPixelX = pixel == null ? -1 : pixel.x();
        this.hoverPixelY = pixel == null ? -1 : pixel.y();
    }

    private Pixel pixelAt(Layout layout, double mouseX, double mouseY)
    {
        Rect area = layout.canvasArea().inset(16, 28, 16, 16);
        // Containment tests the int-truncated point; points in the padding between the inset area
        // and the grid still return null below.
        if (!area.contains((int) mouseX, (int) mouseY))
            return null;
        double pixelSize = this.pixelSize(area);
        // Floors relative to the origin; with origin 200 and size 5, x 207.3 gives floor(1.46) =
        // 1.
        int x = (int) Math.floor((mouseX - this.canvasOriginX(area, pixelSize)) / pixelSize);
        int y = (int) Math.floor((mouseY - this.canvasOriginY(area, pixelSize)) / pixelSize);
        return x >= 0 && x < EDIT_WIDTH && y >= 0 && y < EDIT_HEIGHT ? new Pixel(x, y) : null;
    }

    private double pixelSize(Rect area)
    {
        // Fits the grid into the area minus 20 units; an inset area of 520x370 gives min(15.625,
        // 5.47) = 5.47, times zoom, clamped to 2..28.
        double base = Math.min((area.width() - 20.0) / EDIT_WIDTH, (area.height() - 20.0) / EDIT_HEIGHT);
        // Flooring to whole units keeps every cell edge on an integer, so cells tile without gaps;
        // the example above becomes 5.
        return Math.floor(clamp(base * this.zoom, 2.0, 28.0));
    }

    private double canvasOriginX(Rect area, double pixelSize)
    {
        // Centers the grid and adds pan, rounded to a whole unit; area x 160, width 520 and size 5
        // give 160 + (520 - 160) / 2 = 340 before pan.
        return Math.round(area.x() + (area.width() - EDIT_WIDTH * pixelSize) / 2.0 + this.panX);
    }

    private double canvasOriginY(Rect area, double pixelSize)
    {
        return Math.round(area.y() + (area.height() - EDIT_HEIGHT * pixelSize) / 2.0 + this.panY);
    }

    private Rect favoriteRect(Layout layout, int index)
    {
        Rect side = layout.sidePanel();
        int size = 24;
        int gap = 8;
        // Five swatches per row at 32-unit steps, so indices 5..8 fall on a second row 32 units
        // lower.
        int x = side.x() + 16 + (index % 5) * (size + gap);
        int y = side.y() + 226 + (index / 5) * (size + gap);
        return new Rect(x, y, size, size);
    }

    private Rect recentRect(Layout layout, int index)
    {
        Rect side = layout.sidePanel();
        // One row of up to five swatches 32 units apart, indexed like recentColors.
        return new Rect(side.x() + 16 + index * 32, side.y() + 306, 24, 24);
    }

    private Rect hsvRect(Layout layout)
    {
        Rect side = layout.sidePanel();
        return new Rect(side.x() + 16, side.y() + 136, side.width() - 32, 50);
    }

    private Rect hueRect(Layout layout)
    {
        Rect hsv = this.hsvRect(layout);
        return new Rect(hsv.x(), hsv.y() + hsv.height() + 7, hsv.width(), 9);
    }

    private void renderHsvPicker(class_332 context, Layout layout)
    {
        Rect hsv = this.hsvRect(layout);
        // An 18x5 grid at the current hue: columns run saturation 0..1, rows run value 1 at the
        // top to 0 at the bottom.
        int columns = 18;
        int rows = 5;
        for (int row = 0; row < rows; row++)
        {
            float value = 1.0F - (float) row / (rows - 1);
            for (int column = 0; column < columns; column++)
            {
                float saturation = (float) column / (columns - 1);
                // Integer division spreads leftover width across columns so cells tile the rect
                // exactly.
                int left = hsv.x() + column * hsv.width() / columns;
                int right = hsv.x() + (column + 1) * hsv.width() / columns;
                int top = hsv.y() + row * hsv.height() / rows;
                int bottom = hsv.y() + (row + 1) * hsv.height() / rows;
                // & binds tighter than |, so the HSB result's alpha bits are replaced by full
                // opacity.
                context.method_25294(left, top, right, bottom, 0xFF000000 | Color.HSBtoRGB(this.hue, saturation, value) & 0xFFFFFF);
            }
        }
        drawBorder(context, hsv.x(), hsv.y(), hsv.width(), hsv.height(), BORDER);

        Rect hue = this.hueRect(layout);
        for (int column = 0; column < 36; column++)
        {
            int left = hue.x() + column * hue.width() / 36;
            int right = hue.x() + (column + 1) * hue.width() / 36;
            // Dividing by 35 rather than 36 makes the last of the 36 columns hue 1.0.
            context.method_25294(left, hue.y(), right, hue.y() + hue.height(), 0xFF000000 | Color.HSBtoRGB(column / 35.0F, 1.0F, 1.0F) & 0xFFFFFF);
        }
        drawBorder(context, hue.x(), hue.y(), hue.width(), hue.height(), BORDER);
    }

    private boolean selectHsv(Layout layout, int mouseX, int mouseY)
    {
        Rect hsv = this.hsvRect(layout);
        Rect hue = this.hueRect(layout);
        // The hue strip is tested before the grid; a strip 200 wide clicked 50 in gives hue 0.25.
        if (hue.contains(mouseX, mouseY))
            this.hue = (float) clamp((mouseX - hue.x()) / (double) Math.max(1, hue.width()), 0.0, 1.0);
        else if (hsv.contains(mouseX, mouseY))
        {
            this.saturation = (float) clamp((mouseX - hsv.x()) / (double) Math.max(1, hsv.width()), 0.0, 1.0);
            // Brightness is inverted so the top edge is 1 and the bottom edge is 0.
            this.brightness = 1.0F - (float) clamp((mouseY - hsv.y()) / (double) Math.max(1, hsv.height()), 0.0, 1.0);
        }
        else
            return false;
        float selectedHue = this.hue;
        float selectedSaturation = this.saturation;
        float selectedBrightness = this.brightness;
        // Sets the color directly rather than through setSelectedColor, so the picked HSV stays;
        // converting back through RGBtoHSB would reset hue to 0 for grays and black.
        this.selectedColor = 0xFF000000 | Color.HSBtoRGB(selectedHue, selectedSaturation, selectedBrightness) & 0xFFFFFF;
        this.rememberRecent(this.selectedColor);
        if (this.hexField != null)
            this.hexField.method_1852(toHex(this.selectedColor));
        this.hue = selectedHue;
        this.saturation = selectedSaturation;
        this.brightness = selectedBrightness;
        this.selectedTool = Tool.PENCIL;
        return true;
    }

    private void updateHsvFromColor(int color)
    {
        // Alpha is ignored; only the RGB channels feed the conversion.
        float[] hsv = Color.RGBtoHSB((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, null);
        this.hue = hsv[0];
        this.saturation = hsv[1];
        this.brightness = hsv[2];
    }

    private void rememberRecent(int color)
    {
        // Zero-alpha colors are never stored, and a color already at the front is a no-op.
        if ((color >>> 24) == 0 || this.recentColorCount > 0 && this.recentColors[0] == color)
            return;
        int existing = -1;
        for (int i = 0; i < this.recentColorCount; i++)
            if (this.recentColors[i] == color)
            {
                existing = i;
                break;
            }
        // An existing color at index i shifts entries 0..i-1 right by one; a new color shifts up
        // to four, dropping the last. Adding B to [A, B, C] gives [B, A, C]; adding F to a full
        // [A, B, C, D, E] gives [F, A, B, C, D].
        int moveCount = existing >= 0 ? existing : Math.min(this.recentColorCount, this.recentColors.length - 1);
        if (moveCount > 0)
            System.arraycopy(this.recentColors, 0, this.recentColors, 1, moveCount);
        this.recentColors[0] = color;
        // The count only grows for a new color and is capped at five.
        this.recentColorCount = Math.min(this.recentColors.length, this.recentColorCount + (existing < 0 ? 1 : 0));
    }

    private void prepareBlankCanvas()
    {
        // Overwrites every block of the grid with opaque white and notifies the manager right
        // away.
        CapeData data = this.capeTextureManager.data();
        for (int y = 0; y < EDIT_HEIGHT; y++)
            for (int x = 0; x < EDIT_WIDTH; x++)
                setEditorPixel(data, x, y, 0xFFFFFFFF);
        this.canvasDirty = true;
        this.capeTextureManager.markEditorDirty(class_310.method_1551());
    }

    private void drawChecker(class_332 context, double originX, double originY, double pixelSize)
    {
        int lightSquare = 0xFF1A252D;
        int darkSquare = 0xFF101820;
        for (int y = 0; y < EDIT_HEIGHT; y++)
            for (int x = 0; x < EDIT_WIDTH; x++)
                fillPrecise(context, originX + x * pixelSize, originY + y * pixelSize, pixelSize, pixelSize, ((x + y) & 1) == 0 ? lightSquare : darkSquare);
    }

    private void drawPixelGrid(class_332 context, double originX, double originY, double pixelSize)
    {
        if (pixelSize < 5.0)
            return;
        int color = 0x445A6A76;
        for (int x = 1; x < EDIT_WIDTH; x++)
        {
            int sx = (int) Math.round(originX + x * pixelSize);
            context.method_25294(sx, (int) Math.floor(originY), sx + 1, (int) Math.ceil(originY + EDIT_HEIGHT * pixelSize), color);
        }
        for (int y = 1; y < EDIT_HEIGHT; y++)
        {
            int sy = (int) Math.round(originY + y * pixelSize);
            context.method_25294((int) Math.floor(originX), sy, (int) Math.ceil(originX + EDIT_WIDTH * pixelSize), sy + 1, color);
        }
    }

    private void card(class_332 context, Rect rect, String title)
    {
        fill(context, rect.x(), rect.y(), rect.width(), rect.height(), PANEL);
        drawBorder(context, rect.x(), rect.y(), rect.width(), rect.height(), BORDER);
        context.method_25294(rect.x() + 1, rect.y() + 8, rect.x() + 5, rect.y() + rect.height() - 8, CYAN);
        context.method_27535(this.field_22793, class_2561.method_43470(title), rect.x() + 16, rect.y() + 12, CYAN);
    }

    private void drawGridBackground(class_332 context, int x, int y, int width, int height)
    {
        int color = 0x1200D9FF;
        for (int gx = x; gx < x + width; gx += 64)
            context.method_25294(gx, y, gx + 1, y + height, color);
        for (int gy = y; gy < y + height; gy += 36)
            context.method_25294(x, gy, x + width, gy + 1, color);
    }

    private void fill(class_332 context, int x, int y, int width, int height, int color)
    {
        // Negative width or height becomes an empty fill rather than a reversed rect.
        context.method_25294(x, y, x + Math.max(0, width), y + Math.max(0, height), color);
    }

    private void fillPrecise(class_332 context, double x, double y, double width, double height, int color)
    {
        // Floor for the start and ceil for the end make neighbouring cells touch, and each cell
        // covers at least one unit.
        int left = (int) Math.floor(x);
        int top = (int) Math.floor(y);
        int right = Math.max(left + 1, (int) Math.ceil(x + width));
        int bottom = Math.max(top + 1, (int) Math.ceil(y + height));
        context.method_25294(left, top, right, bottom, color);
    }

    private void drawTextClamped(class_332 context, class_2561 text, int x, int y, int maxWidth, int color)
    {
        context.method_27535(this.field_22793, class_2561.method_43470(this.ellipsis(text.getString(), maxWidth)), x, y, color);
    }

    private String ellipsis(String text, int maxWidth)
    {
        // Text that already fits is returned unchanged.
        if (this.field_22793.method_1727(text) <= maxWidth)
            return text;
        String suffix = "...";
        StringBuilder builder = new StringBuilder();
        // Greedy: appends characters while text plus the suffix fits; if even the suffix alone is
        // too wide, just the suffix is returned.
        for (int i = 0; i < text.length() && this.field_22793.method_1727(builder.toString() + text.charAt(i) + suffix) <= maxWidth; i++)
            builder.append(text.charAt(i));
        return builder + suffix;
    }

    // Each editor pixel maps to a 2x2 block of the portrait texture
    private static int getEditorPixel(CapeData data, int x, int y)
    {
        // Only the top-left texel of the block is read.
        return data.getPortraitPixel(x * 2, y * 2);
    }

    private static void setEditorPixel(CapeData data, int x, int y, int color)
    {
        // Writes all four texels of the 2x2 block, so editor pixel (3, 5) covers portrait (6..7,
        // 10..11).
        int portraitX = x * 2;
        int portraitY = y * 2;
        for (int oy = 0; oy < 2; oy++)
            for (int ox = 0; ox < 2; ox++)
                data.setPortraitPixel(portraitX + ox, portraitY + oy, color);
    }

    private void floodFillEditor(CapeData data, int startX, int startY, int color)
    {
        // Returns early when the start already has the fill color, which also means filled pixels
        // never match target again.
        int target = getEditorPixel(data, startX, startY);
        if (target == color)
            return;

        boolean[][] visited = new boolean[EDIT_WIDTH][EDIT_HEIGHT];
        Queue<Pixel> queue = new ArrayDeque<>();
        // Four-way breadth-first fill: neighbours are queued unchecked and filtered when removed,
        // with visited preventing repeat work.
        queue.add(new Pixel(startX, startY));
        while (!queue.isEmpty())
        {
            Pixel p = queue.remove();
            // Bounds, visited and color are checked on removal, so out-of-grid neighbours from
            // edge pixels are dropped here.
            if (p.x() < 0 || p.x() >= EDIT_WIDTH || p.y() < 0 || p.y() >= EDIT_HEIGHT || visited[p.x()][p.y()] || getEditorPixel(data, p.x(), p.y()) != target)
                continue;

            visited[p.x()][p.y()] = true;
            setEditorPixel(data, p.x(), p.y(), color);
            queue.add(new Pixel(p.x() + 1, p.y()));
            queue.add(new Pixel(p.x() - 1, p.y()));
            queue.add(new Pixel(p.x(), p.y() + 1));
            queue.add(new Pixel(p.x(), p.y() - 1));
        }
    }

    private static Integer parseHexColor(String input)
    {
        if (input == null)
            return null;
        // Surrounding whitespace and one leading # are allowed.
        String value = input.trim();
        if (value.startsWith("#"))
            value = value.substring(1);
        if (!HEX_COLOR_PATTERN.matcher(value).matches())
            return null;
        try
        {
            // Six digits get full alpha: ff0000 becomes 0xFFFF0000.
            if (value.length() == 6)
                return 0xFF000000 | Integer.parseUnsignedInt(value, 16);
            // Eight digits are read as ARGB through long, so values above 0x7FFFFFFF become
            // negative ints; seven digits return null.
            return value.length() == 8 ? (int) Long.parseLong(value, 16) : null;
        }
        catch (NumberFormatException ignored)
        {
            return null;
        }
    }

    private static String toHex(int color)
    {
        // Always eight uppercase digits including alpha, matching the nine-character field limit.
        return String.format("#%08X", color);
    }

    private static double clamp(double value, double min, double max)
    {
        return Math.max(min, Math.min(max, value));
    }

    private static void drawBorder(class_332 context, int x, int y, int width, int height, int color)
    {
        // Four one-unit lines drawn inside the rect's bounds.
        context.method_25294(x, y, x + width, y + 1, color);
        context.method_25294(x, y + height - 1, x + width, y + height, color);
        context.method_25294(x, y, x + 1, y + height, color);
        context.method_25294(x + width - 1, y, x + width, y + height, color);
    }

    private static int keyCode(Object input)
    {
        // Tries each accessor name reflectively and returns -1 when none yields a number, which
        // matches no key test in method_25404.
        return invokeInt(input, "keyCode", "key", "getKeyCode", "getKey");
    }

    private static boolean hasModifier(Object input, String name)
    {
        int modifiers = invokeInt(input, "modifiers", "getModifiers");
        // Only the name control is recognized, tested against bit value 2; any other name returns
        // false.
        return "control".equals(name) && (modifiers & 2) != 0;
    }

    // Tries each accessor name in turn, since the input type's method names vary
    private static int invokeInt(Object input, String... names)
    {
        // The first accessor returning a Number wins; missing methods, thrown exceptions and
        // non-number results move on to the next name.
        for (String name : names)
            try
            {
                Object value = input.getClass().getMethod(name).invoke(input);
                if (value instanceof Number number)
                    return number.intValue();
            }
            catch (ReflectiveOperationException | RuntimeException ignored)
            {
            }
        return -1;
    }

    /**
     * Each tool's label is shown in the footer status text.
     */
    private enum Tool
    {
        PENCIL("Lapis"),
        ERASER("Borracha"),
        FILL("Balde"),
        EYEDROPPER("Conta-gotas"),
        SELECT("Selecao");

        private final String label;

        Tool(String label)
        {
            this.label = label;
        }
    }

    /**
     * tool links a toolbar button to the tool it highlights; command actions carry null.
     */
    private enum Action
    {
        PENCIL(Tool.PENCIL),
        ERASER(Tool.ERASER),
        FILL(Tool.FILL),
        EYEDROPPER(Tool.EYEDROPPER),
        SELECT(Tool.SELECT),
        UNDO(null),
        REDO(null),
        CLEAR(null),
        SAVE(null),
        BACK(null),
        DONE(null);

        private final Tool tool;

        Action(Tool tool)
        {
            this.tool = tool;
        }
    }

    private record Rect(int x, int y, int width, int height)
    {
        boolean contains(int mouseX, int mouseY)
        {
            // Inclusive on both edges, so two rects sharing an edge both match and the first one
            // tested wins.
            return mouseX >= this.x
                && mouseX <= this.x + this.width
                && mouseY >= this.y
                && mouseY <= this.y + this.height;
        }

        int centerX()
        {
            return this.x + this.width / 2;
        }

        int centerY()
        {
            return this.y + this.height / 2;
        }

        Rect inset(int left, int top, int right, int bottom)
        {
            // Inset sizes never drop below 1, even when the insets exceed the rect.
            return new Rect(this.x + left, this.y + top, Math.max(1, this.width - left - right), Math.max(1, this.height - top - bottom));
        }
    }

    private record EditorButton(Rect rect, String labelKey, Action action)
    {
    }

    private record Layout(int panelX, int panelY, int panelWidth, int panelHeight, Rect leftPanel, Rect canvasArea, Rect sidePanel, Rect footer, Rect hexField)
    {
    }

    private record Pixel(int x, int y)
    {
    }

    private record UiScale(float scale, float offsetX, float offsetY, int virtualWidth, int virtualHeight)
    {
        int toVirtualX(double x)
        {
            // Subtracts the offset, divides by the scale and rounds; at scale 1.5 with offset 0,
            // screen x 300 becomes virtual 200.
            return Math.round(((float) x - this.offsetX) / this.scale);
        }

        int toVirtualY(double y)
        {
            return Math.round(((float) y - this.offsetY) / this.scale);
        }
    }
}
