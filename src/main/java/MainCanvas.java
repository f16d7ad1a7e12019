/*
 * Runs a small game shell on a full-screen canvas, driven by a loop thread that launch starts and
 * stop ends. Each loop tick consumes the key ids left by keyPressed and keyReleased, calls
 * handleKey and update for the current screen number, and asks for a repaint when needsRepaint is
 * set. paint then calls drawScreen and draws the soft key labels. setScreen is the only way to
 * switch screens: it runs exitScreen for the old number, then enterScreen for the new one. Sprites
 * come from two packed resource files decoded into animation, frame and part tables, and the
 * option choices are saved in a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Two threads touch these fields: the loop thread started by launch, and the system thread that
 * delivers key events and paint calls. The shared fields are plain fields with no synchronization.
 */
public class MainCanvas extends FullCanvas implements Runnable {
    /**
     * Milliseconds slept after every loop iteration, including paused ones. At 100 the loop ticks
     * at most about ten times a second.
     */
    public int frameDelay = 100;

    private MIDlet midlet;
    private boolean running;
    /**
     * While set, the loop only sleeps and does not advance tick.
     */
    private boolean paused;
    /**
     * Set by paint for the length of a draw. The loop waits up to four iterations for it to clear
     * before it ticks anyway.
     */
    private boolean painting;

    public int width;
    public int height;
    /**
     * The loop calls repaint only when this is set, and clears it first, so repeated requests
     * within one tick cause a single repaint.
     */
    public boolean needsRepaint;
    public Font font;
    public int fontHeight;
    /**
     * Animation index of the scroll arrow sprite. At -1, menus and text pages draw no arrows.
     */
    public int scrollSprite;
    /**
     * Animation index used for the soft key labels in paint. At -1, no labels are drawn.
     */
    public int softKeySprite;

    /**
     * Internal id of the key currently held down, or -1. keyReleased clears it only when the
     * released key matches.
     */
    public int heldKey;

    /**
     * Id of a key pressed since the loop last consumed input, or -1. The loop resets it after each
     * handleKey call.
     */
    public int pressedKey;

    /**
     * Id of a key released since the loop last consumed input, or -1. It is reset together with
     * pressedKey.
     */
    public int releasedKey;
    /**
     * Becomes true on the first tick that finds a key still held with no press or release pending.
     * From the next tick on, handleKey runs every tick while the key stays down, with pressedKey
     * at -1.
     */
    private boolean keyHeld;
    private int leftLabel;
    private int rightLabel;

    /**
     * Screen whose key, update and enter logic runs. It changes only through setScreen.
     */
    public int screen;
    /**
     * Screen that paint draws. It is -1 while setScreen is switching, so a paint in between draws
     * nothing.
     */
    private int drawScreen;

    /**
     * Counts loop iterations. Screens reset it on entry and use it as a timer of 20 ticks, and
     * menus pass it as the animation frame for arrows.
     */
    public int tick;

    /**
     * Created on the first update of screen 0. randomInt depends on it.
     */
    private Random random;

    public int listX;
    public int listY;
    public int listWidth;
    public int listHeight;
    public int itemHeight;
    /**
     * Index into itemLabels and itemVisible, not a position among the visible rows. -1 means
     * nothing is selected yet.
     */
    public int selectedIndex;

    public String[] itemLabels;

    /**
     * Parallel to itemLabels. Hidden entries are skipped by selection and drawing but keep their
     * index.
     */
    public boolean[] itemVisible;

    /**
     * For each option, the labels of its possible values. loadData always puts the sound labels
     * last.
     */
    private String[][] itemOptions;

    /**
     * Chosen value index for each option, parallel to itemOptions. It is stored as the last record
     * of the store.
     */
    public byte[] optionSelection;

    /**
     * Pages shown one at a time by screen 20. They must be set before switching to that screen.
     */
    public String[] textPages;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int textColor;
    public int pageIndex;
    /**
     * Screen entered after the last page is confirmed.
     */
    public int textEndScreen;
    /**
     * Screen entered when the right soft key is pressed on a text page.
     */
    public int backScreen;

    /**
     * Index 0 is the value playMusic treats as sound on and index 1 as sound off.
     */
    private static final String[] soundLabels = new String[] {
        "Звук: Вкл.",
        "Звук: Выкл."
    };

    /**
     * Last track handed to playMusic. It is kept even while sound is off, so confirming the
     * options can start it later.
     */
    private Object player = null;
    /**
     * Set once playMusic has handled a track with sound on. It guards stopMusic and the early
     * return for the same track.
     */
    private boolean musicPlaying = false;

    /**
     * Raw bytes of the layout resource, decoded into the three tables below.
     */
    private byte[] layoutData;
    /**
     * Raw bytes of the image resource. It is kept after loading because loadImages decodes images
     * from it on demand.
     */
    private byte[] imageData;
    /**
     * animations[anim][part][piece] holds a frame index. The pieces of one part are its animation
     * frames in order.
     */
    private short[][][] animations;
    /**
     * frames[frame][cell] holds {part index, x offset, y offset}. A frame draws every one of its
     * cells.
     */
    private short[][][] frames;
    /**
     * parts[p] holds {image index, source x, source y, width, height}, a rectangle within one
     * image.
     */
    private short[][] parts;
    /**
     * Decoded images, null until loadImages decodes one whose imageUsed flag is set.
     */
    private Image[] images;
    /**
     * Byte position of each image entry within imageData, counted from its start.
     */
    private int[] imageOffsets;
    private boolean[] imageUsed;

    /**
     * These four int tables are read from the image resource right after the offset table, in
     * order A, B, C, D.
     */
    private int[] valuesA;
    private int[] valuesB;
    private int[] valuesC;
    private int[] valuesD;

    /**
     * State of the text box last set by showText: its wrapped lines, position, width, height,
     * first shown line and color.
     */
    private String[] wrappedLines;
    private int textX;
    private int textY;
    private int textWidth;
    private int viewHeight;
    private int scrollOffset;
    private int strokeColor;

    /**
     * Default contents of every store record. Record id i+1 holds recordData[i], and the last
     * entry is the option selection.
     */
    private byte[][] recordData;

    /**
     * The first call sets up the canvas and starts the loop thread. Later calls only resume, so
     * the loop thread is never started twice.
     */
    public final void launch(MIDlet app) {
        try {
            if (!running) {
                midlet = app;
                // Runs before the canvas becomes current, so the size, font and first screen are
                // ready before any paint.
                initialize();
                Display.getDisplay(app).setCurrent(this);

                // The flags are set before the thread starts so that its first check of running
                // finds it true.
                running = true;
                paused = false;
                painting = false;
                new Thread(this).start();
            } else {
                resume();
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * The loop keeps running but skips ticks until resume clears the flag.
     */
    public final void pause() {
        paused = true;
    }

    /**
     * Clears all key state, so keys pressed or released while hidden trigger nothing, and forces a
     * fresh repaint.
     */
    private void resume() {
        needsRepaint = true;
        heldKey = -1;
        pressedKey = -1;
        releasedKey = -1;
        keyHeld = false;
        paused = false;
        painting = false;
    }

    /**
     * The loop finishes its current iteration, then leaves and destroys the MIDlet.
     */
    public final void stop() {
        running = false;
    }

    public final void hideNotify() {
        pause();
    }

    public final void showNotify() {
        resume();
    }

    /**
     * setScreen(0) comes last because screen entry and drawing use the size and font set above.
     */
    public void initialize() {
        width = getWidth();
        height = getHeight();
        needsRepaint = true;
        font = Font.getDefaultFont();
        fontHeight = font.getHeight();
        scrollSprite = -1;
        softKeySprite = -1;
        heldKey = -1;
        pressedKey = -1;
        releasedKey = -1;
        keyHeld = false;
        leftLabel = -1;
        rightLabel = -1;
        setScreen(0);
    }

    /**
     * Each iteration, in order: skip if paused, wait on an unfinished paint, advance tick, handle
     * keys, update, request a repaint, then sleep. RuntimeExceptions end only the current
     * iteration.
     */
    public final void run() {
        int idleCount = 0;

        while (running) {
            try {
                if (paused) {
                    Thread.sleep(frameDelay);
                    continue;
                }

                // Skip a few frames while a paint is still in progress
                if (painting && idleCount <= 3) {
                    idleCount++;
                    Thread.sleep(frameDelay);
                    continue;
                }
                idleCount = 0;

                tick++;

                // A release clears heldKey, which ends the auto-repeat state set below.
                if (heldKey == -1) {
                    keyHeld = false;
                }
                // One handleKey call serves both a pending press and a pending release, because
                // both fields are read inside it. Both are cleared afterwards.
                if ((keyHeld && heldKey != -1) || pressedKey != -1 || releasedKey != -1) {
                    handleKey();
                    pressedKey = -1;
                    releasedKey = -1;
                } else if (heldKey != -1) {
                    keyHeld = true;
                }

                // update runs after input, so a screen change made by a key takes effect in the
                // same tick.
                update();
                if (needsRepaint) {
                    needsRepaint = false;
                    repaint();
                }

                Thread.sleep(frameDelay);
            } catch (InterruptedException | RuntimeException e) {
            }
        }

        // Reached only after stop clears running, so the MIDlet is destroyed from the loop thread.
        midlet.notifyDestroyed();
    }

    public final void paint(Graphics graphics) {
        try {
            // Tells the loop a draw is running. The finally block clears it even when drawing
            // throws.
            painting = true;

            // Resets the clip to the whole screen, because drawClippedImage narrows it while
            // drawing sprites.
            graphics.setClip(0, 0, width, height);
            graphics.setFont(font);
            drawScreen(graphics);

            if (softKeySprite != -1) {

                // leftLabel and rightLabel are read once, so a concurrent setSoftKeyLabels cannot
                // change them between the check and the draw. The value selects part 2*leftLabel in
                // the lower left corner and part 2*rightLabel + 1 in the lower right corner. A value
                // of -1 hides that corner.
                int leftLabelCopy = leftLabel;
                int rightLabelCopy = rightLabel;
                graphics.setClip(0, 0, width, height);

                if (leftLabelCopy != -1) {
                    drawSprite(graphics, softKeySprite, leftLabelCopy * 2, 0, 0, height);
                }
                if (rightLabelCopy != -1) {
                    drawSprite(graphics, softKeySprite, rightLabelCopy * 2 + 1, 0, width, height);
                }
            }
        } catch (RuntimeException e) {
        } finally {
            painting = false;
        }
    }

    /**
     * A key that maps to 0 never replaces a pending press. For example, pressing fire then an
     * unmapped key before the next tick still delivers fire.
     */
    public final void keyPressed(int keyCode) {
        try {
            int key = mapKey(keyCode);

            if (pressedKey == -1 || key != 0) {
                heldKey = key;
                pressedKey = key;
            }
        } catch (RuntimeException e) {
        }
    }

    /**
     * heldKey is cleared only when the released key is the one being held, so releasing another
     * key keeps auto-repeat going.
     */
    public final void keyReleased(int keyCode) {
        try {
            int key = mapKey(keyCode);

            if (releasedKey == -1 || key != 0) {
                if (heldKey == key) {
                    heldKey = -1;
                }
                releasedKey = key;
            }
        } catch (RuntimeException e) {
        }
    }

    // Maps device key codes to internal ids: 1/2 soft keys, 3-7 directions and fire, 8/9 '*' and '#', 10-19 digits
    private int mapKey(int keyCode) {
        if (keyCode == -6 || Math.abs(keyCode) == -6) {
            return 1;
        }
        if (keyCode == -7 || Math.abs(keyCode) == -7) {
            return 2;
        }

        // Game actions are tested before the star, pound and digit codes, so a number key that
        // getGameAction reports as a direction returns the direction id.
        switch (getGameAction(keyCode)) {
            case Canvas.UP:
                return 3;
            case Canvas.RIGHT:
                return 6;
            case Canvas.DOWN:
                return 4;
            case Canvas.LEFT:
                return 5;
            case Canvas.FIRE:
                return 7;
            default:
                switch (keyCode) {
                    case Canvas.KEY_STAR:
                        return 8;
                    case Canvas.KEY_POUND:
                        return 9;
                    default:
                        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
                            // The digit value is added to 10, so KEY_NUM5 gives 15.
                            return 10 + (keyCode - Canvas.KEY_NUM0);
                        }
                        return 0;
                }
        }
    }

    /**
     * Each value picks a pair of parts in softKeySprite, and -1 hides that corner. paint shows the
     * change on its next call.
     */
    public final void setSoftKeyLabels(int left, int right) {
        leftLabel = left;
        rightLabel = right;
    }

    /**
     * drawScreen goes to -1 first so a paint during the switch draws nothing. exitScreen sees the
     * old screen number and enterScreen the new one. Calls from handleKey or update run inside the
     * loop thread, so a screen may switch again on its own first update.
     */
    public final void setScreen(int screenId) {
        drawScreen = -1;
        exitScreen();
        System.gc();
        screen = screenId;
        enterScreen();
        drawScreen = screenId;
        needsRepaint = true;
    }

    /**
     * Startup runs 0, 1, 2, 10, then the menu at 11. Screen 1 loads the options and saved records,
     * and screen 2 loads the graphics resources.
     */
    public void enterScreen() {
        switch (screen) {
            case 0:
                resetTimer();
                break;
            case 1:
            case 2:
                loadData();
                break;
            case 10:
                prepareTitle();
                break;
            case 11:
            case 12:
                buildMenu();
                break;
            case 19:
                buildOptionMenu();
                break;
            case 20:
                enterTextScreen();
                break;
            case 60:
                enterGameplay();
                break;
        }
    }

    /**
     * Only screen 99 runs an exit action, and enterScreen has no case for it.
     */
    public void exitScreen() {
        switch (screen) {
            case 99:
                exitGameplay();
                break;
        }
    }

    /**
     * Screens without a case ignore input.
     */
    public void handleKey() {
        switch (screen) {
            case 1:
            case 2:
                startTransition();
                break;
            case 10:
                skipTitle();
                break;
            case 11:
            case 12:
                handleMenuKey();
                break;
            case 19:
                onOptionKey();
                break;
            case 20:
                onTextKey();
                break;
        }
    }

    /**
     * Screens 60 and 99 share updateGameplay. Screen 0 switches to 1 on its first update.
     */
    public void update() {
        switch (screen) {
            case 0:
                initRandom();
                break;
            case 1:
            case 2:
                advanceTransition();
                break;
            case 10:
                advanceTitle();
                break;
            case 11:
            case 12:
                break;
            case 19:
                break;
            case 20:
                break;
            case 60:
            case 99:
                updateGameplay();
                break;
        }
    }

    /**
     * Switches on drawScreen rather than screen, so screens 60 and 99 draw nothing here.
     */
    public void drawScreen(Graphics graphics) {
        switch (drawScreen) {
            case 0:
                drawBackground(graphics);
                break;
            case 1:
            case 2:
                drawSplash(graphics);
                break;
            case 10:
                drawTitle(graphics);
                break;
            case 11:
            case 12:
                drawMenu(graphics);
                break;
            case 19:
                drawOptionMenu(graphics);
                break;
            case 20:
                drawTextScreen(graphics);
                break;
        }
    }

    /**
     * The result lies in 0 to bound-1, for example 0 to 5 for bound 6. A bound of zero or less
     * returns 0 without touching random.
     */
    public final int randomInt(int bound) {
        if (bound <= 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % bound;
    }

    private void resetTimer() {
        tick = 0;
    }

    /**
     * Runs on the first tick of screen 0, so that screen lasts one tick.
     */
    private void initRandom() {
        random = new Random();
        setScreen(1);
    }

    private void drawBackground(Graphics graphics) {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * Screen 1 builds itemOptions from the loaded options plus sound, and recordData from the
     * loaded records plus one zeroed option record. It then reads that record from the store. When
     * both loaders return null, itemOptions is {soundLabels}, recordData is one zero byte, and
     * store record 1 is read.
     */
    public void loadData() {
        tick = 0;
        switch (screen) {
            case 1: {
                int count = 0;
                String[][] options;
                byte[][] records;
                if ((options = loadOptions()) != null) {
                    count = options.length;
                }
                // The sound option is always appended last
                if (++count == 0) {
                    itemOptions = null;
                } else {
                    itemOptions = new String[count][];
                    if (options != null) {
                        for (int index = 0; index < options.length; ++index) {
                            itemOptions[index] = options[index];
                        }
                    }
                    itemOptions[count - 1] = soundLabels;
                }
                
                int recordCount = 0;
                if ((records = loadRecords()) != null) {
                    recordCount = records.length;
                }
                if (count > 0) {
                    ++recordCount;
                }
                recordData = new byte[recordCount][];
                if (records != null) {
                    for (int index = 0; index < records.length; ++index) {
                        recordData[index] = records[index];
                    }
                }
                if (count > 0) {
                    // Zero picks the first value of every option, which for sound is on.
                    recordData[recordCount - 1] = new byte[count];
                    for (int index = 0; index < count; ++index) {
                        recordData[recordCount - 1][index] = 0;
                    }
                }

                if (count > 0) {
                    byte[][] chunk = new byte[1][];
                    // The offset is the index of the option record in recordData, so store record
                    // id recordData.length is read. On a first run this creates the store.
                    readRecords(chunk, recordData.length - 1);
                    optionSelection = chunk[0];
                    break;
                }
                break;
            }
            case 2:
                loadResources();
                break;
        }
    }

    /**
     * Any press moves tick to 20, so the update in the same tick leaves the splash.
     */
    private void startTransition() {
        if (pressedKey != -1) {
            tick = 20;
        }
    }

    /**
     * Without a key, the switch comes after 20 ticks, about two seconds at the default frameDelay.
     */
    public void advanceTransition() {
        if (tick >= 20) {
            switch (screen) {
                case 1:
                    setScreen(2);
                    break;
                case 2:
                    setScreen(10);
                    break;
            }
        }
    }

    /**
     * Screen 1 is filled white and screen 2 black.
     */
    public void drawSplash(Graphics graphics) {
        switch (screen) {
            case 1:
                graphics.setColor(0xffffff);
                break;
            case 2:
                graphics.setColor(0);
                break;
        }
        graphics.fillRect(0, 0, width, height);
    }

    public void prepareTitle() {
        tick = 0;
    }

    private void skipTitle() {
        if (pressedKey != -1) {
            tick = 20;
        }
    }

    private void advanceTitle() {
        if (tick >= 20) {
            setScreen(11);
        }
    }

    public void drawTitle(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * setupLayout may put entries in itemLabels and itemVisible, and any left null get empty or
     * all-visible defaults. The main menu then gets three fixed entries appended. The first
     * visible entry is selected.
     */
    public void buildMenu() {
        itemLabels = null;
        itemVisible = null;
        setupLayout();

        if (itemLabels == null) {
            itemLabels = new String[0];
        }
        if (itemVisible == null) {
            int length = itemLabels.length;
            itemVisible = new boolean[length];
            for (int i = 0; i < length; ++i) {
                itemVisible[i] = true;
            }
        }

        if (screen == 11) {
            int count;
            String[] labels = new String[count = itemLabels.length + 3];
            boolean[] visible = new boolean[count];
            for (int index = 0; index < count - 3; ++index) {
                labels[index] = itemLabels[index];
                visible[index] = itemVisible[index];
            }
            labels[count - 3] = "Звук";
            labels[count - 2] = "Об игре";
            labels[count - 1] = "Выход";
            // The sound entry is shown only when there are options to edit.
            visible[count - 3] = itemOptions != null;
            visible[count - 2] = true;
            visible[count - 1] = true;
            itemLabels = labels;
            itemVisible = visible;
        }

        selectedIndex = -1;
        selectNext();

        if (screen == 11) {
            // The main menu shows only the left label, while other menus also show label 1 on the
            // right for going back.
            setSoftKeyLabels(0, -1);
        } else {
            setSoftKeyLabels(0, 1);
        }
    }

    /**
     * Keys 1 and 7 activate the selection and key 2 goes back from screen 12. Up and down move the
     * selection and request a repaint.
     */
    private void handleMenuKey() {
        switch (pressedKey) {
            case 1:
            case 7:
                onMenuSelect();
                break;
            case 2:
                if (screen == 12) {
                    setScreen(11);
                }
                break;
            case 3:
                selectPrev();
                needsRepaint = true;
                break;
            case 4:
                selectNext();
                needsRepaint = true;
                break;
        }
    }

    /**
     * Shows as many rows as fit, spaced evenly, and scrolls so the selection sits near the middle.
     * With listHeight 100, itemHeight 14 and 3 visible items, rows becomes 3 and the gap
     * (100-42)/4 = 14. With 5 rows, 10 visible items and selection 6, firstRow is 6-2 = 4, below
     * the limit of 5.
     */
    private void drawMenu(Graphics graphics) {
        drawMenuBackground(graphics);

        int visibleCount = 0;
        for (int index = 0; index < itemVisible.length; ++index) {
            if (itemVisible[index]) {
                ++visibleCount;
            }
        }

        int rows;
        if ((rows = listHeight / itemHeight) > visibleCount) {
            rows = visibleCount;
        }

        // Spreads the leftover height over rows+1 gaps, so the space above the first row equals
        // the space between rows.
        int gap = (listHeight - itemHeight * rows) / (rows + 1);

        int firstRow;
        if ((firstRow = selectedIndex - (rows - 1) / 2) < 0) {
            firstRow = 0;
        }
        if (firstRow > visibleCount - rows) {
            firstRow = visibleCount - rows;
        }

        int itemY = listY + gap;
        int seen = 0;
        for (int index = 0; index < itemVisible.length; ++index) {
            if (itemVisible[index]) {
                // Rows before firstRow are counted but not drawn, and the loop stops once rows
                // items have been passed.
                if (seen >= firstRow) {
                    drawItemText(graphics, index, listX, itemY);

                    // On the options screen the selected row gets arrows at both ends, parts 2 and
                    // 3, to show its value can be changed.
                    if (screen == 19 && index == selectedIndex && scrollSprite >= 0) {
                        int midY = itemY + itemHeight / 2;
                        drawSprite(graphics, scrollSprite, 2, tick, listX, midY);
                        drawSprite(graphics, scrollSprite, 3, tick, listX + listWidth, midY);
                    }

                    itemY += itemHeight + gap;
                }
                ++seen;
                if (seen >= firstRow + rows) {
                    break;
                }
            }
        }

        // The top arrow shows when rows are hidden above, the bottom arrow when rows are hidden
        // below.
        if (scrollSprite >= 0) {
            if (firstRow > 0) {
                drawSprite(graphics, scrollSprite, 0, tick, listX + listWidth / 2, listY);
            }
            if (firstRow < visibleCount - rows) {
                drawSprite(graphics, scrollSprite, 1, tick, listX + listWidth / 2, listY + listHeight);
            }
        }
    }

    /**
     * The default list fills the screen with rows two pixels taller than the font. Subclasses can
     * override it to supply game entries.
     */
    public void setupLayout() {
        listX = 0;
        listY = 0;
        listWidth = width;
        listHeight = height;
        itemHeight = fontHeight + 2;
    }

    /**
     * Counts from the end of the list. With no game entries the list has three items, so selecting
     * index 2 gives 1 and exits, index 1 gives 2 and opens screen 12, and index 0 gives 3 and
     * opens the options at 19.
     */
    public void onMenuSelect() {
        if (screen == 11) {
            // The last three entries are sound, about and exit
            switch (itemLabels.length - selectedIndex) {
                case 1:
                    // Music is stopped before the loop is told to end.
                    stopMusic();
                    stop();
                    break;
                case 2:
                    setScreen(12);
                    break;
                case 3:
                    setScreen(19);
                    break;
            }
        }
    }

    public void drawMenuBackground(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
    }

    /**
     * The selected item is drawn red and the others black, anchored at its top left.
     */
    public void drawItemText(Graphics graphics, int index, int x, int y) {
        if (index == selectedIndex) {
            graphics.setColor(0xff0000);
        } else {
            graphics.setColor(0);
        }
        graphics.drawString(itemLabels[index], x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Moves to the nearest visible item above. If there is none, the selection stays where it is.
     */
    private void selectPrev() {
        int index;
        for (index = selectedIndex - 1; index >= 0; --index) {
            if (itemVisible[index]) {
                break;
            }
        }
        if (index >= 0) {
            selectedIndex = index;
        }
    }

    /**
     * Moves to the nearest visible item below. With selectedIndex at -1 it picks the first visible
     * item, which is how menus set their start selection.
     */
    private void selectNext() {
        int index;
        for (index = selectedIndex + 1; index < itemVisible.length; ++index) {
            if (itemVisible[index]) {
                break;
            }
        }
        if (index < itemVisible.length) {
            selectedIndex = index;
        }
    }

    /**
     * Each row shows the label of its option's current value. This needs itemOptions and
     * optionSelection, which screen 1 loads.
     */
    private void buildOptionMenu() {
        int length = itemOptions.length;
        itemLabels = new String[length];
        itemVisible = new boolean[length];
        for (int i = 0; i < length; ++i) {
            itemLabels[i] = itemOptions[i][optionSelection[i]];
            itemVisible[i] = true;
        }
        selectedIndex = -1;
        selectNext();
        setSoftKeyLabels(0, 1);
    }

    /**
     * Key 1 saves the choices and applies the sound setting. Key 2 drops the changes by reading
     * the saved record back. Both return to the main menu.
     */
    private void onOptionKey() {
        switch (pressedKey) {
            case 1:
            case 2: {
                byte[][] chunk = new byte[1][];
                if (pressedKey == 1) {
                    chunk[0] = optionSelection;
                    writeRecords(chunk, recordData.length - 1);
                    // The sound option is always last, and value 0 means on.
                    if (optionSelection[itemOptions.length - 1] == 0) {
                        playMusic(player);
                    } else {
                        stopMusic();
                    }
                } else {
                    readRecords(chunk, recordData.length - 1);
                    optionSelection = chunk[0];
                }
                setScreen(11);
                break;
            }
            case 3:
            case 4:
                handleMenuKey();
                break;
            // Left steps back and right or fire step forward, wrapping around. With 2 values and
            // value 1 selected, right gives 2, which is above 1, so it wraps to 0.
            case 5:
            case 6:
            case 7: {
                int option = optionSelection[selectedIndex];
                if (pressedKey == 5) {
                    if (--option < 0) {
                        option = itemOptions[selectedIndex].length - 1;
                    }
                } else {
                    ++option;
                    if (option > itemOptions[selectedIndex].length - 1) {
                        option = 0;
                    }
                }
                // Only the memory copy changes here. The store is written when key 1 confirms.
                optionSelection[selectedIndex] = (byte) option;
                itemLabels[selectedIndex] = itemOptions[selectedIndex][option];
                needsRepaint = true;
                break;
            }
        }
    }

    private void drawOptionMenu(Graphics graphics) {
        drawMenu(graphics);
    }

    /**
     * Returning null leaves sound as the only option.
     */
    private static String[][] loadOptions() {
        return null;
    }

    /**
     * Starts at the first page with the default full-screen box, and shows both soft key labels.
     */
    private void enterTextScreen() {
        resetTextBox();
        pageIndex = 0;
        showText(textPages[pageIndex], boxX, boxY, boxWidth, boxHeight, textColor);
        setSoftKeyLabels(0, 1);
    }

    private void onTextKey() {
        switch (pressedKey) {
            case 1:
            case 7:
                // Moving past the last page leaves the text screen for textEndScreen.
                ++pageIndex;
                if (pageIndex < textPages.length) {
                    showText(textPages[pageIndex], boxX, boxY, boxWidth, boxHeight, textColor);
                    needsRepaint = true;
                } else {
                    setScreen(textEndScreen);
                }
                break;
            case 2:
                setScreen(backScreen);
                break;
            case 3:
                scrollUp();
                needsRepaint = true;
                break;
            case 4:
                scrollDown();
                needsRepaint = true;
                break;
        }
    }

    private void drawTextScreen(Graphics graphics) {
        fillBackground(graphics);
        drawText(graphics);
    }

    /**
     * The box fills the screen and the text is drawn in black.
     */
    public void resetTextBox() {
        boxX = 0;
        boxY = 0;
        boxWidth = width;
        boxHeight = height;
        textColor = 0;
    }

    public void fillBackground(Graphics graphics) {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, width, height);
    }

    public void enterGameplay() {
    }

    public void exitGameplay() {
    }

    public void updateGameplay() {
    }

    /**
     * Loads name + ".mid" from the MIDlet's resources as MIDI. Realizing and prefetching here cuts
     * the delay when playback starts. Returns null on a media or I/O error.
     */
    public final Object loadMusic(String name) {
        try {
            Player track;
            if ((track = Manager.createPlayer(midlet.getClass().getResourceAsStream(name + ".mid"), "audio/midi")) != null) {
                track.realize();
                track.prefetch();
            }
            return track;
        } catch (MediaException e) {
        } catch (IOException e) {
        }
        return null;
    }

    /**
     * A call for the track already playing does nothing. Any other playing track is stopped first.
     */
    public final void playMusic(Object music) {
        if (musicPlaying) {
            if (music == player) {
                return;
            }
            stopMusic();
        }
        // The track is remembered before the sound check so the options screen can start it later.
        player = music;

        // Sound switched off in the options
        if (optionSelection[itemOptions.length - 1] == 1) {
            return;
        }
        Player track = (Player) music;

        try {
            if (track != null) {
                // A loop count of -1 repeats the track until it is stopped.
                track.setLoopCount(-1);
                track.start();
            }
        } catch (MediaException e) {
        }
        // Set even for a null track, so a later call with the same null returns at once.
        musicPlaying = true;
    }

    /**
     * Does nothing unless playMusic has marked music as playing. The stored player is kept for
     * later restarts.
     */
    private void stopMusic() {
        if (!musicPlaying) {
            return;
        }
        Player current = (Player) player;

        try {
            if (current != null) {
                current.stop();
            }
        } catch (MediaException e) {
        }
        musicPlaying = false;
    }

    // Draws a region of an image, intersecting it with the current clip
    private static void drawClippedImage(Graphics graphics, Image image, int x, int y, int offsetX, int offsetY, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();

        if (x + width > clipX && x < clipX + clipWidth) {
            if (y + height > clipY && y < clipY + clipHeight) {
                int drawX = x;
                int drawY = y;
                if (drawX < clipX) {
                    drawX = clipX;
                }
                if (drawY < clipY) {
                    drawY = clipY;
                }
                int drawWidth = x + width - drawX;
                int drawHeight = y + height - drawY;
                if (drawX + drawWidth > clipX + clipWidth) {
                    drawWidth = (clipX + clipWidth) - drawX;
                }
                if (drawY + drawHeight > clipY + clipHeight) {
                    drawHeight = (clipY + clipHeight) - drawY;
                }
                graphics.setClip(drawX, drawY, drawWidth, drawHeight);
                graphics.drawImage(image, x - offsetX, y - offsetY, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
    }

    /**
     * Draws the digits with parts 0 to 9 of the sprite. align follows the Graphics anchors: 8
     * (RIGHT) places the last digit at x, 4 (LEFT) places the first digit at x, and any other
     * value centers the number. For 305, spacing 8 and align 4, x grows by 16, and 5, 0, 3 are
     * drawn at x+16, x+8 and x.
     */
    public final void drawNumber(Graphics graphics, int sprite, int number, int x, int y, int spacing, int align) {
        if (number == 0) {
            // The loop below draws nothing for zero, so zero needs its own single digit.
            drawSprite(graphics, sprite, 0, 0, x, y);
            return;
        }

        if (align != 8) {
            int temp = number;
            int digits = 0;
            while (temp > 0) {
                temp /= 10;
                ++digits;
            }
            if (align == 4) {
                x += spacing * (digits - 1);
            } else {
                x += (spacing * (digits - 1)) / 2;
            }
        }

        // Digits are drawn right to left
        while (number > 0) {
            drawSprite(graphics, sprite, number % 10, 0, x, y);
            number /= 10;
            x -= spacing;
        }
    }

    /**
     * Edge parts are drawn first and corners last, so corners cover the ends of the edges. Top and
     * bottom use parts 4 and 5, left and right 6 and 7, and corners 0 to 3. With width 40 and
     * stepX 8, top pieces are at x+8, x+16 and x+24.
     */
    public final void drawBorderSprites(Graphics graphics, int sprite, int x, int y, int width, int height, int stepX, int stepY) {
        for (int px = x + stepX; px < x + width - stepX; px += stepX) {
            drawSprite(graphics, sprite, 4, 0, px, y);
            drawSprite(graphics, sprite, 5, 0, px, y + height);
        }
        for (int py = y + stepY; py < y + height - stepY; py += stepY) {
            drawSprite(graphics, sprite, 6, 0, x, py);
            drawSprite(graphics, sprite, 7, 0, x + width, py);
        }
        drawSprite(graphics, sprite, 0, 0, x, y);
        drawSprite(graphics, sprite, 1, 0, x + width, y);
        drawSprite(graphics, sprite, 2, 0, x, y + height);
        drawSprite(graphics, sprite, 3, 0, x + width, y + height);
    }

    /**
     * Each resource starts with an int byte count followed by the data. The layout data holds
     * compressed shorts for the animation, frame and part tables. The image data holds plain
     * shorts and ints: the image offset table, then four int tables. Images are only indexed here
     * and decoded later by loadImages. An IOException stops reading and leaves later tables unset,
     * while any other throwable closes the stream and is rethrown.
     */
    private void loadResources() {
        DataInputStream stream = null;
        readFailed:
        {
            try {
                try {
                    stream = new DataInputStream(this.midlet.getClass().getResourceAsStream("d.x"));
                    layoutData = new byte[stream.readInt()];
                    stream.readFully(layoutData);
                    stream.close();

                    stream = new DataInputStream(this.midlet.getClass().getResourceAsStream("r.x"));
                    imageData = new byte[stream.readInt()];
                    stream.readFully(imageData);
                    stream.close();

                    stream = new DataInputStream(new ByteArrayInputStream(layoutData));

                    short animCount = readCompressedShort(stream);
                    animations = new short[animCount][][];
                    for (int anim = 0; anim < animCount; ++anim) {
                        short partCount = readCompressedShort(stream);
                        animations[anim] = new short[partCount][];
                        for (int part = 0; part < partCount; ++part) {
                            short pieceCount = readCompressedShort(stream);
                            animations[anim][part] = new short[pieceCount];
                            for (int piece = 0; piece < pieceCount; ++piece) {
                                animations[anim][part][piece] = readCompressedShort(stream);
                            }
                        }
                    }

                    short frameCount = readCompressedShort(stream);
                    frames = new short[frameCount][][];
                    for (int frame = 0; frame < frameCount; ++frame) {
                        short cellCount = readCompressedShort(stream);
                        // The inner length is fixed at 3 for part index, x offset and y offset.
                        frames[frame] = new short[cellCount][3];
                        for (int cell = 0; cell < cellCount; ++cell) {
                            frames[frame][cell][0] = readCompressedShort(stream);
                            frames[frame][cell][1] = readCompressedShort(stream);
                            frames[frame][cell][2] = readCompressedShort(stream);
                        }
                    }

                    short partTotal = readCompressedShort(stream);
                    parts = new short[partTotal][5];
                    for (int index = 0; index < partTotal; ++index) {
                        parts[index][0] = readCompressedShort(stream);
                        parts[index][1] = readCompressedShort(stream);
                        parts[index][2] = readCompressedShort(stream);
                        parts[index][3] = readCompressedShort(stream);
                        parts[index][4] = readCompressedShort(stream);
                    }

                    stream.close();

                    stream = new DataInputStream(new ByteArrayInputStream(imageData));

                    // Counts in the image data are plain two-byte shorts, unlike the layout data.
                    short imageCount = stream.readShort();
                    images = new Image[imageCount];
                    imageOffsets = new int[imageCount];
                    imageUsed = new boolean[imageCount];
                    for (int index = 0; index < imageCount; ++index) {
                        // Images start undecoded and unflagged, so nothing is decoded until flags
                        // are set.
                        images[index] = null;
                        imageOffsets[index] = stream.readInt();
                        imageUsed[index] = false;
                    }

                    short countA = stream.readShort();
                    valuesA = new int[countA];
                    for (int index = 0; index < countA; ++index) {
                        valuesA[index] = stream.readInt();
                    }
                    short countB = stream.readShort();
                    valuesB = new int[countB];
                    for (int index = 0; index < countB; ++index) {
                        valuesB[index] = stream.readInt();
                    }
                    short countC = stream.readShort();
                    valuesC = new int[countC];
                    for (int index = 0; index < countC; ++index) {
                        valuesC[index] = stream.readInt();
                    }
                    short countD = stream.readShort();
                    valuesD = new int[countD];
                    for (int index = 0; index < countD; ++index) {
                        valuesD[index] = stream.readInt();
                    }
                } catch (IOException e) {
                    break readFailed;
                }
            } catch (Throwable e) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e1) {
                }
                throw e;
            }
            try {
                stream.close();
            } catch (Exception e) {
            }
            return;
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Flags every image used by any cell of any frame of any part of the animation, so the next
     * loadImages decodes all of them.
     */
    public final void markImagesUsed(int anim) {
        for (int part = 0; part < animations[anim].length; ++part) {
            for (int piece = 0; piece < animations[anim][part].length; ++piece) {
                short frame = animations[anim][part][piece];
                for (int cell = 0; cell < frames[frame].length; ++cell) {
                    short image = parts[frames[frame][cell][0]][0];
                    imageUsed[image] = true;
                }
            }
        }
    }

    /**
     * Decodes every image whose flag is set and that is not yet decoded. The scroll and soft key
     * sprites are always flagged first, so the menu and the paint overlay can draw them.
     */
    public final void loadImages() {
        if (scrollSprite != -1) {
            markImagesUsed(scrollSprite);
        }
        if (softKeySprite != -1) {
            markImagesUsed(softKeySprite);
        }

        DataInputStream stream = null;
        readFailed:
        {
            try {
                try {
                    stream = new DataInputStream(new ByteArrayInputStream(imageData));
                    // Jumps to the first entry. Each entry is an int length followed by that many
                    // image bytes.
                    stream.skipBytes(imageOffsets[0]);
                    for (int index = 0; index < images.length; ++index) {
                        if (images[index] == null && imageUsed[index]) {
                            byte[] bytes = new byte[stream.readInt()];
                            stream.read(bytes);
                            images[index] = Image.createImage(bytes, 0, bytes.length);
                        } else if (index < images.length - 1) {
                            stream.skipBytes(imageOffsets[index + 1] - imageOffsets[index]);
                        }
                    }
                } catch (IOException ex) {
                    break readFailed;
                }
            } catch (Throwable e) {
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception e1) {
                }
                throw e;
            }
            try {
                stream.close();
            } catch (Exception e) {
            }
            return;
        }
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only clears the flags. Decoded images stay, and the next loadImages decodes just the newly
     * flagged ones.
     */
    public final void clearImageFlags() {
        for (int i = 0; i < imageUsed.length; ++i) {
            imageUsed[i] = false;
        }
    }

    /**
     * frameIndex is taken modulo the part's piece count, so passing tick loops the animation.
     * Every cell of the chosen frame draws its part rectangle at x, y plus the cell offset. The
     * images used must already be decoded by loadImages.
     */
    public final void drawSprite(Graphics graphics, int sprite, int part, int frameIndex, int x, int y) {
        int length = animations[sprite][part].length;
        short frame = animations[sprite][part][frameIndex % length];
        for (int cellIndex = 0; cellIndex < frames[frame].length; ++cellIndex) {
            short cell = frames[frame][cellIndex][0];
            int dx = frames[frame][cellIndex][1] + x;
            int dy = frames[frame][cellIndex][2] + y;
            short imageIndex = parts[cell][0];
            short srcX = parts[cell][1];
            short srcY = parts[cell][2];
            short srcW = parts[cell][3];
            short srcH = parts[cell][4];
            drawClippedImage(graphics, images[imageIndex], dx, dy, srcX, srcY, srcW, srcH);
        }
    }

    // One byte for non-negative values; otherwise a second byte follows and bit 6 of the first marks a negative value
    private static short readCompressedShort(DataInputStream stream) throws IOException {
        short value;
        if ((value = stream.readByte()) < 0) {
            short low = stream.readByte();
            if ((value & 0x40) == 0) {
                value = (short) (((value & 0x7f) << 8) | (low & 0xff));
            } else {
                value = (short) ((value << 8) | (low & 0xff));
            }
        }
        return value;
    }

    /**
     * Stores the box, starts at the top line and wraps the text to the box width once, so drawing
     * needs no wrapping work.
     */
    private void showText(String text, int x, int y, int width, int viewHeight, int strokeColor) {
        textX = x;
        textY = y;
        textWidth = width;
        this.viewHeight = viewHeight;
        scrollOffset = 0;
        this.strokeColor = strokeColor;
        wrappedLines = wrapText(text, width);
    }

    private void scrollUp() {
        if (scrollOffset > 0) {
            --scrollOffset;
        }
    }

    /**
     * The limit is the line count minus the lines that fit. With 12 lines and room for 5, the
     * offset stops at 7.
     */
    private void scrollDown() {
        if (scrollOffset < wrappedLines.length - viewHeight / fontHeight) {
            ++scrollOffset;
        }
    }

    /**
     * Shows at most as many lines as fit in viewHeight. The gap is the spare height per line plus
     * one, capped at 3, and the block is centered vertically. With viewHeight 100, font height 16
     * and 3 lines, the gap is (100-48)/3+1 = 18, capped to 3, and the first line is drawn at textY
     * + (100-48-12)/2 + 3 = textY + 23.
     */
    private void drawText(Graphics graphics) {
        int visibleLines;
        if ((visibleLines = viewHeight / fontHeight) > wrappedLines.length) {
            visibleLines = wrappedLines.length;
        }

        int gap;
        if ((gap = (viewHeight - fontHeight * visibleLines) / visibleLines + 1) > 3) {
            gap = 3;
        }

        int firstLine;
        // Clamps the scroll so the last screen never shows empty space below the final line.
        if ((firstLine = wrappedLines.length - visibleLines) > scrollOffset) {
            firstLine = scrollOffset;
        }

        graphics.setColor(strokeColor);
        int y = textY + (viewHeight - fontHeight * visibleLines - gap * (visibleLines + 1)) / 2 + gap;
        for (int line = 0; line < visibleLines; ++line) {
            graphics.drawString(wrappedLines[firstLine + line], textX, y, Graphics.TOP | Graphics.LEFT);
            y += fontHeight + gap;
        }

        if (scrollSprite >= 0) {
            if (firstLine > 0) {
                drawSprite(graphics, scrollSprite, 0, tick, textX + textWidth / 2, textY);
            }
            if (firstLine < wrappedLines.length - visibleLines) {
                drawSprite(graphics, scrollSprite, 1, tick, textX + textWidth / 2, textY + viewHeight);
            }
        }
    }

    // Splits text into lines fitting the width; '/' forces a line break
    private String[] wrapText(String text, int width) {
        Vector vector = new Vector();
        int index = 0;
        int pos = 0;
        while (pos < text.length()) {
            int start = pos;
            while (start < text.length() && text.charAt(start) == ' ') {
                ++start;
                if (start < text.length() && text.charAt(start) == '/') {
                    ++start;
                }
            }
            pos = findLineEnd(text, start, width);
            vector.addElement(text.substring(start, pos));
            if (pos < text.length() && text.charAt(pos) == '/') {
                ++pos;
            }
        }
        String[] lines = new String[vector.size()];
        for (int idx = 0; idx < vector.size(); ++idx) {
            lines[idx] = (String) vector.elementAt(idx);
        }
        return lines;
    }

    /**
     * Starts the search a number of characters in, estimated from maxWidth and the width of a
     * fixed sample string. It then extends end until the substring reaches maxWidth or passes the
     * text end, and steps back one. A '/' before that point ends the line at the '/'.
     */
    private int findLineEnd(String text, int start, int maxWidth) {
        int lineEnd = start;
        int slash = text.indexOf('/', start);
        int end;
        for (end = lineEnd + (maxWidth / font.stringWidth("В игру") + 1); end <= text.length() && font.substringWidth(text, start, end - start) < maxWidth; ++end) {
        }
        --end;
        if (slash != -1 && slash < end) {
            end = slash;
        } else if (text.length() < end) {
            end = text.length();
        }
        return end;
    }

    /**
     * Returning null leaves the option record as the only record.
     */
    public byte[][] loadRecords() {
        return null;
    }

    /**
     * Fills records with store records offset+1 onward, since record ids start at 1. If the store
     * does not exist, the defaults from recordData are used and the whole store is created from
     * them. On other store errors the array entries are left as they were.
     */
    public final void readRecords(byte[][] records, int offset) {
        RecordStore store = null;
        exit:
        {
            recordError:
            {
                try {
                    try {
                        store = RecordStore.openRecordStore("x", false);
                        for (int index = 0; index < records.length; ++index) {
                            records[index] = store.getRecord(offset + index + 1);
                        }
                    } catch (RecordStoreNotFoundException e) {
                        // First run: use the defaults and create the store
                        for (int index = 0; index < records.length; ++index) {
                            records[index] = recordData[offset + index];
                        }
                        createRecords();
                        break exit;
                    } catch (RecordStoreException e2) {
                        break recordError;
                    }
                } catch (Throwable e) {
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (Exception e3) {
                    }
                    throw e;
                }
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                }
                return;
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
            return;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Overwrites records offset+1 onward. If the store does not exist, the values go into
     * recordData first, so createRecords writes them along with the other defaults.
     */
    public final void writeRecords(byte[][] records, int offset) {
        RecordStore store = null;
        exit:
        {
            recordError:
            {
                try {
                    try {
                        store = RecordStore.openRecordStore("x", false);
                        for (int index = 0; index < records.length; ++index) {
                            store.setRecord(offset + index + 1, records[index], 0, records[index].length);
                        }
                    } catch (RecordStoreNotFoundException e) {
                        for (int index = 0; index < records.length; ++index) {
                            recordData[offset + index] = records[index];
                        }
                        createRecords();
                        break exit;
                    } catch (RecordStoreException e2) {
                        break recordError;
                    }
                } catch (Throwable e) {
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (Exception e3) {
                    }
                    throw e;
                }
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception e) {
                }
                return;
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
            return;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds every entry of recordData in order. A new record store numbers records from 1, so entry
     * i becomes record i+1, which the read and write methods depend on.
     */
    private void createRecords() {
        RecordStore store = null;
        exit:
        {
            try {
                try {
                    store = RecordStore.openRecordStore("x", true);
                    for (int i = 0; i < recordData.length; ++i) {
                        store.addRecord(recordData[i], 0, recordData[i].length);
                    }
                } catch (RecordStoreException e) {
                    break exit;
                }
            } catch (Throwable e) {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (Exception e1) {
                }
                throw e;
            }
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
            return;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes big-endian, so 0x01020304 becomes the bytes 01 02 03 04 at offset.
     */
    public static void writeInt(int value, byte[] bytes, int offset) {
        bytes[offset] = (byte) ((value & 0xff000000) >> 24);
        bytes[offset + 1] = (byte) ((value & 0xff0000) >> 16);
        bytes[offset + 2] = (byte) ((value & 0xff00) >> 8);
        bytes[offset + 3] = (byte) (value & 0xff);
    }

    /**
     * Masking each byte with 0xff stops sign extension, so the byte 0x80 adds 128 rather than
     * -128.
     */
    public static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16) | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }
}
