/*
 * Runs a tile-matching puzzle on a ring of columns drawn as a pseudo-3D block, built on the screen
 * state machine of MainCanvas. Screens 71 to 76 are the play states: enterScreen does one-time
 * setup, update advances them once per tick, drawScreen paints them and handleKey routes input,
 * while other screens fall through to the base class. After a move, scoreMatches scores the first
 * matches, then resolveMatches alternates dropTiles and checkMatches until the board settles and
 * play returns to screen 71. The tile, state and mark grids, all indexed [column][row], are shared
 * by the game logic and the drawing code. loadProgress, saveGame and saveHighScores must agree on
 * one byte layout across record buffers 0, 1 and 2.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class CrystalGame extends MainCanvas {
    /**
     * Loaded by loadData only for splash screen 1 and set to null on every other screen.
     */
    private Image splashImage1, splashImage2;

    /**
     * Zero hides the Continue item; 1 and 2 come from the main menu, and only 2 makes updatePlay
     * run the clock.
     */
    public int selectedMode;
    public int level;
    public int score;
    /**
     * Both scoring paths cap progress at this value, so progress never exceeds it.
     */
    public int progressTarget;
    public int progress;
    /**
     * Set to 300 by generateBoard, lowered once per update in mode 2 and raised by matches up to a
     * cap of 300.
     */
    public int timeLeft;
    public boolean continueSaved;

    /**
     * Created once by enterGameplay while null and dropped by exitGameplay.
     */
    public Image offscreen = null;
    public int topMargin;
    public int areaHeight;

    public int colorCount;
    /**
     * ringSize fixes the side length: the ring has four sides of ringSize - 1 columns, so cols is
     * (ringSize - 1) * 4.
     */
    public int ringSize, rows, cols, halfCols, selectedRow;
    /**
     * Row 0 is the bottom, since drawing subtracts 15 pixels per row. A value of -1 marks an empty
     * cell, which drawTile skips.
     */
    public byte[][] tiles;
    public byte[][] savedTiles;
    /**
     * 0 is at rest, 1 is matched and due for removal by dropTiles, and 2 is falling into place
     * after a drop.
     */
    public byte[][] cellStates;
    /**
     * Drawn as an overlay only while on screen 71.
     */
    public boolean[][] cellMarked;

    public boolean matchFound;
    public boolean hasGaps;
    public int bonus;
    public int previousMatches;
    /**
     * Counts matches since checkMoves last reset it; checkMatches adds to it and never clears it.
     */
    public int matchCount;
    public int combo;

    /**
     * Set to 8 by each scoring step and counted down in resolveMatches, which returns to play only
     * once it reaches 0.
     */
    public int animTimer;
    /**
     * Signed number of quarter turns still to run. The sign picks the direction, and
     * updateRotation steps it toward zero.
     */
    public int rotation;
    public boolean newRecord;


    /**
     * Two rows of five scores, one row per mode (row selectedMode - 1), kept in descending order
     * by initGameOver.
     */
    private int[][] highScores;

    /**
     * Runs once when a screen is entered; 72 and 73 reset tick, which their update steps count
     * from.
     */
    public final void enterScreen() {
        switch (super.screen) {
            case 71:
                checkMoves();
                break;
            case 72:
                scoreMatches();
                break;
            case 73:
                startRotation();
                break;
            case 74:
                initLevel();
                break;
            case 75:
                initLevelEnd();
                break;
            case 76:
                initGameOver();
                break;
            default:
                super.enterScreen();
                break;
        }
    }

    public final void exitScreen() {
        switch (super.screen) {
            default:
                super.exitScreen();
                break;
        }
    }

    /**
     * Only the play screen reads keys here; the animation screens ignore input.
     */
    public final void handleKey() {
        switch (super.screen) {
            case 71:
                handleInput();
                break;
            default:
                super.handleKey();
                break;
        }
    }

    public final void update() {
        switch (super.screen) {
            case 71:
                updatePlay();
                break;
            case 72:
                resolveMatches();
                break;
            case 73:
                updateRotation();
                break;
            case 74:
                updateReveal();
                break;
            case 75:
                updateLevelEnd();
                break;
            case 76:
                updateGameOver();
                break;
            default:
                super.update();
                break;
        }
    }

    public final void drawScreen(Graphics g) {
        switch (super.screen) {
            case 71:
                drawPlay(g);
                break;
            case 72:
                drawPlayWithScore(g);
                break;
            case 73:
                drawPlayTurning(g);
                break;
            case 74:
                drawReveal(g);
                break;
            case 75:
                drawLevelEnd(g);
                break;
            case 76:
                drawGameOver(g);
                break;
            default:
                super.drawScreen(g);
                break;
        }
    }

    /**
     * The base loading runs first. On screen 1 an IOException is caught, so the splash fields stay
     * as they were.
     */
    public final void loadData() {
        super.loadData();
        switch (screen) {
            case 1:
                try {
                    splashImage1 = Image.createImage("/1.png");
                    splashImage2 = Image.createImage("/2.png");
                } catch (IOException ex) {
                }
                break;
            default:
                splashImage1 = null;
                splashImage2 = null;
                // Every other screen resets the image flags, marks image set 0 and loads it.
                clearImageFlags();
                markImagesUsed(0);
                loadImages();
                break;
        }
    }

    /**
     * At tick 10 drawSplash switches from the first splash image to the second, so a repaint is
     * forced at that moment.
     */
    public final void advanceTransition() {
        if (screen == 1) {
            if (tick == 10) {
                needsRepaint = true;
            }
        }
        super.advanceTransition();
    }

    /**
     * Each image is centred. For example, a 100 pixel wide image on a 240 pixel screen is drawn at
     * x = (240 - 100) / 2 = 70.
     */
    public final void drawSplash(Graphics g) {
        g.setColor(0xffffff);
        g.fillRect(0, 0, super.width, super.height);
        switch (screen) {
            case 1:
                if (tick < 10) {
                    int x = (super.width - splashImage1.getWidth()) / 2;
                    int y = (super.height - splashImage1.getHeight()) / 2;
                    g.drawImage(splashImage1, x, y, Graphics.TOP | Graphics.LEFT);
                } else {
                    int x = (super.width - splashImage2.getWidth()) / 2;
                    int y = (super.height - splashImage2.getHeight()) / 2;
                    g.drawImage(splashImage2, x, y, Graphics.TOP | Graphics.LEFT);
                }
                break;
            case 2:
                drawSprite(g, 0, 0, 0, super.width / 2, super.height / 2);
                break;
        }
    }

    /**
     * Loading the saved game here sets selectedMode before the main menu decides whether to show
     * Continue.
     */
    public void prepareTitle() {
        super.prepareTitle();
        loadProgress();
    }

    public void setupLayout() {
        super.setupLayout();
        switch (screen) {
            case 11:
                // The order of these labels must match the selectedIndex cases in onMenuSelect for
                // screen 11.
                itemLabels = new String[4];
                itemLabels[0] = "Продолжить";
                itemLabels[1] = "Норм режим";
                itemLabels[2] = "На время";
                itemLabels[3] = "Рейтинг";
                itemVisible = new boolean[itemLabels.length];
                for (int i = 0; i < itemVisible.length; i++) {
                    itemVisible[i] = true;
                }
                // "Continue" is only offered when a saved game exists
                itemVisible[0] = selectedMode != 0;
                break;

            case 12:
                // Indices 0 to 3 select the four help pages built in onMenuSelect for screen 12.
                itemLabels = new String[4];
                itemLabels[0] = "Цель";
                itemLabels[1] = "Режимы";
                itemLabels[2] = "Режимы";
                itemLabels[3] = "Инфо";
                break;
        }
    }

    public final void onMenuSelect() {
        switch (super.screen) {
            case 11:
                switch (super.selectedIndex) {
                    case 0:
                        // Keeps the board read by loadProgress; updateGameplay sees this flag and
                        // skips level setup.
                        continueSaved = true;
                        setScreen(60);
                        break;
                    case 1:
                    case 2:
                        // Menu indices 1 and 2 become the mode number directly; mode 2 is the one
                        // whose clock runs in updatePlay, and initGameOver uses mode - 1 as the
                        // high score row.
                        selectedMode = super.selectedIndex;
                        level = 1;
                        score = 0;
                        continueSaved = false;
                        setScreen(60);
                        break;
                    case 3:
                        // Builds one page per mode listing each score with its 1-based rank, for
                        // example "1: 120/".
                        super.textPages = new String[2];
                        super.textPages[0] = "Норм режим//";
                        for (int i = 0; i < highScores[0].length; i++) {
                            super.textPages[0] += (i + 1) + ": " + highScores[0][i] + "/";
                        }
                        super.textPages[1] = "На время//";
                        for (int i = 0; i < highScores[1].length; i++) {
                            super.textPages[1] += (i + 1) + ": " + highScores[1][i] + "/";
                        }
                        // Both the end and the back action of text screen 20 return to the main
                        // menu.
                        super.textEndScreen = 11;
                        super.backScreen = 11;
                        setScreen(20);
                        break;
                    default:
                        super.onMenuSelect();
                        break;
                }
                return;

            case 12:
                // Every help index fills the same single page before the text screen opens.
                super.textPages = new String[1];
                switch (super.selectedIndex) {
                    case 0:
                        super.textPages[0] = "Двигайте кристаллическую плитку в окне влево или вправо на одну ячейку, так что бы три горизонтальные или вертикальные линиии связывались с цветом кубика, а также удалите линии с этими кубиками.//Ликвидируйте определенное кол-во кристаллов для перехода на следующий уровень.";
                        break;
                    case 1:
                        super.textPages[0] = "Игра включает в себя норм режим и режим на время. Нет ограничения по-времени в норм режиме, игра продолжается пока поле не устраниться до конца.//Режим на время. Каждый уровень имеет определенный срок времени для выполнения уровня, но оставшееся время засчитаеться под дополнительные баллы.";
                        break;
                    case 2:
                        super.textPages[0] = "Работа с меню:/Управление: Перемещение курсора/Левая \nсофт-клавиша: опции/правая софт-клавиша: для возврата в меню//Геймплей:/Управление: Выберите кристалл/Левая и Правая кнопки: Поворот кристалла/ОК или 5: поворот всех сторон блока/Левая софт-клавиша: В меню";
                        break;
                    case 3:
                        super.textPages[0] = "Перевод: Translator//Обслуживание клиентов тел: 000 -00000000/Обслуживание \nклиентов: service@mail.example";
                        break;
                }
                super.textEndScreen = 12;
                super.backScreen = 12;
                setScreen(20);
                return;
        }
        super.onMenuSelect();
    }

    public void enterGameplay() {
        super.enterGameplay();

        // Reusing an existing buffer means re-entering gameplay does not allocate a new
        // full-screen image.
        if (offscreen == null) {
            offscreen = Image.createImage(super.width, super.height);
        }

        setSoftKeyLabels(2, -1);
    }

    public final void exitGameplay() {
        super.exitGameplay();
        offscreen = null;
    }

    public void updateGameplay() {
        super.updateGameplay();
        // Screen 60 is where both menu choices arrive. Continuing goes straight to play, and a new
        // game goes to screen 74, whose entry runs initLevel.
        if (screen == 60) {
            if (continueSaved) {
                // continue the saved game
                cellStates = new byte[cols][rows];
                cellMarked = new boolean[cols][rows];
                for (int x = 0; x < cols; x++) {
                    for (int y = 0; y < rows; y++) {
                        cellStates[x][y] = 0;
                        cellMarked[x][y] = false;
                    }
                }
                buildBackground();
                setScreen(71);
            } else {
                setScreen(74);
            }
        } else {
            // Any other screen reaching this point goes back to the main menu.
            setScreen(11);
        }
    }

    // Builds a new board where no tile equals its left or lower neighbour
    public final void generateBoard() {
        // For example, ringSize 4 gives 12 columns, halfCols 6, and selectedRow rows / 2.
        cols = (ringSize - 1) * 4;
        halfCols = cols / 2;
        selectedRow = rows / 2;
        tiles = new byte[cols][rows];
        cellStates = new byte[cols][rows];
        cellMarked = new boolean[cols][rows];
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                // The outer loop runs once. The inner loop redraws a colour until it differs from
                // the left and the lower neighbour, so no two equal tiles touch along either axis.
                // Runs of three therefore cannot exist at the start, except where the ring wraps
                // from the last column to column 0.
                while (true) {
                    boolean valid = true;
                    byte r;
                    for (r = (byte) randomInt(colorCount); ; r = (byte) randomInt(colorCount)) {
                        valid = true;
                        if (i > 0) {
                            if (r == tiles[i - 1][j]) {
                                valid = false;
                            }
                        }
                        if (j > 0) {
                            if (r == tiles[i][j - 1]) {
                                valid = false;
                            }
                        }
                        if (valid) {
                            break;
                        }
                    }
                    tiles[i][j] = r;
                    cellStates[i][j] = 0;
                    cellMarked[i][j] = false;
                    break;
                }
            }
        }

        timeLeft = 300;
        buildBackground();
    }

    public void buildBackground() {
    }

    public final void drawBoard(Graphics g) {
        // The board height combines ring depth and rows. For example, ringSize 4 and rows 8 give
        // 14 * 12 + 8 = 176, and posY centres that height between topMargin and areaHeight.
        int iHeight = 14 * (ringSize + rows) + rows;
        int posX, posY;
        int dx = 14;
        posX = super.width / 2;
        posY = areaHeight - topMargin;
        posY -= iHeight;
        posY /= 2;
        posY += topMargin + 15 * (rows + 1);
        //Front
        for (int y = 0; y < rows; y++) {
            // Before screen 74, only the top tile of column 0 shows; screens from 74 upward draw
            // the whole column.
            if (super.screen >= 74 || y == rows - 1) {
                drawTile(g, 0, y, posX, posY - 15 * y);
            }
        }
        posY += 15;
        posY -= 8;
        // side faces, drawn back to front
        for (int x = 1; x < cols / 2; x++) {
            for (int y = 0; y < rows; y++) {
                // Hides the lower tiles of the first side columns. With ringSize 4 and rows 8,
                // column 1 skips rows below 6, column 2 skips rows below 7, and later columns draw
                // every row.
                if (super.screen >= 74 || !(x < ringSize - 1 && y < rows - (ringSize - x - 1))) {
                    drawTile(g, x, y, posX - dx, posY - 15 * y);
                    drawTile(g, cols - x, y, posX + dx, posY - 15 * y);
                }
            }
            if (x < ringSize - 1) {
                dx += 14;
            } else {
                dx -= 14;
            }
            posY += 7;
        }
        // Column cols / 2 comes back to the centre x and is painted last, on top of everything.
        for (int y = 0; y < rows; y++) {
            drawTile(g, cols / 2, y, posX, posY - 15 * y);
        }
    }

    private void drawTile(Graphics g, int x, int y, int iX, int iY) {
        if (tiles[x][y] < 0) {
            return;
        }
        if (cellStates[x][y] == 0) {
            drawSprite(g, 1, tiles[x][y], 0, iX, iY);
            if (super.screen == 71) {
                if (cellMarked[x][y]) {
                    drawSprite(g, 4, 0, 0, iX, iY);
                }
            }
        } else if (cellStates[x][y] == 1) {
            // The matched sprite takes tick as its frame, so it animates while resolveMatches
            // runs.
            drawSprite(g, 2, tiles[x][y], super.tick, iX, iY);
        } else if (cellStates[x][y] == 2) {
            // At tick 0 a falling tile is drawn 7 pixels above its cell and at tick 1 in place, so
            // it appears to drop in.
            iY -= 7 * (1 - super.tick);
            drawSprite(g, 1, tiles[x][y], 0, iX, iY);
        }
    }

    public final void saveBoard() {
        // Fresh arrays are filled by value, so later changes to tiles leave this copy as it was.
        savedTiles = new byte[cols][rows];
        for (int i = 0; i < cols; i++) {
            for (int j = 0; j < rows; j++) {
                savedTiles[i][j] = tiles[i][j];
            }
        }
    }

    /**
     * Runs on each return to screen 71, so the match count for the next move starts at zero.
     */
    public void checkMoves() {
        matchFound = false;
        hasGaps = false;
        matchCount = 0;
    }

    public void handleInput() {
        switch (super.pressedKey) {
            case 1:
                // Key 1 stores the current game through saveGame before leaving for screen 99.
                saveGame();
                setScreen(99);
                break;
        }
    }

    public void updatePlay() {
        if (selectedMode == 2) {
            // The time counts in updates, not seconds. At zero the game ends through screen 76.
            timeLeft--;
            if (timeLeft <= 0) {
                setScreen(76);
            }
            // Repaints only on even ticks, which halves redraws of the clock.
            if (super.tick % 2 == 0) {
                needsRepaint = true;
            }
        }
    }

    public void drawPlay(Graphics g) {
    }

    private void scoreMatches() {
        // First scoring of a move: m matches give (m + 1) * m * 5, e.g. 3 give 60. tick is reset
        // so resolveMatches starts its cadence from zero.
        tick = 0;
        combo = 1;
        animTimer = 8;
        bonus = (matchCount + 1) * matchCount * 5;
        score += bonus;

        // Progress and time grow by the match count, each clamped. For example, timeLeft 298 with
        // 3 matches becomes 300, not 301.
        progress += matchCount;
        if (progress > progressTarget) {
            progress = progressTarget;
        }
        timeLeft += matchCount;
        if (timeLeft > 300) {
            timeLeft = 300;
        }
        // Kept so that a chain in resolveMatches scores only matches found after this point.
        previousMatches = matchCount;
    }

    private void resolveMatches() {
        if (animTimer > 0) {
            animTimer--;
        }
        // Acts only once tick passes 1, then restarts it, so each drop or check step gets two
        // ticks of animation.
        if (tick > 1) {
            tick = 0;
            dropTiles();
            // Matches are checked only when the previous dropTiles saw no empty cell, so the board
            // never scores while tiles are still falling.
            if (!hasGaps) {
                checkMatches();
                if (!matchFound) {
                    if (animTimer == 0) {
                        setScreen(71);
                    }
                } else {
                    // chain reaction: score only the new matches, scaled by the combo
                    combo++;
                    animTimer = 8;
                    // For example, with previousMatches 3, matchCount 5 and combo 2, the bonus is
                    // (5 + 3 + 1) * 2 = 18, then 18 * 5 * 2 = 180 points, and progress and time
                    // each gain 2 * 2 = 4.
                    bonus = (matchCount + previousMatches + 1) * (matchCount - previousMatches);
                    bonus = bonus * 5 * combo;
                    score += bonus;

                    int points = (matchCount - previousMatches) * combo;
                    progress += points;
                    if (progress > progressTarget) {
                        progress = progressTarget;
                    }
                    timeLeft += points;
                    if (timeLeft > 300) {
                        timeLeft = 300;
                    }
                    previousMatches = matchCount;
                }
            }
        }
        needsRepaint = true;
    }

    public void drawPlayWithScore(Graphics g) {
    }

    // Marks runs of three equal tiles; horizontal runs wrap around the ring
    public final void checkMatches() {
        // matchCount is not reset here; it keeps counting from checkMoves, which is why chains
        // subtract previousMatches.
        matchFound = false;
        // Vertical runs are checked within each column only, starting at rows 0 up to rows - 3.
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows - 2; y++) {
                byte tile = tiles[x][y];
                if (tile == tiles[x][y + 1] && tile == tiles[x][y + 2]) {
                    matchFound = true;
                    matchCount++;
                    cellStates[x][y] = 1;
                    cellStates[x][y + 1] = 1;
                    cellStates[x][y + 2] = 1;
                }
            }
        }
        // Horizontal runs wrap around the ring. With 12 columns, x = 11 checks columns 11, 0 and
        // 1, and x = 10 checks 10, 11 and 0.
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                byte tile = tiles[x][y];
                int next = x + 1;
                if (next >= cols) {
                    next -= cols;
                }
                int after = x + 2;
                if (after >= cols) {
                    after -= cols;
                }
                if (tile == tiles[next][y] && tile == tiles[after][y]) {
                    matchFound = true;
                    // Overlapping runs each count, so a line of four equal tiles adds two matches.
                    matchCount++;
                    cellStates[x][y] = 1;
                    cellStates[next][y] = 1;
                    cellStates[after][y] = 1;
                }
            }
        }
    }

    // Removes matched tiles and lets each column drop by one, refilling from the top
    private void dropTiles() {
        // hasGaps is computed before the shift below. The call that fills the last gap still
        // reports true, and only the next call returns false and lets resolveMatches check
        // matches.
        hasGaps = false;
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                if (cellStates[x][y] == 1) {
                    tiles[x][y] = -1;
                }
                if (tiles[x][y] == -1) {
                    hasGaps = true;
                }
                cellStates[x][y] = 0;
            }
        }
        for (int x = 0; x < cols; x++) {
            int y;
            // find the highest empty cell of the column
            for (y = rows - 1; y >= 0 && tiles[x][y] >= 0; y--) {
            }
            if (y >= 0) {
                // Cells above the gap move down one row and are marked as falling. A fresh random
                // tile enters at the top, so each call closes one gap per column. For example,
                // with gaps at rows 5 and 2 of 8, it takes two calls to close them and a third to
                // report no gaps.
                for (int k = y; k < rows - 1; k++) {
                    tiles[x][k] = tiles[x][k + 1];
                    cellStates[x][k] = 2;
                }
                tiles[x][rows - 1] = (byte) randomInt(colorCount);
                cellStates[x][rows - 1] = 2;
            }
        }
    }

    private void startRotation() {
        // Restarts tick so that updateRotation's steps at ticks 2 and 4 are counted from entry.
        super.tick = 0;
    }

    // Turns the ring by one side: the columns move a quarter around
    private void updateRotation() {
        if (super.tick == 2) {
            // Each offset i within a side cycles its four matching columns (i, i + side, i + 2 *
            // side and i + 3 * side) by swapping column arrays. For example, with ringSize 4 and
            // rotation > 0, columns 0, 3, 6 and 9 take the old 3, 6, 9 and 0.
            int side = ringSize - 1;
            for (int i = 0; i < side; i++) {
                if (rotation > 0) {
                    byte[] column = tiles[i];
                    for (int k = 0; k < 3; k++) {
                        tiles[i + side * k] = tiles[i + side * (k + 1)];
                    }
                    tiles[i + side * 3] = column;
                } else {
                    byte[] column = tiles[i + side * 3];
                    for (int k = 3; k > 0; k--) {
                        tiles[i + side * k] = tiles[i + side * (k - 1)];
                    }
                    tiles[i] = column;
                }
            }
        }
        // A quarter turn ends at tick 4. While rotation is still nonzero, tick restarts for the
        // next quarter; otherwise play resumes.
        if (super.tick == 4) {
            if (rotation > 0) {
                rotation--;
            } else {
                rotation++;
            }
            if (rotation == 0) {
                setScreen(71);
            } else {
                super.tick = 0;
            }
        }
        needsRepaint = true;
    }

    public void drawPlayTurning(Graphics g) {
    }

    public final void paintRotation(Graphics g) {
        // Ticks 0 and 3 show the board at rest. Ticks 1 and 2 draw the in-between frames, with t
        // flipped for negative rotation so the same frames play in reverse.
        if (tick == 0 || tick == 3) {
            drawBoard(g);
            return;
        }

        int posX, posY, posX2, posY2;
        int t;
        if (rotation > 0) {
            t = tick;
        } else {
            t = 3 - tick;
        }
        // Half a side's width in pixels; it moves the centre column right at t 1 and left at t 2.
        posX = 7 * (ringSize - 1);
        posX2 = super.width / 2;
        if (t == 1) {
            posX2 += posX;
        } else {
            posX2 -= posX;
        }

        posY = areaHeight - topMargin;
        posY -= 14 * (ringSize + rows) + rows;
        posY /= 2;
        posY += topMargin + 15 * rows + 15;
        posY += 3 * (ringSize - 1) / 2;
        //Front
        for (int y = 0; y < rows; y++) {
            if (y == rows - 1) {
                drawRotatingTile(g, 0, y, posX2, posY - 15 * y);
            }
        }
        // The two halves of the ring step apart by 18 and 4 pixels across and by 3 and 9 pixels
        // down, and t swaps which half takes the larger step.
        if (t == 1) {
            posX = posX2 + 4;
            posX2 -= 18;
            posY2 = posY + 9;
            posY += 3;
        } else {
            posX = posX2 + 18;
            posX2 -= 4;
            posY2 = posY + 3;
            posY += 9;
        }
        // side faces
        for (int x = 1; x < cols / 2; x++) {
            for (int y = 0; y < rows; y++) {
                // Unlike drawBoard, this always hides the rows below rows - 2 of the first side
                // columns during a turn.
                if (!(x < ringSize - 1 && y < rows - 2)) {
                    drawRotatingTile(g, x, y, posX2, posY - 15 * y);
                    drawRotatingTile(g, cols - x, y, posX, posY2 - 15 * y);
                }
            }
            if (x < ringSize - 1) {
                if (t == 1) {
                    posX2 -= 18;
                    posX += 4;
                    posY += 3;
                    posY2 += 9;
                } else {
                    posX2 -= 4;
                    posX += 18;
                    posY += 9;
                    posY2 += 3;
                }
            } else {
                if (t == 1) {
                    posX2 += 4;
                    posX -= 18;
                    posY += 9;
                    posY2 += 3;
                } else {
                    posX2 += 18;
                    posX -= 4;
                    posY += 3;
                    posY2 += 9;
                }
            }
        }
        for (int y = 0; y < rows; y++) {
            drawRotatingTile(g, cols / 2, y, posX2, posY - 15 * y);
        }
    }

    private void drawRotatingTile(Graphics g, int x, int y, int iX, int iY) {
        // Uses the same tick mirroring as paintRotation, so the frame of the turning sprite
        // matches the board frame.
        int f;
        if (rotation > 0) {
            f = tick;
        } else {
            f = 3 - tick;
        }
        drawSprite(g, 3, tiles[x][y], f, iX, iY);
    }

    public void initLevel() {
    }

    public void updateReveal() {
    }

    public void drawReveal(Graphics g) {
    }

    // Remaining time counts as extra points
    public void initLevelEnd() {
        // In mode 1 updatePlay never lowers timeLeft, so this adds its value as raised by matches
        // and capped at 300.
        score += timeLeft;
    }

    public void updateLevelEnd() {
    }

    public void drawLevelEnd(Graphics g) {
    }

    // Inserts the score into the high score table of the current mode
    public void initGameOver() {
        // selectedMode must be 1 or 2 to pick a row. A score beats the table only if it is
        // strictly above the lowest entry; a tie leaves the table unchanged.
        int rank = highScores[selectedMode - 1].length - 1;
        if (score > highScores[selectedMode - 1][rank]) {
            newRecord = true;
            highScores[selectedMode - 1][rank] = score;
            // Moves the new score up past lower entries. For example, 350 entering [500, 400, 300,
            // 200, 100] replaces 100, then passes 200 and 300 to give [500, 400, 350, 300, 200].
            while (rank > 0 && score > highScores[selectedMode - 1][rank - 1]) {
                highScores[selectedMode - 1][rank] = highScores[selectedMode - 1][rank - 1];
                highScores[selectedMode - 1][rank - 1] = score;
                rank--;
            }
            saveHighScores();
        } else {
            newRecord = false;
        }
    }

    public void updateGameOver() {
    }

    public void drawGameOver(Graphics g) {
    }

    public final byte[][] loadRecords() {
        // The three zeroed buffers have the sizes that saveGame and saveHighScores write: 100
        // bytes for record 0, 200 for the board and 100 for the scores.
        byte[][] buffers = new byte[3][];
        buffers[0] = new byte[100];
        buffers[1] = new byte[200];
        buffers[2] = new byte[100];
        for (int i = 0; i < buffers.length; i++) {
            for (int j = 0; j < buffers[i].length; j++) {
                buffers[i][j] = 0;
            }
        }
        return buffers;
    }

    private void loadProgress() {
        // Record 0 holds twelve 4-byte ints at offsets 0 to 44 in the same order saveGame writes
        // them; both sides must change together.
        byte[][] data = new byte[3][];
        readRecords(data, 0);
        int i = 0;
        selectedMode = readInt(data[0], i);
        i += 4;
        level = readInt(data[0], i);
        i += 4;
        score = readInt(data[0], i);
        i += 4;
        progressTarget = readInt(data[0], i);
        i += 4;
        progress = readInt(data[0], i);
        i += 4;
        timeLeft = readInt(data[0], i);
        i += 4;
        halfCols = readInt(data[0], i);
        i += 4;
        selectedRow = readInt(data[0], i);
        i += 4;
        colorCount = readInt(data[0], i);
        i += 4;
        ringSize = readInt(data[0], i);
        i += 4;
        rows = readInt(data[0], i);
        i += 4;
        cols = readInt(data[0], i);
        i += 4;
        // The board is stored column by column at rows * x + y. For example, with 8 rows, cell (2,
        // 3) sits at byte 19. cols * rows must fit in the 200-byte buffer.
        tiles = new byte[cols][rows];
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                tiles[x][y] = data[1][rows * x + y];
            }
        }

        highScores = new int[2][5];
        for (int j = 0; j < 2; j++) {
            for (int k = 0; k < 5; k++) {
                // Score k of mode row j is at byte offset (5 * j + k) * 4. For example, the top
                // timed-mode score is at offset 20.
                highScores[j][k] = readInt(data[2], (5 * j + k) * 4);
            }
        }
    }

    public final void saveGame() {
        byte[][] data = new byte[2][];
        data[0] = new byte[100];
        for (int i = 0; i < data[0].length; i++) {
            data[0][i] = 0;
        }
        // The twelve ints take 48 of the 100 bytes; the rest stay zero.
        int i = 0;
        writeInt(selectedMode, data[0], i);
        i += 4;
        writeInt(level, data[0], i);
        i += 4;
        writeInt(score, data[0], i);
        i += 4;
        writeInt(progressTarget, data[0], i);
        i += 4;
        writeInt(progress, data[0], i);
        i += 4;
        writeInt(timeLeft, data[0], i);
        i += 4;
        writeInt(halfCols, data[0], i);
        i += 4;
        writeInt(selectedRow, data[0], i);
        i += 4;
        writeInt(colorCount, data[0], i);
        i += 4;
        writeInt(ringSize, data[0], i);
        i += 4;
        writeInt(rows, data[0], i);
        i += 4;
        writeInt(cols, data[0], i);
        i += 4;
        data[1] = new byte[200];
        for (i = 0; i < data[1].length; i++) {
            data[1][i] = 0;
        }
        // Uses the same column-major index that loadProgress reads back.
        for (int x = 0; x < cols; x++) {
            for (int y = 0; y < rows; y++) {
                data[1][rows * x + y] = tiles[x][y];
            }
        }

        // Passes the state and board as one two-element array starting at record 0; the high
        // scores are written separately as record 2.
        writeRecords(data, 0);
    }

    private void saveHighScores() {
        byte[][] data = new byte[1][];
        data[0] = new byte[100];
        for (int o = 0; o < data[0].length; o++) {
            data[0][o] = 0;
        }
        for (int j = 0; j < 2; j++) {
            for (int k = 0; k < 5; k++) {
                // Uses the offsets that loadProgress reads: ten ints in the first 40 bytes.
                writeInt(highScores[j][k], data[0], (5 * j + k) * 4);
            }
        }
        writeRecords(data, 2);
    }
}
