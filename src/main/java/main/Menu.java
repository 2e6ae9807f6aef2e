package main;

import javax.microedition.lcdui.Image;

import unnamed.Camera;
import unnamed.GameUtils;
import unnamed.ObjectList;
import unnamed.SceneLoader;
import unnamed.Sprite;

/**
 * The fight stage and its cutscene cast. reset sets up one wave from the scene data that
 * ScriptRunner.loadScene copied (row 0 is the walkable area, the other rows the cast), loadStage
 * loads the chapter's stage map and art, updateFight runs a frame and drawFight draws it. The stage
 * map goes into the same GameState fields the city map uses, so the canvas draws both the same
 * way.
 */
public final class Menu {
    GameState game;
    /**
     * Walkable area {x, y, width, height}: the hero is held inside it, monsters and loot in its
     * depth band.
     */
    short[] bounds = new short[4];
    /**
     * flags[0] is raised by EventTable.resolveAttack once the hero's health falls below 60%.
     */
    boolean[] flags = new boolean[1];
    /**
     * Drawn above the sorted actorList: effects spawned while the script runner is stopped and the
     * projectiles of the monsters' pools.
     */
    ObjectList effectList = new ObjectList();
    /**
     * The cutscene cast, one per scene data row after row 0: [spriteId, x, y, state, mirrored].
     */
    Fighter[] characters = new Fighter[0];
    boolean skipRequested;
    /**
     * Set while the look-around view is on; GameState then skips updateFight, so the fight
     * stands still.
     */
    boolean lookingAround;
    /**
     * Music per chapter: state 8 plays "/datas/" + (entry + 2) + ".mid".
     */
    byte[] stateTable = {0, 0, 1, 1, 2, 2, 3, 3, 0, 0, 1, 1, 2, 2, 3, 3, 2, 3};
    /**
     * The three sheets of the stage map, "/fightscene/" + chapter + "/0.png" to "/2.png".
     */
    Image[] stageImages;
    /**
     * The loader of the stage map; release frees what it read.
     */
    SceneLoader stageLoader;
    /**
     * The stage map header: [0] width and [1] height in tiles, [2] tile size.
     */
    short[] stageHeader;
    byte tileSize;
    /**
     * The look-around view: Hero2.handleControls sets lookingAround, calls startLookAround, moves
     * scrollX and scrollY with the arrows inside the window that 200 - scaleX * zoom, 230 - scaleY
     * * tilt and the margins give, and clears lookingAround again. Meanwhile the fight stands still
     * and drawFight shows the stage from (-scrollX, -scrollY).
     */
    short scrollX;
    short scrollY;
    int marginX;
    int marginY;
    int scaleX;
    int scaleY;
    int zoom;
    int tilt;
    private byte shakeTimer;
    private byte shakePower;

    public Menu(GameState game) {
        this.game = game;
    }

    /**
     * Runs after each scene load: empties the draw list down to the hero (the town's npcs leave
     * it here), then takes the walkable area and the cast from the scene data. With no scene data
     * loaded only the lists and flags are reset.
     */
    final void reset() {
        EventTable events = this.game.player;
        events.actorList.clear();
        events.actorList.add(events.hero);
        this.effectList.clear();
        this.flags[0] = false;
        this.skipRequested = false;
        this.lookingAround = false;
        this.shakeTimer = 0;
        short[][] data = this.game.scriptRunner.sceneData;
        if (data == null) {
            return;
        }
        for (int i = 0; i < 4; i++) {
            this.bounds[i] = data[0][i];
        }
        this.characters = new Fighter[data.length - 1];
        for (int i = 0; i < this.characters.length; i++) {
            short[] row = data[i + 1];
            Fighter cast = new Fighter(this.game);
            cast.spriteId = (byte) row[0];
            // The cast uses the sheets of a monster type loaded for this chapter.
            for (int j = 0; j < events.stageTypes.length; j++) {
                if (events.stageTypes[j] == row[0]) {
                    cast.load(events.actorSprites[j], events.attackPowers[row[0]], events.hitAreas[row[0]], events.defenseValues[row[0]], events.speedTable[row[0]]);
                    break;
                }
            }
            cast.frameTable = events.actionFrames[row[0]];
            cast.stateParams = events.animationTable[row[0]];
            cast.setPosition(row[1], 0, row[2]);
            cast.mirrored = row[4] == 1;
            cast.visible = true;
            cast.setState((byte) row[3], false, true);
            this.characters[i] = cast;
            events.actorList.add(cast);
        }
    }

    /**
     * Loads the chapter's stage map into the GameState map fields, as CityMap.loadCity does for a
     * town, and sets the camera bounds from its size.
     */
    final void loadStage() {
        this.stageLoader = new SceneLoader();
        this.stageLoader.load("/fightscene/" + this.game.chapter + ".data");
        this.game.scripts = SceneLoader.mapLayers;
        this.game.actionTables = SceneLoader.layers;
        this.game.spawnData = SceneLoader.regions;
        this.game.attrData = SceneLoader.tiles;
        this.game.missionId = SceneLoader.menuLength;
        this.stageHeader = SceneLoader.header;
        this.tileSize = (byte) this.stageHeader[2];
        this.stageImages = GameUtils.loadImages("/fightscene/" + this.game.chapter, 3);
        this.game.spriteImages = this.stageImages;
        this.game.screen.setBounds(0, 0, this.stageHeader[0] * this.tileSize, this.stageHeader[1] * this.tileSize);
    }

    /**
     * One fight frame: the fight world, its effects, numbers, pickups and bubbles, the loot, the
     * cast, the main script runner and the shake.
     */
    final void updateFight() {
        EventTable events = this.game.player;
        events.updateFrame();
        events.updateEffects();
        events.updateDamageTexts();
        events.updateNotices();
        events.updatePickups();
        events.updateBubbles();
        this.game.updateItems();
        for (int i = 0; i < this.characters.length; i++) {
            this.characters[i].update();
        }
        // The main script runner waits, as in state 18, while a text, a bubble or a tier-up shows.
        if (!this.game.context.locked && !this.game.context.animationOn && !this.game.context.levelUpPending && this.game.scriptRunner.scripts != null) {
            this.game.scriptRunner.update(events.hero);
        }
        if (this.shakeTimer > 0) {
            this.shakeTimer--;
        }
    }

    /**
     * Draws the fight: the stage map's back layer, the depth-sorted actorList (hero, cast,
     * monsters, effects, loot) with shadows, effectList, the front layer, then bubbles, damage
     * numbers, the notices of gains and the combo counter.
     */
    final void drawFight() {
        GameCanvas canvas = this.game.context;
        EventTable events = this.game.player;
        Camera camera = this.game.screen;
        if (this.lookingAround) {
            camera.focusOn(-this.scrollX, -this.scrollY);
        }
        // The shake moves the whole view up and down by its power on alternate frames.
        camera.setScreenOffset(0, this.shakeTimer > 0 ? ((this.shakeTimer & 1) == 0 ? this.shakePower : -this.shakePower) : 0);
        canvas.clearScreen();
        canvas.updateSprites(0);
        for (int i = 0; i < events.actorList.size; i++) {
            drawEntry(events.actorList.get(i));
        }
        for (int i = 0; i < this.effectList.size; i++) {
            drawEntry(this.effectList.get(i));
        }
        canvas.updateSprites(1);
        events.drawBubbles();
        events.drawDamageTexts();
        events.drawNotices();
        events.drawComboCounter();
        camera.setScreenOffset(0, 0);
    }

    private void drawEntry(Object entry) {
        EventTable events = this.game.player;
        if (entry instanceof Fighter) {
            Fighter fighter = (Fighter) entry;
            if (fighter.visible) {
                EventTable.drawShadow(this.game.screen, fighter.posX, fighter.offsetY, fighter.baseY, fighter.bodyRight, fighter.bodyLeft);
            }
            fighter.draw2(this.game.screen);
        } else if (entry instanceof TileInfo) {
            events.drawEffect((TileInfo) entry);
        } else if (entry instanceof Actor) {
            events.drawItem((Actor) entry);
        } else if (entry instanceof Sprite) {
            ((Sprite) entry).draw(this.game.screen);
        }
    }

    /**
     * Starts the look-around from the current view: the scroll window is centred on it and
     * reaches half a view each way (upwards only to the current view).
     */
    final void startLookAround() {
        Camera camera = this.game.screen;
        this.zoom = 1;
        this.tilt = 1;
        this.scaleX = 200 + camera.cameraX;
        this.scaleY = 230 + camera.cameraY;
        this.marginX = camera.viewWidth >> 1;
        this.marginY = camera.viewHeight >> 1;
        this.scrollX = (short) -camera.cameraX;
        this.scrollY = (short) -camera.cameraY;
    }

    /**
     * Shakes the view for six frames; a higher kind shakes harder.
     */
    final void shake(int kind) {
        this.shakeTimer = 6;
        this.shakePower = (byte) (kind + 2);
    }
}
