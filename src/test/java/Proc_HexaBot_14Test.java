/*
 * Drives one shared Proc_HexaBot_14 sketch through its mouse, key, frame and serial handlers and
 * checks both its fields and the bytes it writes to a socat pseudo-terminal. startRobotAndSketch
 * starts socat, copies System.out into a buffer, then starts the sketch once. resetSketch returns
 * the shared sketch to known limits, arrays and flags before each test and drains socat's pending
 * output. Tests fake input with press, drag, click and frames, then read the robot side with
 * sent(). Because sent() consumes what it reads, each assertion covers only the commands issued
 * after the previous call.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import org.junit.jupiter.api.*;
import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.serial.Serial;

//== The controller's jobs, driven as Processing drives the sketch (run under Xvfb).
//== The robot's end is a socat pty: what the sketch sends arrives on socat's stdout.

public class Proc_HexaBot_14Test
{
  /**
   * Every test uses this one instance in turn, so any field a test changes persists unless
   * resetSketch restores it.
   */
  static Proc_HexaBot_14 s;
  static Process robot;
  static String port;
  /**
   * Receives every byte printed to System.out once the copying stream is installed, so tests can
   * check the sketch's console lines.
   */
  static ByteArrayOutputStream console = new ByteArrayOutputStream();
  /**
   * Console text captured right after setup, used to check the port and ready messages.
   */
  static String startLog;

  @BeforeAll
  static void startRobotAndSketch() throws Exception
  {
    // Path of the symlink socat creates to its pty end; the sketch's Serial port is opened on this
    // path.
    port = Files.createTempDirectory("hexabot") + "/tty";
    // Bytes the sketch writes to the pty come out on robot's input stream, and bytes written to
    // robot's output stream reach the sketch's port.
    robot = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port, "-").start();
    // Opening the Serial port before socat has made the link would fail, so this polls every 20 ms
    // until the link exists.
    while (!new File(port).exists())
      Thread.sleep(20);
    // Keeps the real stdout so printed text still reaches the terminal while it is also buffered.
    PrintStream out = System.out;
    // Installed before the sketch starts so that startLog includes whatever setup() prints.
    System.setOut(new PrintStream(new OutputStream() {
      public void write(int b)
      {
        out.write(b);
        console.write(b);
      }
    }, true));
    s = startSketch(new Proc_HexaBot_14());
    startLog = console.toString();
  }

  @BeforeEach
  void resetSketch() throws Exception
  {
    // Restores the screen mode, slider choice, sweep flags and park limits that tests change, then
    // lets the sketch reload its own defaults.
    s.scrnMode = 0;
    s.sliderPark = 0;
    s.sliderLegs = 0;
    s.parkSwp = s.BTRx = s.servoLast = 0;
    s.parkLL = 0;
    s.parkUL = 135;
    s.LoadDefArrays();
    s.resetFlags();
    // Throws away output left by the previous test or by the reset, so the next sent() starts
    // empty.
    sent();
  }

  // ========================
  // Starts a sketch, waits for setup(), stops its frame loop and gives it the test port
  static Proc_HexaBot_14 startSketch(Proc_HexaBot_14 p) throws Exception
  {
    PApplet.runSketch(new String[] { "Proc_HexaBot_14" }, p);
    // Polls up to 400 times at 50 ms, about 20 s, for the first frame, which shows setup() has
    // finished.
    for (int i = 0; i < 400 && p.frameCount < 1; i++)
      Thread.sleep(50);
    // Stops the animation thread so frames advance only through frames(); the 100 ms pause lets a
    // frame already in progress finish.
    p.noLoop();
    Thread.sleep(100);
    // Replaces the port setup() opened with the socat pty.
    attach(p);
    return p;
  }

  static void attach(Proc_HexaBot_14 p)
  {
    // The old port is stopped only when comFlag shows one is open; the new one buffers until LF,
    // so incoming data is handled a line at a time.
    if (p.comFlag > 0)
      p.usbPort.stop();
    p.usbPort = new Serial(p, port, 19200);
    p.usbPort.bufferUntil(p.LF);
    p.comFlag = 1;
  }

  static void press(int x, int y)
  {
    // Calls the handler on the test thread instead of queuing an event, so its effects can be
    // asserted as soon as the call returns.
    s.mouseX = x;
    s.mouseY = y;
    s.mousePressed();
  }

  static void drag(int x, int y)
  {
    s.mouseX = x;
    s.mouseY = y;
    s.mouseDragged();
  }

  static void click(int x, int y)
  {
    press(x, y);
    s.mouseReleased();
  }

  // Lets the sketch's own loop run n frames
  static void frames(int n) throws Exception
  {
    for (int i = 0; i < n; i++) {
      // Each redraw requests one frame; the inner loop waits up to about 1000 ms for frameCount to
      // move so draw has run before the next request.
      int f = s.frameCount;
      s.redraw();
      for (int t = 0; t < 1000 && s.frameCount == f; t++)
        Thread.sleep(1);
    }
  }

  // What the robot has received since the last call
  static String sent() throws Exception
  {
    // Gives writes time to pass through socat; available() then reports only bytes already
    // buffered, so readNBytes does not block.
    Thread.sleep(150);
    InputStream in = robot.getInputStream();
    return new String(in.readNBytes(in.available()));
  }

  // ======================== Main screen
  @Test
  void startOpensFirstPortAndChannel0()
  {
    String[] ports = Serial.list();
    assertTrue(startLog.endsWith((ports.length == 0 ? "" : ports[0] + "\n") + "Ready!\n"));
    assertArrayEquals(new int[] { 0, 258, 442, 350 }, new int[] { s.servoTgt, s.servoLL, s.servoUL, s.servoVal[0] });
  }

  @Test
  void comButtonOpensNextPort() throws Exception
  {
    String[] ports = Serial.list();
    // Expected next port wraps around, e.g. with 3 ports and comPnt 2 the button should pick index
    // 0; with no ports it shows "-NA-".
    String next = ports.length == 0 ? "-NA-" : ports[(s.comPnt + 1) % ports.length];
    frames(1);
    click(130, 243);
    try {
      assertEquals(next, s.msgCOM);
      assertEquals(1, s.drawFlag);
    } finally {
      // The button leaves the sketch on another port, so the pty is reattached in finally even
      // when an assertion fails.
      attach(s);
    }
  }

  @Test
  void channelButtons() throws Exception
  {
    click(200, 85);
    assertEquals("ST3.", sent());
    assertArrayEquals(new int[] { 3, 168, 544 }, new int[] { s.servoTgt, s.servoLL, s.servoUL });
    click(420, 120);
    assertEquals("ST15.", sent());
    assertEquals("15", s.msgCh);
  }

  @Test
  void servoSlider() throws Exception
  {
    // Pressing and then dragging at the same x sends 350 once, so an unchanged value is not
    // resent.
    press(400, 180);
    drag(400, 180);
    drag(630, 180);
    s.mouseReleased();
    click(145, 180);
    click(400, 210);
    assertEquals("SV350.SV442.SV441.SV350.", sent());
  }

  @Test
  void sliderMapsAndClamps() throws Exception
  {
    // x=648 already gives the upper limit 442, so x=655 and 650 send nothing; x=140 steps one
    // down, 442 to 441, but sends nothing when the value already sits at the lower limit 258.
    press(160, 180);
    drag(648, 180);
    drag(655, 180);
    s.mouseReleased();
    click(650, 180);
    assertEquals("SV258.SV442.", sent());
    click(140, 180);
    assertEquals("SV441.", sent());
    s.servoVal[0] = 258;
    click(140, 180);
    assertEquals("", sent());
  }

  @Test
  void servoLimits() throws Exception
  {
    // The inner buttons move a limit by one (258 to 259, 442 to 441), the outer ones restore the
    // default, and the middle ones copy the current servo value; none of them sends a command.
    click(120, 178);
    click(675, 178);
    assertArrayEquals(new int[] { 259, 441 }, new int[] { s.servoVLL[0], s.servoVUL[0] });
    click(40, 178);
    click(755, 178);
    assertArrayEquals(new int[] { 258, 442 }, new int[] { s.servoLL, s.servoUL });
    s.servoVal[0] = 300;
    click(80, 178);
    s.servoVal[0] = 400;
    click(700, 178);
    assertArrayEquals(new int[] { 300, 400 }, new int[] { s.servoLL, s.servoUL });
    assertEquals("", sent());
  }

  @Test
  void servoLimitClashes()
  {
    // With the lower limit loaded at 441, raising it to 442 pushes the upper to 443, and lowering
    // the upper pulls the lower back, so the two stay at least one apart.
    s.servoVLL[0] = 441;
    s.loadLimits(0);
    click(120, 178);
    assertArrayEquals(new int[] { 442, 443 }, new int[] { s.servoLL, s.servoUL });
    click(675, 178);
    assertArrayEquals(new int[] { 441, 442 }, new int[] { s.servoLL, s.servoUL });
    assertArrayEquals(new int[] { 441, 442 }, new int[] { s.servoVLL[0], s.servoVUL[0] });
    click(640, 180);
    click(80, 178);
    assertArrayEquals(new int[] { 442, 443, 170 }, new int[] { s.servoLL, s.servoUL, s.JoyXval });
    click(700, 178);
    assertArrayEquals(new int[] { 441, 442, 630 }, new int[] { s.servoLL, s.servoUL, s.JoyXval });
  }

  @Test
  void sweepDelta() throws Exception
  {
    // From the default delta 10, the left button sends 9 and the right one 10 then 11; at 0 and
    // 300 the buttons send nothing.
    click(677, 128);
    click(755, 128);
    click(755, 128);
    assertEquals("SD9.SD10.SD11.", sent());
    s.servoSwpDelta = 0;
    click(677, 128);
    s.servoSwpDelta = 300;
    click(755, 128);
    assertEquals("", sent());
  }

  @Test
  void outputEnable() throws Exception
  {
    click(640, 80);
    assertEquals(0, s.servoOE);
    frames(1);
    // get() reads a pixel from the last drawn frame, so the indicator colour is checked only after
    // frames(1).
    assertEquals(s.color(255, 20, 0), s.get(677, 84));
    click(640, 80);
    assertEquals("SO0.SO1.", sent());
    frames(1);
    assertEquals(s.color(20, 210, 0), s.get(677, 84));
  }

  @Test
  void servoSweep() throws Exception
  {
    s.sliderPark = 1;
    click(640, 125);
    assertArrayEquals(new int[] { 1, 0, 0 }, new int[] { s.servoSwp, s.sliderPark, s.sliderLegs });
    click(640, 125);
    assertEquals("SD10.SS1.SS0.", sent());
  }

  @Test
  void resetAndStop() throws Exception
  {
    click(200, 85);
    s.servoOE = 0;
    s.lampHead = s.lampLED = s.lampAuto = 1;
    s.legsVal = s.parkVal = 38;
    // After a channel change, this button brings servoTgt back to 0, servoOE to 1 and clears
    // lamps, legs and park; the single-character commands have no terminating dot.
    click(490, 100);
    assertArrayEquals(new int[] { 0, 1, 0, 0, 0, 0, 0 },
      new int[] { s.servoTgt, s.servoOE, s.lampHead, s.lampLED, s.lampAuto, s.legsVal, s.parkVal });
    s.servoOE = 0;
    click(570, 100);
    assertEquals(1, s.servoOE);
    assertEquals("ST3.!Z", sent());
  }

  @Test
  void parkButtonsAndSlider() throws Exception
  {
    click(80, 300);
    click(180, 300);
    click(280, 300);
    click(380, 300);
    assertEquals("PK0.PK45.PK90.PK135.", sent());
    click(480, 300);
    assertEquals(1, s.sliderPark);
    click(170, 180);
    click(650, 180);
    click(400, 210);
    assertEquals("PK135.PK0.PK1.PK67.", sent());
  }

  @Test
  void parkSweep() throws Exception
  {
    // The sweep sends parkLL on the first frame, nothing for 28 frames, then parkUL on the next; a
    // second click stops it, so 30 more frames send nothing.
    click(580, 300);
    frames(1);
    assertEquals("PK0.", sent());
    assertEquals(s.color(255, 20, 0), s.get(650, 330));
    frames(28);
    assertEquals("", sent());
    frames(1);
    assertEquals("PK135.", sent());
    click(580, 300);
    frames(30);
    assertEquals("", sent());
  }

  @Test
  void parkSweepLimitsStayOrdered()
  {
    // Park limits are clamped to 0 and 135 and may be equal, e.g. both at 50, raising the lower
    // gives 51/51, and lowering the upper twice gives 49/49.
    click(677, 300);
    assertEquals(0, s.parkLL);
    click(755, 350);
    assertEquals(135, s.parkUL);
    s.parkLL = 135;
    click(755, 300);
    assertEquals(135, s.parkLL);
    s.parkLL = 50;
    s.parkUL = 50;
    click(755, 300);
    assertArrayEquals(new int[] { 51, 51 }, new int[] { s.parkLL, s.parkUL });
    click(677, 350);
    click(677, 350);
    assertArrayEquals(new int[] { 49, 49 }, new int[] { s.parkLL, s.parkUL });
    click(480, 300);
    click(400, 210);
    assertEquals(170, s.JoyXval);
  }

  @Test
  void legsButtonsAndSlider() throws Exception
  {
    click(80, 420);
    click(180, 420);
    click(280, 420);
    click(380, 420);
    assertEquals("PL0.PL38.PL90.PL113.", sent());
    click(480, 420);
    assertEquals(1, s.sliderLegs);
    click(170, 180);
    click(650, 180);
    click(140, 180);
    click(140, 180);
    assertEquals("PL113.PL0.PL1.PL0.", sent());
  }

  @Test
  void screenToggle()
  {
    s.padX = s.padY = 0;
    click(750, 50);
    assertArrayEquals(new int[] { 1, 128, 128 }, new int[] { s.scrnMode, s.padX, s.padY });
    click(750, 50);
    assertEquals(0, s.scrnMode);
  }

  // ======================== Control pad screen
  @Test
  void pad() throws Exception
  {
    s.scrnMode = 1;
    press(50, 143);
    drag(374, 465);
    s.mouseReleased();
    // Pressing the pad's top-left gives X0 Y255 and its bottom-right X255 Y0, so Y runs upward;
    // releasing recentres both at 128.
    assertEquals("X0.Y255.X255.Y0.X128.Y128.", sent());
  }

  @Test
  void padClampsAndShiftHolds() throws Exception
  {
    s.scrnMode = 1;
    press(100, 200);
    drag(-20, 600);
    drag(700, -10);
    assertEquals("X39.Y210.X0.Y0.X255.Y255.", sent());
    // While SHIFT is held, release leaves the pad where it was; only after keyReleased does a
    // release send the centre.
    s.keyCode = PApplet.SHIFT;
    s.keyPressed();
    s.mouseReleased();
    assertEquals("", sent());
    assertArrayEquals(new int[] { 255, 255 }, new int[] { s.padX, s.padY });
    s.keyReleased();
    s.mouseReleased();
    assertEquals("X128.Y128.", sent());
  }

  @Test
  void padButtons() throws Exception
  {
    s.scrnMode = 1;
    s.padX = s.padY = 128;
    click(480, 160);
    assertArrayEquals(new int[] { 38, 38, 1 }, new int[] { s.legsVal, s.parkVal, s.upDwnFlg });
    click(600, 160);
    click(720, 160);
    frames(1);
    assertEquals(s.color(255, 20, 0), s.get(212, 303));
    click(600, 160);
    frames(1);
    assertEquals(s.color(230, 230, 0), s.get(212, 303));
    click(480, 255);
    click(600, 255);
    click(720, 255);
    assertEquals(1, s.servoOE);
    click(480, 350);
    click(600, 350);
    click(720, 350);
    assertArrayEquals(new int[] { 1, 1, 0 }, new int[] { s.lampHead, s.lampLED, s.servoOE });
    click(480, 440);
    assertEquals(1, s.lampAuto);
    click(600, 440);
    assertEquals(2, s.lampAuto);
    click(720, 440);
    assertArrayEquals(new int[] { 1, 0, 0, 0, 0, 0 },
      new int[] { s.servoOE, s.lampHead, s.lampLED, s.lampAuto, s.speedTQ, s.upDwnFlg });
    // Each button sends BN plus a row digit (y 160, 255, 350, 440 give 0 to 3) and a column digit
    // (x 480, 600, 720 give 0 to 2).
    assertEquals("BN00.BN01.BN02.BN01.BN10.BN11.BN12.BN20.BN21.BN22.BN30.BN31.BN32.", sent());
  }

  @Test
  void autoModesOnlyAfterStandUp()
  {
    s.scrnMode = 1;
    // The auto buttons leave lampAuto at 0 until the stand-up button at (480,160) has been
    // clicked.
    click(480, 440);
    click(600, 440);
    assertEquals(0, s.lampAuto);
    click(480, 160);
    click(480, 440);
    click(480, 440);
    assertEquals(0, s.lampAuto);
    click(600, 440);
    click(480, 440);
    assertEquals(1, s.lampAuto);
    click(600, 440);
    click(600, 440);
    assertEquals(0, s.lampAuto);
  }

  @Test
  void btKeepAlive() throws Exception
  {
    s.scrnMode = 1;
    // With keep-alive on, "+" goes out on the first frame and again 25 frames later; switching it
    // off sends nothing, leaves BTRx at 0 and sets servoOE back to 1.
    click(690, 50);
    frames(1);
    assertEquals("+", sent());
    frames(24);
    assertEquals("", sent());
    frames(1);
    assertEquals("+", sent());
    s.servoOE = 0;
    click(690, 50);
    frames(30);
    assertEquals("", sent());
    assertArrayEquals(new int[] { 0, 1 }, new int[] { s.BTRx, s.servoOE });
  }

  // ======================== Both screens
  @Test
  void receive() throws Exception
  {
    // Surrounding spaces are expected to be trimmed; the loop polls for up to about 1 s because
    // serial input arrives on another thread.
    robot.getOutputStream().write("  OK ST3. \n".getBytes());
    robot.getOutputStream().flush();
    for (int i = 0; i < 50 && !s.msgRx.equals("OK ST3."); i++)
      Thread.sleep(20);
    assertEquals("OK ST3.", s.msgRx);
    assertTrue(console.toString().endsWith("OK ST3.\n"));
  }

  @Test
  void mouseXY()
  {
    click(30, 20);
    assertEquals(1, s.mON);
    click(30, 20);
    assertEquals(0, s.mON);
  }

  @Test
  void escapeSendsXXAndExits() throws Exception
  {
    // A separate sketch is used because this test ends it, leaving the shared one untouched.
    Proc_HexaBot_14 p = startSketch(new Proc_HexaBot_14());
    int[] status = { -1 };
    SecurityManager sm = System.getSecurityManager();
    // checkExit records the code and throws so System.exit cannot stop the test JVM; the empty
    // checkPermission allows everything else, including putting the old manager back.
    System.setSecurityManager(new SecurityManager() {
      public void checkPermission(java.security.Permission perm)
      {
      }

      public void checkExit(int code)
      {
        status[0] = code;
        throw new SecurityException();
      }
    });
    try {
      // Posts ESC (27) through the sketch's event queue; "XX." must reach the robot before exit is
      // called with status 0.
      p.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, (char) 27, 27));
      assertEquals("XX.", sent());
      for (int i = 0; i < 50 && status[0] < 0; i++)
        Thread.sleep(20);
      assertEquals(0, status[0]);
    } finally {
      System.setSecurityManager(sm);
    }
  }
}
