package zentelor.tmines;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MineCanvas extends Canvas implements CommandListener{

    /**
     * Set only when the trial time runs out.
     */
    boolean expired=false;
    boolean trialMode=false;

    public static final short topBarHeight=12;
    private static short cellSize=-1;
    private Timer timer=null;
    boolean gameOver=false;
    private byte gameState=0; //face index - 0: normal, 1: reveal key held, 2: won, 3: game over
    private short flagCount=0;
    private static Image[] cellImages=null, tileImages=null, faceImages=null;
    private long startTime;
    private short elapsedSeconds=-1;

    // refreshes the clock and ends trial games after the time limit
    static class TickTask extends TimerTask{
        private final MineCanvas outer;
        public TickTask(MineCanvas mc) {
            outer=mc;
        }

        public void run() {
            // The timer fires every 500 ms, so a trial game ends on the first tick after 44981 ms
            // have passed since startTime. Once expired is set, all key handling stops except
            // pausing.
            if (outer.trialMode && System.currentTimeMillis()-outer.startTime> 44981L){
                outer.endGame();
                outer.backgroundDirty=true;
                outer.needsRedraw=true;
                outer.expired=true;
                new MessageForm("Trial Version", "This trial version has a time limit of 45 seconds. If you think this game is worth a few dollars, search for 'TMines' on the http://www.handango.com site to get the full version.\n  The developer appreciates your support." , outer.midlet.game);
                return;
            }
            if (outer.paused) return;
            outer.hudDirty=true;
            outer.repaint();
        }

    }
    Vector dirtyCells=new Vector();  //holds a list of cells to redraw
    protected boolean needsRedraw=false,fullRedraw=false, hudDirty=false, backgroundDirty=false;
    private boolean paused=false;
    private long pausedAt;
    Command restartCommand=new Command("Restart",Command.SCREEN,1);
    Command mainMenuCommand=new Command("Main Menu",Command.SCREEN,2);
    Command resumeCommand=new Command("Resume",Command.SCREEN,1);
    private static final byte FLAG=0x10; // cell has a flag
    private static final byte REVEALED=0x40; // cell has been revealed

    // 4 least significant record the number of mines in surrounding cells (9 means a mine)
    // 5th bit has the value 1 if there is a flag
    // 7th bit has the value 1 if cell has been revealed
    private byte[][] cellStates;

    TMines midlet=TMines.getInstance();

    private short originX,originY;            //Offset where drawing starts
    private short boardHeightPx, boardWidthPx;  //board size, in pixels. Might be wider than screen

    private short cursorCol=0,cursorRow=0;    //cursor position

    private boolean hasHorizontalScroll=false;// Do we need scroll bars?
    private boolean hasVerticalScroll=false;

    private short scrollX=0,scrollY=0;           //horizontal/vertical scroll position of display. x,0 means leftmost visible column is x
    private short visibleEndCol=(short)(midlet.sizeX -1); //the visible columns start at scroll x and end here
    private short visibleEndRow=(short)(midlet.sizeY -1);   //see scrollX, but vertically

    private short remainingCells;
    private Cell[][] cells;
    private Vector allCells=new Vector();
    public Image boardImage;
    public Graphics boardGraphics;
    /// Constructor and helper functions
    private static void loadImages() throws Exception{
        cellImages=new Image[10]; //0-8 mine count, 9 mine
        // The strip holds cellSize-wide frames side by side: 0-8 the counts, 9 the mine, 10 the
        // covered tile and 11 the flag.
        Image cellFont=Image.createImage("/f"+cellSize+".png");
        for (int i=0;i<10;i++){
            cellImages[i]= Image.createImage(cellSize,cellSize);
            cellImages[i].getGraphics().drawImage(cellFont,-i*cellSize,0,Graphics.TOP |Graphics.LEFT);
        }
        tileImages=new Image[2]; //0-covered, 1-flag
        for (int i=0;i<2;i++){
            tileImages[i]=Image.createImage(cellSize,cellSize);
            tileImages[i].getGraphics().drawImage(cellFont,-(i+10)*cellSize,0,Graphics.TOP |Graphics.LEFT);
        }
        if (faceImages==null){
            Image faceFont=Image.createImage("/smiley.png");

            faceImages=new Image[4]; //0123- normal, wait, winner ,loser
            for(int i=0;i<4;i++){
                faceImages[i]=Image.createImage(12,12);
                faceImages[i].getGraphics().drawImage(faceFont,-i*12,0,Graphics.TOP |Graphics.LEFT);
            }
        }

    }
    boolean starting=false;
    public MineCanvas() {
        starting=true;
        // Board setup runs on its own thread. The first paint sees starting, draws the splash
        // text, clears the flag and returns.
        new Thread() {
            public void run() {
                try{
                setupBoard();

            }catch(Exception e){}
        }
        }.start();

        
    }
    public void setupBoard() throws Exception{
        // cellSize is static and shared by all canvases, so the images are rebuilt only when the
        // chosen size changes. Face images do not depend on it and are loaded once.
        if (midlet.cellSize!=cellSize){
           cellSize=midlet.cellSize;
           loadImages();
        }


        boardWidthPx =(short)(midlet.sizeX*cellSize);
        boardHeightPx =(short)(midlet.sizeY*cellSize);

        // A negative origin means the board is larger than the screen in that direction; that case
        // switches to scrolling below.
        originX=(short)((getWidth()-boardWidthPx)/2);
        originY=(short)((getHeight()-topBarHeight-boardHeightPx)/2);
        // create player's view of the cells
        boardImage=Image.createImage(boardWidthPx,boardHeightPx);
        boardGraphics=boardImage.getGraphics();
        if (midlet.cellSize!=cellSize){
           cellSize=midlet.cellSize;
           loadImages();
        }

        cellStates=new byte[midlet.sizeY][midlet.sizeX];
        cells=new Cell[midlet.sizeY][midlet.sizeX];
        for (short i = 0; i < midlet.sizeY; i++)
            for (short j = 0; j < midlet.sizeX; j++) allCells.addElement(cells[i][j]=new Cell(i,j));
        placeMines();
        remainingCells=(short)(midlet.sizeX*midlet.sizeY);
        
        // adjust display
        if (originX<0){
            hasHorizontalScroll=true;
            scrollX=0;
            // The last visible column leaves 3 pixels for the scroll bar. Example: a 128-pixel
            // width with 10-pixel cells gives 12.
            visibleEndCol=(short)((getWidth()-3)/cellSize);
            originX=0;
            if(boardHeightPx >getHeight()-topBarHeight-3){
                hasVerticalScroll=true;
                scrollY=0;
                visibleEndRow=(short)((getHeight()-3-topBarHeight)/cellSize);
                originY=0;
            }
        } else if (originY<0){
            hasVerticalScroll=true;
            scrollY=0;
            visibleEndRow=(short)((getHeight()-3-topBarHeight)/cellSize);
            originY=0;
            if(boardWidthPx >getWidth()-3){
                hasHorizontalScroll=true;
                scrollX=0;
                visibleEndCol=(short)((getWidth()-3)/cellSize);
                originX=0;
            }
        }
        setCommandListener(this);
        fullRedraw=true;
        backgroundDirty=true;
        hudDirty=true;
        startTime=System.currentTimeMillis();
        redrawBoard();
        // add game commands
        addCommand(midlet.firstGameCommand);
        addCommand(midlet.secondGameCommand);
        // startTime is set again after the first draw so setup time is not counted. If the game
        // was paused meanwhile, the pause starts now.
        startTime=System.currentTimeMillis();
        if(paused) {
            pausedAt=startTime;
            removeCommand(midlet.firstGameCommand);
            removeCommand(midlet.secondGameCommand);
        }
        // Only an 8x8 board with 10 mines is the full game; any other setting runs in trial mode.
        trialMode=(midlet.sizeX!=8?true:(midlet.sizeY!=8?true:(midlet.mineCount!=10?true:false)));

        timer=new Timer(); //clock refresh
        timer.schedule(new TickTask(this), 500L, 500L);
    }
   

    /**
     * x is the column and y the row; cellStates is indexed [row][col].
     */
    public void revealCell(short x, short y){
       // flagged or already revealed cells stay as they are
       if((cellStates[y][x]&FLAG)==FLAG || (cellStates[y][x]&REVEALED)==REVEALED) return;
       cellStates[y][x]|=REVEALED; //set revealed bit
       remainingCells--;  // and add it to be redrawn
       dirtyCells.addElement(cells[y][x]);
       hudDirty=true;
       needsRedraw=true;
       // if it is a mine : game Over
       if((cellStates[y][x]&0x0F)==9){
           // reveal all mines and exit
           for(short i=0;i<midlet.sizeY;i++)
               for(short j=0;j<midlet.sizeX;j++)
                   if((cellStates[i][j]&0x0F)==9){
                      cellStates[i][j]|=REVEALED; //set revealed bit
                      dirtyCells.addElement(cells[i][j]);
                   }
           gameState=3;
           endGame();
           needsRedraw=true;
           gameOver=true;
           return;
       }
       floodReveal(x,y);

       // if all non-mine cells have been revealed - winner
       if (remainingCells==midlet.mineCount) {
           // remainingCells counts cells still covered, mines included, so it equals mineCount
           // exactly when every other cell is open. Example: on 8x8 with 10 mines the game is won
           // once 54 cells are revealed.
           gameState=2;
           endGame();
           // 3 is the number of levels in the array below
           short[][] levels = {{8,8,10},{16,16,40},{30,16,99}};
           // Each row of levels is columns, rows, mines, and its index selects the matching
           // highScores slot. endGame above has already frozen elapsedSeconds. Only these three
           // exact settings record a time.
           for(byte i = 0; i < 3; i++)
            if(midlet.sizeX == levels[i][0] && midlet.sizeY == levels[i][1] && midlet.mineCount == levels[i][2]){
              if(elapsedSeconds<midlet.highScores[i]){
                   midlet.highScores[i]=elapsedSeconds;
                   Display.getDisplay(midlet).setCurrent(new PlayerNameBox(i));
               }
               return;
            }
          
        }
    }

    private void endGame(){
        if (timer!=null) timer.cancel();
        timer=null;
        // elapsedSeconds stops being -1 here, which freezes the time shown in the top bar.
        elapsedSeconds=(short)((System.currentTimeMillis()-startTime)/1000);
        removeCommand(midlet.firstGameCommand);
        removeCommand(midlet.secondGameCommand);
        addCommand(restartCommand);
        addCommand(mainMenuCommand);
        hudDirty=true;

    }

    // reveals the unflagged neighbours of a revealed cell once as many neighbours are flagged as it counts mines
    public void chordCell(short x, short y){
        // only apply if cell revealed
        if ((cellStates[y][x]&REVEALED)==0) return;
        // neighbours ends up as the count of in-bounds neighbours and unflagged as the unflagged
        // ones, so the test below passes when the flag count equals the cell's mine count.
        // Example: a 2 in the middle has 8 neighbours; with 2 flagged, 6 remain and 8-2=6, so all
        // 6 open. Misplaced flags make this reveal a mine and end the game.
        Vector unflagged=new Vector(8);
        //count in-bounds neighbours and collect the unflagged ones
        byte neighbours=0;
        for (short j=-1;j<2;j++)
            for (short i=-1;i<2;i++) {
                // ignore current cell and out of bounds cells
                if ((i==0 && j==0) || j+y<0 || j+y>=midlet.sizeY || i+x<0 || i+x>=midlet.sizeX ) continue;
                neighbours++;
                if((cellStates[j+y][i+x]&FLAG)==0) unflagged.addElement(cells[j+y][i+x]);

            }
        // if safe, reveal all neighbours..
        if (unflagged.size()==neighbours-(cellStates[y][x]&0x0F))
            for(byte i=0;i<unflagged.size();i++)
                if((cellStates[((Cell)unflagged.elementAt(i)).row][((Cell)unflagged.elementAt(i)).col]&REVEALED)==0)
                revealCell(((Cell)unflagged.elementAt(i)).col,((Cell)unflagged.elementAt(i)).row);
    }

    Vector floodQueue=new Vector(40,40);
    // function used for flood fill of determined-to-be-safe areas
    public void floodReveal(short col, short row){
        // stop if this tile isn't empty
        if ((cellStates[row][col]&0x0F)!=0) return;
        // initialize queue
        floodQueue.removeAllElements();
        // The queue is walked by index and never shrunk, so each zero cell is expanded once. A
        // cell is marked revealed before it is queued, which keeps it from being queued twice.
        floodQueue.addElement(cells[row][col]);
        // while more tiles to check
        for (short current=0;current<floodQueue.size();current++){
            // scan all surrounding tiles
             Cell workingCell=(Cell)floodQueue.elementAt(current);
            // firstRow..endRow and firstCol..endCol are half-open ranges, clamped at the
            // board edges. The centre cell lies inside the range but is skipped because it is
            // already revealed.
            short firstRow=(short)(workingCell.row==0?0:workingCell.row-1),
                  endRow=(short)(workingCell.row==midlet.sizeY-1?midlet.sizeY:workingCell.row+2),
                  firstCol=(short)(workingCell.col==0?0:workingCell.col-1),
                  endCol=(short)(workingCell.col==midlet.sizeX-1?midlet.sizeX:workingCell.col+2);
            for(short atY=firstRow;atY<endRow;atY++)
                for(short atX=firstCol;atX<endCol;atX++){
                // if revealed or flagged -> skip
                if ((cellStates[atY][atX]&REVEALED)==REVEALED || (cellStates[atY][atX]&FLAG)==FLAG) continue;
                // reveal cell, queue for redraw
                 cellStates[atY][atX]|=REVEALED;
                 remainingCells--;
                 Cell cell=cells[atY][atX];
                 // A zero cell has no mine neighbours, so nothing revealed here is a mine and no
                 // game-over check is needed. remainingCells still drops for each one, which the
                 // win test in revealCell relies on.
                 dirtyCells.addElement(cell);
                // if empty queue for check
                if ((cellStates[atY][atX]&0x0F)==0) floodQueue.addElement(cell);
            }
        }
        needsRedraw=true;
    }
    //function for toggling flag
    public void toggleFlag(){
        if ((cellStates[cursorRow][cursorCol]&REVEALED)==REVEALED) return;
        if ((cellStates[cursorRow][cursorCol]&FLAG)==FLAG){
            cellStates[cursorRow][cursorCol]&=~FLAG;
            flagCount--;
        } else {
            cellStates[cursorRow][cursorCol]|=FLAG;
            flagCount++;
        }
        dirtyCells.addElement(cells[cursorRow][cursorCol]);
        needsRedraw=true;
    }

    private void drawScrollBars(Graphics g){
        if (hasVerticalScroll){
            g.setColor(0xC8,0xC8,0xC8);
            //vertical track - 3 pixels wide, and stops above horizontal bar area
            int trackHeight=getHeight()-topBarHeight-3;
            // Slider position and length scale with scrollY over rows and scrollX over columns, so
            // the slider shows the visible share of the board.
            g.fillRect(getWidth()-3,topBarHeight,3,trackHeight);
            // slider

            g.setColor(0x1E,0x1E,0x1E);
            //bar height- track_height-2*border. adjusted for position
            g.fillRect(getWidth()-2, topBarHeight+1+(trackHeight-2)*scrollY/midlet.sizeY,3,1+(visibleEndRow-scrollY)*(trackHeight-2)/midlet.sizeY);

        }
        if(hasHorizontalScroll){
            g.setColor(0xC8,0xC8,0xC8);
            //horizontal - 3 pixels high
            g.fillRect(0,getHeight()-3,getWidth(),3);
            // slider
            g.setColor(0x1E,0x1E,0x1E);
            //offset is scroll std offset + 1 pixel border
            g.fillRect(1+scrollX*(getWidth()-5)/midlet.sizeX,getHeight()-2,1+(visibleEndCol-scrollX+1)*(getWidth()-5)/midlet.sizeX,3);
        }
        // in case both exist,  cover the gap
        g.setColor(0,0,0);
        // This is drawn whenever either bar exists, so the corner where both bars would meet stays
        // black.
        g.fillRect(getWidth()-3,getHeight()-3,3,3);

    }
    //functions for drawing the display
    public void paint(Graphics g) {
        if(starting){
            starting=false;
            g.setColor(0,0,0);
            g.fillRect(0,0,getWidth(),getHeight());
            g.setColor(200,20,20);
            g.drawString("STARTING...",getWidth()/2,getHeight()/3,Graphics.HCENTER|Graphics.TOP);
            g.drawString("Press * to escape",getWidth()/2,getHeight()*2/3,Graphics.HCENTER|Graphics.TOP);
            return;
        }

        // clear screen if needed
        if (backgroundDirty) { backgroundDirty=false;g.setColor(0,0,0);g.fillRect(0,0,getWidth(),getHeight());}
        // draw / update board if needed
        if (needsRedraw){
            needsRedraw=false;
            //clip to the board area, leaving out the scroll bars
            g.setClip(0,topBarHeight,hasHorizontalScroll?getWidth()-3:getWidth(),hasVerticalScroll?getHeight()-3-topBarHeight:getHeight()-topBarHeight);
            g.drawImage(boardImage,originX,originY+topBarHeight,Graphics.TOP|Graphics.LEFT);
            g.setClip(0,0,getWidth(),getHeight());
            if (hasHorizontalScroll||hasVerticalScroll) drawScrollBars(g);
        }
        if (hudDirty){
            hudDirty=false;
            // refresh top bar
            // clear (generously)
            g.setColor(0,0,0);
            g.fillRect(0,0,getWidth(),topBarHeight);
            // draw flag counter
            g.setColor(255,20,20);
            // This shows mines minus flags and goes negative when there are more flags than mines.
            g.drawString(String.valueOf(midlet.mineCount-flagCount),1,0,Graphics.LEFT|Graphics.TOP);
            // draw face
            g.drawImage(faceImages[gameState],getWidth()/2,0,
            Graphics.HCENTER |Graphics.TOP);
            // -1 means the game is still running, so the time is computed live.
            g.drawString((elapsedSeconds==-1?String.valueOf((System.currentTimeMillis()-startTime)/1000):String.valueOf(elapsedSeconds)),getWidth()-1,0,Graphics.TOP|Graphics.RIGHT);
        }
        if(gameOver) {
            g.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
            g.setColor(255,20,20);
            g.drawString("GAME OVER",getWidth()/2,getHeight()/2,Graphics.TOP|Graphics.HCENTER);
        }
        if(paused) {
            //draw paused display
            g.setColor(255,20,20);
            g.drawString("PAUSED",getWidth()/2,getHeight()/2,Graphics.TOP|Graphics.HCENTER);
        }
    }

      public void redrawBoard(){
        // The pending list is swapped out before drawing, so cells queued during the draw wait for
        // the next call. fullRedraw draws every cell instead.
        Vector dirty=dirtyCells;
        dirtyCells=new Vector();
        needsRedraw=false;

        if (fullRedraw) {
            dirty=allCells;
            fullRedraw=false;
            hudDirty=true;
        }
        for(int i=0;i<dirty.size();i++){
            short x=((Cell)dirty.elementAt(i)).col, y=((Cell)dirty.elementAt(i)).row;
            // Covered cells pick tileImages by bits 4-5. Only the flag bit 0x10 is ever set, so
            // the index is 0 for covered and 1 for flagged.
            if ((cellStates[y][x]&REVEALED)==REVEALED)
                boardGraphics.drawImage(cellImages[cellStates[y][x]&0x0F],x*cellSize,y*cellSize,
                                        Graphics.TOP |Graphics.LEFT);
            else boardGraphics.drawImage(tileImages[(cellStates[y][x]&0x30)>>4],
                                        x*cellSize,y*cellSize,
                                        Graphics.TOP |Graphics.LEFT);
        }
        boardGraphics.setColor(0,0,0);
        // The cursor is drawn into the board image itself. Moving it queues the old cell, whose
        // redraw erases the outline.
        boardGraphics.drawRect(cursorCol*cellSize,cursorRow*cellSize,cellSize-1,cellSize-1);
        needsRedraw=true;
        repaint();
    }

    class Cell{
        public short col, row;
        /**
         * Arguments come row first, then column.
         */
        public Cell(short y,short x){
            col=x;
            row=y;
        }
    }

    public void placeMines() throws Exception {

        // clear map
        for (short i=0;i<midlet.sizeY;i++)
            for(short j=0;j<midlet.sizeX;j++)
                cellStates[i][j]=0;
        // place mines
        Random randomGenerator=new Random();
        // Mines are drawn without replacement from a list of cell indexes, so mineCount distinct
        // cells get one. mineCount must not exceed rows*columns. Example: index 19 on 8 columns is
        // row 2, column 3.
        Vector indexes=new Vector(midlet.sizeX*midlet.sizeY);
        for(int i=0;i< midlet.sizeX*midlet.sizeY;i++)
            indexes.addElement(new Integer(i));
        for (int i=0;i<midlet.mineCount;i++){
            int item=randomGenerator.nextInt();
            if (item<0) item=-item;
            item%=indexes.size();
            int location=((Integer)indexes.elementAt(item)).intValue();
            cellStates[location/ midlet.sizeX][location% midlet.sizeX]|=9;
            indexes.removeElementAt(item);
        }
        short i,j;

        // count mines
        for (i=0;i<midlet.sizeY;i++)
            for (j=0;j<midlet.sizeX;j++) {
                
                if ((cellStates[i][j]&0x0F)!=9) continue;
                // Counting runs only after every mine is placed; row and col index the neighbour
                // being counted. Mines are skipped by comparing the whole byte with 9, which
                // works because no flag or revealed bit is set yet, so each neighbour count ends
                // between 1 and 8.
                for(short y=-1;y<2;y++){
                    short row=(short)(i+y);
                    for(short x=-1;x<2;x++){
                        short col=(short)(j+x);
                        if ((y==0&&x==0)||row<0||row>=midlet.sizeY
                        ||col<0||col>= midlet.sizeX||cellStates[row][col]==9) continue;
                        cellStates[row][col]++;
                    }

                }
            }
    }

    public void commandAction(Command c, Displayable s) {
        // Menu commands replay keyReleased with the configured key codes, so they pass the same
        // pause, expiry and game-over checks.
        if(c.getCommandType()== Command.BACK || c ==mainMenuCommand) {
                if (timer!=null) timer.cancel();
                midlet.startApp();
        } else if (c== TMines.FLAG_COMMAND) {keyReleased(midlet.flagKey);
        } else if (c==TMines.OPEN_COMMAND){   keyReleased(midlet.openKey);
        } else if (c==TMines.AUTO_OPEN_COMMAND){   keyReleased(midlet.autoOpenKey);
        } else if (c==restartCommand) {
            try{
                boardImage=null;
                midlet.game =null;
                // The new canvas runs its own setup. If construction throws, the main menu is
                // shown instead.
                Display.getDisplay(midlet).setCurrent(midlet.game =new MineCanvas());
            }catch(Exception e){    midlet.startApp();}
        } else if (c==resumeCommand){
            removeCommand(resumeCommand);
            // a finished game keeps Main Menu and gets no game commands back
            if (elapsedSeconds==-1) {
                removeCommand(mainMenuCommand);
                addCommand(midlet.firstGameCommand);
                addCommand(midlet.secondGameCommand);
            }
            paused=false;
            backgroundDirty=true;
            needsRedraw=true;
            repaint();
            // Shifting startTime by the paused span keeps paused time off the clock. Example: a
            // 10-second pause moves startTime 10000 ms later.
            startTime+=(System.currentTimeMillis()-pausedAt);
        }
    }
    protected void keyPressed(int keyCode) {
        if (keyCode==midlet.openKey && gameState==0){
            gameState=1;
            hudDirty=true;
            redrawBoard();
        }
    }

    protected void keyReleased(int keyCode) {
            int action=getGameAction(keyCode);
            // Key code 42 is '*', the key named on the starting screen. It pauses even after game
            // over, because it is checked before the game-over and expiry tests.
            if(keyCode==Canvas.KEY_STAR && !paused) {
                paused=true;
                pausedAt=System.currentTimeMillis();
                removeCommand(midlet.firstGameCommand);
                removeCommand(midlet.secondGameCommand);
                addCommand(resumeCommand);
                addCommand(mainMenuCommand);
                redrawBoard();
                return;
            }
            if(paused || expired) return;
            if (gameState==2 ||gameOver) return;
            // map game actions onto the number keys
           switch(action){
                // Game actions are rewritten to the codes of the digit keys '2', '8', '6' and '4',
                // so the second switch handles both. FIRE becomes joystickKey, which may then match
                // openKey, autoOpenKey or flagKey below.
                case Canvas.UP:        keyCode = Canvas.KEY_NUM2;  break;
                case Canvas.DOWN:      keyCode = Canvas.KEY_NUM8;  break;
                case Canvas.RIGHT:     keyCode = Canvas.KEY_NUM6;  break;
                case Canvas.LEFT:      keyCode = Canvas.KEY_NUM4;  break;
                case Canvas.FIRE:      keyCode = midlet.joystickKey;  break;
                default:       break;
            }
            switch(keyCode){
                case Canvas.KEY_NUM2:    //2 N
                    dirtyCells.addElement(cells[cursorRow][cursorCol]);
                    cursorRow--;
                    if (cursorRow==-1)    cursorRow=0;
                    dirtyCells.addElement(cells[cursorRow][cursorCol]);
                    // Scrolling keeps three cells between the cursor and the visible edge. At
                    // scroll 0 the origin is reset to 0, because the far-edge snap can leave it
                    // off a multiple of cellSize.
                    if (scrollY>0 && cursorRow<scrollY+3){
                                originY+=cellSize;
                                scrollY--;
                                visibleEndRow--;
                            if (scrollY==0) originY=0;
                    }
                    break;
                case Canvas.KEY_NUM4:    //4 W
                    dirtyCells.addElement(cells[cursorRow][cursorCol]);
                    cursorCol--;
                    if (cursorCol==-1)    cursorCol=0;
                    dirtyCells.addElement(cells[cursorRow][cursorCol]);
                    if (scrollX>0 && cursorCol<scrollX+3){
                        originX+=cellSize;
                        scrollX--;
                        visibleEndCol--;
                    if (scrollX==0) originX=0;
                    }
                    break;
                case Canvas.KEY_NUM6:    //6 E
                    dirtyCells.addElement(cells[cursorRow][cursorCol]);
                    cursorCol++;
                    if (cursorCol==midlet.sizeX)
                        cursorCol--;
                    dirtyCells.addElement(cells[cursorRow][cursorCol]);
                    if (visibleEndCol<midlet.sizeX -1 && cursorCol>visibleEndCol-3){
                        originX-=cellSize;
                        scrollX++;
                        visibleEndCol++;
                        // At the last column the origin is snapped so the board's right edge meets
                        // the 3-pixel scroll bar strip. Example: a 300-pixel board on a 128-pixel
                        // screen gives originX = -175.
                        if (visibleEndCol==midlet.sizeX -1) originX=(short)((-boardWidthPx+getWidth()-3));
                    }
                    break;
                case Canvas.KEY_NUM8:    //8 S
                    dirtyCells.addElement(cells[cursorRow][cursorCol]);
                    cursorRow++;
                    if (cursorRow==midlet.sizeY)
                        cursorRow--;
                    dirtyCells.addElement(cells[cursorRow][cursorCol]);
                    if (visibleEndRow<midlet.sizeY -1 && cursorRow>visibleEndRow-3){
                        originY-=cellSize;
                        scrollY++;
                        visibleEndRow++;
                        if (visibleEndRow==midlet.sizeY -1) originY=(short)((-boardHeightPx+getHeight()-topBarHeight-3));
                    }
                    break;
                default:
            }
            if (keyCode==midlet.openKey){
                gameState=0;
                revealCell(cursorCol,cursorRow);
            } else if (keyCode == midlet.autoOpenKey) {
                chordCell(cursorCol,cursorRow);
            } else if (keyCode == midlet.flagKey){
                toggleFlag();
            }
            redrawBoard();     // here we redraw the changes
    }


}
