/*
 * Loads a map from a binary stream and then runs it as a level. The stream holds, in order, the
 * header, tile layers, units, event tables, stage scripts, level parameters, objectives and spawn
 * points. After loading, the level moves through states: a black screen, a title fade, scrolling
 * play, and timed end states. Tile layers are pre-rendered into an off-screen image one map tall.
 * drawScroll repaints only the rows that scrolled in and blits the image twice so it wraps.
 * Objectives are int[9] rows that onEvent and setProgress advance, and endLevel settles them. The
 * constructor loads, and renderMap must then build the image before any scrolling state is
 * painted.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the state of the currently loaded map:
 * tile layers, entities, scripted stages, objectives and the scrolling tile backdrop.
 */
public final class MapLevel
{
  /**
   * Pixel size of one tile cell; renderMap uses the same value written as 0x18 when it sizes the
   * image.
   */
  private static final int OBJECT_SIZE = 24;

  int introEvent;
  int winEvent;
  int lossEvent;
  int starCount;
  int replayIntroEvent;

  byte tileSet;

  public Vector entities;
  byte[][] scriptData;
  byte stageIndex;
  EventBus scriptPlayer;
  Vector pendingEvents;
  int stageDelay;
  /**
   * Per-id timer values; the matching bit in runningTimers is set by startTimer, and load starts
   * runningTimers with bit 0 set.
   */
  int[] timers;
  int runningTimers;
  /**
   * One int[9] row per objective: [0] type, [1] text id, [2] target count, [3] type parameter
   * (item kind for type 1, limit for type 2), [4] status (1 open, 2 failed, 3 completed, 99
   * rewarded in an earlier run), [5] progress, [6] time used, [7] lives reward, [8] credits
   * reward.
   */
  int[][] objectives;
  int maxWait;
  int fadeTimer;
  int endTimer;
  public boolean flashing;

  public int mapWidth;
  public int mapHeight;

  private Image mapImage = null;
  private Graphics mapGraphics = null;

  /**
   * Row cursors for incremental redraw: scrollRow is compared with the wanted row in drawScroll,
   * lastRow picks the source map row, and drawRow picks the image row to overwrite.
   */
  private int scrollRow = 0;
  private int lastRow = 0;
  private int drawRow = 0;
  private int layerCount;
  private int[][] layerData;
  private int[] layerIds;
  /**
   * Level state: 0 play, 1 black screen, 2 title fade, 3 a single start frame, 4 and 5 countdowns
   * on endTimer; paint, tick and getSpeed all switch on it.
   */
  private int state;
  private int fadeAlpha;
  private int fadeStep;
  private Layout menuPanel;
  public int tick;
  /**
   * Scroll origin in fixed point; tick adds the current speed to it and drawScroll adds the camera
   * y to it.
   */
  int elapsed = 0;
  int speed = 0x14;
  private boolean active;
  Vector groups;
  FormationGroup currentGroup;
  public int musicId;
  public int dropChance;
  int targetSpeed = 0;
  private int itemCount;

  public Cell[][] cells;


  public boolean showingResults = false;
  boolean running = true;
  private int[] spawnPoints;
  private int resultMessage;
  private String mapName;
  private int mapId;
  public int startAngle;

  public MapLevel(DataInputStream dis, int cycle)
  {
    this.load(dis, cycle);
  }

  public final void renderMap()
  {
    // The camera y is reduced modulo this span, so the starting row is found within one map
    // height.
    final int scrollHeight = (this.mapHeight << 10);
    int temp;
    int yoffset = GameScene.getCameraY();

    if(this.mapImage == null)
      this.mapImage = Image.createImage(this.mapWidth * 0x18, (this.mapHeight * 0x18));

    if(this.mapGraphics == null)
      this.mapGraphics = mapImage.getGraphics();

    mapGraphics.setClip(0,0, mapImage.getWidth(), mapImage.getHeight());
    mapGraphics.setColor(0x000000);
    mapGraphics.fillRect(0, 0, mapImage.getWidth(), mapImage.getHeight());

    // Offset in rows between the camera position and the map's top, used to find which map row
    // lands on image row 0.
    temp = this.mapHeight - MathUtil.worldToUnits(yoffset % scrollHeight);
    mapImage.getHeight();

    this.scrollRow = temp - 1;
    this.drawRow = 0;
    this.lastRow = (this.mapHeight - 1);
    int wrapRow = mapHeight;
    for(int i=0; i<layerCount; i++)
    {
      int packednum = 0;
      if(SpriteStore.frames[ layerIds[i]] [this.tileSet] == null)
        continue;

          for(int j=0; j<this.mapHeight; j++)
          {
            for(int k=0; k<this.mapWidth; k++)
            {
              // rows past the top of the map wrap around to its bottom
              if(j + temp >= mapHeight)
              {
                // When the wrap happens after row 0, the current source row is remembered in
                // lastRow so drawScroll can continue from there.
                if(j > 0)
                  this.lastRow = this.scrollRow;
                this.scrollRow = (this.mapHeight - 1);
                wrapRow = j + temp;
                // Setting temp to -mapHeight makes j + temp always below mapHeight, so the wrap
                // branch cannot fire again.
                temp = -mapHeight;
              }

              // Stored rows are top-first, but the image is filled bottom-up; for example, with
              // mapHeight 10 and scrollRow 9 the source is row (10 - 9 + 1) % 10 = 2.
              packednum = layerData[i][k + (this.mapHeight - this.scrollRow + 1) % this.mapHeight * this.mapWidth];

              // Used as the column count of the tile sheet: tile 13 with xcnt 5 becomes column 3,
              // row 2.
              int xcnt = SpriteStore.getEntryValue( layerIds[i], 1);
              int left = OBJECT_SIZE*k;
              // j counts from the image bottom, so row 0 is drawn in the last 24-pixel band.
              int top = mapImage.getHeight() - (OBJECT_SIZE*j) - OBJECT_SIZE;
              // Clipping to one cell lets the whole sheet be drawn shifted, so that only the
              // chosen tile shows through.
              mapGraphics.setClip(left, top, OBJECT_SIZE, OBJECT_SIZE);
              packednum = SpriteStore.packNibbles(packednum % xcnt, packednum / xcnt);
              int nleft = OBJECT_SIZE * SpriteStore.lowNibble(packednum);
              int ntop = OBJECT_SIZE * SpriteStore.highNibble(packednum);
              mapGraphics.drawImage( SpriteStore.frames[layerIds[i]][this.tileSet], left - nleft, top - ntop, (Graphics.TOP | Graphics.LEFT));
            }

            this.scrollRow++;

            if(this.scrollRow >= this.mapHeight)
              this.scrollRow = 0;
          }
    }

    // Leaves the cursors where drawScroll expects them: drawRow is just past the last filled row
    // and scrollRow is in camera terms.
    this.drawRow = this.scrollRow + 1;
    this.scrollRow = wrapRow + MathUtil.worldToUnits(yoffset);
  }

  /**
   * Marks each layer's sheet with the bit for the current tile set before unit and effect
   * templates are refreshed; levels 3 and 4 also mark sheets 104 and 105.
   */
  private void initResources()
  {
    for(int i=0; i< layerCount; i++)
      SpriteStore.setMask( layerIds[i], (1 << this.tileSet));

    Unit.markLevelTemplates();
    Effect.updateTemplates();
    switch(GameScene.player.level)
    {
      case 3:
      case 4:
        SpriteStore.setMask(104, 1);
        SpriteStore.setMask(105, 1);
      break;
    }
  }

  private void readLayer(DataInputStream dis, int idx)
    throws IOException
  {
    // Each layer starts with its sprite id byte and an encoding byte; tile values are signed
    // bytes, and -1 means an empty cell.
    this.layerIds[idx] = dis.readByte();
    byte mode;
    mode = dis.readByte();
    switch (mode)
    {
      case 0:
      {
        // Mode 0 stores one byte per cell, row after row.
        for (int dest = 0; dest < this.mapHeight; dest++)
        {
          for (int i = 0; i < this.mapWidth; i++)
          {
            byte ch = dis.readByte();
            this.layerData[idx][i + (dest * this.mapWidth)] = ch;
          }
        }
        break;
      }
      case 1:
      {
        // run-length encoded: a negative count is a run of empty tiles, a positive one a run of literal tiles
        int count;
        int x = 0;
        int y = 0;
        while (y < this.mapHeight)
        {
          if ((count = dis.readByte()) < 0)
          {
            // A count of -c runs exactly c times: for example, -3 goes through -2, -1 and 0,
            // writing three empty tiles. Runs carry on across row ends.
            for (count++; count <= 0; count++)
            {
              this.layerData[idx][x + (y * this.mapWidth)] = -1;
              x++;
              if (x >= this.mapWidth)
              {
                x = 0;
                y++;
              }
            }
          }
          else
          {
            // A count of n reads n literal bytes; a count of 0 reads none and only consumes the
            // count byte.
            for (count--; count >= 0; count--)
            {
              byte ch = dis.readByte();
              this.layerData[idx][x + (y * this.mapWidth)] = ch;
              x++;
              if (x >= this.mapWidth)
              {
                x = 0;
                y++;
              }
            }
          }
        }
        break;
      }
      default:
      {
        // Any other encoding aborts the load; load catches the exception and returns false.
        throw new IOException();
      }
    }
  }

  /**
   * Reads every field in stream order, so any change to the format must keep this order. Any
   * exception is printed and yields false, which leaves the fields read so far in place. k selects
   * the music alternation and the rewardMask bit.
   */
  private boolean load(DataInputStream dis, int k)
  {
    int c;
    try
    {
      EventBus.reset();
      this.state = 1;
      this.fadeAlpha = 0;
      this.fadeStep = (this.fadeTimer = this.endTimer = 0);
      this.maxWait = 1000;
      this.resultMessage = -1;
      this.startAngle = MathUtil.random(0x00, 0x168);
      this.flashing = false;
      this.stageIndex = -1;
      this.groups = new Vector();
      c = dis.readByte();
      int num1 = c;
      c = dis.readShort();
      int num2 = c;
      LocalizedText.getString(MathUtil.pack(num2, num1));
      c = dis.readByte();
      short s = (short)c;
      // A negative byte means the map has no title. Otherwise a title panel is built, and any
      // exception while building it is swallowed, so menuPanel may stay null; paint checks for
      // that.
      if (s >= 0)
      {
        short textId = dis.readShort();
        try
        {
          this.mapId = MathUtil.pack(textId, s);
          this.mapName = LocalizedText.getString(mapId);
          this.menuPanel = new Layout(SpriteStore.screenWidth, SpriteStore.screenHeight, 10, -1);
          this.menuPanel.setTitle(this.mapName, Layout.style(3));
          this.menuPanel.setSize(0, 50);
          int[] titleRow = (int[])this.menuPanel.rows[0];
          titleRow[6] = 0;
          titleRow[7] = 1;
        }
        catch (Exception e)
        {
        }
      }
      else
      {
        this.mapId = -1;
        this.mapName = null;
      }
      this.tileSet = dis.readByte();
      // A tile set of -1 in the stream falls back to set 0.
      this.tileSet = (this.tileSet == -1 ? 0 : this.tileSet);
      this.mapWidth = dis.readShort();
      this.mapHeight = dis.readShort();
      this.layerCount = dis.readByte();
      // Each layer is a flat row-major array of mapWidth * mapHeight cells.
      this.layerData = new int[this.layerCount][this.mapWidth * this.mapHeight];
      this.layerIds = new int[this.layerCount];
      for (int m = 0; m < this.layerCount; m++)
      {
        readLayer(dis, m);
      }
      // One cell per 3x3 block of tiles; integer division drops the leftover, so a 10x20 map gives
      // a 3x6 grid.
      this.cells = new Cell[mapWidth / 3][mapHeight / 3];
      for (int i = 0; i < this.cells.length; i++)
      {
        for (int j = 0; j < this.cells[0].length; j++)
        {
          this.cells[i][j] = new Cell(i, j);
        }
      }
      // Units are collected in a fresh vector and only assigned to entities once both readers have
      // returned.
      Vector temp = new Vector();
      MapUnit.loadUnits(dis, this, temp);
      Unit.loadInto(dis, temp);
      this.entities = temp;
      EventBus.loadTriggers(dis);
      EventBus.loadHandlers(dis);
      // A byte gives the stage count, then each stage script is a short length followed by that
      // many bytes; nextStage plays them in order.
      this.scriptData = new byte[dis.readByte()][];
      for (int i1 = 0; i1 < this.scriptData.length; i1++)
      {
        c = dis.readShort();
        int length = c;
        this.scriptData[i1] = new byte[length];
        dis.readFully(this.scriptData[i1]);
      }
      c = dis.readShort();
      targetSpeed = c;
      dis.readShort();
      // Scrolling starts one full map height into fixed-point space.
      this.elapsed = MathUtil.tileToFixed(mapHeight);
      this.dropChance = dis.readByte();
      this.introEvent = dis.readShort();
      c = dis.readShort();
      this.winEvent = c;
      c = dis.readShort();
      this.lossEvent = c;
      c = dis.readShort();
      this.starCount = c;
      c = dis.readShort();
      this.replayIntroEvent = c;
      dis.readByte();
      c = dis.readShort();
      this.itemCount = c;
      this.musicId = dis.readByte();
      // If the stored track has no sound, track 2 is used when sound 3 is also missing; otherwise
      // the track alternates by cycle parity, so k = 5 gives 2 + 1 = 3.
      if(GameMidlet.findSoundIndex(this.musicId) == -1)
      {
        if(GameMidlet.findSoundIndex(3) == -1)
          this.musicId = 2;
        else
        this.musicId = 2 + (k % 2);
      }
      int n2 = dis.readByte();
      this.objectives = new int[n2][9];
      for (int q = 0; q < this.objectives.length; q++)
      {
        this.objectives[q][0] = dis.readByte();
        // Three unsigned bytes combined big-endian into a 24-bit id: 0x01, 0x02, 0x03 gives
        // 0x010203.
        this.objectives[q][1] =
          (dis.readUnsignedByte() << 16 | dis.readUnsignedByte() << 8 | dis.readUnsignedByte());
        this.objectives[q][2] = dis.readInt();
        this.objectives[q][3] = dis.readInt();
        this.objectives[q][7] = dis.readByte();
        this.objectives[q][8] = dis.readByte();
        // Objectives start open unless this cycle's bit in rewardMask is already set; in that case
        // they are marked 99, which showResults skips and the open-only checks ignore.
        this.objectives[q][4] = 1;
        if((GameScene.rewardMask & (1 << (k))) != 0)
            this.objectives[q][4] = 99;
      }

      n2 = dis.readByte();
      this.spawnPoints = new int[n2];
      for (int q = 0; q < n2; q++)
      {
        // Spawn coordinates are stored 1-based in the stream and packed 0-based.
        int toRead = dis.readShort() - 1;
        int toRead2 = dis.readShort() - 1;
        this.spawnPoints[q] = MathUtil.pack(toRead, toRead2);
      }
      initResources();
      this.timers = new int[0];
      this.runningTimers = 1;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
    return true;
  }

  /**
   * Clears the formation groups and advances to the next stage script. Past the last script it
   * returns with the old script player and pending events untouched. The first call after load
   * moves stageIndex from -1 to 0.
   */
  public final void nextStage()
  {
    this.currentGroup = null;
    this.groups.removeAllElements();
    this.stageDelay = 0;
    this.stageIndex++;
    if (this.stageIndex >= this.scriptData.length)
    {
      return;
    }
    if (this.pendingEvents == null)
    {
      this.pendingEvents = new Vector();
    }
    else
    {
      this.pendingEvents.removeAllElements();
    }
    this.scriptPlayer = EventBus.startScript(this.scriptData[this.stageIndex], -1, null, true);
  }

  /**
   * Requires a started stage, because pendingEvents is created only by nextStage. The sprite also
   * joins the most recent group from addGroup, if any.
   */
  public final void addEvent(Sprite evt)
  {
    this.pendingEvents.addElement(evt);
    if (this.currentGroup != null)
    {
      this.currentGroup.addActor(evt);
    }
  }

  /**
   * The new group becomes current, so later addEvent calls join it until the next stage clears it.
   */
  public final FormationGroup addGroup()
  {
    this.currentGroup = new FormationGroup();
    this.groups.addElement(this.currentGroup);
    return this.currentGroup;
  }

  public final FormationGroup getGroup(int index)
  {
    return (FormationGroup)this.groups.elementAt(index);
  }

  /**
   * Walks from the last group to the first and skips null slots.
   */
  public final void updateGroups()
  {
    for (int i = this.groups.size(); --i >= 0; )
    {
      FormationGroup grp = (FormationGroup)this.groups.elementAt(i);
      if (grp != null)
      {
        grp.update();
      }
    }
  }

  /**
   * Only states 0, 3, 4 and 5 fall through to return speed; the black and fade states return 0, so
   * elapsed stays put during them.
   */
  public final int getSpeed()
  {
    switch (this.state) {
    default:
      return 0;
    case 0:
    case 3:
    case 4:
    case 5:
    }
    return this.speed;
  }

  public final void update()
  {
    tick();
    updateGroups();
  }

  /**
   * States 4 and 5 count endTimer toward 0 and then post event 3 or 4 and return to play. With
   * endTimer at -30, state 4 fires on the 30th tick; with it at 0 or above, it fires on the first
   * tick.
   */
  void tick()
  {
    elapsed += Sprite.toTicks(getSpeed());

    switch (state)
    {
      case 4:
        endTimer++;
        if (endTimer >= 0)
        {
          setState(0);
          EventBus.post(3, null);
        }
        break;
      case 5:
        endTimer--;
        if (endTimer <= 0)
        {
         setState(0);
         EventBus.post(4, null);
       }
       break;
    }
  }

  /**
   * Builds the results menu: a heading, then one line per objective, and an optional result
   * message. An objective's status picks the item command (open 0, completed 4, failed 5), and
   * rows with status 99 are left out.
   */
  public final void showResults()
  {
    showingResults = true;
    int menux = SpriteStore.screenHeight - 2 * (LocalizedText.getLineHeight(1) + 4);
    new Layout(SpriteStore.screenWidth, menux, 0, 90);
    GameScene.openMenu();
    GameScene.pushMenuItem(LocalizedText.getString(108), 1);
    for (int j = 0; j < this.objectives.length; j++)
    {
      int cmd = 0;
      switch (this.objectives[j][4])
      {
        case 1:
          cmd = 0;
          break;
        case 3:
          cmd = 4;
          break;
        case 2:
          cmd = 5;
          break;
        case 99:
          continue;
      }

      String sub1 = LocalizedText.getString(this.objectives[j][1]);
      Hashtable table = new Hashtable();

      switch(objectives[j][0])
      {
        case 0:
        case 4:
        case 6:
        {
          // Counting objective types show their progress against the target.
          table.put("count", Integer.toString(this.objectives[j][5]));
          table.put("of", Integer.toString(this.objectives[j][2]));
          break;
        }
        case 1:
        {
          String itemName = "";
          switch(objectives[j][3])
          {
            case 1:
              itemName = LocalizedText.getString(133);
              break;
            case 2:
              itemName = LocalizedText.getString(132);
              break;
            case 3:
              itemName = LocalizedText.getString(131);
              break;
            case 4:
              itemName = LocalizedText.getString(130);
              break;
          }
          table.put("count", Integer.toString(this.objectives[j][5]));
          table.put("of", Integer.toString(this.objectives[j][2]));
          table.put("color", itemName);
          break;
        }
        case 2:
        {
          // [3] is the limit and [6] the time used, both in whole units; the remaining time is
          // clamped at 0, so a limit of 60 with 75 used shows 0.
          int timeLimit = this.objectives[j][3] * 1000;
          int remainingTime = Math.max(0, timeLimit - objectives[j][6] * 1000);
          table.put("count", Integer.toString(this.objectives[j][5]));
          table.put("of", Integer.toString(this.objectives[j][2]));
          table.put("time", Integer.toString(timeLimit / 1000));
          table.put("remaining", Integer.toString(remainingTime / 1000));
          break;
        }
      }
      table.put("coins", Integer.toString(this.objectives[j][8]));
      table.put("lifes", Integer.toString(this.objectives[j][7]));
      sub1 = LocalizedText.replacePlaceholders(sub1, table);
      GameScene.pushMenuItem(sub1, cmd);
    }
    // load sets resultMessage to -1, so this block only runs once something has set a message id.
    if (this.resultMessage >= 0)
    {
      GameScene.pushMenuItem(new Integer(10), 0);
      GameScene.pushMenuItem(LocalizedText.getString(this.resultMessage), 0);
    }
    GameScene.updateMenu();
  }

  public final void paint(Graphics g)
  {
    switch (this.state)
    {
      case 0:
      case 4:
      case 5:
        drawScroll(g);
        GameScene.paintEntities(g);
        break;
      case 1:
        g.setColor(0x000000);
        g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
        g.fillRect(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
        break;
      // Title fade: after one hold frame, the grey level rises by 5 per frame to 255 (51 frames).
      // fadeTimer 5000 then holds for 84 frames at 60 each, and the level falls by 5 back to 0. At
      // 0 it posts event 1 and switches to the black screen.
      case 2: {
        int color = (this.fadeAlpha << 16 | this.fadeAlpha << 8 | this.fadeAlpha);
        if (this.fadeTimer >= 0)
        {
          this.flashing = true;
          this.fadeTimer -= 60;
        }
        else
        {
          this.fadeAlpha += this.fadeStep;
          if (this.fadeAlpha >= 255)
          {
            this.fadeAlpha = 255;
            this.fadeStep = -5;
            this.fadeTimer = 5000;
          }
          else if (this.fadeAlpha <= 0)
          {
            EventBus.post(1, null);
            this.flashing = false;
            setState(1);
          }
        }
        SpriteStore.resetClip(g);
        g.setColor(0x000000);
        g.fillRect(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
        if (this.menuPanel != null)
        {
          Vector lineList = (Vector)this.menuPanel.rows[2];
          int[] line = lineList != null && lineList.size() > 0 ? (int[])lineList.elementAt(0) : null;

          line[5] = color;
          this.menuPanel.paint(g, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        break;
      }
      // Draws one play frame, posts event 2 and then falls to state 0, so the start event is sent
      // only once.
      case 3: {
        drawScroll(g);
        GameScene.paintEntities(g);
        EventBus.post(2, null);
        setState(0);
      }
    }

    // Half the width difference between the map and the screen, converted from fixed point and
    // negated; the two rectangles black out the screen outside the centred map width.
    int roundX = (MathUtil.tileToFixed(mapWidth) - MathUtil.toFixed(SpriteStore.screenWidth)) >> 1;
    roundX = -MathUtil.fromFixed(roundX);
    int mapBounds = SpriteStore.screenWidth - roundX;
    g.setClip(0, 0, SpriteStore.screenWidth, SpriteStore.screenHeight);
    g.setColor(0x000000);
    g.fillRect(0, 0, roundX, SpriteStore.screenHeight);
    g.fillRect(mapBounds, 0, SpriteStore.screenWidth - mapBounds, SpriteStore.screenHeight);
  }

  /**
   * Brings the cached image up to date with the scroll origin, then blits it. When the wanted row
   * differs from scrollRow, one image row is repainted per step until they match.
   */
  private void drawScroll(Graphics g)
  {
    int origin = elapsed + GameScene.getCameraY();
    int temp =  MathUtil.worldToUnits(origin + MathUtil.toFixed(mapImage.getHeight()));
    int temp2 = temp % mapHeight;
    int rem = 0;

    // redraw the rows that scrolled in since the last frame, one row per step
    if(temp2 != this.scrollRow)
    {
      // The image ring covers the screen's rows plus three spare, and drawRow cycles between 1 and
      // this value.
      int skip = SpriteStore.screenHeight/OBJECT_SIZE + 3;
      do
      {
        rem = this.lastRow;
        final int rows = this.mapHeight;
        int dRow = this.drawRow;

        // When scrolling backwards, the source row lies skip rows behind lastRow and wraps: for
        // example, lastRow 2, skip 13 and 40 rows give 29.
        if(temp2 < this.scrollRow)
          if((rem = (this.lastRow - skip)) < 0)
            rem += rows;

        final int ww = this.mapWidth;
        for(int i=0; i<this.layerCount; i++)
        {
          if(SpriteStore.frames[ layerIds[i]][this.tileSet] == null)
            continue;

          final int xcnt = SpriteStore.getEntryValue( layerIds[i], 1);
          for(int k=0; k<ww; k++)
          {
            int packednum = 0;
            g.setColor(0xff00ff);
            g.fillRect(k*OBJECT_SIZE,dRow*OBJECT_SIZE,OBJECT_SIZE,OBJECT_SIZE);
            // Tile lookup reuses renderMap's row formula, with rem in place of scrollRow.
            packednum = MathUtil.toByte(this.layerData[i][k + (this.mapHeight - rem + 1) % rows * ww]);
            packednum = SpriteStore.packNibbles(packednum % xcnt, packednum / xcnt);
            SpriteStore.drawFrameCell(mapGraphics, k*OBJECT_SIZE,dRow*OBJECT_SIZE, layerIds[i], tileSet, packednum);
          }
        }
        if(temp2 > this.scrollRow)
        {

          this.scrollRow++;
          if(++this.lastRow >= this.mapHeight)
            this.lastRow = 0;
          if(--this.drawRow <= 0)
            this.drawRow = skip;
        }
        else
        {
          this.scrollRow--;
          if(--this.lastRow < 0)
            this.lastRow = this.mapHeight-1;
          if(++this.drawRow > skip)
            this.drawRow = 1;


        }
      } while(temp2 != this.scrollRow);
    }

    int top = 0;
    temp2 = -MathUtil.fromFixed(GameScene.getCameraX());
    // Vertical pixel offset of the origin within one image height.
    top = MathUtil.fromFixed(origin) % mapImage.getHeight();
    int bottom = SpriteStore.screenHeight + top;
    g.drawImage(mapImage,temp2, bottom + OBJECT_SIZE, Graphics.LEFT | Graphics.BOTTOM);
    // When the anchored copy no longer reaches the screen, a second copy one image height higher
    // fills the gap at the wrap.
    if ((bottom + OBJECT_SIZE) > mapImage.getHeight())
    {
      bottom -= mapImage.getHeight();
      g.drawImage(mapImage,temp2, bottom + OBJECT_SIZE, Graphics.LEFT | Graphics.BOTTOM);
    }
  }

  /**
   * Acts only on open objectives, marking them completed and paying lives and credits unless those
   * are frozen. On the first completion for this level, the rewardMask bit is set, the bonus is
   * recorded and progress is saved; later runs skip that part.
   */
  public final void completeObjective(int slot)
  {
    switch (this.objectives[slot][4])
    {
      case 1: {
        this.objectives[slot][4] = 3;
        int d[] = this.objectives[slot];
        if(!GameScene.player.livesFrozen)
          GameScene.player.lives += d[7];
        if (!GameScene.player.creditsFrozen)
          GameScene.player.credits += d[8];
        GameScene.showDialogById(126, 0, 1000);
        GameScene.setDialogColor(0xff00, 0x8000);
        GameScene.setDialogAnim((byte)1);
        GameMidlet.playSound(13);
        if((GameScene.rewardMask & (1 << (GameScene.player.level))) == 0)
        {
          GameScene.rewardMask |= (1 << (GameScene.player.level));
          if(!GameScene.player.livesFrozen)
          GameScene.bonusLives += d[7];
          if (!GameScene.player.creditsFrozen)
            GameScene.bonusCredits += d[8];
          MathUtil.saveProgress();
        }
      }
    }
  }

  /**
   * Only an open objective can fail; it is marked 2 and the failure dialog is shown.
   */
  public final void failObjective(int slot)
  {
    switch (this.objectives[slot][4])
    {
      case 1: {
        this.objectives[slot][4] = 2;
        GameScene.showDialogById(125, 0, 1000);
        GameScene.setDialogColor(0xff0000, 0x800000);
        GameScene.setDialogAnim((byte)1);
        break;
      }
    }
  }

  public final int getProgress(int slot)
  {
    return this.objectives[slot][5];
  }

  /**
   * Stores the progress, then checks completion only for open objectives. Counting types complete
   * once progress reaches the target, and the value is clamped: target 5 with progress 7 becomes
   * 5. Type 2 completes only if tick has not passed d[3] * 1000.
   */
  public final void setProgress(int slot, int prog)
  {
    this.objectives[slot][5] = prog;
    int i = slot;
    int d[];
    if((d = this.objectives[i])[4] == 1)
    switch(d[0])
    {
      case 0:
      case 1:
      case 4:
      case 6:
      {
        if (d[5] < d[2])
        break;
        d[5] = d[2];
        completeObjective(i);
        break;
      }
      case 2:
      {
        if (d[5] >= d[2] && tick <= (d[3] * 1000))
        {
            d[5] = d[2];
            completeObjective(i);
        }
      }
    }
  }

  private void addProgress(int slot, int delta)
  {
    setProgress(slot, this.objectives[slot][5] + delta);
  }

  /**
   * Feeds a game event to every open objective of the same type. Types 0, 2, 4 and 6 count every
   * event, and type 1 counts only when data equals its parameter [3]. Other matching types are
   * settled by endLevel instead.
   */
  public final void onEvent(int type, int id, int data)
  {
    int[] obj;
    for (int i = this.objectives.length; --i >= 0; ) {
      obj = this.objectives[i];
      if ((obj[0] == type) &&
        (obj[4] == 1)) {
        switch (type) {
          default:
            continue;
          case 0:
          case 2:
          case 4:
          case 6:
            addProgress(i, 1);
            break;
          case 1:
            if (data != obj[3])
              break;
            addProgress(i, 1);
            break;
        }
      }
    }
  }

  /**
   * Fails every open objective of the given type, walking from last to first.
   */
  public final void failObjectives(int type)
  {
    for (int i = this.objectives.length; --i >= 0; )
    {
      int[] d;
      if (((d = this.objectives[i])[0] != type) ||
        (d[4] != 1))
        continue;

      failObjective(i);
    }
  }

  /**
   * On a win, open objectives of type 3 or 5 are completed and every other open one fails. Levels
   * 2, 5, 8 and 11 also set a worldMask bit before progress is saved. An event id other than -1
   * switches to scene 19 and plays that event; otherwise the game advances at once.
   */
  public final void endLevel(boolean won)
  {
    int eventId = this.winEvent;
    this.active = won;
    if(won)
    {
      for(int i=this.objectives.length; --i>=0;)
      {
        int[] d;
        if((d = this.objectives[i])[4] != 1)
          continue;

        switch(d[0])
        {
          case 3:
          case 5:
          {
            completeObjective(i);
            break;
          }
          default:
          {
             failObjective(i);
          }
        }
      }

      switch(GameScene.player.level)
      {
        case 2:
        GameScene.worldMask |= 2;
        break;
        case 5:
        GameScene.worldMask |= 4;
        break;
        case 8:
        GameScene.worldMask |= 8;
        break;
        case 11:
        GameScene.worldMask |= 0x10;
        break;
      }

      MathUtil.saveProgress();
    }
    else if(this.lossEvent != -1)
    {
      eventId = this.lossEvent;
    }

    if(eventId != -1)
    {
      GameMidlet.setScene(19);
      EventBus.startEvent(eventId, -1, null, false);
    }
    else
      advanceLevel();
  }

  /**
   * Clears the level and then takes one of three paths: mode 2 runs audio command 4, level 14
   * finishes the game, and any other level is incremented, saved and sent to scene 14.
   */
  static void advanceLevel()
  {
    MathUtil.clearLevel();
    if(GameScene.mode == 2)
      AudioControl.runCommand(4);
    else if(GameScene.player.level == 14)
    {
       MathUtil.finishGame();
       AudioControl.runCommand(4);
    }
    else
    {
      GameScene.player.level++;
      MathUtil.saveContinue(2);
      AudioControl.clearScreens();
      AudioControl.clearPending();
      GameMidlet.setScene(14);
    }
  }

  /**
   * Only from scene 18: switches to scene 20, refocuses the camera on the player and replays the
   * stage scripts from the first, since nextStage moves stageIndex from -1 to 0.
   */
  void checkRestart()
  {
    if(GameMidlet.scene == 18)
    {
      GameMidlet.setScene(20);
      GameScene.setCameraTarget(GameScene.player, false);
      stageIndex = -1;
      nextStage();
    }
  }

  /**
   * Entering state 2 restarts the fade from black with a step of 5; fadeTimer is left as it is.
   */
  public final void setState(int value)
  {
    this.state = value;
    switch (this.state)
    {
      case 2:
        fadeAlpha = 0;
        this.fadeStep = 5;
        break;
    }
  }

  /**
   * True for levels 2, 5, 8, 11 and 14; the first four match the levels for which endLevel sets
   * worldMask bits.
   */
  public static boolean isBonusStage()
  {
    switch(GameScene.player.level)
    {
      case 2:
      case 5:
      case 8:
      case 11:
      case 14:
        return true;
    }
    return false;
  }

  /**
   * Sets bit id in runningTimers and optionally zeroes that timer; id must index timers and stay
   * below 32 for the bit to fit.
   */
  public final void startTimer(int id, boolean reset)
  {
    runningTimers |= (1 << (id));
    if(reset)
    {
      timers[id] = 0;
    }
  }
}
