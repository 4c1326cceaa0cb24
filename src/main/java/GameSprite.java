/*
 * Holds one map object's tile, screen position, bounds and health, and branches on the integer
 * kind (1 to 7) for drawing, hit tests, visibility and per-tick updates. The constructor converts
 * the spawn position to a tile, claims that tile in the tile map when occupancy tracking is on,
 * and sets size and bounds per kind. After that, moveTo keeps the tile, the screen position and
 * the blocked flag in step. Movement is stepwise: tryStep changes the tile at once and sets a
 * pixel offset back toward the old tile, and repeated move calls shrink that offset to zero.
 * markDirty queues a repaint only while onScreen is set, so repaints depend on updateOnScreen
 * having run.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameSprite {

  Game level;
  /*registry shared by all sprites*/
  public static EntityList spriteRegistry;

  public int spawnId;

  public int kind;

  /**
   * Screen rectangle as left, top, right, bottom; the top is the bottom minus the height, so the
   * rectangle hangs upward from position.
   */
  public int bounds[] = {0,0,0,0};

  /**
   * Screen anchor at the bottom-left corner of the bounds.
   */
  public int position[] = {0,0};

  /**
   * Map cell as column and row; moveTo keeps it in step with position.
   */
  public int tile[] = {0,0};

  private int size[] = {0,0};

  /**
   * Stack level; each level lifts the bounds and the depth by Game.stackStep.
   */
  public byte stackHeight = 0;

  public int id;

  /**
   * Direction 0 to 3, read by move, tryStep and setOffsetFromFacing; -1 until it is set.
   */
  public int facing = -1;

  /**
   * Pixel offset from the tile's screen point while stepping between tiles; move drives it back to
   * 0,0.
   */
  public int[] offset = {0,0};

  public int health;

  public int maxHealth;

  public int bodyHeight = 33;

  public int age;

  public boolean onScreen = false;

  public boolean fixed = false;

  public boolean dead = false;

  public boolean hurtable = false;

  public boolean flipped = false;

  public boolean active = false;

  public boolean visible = false;

  public UnitAI controller;

  public SpriteModel model;

  public boolean dirty = true;

  public Image image;

  public int delay = 0;

  public byte state = 0;

  public byte phase = 0;

  public int score = 0;

  public short range = 0;

  public byte lane = 0;

  public GameSprite target = null;

  public int damage = 0;

  public int targetPosition[] = {0,0};

  /**
   * For kind 6 it is 2 while the path is clear and 1 when a kind 1 sprite stands on it; hitTest
   * only matches kind 6 at 2.
   */
  public byte priority = 2;

  /**
   * Priority seen on the previous update, compared against priority to detect a change and restart
   * the animation.
   */
  private byte lastPriority = 2;

  public byte moveMode = 0;

  /**
   * Frame that the kind 6 animation runs toward.
   */
  private int targetFrame = 0;

  /**
   * Cells that update scans for kind 1 sprites when this sprite is kind 6.
   */
  private int[][] pathPoints = null;

  /**
   * Up to 8 map cells covered by kinds 2 and 6; unused slots hold -1,-1.
   */
  private int[][] hitBoxes = null;

  private Image offscreenImage = null;

  private Graphics offscreenGraphics = null;

  /**
   * Sprite found on this tile by the last isBlocked call, or null.
   */
  GameSprite occupant;

  /**
   * Reused scratch arrays, so per-frame calls do not allocate.
   */
  int[] tmpPosition = {0,0};

  int extraValue = 0;

  int extraCount = 0;

  int[] clipRect = new int[4];

  int[] tmpPos = new int[2];

  int[] nextTile = new int[2];

  int[] markerOffset = new int[2];

  int[] stepTile = new int[2];

  int[] lastCenter = new int[2];

  int[] dirtyRect = new int[4];

  int lastFrame = 0;

  int[] scratchCell = new int[2];

  /**
   * Clears geometry, combat and state fields back to the constructor defaults; id, kind, spawnId,
   * stackHeight, facing, age, model, controller and image keep their values.
   */
  public void reset() {
    bounds[0] = 0;
    bounds[1] = 0;
    bounds[2] = 0;
    bounds[3] = 0;
    position[0] = 0;
    position[1] = 0;
    tile[0] = 0;
    tile[1] = 0;
    size[0] = 0;
    size[1] = 0;
    offset[0] = 0;
    offset[1] = 0;
    health = 0;
    maxHealth = 0;
    bodyHeight = 33;
    delay = 0;
    state = 0;
    phase = 0;
    score = 0;
    range = 0;
    lane = 0;
    target = null;
    damage = 0;
    targetPosition[0] = 0;
    targetPosition[1] = 0;
    priority = 2;
    lastPriority = 2;
    moveMode = 0;
    targetFrame = 0;
    pathPoints = null;
    hitBoxes = null;
    occupant = null;
    onScreen = false;
    fixed = false;
    dead = false;
    hurtable = false;
    flipped = false;
    active = false;
    visible = false;
  }

  /**
   * Resets the sprite, then unregisters it from the shared registry.
   */
  public void remove() {
    reset();
    target = null;
    spriteRegistry.removeEntity(this);
  }

  /* Creates a sprite of the given kind at the given position.
   */
  public GameSprite(Game level,int spawnId,int[] pos,int id,int kind,
                    SpriteModel spriteModel) {
    this.level = level;
    this.spawnId = spawnId;
    this.id = id;
    this.kind = kind;

    position[0] = pos[0];
    position[1] = pos[1];

    // The tile is derived before any moveTo, because moveTo reads the current tile to move its
    // blocked flag.
    level.positionToTile(pos,tile);

    // With occupancy tracking on, the spawn tile is claimed, so the moveTo calls below find it
    // blocked and carry the claim along.
    if(level.tileMap.trackOccupancy&&
       !level.tileMap.isBlocked(tile[0],tile[1]))
      level.tileMap.setBlocked(tile[0],tile[1],true);

    health = 0;

    // The first sprite built sets the static registry for every later sprite.
    if(spriteRegistry==null) spriteRegistry = level.entityList;

    // Bounds hang upward from pos; for example, kind 4 at (100,200) with size 20x32 gets bounds
    // 100,168,120,200.
    switch(this.kind) {
    case 1:
      this.model = spriteModel;
      controller = level.createController(this);
      size[0] = this.model.getWidth();
      size[1] = this.model.getHeight();
      bounds[0] = pos[0];
      bounds[1] = pos[1]-size[1];
      bounds[2] = pos[0]+size[0];
      bounds[3] = pos[1];
      // moveTo re-derives the screen position from the tile, so position snaps to the tile's
      // screen point.
      moveTo(tile);
      break;

    case 4:
      size[0] = 20;
      size[1] = 32;
      bounds[0] = pos[0];
      bounds[1] = pos[1]-size[1];
      bounds[2] = pos[0]+size[0];
      bounds[3] = pos[1];
      targetPosition[0] = pos[0];
      targetPosition[1] = pos[1];
      moveTo(tile);
      break;

    case 6:
      this.model = spriteModel;
      // The spawn id selects the model sequence before its width and height are read.
      this.model.setSequence(spawnId);
      size[0] = this.model.getWidth();
      size[1] = this.model.getHeight();
      bounds[0] = pos[0];
      bounds[1] = pos[1]-size[1];
      bounds[2] = pos[0]+size[0];
      bounds[3] = pos[1];
      updateHitBoxes();
      break;

    case 5:
      size[0] = 20;
      size[1] = 32;
      bounds[0] = pos[0];
      bounds[1] = pos[1]-size[1];
      bounds[2] = pos[0]+size[0];
      bounds[3] = pos[1];
      fixed = true;
      moveTo(tile);
      break;

    case 2:
      size[0] = 0;
      size[1] = 0;
      bounds[0] = pos[0];
      bounds[1] = pos[1]-size[1];
      bounds[2] = pos[0]+size[0];
      bounds[3] = pos[1];
      updateHitBoxes();
      break;

    case 7:
      size[0] = 20;
      size[1] = 32;
      bounds[0] = pos[0];
      bounds[1] = pos[1]-size[1];
      bounds[2] = pos[0]+size[0];
      bounds[3] = pos[1];
      break;

    default:
      break;
    }
  }

  /**
   * Reselects the spawn sequence and resizes, but the bounds stay unchanged until setPosition
   * runs.
   */
  public void refreshModel() {
    if(model!=null) {
      model.setSequence(spawnId);
      size[0] = model.getWidth();
      size[1] = model.getHeight();
    }
  }

  public void updateHitBoxes() {
    // Only kinds 2 and 6 have a cell table; for other kinds nothing changes. Each entry in the
    // table row for spawnId is an offset applied to the current tile.
    byte cells[][][] = null;

    switch(kind) {
    case 2:
      cells = level.structureCells;
      break;

    case 6:
      cells = level.doorCells;
      break;

    default:
      break;
    }

    if(cells!=null) {
      if(hitBoxes==null) hitBoxes = new int[8][2];

      // Rows shorter than 8 fill the remaining slots with -1,-1, so hitTest can scan all 8 slots.
      for(int n=0;n<8;n++) {
        if(n<cells[spawnId].length)
          level.offsetTile(tile,cells[spawnId][n][0],
                           cells[spawnId][n][1],hitBoxes[n]);
        else {
          hitBoxes[n][0] = -1;
          hitBoxes[n][1] = -1;
        }
      }
    }
  }

  /* INPUT - pos: screen position (x,y)
   */
  public void setPosition(int[] pos) {
    // Position is stored for every kind, but bounds are recomputed only for kinds 1, 2 and 4 to 7;
    // kind 3 keeps its old bounds.
    position[0] = pos[0];
    position[1] = pos[1];

    switch(kind) {
    case 1:
    case 2:
    case 4:
    case 5:
    case 6:
    case 7:
      /*sprites can stack; each level raises the bounds*/
      bounds[0] = position[0];
      // Example: position (100,200), height 32 and stackHeight 1 give a top of 168 minus stackStep
      // and a bottom of 200 minus stackStep.
      bounds[1] = position[1]-size[1]-
        stackHeight*Game.stackStep;
      bounds[2] = position[0]+size[0];
      bounds[3] = position[1]-stackHeight*Game.stackStep;
      break;

    default:
      break;
    }
  }

  /**
   * Takes a tile, not a screen point; tileToScreen converts it before setPosition.
   */
  public void moveTo(int[] pos) {
    // A sprite that holds its tile takes the claim along to the new tile; a projectile holds none.
    boolean occupied = kind!=4&&level.tileMap.isBlocked(tile[0],tile[1]);
    if(occupied) {
      level.tileMap.setBlocked(tile[0],tile[1],false);
    }

    level.tileToScreen(pos,tmpPosition);

    setPosition(tmpPosition);

    // The old tile was unblocked before tile is overwritten; the flag follows the stored tile, so
    // this order keeps exactly one tile claimed.
    tile[0] = pos[0];
    tile[1] = pos[1];

    if(occupied) {
      level.tileMap.setBlocked(tile[0],tile[1],true);
    }
  }

  public void setSize(int width, int height) {
    size[0] = width;
    size[1] = height;

    // Reapplies the current position so the bounds match the new size.
    setPosition(position);
  }

  /**
   * Only the size changes here; the bounds stay as they are until the next setPosition.
   */
  public void setImage(Image image) {
    this.image = image;
    size[0] = image.getWidth();
    size[1] = image.getHeight();
  }

  /* Returns the depth used to order this sprite when drawing.
   */
  public int getDepth() {
    // Derived from the bottom edge y. Stacking kinds 1, 4, 5 and 7 subtract 1 and add
    // stackHeight*stackStep; kinds 2, 3 and 6 subtract a per-spawnId value from a level table; any
    // other kind returns -1.
    switch(kind) {
    case 1:
    case 7:
      return position[1]-1+stackHeight*Game.stackStep;

    case 2:
      return position[1]-level.attackRange[spawnId];

    case 3:
    case 6:
      return position[1]-level.spriteTypes[spawnId];

    case 4:
    case 5:
      return position[1]-1+stackHeight*Game.stackStep;

    default:
      return -1;
    }
  }

  /**
   * Returns a new array: half the bounds width right of position and half its height above it,
   * plus offset, with raw stackHeight (not scaled) added to y. Example: position (100,200), bounds
   * 20x32 and zero offset and stack give (110,184).
   */
  public int[] getCenter() {
    return new int[]{position[0]+(bounds[2]-bounds[0])/2+offset[0],
                     position[1]-(bounds[3]-bounds[1])/2+offset[1]+stackHeight};
  }

  /**
   * Damage is ignored once health is at or below zero, and a sprite that is not hurtable absorbs
   * it unchanged. onDeath fires only on the hit that brings health to zero or below, since later
   * hits return early.
   */
  public void takeDamage(int amount) {
    if(health<=0) return;

    if(hurtable) {
      health-= amount;

      markDirty();

      if(controller!=null) {
        controller.onDamage(amount);

        if(health<=0) controller.onDeath();
      }
    }
  }

  /**
   * The controller is told the requested amount before the cap; for example, health 8, max 10 and
   * heal 5 report 5 and end at 10.
   */
  public void heal(int amount) {
    if(controller!=null) controller.onHeal(amount);

    health+= amount;
    /*should not exceed the maximum health*/
    health = Math.min(health,maxHealth);
  }

  /**
   * pos is a tile. Kinds 1, 3, 5 and 7 match only their own tile, kind 2 matches any hit box, kind
   * 4 never matches, and kind 6 matches hit boxes only while priority is 2.
   */
  public boolean hitTest(int[] pos) {
    switch(kind) {
    case 1:
    case 3:
    case 5:
    case 7:
      if(pos[0]==tile[0]&&pos[1]==tile[1]) return true;
      break;

    case 2:
      for(int n=0;n<hitBoxes.length;n++) {
        if(pos[0]==hitBoxes[n][0]&&pos[1]==hitBoxes[n][1]) return true;
      }
      return false;

    case 4:
      return false;

    case 6:
      if(priority==2) {
        for(int n=0;n<hitBoxes.length;n++) {
          if(pos[0]==hitBoxes[n][0]&&pos[1]==hitBoxes[n][1]) return true;
        }
        break;
      }
      return false;

    default:
      break;
    }

    return false;
  }

  /**
   * Kinds 1, 2 and 6 draw only while dirty and then clear the flag; kinds 3, 4, 5 and 7 draw on
   * every call.
   */
  public void draw(Graphics g) {
    if(level.redrawAll) dirty = true;

    // A clean sprite that clipVisible reports inside the clip is forced to redraw, and markDirty
    // also invalidates its area.
    if(!dirty) {
      clipRect[0] = bounds[0];
      clipRect[1] = bounds[1];
      clipRect[2] = size[0];
      clipRect[3] = size[1];

      if(level.clipVisible(clipRect,g)) {
        dirty = true;
        markDirty();
      }
    }

    switch(kind) {
    case 1:
      if(controller!=null&&dirty) {
        // The health and id are passed as -1 to hide them unless the controller reports being on
        // screen.
        level.drawUnit(g,model,tile,offset,stackHeight,
                       onScreen?
                       (health>0?health:-1):-1,maxHealth,
                       flipped,
                       onScreen?id:-1);

        level.drawSprite(g,tile,offset,
                         stackHeight,false);

        dirty = false;
      }
      break;

    case 2:
      if(dirty) {
        level.drawStructure(g,image,position,bounds,
                            offset,stackHeight);

        level.drawHealthBar(g,bounds,getDepth());

        dirty = false;
      }
      break;

    case 3:
      level.drawModel(g,model,tile);
      level.drawSprite(g,tile,offset,
                       stackHeight,false);
      break;

    case 5:
      level.tileToScreen(tile,tmpPos);

      level.drawMarker(g,tmpPos[0]+offset[0],tmpPos[1]+
                       offset[1],spawnId,stackHeight,2);

      level.drawSprite(g,tile,offset,
                       stackHeight,false);
      break;

    case 6:
      if(dirty) {
        level.drawModelStructure(g,model,position,
                                 bounds,offset,stackHeight);

        if(level.spriteFlags[spawnId]>0) {
          int eventBounds[] = new int[]{
            bounds[0]+8,bounds[1],bounds[2],bounds[3]
          };
        } else {
          int eventBounds[] = new int[]{
            bounds[0],bounds[1],bounds[2]-10,bounds[3]
          };
        }

        /*a pre-rendered buffer is drawn as is when present*/
        if(offscreenImage!=null) {
          level.tileToScreen(tile,tmpPos);

          tmpPos[0]+= offset[0];
          tmpPos[1]+= offset[1];

          // The clip is widened to the level area before the buffer is drawn, anchored at its
          // bottom-left corner.
          g.setClip(0,0,level.clipWidth,level.clipHeight);

          g.drawImage(offscreenImage,tmpPos[0],tmpPos[1],
                      Graphics.BOTTOM|Graphics.LEFT);
        } else if(level.spriteTypes[spawnId]==6) {
          level.drawSprite(g,tile,tmpPos,
                           stackHeight,true);
        } else if(level.spriteFlags[spawnId]==0) {
          level.drawSprite(g,tile,tmpPos,
                           stackHeight,true);
        } else {
          // For a flagged spawn id the sprite is drawn from the neighbouring tile one column over.
          level.offsetTile(tile,1,0,nextTile);

          level.drawSprite(g,nextTile,tmpPos,
                           stackHeight,true);
        }

        dirty = false;
      }
      break;

    case 4:
      level.drawEntity(g,this);

      // State 5 adds a marker drawn 4 pixels left of and 10 pixels below the current offset.
      if(state==5) {
        markerOffset[0] = offset[0]-4;
        markerOffset[1] = offset[1]+10;
        level.drawSprite(g,tile,markerOffset,
                         stackHeight,false);
      }
      break;

    case 7: {
      // Picks a strip of the image by facing; the vertical shift is |3-facing| heights, so facing
      // 3 uses the first strip and facing 0 the fourth.
      int shift[] = {0,
                     Math.abs(3-facing)*size[1]};

      level.drawSlidingImage(g,image,position,bounds,offset,shift);
      level.drawSprite(g,tile,offset,
                       stackHeight,false);
      break;
    }

    default:
      break;
    }
  }

  /**
   * Kind 1 is forced on screen while its controller is busy and then skips the overlap test. Kind
   * 2 with spawnId 15 or 16 is hidden unless the player's moveMode is 2.
   */
  public void updateOnScreen() {
    switch(kind) {
    case 1:
      if(onScreen = controller.isBusy()) return;
      break;

    case 2:
      if(spawnId!=15&&spawnId!=16||
         level.player.moveMode==2) break;

      onScreen = false;
      return;

    default:
      break;
    }

    /*visible when the bounds overlap the view*/
    if(Math.min(level.viewBounds[2],bounds[2])>
       Math.max(level.viewBounds[0],bounds[0])&&
       Math.min(level.viewBounds[3],bounds[3])>
       Math.max(level.viewBounds[1],bounds[1]))
      onScreen = true;
    else onScreen = false;

    // These per-kind adjustments run after the overlap test; the strict > in that test means
    // rectangles that only share an edge count as off screen.
    switch(kind) {
    case 4:
      if(!onScreen) {
        // A projectile (kind 4) that leaves the view is released; projectile ids start at 900.
        level.releaseProjectile(id-900);
      }
      break;

    case 6:
      /*kept active within a 30 pixel margin around the view*/
      if(Math.min(level.viewBounds[2]+30,bounds[2])>
         Math.max(level.viewBounds[0]-30,bounds[0])&&
         Math.min(level.viewBounds[3]+30,bounds[3])>
         Math.max(level.viewBounds[1]-30,bounds[1])) {
        onScreen = true;
        break;
      }
      onScreen = false;
      break;

    default:
      break;
    }
  }

  /*sets the starting offset for a step in the facing direction*/
  public void setOffsetFromFacing() {
    // The offset puts the sprite half a tile wide and a full tile high back toward the tile it
    // just left, so drawing starts from the old place and move slides it in.
    switch(facing) {
    case 0:
      offset[0] = Game.tileWidth/2;
      offset[1] = Game.tileHeight;
      break;
    case 1:
      offset[0] = -Game.tileWidth/2;
      offset[1] = Game.tileHeight;
      break;
    case 2:
      offset[0] = Game.tileWidth/2;
      offset[1] = -Game.tileHeight;
      break;
    case 3:
      offset[0] = -Game.tileWidth/2;
      offset[1] = -Game.tileHeight;
      break;
    default:
      break;
    }
  }

  /*returns 4 if this kind cannot move, 3 on arrival, 1 while moving*/
  public byte move(int s) {
    // s is the step in pixels on y, and x moves twice as far, matching the 2:1 diagonal of
    // setOffsetFromFacing.
    if(kind!=1&&
       kind!=4&&
       kind!=5) return 4;

    markDirty();

    int arrived = 0;

    switch(facing) {
    case 0:
      offset[0]-= (2*s);
      offset[1]-= (1*s);

      if(offset[0]<=0&&offset[1]<=0) arrived = 1;
      break;
    case 1:
      offset[0]+= (2*s);
      offset[1]-= (1*s);

      if(offset[0]>=0&&offset[1]<=0) arrived = 1;
      break;
    case 2:
      offset[0]-= (2*s);
      offset[1]+= (1*s);

      if(offset[0]<=0&&offset[1]>=0) arrived = 1;
      break;
    case 3:
      offset[0]+= (2*s);
      offset[1]+= (1*s);

      if(offset[0]>=0&&offset[1]>=0) arrived = 1;
      break;
    default:
      break;
    }

    // Arrival needs both axes to reach or pass zero; any overshoot is dropped by snapping to 0,0.
    if(arrived==1) {
      offset[0] = 0;
      offset[1] = 0;
      return 3;
    }

    return 1;
  }

  /**
   * Each map edge is checked separately, then walkability; other sprites are not considered here
   * (isBlocked does that). On success the tile changes at once and the offset starts the slide
   * that move plays out.
   */
  public boolean tryStep() {
    level.getNeighbour(tile,facing,stepTile);

    if(stepTile[0]<0) return false;

    if(stepTile[1]<0) return false;

    if(stepTile[0]>=level.mapWidth)
      return false;

    if(stepTile[1]>=level.mapHeight)
      return false;

    if(!level.tileMap.isWalkable(stepTile[0],stepTile[1]))
      return false;

    moveTo(stepTile);

    setOffsetFromFacing();

    return true;
  }

  public void update(long time) {
    switch(kind) {
    case 2:
    case 7:
      return;

    case 3:
      updateModel(time);
      return;

    case 4:
      age+= time;
      level.updateProjectile(this);
      return;

    case 6:
      if(onScreen) {
        // The path is scanned only in moveMode 0; in other modes priority keeps the value
        // setMoveMode gave it.
        if(moveMode==0&&
           pathPoints!=null) {
          GameSprite sp = null;
          priority = 2;
          /*switch to priority 1 when a kind 1 sprite stands on the path*/
          for(int n=0;n<pathPoints.length;n++) {
            sp = spriteRegistry.findEntity(pathPoints[n],this,
                                           true);
            if(sp!=null&&
               sp.kind==1) {
              priority = 1;
              break;
            }
          }
        }

        // On a change the animation restarts. Going from 2 to 1 it resets to frame 0 and aims at
        // frameCount/2-1; going from 1 to 2 it aims at frameCount-1. With 8 frames the targets are
        // 3 and 7.
        if(priority!=lastPriority) {
          int frameCount = model.getFrameCount();

          if(lastPriority==2&&
             priority==1) {
            setModelFrame(0);
            targetFrame = frameCount/2-1;
          } else if(lastPriority==1&&
                    priority==2) {
            setModelFrame(frameCount);
            targetFrame = frameCount-1;
          }

          lastPriority = priority;
        }

        /*animate up to the target frame*/
        if(model.getFrame()<targetFrame) {
          updateModel(time);
        } else if(model.getFrame()!=targetFrame) {
          setModelFrame(targetFrame);
        }
      }
      return;

    default:
      try {
        if(controller!=null) controller.onTick(time);
      } catch(Exception e) {}
      return;
    }
  }

  /**
   * Renders only after createBuffer has made the buffer.
   */
  public void paint() {
    if(offscreenGraphics==null) return;
    drawToBuffer(offscreenGraphics);
  }

  /**
   * The buffer is one tile wide plus 5 pixels and Game.bufferHeight tall; once it exists, draw for
   * kind 6 blits it instead of drawing tiles.
   */
  public void createBuffer() {
    offscreenImage = Image.createImage(Game.tileWidth+5,Game.bufferHeight);

    offscreenGraphics = offscreenImage.getGraphics();
  }

  /**
   * Fills the buffer with the key color, then draws the sprite translated into buffer coordinates,
   * then post-processes the pixels.
   */
  private void drawToBuffer(Graphics g) {
    g.setColor(Game.transparentColor);

    g.setClip(0,0,offscreenImage.getWidth(),offscreenImage.getHeight());

    g.fillRect(0,0,offscreenImage.getWidth(),offscreenImage.getHeight());

    level.tileToScreen(tile,tmpPos);

    tmpPos[0]+= offset[0];
    tmpPos[1]+= offset[1];

    // Negating the screen point moves drawing to the buffer origin, and the +32 moves it 32 pixels
    // down.
    tmpPos[0] = -tmpPos[0];
    tmpPos[1] = -tmpPos[1]+32;

    if(level.spriteTypes[spawnId]==6) {
      level.drawSprite(g,tile,tmpPos,
                       stackHeight,true);
    } else if(level.spriteFlags[spawnId]==0) {
      level.drawSprite(g,tile,tmpPos,
                       stackHeight,true);
    } else {
      level.offsetTile(tile,1,0,lastCenter);

      level.drawSprite(g,lastCenter,tmpPos,
                       stackHeight,true);
      level.drawSprite(g,tile,tmpPos,
                       stackHeight,true);
    }

    int pixel = 0;

    /*replace the transparent key color with white*/
    for(int row=0;row<offscreenImage.getHeight();row++)
      for(int col=0;col<offscreenImage.getWidth();col++) {
        // The vendor pixel value is masked to its low 24 bits, so only RGB is compared with the
        // key.
        pixel = com.siemens.mp.lcdui.Image.getPixelColor(offscreenImage,
                                                         col,row)&0xffffff;

        if(pixel==Game.transparentColor)
          com.siemens.mp.lcdui.Image.setPixelColor(offscreenImage,col,row,16777215);
      }
  }

  /**
   * Tests the sprite's own tile, in order: terrain, feature, height, then other entities. occupant
   * is cleared first, so it only ever holds a sprite found by this call.
   */
  public boolean isBlocked() {
    occupant = null;

    int cell[] = tile;

    int terrain = level.tileMap.getTileId(cell[0],cell[1]);

    if(terrain!=0) {
      // Terrain 13 and 14 go on to the feature, height and sprite checks, and any other nonzero
      // terrain blocks straight away.
      if(terrain!=13&&terrain!=14) return true;
    }

    int feature =
      level.tileMap.getSubType(cell[0],cell[1]);

    // Features 9 to 12 pass; any other nonzero feature blocks.
    if(feature!=0) {
      switch(feature) {
      case 9:
      case 10:
      case 11:
      case 12:
        break;

      default:
        return true;
      }
    }

    // A tile attribute above the sprite's stack level blocks it.
    if(level.tileMap.getAttribute(cell[0],cell[1])>stackHeight) {
      return true;
    }

    if((occupant = level.entityList.
        findEntity(cell,this))!=null) {
      return true;
    }

    return false;
  }

  public GameSprite getOccupant() {
    return occupant;
  }

  /**
   * Off-screen sprites neither invalidate nor set dirty. The rectangle is x, y, width, height,
   * shifted by offset so it covers the sprite mid-step.
   */
  public void markDirty() {
    if(!onScreen) return;

    dirtyRect[0] = bounds[0]+offset[0];
    dirtyRect[1] = bounds[1]+offset[1];
    dirtyRect[2] = bounds[2]-bounds[0];
    dirtyRect[3] = bounds[3]-bounds[1];

    level.invalidateRect(dirtyRect);

    dirty = true;
  }

  public void setPathPoints(int[][] pathPoints) {
    this.pathPoints = pathPoints;
  }

  public void setModelSequence(int n) {
    if(model!=null&&n!=model.getSequence()) {
      model.setSequence(n);
      markDirty();
    }
  }

  /**
   * Unchanged frames and frames at or past frameCount are ignored, so no redraw is queued for
   * them.
   */
  public void setModelFrame(int n) {
    if(model!=null&&model.getFrame()!=n&&
       n<model.getFrameCount()) {
      model.setFrame(n);
      markDirty();
    }
  }

  /**
   * A redraw is queued only when the update actually changes the frame.
   */
  public void updateModel(long time) {
    if(model!=null) {
      lastFrame = model.getFrame();
      model.update(time);
      if(lastFrame!=model.getFrame()) markDirty();
    }
  }

  /**
   * Modes 1, 2 and 4 also set priority; any other mode leaves it as it is.
   */
  public void setMoveMode(int mode) {
    if(mode==4) priority = 2;
    if(mode==1) priority = 1;
    if(mode==2) priority = 2;
    moveMode = (byte)mode;
  }

  /**
   * Forwards to the controller's onPassby; no field of this sprite changes.
   */
  public void setTarget(GameSprite target) {
    if(controller!=null) controller.onPassby(target);
  }

  /**
   * Returns 0 when there is no controller.
   */
  public byte handleCommand(int command) {
    if(controller!=null) return controller.handleCommand(command);
    return 0;
  }
}
