/*
 * Drives the MyGirls MIDlet end to end. Each test starts it through MicroEmulator's Headless entry
 * point and waits for the graph. It then feeds commands straight into commandAction and waits for
 * the next screen. Assertions read the shown Girl, form fields, alert texts, pixels painted
 * off-screen and SettingsStorage records. The midlet field holds the current test's instance, and
 * stop destroys it and waits until it is gone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs MyGirls in MicroEmulator, in-process and headless, and gives its commands as the user does.
 */
public class MyGirlsTest
{
   private static final String STORE = "MyGirlsSettings";
   private static final long DAY = 24L * 60 * 60 * 1000;
   /**
    * Temporary home shared by all tests; the file record store and the JAD written by the labels
    * test live here.
    */
   private static File home;
   private MyGirls midlet;
   
   @BeforeClass
   public static void setUpHost() throws Exception
   {
      System.setProperty("java.awt.headless", "true");
      // MicroEmulator keeps its file record store under user.home, read once per JVM.
      home = Files.createTempDirectory("mygirls").toFile();
      // This is set in @BeforeClass so that no test starts the emulator before the record store
      // has its temporary home.
      System.setProperty("user.home", home.getPath());
   }
   
   /**
    * Starts MyGirls (with a fresh memory record store unless the options say otherwise) and returns
    * its graph.
    */
   private GirlGraph start(String... options)
   {
      // The caller's options come first, then the class loader choice, with the MIDlet class name
      // last.
      Headless.main(Stream.concat(Arrays.stream(options), Stream.of("--appclassloader", "system", "MyGirls")).toArray(String[]::new));
      // This polls rather than assuming that Headless.main has already made MyGirls current.
      waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof MyGirls);
      midlet = (MyGirls)MIDletBridge.getCurrentMIDlet();
      return await(GirlGraph.class, null);
   }
   
   @After
   public void stop()
   {
      // Tests that call exit have already destroyed it.
      if(MIDletBridge.getCurrentMIDlet() == midlet)
      {
         midlet.notifyDestroyed();
      }
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
   }
   
   private static void waitFor(BooleanSupplier condition)
   {
      // The limit is ten seconds: the condition is checked every 10 ms, and the test fails with
      // "timed out" once the limit passes.
      long myEnd = System.currentTimeMillis() + 10000;
      while(!condition.getAsBoolean())
      {
         assertTrue("timed out", System.currentTimeMillis() < myEnd);
         try
         {
            Thread.sleep(10);
         }
         catch(InterruptedException e)
         {
            throw new RuntimeException(e);
         }
      }
   }
   
   /**
    * Waits until a screen of that type other than previous is current, as setCurrent is applied
    * later.
    */
   private <T> T await(Class<T> type, Object previous)
   {
      Display myDisplay = Display.getDisplay(midlet);
      // getCurrent is read afresh on each poll, so a screen that replaces one of the same type,
      // such as a second Alert, is accepted only once it differs from previous.
      waitFor(() -> type.isInstance(myDisplay.getCurrent()) && myDisplay.getCurrent() != previous);
      return type.cast(myDisplay.getCurrent());
   }
   
   private <T> T give(Displayable screen, String label, int type, int priority, Class<T> next)
   {
      // A new Command with the same label, type and priority goes straight to commandAction, as
      // the user's selection on that screen would.
      midlet.commandAction(new Command(label, type, priority), screen);
      return await(next, screen);
   }
   
   private static void fill(Form form, String... values)
   {
      for(var i = 0; i < values.length; i++)
      {
         ((TextField)form.get(i)).setString(values[i]);
      }
   }
   
   private GirlGraph ok(Form form, String... values)
   {
      fill(form, values);
      return give(form, "Ok", Command.SCREEN, 1, GirlGraph.class);
   }
   
   private GirlGraph addGirl(GirlGraph graph, String name)
   {
      // Every added girl gets current day 3, cycle length 30 and menstruation length 4.
      return ok(give(graph, "New girl", Command.SCREEN, 1001, Form.class), name, "3", "30", "4");
   }
   
   private void exit(GirlGraph graph)
   {
      midlet.commandAction(new Command("Exit", Command.BACK, 1004), graph);
      // Exit leads to no screen, so this waits for the MIDlet to go instead.
      waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet);
   }
   
   private static void assertFields(Form form, String... values)
   {
      for(var i = 0; i < values.length; i++)
      {
         assertEquals(values[i], ((TextField)form.get(i)).getString());
      }
   }
   
   private static int[] paint(GirlGraph graph)
   {
      // Painting into an off-screen image of the canvas size lets the test read the pixels back.
      Image myImage = Image.createImage(graph.getWidth(), graph.getHeight());
      graph.paint(myImage.getGraphics());
      int[] myPixels = new int[graph.getWidth() * graph.getHeight()];
      myImage.getRGB(myPixels, 0, graph.getWidth(), 0, 0, graph.getWidth(), graph.getHeight());
      for(var i = 0; i < myPixels.length; i++)
      {
         // getRGB returns ARGB; clearing the alpha byte lets pixels compare with plain 0xRRGGBB
         // constants.
         myPixels[i] &= 0xffffff;
      }
      return myPixels;
   }
   
   /** A pixel halfway down the graph area, in column x. */
   private static int middle(GirlGraph graph, int[] pixels, int x)
   {
      // This is a row-major index: row height/2 times the width, plus x.
      return pixels[graph.getHeight() / 2 * graph.getWidth() + x];
   }
   
   @Test
   public void firstStartShowsTheDefaultGirlOnDayOne()
   {
      GirlGraph graph = start();
      assertEquals("Anonymous girl", graph.girl.name);
      assertEquals(0, graph.girl.currentCycleDay(graph.now));
      assertEquals(28, graph.girl.cycleLength);
      assertEquals(5, graph.girl.menstruationLength);
   }
   
   @Test
   public void graphShowsNameAndOneColumnADayInColourOrWithCharacters()
   {
      GirlGraph graph = start();
      graph.colorDisplay = true;
      int[] myPixels = paint(graph);
      // Today: menstruation 255, fertility 0, PMS 128. Tomorrow: menstruation 223 only.
      assertEquals(0xff0080, middle(graph, myPixels, 1));
      // Red carries menstruation and blue carries PMS, so 255 and 128 give 0xff0080 and 223 gives
      // 0xdf0000; day columns start at x 1 and x 15.
      assertEquals(0xdf0000, middle(graph, myPixels, 15));
      // The small proportional font's height, times the width, spans the top rows; any non-white
      // pixel there means text was drawn.
      int myNameRows = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL).getHeight() * graph.getWidth();
      assertTrue(Arrays.stream(myPixels, 0, myNameRows).anyMatch(p -> p != 0xffffff));
      graph.colorDisplay = false;
      myPixels = paint(graph);
      // Without colour, the middle of today's column is white; characters from nonColorChars are
      // drawn instead, so spaces change the image.
      assertEquals(0xffffff, middle(graph, myPixels, 1));
      graph.nonColorChars = "   ";
      assertFalse(Arrays.equals(myPixels, paint(graph)));
   }
   
   @Test
   public void leftAndRightScrollByOneDayAndTodayStaysMarked()
   {
      GirlGraph graph = start();
      graph.colorDisplay = true;
      graph.keyReleased(graph.getKeyCode(Canvas.LEFT));
      // One LEFT moves the view back a day from now; the two RIGHTs then end one day after now.
      assertEquals(graph.now - DAY, graph.startTime);
      int[] myPixels = paint(graph);
      // Yesterday was the last day of the cycle: PMS 255 only. Today is the second column, framed.
      assertEquals(0x0000ff, middle(graph, myPixels, 1));
      assertEquals(0xffffff, middle(graph, myPixels, 14));
      assertEquals(0xff0080, middle(graph, myPixels, 15));
      graph.keyReleased(graph.getKeyCode(Canvas.RIGHT));
      graph.keyReleased(graph.getKeyCode(Canvas.RIGHT));
      assertEquals(graph.now + DAY, graph.startTime);
   }
   
   @Test
   public void newGirlIsAddedInNameOrderShownAndSaved()
   {
      Form form = give(start(), "New girl", Command.SCREEN, 1001, Form.class);
      // The form opens with the default girl's values, with her cycle day 0 shown as 1.
      assertFields(form, "Anonymous girl", "1", "28", "5");
      GirlGraph graph = ok(form, "Alice", "3", "30", "4");
      assertEquals("Alice", graph.girl.name);
      assertEquals(2, graph.girl.currentCycleDay(graph.now));
      String[] mySaved = SettingsStorage.load(STORE, null);
      assertEquals(3, mySaved.length);
      // Entry 0 is the selected index: Alice sorts before Anonymous girl.
      assertEquals("0", mySaved[0]);
      // substring(2) skips the two-digit offset; the rest is cycle length 30, menstruation length
      // 4 and the name.
      assertEquals("304Alice", mySaved[1].substring(2));
      assertEquals("285Anonymous girl", mySaved[2].substring(2));
   }
   
   @Test
   public void editRenamesAndResortsTheGirlKeepingHerSelectedAndCancelDropsTheChanges()
   {
      GirlGraph graph = addGirl(start(), "Zoe");
      Form form = give(graph, "Edit girl", Command.SCREEN, 1002, Form.class);
      assertFields(form, "Zoe", "3", "30", "4");
      graph = ok(form, "Alice", "3", "30", "4");
      assertEquals("Alice", graph.girl.name);
      // Renamed from Zoe to Alice, she moves from index 1 to 0, and the saved selection follows
      // her.
      assertEquals("0", SettingsStorage.load(STORE, null)[0]);
      form = give(graph, "Edit girl", Command.SCREEN, 1002, Form.class);
      fill(form, "Bob", "1", "21", "1");
      // Cancel discards the filled-in fields and returns to the unchanged graph.
      graph = give(form, "Cancel", Command.BACK, 2, GirlGraph.class);
      assertEquals("Alice", graph.girl.name);
      assertEquals(30, graph.girl.cycleLength);
   }
   
   @Test
   public void formRejectsEachIllegalEntryWithItsOwnErrorAndSavesNothing()
   {
      Form form = give(start(), "New girl", Command.SCREEN, 1001, Form.class);
      // These cases and the final Ok fix the limits: a non-blank name, cycle length 21 to 35,
      // cycle day 1 to the cycle length, and menstruation length 1 to 8.
      String[][] myCases = {
         { " ", "1", "28", "5", "Name must not be empty" },
         { "A", "1", "20", "5", "Illegal cycle length" },
         { "A", "1", "36", "5", "Illegal cycle length" },
         { "A", "0", "28", "5", "Illegal current cycle day" },
         { "A", "29", "28", "5", "Illegal current cycle day" },
         { "A", "1", "28", "0", "Illegal menstruation length" },
         { "A", "1", "28", "9", "Illegal menstruation length" } };
      Alert alert = null;
      for(String[] myCase : myCases)
      {
         fill(form, Arrays.copyOf(myCase, 4));
         midlet.commandAction(new Command("Ok", Command.SCREEN, 1), form);
         // Passing the previous alert makes each case wait for its own new Alert.
         alert = await(Alert.class, alert);
         assertEquals("Error", alert.getTitle());
         assertEquals(myCase[4], alert.getString());
      }
      // The store is still missing because no rejected entry was saved.
      assertNull(SettingsStorage.load(STORE, null));
      // The highest legal values pass.
      assertEquals("A", ok(form, "A", "35", "35", "8").girl.name);
   }
   
   @Test
   public void showSwitchesTheGraphToThatGirlAndSavesTheSelection()
   {
      GirlGraph graph = addGirl(addGirl(start(), "Bob"), "Zoe");
      graph = give(graph, "Show: Bob", Command.SCREEN, 1, GirlGraph.class);
      assertEquals("Bob", graph.girl.name);
      // The girls are kept as Anonymous girl, Bob, Zoe, so Bob's saved index is 1.
      assertEquals("1", SettingsStorage.load(STORE, null)[0]);
   }
   
   @Test
   public void deleteRemovesTheShownGirlShowsTheFirstAndSaves()
   {
      GirlGraph graph = addGirl(addGirl(start(), "Bob"), "Zoe");
      // Zoe, the last girl added and the one shown, is deleted.
      graph = give(graph, "Delete girl", Command.SCREEN, 1003, GirlGraph.class);
      assertEquals("Anonymous girl", graph.girl.name);
      String[] mySaved = SettingsStorage.load(STORE, null);
      assertEquals(3, mySaved.length);
      assertEquals("0", mySaved[0]);
      assertEquals("304Bob", mySaved[2].substring(2));
   }
   
   @Test
   public void helpShowsTheScreensHelpTextUntilDismissed()
   {
      GirlGraph graph = start();
      Alert alert = give(graph, "Help", Command.HELP, 1005, Alert.class);
      assertEquals("Help", alert.getTitle());
      assertTrue(alert.getString().startsWith("This screen shows a graph"));
      // FOREVER keeps the alert up until the user dismisses it.
      assertEquals(Alert.FOREVER, alert.getTimeout());
      Form form = give(graph, "New girl", Command.SCREEN, 1001, Form.class);
      alert = give(form, "Help", Command.HELP, 3, Alert.class);
      assertEquals("Help", alert.getTitle());
      assertTrue(alert.getString().startsWith("Enter the details of the girl"));
      assertEquals(Alert.FOREVER, alert.getTimeout());
   }
   
   @Test
   public void exitDestroysTheMidlet()
   {
      exit(start());
   }
   
   @Test
   public void secondStartShowsWhatTheFirstSavedOrTheDefaultForAnUnreadableStore() throws Exception
   {
      // The file record store under the temporary home outlives exit, unlike the default memory
      // store.
      exit(addGirl(start("--rms", "file"), "Zoe"));
      GirlGraph graph = start("--rms", "file");
      assertEquals("Zoe", graph.girl.name);
      // The offset saved on the first run gives day 2 again, which is the form's day 3.
      assertEquals(2, graph.girl.currentCycleDay(graph.now));
      assertEquals(30, graph.girl.cycleLength);
      assertEquals(4, graph.girl.menstruationLength);
      // A string that claims more bytes than the record holds
      RecordStore myStore = RecordStore.openRecordStore(STORE, false);
      // Record 1 is overwritten while the second instance runs; the third start then reads it and
      // falls back to the default girl.
      myStore.setRecord(1, new byte[] { 0, 9, 'x' }, 0, 3);
      myStore.closeRecordStore();
      exit(graph);
      assertEquals("Anonymous girl", start("--rms", "file").girl.name);
   }
   
   @Test
   public void labelsAndTextsComeFromApplicationProperties() throws Exception
   {
      File myJad = new File(home, "labels.jad");
      // Each JAD line sets an application property: a command label and the default girl name.
      Files.writeString(myJad.toPath(), "NEW_GIRL_COMMAND_LABEL: Add girl\nNEW_GIRL_NAME: Jane\n");
      GirlGraph graph = start("--propertiesjad", myJad.getPath());
      assertEquals("Jane", graph.girl.name);
      assertFields(give(graph, "Add girl", Command.SCREEN, 1001, Form.class), "Jane");
   }
   
   @Test
   public void settingsStorageRoundTripsAndFallsBackToTheVeryDefaultArray() throws Exception
   {
      start();
      String[] myDefault = { "0" };
      // assertSame: for a missing store, the caller's own array comes back, not a copy.
      assertSame(myDefault, SettingsStorage.load("missing", myDefault));
      SettingsStorage.save("test", new String[] { "first" });
      // The second save overwrites the first record.
      SettingsStorage.save("test", new String[] { "1", "", "Zoë" });
      // The values include an empty string and a non-ASCII character.
      assertArrayEquals(new String[] { "1", "", "Zoë" }, SettingsStorage.load("test", myDefault));
   }
}
