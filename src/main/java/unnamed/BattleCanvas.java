/*
 * Runs a two-phase battle screen on a full-screen canvas. Phase 1 picks one of four formations;
 * phase 2 passes that formation to Battle, then draws the field, the order panel or the result,
 * chosen by battle.turnState and battle.resultCode. Key handlers only change cursor fields and
 * flags, then call repaint, and paint reads those fields to decide which Battle call comes next.
 * The arrow and explosion animations run inside paint: each pass moves or counts, sleeps, and
 * requests another repaint, and the arrow calls battle.advance when it finishes. State is shared
 * through Battle's public fields and Mover's static attacker, defender and strategyPoints.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas {
    // ── 战斗阶段 ──
    public byte phase = 1;
    
    // 阵势选择
    public byte formationIndex = 0;
    /** 左方武将 */
    public General leftGeneral;
    /** 右方武将 */
    public General rightGeneral;
    /** 战斗逻辑 */
    public Battle battle;
    
    /** 地图水平滚动偏移 */
    public byte scrollColumn = 0;
    /** 目标列偏移（用于特效） */
    public byte targetColumn = 0;
    /** 帧计数器（用于特效延时） */
    public byte sleepCount = 0;
    
    // ── 箭矢特效 ──
    public short arrowX = 0;
    /**
     * arrowX/arrowY hold the arrow's current pixel position in map coordinates, at 16 pixels per
     * cell and without scrolling; paintArrow moves it 8 pixels per pass toward targetX/targetY.
     */
    public short arrowY = 0;
    public short targetX = 0;
    public short targetY = 0;
    /**
     * Uses keypad codes, 2 up, 4 left, 6 right and 8 down, the same codes the cursor methods take;
     * with any other value paintArrow leaves the position unchanged.
     */
    public byte arrowDirection = 0;
    
    // ── 内部区域定位 ──
    public byte gridX = 0;
    /**
     * gridX/gridY are the minimap's pixel origin. paintGridFrame sets them on every field paint,
     * so paintTroopMarker must run after it.
     */
    public byte gridY = 0;
    
    // ── 标志 ──
    public boolean menuOpen = false;
    /**
     * True while a strategy result message is on screen; the next confirm clears it and either
     * runs the pending challenge or advances the battle.
     */
    public boolean strategyMode = false;
    /**
     * Set only when strategy 1 succeeds, so that the confirm dismissing the message calls
     * battle.challenge instead of battle.advance.
     */
    public boolean challengeActive = false;
    public boolean skipRequested = false;
    public boolean resultShown = false;
    /**
     * Set by the constructor when terrainOffset is negative; paintMap then draws from unitTiles
     * and battle.map instead of repeating chipImage.
     */
    public boolean useUnitTiles = false;
    /**
     * Set when strategy 5 succeeds; while it is set each field paint draws the explosion and
     * counts sleepCount up toward its end.
     */
    public boolean showBoom = false;
    public boolean arrowVisible = true;
    /**
     * Number of strategies laid out in the menu and the upper bound for menuIndex; it matches the
     * six entries of strategyNames.
     */
    public byte menuCount = 6;
    public byte menuIndex = 0;
    
    // ── 提示信息 ──
    public String message = "";

    /**
     * Indexed by the values in battle.actions. moveMenuCursor lets only the first troop's row
     * reach index 4; the other rows stop at 3.
     */
    public String[] actionNames = new String[] {
        "前进", "待机", "撤退", "包围", "计策"
    };
    /**
     * Indexed by menuIndex; confirm puts the first two characters of the chosen entry into its
     * success or failure message.
     */
    public String[] strategyNames = new String[] {
        "咒缚 3", "挑战 5", "连弩 7", "呐喊 8", "火矢 10", "爆炎 12"
    };
    /**
     * Indexed by the high nibble of battle.leftStatus or rightStatus; paintBattleField draws one
     * label per side.
     */
    public String[] statusLabels = new String[] {
        " ", "咒", " ", "弩", "士", "火"
    };
    /**
     * Indexed by battle.resultCode, where 0 is the empty entry. Codes above 4 can have the lost HP
     * appended by paint.
     */
    public String[] battleMessages = new String[] {
        "", "敌方武将已战死", "我方武将已战死",
        "敌方武将已俘虏", "我方武将被俘虏",
        "敌方武将已撤退", "我方武将已撤退"
    };
    
    // ── 图片资源 ──
    public Image chipImage;
    public Image boomImage;
    public Image arrowImage;
    public Image battleBackground;
    public Image arrowUpImage;
    public Image mapBackground;
    public Image formationBackground;
    public Image infoBackground;
    public Image fightLightImage;
    public Image leftAvatar;
    public Image rightAvatar;
    /**
     * Loaded only when useUnitTiles is set, and then chipImage stays unloaded; the two images are
     * never both used.
     */
    public Image[] unitTiles;
    /**
     * Both army tables are indexed [unitType][direction] with 4 values each. Right-side troops use
     * the red set and left-side troops the blue set.
     */
    public Image[][] redArmyImages;
    public Image[][] blueArmyImages;
    public Image warInfoImage;
    public Image alertImage;

    /**
     * Loads every image at construction, so the paint methods never load anything except arrow
     * images. The terrain decides the map tiles: terrain 6 gives offset 5 and loads /chip_5.png,
     * while terrain 2 gives -2 and loads /cwUnit0.png to /cwUnit3.png.
     */
    public BattleCanvas(Battle battle, General leftGeneral, General rightGeneral, byte terrain) {
        this.leftGeneral = leftGeneral;
        this.rightGeneral = rightGeneral;
        this.battle = battle;
        
        byte offset;
        if ((offset = terrainOffset(terrain)) >= 0) {
            this.chipImage = GameAssets.loadImage("/chip_" + offset + ".png");
        } else {
            this.unitTiles = new Image[4];
            for (byte i = 0; i < 4; i++) {
                this.unitTiles[i] = GameAssets.loadImage("/cwUnit" + i + ".png");
            }
            this.useUnitTiles = true;
        }
        
        this.mapBackground = GameAssets.loadImage("/zbback.png");
        this.formationBackground = GameAssets.loadImage("/buzheng_4_32.png");
        this.arrowUpImage = GameAssets.loadImage("/arrowUp.png");
        this.battleBackground = GameAssets.loadImage("/bback2.png");
        this.infoBackground = GameAssets.loadImage("/infoBack.png");
        this.fightLightImage = GameAssets.loadImage("/fightlight.png");
        this.leftAvatar = GameAssets.loadImage("/avatar/" + this.leftGeneral.generalId + ".png");
        this.rightAvatar = GameAssets.loadImage("/avatar/" + this.rightGeneral.generalId + ".png");
        this.warInfoImage = GameAssets.loadImage("/war_info.png");
        this.alertImage = GameAssets.loadImage("/alert.png");
        this.boomImage = GameAssets.loadImage("/boom.png");
        
        int i, j;
        this.redArmyImages = new Image[4][4];
        this.blueArmyImages = new Image[4][4];
        for (i = 0; i < 4; i++) {
            for (j = 0; j < 4; j++) {
                this.redArmyImages[i][j] = GameAssets.loadImage("/barmy_r" + i + "-" + j + ".png");
                this.blueArmyImages[i][j] = GameAssets.loadImage("/barmy_b" + i + "-" + j + ".png");
            }
        }
    }

    /**
     * Turns a terrain code into a chip number. 2 is the only negative result, and it switches the
     * constructor to unit tiles. Codes not listed, such as 13, keep the default of 0.
     */
    public final byte terrainOffset(byte terrain) {
        byte offset = 0;
        
        switch (terrain) {
        case 0:
        case 1:
        case 3:
        case 4:
            offset = 0;
            break;
            
        case 2:
            offset = -2;
            break;
            
        case 5:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 12:
            offset = 3;
            break;
            
        case 6:
            offset = 5;
            break;
        }
        
        return offset;
    }

    public final void paint(Graphics g) {
        switch (this.phase) {
            case 1: {
                this.paintFormationSelect(g);
                return;
            }

            // Checks a set result first, so once Battle reports an outcome no turn state is drawn
            // again.
            case 2: {
                if (this.battle.resultCode > 0) {
                    // Once resultShown is set, any key sets skipRequested, so the next paint hands
                    // over to battle.skip instead of drawing.
                    if (this.skipRequested) {
                        this.battle.skip();
                        return;
                    }

                    // Codes 5 and 6 (retreats) with lostHp above zero get the amount appended. For
                    // example, code 5 with lostHp 3 shows battleMessages[5] followed by the HP
                    // text and 3.
                    if (this.battle.resultCode > 4 && this.battle.lostHp > 0) {
                        this.message = this.battleMessages[this.battle.resultCode] + " 体力减少"
                                + String.valueOf(this.battle.lostHp);
                    } else {
                        this.message = this.battleMessages[this.battle.resultCode];
                    }

                    this.paintBattleField(g);
                    this.paintMessage(g);
                    this.resultShown = true;

                    // Runs on every result paint after drawing. If the attacker has no troops
                    // left, calcDamage(false) sets the defender's damage; otherwise
                    // calcDamage(true) sets the attacker's.
                    if (Mover.attacker.troops == 0) {
                        Mover.defender.damage = this.battle.calcDamage(false);
                    } else {
                        Mover.attacker.damage = this.battle.calcDamage(true);
                    }
                    return;
                }

                switch (this.battle.turnState) {
                    case 0: {
                        // turnState 0 is one-time setup. The chosen formation goes to Battle, the
                        // state becomes 1, and the repaint draws the field on the next pass.
                        this.battle.setup(this.formationIndex);
                        this.battle.start();
                        this.battle.turnState = 1;
                        this.repaint();
                        return;
                    }

                    case 1: {
                        this.paintBattleField(g);
                        return;
                    }

                    // turnState 2 is the order panel, opened by FIRE from the field view.
                    case 2: {
                        this.paintOrderPanel(g);
                        return;
                    }
                }
                
                return;
            }
        }
    }

    public final void keyPressed(int key) {
        if (this.resultShown) {
            this.skipRequested = true;
            this.repaint();
            return;
        }

        switch (this.getGameAction(key)) {
            case Canvas.UP: {
                this.moveUp();
                break;
            }

            case Canvas.DOWN: {
                this.moveDown();
                break;
            }

            case Canvas.LEFT: {
                this.moveLeft();
                break;
            }

            case Canvas.RIGHT: {
                this.moveRight();
                break;
            }

            case Canvas.FIRE: {
                this.confirm();
                break;
            }

            case Canvas.GAME_A: {
                this.cancel();
                break;
            }
        }

        this.repaint();
    }

    /**
     * Leaves the order panel (turnState 2) for the field view and advances the battle; it also
     * closes the strategy menu and puts its cursor back on the first entry.
     */
    public final void cancel() {
        if (this.battle.turnState == 2) {
            this.battle.turnState = 1;
            this.battle.advance();
        }

        if (this.menuOpen) {
            this.menuOpen = false;
            this.menuIndex = 0;
        }
    }

    public final void moveLeft() {
        if (this.phase == 1) {
            this.moveFormationCursor(4);
            return;
        }
        
        // The field view scrolls the map. scrollColumn stays within 0..5, and since 11 columns are
        // drawn from it, the map needs at least 16 columns.
        if (this.battle.turnState == 1) {
            if (this.scrollColumn > 0) {
                this.scrollColumn--;
                return;
            }
        } else {
            // In the order panel an open menu moves the strategy cursor; with the menu closed,
            // left lowers the selected troop's action.
            if (this.menuOpen && this.menuIndex > 0) {
                this.menuIndex--;
                return;
            }
            
            if (!this.menuOpen) {
                this.moveMenuCursor(4);
            }
        }
    }

    public final void moveRight() {
        if (this.phase == 1) {
            this.moveFormationCursor(6);
            return;
        }
        
        if (this.battle.turnState == 1) {
            if (this.scrollColumn < 5) {
                this.scrollColumn++;
                return;
            }
        } else {
            // Mirrors moveLeft. The menu cursor stops at menuCount - 1, and with the menu closed,
            // right raises the selected troop's action.
            if (this.menuOpen && this.menuIndex < this.menuCount - 1) {
                this.menuIndex++;
                return;
            }
            
            if (!this.menuOpen) {
                this.moveMenuCursor(6);
            }
        }
    }

    public final void moveUp() {
        // Up and down act only in phase 2 with the menu closed, where they move between the four
        // troop rows.
        if (this.phase == 2 && !this.menuOpen) {
            this.moveMenuCursor(2);
        }
    }

    public final void moveDown() {
        if (this.phase == 2 && !this.menuOpen) {
            this.moveMenuCursor(8);
        }
    }

    /**
     * FIRE in phase 1 starts the battle. In phase 2 the order of checks matters: a showing
     * strategy message is handled first, then an open menu, then the field view, then the order
     * panel.
     */
    public final void confirm() {
        switch (this.phase) {
        case 1: {
            this.phase++;
            break;
        }

        case 2: {
            // Dismisses the strategy message, runs the pending challenge or advances, and sets the
            // first troop's order back to index 1 so the strategy order does not repeat.
            if (this.strategyMode) {
                this.strategyMode = false;
                if (this.challengeActive) {
                    this.challengeActive = false;
                    this.battle.challenge();
                } else {
                    this.battle.advance();
                }
                this.battle.actions[0] = 1;
                return;
            }

            if (this.menuOpen) {
                this.menuOpen = false;
                this.strategyMode = true;
                // Returns to the field view before the cost check, so a failed or unaffordable
                // strategy still shows its message there with strategyMode set.
                this.battle.turnState = 1;
                
                // Not enough strategy points leaves the message up and spends nothing.
                if (Mover.strategyPoints < this.battle.strategyCost(this.menuIndex)) {
                    this.message = "战术能力不够";
                    return;
                }

                // Strategy 1 leaves challengeActive set for the next confirm. Strategy 5 starts
                // the explosion at the first left troop's column and clears strategyMode, so the
                // message waits until paintBoom sets it again.
                if (this.battle.applyStrategy(this.menuIndex)) {
                    this.message = "计策[" + this.strategyNames[this.menuIndex].substring(0, 2) + "] 施用成功!";

                    if (this.menuIndex == 1) {
                        this.challengeActive = true;
                        return;
                    }

                    if (this.menuIndex == 5) {
                        this.showBoom = true;
                        this.strategyMode = false;
                        this.targetColumn = this.battle.leftTroops[0].position.x;
                        return;
                    }
                } else {
                    this.message = "计策[" + this.strategyNames[this.menuIndex].substring(0, 2) + "] 施用失败!";
                }
                return;
            } else if (this.battle.turnState == 1) {
                this.battle.turnState = 2;
            } else if (this.battle.actions[0] == 4) {
                if (this.battle.leftStatus != 0) {
                    return;
                }
                
                this.menuOpen = true;
            } else {
                this.battle.advance();
                this.battle.turnState = 1;
            }
            
            // Reached when the field view opens the order panel and when orders are committed, so
            // the troop cursor always starts on the first row.
            this.battle.cursorIndex = 0;
            break;
        }
        }
    }

    public final void paintFormationSelect(Graphics g) {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.drawImage(this.mapBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.formationBackground, 4, 40, Graphics.TOP | Graphics.LEFT);
        HudRenderer.drawHud(g, (byte) 0, (byte) 1);
        g.drawString("出战士兵排阵选择", 88, 192, Graphics.TOP | Graphics.HCENTER);
        // The arrow steps 39 pixels per formation; for example, index 2 is drawn at x 24 + 78 =
        // 102.
        g.drawImage(this.arrowUpImage, 24 + this.formationIndex * 39, 147, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.leftAvatar, 9, 46, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.rightAvatar, 121, 46, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(this.leftGeneral.name, 32, 96, Graphics.TOP | Graphics.HCENTER);
        g.drawString(this.rightGeneral.name, 144, 96, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Keypad 4 and 6 move the formation cursor within 0..3; other codes, or moves past either end,
     * do nothing.
     */
    public final void moveFormationCursor(int direction) {
        switch (direction) {
        case 4:
            if (this.formationIndex > 0) {
                this.formationIndex--;
                return;
            }
            break;
            
        case 6:
            if (this.formationIndex < 3) {
                this.formationIndex++;
                return;
            }
            break;
        }
    }

    /**
     * Codes 2 and 8 move between troop rows 0..3, and codes 4 and 6 change that row's action. Row
     * 0 allows actions 0..4 (maxMenu 5) and other rows 0..3, so only the first troop can choose
     * strategy.
     */
    public final void moveMenuCursor(int direction) {
        int maxMenu = 4;
        if (this.battle.cursorIndex == 0) {
            maxMenu = 5;
        }

        switch (direction) {
        case 2:
            if (this.battle.cursorIndex > 0) {
                this.battle.cursorIndex--;
                return;
            }
            break;
            
        case 4:
            if (this.battle.actions[this.battle.cursorIndex] > 0) {
                this.battle.actions[this.battle.cursorIndex]--;
                return;
            }
            break;
            
        case 6:
            if (this.battle.actions[this.battle.cursorIndex] < maxMenu - 1) {
                this.battle.actions[this.battle.cursorIndex]++;
                return;
            }
            break;
            
        case 8:
            if (this.battle.cursorIndex < 3) {
                this.battle.cursorIndex++;
                return;
            }
            break;
        }
    }

    public final void paintOrderPanel(Graphics g) {
        this.paintMap(g);
        int i;

        for (i = 0; i < this.battle.leftCount; i++) {
            this.paintTroop(g, this.battle.leftTroops[i], false);
        }

        for (i = 0; i < this.battle.rightCount; i++) {
            this.paintTroop(g, this.battle.rightTroops[i], true);
        }

        // Drawn after the troops, so this panel image lies over the map and the troops.
        g.drawImage(this.battleBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        short rightTotal = 0;
        short leftTotal = 0;

        // Index 0 of each stats array is left out, so the totals are stats 1 to 3.
        for (byte m = 1; m < 4; m++) {
            leftTotal += this.battle.leftStats[m];
            rightTotal += this.battle.rightStats[m];
        }

        g.setColor(0xF85952);
        g.drawString(String.valueOf(rightTotal), 100, 179, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawImage(this.leftAvatar, 8, 89, Graphics.TOP | Graphics.LEFT);
        g.drawString(Mover.attacker.name, 16, 140, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(Mover.attacker.troops), 45, 164, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(Mover.attacker.morale), 100, 164, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(Mover.strategyPoints), 155, 164, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(leftTotal), 45, 179, Graphics.TOP | Graphics.LEFT);

        for (byte n = 0; n < 4; n++) {
            g.drawString(this.actionNames[this.battle.actions[n]], 125, 92 + n * 14, Graphics.TOP | Graphics.LEFT);
        }

        // The cursor sits 4 pixels below its row's text, at y 96 + 14 × cursorIndex against the
        // text at 92 + 14 × n.
        g.drawImage(GameAssets.cursorImage, 115, 96 + this.battle.cursorIndex * 14, Graphics.TOP | Graphics.LEFT);

        if (this.menuOpen) {
            this.paintStrategyMenu(g);
        }
    }

    public final void paintMessage(Graphics g) {
        g.drawImage(this.alertImage, 88, 50, Graphics.TOP | Graphics.HCENTER);
        g.setColor(0xFFFFFF);
        g.drawString(this.message, 88, 65, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Places strategies in a 3-column grid, entry i at column i % 3 and row i / 3. For example,
     * index 4 is drawn at (75, 58) with its cursor at (67, 60).
     */
    public final void paintStrategyMenu(Graphics g) {
        g.setColor(0);
        g.drawImage(this.infoBackground, 10, 15, Graphics.TOP | Graphics.LEFT);

        for (byte i = 0; i < this.menuCount; i++) {
            int col = i % 3;
            int row = i / 3;
            g.drawString(this.strategyNames[i], 30 + 45 * col, 33 + 25 * row, Graphics.TOP | Graphics.LEFT);
        }

        int menuCol = this.menuIndex % 3;
        int menuRow = this.menuIndex / 3;

        g.drawImage(GameAssets.cursorImage, 22 + 45 * menuCol, 35 + 25 * menuRow, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.drawString("当前可使用计策点:" + String.valueOf(Mover.strategyPoints), 88, 88,
                Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Maps a masked map cell to a unit tile. paintMap masks with 50 (bits 2, 16 and 32), so
     * combined values such as 18 match no case and get tile 0.
     */
    public final byte unitTileIndex(byte type) {
        byte index = 0;

        switch (type) {
        case 0:
            index = 0;
            break;

        case 2:
            index = 2;
            break;

        case 16:
            index = 3;
            break;

        case 32:
            index = 1;
            break;
        }

        return index;
    }

    /**
     * Always fills 11 columns by 13 rows of 16-pixel tiles. With unit tiles, only rows 0..6 come
     * from battle.map, shifted right by scrollColumn; row 7 is tile 1 and rows 8..12 are tile 0.
     */
    public final void paintMap(Graphics g) {
        byte row, col;
        
        if (this.useUnitTiles) {
            // 绘制顶部地形（游戏区域上半部分）
            for (col = 0; col < 11; col++) {
                for (row = 0; row < 7; row++) {
                    byte tileIdx = unitTileIndex((byte) (this.battle.map[row][col + this.scrollColumn] & 50));
                    g.drawImage(this.unitTiles[tileIdx], col * 16, row * 16, Graphics.TOP | Graphics.LEFT);
                }
            }

            // 绘制中间分界线
            for (col = 0; col < 11; col++) {
                g.drawImage(this.unitTiles[1], col * 16, 112, Graphics.TOP | Graphics.LEFT);
            }

            // 绘制底部地形（游戏区域下半部分）
            for (col = 0; col < 11; col++) {
                for (row = 8; row < 13; row++) {
                    g.drawImage(this.unitTiles[0], col * 16, row * 16, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // 绘制地形图片
            for (col = 0; col < 11; col++) {
                for (row = 0; row < 13; row++) {
                    g.drawImage(this.chipImage, col * 16, row * 16, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws the map, then the info panel with status labels and stats, then the minimap, the
     * troops, and finally the message, arrow and explosion overlays, so the overlays sit on top.
     */
    public final void paintBattleField(Graphics g) {
        this.paintMap(g);
        g.drawImage(this.warInfoImage, 3, 128, Graphics.TOP | Graphics.LEFT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        g.setColor(0xF85952);

        // The high nibble of each status selects a status label, so it must stay within 0..5 to
        // index statusLabels.
        g.drawString(this.statusLabels[this.battle.leftStatus >> 4], 53, 180, Graphics.TOP | Graphics.LEFT);
        g.drawString(this.statusLabels[this.battle.rightStatus >> 4], 125, 180, Graphics.TOP | Graphics.RIGHT);
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        g.setColor(0xFFFFFF);
        g.drawImage(this.leftAvatar, 3, 128, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.rightAvatar, 131, 128, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xFFFFFF);
        g.drawString(Mover.attacker.name, 10, 180, Graphics.TOP | Graphics.LEFT);
        g.drawString(Mover.defender.name, 142, 180, Graphics.TOP | Graphics.LEFT);
        // Called before leftStats and rightStats are read for the four stat rows below.
        this.battle.refresh();

        for (byte i = 0; i < 4; i++) {
            g.drawString(String.valueOf(this.battle.leftStats[i]), 78, 135 + i * 14,
                    Graphics.TOP | Graphics.RIGHT);
            g.drawString(String.valueOf(this.battle.rightStats[i]), 101, 135 + i * 14,
                    Graphics.TOP | Graphics.LEFT);
        }

        // Must run before the troop loops because it sets the gridX and gridY that
        // paintTroopMarker uses.
        this.paintGridFrame(g);

        int i;
        for (i = 0; i < this.battle.leftCount; i++) {
            this.paintTroop(g, this.battle.leftTroops[i], false);

            // Only active troops get a minimap marker; paintTroop skips inactive ones as well.
            if (this.battle.leftTroops[i].active) {
                this.paintTroopMarker(g, this.battle.leftTroops[i], (byte) i, false);
            }
        }

        for (i = 0; i < this.battle.rightCount; i++) {
            this.paintTroop(g, this.battle.rightTroops[i], true);

            if (this.battle.rightTroops[i].active) {
                this.paintTroopMarker(g, this.battle.rightTroops[i], (byte) i, true);
            }
        }

        if (this.strategyMode) {
            this.paintMessage(g);
        }

        if (this.arrowVisible) {
            this.paintArrow(g);
        }

        if (this.showBoom) {
            this.paintBoom(g);
        }
    }

    /**
     * Each pass draws the explosion two columns right of targetColumn and one row above the first
     * left troop, clamped at row 0. For five passes it sleeps 500 ms inside paint and asks for
     * another repaint; on the sixth it stops, and strategyMode brings the success message back.
     */
    public final void paintBoom(Graphics g) {
        if (this.targetColumn < 13) {
            int col = this.targetColumn + 2;
            int row = this.battle.leftTroops[0].position.y - 1;
            if (row < 0) {
                row = 0;
            }

            g.drawImage(this.boomImage, 16 * col, 16 * row, Graphics.TOP | Graphics.LEFT);

            try {
                if (this.sleepCount < 5) {
                    this.sleepCount++;
                    Thread.sleep(500L);
                } else {
                    this.sleepCount = 0;
                    this.showBoom = false;
                    this.strategyMode = true;
                }

                // Called in both branches, so the pass after the explosion ends redraws the field
                // with the message.
                this.repaint();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Minimap cells are 3 pixels, and the frame is one pixel larger on each side. For example, a
     * 16 by 7 grid gives a 50 by 23 rectangle at (57, 107).
     */
    public final void paintGridFrame(Graphics g) {
        g.setColor(0);

        // 小地图原点（供 paintTroopMarker 使用）
        this.gridX = 58;
        this.gridY = 108;

        g.drawRect(this.gridX - 1, this.gridY - 1, this.battle.gridWidth * 3 + 2, this.battle.gridHeight * 3 + 2);
    }

    public final void paintTroopMarker(Graphics g, Mover troop, byte index, boolean isRight) {
        if (!isRight) {
            g.setColor(0x2452);
        } else {
            g.setColor(0xF85952);
        }

        // The first troop of each side gets a filled 3×3 square; the others get an outline, where
        // drawRect of 2×2 also covers 3×3 pixels.
        if (index == 0) {
            g.fillRect(this.gridX + troop.position.x * 3, this.gridY + troop.position.y * 3, 3, 3);
        } else {
            g.drawRect(this.gridX + troop.position.x * 3, this.gridY + troop.position.y * 3, 2, 2);
        }
    }

    public final void paintTroop(Graphics g, Mover troop, boolean isRight) {
        if (troop.active) {
            // Converts the map column to a screen column by subtracting scrollColumn; only screen
            // columns 0..10 fit the 11 drawn columns.
            int screenX = troop.position.x - this.scrollColumn;

            if (screenX >= 0 && screenX < 11) {
                if (isRight) {
                    g.drawImage(this.redArmyImages[troop.unitType][troop.direction], screenX * 16,
                            troop.position.y * 16, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(this.blueArmyImages[troop.unitType][troop.direction], screenX * 16,
                            troop.position.y * 16, Graphics.TOP | Graphics.LEFT);
                }

                // The blocked flag is used up once it is drawn: the flash shows once, the flag
                // clears and the battle advances. A troop that is off screen keeps its flag until
                // it scrolls into view.
                if (troop.isBlocked) {
                    troop.isBlocked = false;
                    g.drawImage(this.fightLightImage, screenX * 16, troop.position.y * 16,
                            Graphics.TOP | Graphics.LEFT);
                    this.battle.advance();
                }
            }
        }
    }

    /**
     * Converts cells to pixels at 16 per cell and picks a direction only for straight lines;
     * diagonal or identical points leave arrowDirection and arrowImage as they were. The image
     * suffixes are 0 up, 1 down, 2 left and 3 right.
     */
    public final void setArrow(Point from, Point to, boolean isLeft) {
        this.arrowVisible = true;
        this.arrowX = (short)(16 * from.x);
        this.arrowY = (short)(16 * from.y);
        this.targetX = (short)(16 * to.x);
        this.targetY = (short)(16 * to.y);

        boolean isFire = false;

        // A side whose status has high nibble 5 fires the fire arrow images.
        if (((this.battle.leftStatus >> 4) == 5 && isLeft)
                || ((this.battle.rightStatus >> 4) == 5 && !isLeft)) {
            isFire = true;
        }

        String prefix = "barrow";
        if (isFire) {
            prefix = "bfarrow";
        }

        // 下
        if (this.arrowX == this.targetX && this.arrowY < this.targetY) {
            this.arrowDirection = 8;
            this.arrowImage = GameAssets.loadImage("/" + prefix + "1.png");
            return;
        }
        // 上
        if (this.arrowX == this.targetX && this.arrowY > this.targetY) {
            this.arrowDirection = 2;
            this.arrowImage = GameAssets.loadImage("/" + prefix + "0.png");
            return;
        }
        // 右
        if (this.arrowX < this.targetX && this.arrowY == this.targetY) {
            this.arrowDirection = 6;
            this.arrowImage = GameAssets.loadImage("/" + prefix + "3.png");
            return;
        }
        // 左
        if (this.arrowX > this.targetX && this.arrowY == this.targetY) {
            this.arrowDirection = 4;
            this.arrowImage = GameAssets.loadImage("/" + prefix + "2.png");
            return;
        }
    }

    /**
     * Moves 8 pixels per pass until the arrow has passed its target, then hides it and advances
     * the battle. For example, moving right from x 32 to 64 draws at 40, 48, 56, 64 and 72, and
     * stops on the pass after 72.
     */
    public final void paintArrow(Graphics g) {
        switch (this.arrowDirection) {
        case 2:
            if (this.arrowY >= this.targetY) {
                this.arrowY = (short)(this.arrowY - 8);
            } else {
                this.arrowVisible = false;
                this.battle.advance();
            }
            break;

        case 4:
            if (this.arrowX >= this.targetX) {
                this.arrowX = (short)(this.arrowX - 8);
            } else {
                this.arrowVisible = false;
                this.battle.advance();
            }
            break;

        case 6:
            if (this.arrowX <= this.targetX) {
                this.arrowX = (short)(this.arrowX + 8);
            } else {
                this.arrowVisible = false;
                this.battle.advance();
            }
            break;

        case 8:
            if (this.arrowY <= this.targetY) {
                this.arrowY = (short)(this.arrowY + 8);
            } else {
                this.arrowVisible = false;
                this.battle.advance();
            }
        }

        try {
            if (this.arrowVisible) {
                // Only x is shifted by the scrolled columns; y needs no shift because the map does
                // not scroll vertically. The 200 ms sleep runs inside paint before the next
                // repaint is queued.
                g.drawImage(this.arrowImage, this.arrowX - this.scrollColumn * 16, this.arrowY,
                        Graphics.TOP | Graphics.LEFT);
                Thread.sleep(200L);
                this.repaint();
            }
        } catch (Exception e) {
        }
    }
}
