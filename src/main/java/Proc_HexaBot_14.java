import processing.core.PApplet;
import processing.core.PImage;
import processing.serial.Serial;

//== Java Processing controller for HexaBot

public class Proc_HexaBot_14 extends PApplet {

  /**
   * Only valid while comFlag is 1.
   */
  Serial usbPort;
  int BTCnt = 0;        //=keep alive count
  int BTRx = 0;
  int comFlag = 0;
  int comListLength = 0;
  String comName = "";
  int comPnt = -1;
  String data = "";
  int drawFlag = 1;
  PImage img;
  int index = 0;
  int interval = 20;
  /**
   * Pixel ends of the slider track. readXSlider clamps JoyXval to 170..630.
   */
  int JoyX0 = 170;
  int JoyX1 = 630;
  int JoyXval;
  int keyDwn = 0;
  int lampAuto = 0;
  int lampHead = 0;
  int lampLED = 0;
  int legsVal = 0;
  /**
   * Line feed; each received message ends with it.
   */
  int LF = 10;
  int mON;
  int mX;
  int mY;
  String msgCh = "0";
  String msgCOM = "None";
  String msgRx = "";
  String msgTx = "";
  int nextMillis = 0;
  int padDwn = 0;
  int padX;
  int padY;
  int parkLegLL = 0;
  int parkLegUL = 113;
  int parkLL = 0;
  int parkSwp = 0;
  int parkSwpCnt = 0;
  int parkSwpTO = 0;
  int parkSwpVal = 0;
  int parkUL = 135;
  int parkVal = 0;
  int refreshFlag = 1;
  int scrnMode = 0;
  int servoLast = 0;
  int servoLL;
  int servoOE = 1;
  int servoSwp = 0;
  int servoSwpDelta = 10;
  int servoTgt = 0;
  int servoUL;
  int sliderLegs = 0;
  int sliderPark = 0;
  int sliderDwn = 0;
  int speedTQ = 0;
  int TB = 0;
  int TG = 0;
  int TR = 0;
  int upDwnFlg = 0;
  /**
   * Current value and lower/upper limits for each of the 16 channels, indexed by channel number.
   */
  int[] servoVal = new int[16];
  int[] servoVLL = new int[16];
  int[] servoVUL = new int[16];
//--------

public void setup()
{
  mON = 0;
  loadScrn(0);

//-------initialize to first available com port------- 
  getCOMPort();
  delay(1500);      // wait for ROBOT to Boot
  LoadDefArrays();
  loadLimits(0);
  centreJoyX();
  println("Ready!");
}

public void draw()

{
  if (mON > 0)
    drawMouseXY();

  if (parkSwp > 0)
    doParkSweep();

  if (drawFlag > 0) {
    // The background image repaints the whole window, so every field and lamp is redrawn after it.
    // drawFlag limits this to frames where something changed.
    background(img);

    if (scrnMode < 1) {
      drawChMsg();
      drawServoVal();
      drawOElamp();
      drawSwpDeltaMsg();
      drawLLMsg();
      drawULMsg();
      drawJoyX();

      drawCOMMsg();
      drawRxMsg();
      drawTxMsg();

      drawPkSwplamp();
      drawParkLimits();
    } else {
      drawCOMMsgCon();
      drawRxMsgCon();
      drawTxMsgCon();

      drawDotXY();
      drawLamps();
    }

    drawFlag = 0;
  }

  //=== BT keep alive ======
  if (BTRx > 0) {           //= Have a BT connection
    BTCnt--;
    if (BTCnt < 1) {
      usbPortWrite("+");    //= Send so robot keeps alive
      BTCnt = 25;
    }
  }
  // Busy-wait so each loop takes at least interval ms:
  while (millis() < nextMillis) {
  }
  // The deadline is set after the busy-wait, so consecutive frames start at least interval (20) ms
  // apart. The keep-alive count of 25 therefore spaces the "+" writes at least 500 ms apart.
  nextMillis = millis() + interval;
}

//----------------

public void keyPressed()
{
  keyDwn = 1;
}

public void keyReleased()
{
  keyDwn = 0;
}

public void mouseDragged()
{
  mX = mouseX;
  mY = mouseY;

  if (scrnMode == 0)          // Main Screen Xslider Reguest
    mouseDraggedScrn0();

  if (scrnMode == 1)          //Game Pad Rquesting a message
    mouseDraggedScrn1();
}

public void mousePressed()
{
  mX = mouseX;
  mY = mouseY;

  // Clicking the 60x40 top-left corner toggles the coordinate readout. Turning it off forces a
  // redraw that covers the box.
  if (mX < 60 && mY < 40) {  
    //Toggle "popup" mouse can show X,Y of mouse click)
    if (mON < 1) {
      mON = 1;
    } else {
      mON = 0;
      drawFlag = 1;
    }
  }

  //---------------------
  if (mX > 717 && mX < 780 && mY > 21 && mY < 84) {
    //Toggle between screen 1 and 2, the main and the game pad:
    if (scrnMode < 1) {
      scrnMode = 1;
      // Entering the pad screen puts the dot at the centre value 128.
      padX = 128;
      padY = 128;
    } else {
      scrnMode = 0;
    }
    // A click on the screen switch is not passed on to either screen's handlers.
    loadScrn(scrnMode);
  } else {

    //Any other click goes to the current screen:
    if (scrnMode == 0)      //writing to main screen
      mousePressedScrn0();

    if (scrnMode == 1)
      mousePressedScrn1();
  }
}

public void mouseReleased()
{
  mX = mouseX;
  mY = mouseY;

  if (scrnMode == 0)          // Main Screen Slider Activeswitch
    mouseReleasedScrn0();

  if (scrnMode == 1)          //Game Pad Released
    mouseReleasedScrn1();

  // Cleared on every release, whichever screen is shown.
  sliderDwn = 0;        // we've released the slider
}

// ========================
public void centreJoyX()
{
  // Integer midpoint. Channel 0 gives 258 + 184/2 = 350; the default park limits give 0 + 135/2 =
  // 67.
  if (sliderPark < 1)                     //we are not in park mode
    servoVal[servoTgt] = servoVLL[servoTgt] + (servoVUL[servoTgt] - servoVLL[servoTgt]) / 2;
  else
    parkVal = parkLL + (parkUL - parkLL) / 2;


  setXSlider();
  drawFlag = 1;
}

// ========================
public void centreServo()
{

  //---- First do the actual centreing-----
  if (sliderLegs > 0) {
    // With leg limits 0..113 the centre sent is 56.
    sendPL(parkLegLL + (parkLegUL - parkLegLL) / 2);
    setLegSlider(legsVal);
  } else if (sliderPark < 1) {
    centreJoyX();
    servoLast = servoVal[servoTgt];
    //-----Now send the stuff to the servos-------
    msgTx = "SV" + str(servoVal[servoTgt]) + ".";
    usbPortWrite(msgTx);
  } else {

    centreJoyX();
    msgTx = "PK" + str(parkVal) + ".";
    usbPortWrite(msgTx);
  }
}

// ========================
public void decDelta()      // Lowers the delta 
{
  if (servoSwpDelta > 0) {        //decrement the delta
    servoSwpDelta--;
    msgTx = "SD" + str(servoSwpDelta) + ".";  //Message to change the delta in the arduino
    usbPortWrite(msgTx);
    drawFlag = 1;                 // Redraw the screen
  }
}

// ========================
public void decPkSwpLL()           // Changes the parking lower limit
{
  if (parkLL > 0) {
    parkLL--;
    drawFlag = 1;
  }
}

// ========================
public void decPkSwpUL()       //Changes parking upper limit
{
  if (parkUL > 0) {
    parkUL--;
    drawFlag = 1;
    // Keeps the park lower limit at or below the upper one.
    if (parkUL < parkLL)  //Can't have upper limit lower than lower limit
      parkLL = parkUL;
  }
}

// ========================
public void decXSlider()       // Moves the active slider down by one
{
  if (sliderPark > 0) {
    if (parkVal > parkLL) {
      parkVal--;
      setXSlider();
      msgTx = "PK" + str(parkVal) + ".";
      usbPortWrite(msgTx);
      drawFlag = 1;
    }
  } else if (sliderLegs > 0) {
    if (legsVal > parkLegLL) {
      legsVal--;
      setXSlider();
      msgTx = "PL" + str(legsVal) + ".";
      usbPortWrite(msgTx);
      drawFlag = 1;
    }
  } else if (servoVal[servoTgt] > servoVLL[servoTgt]) {
    servoLast = servoVal[servoTgt];
    servoVal[servoTgt]--;
    setXSlider();
    msgTx = "SV" + str(servoVal[servoTgt]) + ".";
    usbPortWrite(msgTx);
    drawFlag = 1;
  }
}

//---------------------
public void doParkSweep()            // Once Parking has been activated, we can start the variable increasing
{
  parkSwpCnt++;
  if (parkSwpCnt >= parkSwpTO) {
    parkSwpCnt = 0;
    // The timeout is recomputed on each flip, so wider sweeps hold each end longer. Example:
    // limits 0..135 give 135/5+2 = 29 frames, about 580 ms at 20 ms per frame.
    parkSwpTO = (parkUL - parkLL) / 5 + 2;    // wait longer for wider sweeps
    // toggleParkSweep starts with parkSwpVal = parkUL and a timeout of 0. The first frame
    // therefore sends parkLL. If the two limits are equal, the same value is sent every time.
    if (parkSwpVal == parkLL)
      parkSwpVal = parkUL;
    else
      parkSwpVal = parkLL;
    //---- NOW Send the command---
    msgTx = "PK" + str(parkSwpVal) + ".";
    usbPortWrite(msgTx);
  }
}

// ========================
public void drawChMsg()          //  Draws  the channel message on the screen
{
  drawTxtField("    ", 462, 34);
  drawTxtField(msgCh, 462, 34);
}

// ========================
public void drawCOMMsg()           //Provides a feedback message regarding the COM port
{
  if (comFlag < 1)
    TR = 0xFF; 
  drawTxtField(msgCOM, 95, 237);
  TR = 0;
}

// ========================
public void drawJoyX()
{
  int zXw = 20;
  stroke(0, 0, 0);
  strokeWeight(2);
  fill(255, 255, 255);
  if (sliderPark > 0) {
    strokeWeight(2);
    fill(255, 128, 128);
  }
  if (sliderLegs > 0) {
    strokeWeight(2);
    fill(128, 128, 255);
  }
  rect(JoyXval - zXw, 159, zXw + zXw, 40);
}

// ========================
public void drawLLMsg()        //Draws the lower limit message of the slider
{
  drawTxtField("    ", 66, 172);
  if (sliderPark > 0) {
    TR = 0xFF;
    drawTxtField(str(parkLL), 66, 172);
    TR = 0;
  } else if (sliderLegs > 0) {
    TR = 0xFF;
    drawTxtField(str(parkLegLL), 66, 172);
    TR = 0;
  } else {  
    drawTxtField(str(servoLL), 66, 172);
    TR = 0;
  }
}

// ========================
public void drawMouseXY()              // Shows the mouse X,Y in the top left corner
{
  // Repaints only when the mouse moved since the last readout. Event handlers reload mX/mY from
  // the mouse before using them.
  if ((mouseX != mX) || (mouseY != mY)) {
    fill(200, 200, 200);
    rect(10, 8, 50, 30);      // X&Y box
    fill(0, 0, 0);
    text("X=" + mouseX, 12, 20);
    text("Y=" + mouseY, 12, 34);
    mX = mouseX;
    mY = mouseY;
  }
}

// ========================
public void drawOElamp()               // Draws the Output Enable lamp in its current colour
{
  if (servoOE > 0)  
    fill(20, 210, 0);          //green oe light
  else
    fill(255, 20, 0);          //red oe light

  stroke(0, 0, 0);
  strokeWeight(1);
  rect(671, 66, 13, 36);
}

// ========================
public void drawPadScrn()
{
  background(img);
  refreshFlag = 0;
  drawCOMMsg();
  drawRxMsg();
  drawTxMsg();
}

// ========================
public void drawParkLimits()                //Draws the park limits message on screen after you change a value
{
  //--------Park Sweep panel--------

  drawTxtField("    ", 701, 296); 
  drawTxtField(str(parkLL), 701, 296); 
  TR = 0;   
  drawTxtField("    ", 701, 348); 
  drawTxtField(str(parkUL), 701, 348); 
  TR = 0;   
  //------ Manual panel--------
  drawTxtField("    ", 701, 408); 
  drawTxtField(str(parkLegLL), 701, 408); 
  TR = 0;   
  drawTxtField("    ", 701, 458); 
  drawTxtField(str(parkLegUL), 701, 458); 
  TR = 0;
}

// ========================
public void drawPkSwplamp()            // Draws the park sweep lamp while the park sweep is running
{
  if (parkSwp > 0) {
    fill(255, 20, 0);
    stroke(0, 0, 0);
    strokeWeight(1);
    rect(645, 311, 13, 36);
  }
}

// ========================
public void drawRxMsg()          //Provides feedback regarding the receiving messages
{
  drawTxtField("                                                       ", 246, 237);
  drawTxtField(msgRx, 246, 237);
}

// ========================
public void drawServoVal()           //Shows the current value of the active slider
{
  drawTxtField("         ", 561, 34);    
  if (sliderPark > 0) {
    TR = 0xFF;
    drawTxtField(str(parkVal), 561, 34);
    TR = 0;  
  } else if (sliderLegs > 0) {
    TR = 0xFF;
    drawTxtField(str(legsVal), 561, 34);
    TR = 0;
  } else {
    drawTxtField(str(servoVal[servoTgt]), 561, 34);
  }
}

// ========================
public void drawSwpDeltaMsg()          //Shows the sweep delta, in red while the servo sweep is running
{
  drawTxtField("    ", 701, 121);   
  if (servoSwp > 0)
    TR = 0xFF;   
  drawTxtField(str(servoSwpDelta), 701, 121);
  TR = 0;
}

// ========================
public void drawTxMsg()
{
  drawTxtField("                                                      ", 540, 237);
  drawTxtField(msgTx, 540, 237);
}

// ========================
public void drawTxtField(String zM, int zX, int zY)            // Draws the box and changes the color its filled to make the text readable
{
  stroke(242, 242, 242);
  fill(242, 242, 242);
  // The light box clears the area under the text. Callers draw a blank string first so a shorter
  // value fully covers a longer old one.
  rect(zX, zY, 8 + textWidth(zM), 14);
  // Text colour comes from TR/TG/TB. Callers set TR to 0xFF for red text and must reset it to 0,
  // or later fields stay red.
  fill(TR, TG, TB);
  text(zM, zX + 4, zY + 12);
}

// ========================
public void drawULMsg()
{
  drawTxtField("    ", 701, 172);
  if (sliderPark > 0) {
    TR = 0xFF;
    drawTxtField(str(parkUL), 701, 172);
    TR = 0;
  } else if (sliderLegs > 0) {
    TR = 0xFF;
    drawTxtField(str(parkLegUL), 701, 172);
    TR = 0;
  } else {
    drawTxtField(str(servoUL), 701, 172);
    TR = 0;  
  }
}

// ========================
@Override
public void exit()
{
  // The short delay gives the quit command time to leave before the sketch shuts down.
  usbPortWrite("XX.");    // Tell the robot to quit!!
  delay(20);
  super.exit();
}

// ========================
public void getCOMPort()
{
  //== Get the next available COM Port ==
  
  if (comFlag > 0) {    //Com port is currently active
    // Any open port is closed first so the next one can be opened. comPnt starts at -1, so the
    // first call picks list entry 0. Later calls step through the list and wrap.
    usbPort.stop();     //Release port
    comFlag = 0;
    msgCOM = "----";
    delay(100);
  }

  comListLength = Serial.list().length;
  if (comListLength > 0) {
    comPnt++;
    if (comPnt >= comListLength) {
      //Wrap COM-->Listpointer
      comPnt = 0;
    }
    //now it should be safe to read a com port!!
    comName = Serial.list()[comPnt];
    println(comName);

    //===============================
    try {
      // If opening fails, comFlag stays 0 and every later write is silently dropped by
      // usbPortWrite.
      usbPort = new Serial(this, comName, 19200);
      usbPort.bufferUntil(LF);        // serialEvent fires once a LF has been received
      comFlag = 1;
      msgCOM = comName;
    } 
    catch(Exception e) {
      comFlag = 0;
      msgCOM = "-Error-";
    }
  } else {
    comFlag = 0;
    msgCOM = "-NA-";
  }
  drawFlag = 1;
}

// ========================
public void incDelta()         // Increases the delta
{
  // The sweep delta stays within 0..300.
  if (servoSwpDelta < 300) {
    servoSwpDelta++;
    msgTx = "SD" + str(servoSwpDelta) + ".";
    usbPortWrite(msgTx);
    drawFlag = 1;
  }
}

// ========================
public void incPkSwpLL()           //Increments the park sweep lower limit
{
  // 135 is the ceiling for both park limits, the same as the largest park button value.
  if (parkLL < 135) {
    parkLL++;
    drawFlag = 1;
    // Raising the lower limit past the upper one drags the upper one along.
    if (parkLL > parkUL)
      parkUL = parkLL;
  }
}

// ========================
public void incPkSwpUL()
{
  if (parkUL < 135) {
    parkUL++;
    drawFlag = 1;
  }
}

// ========================
public void incXSlider()
{
  if (sliderPark > 0) {
    if (parkVal < parkUL) {
      parkVal++;
      setXSlider();
      msgTx = "PK" + str(parkVal) + ".";
      usbPortWrite(msgTx);
      drawFlag = 1;
    }
  } else if (sliderLegs > 0) {

    if (legsVal < parkLegUL) {
      legsVal++;
      setXSlider();
      msgTx = "PL" + str(legsVal) + ".";
      usbPortWrite(msgTx);
      drawFlag = 1;
    }
  } else if (servoVal[servoTgt] < servoVUL[servoTgt]) {
    servoLast = servoVal[servoTgt];
    servoVal[servoTgt]++;
    setXSlider();
    msgTx = "SV" + str(servoVal[servoTgt]) + ".";
    usbPortWrite(msgTx);
    drawFlag = 1;
  }
}

// ========================
public void LoadDefArrays()
{
  // Default limits for hexabot
  servoVal[0] = 350;
  servoVLL[0] = 258;
  servoVUL[0] = 442;

  servoVal[1] = 363;
  servoVLL[1] = 165;
  servoVUL[1] = 560;

  servoVal[2] = 345;
  servoVLL[2] = 132;
  servoVUL[2] = 557;

  servoVal[3] = 356;
  servoVLL[3] = 168;
  servoVUL[3] = 544;

  servoVal[4] = 353;
  servoVLL[4] = 163;
  servoVUL[4] = 543;

  servoVal[5] = 338;
  servoVLL[5] = 130;
  servoVUL[5] = 545;

  servoVal[6] = 348;
  servoVLL[6] = 143;
  servoVUL[6] = 553;

  servoVal[7] = 358;
  servoVLL[7] = 155;
  servoVUL[7] = 560;

  servoVal[8] = 344;
  servoVLL[8] = 136;
  servoVUL[8] = 552;

  servoVal[9] = 338;
  servoVLL[9] = 135;
  servoVUL[9] = 540;

  servoVal[10] = 335;
  servoVLL[10] = 130;
  servoVUL[10] = 540;

  servoVal[11] = 330;
  servoVLL[11] = 135;
  servoVUL[11] = 525;

  servoVal[12] = 358;
  servoVLL[12] = 156;
  servoVUL[12] = 559;

  servoVal[13] = 348;
  servoVLL[13] = 120;
  servoVUL[13] = 576;

  servoVal[14] = 348;
  servoVLL[14] = 120;
  servoVUL[14] = 576;

  servoVal[15] = 348;
  servoVLL[15] = 120;
  servoVUL[15] = 576;
}

// ========================
public void loadLimits(int zCh)
{
  servoTgt = zCh;
  servoLL = servoVLL[zCh];
  servoUL = servoVUL[zCh];
  msgCh = str(zCh);
  setXSlider();
}

// ========================
public void loadScrn(int zMode)
{
  if (zMode == 0)
    img = loadImage("16-Channel Controller.png");

  if (zMode == 1)
    img = loadImage("Control Pad.png");

  drawPadScrn();

  drawFlag = 1;
}

// ========================
public void mouseDraggedScrn0()
{
  //Screen 0
  if (sliderDwn > 0) {
    if ((mX >= 150) && (mX <= 650))
      readXSlider();
  }
}

// ========================
public void mousePressedScrn0()

{
  // Channels 0-7 sit in the top row and 8-15 in the bottom row, about 50 px each. Row 1 includes y
  // 105 and row 2 starts above it, so a click never selects two channels. Limits load locally
  // before ST<n> is sent.
  if (mY >= 65 && mY <= 105) {
    if (mX >= 36 && mX < 86) {
      loadLimits(0);
      sendButton("ST0.");
    } 
    if (mX >= 86 && mX < 136) {
      loadLimits(1);
      sendButton("ST1.");
    } 
    if (mX >= 136 && mX < 186) {
      loadLimits(2);
      sendButton("ST2.");
    } 
    if (mX >= 186 && mX < 236) {
      loadLimits(3);
      sendButton("ST3.");
    } 
    if (mX >= 236 && mX < 286) {
      loadLimits(4);
      sendButton("ST4.");
    } 
    if (mX >= 286 && mX < 337) {
      loadLimits(5);
      sendButton("ST5.");
    } 
    if (mX >= 337 && mX < 387) {
      loadLimits(6);
      sendButton("ST6.");
    } 
    if (mX >= 387 && mX < 438) {
      loadLimits(7);
      sendButton("ST7.");
    }
    //DONE WITH FIRST ROW!
  }
  //======================
  if (mY > 105 && mY <= 144) {
    if (mX >= 36 && mX < 86) {
      loadLimits(8);
      sendButton("ST8.");
    } 
    if (mX >= 86 && mX < 136) {
      loadLimits(9);
      sendButton("ST9.");
    } 
    if (mX >= 136 && mX < 186) {
      loadLimits(10);
      sendButton("ST10.");
    } 
    if (mX >= 186 && mX < 236) {
      loadLimits(11);
      sendButton("ST11.");
    } 
    if (mX >= 236 && mX < 286) {
      loadLimits(12);
      sendButton("ST12.");
    } 
    if (mX >= 286 && mX < 337) {
      loadLimits(13);
      sendButton("ST13.");
    } 
    if (mX >= 337 && mX < 387) {
      loadLimits(14);
      sendButton("ST14.");
    } 
    if (mX >= 387 && mX < 438) {
      loadLimits(15);
      sendButton("ST15.");
    }
  }
  //==========================
  if (mY > 112 && mY < 145) {
    if (mX >= 670 && mX <= 685) {
      //DecDelta
      decDelta();
    } 
    if (mX >= 747 && mX <= 763) {
      //IncDelta
      incDelta();
    }
  }   // servo Mode Delta UP/Down arrows    
  //=========================
  //Arrow buttons
  if (mX >= 136 && mX < 155 && mY >= 162 && mY <= 196)
    decXSlider();
  if (mX > 645 && mX <= 663 && mY >= 162 && mY <= 196)
    incXSlider();    
  //======================
  //Mouse clicked on slider    
  if (mX >= 155 && mX <= 645 && mY >= 162 && mY <= 196) {
    sliderDwn = 1;    //set flag here
    readXSlider();      //to show mouse down
  }   //readXXX handles mouse drag      
  //======================
  // Lower/upper limit left/right arrow buttons 
  if (mY > 163 && mY < 195) {
    if (mX > 34 && mX < 52)     
      setLLValDwn();            
    if (mX > 112 && mX < 129)     
      setLLValUp();             
    if (mX > 669 && mX < 686)     
      setULValDwn();            
    if (mX > 749 && mX < 764)     
      setULValUp();
  }    
  //======================
  if (mY > 167 && mY <= 190) {
    if (mX >= 53 && mX <= 112)    //LL slider Setrange      
      setLL();                    //LL button clicked
    if (mX >= 686 && mX <= 746)   //UL slider Setrang
      setUL();                    //UL button clicked
  }
  //=====================
  if (mX > 454 && mX < 533 && mY > 63 && mY < 144) {
    sendRESET();                    //Hexa RESET button clicked
  }
  //======================
  if (mX > 533 && mX < 612 && mY > 63 && mY < 144) {
    sendSTOP();                     //Hexa STOP button clicked
  }
  //=====================
  if (mX > 613 && mX < 663 && mY > 63 && mY < 106)
    toggleOE();                     //Servo Enable Output button clicked
  //===========================
  if (mX > 613 && mX < 663 && mY > 104 && mY < 144) {
    toggleSweep();                  //Servo Sweep Program button clicked
  }
  if (mX > 384 && mX < 415 && mY > 198 && mY < 222)
    centreServo();  //Center button clicked
  //======================
  //COM button: switch to the next COM port
  if (mX > 88 && mX < 176 && mY > 231 && mY < 256)
    getCOMPort();
  //======================
  //Park position buttons
  if (mY > 279 && mY < 377 ) {
    if (mX > 34 && mX < 133) {
      sendPK(0);               
    }           
    if (mX > 135 && mX < 233) {
      sendPK(45);                 
    }               
    if (mX > 235 && mX < 334) {            
      sendPK(90);                 
    }      
    if (mX > 336 && mX < 434) {              
      sendPK(135);                
    }       
    if (mX > 437 && mX < 535) {   
      toggleSliderPark();             
    }        
    if (mX > 527 && mX < 636) {
      //Park Sweep button clicked
      toggleParkSweep();
    }
  }
  //=========================
  if (mY > 287 && mY < 319) {
    if (mX >= 670 && mX <= 685) {
      //Decrement LLimit
      decPkSwpLL();
    } 
    if (mX >= 747 && mX <= 763) {
      //Increment LLimit
      incPkSwpLL();
    }
  }    //increment and Decrement of the Parking Upper/Lower limit boxes 
  //=========================
  if (mY > 338 && mY < 370) {
    if (mX >= 670 && mX <= 685) {
      //Decrement Ulimit
      decPkSwpUL();
    } 
    if (mX >= 747 && mX <= 763) {
      //Increment Ulimit
      incPkSwpUL();
    }
  }
  //===========================
  //Leg position buttons
  if (mY > 390 && mY < 488) {
    if (mX > 34 && mX < 133) {    
      sendPL(0);           
    }      
    if (mX > 135 && mX < 233) {  
      sendPL(38);            
    }           
    if (mX > 235 && mX < 334) {   
      sendPL(90);                 
    }         
    if (mX > 336 && mX < 434) {   
      sendPL(113);                
    }      
    if (mX > 437 && mX < 535) {   
      toggleSliderLegs();             
    }
  }
}

// ========================
public void mouseReleasedScrn0()
{
  sliderDwn = 0;
}

// ========================
public void readXSlider()
{
  //This routine places the proper value in the servo array
  // sliderPark: 0 if servo selected, 1 if parking pos selected
  JoyXval = mX;
  JoyXval = max(JoyXval, JoyX0);
  JoyXval = min(JoyXval, JoyX1);
  if (sliderPark > 0) {
    // Example with the default park limits 0..135: mX 400 gives (400-170)*135/460 = 67 after
    // integer division. Multiplying before dividing keeps the result from collapsing to 0.
    parkVal = parkLL + (JoyXval - JoyX0) * (parkUL - parkLL) / (JoyX1 - JoyX0);
    msgTx = "PK" + str(parkVal) + ".";
    usbPortWrite(msgTx);
    drawFlag = 1;
  } else {
    //  Synchronous legs control

    if (sliderLegs > 0) {
      legsVal = parkLegLL + (JoyXval - JoyX0) * (parkLegUL - parkLegLL) / (JoyX1 - JoyX0);
      msgTx = "PL" + str(legsVal) + ".";
      usbPortWrite(msgTx);
      drawFlag = 1;
    } else {
      //-- ServoVal on SLIDER---
      servoVal[servoTgt] = servoVLL[servoTgt] + (JoyXval - JoyX0) * (servoVUL[servoTgt] - servoVLL[servoTgt]) / (JoyX1 - JoyX0);
      // These clamps keep the value inside the channel's limits whatever the slider arithmetic
      // yields.
      servoVal[servoTgt] = max(servoVal[servoTgt], servoVLL[servoTgt]);
      servoVal[servoTgt] = min(servoVal[servoTgt], servoVUL[servoTgt]);
      // Only a changed value is sent, so dragging within one step does not repeat the same SV
      // command. servoLast is shared with the arrow buttons and the centre button.
      if ( servoLast != servoVal[servoTgt]) {
        servoLast = servoVal[servoTgt];
        msgTx = "SV" + str( servoVal[servoTgt]) + ".";
        usbPortWrite(msgTx);
        drawFlag = 1;
      }
    }
  }
}

// ========================
public void sendButton(String zS)
{
  // send message without any modification
  msgTx = zS;
  usbPortWrite(msgTx);
  drawFlag = 1;
}

// ========================
public void sendPL(int zVal)
{
  //synch legs change!
  legsVal = zVal;
  msgTx = "PL" + str(zVal) + ".";
  usbPortWrite(msgTx);
  drawFlag = 1;
}

// ========================
public void sendPK(int zVal)
{
  parkVal = zVal;
  msgTx = "PK" + str(zVal) + ".";
  usbPortWrite(msgTx);
  drawFlag = 1;
}

// ========================
public void sendRESET()
{
  msgTx = "!";
  usbPortWrite(msgTx);
  // After the reset command the local state returns to its defaults.
  resetFlags();
  drawFlag = 1;
}

// ========================
public void sendSTOP()
{
  msgTx = "Z";
  usbPortWrite(msgTx);
  // After STOP the output-enable lamp shows enabled.
  servoOE = 1;
  drawFlag = 1;
}

// ========================
public void serialEvent(Serial usbPort)
{
  // This runs only once bufferUntil(LF) has seen a line feed. trim below also strips that LF.
  data = usbPort.readStringUntil(LF);
  msgRx = trim(data);       // always strip spaces
  data = "";
  println(msgRx);
  drawFlag = 1;
}

// ========================
public void setLegSlider(int zVal)
{
  JoyXval = JoyX0 + (zVal - parkLegLL) * (JoyX1 - JoyX0) / (parkLegUL - parkLegLL);
  drawFlag = 1;
}

// ========================
public void setLL()
{
  // This routine takes the servo input just entered by the joystick and completely overrides our lower limit with it
  servoVLL[servoTgt] = servoVal[servoTgt];
  servoLL = servoVLL[servoTgt];
  if (servoVLL[servoTgt] >= servoVUL[servoTgt]) {
    // Keeps the upper limit at least one above the new lower limit.
    servoVUL[servoTgt] = servoVLL[servoTgt] + 1;    // we clashed with UL so push the UL up here
    servoUL = servoVUL[servoTgt];
  }
  setXSlider();
  drawFlag = 1;
}

// ========================
public void setLLValDwn()          //Decrements the lower limit value of the slider by 1
{
  servoVLL[servoTgt]--;
  servoLL = servoVLL[servoTgt];
  setXSlider();
  drawFlag = 1;
}

// ========================
public void setLLValUp()           //Increments the lower limit value of the slider up 1
{
  servoVLL[servoTgt]++;
  servoLL = servoVLL[servoTgt];
  if (servoVLL[servoTgt] >= servoVUL[servoTgt]) {
    // After the increment LL equals UL, so pushing UL up restores a gap of one.
    servoVUL[servoTgt]++;    // we clashed with UCL so push the UL up here
    servoUL = servoVUL[servoTgt];
  }
  setXSlider();
  drawFlag = 1;
}

// ========================
public void setParkSlider(int zVal)          
{
  JoyXval = JoyX0 + (zVal - parkLL) * (JoyX1 - JoyX0) / max(parkUL - parkLL, 1);
  drawFlag = 1;
}

// ========================
public void setUL()
{
  //takes the value the slider is in and changes the upper limit to that value
  servoVUL[servoTgt] = servoVal[servoTgt];
  servoUL = servoVUL[servoTgt];
  if (servoVUL[servoTgt] <= servoVLL[servoTgt]) {
    // Keeps the lower limit at least one below the new upper limit.
    servoVLL[servoTgt] = servoVUL[servoTgt] - 1;    // we clashed with LL so push the LL down here
    servoLL = servoVLL[servoTgt];
  }
  setXSlider();
  drawFlag = 1;
}

// ========================
public void setULValDwn()
{
  //Decrements the upper limit value down by 1
  servoVUL[servoTgt]--;
  servoUL = servoVUL[servoTgt];
  if (servoVUL[servoTgt] <= servoVLL[servoTgt]) {
    // After the decrement UL equals LL, so pushing LL down restores a gap of one.
    servoVLL[servoTgt]--;
    servoLL = servoVLL[servoTgt];
    // we clashed with LCL so push the LL down here
  }
  setXSlider();
  drawFlag = 1;
}

// ========================
public void setULValUp()           //Increments the upper limit value of the slider  value up by 1
{
  servoVUL[servoTgt]++;
  servoUL = servoVUL[servoTgt];
  setXSlider();
  drawFlag = 1;
}

// ========================
public void setXSlider()           //Handles what kind of slider you are using: parking, leg, or normal
{
  if (sliderPark > 0) {
    // parkLL and parkUL may be equal (incPkSwpLL and decPkSwpUL can make them so). max(...,1)
    // keeps this division from dividing by zero.
    JoyXval = JoyX0 + (parkVal - parkLL) * (JoyX1 - JoyX0) / max(parkUL - parkLL, 1);
  } else {
    if (sliderLegs > 0) {
      // Example: legsVal 38 with leg limits 0..113 puts the slider at 170 + 38*460/113 = 324.
      JoyXval = JoyX0 + (legsVal - parkLegLL) * (JoyX1 - JoyX0) / (parkLegUL - parkLegLL);
    } else {
      // Every limit edit here keeps servoVUL at least one above servoVLL, so this divisor stays
      // positive.
      JoyXval = JoyX0 + (servoVal[servoTgt] - servoVLL[servoTgt]) * (JoyX1 - JoyX0) / (servoVUL[servoTgt] - servoVLL[servoTgt]);
    }
    drawFlag = 1;
  }
}

// ========================
public void toggleOE()
{
  if (servoOE > 0) {
    servoOE = 0; 
    sendButton("SO0.");
  } else {
    servoOE = 1;  
    sendButton("SO1.");
  } 
  drawFlag = 1;
}

// ========================
public void toggleParkSweep()
{
  if (parkSwp > 0) {
    parkSwp = 0;
  } else {
    parkSwp = 1;
    parkSwpVal = parkUL;
    parkSwpCnt = 0;
    parkSwpTO = 0;
  }
  drawFlag = 1;
}

// ========================
public void toggleSliderLegs()
{
  if (sliderLegs > 0) {
    sliderLegs = 0;
    // Repositions the slider for whichever mode is active now that legs mode is off.
    setXSlider();
  } else {
    //Enabling leg mode!!
    sendPL(legsVal);
    setLegSlider(legsVal);
    sliderLegs = 1; 
    sliderPark = 0; 
    servoSwp = 0;
  }
  drawFlag = 1;
}

// ========================
public void toggleSliderPark()
{
  if (sliderPark > 0) {
    sliderPark = 0;
    setXSlider();
  } else {
    //Enabling park mode!
    sendPK(parkVal);
    setParkSlider(parkVal);
    sliderPark = 1; 
    sliderLegs = 0; 
    servoSwp = 0;
  }
  drawFlag = 1;
}

// ========================
public void toggleSweep()
{
  if (servoSwp > 0) {
    servoSwp = 0; 
    sendButton("SS0.");
  } else {
    // The current delta is sent before SS1 so the sweep starts with the delta shown on screen.
    msgTx = "SD" + str(servoSwpDelta) + ".";
    usbPortWrite(msgTx);
    servoSwp = 1;   
    sliderLegs = 0; 
    sliderPark = 0;
    sendButton("SS1.");
  }
}

// ========================
public void usbPortWrite(String zmsg)            //writes only when a COM port is open
{
  // All output goes through this check, so nothing is written while no port is open.
  if (comFlag > 0)
    usbPort.write(zmsg);
}

// #================= HexaBot ===========================
// #================= HexaBot ===========================
// #================= HexaBot ===========================

// ========================
public void drawCOMMsgCon()
{
  if (comFlag < 1)
    TR = 0xFF; 
  drawTxtField(msgCOM, 95, 46);
  TR = 0;
}

// ========================
public void drawDotXY()
{
  float zD = 40;
  // This is the inverse of readCtrlPad's mapping. The product is integer arithmetic before it is
  // stored as a float, so padX 128 gives 50+162 = 212.
  float zX = 50 + padX * 323 / 255;
  float zY = 464 - padY * 321 / 255;

  stroke(0, 0, 0);
  strokeWeight(2);
  // Output enabled shows green. Otherwise speedTQ picks red, else yellow.
  if (servoOE > 0) 
    fill(20, 210, 0);
  else if (speedTQ > 0)
    fill(255, 20, 0);
  else
    fill(230, 230, 0);

  ellipseMode(CENTER);
  ellipse(zX, zY, zD, zD);
}

// ========================
public void drawLamps()
{
  stroke(0, 0, 0);
  strokeWeight(1);
  //BT Connection
  if (BTRx > 0) {
    fill(20, 255, 20);
    rect(586, 42, 68, 23);
  }

  //Auto-Wait  red light 
  if (lampAuto > 0) {
    if (lampAuto > 1)
      fill(255, 20, 20);
    else
      fill(230, 230, 0);
    rect(634, 77, 19, 33);
  }

  //Headlight
  if (lampHead > 0) {
    fill(230, 230, 0);  // yellow
    rect(587, 77, 17, 33);
  }

  //Led Light
  if (lampLED > 0) {
    fill(210, 210, 0); //Yellow
    rect(610, 77, 19, 33);
  }
}

// ========================
public void drawRxMsgCon()
{
  drawTxtField("                           ", 226, 46);
  drawTxtField(msgRx, 226, 46);
}

// ========================
public void drawTxMsgCon()
{
  drawTxtField("                             ", 452, 46);
  drawTxtField(msgTx, 452, 46);
}

// ========================
public void mouseDraggedScrn1()
{
  // Dragging follows the pad only after a press inside the pad set padDwn.
  if ( padDwn > 0)
    readCtrlPad();
}

// ========================
public void mousePressedScrn1()
{
  //read Control Pad
  if (mX > 49 && mX < 374 && mY > 142 && mY < 465 ) {
    readCtrlPad();
  } 
  //Mouse Pressed on BT switch
  if (mX > 663 && mX < 713) {
    if (mY > 33 && mY < 74) {
      // Switching BT off also resets the local flags. Switching it on starts the keep-alive in
      // draw.
      if (BTRx > 0) {
        BTRx = 0; 
        resetFlags();
      } else {
        BTRx = 1;
      }
    }
  }    
  if (mY > 117 && mY < 210) {
    if (mX > 426 && mX < 545) {
      sendButton("BN00.");
      // STAND UP
      legsVal = 38;
      parkVal = 38;
      upDwnFlg = 1;
    }
    if (mX > 544 && mX < 663) {
      //BNO1 pressed
      sendButton("BN01.");
      toggleTQ();
    }
    if (mX > 662 && mX < 783) {
      //BNO2 pressed
      sendButton("BN02.");
      toggleSOE();
    }
  } 
  if (mY > 209 && mY < 302) {
    if (mX > 426 && mX < 545) {
      //BN 10 pressed
      sendButton("BN10.");
    }
    if (mX > 544 && mX < 663) {
      //BNO11 pressed
      sendButton("BN11.");
    }
    if (mX > 662 && mX < 783) {
      //BN12 pressed
      sendButton("BN12.");

      toggleSOE();
    }
  } 
  if (mY > 301 && mY < 395) {
    if (mX > 426 && mX < 545) {
      sendButton("BN20.");
      toggleHead();
    }
    if (mX > 544 && mX < 663) {
      sendButton("BN21.");
      toggleLED();
    }
    if (mX > 662 && mX < 783) {
      sendButton("BN22.");
      toggleSOE();
    }
  } 

  if (mY > 394 && mY < 488) {
    if (mX > 426 && mX < 545) {
      sendButton("BN30.");
      toggleAuto(0);
    }
    if (mX > 544 && mX < 663) {
      sendButton("BN31.");
      toggleAuto(1);
    }
    if (mX > 662 && mX < 783) {
      sendButton("BN32.");
      resetFlags();
    }
  } 
  drawFlag = 1;
}

// ========================
public void mouseReleasedScrn1()
{
  if (padDwn > 0) {
    // Holding SHIFT while releasing keeps padDwn set and leaves the last X/Y in force. keyCode
    // holds the most recently pressed key.
    if (keyDwn == 1 && keyCode == SHIFT) {
      println("Release Ignored!");
    } else {
      padDwn = 0;
      padX = 128;
      padY = 128;
      // On release both axes return to the centre value 128, matching the padX/padY reset above.
      msgTx = "X128.Y128.";
      usbPortWrite(msgTx);
      drawFlag = 1;
    }
  }
}

// ========================
public void readCtrlPad()
{
  padDwn = 1;
  // The pad spans 323 px starting at x 50 and maps to 0..255. Example: mX 211 gives 255*161/323 =
  // 127.
  padX = 255 * (mX - 50) / 323;
  padX = max(0, padX);
  padX = min(255, padX);
  msgTx = "X" + str(padX) + ".";
  // The Y axis is inverted because screen Y grows downward. mY 143 gives 255 and the bottom edge
  // gives 0.
  padY = 255 - 255 * (mY - 143) / 321;
  padY = max(0, padY);
  padY = min(255, padY);
  msgTx += "Y" + str(padY) + ".";
  usbPortWrite(msgTx);
  drawFlag = 1;
}

// ========================
public void resetFlags()
{
  servoOE = 1;
  servoSwp = 0;
  // Reselects channel 0 and reloads its limits. Edited limits in servoVLL/servoVUL are kept.
  servoTgt = 0;
  loadLimits(servoTgt);
  lampAuto = 0;
  lampHead = 0;
  lampLED = 0;
  legsVal = 0;
  parkVal = 0;
  speedTQ = 0;
  upDwnFlg = 0;
}

// ========================
public void toggleAuto(int zMode)
{

  // Auto lamps respond only after stand-up (BN00) has set upDwnFlg. lampAuto is 0 off, 1 yellow, 2
  // red. Mode 0 toggles 1 and moves 2 to 1; mode 1 toggles 2 and moves 1 to 2.
  if (upDwnFlg > 0) {
    //Auto-Wiat
    if (zMode < 1) {
      if (lampAuto < 1)
        lampAuto = 1; 
      else if (lampAuto < 2) 
        lampAuto = 0;
      else 
        lampAuto = 1;
    } else {
      // Auto wait 
      if (lampAuto < 1)
        lampAuto = 2;
      else if (lampAuto > 1)
        lampAuto = 0; 
      else 
        lampAuto = 2;
    }
    drawFlag = 1;
  }
}

// ========================
public void toggleHead()
{
  if (lampHead > 0)
    lampHead = 0; 
  else 
    lampHead = 1; 
  drawFlag = 1;
}

// ========================
public void toggleLED()
{
  if (lampLED > 0)
    lampLED = 0; 
  else 
    lampLED = 1; 
  drawFlag = 1;
}

// ========================
public void toggleSOE()
{
  if (servoOE > 0)
    servoOE = 0; 
  else 
    servoOE = 1; 
  drawFlag = 1;
}

// ========================
public void toggleTQ()
{
  if (speedTQ > 0)
    speedTQ = 0; 
  else 
    speedTQ = 1; 
  drawFlag = 1;
}

/**
 * The hit boxes in the mouse handlers assume this 800x528 window.
 */
public void settings() {  size(800, 528); }

static public void main(String[] passedArgs) {
    String[] appletArgs = new String[] { "Proc_HexaBot_14" };
    if (passedArgs != null) {
      PApplet.main(concat(appletArgs, passedArgs));
    } else {
      PApplet.main(appletArgs);
    }
}
}
