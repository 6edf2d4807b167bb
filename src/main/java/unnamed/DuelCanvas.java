/*
 * Runs a one-on-one duel between DuelEngine's static player and enemy generals on a full-screen
 * canvas, then reports the outcome to a Battle and hands the display back to a BattleCanvas.
 * Animation is driven by chains of repaints: paint calls drawTurn or drawBattleScene, and each
 * draw method paints one frame, sleeps 20 ms, advances animTick or step and calls repaint again.
 * keyPressed moves a six-cell command menu. Phase 0 plays the player's command and phase 1 plays
 * the enemy's. Outcomes set stage and wait for a key, which copies stage into state so that the
 * next paint ends the duel.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class DuelCanvas extends FullCanvas {

    /**
     * Used only to look up the Display when the duel ends and returnScreen is made current.
     */
    public MIDlet midlet;
    public BattleCanvas returnScreen;
    /**
     * Receives duelResult or applyRetreat when the duel ends, then resume is called on it.
     */
    public Battle battle;

    /**
     * Persuade, retreat, damage and enemy-choice rolls go through this instance, while the
     * generals and attack/defense tables are static fields of DuelEngine.
     */
    public DuelEngine duelEngine = new DuelEngine();

    /**
     * 0 keeps the duel on screen. 1, 2 and 3 are copied from stage by keyPressed, and the next
     * paint then reports the outcome to the battle and leaves this canvas.
     */
    public byte state = 0;
    /**
     * Sub-step of an attack turn: 1 is the walk toward the foe, 2 the blow and 3 the walk home.
     * The side's return walk sets it back to 1.
     */
    public byte step = 1;
    /**
     * Frame counter within the current step. Every step change resets it to 0, so each walk or
     * blow animation starts from its first frame.
     */
    public byte animTick = 0;

    /**
     * Menu cell from 0 to 5, laid out 3 per row. Cells 0, 1 and 2 pick drawSpecialAttack,
     * drawRangedAttack and drawAttack. Cell 3 persuades, 4 retreats and 5 surrenders.
     */
    public byte menuIndex = 0;
    /**
     * Set by chooseEnemyAction at the end of the player's return walk or after a persuasion or
     * retreat fails, before any phase-1 paint reads it. It uses the same 0-to-5 meaning as
     * menuIndex.
     */
    public byte enemyAction = 0;
    /**
     * While true the menu is drawn and arrow keys move the cursor. Closing it makes drawTurn carry
     * out menuIndex.
     */
    public boolean menuOpen = true;
    /**
     * 0 while the player's command plays. Any nonzero value makes drawTurn play enemyAction
     * instead.
     */
    public byte phase = 0;

    /**
     * Decides the direction of the outcome. paint turns it into the result code, and
     * drawBattleScene uses it to choose who falls or flees.
     */
    public boolean playerLost = false;
    /**
     * 0 shows the turn. 1 is a death scene, 2 a persuasion or surrender outcome, 3 a retreat, and
     * 100 a message that waits for a key before the turn resumes.
     */
    public byte stage = 0;
    /**
     * Counts death-animation frames from 0 to 3. Frame 3 and later holds the last image.
     */
    public byte deathFrame = 0;
    /**
     * Horizontal slot for the death scene. 0 is used when the enemy struck and the fighters stand
     * at 5 and 51. 1 is used when the player struck and they stand at 73 and 115.
     */
    public byte targetSlot = 0;
    /**
     * Set only between the first FIRE on the persuade cell and the next drawBattleScene, which
     * clears it.
     */
    public boolean persuading = false;

    /**
     * Drawn centered at the bottom by drawHud. drawAdvance restores this same prompt when the
     * player's menu comes back.
     */
    public String message = "\u8bf7\u9009\u62e9\u6267\u884c\u547d\u4ee4";

    public Image background;
    public Image duelMenu;
    public Image avatar;

    /**
     * Index 0 is the standing pose and index 1 the alternate walking frame. The *Mirrored arrays
     * face the other way.
     */
    public Image[] moveImages;
    public Image[] moveImagesMirrored;
    /**
     * Eleven blow frames shared by the three attack kinds. drawAttack uses all of them,
     * drawRangedAttack uses 0 to 4 and drawSpecialAttack uses 2 to 4.
     */
    public Image[] attackImages;
    public Image[] attackImagesMirrored;
    public Image[] woundImages;
    /**
     * For winImages and loseImages, index 0 is drawn for the left-hand fighter (the player) and
     * index 1 for the right-hand one.
     */
    public Image[] winImages;
    public Image[] loseImages;
    /**
     * Three death frames, stepped through by deathFrame in drawBattleScene.
     */
    public Image[] dieImages;
    public Image[] dieImagesMirrored;

    /**
     * DuelEngine.init must run before loadImages, because loadImages reads
     * DuelEngine.playerGeneral to pick the avatar file.
     */
    public DuelCanvas(MIDlet midlet, BattleCanvas returnScreen, Battle battle, General attacker, General defender) {
        this.midlet = midlet;
        this.returnScreen = returnScreen;
        this.battle = battle;
        DuelEngine.init();
        loadImages();
    }

    /**
     * Loads every image the duel draws once, up front, so the paint methods only index arrays.
     * Array sizes must cover the highest frame index each draw method uses.
     */
    public final void loadImages() {
        background = GameAssets.loadImage("/fightback.png");
        duelMenu = GameAssets.loadImage("/duelMenu.png");

        moveImages = new Image[2];
        moveImagesMirrored = new Image[2];
        for(byte i=0; i<2; i++) {
            moveImages[i] = GameAssets.loadImage("/move"+i+"_0.1s.png");
            moveImagesMirrored[i] = GameAssets.loadImage("/move"+i+"_0.1s_r.png");
        }

        attackImages = new Image[11];
        attackImagesMirrored = new Image[11];
        for(byte i=0; i<11; i++) {
            attackImages[i] = GameAssets.loadImage("/attack"+i+".png");
            attackImagesMirrored[i] = GameAssets.loadImage("/attack"+i+"_r.png");
        }

        woundImages = new Image[2];
        winImages = new Image[2];
        loseImages = new Image[2];
        woundImages[0] = GameAssets.loadImage("/duelwound.png");
        woundImages[1] = GameAssets.loadImage("/duelwound_r.png");
        winImages[0] = GameAssets.loadImage("/duelwin.png");
        winImages[1] = GameAssets.loadImage("/duelwin_r.png");
        loseImages[0] = GameAssets.loadImage("/duellose.png");
        loseImages[1] = GameAssets.loadImage("/duellose_r.png");

        dieImages = new Image[3];
        dieImagesMirrored = new Image[3];
        for(byte i=0; i<3; i++) {
            dieImages[i] = GameAssets.loadImage("/die"+i+"_0.3s.png");
            dieImagesMirrored[i] = GameAssets.loadImage("/die"+i+"_0.3s_r.png");
        }

        // The avatar file is chosen by the player general's numeric id, so each id needs a
        // matching image resource.
        avatar = GameAssets.loadImage("/avatar/"+DuelEngine.playerGeneral.generalId+".png");
    }

    /**
     * States 1 to 3 end the duel on this paint. The result goes to the battle, returnScreen becomes
     * current and the battle resumes, with nothing drawn here.
     */
    public final void paint(Graphics g) {
        switch(state) {
            // With stage above 0 an outcome or message scene replaces the turn, and no command or
            // animation runs until a key is pressed.
            case 0:
                if (stage > 0) {
                    drawBattleScene(g);
                } else {
                    drawTurn(g);
                }
                break;
            case 1:
                // A death reports 1 when the player won and 2 when the player lost.
                if (playerLost) {
                    battle.duelResult = 2;
                } else {
                    battle.duelResult = 1;
                }
                Display.getDisplay(midlet).setCurrent(returnScreen);
                battle.resume();
                break;
            case 2:
                // Persuasion and surrender report 3 when the player won and 4 when the player
                // lost.
                if (playerLost) {
                    battle.duelResult = 4;
                } else {
                    battle.duelResult = 3;
                }
                Display.getDisplay(midlet).setCurrent(returnScreen);
                battle.resume();
                break;
            case 3:
                // A retreat reports through applyRetreat. playerLost is true when the player fled,
                // so the argument is true only when the enemy fled.
                if (playerLost) {
                    battle.applyRetreat(false);
                } else {
                    battle.applyRetreat(true);
                }
                Display.getDisplay(midlet).setCurrent(returnScreen);
                battle.resume();
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        // Stage 100 is an acknowledged message. Clearing it lets the next paint run drawTurn with
        // whatever phase and menu state the message was set up with.
        if (stage == 100) {
            stage = 0;
        } else if (stage > 0) {
            // Stages 1, 2 and 3 are final. Any key ends the duel on the following paint.
            state = stage;
        } else {
            switch(getGameAction(keyCode)) {
                // Cursor moves act only while the menu is open, clamp to 0..5 and do not wrap.
                case Canvas.RIGHT:
                    if (menuOpen && menuIndex < 5) menuIndex++;
                    break;
                case Canvas.LEFT:
                    if (menuOpen && menuIndex > 0) menuIndex--;
                    break;
                case Canvas.FIRE:
                    // FIRE normally closes the menu, which makes the next drawTurn act on
                    // menuIndex. The first time cell 3 is confirmed, a message is shown through
                    // stage 2 with persuading set instead. drawBattleScene then reopens the turn
                    // with the menu closed on cell 3, and persuade runs on a later paint.
                    if (persuading || !menuOpen || menuIndex != 3) {
                        menuOpen = false;
                    } else {
                        stage = 2;
                        persuading = true;
                        message = "\u52a0\u5165\u6211\u519b,\u4e00\u5b9a\u4e0d\u4f1a\u57cb\u6ca1\u4f60\u7684\u624d\u80fd";
                    }
                    break;
            }
        }
        // Every key, even one that is ignored, triggers a repaint, which also restarts a repaint
        // chain that stopped.
        repaint();
    }

    /**
     * Called only while stage is above 0. It redraws the HUD and then the scene chosen by stage,
     * so the current message stays on screen until a key press.
     */
    public final void drawBattleScene(Graphics g) {
        drawHud(g);

        if (stage == 1) {
            // 战败
            if (!playerLost) {
                message = DuelEngine.enemyGeneral.name + "\u6218\u4ea1\u4e86.";
                // Each paint shows one death frame, waits 20 ms and asks for another. After three
                // frames the last image stays without further repaints.
                if (deathFrame < 3) {
                    g.drawImage(winImages[0], 5 + 68 * targetSlot, 90, Graphics.TOP | Graphics.LEFT);
                    // With targetSlot 1 the winner is drawn at 73 and the dead enemy at 115. With
                    // 0 they are drawn at 5 and 51, next to where each fighter stood for the blow.
                    g.drawImage(dieImagesMirrored[deathFrame], 51 + 64 * targetSlot, 100, Graphics.TOP | Graphics.LEFT);
                    deathFrame++;
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                    repaint();
                } else {
                    g.drawImage(winImages[0], 5 + 68 * targetSlot, 90, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(dieImagesMirrored[2], 51 + 64 * targetSlot, 100, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                message = DuelEngine.playerGeneral.name + "\u6218\u4ea1\u4e86.";
                if (deathFrame < 3) {
                    g.drawImage(dieImages[deathFrame], 5 + 68 * targetSlot, 100, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(winImages[1], 51 + 64 * targetSlot, 90, Graphics.TOP | Graphics.LEFT);
                    deathFrame++;
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                    repaint();
                } else {
                    g.drawImage(dieImages[2], 5 + 68 * targetSlot, 100, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(winImages[1], 51 + 64 * targetSlot, 90, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            // 劝降或撤退
            if (stage == 2) {
                // This branch consumes persuading and resets stage, menuIndex and menuOpen so that
                // drawTurn runs the persuasion attempt. It requests no repaint itself.
                if (persuading) {
                    g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                    persuading = false;
                    stage = 0;
                    menuIndex = 3;
                    menuOpen = false;
                } else {
                    // The loser of the persuasion or surrender is drawn with the lose image on
                    // their own side, and the winner stands.
                    if (!playerLost) {
                        g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(loseImages[1], 115, 80, Graphics.TOP | Graphics.LEFT);
                    } else {
                        g.drawImage(loseImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                    }
                }
            } else if (stage == 3) {
                // Both fighters face the same way, the way the fleeing side walks off.
                if (!playerLost) {
                    g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(moveImages[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(moveImagesMirrored[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                // Stage 100 and any other value show both fighters at rest in their home
                // positions.
                g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Draws the player's menu, or runs one frame of the current phase's action. Paints that do not
     * start an attack animation set stage and request a repaint, so the outcome or message scene
     * follows.
     */
    public final void drawTurn(Graphics g) {
        drawHud(g);

        if (menuOpen) {
            g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
            g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
            g.drawImage(duelMenu, 7, 126, Graphics.TOP | Graphics.LEFT);
            g.drawImage(avatar, 12, 131, Graphics.TOP | Graphics.LEFT);
            // Cursor cell from menuIndex. For example, 4 gives column 1, row 1 and the cursor at
            // (97, 166).
            int col = menuIndex % 3;
            int row = menuIndex / 3;
            g.drawImage(GameAssets.cursorImage, 60 + 37 * col, 142 + 24 * row, Graphics.TOP | Graphics.LEFT);
        } else if (phase == 0) {
            switch(menuIndex) {
                case 0:
                case 1:
                case 2:
                    message = "\u653b\u51fb\u654c\u65b9\u4e2d...";
                    // The field step is passed in, and the attack methods advance it and repaint,
                    // so this branch runs again on every frame until the return walk moves phase
                    // on.
                    drawAttackFrame(g, step, menuIndex, false);
                    break;
                case 3:
                    // On success stage 2 with playerLost false reports result 3 after the next key
                    // press.
                    if (duelEngine.persuade(DuelEngine.playerGeneral, DuelEngine.enemyGeneral)) {
                        stage = 2;
                        playerLost = false;
                        message = "\u529d\u964d\u6210\u529f!";
                        repaint();
                    } else {
                        // On failure the message waits under stage 100, and phase 1 with a fresh
                        // enemyAction makes the enemy act once the key clears it.
                        stage = 100;
                        message = "\u529d\u964d\u5931\u8d25!";
                        phase++;
                        enemyAction = duelEngine.chooseEnemyAction(DuelEngine.playerGeneral, DuelEngine.enemyGeneral);
                        repaint();
                    }
                    break;
                case 4:
                    if (duelEngine.retreat(DuelEngine.playerGeneral, DuelEngine.enemyGeneral)) {
                        // A successful retreat ends the duel at the next key, so the enemy action
                        // chosen below is only played when the retreat fails.
                        stage = 3;
                        playerLost = true;
                        message = "\u6211\u65b9\u6b66\u5c06\u6210\u529f\u64a4\u9000\u4e86!";
                    } else {
                        stage = 100;
                        message = "\u64a4\u9000\u5931\u8d25\u4e86...";
                    }
                    phase++;
                    enemyAction = duelEngine.chooseEnemyAction(DuelEngine.playerGeneral, DuelEngine.enemyGeneral);
                    repaint();
                    break;
                case 5:
                    // Surrender needs no roll and reports result 4 after the key press.
                    stage = 2;
                    playerLost = true;
                    message = "\u6211\u65b9\u6295\u964d!";
                    repaint();
                    break;
            }
        } else {
            // Enemy turn. enemyAction was already chosen by the end of the player's walk home or
            // by a failed persuasion or retreat.
            switch(enemyAction) {
                case 0:
                case 1:
                case 2:
                    message = "\u654c\u65b9\u6b66\u5c06\u653b\u51fb\u4e2d....";
                    drawAttackFrame(g, step, enemyAction, true);
                    break;
                case 3:
                    if (duelEngine.persuade(DuelEngine.enemyGeneral, DuelEngine.playerGeneral)) {
                        stage = 2;
                        playerLost = true;
                        message = "\u529d\u964d\u6210\u529f!";
                        repaint();
                    } else {
                        // A failed enemy persuasion returns straight to the player's menu once the
                        // message is acknowledged.
                        stage = 100;
                        message = "\u529d\u964d\u5931\u8d25!";
                        menuIndex = 0;
                        menuOpen = true;
                        phase = 0;
                        repaint();
                    }
                    break;
                case 4:
                    if (duelEngine.retreat(DuelEngine.enemyGeneral, DuelEngine.playerGeneral)) {
                        stage = 3;
                        playerLost = false;
                        message = "\u654c\u65b9\u6b66\u5c06\u9003\u8dd1\u4e86!";
                    } else {
                        stage = 100;
                        message = "\u654c\u65b9\u9003\u8dd1\u5931\u8d25!";
                    }
                    // The menu is reset whether or not the enemy fled. On success stage 3 ends the
                    // duel before the menu is shown.
                    menuIndex = 0;
                    menuOpen = true;
                    phase = 0;
                    repaint();
                    break;
                case 5:
                    stage = 2;
                    playerLost = false;
                    message = "\u654c\u65b9\u6b66\u5c06\u6295\u964d\u4e86!";
                    repaint();
                    break;
            }
        }
    }

    /**
     * Every paint of either scene starts here. The full background image covers the previous frame
     * before names, hp values, bars and the message are drawn.
     */
    public final void drawHud(Graphics g) {
        g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawString(DuelEngine.playerGeneral.name, 10, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(DuelEngine.playerGeneral.hp), 80, 3, Graphics.TOP | Graphics.LEFT);
        g.drawString(DuelEngine.enemyGeneral.name, 140, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(DuelEngine.enemyGeneral.hp), 115, 3, Graphics.TOP | Graphics.LEFT);
        g.drawString(message, 88, 192, Graphics.TOP | Graphics.HCENTER);

        g.setColor(0xf85952);
        // Each bar is 100 one-pixel ticks, red for ticks below hp and white otherwise, so hp of
        // 100 or more shows a full bar and 0 an empty one.
        for(byte i=0; i<100; i++) {
            if (i < DuelEngine.playerGeneral.hp) {
                g.setColor(0xf85952);
            } else {
                g.setColor(0xffffff);
            }
            // Integer 2/3 scaling packs the 100 ticks into columns 8 to 74, and the later tick
            // decides a shared column. With hp 50, tick 49 reds column 40 and tick 50 whites
            // column 41.
            g.drawLine(8 + i * 2 / 3, 23, 8 + i * 2 / 3, 28);
        }
        for(byte i=0; i<100; i++) {
            if (i < DuelEngine.enemyGeneral.hp) {
                g.setColor(0xf85952);
            } else {
                g.setColor(0xffffff);
            }
            // The enemy bar mirrors the player's, growing leftward from column 172 down to 106.
            g.drawLine(172 - i * 2 / 3, 23, 172 - i * 2 / 3, 28);
        }
    }

    /**
     * The player starts on the left, so step 1 walks right with drawAdvance and step 3 walks back
     * with drawRetreat. The enemy starts on the right, so the two walks swap. A step outside 1 to
     * 3 draws nothing.
     */
    public final void drawAttackFrame(Graphics g, int step, byte attackType, boolean isEnemy) {
        if (step == 1) {
            if (isEnemy) {
                drawRetreat(g, isEnemy);
            } else {
                drawAdvance(g, isEnemy);
            }
        } else if (step == 2) {
            switch(attackType) {
                case 0:
                    drawSpecialAttack(g, isEnemy);
                    break;
                case 1:
                    drawRangedAttack(g, isEnemy);
                    break;
                case 2:
                    drawAttack(g, isEnemy);
                    break;
            }
        } else if (step == 3) {
            if (isEnemy) {
                drawAdvance(g, isEnemy);
            } else {
                drawRetreat(g, isEnemy);
            }
        }
    }

    /**
     * Melee blow. Eleven frames are drawn, then one damage roll decides the outcome, and the
     * winner of the roll keeps standing at close range.
     */
    public final void drawAttack(Graphics g, boolean isEnemy) {
        byte idx = 0;
        byte damage = 0;
        try {
            if (isEnemy) {
                // Frames start mid-sequence and wrap: ticks 0 to 5 show images 5 to 10, and ticks
                // 6 to 10 show images 0 to 4.
                if (animTick < 11) {
                    if (animTick < 6) {
                        idx = (byte)(animTick + 5);
                    } else {
                        idx = (byte)(animTick - 6);
                    }
                    g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(attackImagesMirrored[idx], 51, 80, Graphics.TOP | Graphics.LEFT);
                    Thread.sleep(20);
                    animTick++;
                } else {
                    // A positive enemy roll hurts the player. A zero or negative roll is added to
                    // the enemy's own hp instead.
                    damage = duelEngine.attackDamage(DuelEngine.enemyGeneral, DuelEngine.enemyAttackTable, DuelEngine.playerDefenseTable);
                    if (damage > 0) {
                        // When hp would fall below 1, it is stored as 0 and the death scene starts;
                        // otherwise both fighters are drawn at rest and step moves on.
                        if (DuelEngine.playerGeneral.hp - damage < 1) {
                            DuelEngine.playerGeneral.hp = 0;
                            startDefeat(DuelEngine.playerGeneral, true, 0);
                        } else {
                            g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(moveImagesMirrored[0], 51, 80, Graphics.TOP | Graphics.LEFT);
                            DuelEngine.playerGeneral.hp -= damage;
                            step++;
                            animTick = 0;
                        }
                    } else {
                        if (DuelEngine.enemyGeneral.hp + damage < 1) {
                            DuelEngine.enemyGeneral.hp = 0;
                            startDefeat(DuelEngine.enemyGeneral, false, 0);
                        } else {
                            g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(moveImagesMirrored[0], 51, 80, Graphics.TOP | Graphics.LEFT);
                            DuelEngine.enemyGeneral.hp += damage;
                            step++;
                            animTick = 0;
                        }
                    }
                }
            } else {
                if (animTick < 11) {
                    if (animTick < 6) {
                        idx = (byte)(animTick + 5);
                    } else {
                        idx = (byte)(animTick - 6);
                    }
                    g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(attackImages[idx], 75, 80, Graphics.TOP | Graphics.LEFT);
                    Thread.sleep(20);
                    animTick++;
                } else {
                    damage = duelEngine.attackDamage(DuelEngine.playerGeneral, DuelEngine.playerAttackTable, DuelEngine.enemyDefenseTable);
                    // For the player's blow the signs flip: a negative roll is added to the
                    // player's own hp, and anything else is taken from the enemy.
                    if (damage < 0) {
                        if (DuelEngine.playerGeneral.hp + damage < 1) {
                            DuelEngine.playerGeneral.hp = 0;
                            startDefeat(DuelEngine.playerGeneral, true, 1);
                        } else {
                            g.drawImage(moveImages[0], 73, 80, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                            DuelEngine.playerGeneral.hp += damage;
                            step++;
                            animTick = 0;
                        }
                    } else {
                        if (DuelEngine.enemyGeneral.hp - damage < 1) {
                            DuelEngine.enemyGeneral.hp = 0;
                            startDefeat(DuelEngine.enemyGeneral, false, 1);
                        } else {
                            g.drawImage(moveImages[0], 73, 80, Graphics.TOP | Graphics.LEFT);
                            g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                            DuelEngine.enemyGeneral.hp -= damage;
                            step++;
                            animTick = 0;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        // The repaint also runs after startDefeat, so the next paint sees stage 1 and switches to
        // drawBattleScene.
        repaint();
    }

    /**
     * Ranged blow. Frames 0 to 4 are drawn, and the roll from rangedDamage is then subtracted from
     * the target with no sign check.
     */
    public final void drawRangedAttack(Graphics g, boolean isEnemy) {
        byte damage = 0;
        try {
            if (isEnemy) {
                if (animTick < 5) {
                    g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(attackImagesMirrored[animTick], 51, 80, Graphics.TOP | Graphics.LEFT);
                    Thread.sleep(20);
                    animTick++;
                } else {
                    damage = duelEngine.rangedDamage(DuelEngine.enemyGeneral, DuelEngine.enemyAttackTable, DuelEngine.playerDefenseTable);
                    if (DuelEngine.playerGeneral.hp - damage < 1) {
                        DuelEngine.playerGeneral.hp = 0;
                        startDefeat(DuelEngine.playerGeneral, true, 0);
                    } else {
                        g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(moveImagesMirrored[0], 51, 80, Graphics.TOP | Graphics.LEFT);
                        DuelEngine.playerGeneral.hp -= damage;
                        step++;
                        animTick = 0;
                    }
                }
            } else {
                if (animTick < 5) {
                    g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(attackImages[animTick], 75, 80, Graphics.TOP | Graphics.LEFT);
                    Thread.sleep(20);
                    animTick++;
                } else {
                    damage = duelEngine.rangedDamage(DuelEngine.playerGeneral, DuelEngine.playerAttackTable, DuelEngine.enemyDefenseTable);
                    if (DuelEngine.enemyGeneral.hp - damage < 1) {
                        DuelEngine.enemyGeneral.hp = 0;
                        startDefeat(DuelEngine.enemyGeneral, false, 1);
                    } else {
                        g.drawImage(moveImages[0], 73, 80, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                        DuelEngine.enemyGeneral.hp -= damage;
                        step++;
                        animTick = 0;
                    }
                }
            }
        } catch (Exception e) {
        }
        repaint();
    }

    /**
     * Special blow. Three frames are drawn (images 2 to 4), then the specialDamage roll is
     * subtracted from the target.
     */
    public final void drawSpecialAttack(Graphics g, boolean isEnemy) {
        byte idx = 0;
        byte damage = 0;
        try {
            if (isEnemy) {
                if (animTick < 3) {
                    idx = (byte)(animTick + 2);
                    g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                    // Odd frames are shifted 8 pixels: for the enemy, images 2, 3 and 4 sit at x
                    // 55, 47 and 55. The player's frames sit at 73, 81 and 73.
                    g.drawImage(attackImagesMirrored[idx], 55 - 8 * (idx % 2), 80, Graphics.TOP | Graphics.LEFT);
                    Thread.sleep(20);
                    animTick++;
                } else {
                    damage = duelEngine.specialDamage(DuelEngine.enemyGeneral, DuelEngine.enemyAttackTable, DuelEngine.playerDefenseTable);
                    if (DuelEngine.playerGeneral.hp - damage < 1) {
                        DuelEngine.playerGeneral.hp = 0;
                        startDefeat(DuelEngine.playerGeneral, true, 0);
                    } else {
                        g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(moveImagesMirrored[0], 51, 80, Graphics.TOP | Graphics.LEFT);
                        DuelEngine.playerGeneral.hp -= damage;
                        step++;
                        animTick = 0;
                    }
                }
            } else {
                if (animTick < 3) {
                    idx = (byte)(animTick + 2);
                    g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(attackImages[idx], 73 + 8 * (idx % 2), 80, Graphics.TOP | Graphics.LEFT);
                    Thread.sleep(20);
                    animTick++;
                } else {
                    damage = duelEngine.specialDamage(DuelEngine.playerGeneral, DuelEngine.playerAttackTable, DuelEngine.enemyDefenseTable);
                    if (DuelEngine.enemyGeneral.hp - damage < 1) {
                        DuelEngine.enemyGeneral.hp = 0;
                        startDefeat(DuelEngine.enemyGeneral, false, 1);
                    } else {
                        g.drawImage(moveImages[0], 73, 80, Graphics.TOP | Graphics.LEFT);
                        g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                        DuelEngine.enemyGeneral.hp -= damage;
                        step++;
                        animTick = 0;
                    }
                }
            }
        } catch (Exception e) {
        }
        repaint();
    }

    /**
     * The player's approach and the enemy's walk home. The x position grows by 4 per frame for 19
     * frames, with the walking pose alternating each frame.
     */
    public final void drawAdvance(Graphics g, boolean isEnemy) {
        int x = 0;
        try {
            if (isEnemy) {
                // The enemy returns from x 55 to 127, then is redrawn at its home x of 115.
                x = 55 + animTick * 4;
                if (animTick < 19) {
                    g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(moveImages[animTick % 2], x, 80, Graphics.TOP | Graphics.LEFT);
                    Thread.sleep(20);
                    animTick++;
                } else {
                    // The end of the enemy's walk home closes the round: step, phase and the menu
                    // are reset and the command prompt is restored.
                    step = 1;
                    animTick = 0;
                    g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                    phase = 0;
                    menuIndex = 0;
                    menuOpen = true;
                    message = "\u8bf7\u9009\u62e9\u6267\u884c\u547d\u4ee4";
                }
                repaint();
            } else {
                // The player moves from x 5 to 77 and then stands at 77 for the blow, which is why
                // the player's attack scenes draw the player at 73 to 81.
                x = 5 + animTick * 4;
                if (animTick < 19) {
                    g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(moveImages[animTick % 2], x, 80, Graphics.TOP | Graphics.LEFT);
                    Thread.sleep(20);
                    animTick++;
                } else {
                    g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(moveImages[0], 77, 80, Graphics.TOP | Graphics.LEFT);
                    step++;
                    animTick = 0;
                }
                repaint();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The enemy's approach and the player's walk home. The x position shrinks by 4 per frame, with
     * the walking pose alternating.
     */
    public final void drawRetreat(Graphics g, boolean isEnemy) {
        int x = 0;
        try {
            if (isEnemy) {
                // The enemy moves from x 115 to 51 over 17 frames, then stands at 51 for the blow.
                x = 115 - animTick * 4;
                if (animTick < 17) {
                    g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(moveImagesMirrored[animTick % 2], x, 80, Graphics.TOP | Graphics.LEFT);
                    Thread.sleep(20);
                    animTick++;
                } else {
                    step++;
                    animTick = 0;
                    g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(moveImagesMirrored[0], 51, 80, Graphics.TOP | Graphics.LEFT);
                }
                repaint();
            } else {
                // The player walks from x 75 to -1 over 20 frames, then is redrawn at the home x
                // of 5.
                x = 75 - animTick * 4;
                if (animTick < 20) {
                    g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(moveImagesMirrored[animTick % 2], x, 80, Graphics.TOP | Graphics.LEFT);
                    Thread.sleep(20);
                    animTick++;
                } else {
                    step = 1;
                    animTick = 0;
                    g.drawImage(moveImages[0], 5, 80, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(moveImagesMirrored[0], 115, 80, Graphics.TOP | Graphics.LEFT);
                    // The end of the player's walk home starts the enemy turn: phase becomes
                    // nonzero and the enemy's command is rolled before the repaint reads it.
                    phase++;
                    enemyAction = duelEngine.chooseEnemyAction(DuelEngine.playerGeneral, DuelEngine.enemyGeneral);
                }
                repaint();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Switches the canvas to the death scene on the next paint. Callers set the loser's hp to 0
     * first, and the general argument is not read here.
     */
    public final void startDefeat(General general, boolean playerLost, int targetSlot) {
        stage = 1;
        this.playerLost = playerLost;
        this.targetSlot = (byte) targetSlot;
    }
}
