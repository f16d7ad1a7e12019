import javax.microedition.lcdui.Graphics;

/**
 * Scene controller: title screen, menu, text screens and the row-rotation puzzle.
 */
public final class GameScene extends CrystalGame {

    private Object introResource;

    // 0 = none, 1 = rotated left, 2 = rotated right
    private int pendingRotation;

    /**
     * Sets the sprite sets of the scroll arrows and the soft key labels.
     */
    public final void initialize() {
        super.initialize();

        this.scrollSprite = 20;
        this.softKeySprite = 21;
    }

    /**
     * Loads the title sprites and starts the title music.
     */
    public final void prepareTitle() {
        super.prepareTitle();
        this.clearImageFlags();
        this.markImagesUsed(5);
        this.loadImages();
        this.introResource = this.loadMusic("a");
        this.playMusic(this.introResource);
    }

    /**
     * Draws the title background and border frame.
     */
    public final void drawTitle(Graphics g) {
        // Two-tone sky
        g.setColor(0x4455BB);
        g.fillRect(0, 0, this.width, this.height);

        g.setColor(0x222266);
        g.fillRect(0, 0, this.width, this.height / 2);

        // Tiles along the horizon
        for (int tile = 0; tile <= this.width / 32; ++tile) {
            this.drawSprite(g, 5, 0, 0,
                    tile * 32, this.height / 2);
        }
        this.drawSprite(g, 5, 1, 0, this.width / 2, this.height / 2);

        g.setColor(0xFFCC00);
        // Border lines stop 48 px short of each corner, where the corner sprites are drawn.
        g.drawLine(48, 1, this.width - 48, 1);
        g.drawLine(48, this.height - 2, this.width - 48, this.height - 2);
        g.drawLine(1, 48, 1, this.height - 48);
        g.drawLine(this.width - 2, 48, this.width - 2, this.height - 48);

        g.setColor(0x554411);
        g.drawLine(2, 48, 2, this.height - 48);
        g.drawLine(this.width - 3, 48, this.width - 3, this.height - 48);

        this.drawSprite(g, 5, 2, 0, 0, 0);
        this.drawSprite(g, 5, 3, 0, this.width, 0);
        this.drawSprite(g, 5, 4, 0, 0, this.height);
        this.drawSprite(g, 5, 5, 0, this.width, this.height);
    }

    /**
     * Loads the menu sprites.
     */
    public final void buildMenu() {
        super.buildMenu();
        this.clearImageFlags();
        this.markImagesUsed(6);
        this.loadImages();
    }

    /**
     * Sets the menu item height.
     */
    public final void setupLayout() {
        super.setupLayout();
        // This leaves room for the 2 px inset fill and for the text drawn 4 px below the item top.
        this.itemHeight = this.fontHeight + 6;
    }

    /**
     * Draws the tiled menu background.
     */
    public final void drawMenuBackground(Graphics g) {
        int stepCount;
        int leftX;
        int rightX;
        g.setColor(0x9999CC);
        g.fillRect(0, 0, this.width, this.height);

        // Columns of tiles spreading out from the centre
        stepCount = this.width / 48;
        // Odd counts round up to even, so with width 240 the 5 steps become 6. Columns sit 24 px
        // apart, out to 144 px on each side of the centre.
        if (stepCount % 2 == 1) {
            ++stepCount;
        }
        for (int step = 0; step <= stepCount; ++step) {
            leftX = this.width / 2 - step * 24;
            rightX = this.width / 2 + step * 24;
            for (int tileRow = 0; tileRow <= this.height / 24; ++tileRow) {
                if (tileRow == 0) {
                    this.drawSprite(g, 6, 0, 0,
                            leftX, this.height);
                    this.drawSprite(g, 6, 1, 0,
                            rightX, this.height);
                } else {
                    this.drawSprite(g, 6, 2, 0,
                            leftX, this.height - tileRow * 24);
                    this.drawSprite(g, 6, 3, 0,
                            rightX, this.height - tileRow * 24);
                }
            }
            // The top decoration goes on every other column, 48 px apart.
            if (step % 2 == 0) {
                this.drawSprite(g, 6, 8, 0,
                        leftX, 0);
                this.drawSprite(g, 6, 8, 0,
                        rightX, 0);
            }
        }
    }

    /**
     * Draws one menu item, highlighted when selected.
     */
    public final void drawItemText(Graphics g, int index, int offset, int y) {
        // Items are 100 px wide and centred, and the fill sits 2 px inside the frame on every
        // side.
        int x = (this.width - 100) / 2;
        if (index == this.selectedIndex) {
            g.setColor(0xBBBBFF);
            g.fillRect(x + 2, 2 + y, 100 - 4, this.itemHeight - 4);
            this.drawBorderSprites(g, 7,
                    x, y, 100, this.itemHeight, 16, 8);
        } else {
            g.setColor(0x5544CC);
            g.fillRect(x + 2, 2 + y, 100 - 4, this.itemHeight - 4);
            this.drawBorderSprites(g, 8,
                    x, y, 100, this.itemHeight, 16, 8);
        }
        int textX = (this.width - this.font.stringWidth(this.itemLabels[index])) / 2;
        if (index == this.selectedIndex) {
            g.setColor(0x000000);
        } else {
            g.setColor(0xDDDDAA);
        }
        g.drawString(this.itemLabels[index], textX, y + 4, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Sets the text box bounds.
     */
    public final void resetTextBox() {
        // The 27 px margins keep the text inside the light panel that fillBackground fills
        // from x 25 to width - 25.
        this.boxX = 27;
        this.boxY = 16;
        this.boxWidth = this.width - 54;
        this.boxHeight = this.height - 28;
        this.textColor = 0;
    }

    /**
     * Draws the text screen background with side walls.
     */
    public final void fillBackground(Graphics g) {
        g.setColor(0x9999CC);
        g.fillRect(0, 0, this.width, this.height);
        g.setColor(0xDDDDEE);
        g.fillRect(25, 0, this.width - 50, this.height - 10);

        for (int tileRow = 0; tileRow <= this.height / 20; ++tileRow) {
            if (tileRow == 0) {
                this.drawSprite(g, 6, 4, 0, 0,
                        this.height);
                this.drawSprite(g, 6, 5, 0, this.width,
                        this.height);
            } else {
                this.drawSprite(g, 6, 6, 0, 0,
                        this.height - tileRow * 20);
                this.drawSprite(g, 6, 7, 0, this.width,
                        this.height - tileRow * 20);
            }
        }
        // Steps run to width / 96 + 1 at 48 px spacing, one step past half the width, so the
        // top row reaches both edges.
        for (int step = 0; step <= this.width / 96 + 1; ++step) {
            this.drawSprite(g, 6, 8, 0,
                    this.width / 2 - step * 48, 0);
            this.drawSprite(g, 6, 8, 0,
                    this.width / 2 + step * 48, 0);
        }
    }

    /**
     * Sets the board origin.
     */
    public final void enterGameplay() {
        super.enterGameplay();
        this.topMargin = 16;
        this.areaHeight = this.height - 18;
    }

    /**
     * Highlights the selected row once the board is shown.
     */
    public final void updateGameplay() {
        super.updateGameplay();

        if (this.screen == 71) {
            for (int column = 0; column < this.cols; ++column) {
                this.cellMarked[column][this.selectedRow] = true;
            }
        }
    }

    /**
     * Renders the level background into the off-screen image.
     */
    public final void buildBackground() {
        Graphics graphics = this.offscreen.getGraphics();
        // level is expected to be non-negative. A negative remainder would hit default, keep the
        // previous colour and give a tile set below 9.
        switch (this.level % 4) {
            case 0:
                graphics.setColor(0x77DDFF);
                break;
            case 1:
                graphics.setColor(0x0055DD);
                break;
            case 2:
                graphics.setColor(0xFFDD88);
                break;
            case 3:
                graphics.setColor(0x9933BB);
                break;
            default:
                break;
        }
        graphics.fillRect(0, 0, this.width, this.height);
        switch (this.level % 4) {
            case 0:
                graphics.setColor(0x33BBFF);
                break;
            case 1:
                graphics.setColor(0x0044CC);
                break;
            case 2:
                graphics.setColor(0xFFCC88);
                break;
            case 3:
                graphics.setColor(0x440055);
                break;
            default:
                break;
        }
        graphics.fillRect(0, 0, this.width, this.height / 2);
        // Levels cycle through four palettes and tile sets 9 to 12.
        int tileSet = 9 + this.level % 4;
        this.clearImageFlags();
        this.markImagesUsed(tileSet);
        this.markImagesUsed(13);
        this.markImagesUsed(14);
        this.loadImages();
        int horizonY = (this.height - 96) / 2;
        for (int x = 0; x < this.width; x += 32) {
            this.drawSprite(graphics, tileSet, 0, 0, x, horizonY);
        }

        // Randomly placed decorations along both sides
        for (int y = 0; y < this.height; y += 96) {
            int leftX = 0 - this.randomInt(16);
            this.drawSprite(graphics, tileSet, this.randomInt(3) + 1, 0, leftX, y + this.randomInt(32));
            int rightX = this.width - 64 + this.randomInt(16);
            this.drawSprite(graphics, tileSet, this.randomInt(3) + 1, 0, rightX, y + this.randomInt(32));
        }

        // Frame of the timer gauge in timed mode
        if (this.selectedMode == 2) {
            this.drawSprite(graphics, 13, 1, 0, 0, 0);
            for (int y = 64; y < this.height - 64; y += 48) {
                this.drawSprite(graphics, 13, 0, 0, 0, y);
            }
            this.drawSprite(graphics, 13, 2, 0, 0, this.height);
            this.drawSprite(graphics, 13, 4, 0, 0, 6);
            for (int y = 70; y < this.height - 106; y += 48) {
                this.drawSprite(graphics, 13, 3, 0, 0, y);
            }
            this.drawSprite(graphics, 13, 5, 0, 0, this.height - 42);
        }

        // Frame of the progress bar along the bottom
        this.drawSprite(graphics, 13, 7, 0, 0, this.height);
        for (int x = 64; x < this.width - 64; x += 48) {
            this.drawSprite(graphics, 13, 6, 0, x, this.height);
        }
        this.drawSprite(graphics, 13, 8, 0, this.width, this.height);

        this.drawSprite(graphics, 13, 10, 0, 42, this.height);
        for (int x = 106; x < this.width - 70; x += 48) {
            this.drawSprite(graphics, 13, 9, 0, x, this.height);
        }
        this.drawSprite(graphics, 13, 11, 0, this.width - 6, this.height);

        this.drawSprite(graphics, 13, 12, 0, 0, this.height);

        this.drawSprite(graphics, 13, 13, 0, this.width, 0);

        // Level number
        int levelX = 26;
        int levelY = this.height - 9;
        // Single-digit levels move 4 px left.
        if (this.level < 10) {
            levelX -= 4;
        }
        this.drawNumber(graphics, 14, this.level, levelX, levelY, 8, 8);

        // Sets 15 to 19 are loaded here for the score in drawPlay, the score popup fonts and the
        // game over banner.
        this.clearImageFlags();
        this.markImagesUsed(1);
        this.markImagesUsed(4);
        this.markImagesUsed(15);
        this.markImagesUsed(16);
        this.markImagesUsed(17);
        this.markImagesUsed(18);
        this.markImagesUsed(19);
        this.loadImages();
    }

    /**
     * Ends the level when the target is reached, or flags a board where no rotation makes a match.
     */
    public final void checkMoves() {
        super.checkMoves();
        // Clearing this lets handleInput accept keys again.
        this.pendingRotation = 0;

        // Only exact equality ends the level here.
        if (this.progress == this.progressTarget) {
            this.setScreen(75);
            return;
        }
        // Each row is probed in both directions, and each rotation is undone at once. The board
        // ends unchanged and only matchFound carries the result.
        int savedRow = this.selectedRow;
        this.selectedRow = 0;
        while (this.selectedRow < this.rows) {
            // try one step each way and undo it
            this.rotateRowLeft();
            this.checkMatches();
            this.rotateRowRight();
            if (this.matchFound) {
                break;
            }

            this.rotateRowRight();
            this.checkMatches();
            this.rotateRowLeft();
            if (this.matchFound) {
                break;
            }
            this.selectedRow++;
        }

        // The probing checkMatches calls leave marks and a count behind, so both are cleared
        // before play goes on. selectedRow is restored only on this path.
        if (this.matchFound) {
            this.selectedRow = savedRow;
            for (int column = 0; column < this.cols; ++column) {
                for (int row = 0; row < this.rows; ++row) {
                    this.cellStates[column][row] = 0;
                }
            }
            this.matchCount = 0;
        } else {
            // No row has a single rotation that makes a match, so the board is stuck.
            this.setScreen(76);
        }
    }

    /**
     * Responds to input commands.
     */
    public final void handleInput() {
        // Input is ignored while a rotation waits in updatePlay, so a second rotation cannot stack
        // on one that has not been resolved.
        if (this.pendingRotation != 0) {
            return;
        }
        // Keys 3 and 4 override any other pending action.
        if (this.heldKey == 3 || this.heldKey == 4) {
            this.pressedKey = this.heldKey;
        }
        switch (this.pressedKey) {
            case 3: {
                if (this.selectedRow < this.rows - 1) {
                    for (int column = 0; column < this.cols; ++column) {
                        this.cellMarked[column][this.selectedRow] = false;
                    }
                    ++this.selectedRow;
                    for (int column = 0; column < this.cols; ++column) {
                        this.cellMarked[column][this.selectedRow] = true;
                    }
                }
            }
            break;
            case 4: {
                if (this.selectedRow > 0) {
                    for (int column = 0; column < this.cols; ++column) {
                        this.cellMarked[column][this.selectedRow] = false;
                    }

                    --this.selectedRow;
                    for (int column = 0; column < this.cols; ++column) {
                        this.cellMarked[column][this.selectedRow] = true;
                    }
                }
            }
            break;
            case 5: {
                // The rotation is applied at once so it shows. updatePlay checks it once tick
                // reaches 2 and reverts it if nothing matches.
                this.rotateRowLeft();

                this.pendingRotation = 1;
                this.tick = 0;
            }
            break;
            case 6: {
                this.rotateRowRight();

                this.pendingRotation = 2;
                this.tick = 0;
            }
            break;
            case 7: {
                this.rotation = 1;
                this.setScreen(73);
            }
            break;
            default:
                break;
        }
        this.needsRepaint = true;
        super.handleInput();
    }

    /**
     * Resolves a pending rotation two ticks after it was made.
     */
    public final void updatePlay() {
        super.updatePlay();

        // After a match the rotation stays and state 72 takes over. pendingRotation is left set,
        // so input stays blocked.
        if (this.pendingRotation != 0 && this.tick >= 2) {
            this.checkMatches();
            if (this.matchFound) {
                this.setScreen(72);
                return;
            }

            // no match: undo the rotation
            if (this.pendingRotation == 1) {
                this.rotateRowRight();
            } else {
                this.rotateRowLeft();
            }
            this.pendingRotation = 0;
            this.needsRepaint = true;
        }
    }

    /**
     * Draws the board with progress bar, timer gauge and score.
     */
    public final void drawPlay(Graphics g) {
        int barWidth;
        g.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.drawBoard(g);
        // Multiplying before dividing keeps integer precision. With width 176, target 15 and 5
        // cleared, this gives 126 * 10 / 15 = 84. The bar is right-aligned and shrinks to zero as
        // the target is met. progressTarget is never zero while level is not negative.
        barWidth = (this.width - 50) * (this.progressTarget - this.progress) / this.progressTarget;
        g.setColor(0x003399);
        g.fillRect(this.width - 6 - 1 - barWidth, this.height - 12, barWidth, 6);
        if (this.selectedMode == 2) {
            // The timer gauge runs from full at timeLeft 300 to empty at 0. With height 208 and
            // 150 left, this gives 158 * 150 / 300 = 79.
            g.fillRect(6, 6 + 1, 6, (this.height - 50) * (300 - this.timeLeft) / 300);
        }
        this.drawNumber(g, 15, this.score, this.width - 4,
                13, 10, 8);
    }

    /**
     * Rotates the selected line one step towards its first cell.
     */
    private void rotateRowLeft() {
        byte first;
        // Shifts the selected row one cell towards column 0 and wraps the first cell to the end.
        // With 4 columns, a b c d becomes b c d a. This is the exact inverse of rotateRowRight.
        first = this.tiles[0][this.selectedRow];
        for (int column = 0; column < this.cols - 1; ++column) {
            this.tiles[column][this.selectedRow] =
                    this.tiles[column + 1][this.selectedRow];
        }
        this.tiles[this.cols - 1][this.selectedRow] = first;
    }

    /**
     * Rotates the selected line one step towards its last cell.
     */
    private void rotateRowRight() {
        byte last;
        // With 4 columns, a b c d becomes d a b c.
        last = this.tiles[this.cols - 1][this.selectedRow];
        for (int column = this.cols - 1; column > 0; --column) {
            this.tiles[column][this.selectedRow] =
                    this.tiles[column - 1][this.selectedRow];
        }
        this.tiles[0][this.selectedRow] = last;
    }

    /**
     * Draws the board and the points just scored.
     */
    public final void drawPlayWithScore(Graphics g) {
        int fontId;
        int x;
        int y;
        this.drawPlay(g);
        // The popup shows on frames 1 to 8. Frames 8 and 7 use fonts 16 and 17, and the rest use
        // font 18.
        if (this.animTimer > 0 && this.animTimer <= 8) {
            fontId = 18;
            if (this.animTimer == 8) {
                fontId = 16;
            } else if (this.animTimer == 7) {
                fontId = 17;
            }
            x = (this.width + 32) / 2;
            y = (this.height - 19) / 2;
            // Larger numbers shift right. Exactly 100 gets no shift and exactly 1000 gets 8 px.
            if (this.bonus > 1000) {
                x += 16;
            } else if (this.bonus > 100) {
                x += 8;
            }
            this.drawNumber(g, fontId,
                    this.bonus, x, y, 16, 8);
        }
    }

    /**
     * Draws the board while the ring turns.
     */
    public final void drawPlayTurning(Graphics g) {
        int barWidth;
        g.drawImage(this.offscreen, 0, 0, Graphics.TOP | Graphics.LEFT);
        this.paintRotation(g);
        barWidth = (this.width - 50) * (this.progressTarget - this.progress) / this.progressTarget;
        g.setColor(0x003399);
        g.fillRect(this.width - 6 - 1 - barWidth, this.height - 12, barWidth, 6);
        if (this.selectedMode == 2) {
            g.fillRect(6, 6 + 1, 6, (this.height - 50) * (300 - this.timeLeft) / 300);
        }
        this.drawNumber(g, 15, this.score, this.width - 4,
                13, 10, 8);
    }

    /**
     * Sets up a new level with a board that allows at least one move.
     */
    public final void initLevel() {
        int column;
        int row;
        super.initLevel();
        if (this.level < 3) {
            this.colorCount = 5;
        } else {
            this.colorCount = 6;
        }
        this.ringSize = 4;
        // Height 128 gives (128 - 56 + 1) / 15 = 4 rows. Height 160 gives 7, which is capped to 6.
        this.rows = (this.height - 14 * this.ringSize + 1) / 15;
        if (this.rows > 6) {
            this.rows = 6;
        }
        // Level 1 needs 15 cleared, and each level adds 6.
        this.progressTarget = 9 + this.level * 6;
        this.progress = 0;

        this.matchFound = false;
        // Boards are regenerated until some row has a single rotation that makes a match, so every
        // level starts with a move available.
        while (!this.matchFound) {
            this.generateBoard();

            // regenerate until one rotation makes a match
            int savedRow = this.selectedRow;
            this.selectedRow = 0;
            while (this.selectedRow < this.rows) {
                this.rotateRowLeft();
                this.checkMatches();
                this.rotateRowRight();
                if (this.matchFound) {
                    break;
                }

                this.rotateRowRight();
                this.checkMatches();
                this.rotateRowLeft();
                if (this.matchFound) {
                    break;
                }
                this.selectedRow++;
            }

            if (this.matchFound) {
                // Probing moved selectedRow, so it is restored before the highlight below is set.
                this.selectedRow = savedRow;
                for (column = 0; column < this.cols; ++column) {
                    for (row = 0; row < this.rows; ++row) {
                        this.cellStates[column][row] = 0;
                    }
                }
                this.matchCount = 0;
            }
        }

        for (column = 0; column < this.cols; ++column) {
            this.cellMarked[column][this.selectedRow] = true;
        }
        // The full board is saved before it is hidden, because updateReveal copies rows back from
        // savedTiles.
        this.saveBoard();
        // hide the board; it is revealed row by row
        for (column = 0; column < this.cols; ++column) {
            for (row = 0; row < this.rows; ++row) {
                this.tiles[column][row] = -1;
            }
        }
        this.tick = -1;
    }

    /**
     * Reveals the board one row per tick.
     */
    public final void updateReveal() {
        int column;
        super.initLevel();
        // Row tick is restored from savedTiles. Once tick reaches rows every row is back and
        // state 71 starts.
        if (this.tick < this.rows) {
            for (column = 0; column < this.cols; ++column) {
                this.tiles[column][this.tick] =
                        this.savedTiles[column][this.tick];
            }
        } else {
            this.setScreen(71);
        }
        this.needsRepaint = true;
    }

    /**
     * Draws the board while it is revealed.
     */
    public final void drawReveal(Graphics g) {
        this.drawPlay(g);
    }

    /**
     * Starts the level end sequence.
     */
    public final void initLevelEnd() {
        super.initLevelEnd();
        this.tick = 0;
    }

    /**
     * Clears the board row by row, then advances to the next level.
     */
    public final void updateLevelEnd() {
        int column;
        super.updateLevelEnd();
        // Rows are blanked from index rows - tick downwards, reaching row 0 when tick equals
        // rows. The tick after that advances the level.
        if (this.tick <= this.rows) {
            for (column = 0; column < this.cols; ++column) {
                this.tiles[column][this.rows - this.tick] = -1;
            }
        } else {
            ++this.level;
            this.setScreen(74);
        }
        this.needsRepaint = true;
    }

    /**
     * Draws the board at level end.
     */
    public final void drawLevelEnd(Graphics g) {
        this.drawPlay(g);
    }

    /**
     * Starts the game over sequence.
     */
    public final void initGameOver() {
        super.initGameOver();
        this.tick = 0;
    }

    /**
     * Leaves game over after 30 ticks.
     */
    public final void updateGameOver() {
        super.updateGameOver();

        // After more than 30 ticks, selectedMode resets to 0 and state 99 follows. Until then the
        // banner animates with tick as its frame.
        if (this.tick > 30) {
            this.selectedMode = 0;
            this.saveGame();
            this.setScreen(99);
        }
        this.needsRepaint = true;
    }

    /**
     * Draws the game over banner over the board.
     */
    public final void drawGameOver(Graphics g) {
        this.drawPlay(g);
        if (this.newRecord) {
            this.drawSprite(g, 19, 1,
                    this.tick, this.width / 2, this.height / 2);
        } else {
            this.drawSprite(g, 19, 0,
                    this.tick, this.width / 2, this.height / 2);
        }
    }
}
