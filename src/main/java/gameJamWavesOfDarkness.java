/*
 * Runs a grid puzzle game as a Processing sketch. It reads a Tiled TMX map into a grid of Entity
 * objects, lets the arrow keys walk a player and push blocks, and each frame draws drifting
 * clouds, tile sprites, an animated player, sparkles, ripples and coloured light overlays. setup
 * fills the tile-id tables before building the Level, because the Level constructor looks
 * blueprints up in itemset. Every frame, getSpriteLayout turns the entity grid into an image grid
 * and creates or moves the sparkle and ripple effects for triggered entities. keyPressed edits
 * that same grid in place, so movement and rendering share one Level's entityMap. The LightManager
 * needs setup(level) before its draw reads the grid size.
 */
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import processing.core.PApplet;
import processing.core.PImage;
import processing.sound.SoundFile;

import tiled.core.Map;
import tiled.core.MapLayer;
import tiled.core.Tile;
import tiled.core.TileLayer;
import tiled.io.TMXMapReader;

/**
 * Processing calls settings, then setup once, then draw every frame and keyPressed on each key
 * event. The nested classes are inner classes, so they can call sketch methods such as loadImage,
 * image, random and tint directly.
 */
public class gameJamWavesOfDarkness extends PApplet {




    final boolean DEBUG = false;

    //constants for levels
    final int SCREEN_HEIGHT = 1200;
    final int SCREEN_WIDTH = 1200;
    /**
     * Stored in the tilemap wherever a layer has no tile at a cell.
     */
    final int NO_TILE = -1;
    /**
     * Passed to Item constructors and compared in keyPressed to decide whether a block can be
     * pushed.
     */
    final boolean MOVEABLE = true;
    final boolean NOT_MOVEABLE = false;
    /**
     * Direction codes stored on LightItem blueprints and used by Light and
     * LightManager.createLight to step a ray: UP decrements y, DOWN increments y, LEFT decrements
     * x, RIGHT increments x.
     */
    final int NO_DIRECTION = -1;
    final int UP_DIRECTION = 0;
    final int RIGHT_DIRECTION = 1;
    final int DOWN_DIRECTION = 2;
    final int LEFT_DIRECTION = 3;
    /**
     * Both are set in setup. The player entity is taken out of the entity grid when the level
     * loads, so curPlayer is the only reference to it.
     */
    Level curLevel = null;
    Entity curPlayer = null;
    /**
     * Counts draw calls; playerFrame advances once every third frame to slow the player flicker.
     */
    int renderFrame; // used for animation
    int playerFrame; // used for animation
    
    /**
     * Maps a Tiled tile id to a sprite path and to one shared Item blueprint; every entity made
     * from the same id points at the same Item instance.
     */
    HashMap<Integer,String>tileset;
    HashMap<Integer,Item>itemset;

    //Light and sound codes:
    final int LIGHT_NONE = 0;
    /**
     * Interaction codes double as indexes into each Entity's boolean arrays of length
     * TOTAL_INTERACTIONS: 0–7 are light colours, 8–14 sound colours and 15 the player.
     */
    final int LIGHT_RED = 1;
    final int LIGHT_GREEN = 2;
    final int LIGHT_BLUE = 3;
    final int LIGHT_YELLOW = 4;
    final int LIGHT_CYAN = 5;
    final int LIGHT_MAGENTA = 6;
    final int LIGHT_WHITE = 7;
    final int SOUND_RED = 8;
    final int SOUND_ORANGE = 9;
    final int SOUND_YELLOW = 10;
    final int SOUND_GREEN = 11;
    final int SOUND_CYAN = 12;
    final int SOUND_BLUE = 13;
    final int SOUND_PURPLE = 14;
    final int PLAYER_INTERACT = 15;

    // Number of kods for interaction
    final int TOTAL_INTERACTIONS = 16;
    /**
     * TOTAL_LIGHT sizes the light-mixing table, so light codes must stay in 0–7.
     */
    final int TOTAL_LIGHT = 8;
    final int TOTAL_SOUND = TOTAL_LIGHT-1;

    /**
     * SOUND_START and SOUND_END are inclusive bounds (8 to 14) used by getSpriteLayout and
     * isTriggeredBySound; SOUND_NONE equals 16, one past the last array index.
     */
    final int SOUND_NONE = TOTAL_INTERACTIONS;
    final int SOUND_START = TOTAL_LIGHT;
    final int SOUND_END = PLAYER_INTERACT-1;

    
    
    // background renderer
    BackgroundRenderer cloudBackground;

    // sound test
    SoundFile backgroundAudio;
    /**
     * Played on every successful push in keyPressed.
     */
    SoundFile pushAudio;
    
    

    /**
     * The order matters. The sparkle setup loads the images that SparkleRegion.draw reads, itemset
     * must be filled before Level reads the map, and the LightManager needs the finished Level.
     */
    public void setup() {
        
    
        
        // setup background renderer
        this.cloudBackground = new BackgroundRenderer();
        this.cloudBackground.setup();

        this.getSparkleRenderer().setup();

        this.getRippleRenderer().setup();

        //looad the tiles and map them to thier item counterparts
        this.tileset = new HashMap<>();
        this.itemset = new HashMap<>();
        // Each Item constructor calls loadImage on its path. Ids 1 and 2 differ only in
        // moveability, ids 3–10 are light orbs in moveable/fixed pairs for the four directions,
        // and ids 11–14 are the player animation frames.
        this.tileset.put(0,"sprites/TTeam/ExitWell.png");
        this.itemset.put(0, new ExitItem(tileset.get(0),NOT_MOVEABLE,NO_DIRECTION));
        this.tileset.put(1,"sprites/TTeam/AudioCube.png");
        this.itemset.put(1, new InstrumentItem(tileset.get(1),MOVEABLE,NO_DIRECTION));
        this.tileset.put(2,"sprites/TTeam/AudioCube.png");
        this.itemset.put(2, new InstrumentItem(tileset.get(2),NOT_MOVEABLE,NO_DIRECTION));
        this.tileset.put(3,"sprites/TTeam/LightOrb.png");
        this.itemset.put(3, new LightItem(tileset.get(3),MOVEABLE,DOWN_DIRECTION));
        this.tileset.put(4,"sprites/TTeam/LightOrb.png");
        this.itemset.put(4, new LightItem(tileset.get(4),NOT_MOVEABLE,DOWN_DIRECTION));
        this.tileset.put(5,"sprites/TTeam/LightOrb.png");
        this.itemset.put(5, new LightItem(tileset.get(5),MOVEABLE,LEFT_DIRECTION));
        this.tileset.put(6,"sprites/TTeam/LightOrb.png");
        this.itemset.put(6, new LightItem(tileset.get(6),NOT_MOVEABLE,LEFT_DIRECTION));
        this.tileset.put(7,"sprites/TTeam/LightOrb.png");
        this.itemset.put(7, new LightItem(tileset.get(7),MOVEABLE,RIGHT_DIRECTION));
        this.tileset.put(8,"sprites/TTeam/LightOrb.png");
        this.itemset.put(8, new LightItem(tileset.get(8),NOT_MOVEABLE,RIGHT_DIRECTION));
        this.tileset.put(9,"sprites/TTeam/LightOrb.png");
        this.itemset.put(9, new LightItem(tileset.get(9),MOVEABLE,UP_DIRECTION));
        this.tileset.put(10,"sprites/TTeam/LightOrb.png");
        this.itemset.put(10, new LightItem(tileset.get(10),NOT_MOVEABLE,UP_DIRECTION));
        this.tileset.put(11,"sprites/TTeam/Forward.png");
        this.itemset.put(11, new PlayerItem(tileset.get(11),MOVEABLE,NO_DIRECTION));
        this.tileset.put(12,"sprites/TTeam/ForwardFlicker1.png");
        this.itemset.put(12, new PlayerItem(tileset.get(12),MOVEABLE,NO_DIRECTION));
        this.tileset.put(13,"sprites/TTeam/ForwardFlicker2.png");
        this.itemset.put(13, new PlayerItem(tileset.get(13),MOVEABLE,NO_DIRECTION));
        this.tileset.put(14,"sprites/TTeam/ForwardFlicker3.png");
        this.itemset.put(14, new PlayerItem(tileset.get(14),MOVEABLE,NO_DIRECTION));
        
        

        //set the level
        this.curLevel = new Level(this.fullFilepath(this.dataPath(""),"example.tmx"));
        this.curPlayer = this.curLevel.getPlayer();

        this.getLightManager().setup(curLevel);

        //set cycle variables
        this.renderFrame = 0;
        this.playerFrame = 0;

        // SoundFile resolves these relative paths against the sketch's data folder; the background
        // track repeats until the sketch ends.
        this.backgroundAudio = new SoundFile(this, "sounds/waves_atmosphere_loop.wav");
        this.backgroundAudio.loop();
        this.pushAudio = new SoundFile(this, "sounds/game_sfx/game_object_push_01.wav");

        
        

    }

    int time = 0;

    

    /**
     * Draw order sets the layering: black clear, clouds, tile sprites, the player, sparkles,
     * ripples, and last the translucent light squares on top of everything.
     */
    public void draw() {
        
        clear();
        background(0,0,0);
    
        // update and render background
        cloudBackground.draw();
    
        // render other stuff
        pushMatrix();
    
        // Rebuilt every frame, so the effect creation inside getSpriteLayout also runs every frame
        // and has to check the stored effect ids to avoid duplicates.
        PImage[][] levelImg = this.getSpriteLayout(this.curLevel.getEntityMap());
        
  
    
        for(int row = 0; row < levelImg.length; row++ ){
            for (int col = 0; col < levelImg[row].length; col++){

                // Empty cells and hidden entities both come back as null and draw nothing.
                if (levelImg[row][col] != null){

                    // Each cell is placed by its own sprite size; with a 64-pixel sprite, column
                    // 3, row 2 lands at (192, 128).
                    image(levelImg[row][col], col*levelImg[row][col].width,row*levelImg[row][col].height);
                }

                
            }
        }
    
        this.renderFrame += 1;
        // With playerFrame growing by one every third frame, frame count 9 gives playerFrame 3;
        // the modulo at the lookup below wraps it into the four sprite ids.
        if (this.renderFrame % 3 == 0){
                this.playerFrame = (this.playerFrame + 1);

        }
        // Tile ids 11 to 14 are the four player sprites. For example, playerFrame 6 picks id 13.
        PImage playerSprite = this.itemset.get(11 + this.playerFrame%4).getSprite();

        // The player is drawn separately because it is not in the entity grid; its cell
        // coordinates are scaled by the current frame's sprite size.
        image(playerSprite, this.curPlayer.getX() * playerSprite.width, this.curPlayer.getY() * playerSprite.height);
    
        popMatrix();
    
        time++;
    
        getSparkleRenderer().draw();
        getRippleRenderer().draw();
        
        getLightManager().draw();
        
 
        
    }

    /**
     * java.io.File joins the parts with the platform separator, so "data" and "example.tmx" give
     * "data/example.tmx" on Unix-like systems.
     */
    public String fullFilepath(String prefixPath,String suffixPath){
        File f1 = new File(prefixPath);
        File f2 = new File(f1,suffixPath);
        return f2.getPath();
    }

    /**
     * Builds an image grid the same shape as the entity grid, with its column count taken from row
     * 0. For each entity it walks every interaction code that is triggered but not yet marked as
     * exposed. Light codes attach or move one sparkle region, and sound codes collect colours for
     * one ripple set.
     */
    public PImage[][] getSpriteLayout(Entity[][] entityMap){

        PImage[][] toRender = new PImage[entityMap.length][entityMap[0].length];
        for(int row = 0; row < entityMap.length;row++){
            for(int col = 0; col < entityMap[row].length;col++){

                // A fresh list per cell, with one colour per active sound trigger on this entity.
                ArrayList<Integer> rippleColors = new ArrayList<Integer>();
                Entity e = entityMap[row][col];

                // A tile that is hidden (visible == false) gets no sprite and is not drawn.
                toRender[row][col] = e==null || !e.getVisible() ? null : e.getSprite();
                
                if (e != null){
                    boolean[] trigg = e.getTriggers();
                    boolean[] expos = e.getExposures();
                    
                    
                    
                    // Loops over all 16 codes. The range test below admits code 0 as a light code,
                    // and interactionForTile returns 0 for a trigger tile with no recognised
                    // property, which gives a fully transparent sparkle colour.
                    for(int interaction = 0; interaction < trigg.length; interaction++){
                        
                        // if the item should be triggered and the entity isn't exposed to it yet
   
                        if (trigg[interaction] && !expos[interaction]){
                            
                            
                            if(interaction < TOTAL_LIGHT && interaction >= LIGHT_NONE){                                
                                
                                // if sparkles haven't been created yet, make them
                                if (e.getSparkleId() == 0){                                    
                                    // Sparkle keys start at 1, so 0 means none. For a 64-pixel
                                    // square sprite at column 2, row 1, a 64×64 region starts at
                                    // (128, 64), and rate 1 gives a spawn interval of 3–6 frames.
                                    // A second light code on the same entity only moves this
                                    // region, so the region keeps the first code's colour.
                                    int sparkleId = getSparkleRenderer().createSparkles(col*toRender[row][col].height, row*toRender[row][col].width, 64, 64, colorForLightColor(interaction, 255), 1);
                                    
                                    
                                    e.setSparkleId(sparkleId);
                                }
                                else {
                                    // an entity that has been pushed takes its sparkles along
                                    getSparkleRenderer().moveSparkles(e.getSparkleId(), col*toRender[row][col].height, row*toRender[row][col].width);
                                }
                                
                            }
                            else if (interaction >= SOUND_START && interaction <= SOUND_END){
                                // Sound codes become ripple colours; for example, SOUND_ORANGE (9)
                                // becomes RGB (255, 127, 0).
                                rippleColors.add(colorForSoundColor(interaction, 255));
                            }
                        }
                        
                    }
                    
                    // Ripple keys also start at 1. The colour list is fixed when the set is first
                    // created; later frames only move it to the cell centre, for example column 2
                    // of 64-pixel sprites gives x = 160.
                    if (rippleColors.size() > 0 && e.getRippleId() == 0){
                      int rippleId = getRippleRenderer().createRipples(parseInt((col + 0.5f) * toRender[row][col].height),
                                                                 parseInt((row + 0.5f) * toRender[row][col].width), 100,
                                                                 rippleColors);
                        e.setRippleId(rippleId);
                        
                    }
                    else if (rippleColors.size() > 0){
                        getRippleRenderer().moveRipples(e.getRippleId(), parseInt((col + 0.5f) * toRender[row][col].height),
                                                        parseInt((row + 0.5f) * toRender[row][col].width));
                    }
                    
                    
                    
                }
                
            }
        }
        return toRender;
    }

    

    /**
     * Copies the player position into locals, changes them for the pressed arrow key and writes
     * them back at the end. A move succeeds into an empty cell or onto a hidden entity, which
     * stays in the grid. A visible moveable entity is pushed one cell if the cell beyond it is
     * empty; anything else blocks the move.
     */
    public void keyPressed() {

        int playerPosX = this.curPlayer.getX();
        int playerPosY = this.curPlayer.getY();

        // UP, DOWN, LEFT and RIGHT are Processing's arrow-key codes compared against keyCode.
        switch (keyCode) {

            //Movement
            case UP:
            // Keeps the lookup of the row above inside the grid; at row 0 the key does nothing.
            if (playerPosY > 0) {
                Entity temp;
                Entity beyondTemp;
                // Stepping into an empty cell breaks out of the switch early, but the position
                // write-back after the switch still runs.
                if (this.curLevel.getEntityMap()[playerPosY-1][playerPosX] == null) {
                    playerPosY--;


                    break;
                }

                temp = this.curLevel.getEntityMap()[playerPosY-1][playerPosX];
                // A beyond cell outside the grid reads as null here, so the temp.getY() > 0 test
                // below stops the push. With the player at row 1, the block sits at row 0 and is
                // not pushed off the map.
                beyondTemp = playerPosY < 2 ? null : this.curLevel.getEntityMap()[playerPosY-2][playerPosX];
                
                
                
                // Hidden entities can be walked through, and the player then shares the cell with
                // them.
                if (!temp.getVisible()) {

                    playerPosY--;


                }
                else if ((temp.getBlueprint().getMoveable() == MOVEABLE) && (temp.getY() > 0) && beyondTemp == null){
                    // The grid slot and the entity's own coordinates are updated together, because
                    // rendering reads grid indexes while other code reads getX and getY.
                    playerPosY--;

                    this.curLevel.getEntityMap()[temp.getY()][temp.getX()] = null;
                    this.curLevel.getEntityMap()[temp.getY()-1][temp.getX()] = temp;

                    temp.setY(temp.getY() - 1);

                    this.pushAudio.play();
                }

                

                
            }
            break;

            case LEFT:
            // Same rules as UP, mirrored along the row.
            if (playerPosX > 0) {
                Entity temp;
                Entity beyondTemp;

                if (this.curLevel.getEntityMap()[playerPosY][playerPosX-1] == null){
                    playerPosX--;

                    

                    break;
                }

                temp = this.curLevel.getEntityMap()[playerPosY][playerPosX-1];
                // At column 0 or 1 the beyond cell would be outside the grid, so it is treated as
                // empty; the temp.getX() > 0 test then blocks a push off the left edge.
                beyondTemp = playerPosX < 2 ? null : this.curLevel.getEntityMap()[playerPosY][playerPosX-2];

                if (!temp.getVisible()) {

                    playerPosX--;


                }
                else if ((temp.getBlueprint().getMoveable() == MOVEABLE) && (temp.getX() > 0) && beyondTemp == null){
                    playerPosX--;

                    this.curLevel.getEntityMap()[temp.getY()][temp.getX()] = null;
                    this.curLevel.getEntityMap()[temp.getY()][temp.getX()-1] = temp;

                    temp.setX(temp.getX() - 1);

                    this.pushAudio.play();
                }
            }

            
            break;

            case RIGHT:
            // Bounded by the level width, which comes from the TMX map.
            if (playerPosX < this.curLevel.getLevelWidth()-1) {
                Entity temp;
                Entity beyondTemp;
                
                if (this.curLevel.getEntityMap()[playerPosY][playerPosX+1] == null) {
                    playerPosX++;

                    

                    break;
                }

                temp = this.curLevel.getEntityMap()[playerPosY][playerPosX+1];
                // With width 10 and the player at column 8, the block is at column 9 and beyond is
                // null; 9 is not less than 9, so the block stays put.
                beyondTemp = playerPosX >= this.curLevel.getLevelWidth()-2 ? null : this.curLevel.getEntityMap()[playerPosY][playerPosX+2];

                if (!temp.getVisible()) {

                    playerPosX++;


                }

                else if ((temp.getBlueprint().getMoveable() == MOVEABLE) && (temp.getX() < this.curLevel.getLevelWidth()-1) && beyondTemp == null){
                    playerPosX++;

                    this.curLevel.getEntityMap()[temp.getY()][temp.getX()] = null;
                    this.curLevel.getEntityMap()[temp.getY()][temp.getX()+1] = temp;

                    temp.setX(temp.getX() + 1);
                    this.pushAudio.play();
                }
                
            }
            break;

            case DOWN:
            // Same pattern as UP, bounded by the level height.
            if (playerPosY < this.curLevel.getLevelHeight()-1) {
                Entity temp;
                Entity beyondTemp;
                if (this.curLevel.getEntityMap()[playerPosY+1][playerPosX] == null) {
                    playerPosY++;

                
                    break;
                }

                temp = this.curLevel.getEntityMap()[playerPosY+1][playerPosX];
                // Rows within two of the bottom treat the beyond cell as empty, and the
                // temp.getY() test then stops the block at the last row.
                beyondTemp = playerPosY >= this.curLevel.getLevelHeight()-2 ? null : this.curLevel.getEntityMap()[playerPosY+2][playerPosX];

                if (!temp.getVisible()) {

                    playerPosY++;
                }
                else if ((temp.getBlueprint().getMoveable() == MOVEABLE) && (temp.getY() < this.curLevel.getLevelHeight()-1) && beyondTemp == null){
                    playerPosY++;

                    this.curLevel.getEntityMap()[temp.getY()][temp.getX()] = null;
                    this.curLevel.getEntityMap()[temp.getY()+1][temp.getX()] = temp;

                    temp.setY(temp.getY() + 1);
                    this.pushAudio.play();
                }
            }
            break;

            //Interactions

            // -- TO DO --
            // have the interactions interact with the actual game
            case 32:

            // The space-bar case only logs and changes no state.
            println("Space!");
        }

        // Runs after every key, so a non-movement key writes back the unchanged position.
        this.curPlayer.setX(playerPosX);
        this.curPlayer.setY(playerPosY);
    }

    /**
     * Holds one cloud's two rotation angles, their per-frame speeds, the orbit radius and an
     * offset from the window centre.
     */
    class BackgroundCloud {
        public float r1 = 0;
        public float r2 = 0;
        public float dr1 = 0;
        public float dr2 = 0;
        public float innerRotationRadius = 0;
        public float originY = 0;
        public float originX = 0;
    };
    
    class BackgroundRenderer {
        private BackgroundCloud[] clouds;
        private PImage cloudImage;
    
        public void setup() {
        // Ten clouds, each with its own random orbit and spin speeds in radians per frame.
        this.clouds = new BackgroundCloud[10];
        for(int i = 0; i < clouds.length; i++) {
            this.clouds[i] = new BackgroundCloud();
            this.clouds[i].dr1 = random(0.001f, 0.006f);
            this.clouds[i].dr2 = random(0.0003f, 0.0011f);
            this.clouds[i].innerRotationRadius = 120;
            // The offsets are measured from (512, 384), the centre of the 1024×768 window set in
            // settings.
            this.clouds[i].originX = random(-512, 512);
            this.clouds[i].originY = random(-384, 384);
        }
        
        // One image shared by all clouds and drawn as a tiled sheet.
        this.cloudImage = loadImage("clouds.png");
        }
    
        private boolean pointOnScreen(float x, float y) {
        if(x >= 0 || x <= 1024 || y >= 0 || y <= 768)
            return true;
        else
            return false;
        }
    
        private boolean rectOnScreen(float x, float y, float width, float height) {
        if(pointOnScreen(x, y) || pointOnScreen(x+width, y) || pointOnScreen(x+width, y+height) || pointOnScreen(x, y+height))
            return true;
        else
            return false;
        }
    
        /**
         * Advances both angles on each call, so speed is per frame. It then moves to the cloud's
         * origin, rotates by r1, steps out by the orbit radius and rotates by r2, so the sheet
         * circles its origin while spinning.
         */
        private void drawCloud(BackgroundCloud cloud){
        // update rotations
        cloud.r1 += cloud.dr1;
        cloud.r2 += cloud.dr2;
    
        // save matrix
        pushMatrix();
    
        // transform
        translate(512 + cloud.originX, 384 + cloud.originY);
        rotate(cloud.r1);
        translate(cloud.innerRotationRadius, 0);
        rotate(cloud.r2);
    
        // render
        for(int x = -5; x < 5; x++) {
            // x and y run from -5 to 4, a 10×10 block of cloud tiles around the spinning point.
            for(int y = -5; y < 5; y++) {
            // screenX and screenY map the tile's local corner through the current transform into
            // window pixels for the visibility test.
            float gx = screenX(x*cloudImage.width, y*cloudImage.height);
            float gy = screenY(x*cloudImage.width, y*cloudImage.height);
            if(rectOnScreen(gx, gy, cloudImage.width, cloudImage.height)){
                image(cloudImage, x*cloudImage.width, y*cloudImage.height);
            }
            }
        }
    
        // restore matrix
        popMatrix();
        }
    
        /**
         * An alpha of 20 out of 255 keeps the stacked clouds faint; noTint afterwards keeps the
         * tint off every later image call.
         */
        public void draw() {
        // set tint
        tint(255, 20);
    
        // draw clouds
        for(int i = 0; i < clouds.length; i++)
            drawCloud(clouds[i]);
    
        // clear tint
        noTint();    
        }
    };
    /**
     * One shared blueprint per tile id, holding the sprite, whether entities of this type can be
     * pushed and a direction code. Changing a blueprint's fields affects every entity built from
     * it.
     */
    public abstract class Item{
        
        //moveability and direction

        protected boolean moveable;
        protected int direction;

        //sprite
        protected PImage sprite;

        public Item(String imageDirectory, boolean canMove, int dir){

            // loadImage needs the running sketch, so Items can only be built from setup onward.
            this.sprite = loadImage(imageDirectory);
            this.moveable = canMove;
            this.direction = dir;
            
            

        }

        //how it interacts with objects around and what happens on activation

        public abstract void activate(Entity[][] map,int x, int y);

        //getters and setters
        public boolean getMoveable(){
            return this.moveable;
        }

        public int getDirection(){
            return this.direction;
        }

        public PImage getSprite(){
            return this.sprite;
        }

        public void setMoveable(boolean m){
            this.moveable = m;
        }

        public void setDirection(int d){
            this.direction = d;
        }

       





        
        


        
    }

    /**
     * One per occupied grid cell. It holds its cell, visibility and three boolean arrays indexed
     * by interaction code. sparkleId and rippleId record the effects made for it, with 0 meaning
     * none yet.
     */
    public class Entity{

        protected Item blueprint;
        protected int x;
        protected int y;
        protected boolean visible;
        protected int sparkleId = 0;
        protected int rippleId = 0;
        /**
         * Filled from map layers 2–5 (triggers) and 6–9 (revealers); curExposure marks codes whose
         * effect should no longer be drawn.
         */
        boolean[] validTriggers;
        boolean[] validRevealers;
        boolean[] curExposure;
        /**
         * Raw tile id copied from map layer 1.
         */
        int emit;


        public Entity(Item bp,int posX,int posY){
            this.blueprint = bp;
            this.x = posX;
            this.y = posY;
            // Entities start hidden; the Level constructor makes every loaded entity visible right
            // after building it.
            this.visible = false;

            this.validTriggers = new boolean[TOTAL_INTERACTIONS];
            this.validRevealers = new boolean[TOTAL_INTERACTIONS];
            this.curExposure = new boolean[TOTAL_INTERACTIONS];

        }
        
        
        
       

        
        /**
         * lightColor must be a valid interaction code, 0–15, since it indexes the revealer array
         * directly.
         */
        public boolean isRevealedByLightColor(int lightColor)
          {
            return getRevealers()[lightColor]; 
              
          }
        

        /**
         * A light only triggers an entity that has no sound trigger; an entity with both a red
         * light trigger and a blue sound trigger returns false for red.
         */
        public boolean isTriggeredByLightColor(int lightColor)
          {
            if (getTriggers()[lightColor] && !isTriggeredBySound())
             { return true; }
            else
             { return false; }
          }

        /**
         * Scans codes 8 through 14 inclusive and stops at the first sound trigger found.
         */
        public boolean isTriggeredBySound()
          { 
              for(int i = SOUND_START; i <= SOUND_END; i++)
              {
                  if (getTriggers()[i] == true)
                    return true;
              }
              return false;
          }

        public void trigger() 
          { 
              // Handle triggered entity behavior
              println("Triggered entity at: " + x + " , " + y);
          }
        
        
                // getters
        public int getX(){
            return this.x;
        }

        public int getY(){
            return this.y;
        }

        public boolean getVisible(){
            return this.visible;
        }

        /**
         * Returns the entity's own array, so writes by a caller change the entity.
         */
        public boolean[] getTriggers(){
            return this.validTriggers;
        }

        public boolean[] getRevealers(){
            return this.validRevealers;
        }

        public boolean[] getExposures(){
            return this.curExposure;
        }

        public int getEmit(){
            return this.emit;
        }

        public Item getBlueprint(){
            return this.blueprint;
        }

        /**
         * Delegates to the blueprint, so setBlueprint also changes what is drawn.
         */
        public PImage getSprite(){
            return this.blueprint.getSprite();
        }

        public int getSparkleId() {
            return this.sparkleId;
        }

        public int getRippleId() {
            return this.rippleId;
        }

        //setters

        public void setX(int newX){
            this.x = newX;
        }

        public void setY(int newY){
            this.y = newY;
        }

        public void makeVisible(boolean v){
            this.visible = v;
        }

        public void addTrigger(int t){
            this.validTriggers[t] = true;
        }
        public void removeTrigger(int t){
            this.validTriggers[t] = false;
        }
        public void addRevealer(int t){
            this.validRevealers[t] = true;
        }
        public void removeRevealer(int t){
            this.validRevealers[t] = false;
        }
        public void addExposure(int t){
            this.curExposure[t] = true;
        }
        public void removeExposure(int t){
            this.curExposure[t] = false;
        }

        public void setEmit(int e){
            this.emit = e;
        }

        public void setSparkleId(int i) {
            this.sparkleId = i;
        }
        public void setRippleId(int i) {
            this.rippleId = i;
        }

        public void setBlueprint(Item i){
            this.blueprint = i;
        }


        

    }
    //Possible Items:
    public class ExitItem extends Item{
        public ExitItem(String path,boolean canMove, int dir){
            super(path,canMove,dir);
        }

        public void activate(Entity[][] map, int x, int y){}
    }

    public class InstrumentItem extends Item{
        public InstrumentItem(String path,boolean canMove, int dir){
            super(path,canMove,dir);
        }

        /**
         * Indexes the grid row first, as map[y][x], matching the Level's entityMap layout.
         */
        public void activate(Entity[][] map, int x, int y){

            map[y][x].getEmit();
        }
    }

    public class LightItem extends Item{
        public LightItem(String path,boolean canMove, int dir){
            super(path,canMove,dir);
        }

        public void activate(Entity[][] map, int x, int y){

            map[y][x].getEmit();
        }
    }

    public class PlayerItem extends Item{
        public PlayerItem(String path,boolean canMove, int dir){
            super(path,canMove,dir);
        }

        public void activate(Entity[][] map, int x, int y){


        }
    }

    /**
     * Reads a TMX map and builds tilemap as [layer][row][col] of tile ids and entityMap as
     * [row][col]. Layer 0 creates entities and pulls out the player, layer 1 sets emit ids, layers
     * 2–5 add triggers and layers 6–9 add revealers. Each pass uses min(...) bounds, so a map with
     * fewer layers skips the missing passes.
     */
    public class Level{


        protected int levelHeight;
        protected int levelWidth;
        protected int levelLayers;
        protected int[][][] tilemap;

        protected String filepath;
        protected Map levelMap;
        protected Entity[][] entityMap;
        protected Entity player;

        public Level(String fpath){
            //create the level with a height and width
            this.filepath = fpath;
            try{
                // The libtiled TMXMapReader parses the file at this path.
                this.levelMap = new TMXMapReader().readMap(fpath);
            } catch (Exception e){
                e.printStackTrace();
                println(e);
                // exit() does not return at once, so the constructor returns here with no map.
                exit();
                return;
            }
            this.levelHeight = this.levelMap.getHeight();
            this.levelWidth = this.levelMap.getWidth();
            this.levelLayers = this.levelMap.getLayerCount();

            // Sized from the map, so every later pass and keyPressed bound-check depends on these
            // dimensions.
            this.entityMap = new Entity[this.levelHeight][this.levelWidth];
            this.tilemap = new int[this.levelLayers][this.levelHeight][this.levelWidth];

            //layer 0: level elements (taken from tileset)


            for(int layer = 0; layer < min(1,levelLayers); layer++){
                // Each layer is cast to TileLayer, so a layer of another kind throws
                // ClassCastException. getTileAt takes column then row.
                MapLayer l = this.levelMap.getLayer(layer);

                for(int row = 0; row < this.levelHeight;row++){
                    for(int col = 0; col < this.levelWidth;col++){
                        Tile t = ((TileLayer)l).getTileAt(col,row);

                        this.tilemap[layer][row][col] = t == null ? NO_TILE : t.getId();
                        // The blueprint comes from itemset by tile id; an id with no entry gives
                        // an entity with a null blueprint.
                        this.entityMap[row][col] = t != null ? new Entity(itemset.get(t.getId()), col, row):null;
                        if(this.entityMap[row][col] != null){
                            this.entityMap[row][col].makeVisible(true);
                        }
                        // The player entity is removed from the grid so its cell counts as empty
                        // for movement and rendering.
                        if(this.entityMap[row][col] != null && this.entityMap[row][col].getBlueprint() instanceof PlayerItem){
                            if(player != null){
                                println("Error! More than one player loaded from the level!\n");
                                exit();
                            }
                            player = entityMap[row][col];
                            player.makeVisible(true);
                            this.entityMap[row][col] = null;
                            
                        }
                        
                        
                    }
                }
            }

            // A map with no layers skips this check, along with the player search.
            if (this.levelLayers > 0 && player == null){
                println("Error! More no player loaded from the level!\n");
                exit();
            }

            // Emit ids are only stored where layer 0 left an entity, so a layer-1 tile on the
            // player's starting cell or an empty cell is ignored.
            for(int layer = 1; layer < min(2,levelLayers); layer++){
                MapLayer l = this.levelMap.getLayer(layer);

                for(int row = 0; row < this.levelHeight;row++){
                    for(int col = 0; col < this.levelWidth;col++){
                        
                        Tile t = ((TileLayer)l).getTileAt(col,row);

                        this.tilemap[layer][row][col] = (t == null) ? NO_TILE : t.getId();
                        
                        // if emits sound or light - set Entity.emit(tile id) that entity

                        if(t != null && this.entityMap[row][col] != null){
                            Entity temp = this.entityMap[row][col];
                            temp.setEmit(t.getId());
                        }
                    }
                }
            }

            //layer 2,3,4,5: triggers
            for(int layer = 2; layer < min(6,levelLayers); layer++){
                // Up to four trigger layers let one cell carry up to four trigger codes; a
                // repeated code just sets the same flag again.
                MapLayer l = this.levelMap.getLayer(layer);

                for(int row = 0; row < this.levelHeight;row++){
                    for(int col = 0; col < this.levelWidth;col++){
                        Tile t = ((TileLayer)l).getTileAt(col,row);

                        this.tilemap[layer][row][col] = (t == null) ? NO_TILE : t.getId();

                        if(t != null && this.entityMap[row][col] != null){
                            Entity temp = this.entityMap[row][col];
                            temp.addTrigger(interactionForTile(t));
                        }
                    }
                }
            }

            //layer 6,7,8,9: revealers
            for(int layer = 6; layer < min(10,levelLayers); layer++){
                // Revealer codes are what LightManager.createLight compares against the mixed
                // light colour.
                MapLayer l = this.levelMap.getLayer(layer);

                for(int row = 0; row < this.levelHeight;row++){
                    for(int col = 0; col < this.levelWidth;col++){
                        Tile t = ((TileLayer)l).getTileAt(col,row);

                        this.tilemap[layer][row][col] = (t == null) ? NO_TILE : t.getId();

                        if(t != null && this.entityMap[row][col] != null){
                            Entity temp = this.entityMap[row][col];
                            temp.addRevealer(interactionForTile(t));
                        }
                    }
                }
            }

        }

        /**
         * Checks lightType, then soundType, then playerTrigger, and the first match wins. A tile
         * with lightType "green" and soundType "blue" gives LIGHT_GREEN (2). An unrecognised
         * lightType value falls through to the sound check.
         */
        private int interactionForTile(Tile t) {
            Properties props = t.getProperties();
            
            // The light and sound names differ: only sound accepts orange and purple, and only
            // light accepts magenta and white.
            String lightTrigger = props.getProperty("lightType", "");
            if (lightTrigger != null ) {
                if (lightTrigger.equals("red")) {
                    return LIGHT_RED;
                } else if (lightTrigger.equals("green")) {
                    return LIGHT_GREEN;
                } else if (lightTrigger.equals("blue")) {
                    return LIGHT_BLUE;
                } else if (lightTrigger.equals("yellow")) {
                    return LIGHT_YELLOW;
                } else if (lightTrigger.equals("cyan")) {
                    return LIGHT_CYAN;
                } else if (lightTrigger.equals("magenta")) {
                    return LIGHT_MAGENTA;
                } else if (lightTrigger.equals("white")) {
                    return LIGHT_WHITE;
                }
            }
            
            String soundTrigger = props.getProperty("soundType");
            if (soundTrigger != null) {
                if (soundTrigger.equals("red")) {
                    return SOUND_RED;
                } else if (soundTrigger.equals("green")) {
                    return SOUND_GREEN;
                } else if (soundTrigger.equals("blue")) {
                    return SOUND_BLUE;
                } else if (soundTrigger.equals("yellow")) {
                    return SOUND_YELLOW;
                } else if (soundTrigger.equals("cyan")) {
                    return SOUND_CYAN;
                } else if (soundTrigger.equals("orange")) {
                    return SOUND_ORANGE;
                } else if (soundTrigger.equals("purple")) {
                    return SOUND_PURPLE;
                }
            }

            // The presence of a playerTrigger property is enough; its value is not read.
            String playerTrigger = props.getProperty("playerTrigger");
            if(playerTrigger != null){
                return PLAYER_INTERACT;
            }
            
            // Tiles with no recognised property map to code 0.
            return LIGHT_NONE;
        }




        //getters
        public int getLevelHeight(){
            return this.levelHeight;
        }

        public int getLevelWidth(){
            return this.levelWidth;
        }

        public int getLevelLayers(){
            return this.levelLayers;
        }

        public int[][][] getTileMap(){
            return this.tilemap;
        }

        public String getFilepath(){
            return this.filepath;
        }

        public Entity getPlayer(){
            return player;
        }

        public Entity[][] getEntityMap(){
            return this.entityMap;
        }

    }


   /**
    * A ray stored as a [x][y] grid of light codes, column-first unlike entityMap. Starting at (2,
    * 3) going RIGHT on a width-5 grid marks (2,3), (3,3) and (4,3); every other cell keeps 0,
    * which is LIGHT_NONE.
    */
   class Light {
      public int[][] values;
      
      Light(int startX, int startY, int direction, int lightColor, int levelWidth, int levelHeight) {
        this.values = new int[levelWidth][levelHeight];
        
        int x = startX;
        int y = startY;
        // Stops as soon as the ray leaves the grid.
        while(x >= 0 && y >= 0 && x < levelWidth && y < levelHeight) {
          this.values[x][y] = lightColor;
          
          // advance
          if(direction == UP_DIRECTION)
            y--;
          else if(direction == RIGHT_DIRECTION)
            x++;
          else if(direction == LEFT_DIRECTION)
            x--;
          else if(direction == DOWN_DIRECTION)
            y++;
        }
      }
    };
  
    /**
     * Keeps active lights by integer key, mixes their colours per cell and draws the result as
     * translucent squares. Keys start at 1 because lastKey is incremented before use.
     */
    class LightManager {
      private Level level = null;
      private HashMap<Integer,Light> lights = new HashMap<Integer,Light>();
      private int lastKey = 0;
      /**
       * The table matches an OR of red, green and blue bits: red with green gives yellow, red with
       * cyan gives white, NONE leaves a colour unchanged and WHITE absorbs everything.
       */
      private int[][] combinations = new int[TOTAL_LIGHT][TOTAL_LIGHT];
      private final int lightAlpha = 127;
      
      LightManager() {
        this.combinations[LIGHT_NONE][LIGHT_NONE] = LIGHT_NONE;
        this.combinations[LIGHT_NONE][LIGHT_RED] = LIGHT_RED;
        this.combinations[LIGHT_NONE][LIGHT_GREEN] = LIGHT_GREEN;
        this.combinations[LIGHT_NONE][LIGHT_BLUE] = LIGHT_BLUE;
        this.combinations[LIGHT_NONE][LIGHT_YELLOW] = LIGHT_YELLOW;
        this.combinations[LIGHT_NONE][LIGHT_CYAN] = LIGHT_CYAN;
        this.combinations[LIGHT_NONE][LIGHT_MAGENTA] = LIGHT_MAGENTA;
        this.combinations[LIGHT_NONE][LIGHT_WHITE] = LIGHT_WHITE;

        this.combinations[LIGHT_RED][LIGHT_NONE] = LIGHT_RED;
        this.combinations[LIGHT_RED][LIGHT_RED] = LIGHT_RED;
        this.combinations[LIGHT_RED][LIGHT_GREEN] = LIGHT_YELLOW;
        this.combinations[LIGHT_RED][LIGHT_BLUE] = LIGHT_MAGENTA;
        this.combinations[LIGHT_RED][LIGHT_YELLOW] = LIGHT_YELLOW;
        this.combinations[LIGHT_RED][LIGHT_CYAN] = LIGHT_WHITE;
        this.combinations[LIGHT_RED][LIGHT_MAGENTA] = LIGHT_MAGENTA;
        this.combinations[LIGHT_RED][LIGHT_WHITE] = LIGHT_WHITE;

        this.combinations[LIGHT_GREEN][LIGHT_NONE] = LIGHT_GREEN;
        this.combinations[LIGHT_GREEN][LIGHT_RED] = LIGHT_YELLOW;
        this.combinations[LIGHT_GREEN][LIGHT_GREEN] = LIGHT_GREEN;
        this.combinations[LIGHT_GREEN][LIGHT_BLUE] = LIGHT_CYAN;
        this.combinations[LIGHT_GREEN][LIGHT_YELLOW] = LIGHT_YELLOW;
        this.combinations[LIGHT_GREEN][LIGHT_CYAN] = LIGHT_CYAN;
        this.combinations[LIGHT_GREEN][LIGHT_MAGENTA] = LIGHT_WHITE;
        this.combinations[LIGHT_GREEN][LIGHT_WHITE] = LIGHT_WHITE;

        this.combinations[LIGHT_BLUE][LIGHT_NONE] = LIGHT_BLUE;
        this.combinations[LIGHT_BLUE][LIGHT_RED] = LIGHT_MAGENTA;
        this.combinations[LIGHT_BLUE][LIGHT_GREEN] = LIGHT_CYAN;
        this.combinations[LIGHT_BLUE][LIGHT_BLUE] = LIGHT_BLUE;
        this.combinations[LIGHT_BLUE][LIGHT_YELLOW] = LIGHT_WHITE;
        this.combinations[LIGHT_BLUE][LIGHT_CYAN] = LIGHT_CYAN;
        this.combinations[LIGHT_BLUE][LIGHT_MAGENTA] = LIGHT_MAGENTA;
        this.combinations[LIGHT_BLUE][LIGHT_WHITE] = LIGHT_WHITE;

        this.combinations[LIGHT_YELLOW][LIGHT_NONE] = LIGHT_YELLOW;
        this.combinations[LIGHT_YELLOW][LIGHT_RED] = LIGHT_YELLOW;
        this.combinations[LIGHT_YELLOW][LIGHT_GREEN] = LIGHT_YELLOW;
        this.combinations[LIGHT_YELLOW][LIGHT_BLUE] = LIGHT_WHITE;
        this.combinations[LIGHT_YELLOW][LIGHT_YELLOW] = LIGHT_YELLOW;
        this.combinations[LIGHT_YELLOW][LIGHT_CYAN] = LIGHT_WHITE;
        this.combinations[LIGHT_YELLOW][LIGHT_MAGENTA] = LIGHT_WHITE;
        this.combinations[LIGHT_YELLOW][LIGHT_WHITE] = LIGHT_WHITE;

        this.combinations[LIGHT_CYAN][LIGHT_NONE] = LIGHT_CYAN;
        this.combinations[LIGHT_CYAN][LIGHT_RED] = LIGHT_WHITE;
        this.combinations[LIGHT_CYAN][LIGHT_GREEN] = LIGHT_CYAN;
        this.combinations[LIGHT_CYAN][LIGHT_BLUE] = LIGHT_CYAN;
        this.combinations[LIGHT_CYAN][LIGHT_YELLOW] = LIGHT_WHITE;
        this.combinations[LIGHT_CYAN][LIGHT_CYAN] = LIGHT_CYAN;
        this.combinations[LIGHT_CYAN][LIGHT_MAGENTA] = LIGHT_WHITE;
        this.combinations[LIGHT_CYAN][LIGHT_WHITE] = LIGHT_WHITE;
        
        this.combinations[LIGHT_MAGENTA][LIGHT_NONE] = LIGHT_MAGENTA;
        this.combinations[LIGHT_MAGENTA][LIGHT_RED] = LIGHT_MAGENTA;
        this.combinations[LIGHT_MAGENTA][LIGHT_GREEN] = LIGHT_WHITE;
        this.combinations[LIGHT_MAGENTA][LIGHT_BLUE] = LIGHT_MAGENTA;
        this.combinations[LIGHT_MAGENTA][LIGHT_YELLOW] = LIGHT_WHITE;
        this.combinations[LIGHT_MAGENTA][LIGHT_CYAN] = LIGHT_WHITE;
        this.combinations[LIGHT_MAGENTA][LIGHT_MAGENTA] = LIGHT_MAGENTA;
        this.combinations[LIGHT_MAGENTA][LIGHT_WHITE] = LIGHT_WHITE;

        this.combinations[LIGHT_WHITE][LIGHT_NONE] = LIGHT_WHITE;
        this.combinations[LIGHT_WHITE][LIGHT_RED] = LIGHT_WHITE;
        this.combinations[LIGHT_WHITE][LIGHT_GREEN] = LIGHT_WHITE;
        this.combinations[LIGHT_WHITE][LIGHT_BLUE] = LIGHT_WHITE;
        this.combinations[LIGHT_WHITE][LIGHT_YELLOW] = LIGHT_WHITE;
        this.combinations[LIGHT_WHITE][LIGHT_CYAN] = LIGHT_WHITE;
        this.combinations[LIGHT_WHITE][LIGHT_MAGENTA] = LIGHT_WHITE;
        this.combinations[LIGHT_WHITE][LIGHT_WHITE] = LIGHT_WHITE;
      }

      /**
       * Stores the ray first, so colorAtTile below already includes it, then walks the same path
       * and reveals or triggers entities against the mixed colour. setup(level) must have run
       * before this.
       */
      public int createLight(int x, int y, int direction, int lightColor) {
        this.lastKey++;
        Light l = new Light(x, y, direction, lightColor, this.level.getLevelWidth(), this.level.getLevelHeight());
        this.lights.put(lastKey, l);
        
        // trigger
        while(x >= 0 && y >= 0 && x < this.level.getLevelWidth() && y < this.level.getLevelHeight()) {
          // The entity grid is indexed [y][x], while Light values are [x][y].
          Entity entity = this.level.getEntityMap()[y][x];
          int lc = colorAtTile(x, y);
          if(entity != null) {
            // Tests the mixed colour: a red ray crossing an existing green one gives yellow, so an
            // entity with a yellow revealer is shown and one with only a red revealer is not.
            if(entity.isRevealedByLightColor(lc))
              entity.makeVisible(true);
            if(entity.isTriggeredByLightColor(lc))
              entity.trigger();
          }
          
          // advance
          if(direction == UP_DIRECTION)
            y--;
          else if(direction == RIGHT_DIRECTION)
            x++;
          else if(direction == LEFT_DIRECTION)
            x--;
          else if(direction == DOWN_DIRECTION)
            y++;
        }
        
        return this.lastKey;
      }
      
      /**
       * Only drops the ray from the map; the overlay changes on the next draw because colours are
       * recomputed each frame. Entity visibility set by the light is not reset.
       */
      public void removeLight(int key) {
        this.lights.remove(key);
      }

      public int combineLight(int a, int b) {
        return this.combinations[a][b];
      }

      /**
       * Folds every light's code at this cell through the table, starting from LIGHT_NONE. Because
       * the table works as a bitwise OR, the HashMap's iteration order does not change the result.
       */
      public int colorAtTile(int x, int y) {
        int currentColor = LIGHT_NONE;
        for(Light light : this.lights.values()) {
         int c = light.values[x][y];
         currentColor = this.combineLight(currentColor, c);
        }
        return currentColor;
      }

      public void setup(Level inLevel) {
        this.level = inLevel;
      }

      /**
       * Recomputes every cell each frame. Cells are drawn at a fixed 64-pixel size with alpha 127.
       */
      public void draw() {
        // render every tile
        noStroke();
        for(int x = 0; x < this.level.getLevelWidth(); x++) {
         for(int y = 0; y < this.level.getLevelHeight(); y++) {
           int c = colorForLightColor(colorAtTile(x, y), lightAlpha);
           // color(0, 0, 0, 0) packs to the integer 0, so unlit cells skip the fill.
           if(c != 0) {
             fill(c);
             rect(x*64, y*64, 64, 64);
           }
         }
       }
      }
    };
    
    /**
     * The renderers and the light manager are made on first use and shared by the whole sketch.
     */
    LightManager _lightManager = null;
    public LightManager getLightManager() {
      if(_lightManager == null)
        _lightManager = new LightManager();
      return _lightManager;
    }

    /**
     * random(a, b+1) returns a float in [a, b+1) and parseInt truncates it, so the result runs
     * from a to b inclusive; (12, 24) gives 12 through 24.
     */
    public int randomInt(int a, int b) {
      return parseInt(random(a, b+1));
    }

    /**
     * Codes outside 0–7 fall through to fully transparent.
     */
    public int colorForLightColor(int lightColor, int lightAlpha) {
      if(lightColor == LIGHT_NONE) return color(0, 0, 0, 0);
      else if(lightColor == LIGHT_RED) return color(255, 0, 0, lightAlpha);
      else if(lightColor == LIGHT_GREEN) return color(0, 255, 0, lightAlpha);
      else if(lightColor == LIGHT_BLUE) return color(0, 0, 255, lightAlpha);
      else if(lightColor == LIGHT_YELLOW) return color(255, 255, 0, lightAlpha);
      else if(lightColor == LIGHT_CYAN) return color(0, 255, 255, lightAlpha);
      else if(lightColor == LIGHT_MAGENTA) return color(255, 0, 255, lightAlpha);
      else if(lightColor == LIGHT_WHITE) return color(255, 255, 255, lightAlpha);
      else return color(0, 0, 0, 0);
    } 
    /**
     * Orange and purple use 127 as a half-strength channel; any code outside 8–14 ends up
     * transparent.
     */
    public int colorForSoundColor(int soundColor, int lightAlpha){
        if (soundColor == LIGHT_NONE) return color (0, 0, 0, 0);
        else if (soundColor == SOUND_RED) return color(255, 0, 0, lightAlpha);
        else if (soundColor == SOUND_GREEN) return color(0, 255, 0, lightAlpha);
        else if (soundColor == SOUND_BLUE) return color(0, 0, 255, lightAlpha);
        else if (soundColor == SOUND_YELLOW) return color(255, 255, 0, lightAlpha);
        else if (soundColor == SOUND_CYAN) return color(0, 255, 255, lightAlpha);
        else if (soundColor == SOUND_ORANGE) return color(255, 127, 0, lightAlpha);
        else if (soundColor == SOUND_PURPLE) return color(127, 0, 255, lightAlpha);
        return color(0, 0, 0, 0);
    }

    /**
     * life counts frames since spawn; c is the packed stroke colour.
     */
    class Ripple {
      public int life;
      public int c;
    };
  
    /**
     * One point that emits expanding circles. A new circle spawns every 12–24 frames in a random
     * colour from the list and lives 60 frames, growing in size and fading in and out.
     */
    class RippleSet {
      private ArrayList<Ripple> ripples = new ArrayList<Ripple>();
      private int x;
      private int y;
      private int maxRadius;
      private ArrayList<Integer> colors;
      private int spawnCount = 0;
      private final int minSpawnTime = 12;
      private final int maxSpawnTime = 24;
      private final int lifeSpan = 60;
      private final int fadeInTime = 30;
      private final int fadeOutTime = 30;
      private final float overallOpacity = 0.5f;
  
      RippleSet(int inX, int inY, int inMaxRadius, ArrayList<Integer> inColors) {
        this.x = inX;
        this.y = inY;
        this.maxRadius = inMaxRadius;
        this.colors = inColors;
      }
  
      public void draw() {
        // do we need to spawn a new ripple?
        if(this.spawnCount <= 0) {
          // The list must be non-empty, because the colour index is picked from 0 to size−1.
          this.spawnCount = randomInt(minSpawnTime, maxSpawnTime);
          Ripple r = new Ripple();
          r.life = 0;
          r.c = this.colors.get(randomInt(0, this.colors.size()-1));
          this.ripples.add(r);
        }
        else {
          this.spawnCount--;
        }
        
        // update and draw ripples
        for(Ripple r : this.ripples) {
          // compute radius
          float radius = parseFloat(r.life*this.maxRadius) / parseFloat(this.lifeSpan);
  
          // compute opacity
          float opacity = 1.0f;
          // Size grows linearly: with maxRadius 100 it is 50 at life 30, passed to ellipse as
          // width and height. Opacity rises over the first 30 frames, is 1 at exactly 30, then
          // falls, for example (60−45)/30 = 0.5 at life 45.
          if(r.life < this.fadeInTime) {
            opacity = parseFloat(r.life)/parseFloat(this.fadeInTime);
          }
          else if(r.life > this.fadeInTime) {
            opacity = parseFloat(this.lifeSpan-r.life)/parseFloat(this.fadeOutTime);
          }
  
          // draw ripple
          noFill();
          // Stroke alpha is opacity × 0.5 × 255, so at life 45 it is 0.25 × 255, truncated to 63.
          stroke(r.c, parseInt(opacity * overallOpacity * 255.0f));
          strokeWeight(2.0f);
          ellipse(this.x, this.y, radius, radius);
  
          // update life
          r.life++;
        }
  
        // remove dead ripples
        for(int i = this.ripples.size()-1; i >= 0; i--) {
          // Life is raised after drawing, so the last frame drawn is 59. Walking backwards keeps
          // the indexes valid while removing.
          if(this.ripples.get(i).life == this.lifeSpan) 
            this.ripples.remove(i);
        }
      }
    };
    
    /**
     * Keys start at 1, which leaves 0 free to mean "no ripples" in Entity.
     */
    class RippleRenderer {
      private HashMap<Integer,RippleSet> rippleSets = new HashMap<Integer,RippleSet>();
      private int lastKey = 0;
      
      public void setup() {
      }
  
      public void draw() {
        for(RippleSet ripple : this.rippleSets.values())
          ripple.draw();
      }
  
      public int createRipples(int x, int y, int radius, ArrayList<Integer> colors) {
        this.lastKey++;
        this.rippleSets.put(this.lastKey, new RippleSet(x, y, radius, colors));
        return this.lastKey;
      }
      
      public void removeRipples(int key) {
        this.rippleSets.remove(key);
      }

      /**
       * The key must exist; HashMap.get returns null for an unknown key, and the field write then
       * throws NullPointerException.
       */
      public void moveRipples(int key, int x, int y) {
        this.rippleSets.get(key).x = x;
        this.rippleSets.get(key).y = y;
      }
    };
    
    RippleRenderer _rippleRenderer = null;
    public RippleRenderer getRippleRenderer() {
      if(_rippleRenderer == null)
        _rippleRenderer = new RippleRenderer();
      return _rippleRenderer;
    }
  /**
   * Position, age, lifespan, rotation and its per-frame change, opacity factor and image for one
   * sparkle.
   */
  class Sparkle {
    public int x;
    public int y;
    public int life;
    public int lifeSpan;
    public float r;
    public float dr;
    public float opacity;
    public PImage image;
  };

  /**
   * A rectangle that spawns short-lived rotating sparkles at random points inside it. The spawn
   * interval scales with rate and each sparkle lasts 30 frames.
   */
  class SparkleRegion {
    private int x;
    private int y;
    private int width;
    private int height;
    private int c;
    private float rate;
    private ArrayList<Sparkle> sparkles = new ArrayList<Sparkle>();
    private int spawnCount = 0;
    private final int sparkleLifeSpan = 30;
    private final int minSparkleSpawnTime = 3;
    private final int maxSparkleSpawnTime = 6;
    private final float minSparkleRotateSpeed = -0.03f;
    private final float maxSparkleRotateSpeed = 0.03f;
    private final float minSparkleOpacity = 0.5f;
    private final float maxSparkleOpactiy = 1.0f;
    private final float sparkleScale = 0.8f;

    public SparkleRegion(int inX, int inY, int inWidth, int inHeight, int inColor, float inRate) {
      this.x = inX;
      this.y = inY;
      this.width = inWidth;
      this.height = inHeight;
      this.c = inColor;
      this.rate = inRate;
    }

    public void draw() {
      // do we need to spawn a new sparkle?
      if(this.spawnCount <= 0) {
        // With rate 1 the next spawn comes after 3 to 6 frames; parseInt truncates the scaled
        // bounds.
        this.spawnCount = randomInt(parseInt(minSparkleSpawnTime*rate), parseInt(maxSparkleSpawnTime*rate));
        Sparkle s = new Sparkle();
        // randomInt is inclusive, so a region at x 128 with width 64 spawns at x from 128 to 192.
        s.x = randomInt(this.x, this.x+this.width);
        s.y = randomInt(this.y, this.y+this.height);
        s.life = 0;
        s.lifeSpan = sparkleLifeSpan;
        // Reads the shared image array, so SparkleRenderer.setup must run before the first region
        // draws.
        s.image = sparkleImages[randomInt(0, sparkleImages.length-1)];
        s.dr = random(minSparkleRotateSpeed, maxSparkleRotateSpeed);
        s.r = random(0, PI);
        s.opacity = random(minSparkleOpacity, maxSparkleOpactiy);
        this.sparkles.add(s);
      }
      else {
        this.spawnCount--;
      }
  
      // update and draw sparkledroplets
      for(Sparkle s : this.sparkles) {
        // compute sparkle opacity
        float alpha = 0.0f;
        // Alpha rises over the first half of the life and falls over the second, in integer
        // arithmetic: at life 5 it is 255×5/15 = 85, and at life 20 it is 255×10/15 = 170.
        int halfLife = s.lifeSpan/2;
        if(s.life < s.lifeSpan/2) {
          alpha = 255*s.life/halfLife;
        }
        else {
          alpha = 255*(s.lifeSpan-s.life)/halfLife;
        }
        // The tint combines the region colour with the triangle alpha scaled by this sparkle's
        // opacity factor.
        tint(this.c, alpha*s.opacity);
  
        // render sparkle
        pushMatrix();
        // Translate, rotate, scale, then shift back by half the image, so the sparkle spins and
        // shrinks around its own centre.
        translate(s.x, s.y);
        rotate(s.r);
        scale(this.sparkleScale, this.sparkleScale);
        translate(-s.image.width/2, -s.image.height/2);
        image(s.image, 0, 0);
        popMatrix();
        noTint();
  
        // advance sparkle and rotate
        s.life++;
        s.r += s.dr;
      }
  
      // remove dead sparkledroplets
      for(int i = this.sparkles.size()-1; i >= 0; i--) {
        // Removes sparkles whose life reached the span, walking backwards so removal does not
        // shift unvisited indexes.
        if(this.sparkles.get(i).life == this.sparkles.get(i).lifeSpan) 
          this.sparkles.remove(i);
      }
    }
  };

  /**
   * Filled by SparkleRenderer.setup and read by every SparkleRegion.
   */
  private PImage[] sparkleImages;

  /**
   * Owns the sparkle regions by key; keys start at 1, so 0 can mean none.
   */
  public class SparkleRenderer {
    private HashMap<Integer,SparkleRegion> sparkleRegions = new HashMap<Integer,SparkleRegion>();
    private int lastSparkleKey = 0;
    
    public int createSparkles(int x, int y, int width, int height, int c, float rate) {
      this.lastSparkleKey++;
      this.sparkleRegions.put(this.lastSparkleKey, new SparkleRegion(x, y, width, height, c, rate));
      return this.lastSparkleKey;
    }
    
    public void removeSparkles(int key) {
      this.sparkleRegions.remove(key);
    }

    /**
     * Moves only the region's origin; existing sparkles keep their own positions until they
     * expire, and new ones spawn at the new spot.
     */
    public void moveSparkles(int key, int x, int y) {
      this.sparkleRegions.get(key).x = x;
      this.sparkleRegions.get(key).y = y;
    }

    public void setup() {
      sparkleImages = new PImage[4];
      sparkleImages[0] = loadImage("sparkle1.png");
      sparkleImages[1] = loadImage("sparkle2.png");
      sparkleImages[2] = loadImage("sparkle3.png");
      sparkleImages[3] = loadImage("sparkle4.png");
    }

    public void draw() {
      for(SparkleRegion region : this.sparkleRegions.values())
        region.draw();
    }
  };

  SparkleRenderer _sparkleRenderer = null;
  public SparkleRenderer getSparkleRenderer() {
    if(_sparkleRenderer == null)
      _sparkleRenderer = new SparkleRenderer();
    return _sparkleRenderer;
  }

	/**
	 * Processing requires size to be called in settings when the sketch runs as a plain Java
	 * program. The 1024×768 window matches the centre the clouds orbit.
	 */
	public void settings() {
		size(1024, 768, P2D);
	}

	/**
	 * Starts the sketch by class name and appends any command-line arguments for PApplet to parse.
	 */
	static public void main(String[] passedArgs) {
		String[] appletArgs = new String[] { "gameJamWavesOfDarkness" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}
}
