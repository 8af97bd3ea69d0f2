/*
 * Runs the app: it loads the saved list of girls, shows a GirlGraph for the selected one, and
 * handles commands from that chart and from the edit form. UI text comes from application
 * properties, with built-in defaults. Each change to the list or the selection rebuilds the chart,
 * so its scroll position resets to today, and writes the whole list back through SettingsStorage.
 * The now field holds the time of the latest command or start, and cycle calculations and new
 * charts use it.
 */
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class MyGirls extends MIDlet implements CommandListener
{
   
   /**
    * Each label is read once when the MIDlet is constructed; a missing application property falls
    * back to the English default.
    */
   private final String
      cancelLabel = getSetting("CANCEL_COMMAND_LABEL", "Cancel"),
      deleteGirlLabel = getSetting("DELETE_GIRL_COMMAND_LABEL", "Delete girl"),
      editGirlLabel = getSetting("EDIT_GIRL_COMMAND_LABEL", "Edit girl"),
      editGirlFormHelpText = getSetting("EDIT_GIRL_FORM_HELP_TEXT", "Enter the details of the girl:\n- The girl's name\n- the current day of her female cycle, where 1 is the day when she gets her menstruation (If the girl uses the pill, this number is equal to the number of pills removed from the blister at the end of the current day)\n- the length of the girl's female cycle (if the girl uses the pill, this is equal to 28)\n- the number of days that she has her menstruation"),
      editGirlFormTitle = getSetting("EDIT_GIRL_FORM_TITLE", "Edit girl"),
      emptyNameNotAllowedText = getSetting("EMPTY_NAME_NOT_ALLOWED_TEXT", "Name must not be empty"),
      errorLabel = getSetting("ERROR_LABEL", "Error"),
      exitLabel = getSetting("EXIT_COMMAND_LABEL", "Exit"),
      currentCycleDayLabel = getSetting("GIRL_CURRENT_CYCLE_DAY_LABEL", "Current cycle day:"),
      cycleLengthLabel = getSetting("GIRL_CYCLE_LENGTH_LABEL", "Length of cycle:"),
      menstruationLengthLabel = getSetting("GIRL_MENSTRUATION_LENGTH_LABEL", "Length of menstruation (days):"),
      nameLabel = getSetting("GIRL_NAME_LABEL", "Name:"),
      helpLabel = getSetting("HELP_COMMAND_LABEL", "Help"),
      helpDialogTitle = getSetting("HELP_DIALOG_TITLE", "Help"),
      illegalCurrentCycleDayText = getSetting("ILLEGAL_CURRENT_CYCLE_DAY_TEXT", "Illegal current cycle day"),
      illegalCycleLengthText = getSetting("ILLEGAL_CYCLE_LENGTH_TEXT", "Illegal cycle length"),
      illegalMenstruationLengthText = getSetting("ILLEGAL_MENSTRUATION_LENGTH_TEXT", "Illegal menstruation length"),
      mainScreenHelpText = getSetting("MAIN_SCREEN_HELP_TEXT", "This screen shows a graph with the following aspects:\n- Red dots (or 'M's on non-color-displays) stand for menstruation\n- blue dots (or 'P's on non-color-displays) stand for PMS (the higher the value, the higher the effect)\n- green dots (or 'F's on non-color-displays) represent the probability that she gets pregnant (the highest green point represents the ovulation)"),
      newGirlLabel = getSetting("NEW_GIRL_COMMAND_LABEL", "New girl"),
      newGirlName = getSetting("NEW_GIRL_NAME", "Anonymous girl"),
      nonColorChars = getSetting("NON_COLOR_CHARS", "FMP"),
      okLabel = getSetting("OK_COMMAND_LABEL", "Ok"),
      saveErrorText = getSetting("SAVE_ERROR_TEXT", "Unable to save settings!"),
      settingsRecordName = "MyGirlsSettings",
      switchToGirlPrefix = getSetting("SWITCH_TO_GIRL_COMMAND_PREFIX", "Show:");
   
   public final void commandAction(Command command, Displayable displayable)
   {
      // Captured once per command, so validation, setCycleDay and the rebuilt chart all use the
      // same instant.
      now = System.currentTimeMillis();
      String myLabel = command.getLabel();
      if(command.getCommandType() == Command.EXIT || myLabel.equals(exitLabel))
      {
         clearScreen();
         notifyDestroyed();
      }
      if(displayable == mainCanvas)
      {
         // Switch commands carry the target girl's index as their priority, while the fixed
         // commands use 1001 and up, so a priority below 1000 selects a girl.
         if(command.getPriority() < 1000)
         {
            selectedIndex = command.getPriority();
            buildMainCanvas();
            show(mainCanvas);
            saveGirls();
         }
         else if(myLabel.equals(newGirlLabel))
         {
            showGirlForm(createNewGirl());
         }
         else if(myLabel.equals(editGirlLabel))
         {
            showGirlForm((Girl)girls.elementAt(selectedIndex));
         }
         else if(myLabel.equals(deleteGirlLabel))
         {
            // Delete is only offered when more than one girl exists, so the list never becomes
            // empty; the selection falls back to the first entry.
            girls.removeElementAt(selectedIndex);
            selectedIndex = 0;
            buildMainCanvas();
            show(mainCanvas);
            saveGirls();
         }
         else if(myLabel.equals(helpLabel))
         {
            showAlert(helpDialogTitle, mainScreenHelpText, true);
         }
      }
      else if(displayable == editForm)
      {
         if(myLabel.equals(okLabel))
         {
            String myName = nameField.getString().trim();
            // Empty fields become -1, which fails the range checks below and shows the matching
            // error.
            int myCycleLength = cycleLengthField.getString().trim().length() <= 0 ? -1 : Integer.parseInt(cycleLengthField.getString().trim());
            // The current cycle day is typed one-based and stored zero-based, so an entered 1
            // becomes 0.
            int myCurrentCycleDay = currentCycleDayField.getString().trim().length() <= 0 ? -1 : Integer.parseInt(currentCycleDayField.getString().trim()) - 1;
            int myMenstruationLength = menstruationLengthField.getString().trim().length() <= 0 ? -1 : Integer.parseInt(menstruationLengthField.getString().trim());
            // Checks run in order and stop at the first failure. Cycle length (21 to 35) comes
            // before the current day because the day's bound depends on it: with length 28, typed
            // days 1 to 28 pass. Menstruation length must be 1 to 8.
            if(myName.length() == 0)
            {
               showAlert(errorLabel, emptyNameNotAllowedText, false);
            }
            else if(myCycleLength < 21 || myCycleLength > 35)
            {
               showAlert(errorLabel, illegalCycleLengthText, false);
            }
            else if(myCurrentCycleDay < 0 || myCurrentCycleDay >= myCycleLength)
            {
               showAlert(errorLabel, illegalCurrentCycleDayText, false);
            }
            else if(myMenstruationLength < 1 || myMenstruationLength >= 9)
            {
               showAlert(errorLabel, illegalMenstruationLengthText, false);
            }
            else
            {
               // Removing first lets one path handle both a new girl, who is not yet in the list
               // so nothing is removed, and an edited girl, whose name may have changed and who
               // needs a new sorted position.
               girls.removeElement(currentGirl);
               currentGirl.name = myName;
               currentGirl.cycleLength = myCycleLength;
               currentGirl.setCycleDay(now, myCurrentCycleDay);
               currentGirl.menstruationLength = myMenstruationLength;
               // Finds the first position whose name sorts after the new name, keeping the list
               // ordered by String.compareTo with equal names placed after existing ones; for
               // example, Ann and Eve plus Bea gives index 1.
               int myIndex = 0;
               while(myIndex < girls.size() && ((Girl)girls.elementAt(myIndex)).name.compareTo(currentGirl.name) <= 0)
               {
                  myIndex++;
               }
               girls.insertElementAt(currentGirl, myIndex);
               selectedIndex = myIndex;
               // The selection now points at the edited girl, so both the rebuilt chart and the
               // saved index refer to her.
               buildMainCanvas();
               saveGirls();
               currentGirl = null;
               show(mainCanvas);
            }
         }
         else if(myLabel.equals(cancelLabel))
         {
            // Cancel drops the pending edit without touching the list, so a new girl who was never
            // confirmed is discarded.
            currentGirl = null;
            show(mainCanvas);
         }
         else if(myLabel.equals(helpLabel))
         {
            showAlert(helpDialogTitle, editGirlFormHelpText, true);
         }
      }
   }
   
   protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException
   {
      clearScreen();
   }
   
   /**
    * Builds the form on first use and reuses it afterwards, only refilling the fields from the
    * given girl, who stays in currentGirl until Ok or Cancel. Field lengths limit input to two
    * digits for cycle day and cycle length and one digit for menstruation length, and the cycle
    * day is shown one-based.
    */
   private final void showGirlForm(Girl girl)
   {
      currentGirl = girl;
      if(editForm == null)
      {
         editForm = new Form(editGirlFormTitle);
         nameField = new TextField(nameLabel, null, 30, TextField.ANY);
         editForm.append(nameField);
         currentCycleDayField = new TextField(currentCycleDayLabel, null, 2, TextField.NUMERIC);
         editForm.append(currentCycleDayField);
         cycleLengthField = new TextField(cycleLengthLabel, null, 2, TextField.NUMERIC);
         editForm.append(cycleLengthField);
         menstruationLengthField = new TextField(menstruationLengthLabel, null, 1, TextField.NUMERIC);
         editForm.append(menstruationLengthField);
         editForm.addCommand(new Command(okLabel, Command.SCREEN, 1));
         editForm.addCommand(new Command(cancelLabel, Command.BACK, 2));
         if(editGirlFormHelpText != null)
         {
            editForm.addCommand(new Command(helpLabel, Command.HELP, 3));
         }
         editForm.setCommandListener(this);
      }
      nameField.setString(girl.name);
      currentCycleDayField.setString(Integer.toString(girl.currentCycleDay(now) + 1));
      cycleLengthField.setString(Integer.toString(girl.cycleLength));
      menstruationLengthField.setString(Integer.toString(girl.menstruationLength));
      show(editForm);
   }
   
   /**
    * Reads a property from the application descriptor or manifest and returns defaultValue when it
    * is absent.
    */
   private final String getSetting(String name, String defaultValue)
   {
      var result = getAppProperty(name);
      if(result == null)
      {
         result = defaultValue;
      }
      return result;
   }
   
   /**
    * Order matters: the display must exist before buildMainCanvas asks it about color support, and
    * girls must be loaded before the canvas picks the selected one.
    */
   private final void initDisplay()
   {
      display = Display.getDisplay(this);
      loadGirls();
      buildMainCanvas();
      show(mainCanvas);
   }
   
   /**
    * Creates a fresh GirlGraph starting at now each time and rebuilds its commands: one switch
    * command per other girl, then New, Edit, Delete (only with two or more girls), Exit and Help.
    * The priorities double as identifiers in commandAction.
    */
   private final void buildMainCanvas()
   {
      mainCanvas = new GirlGraph();
      mainCanvas.startTime = now;
      mainCanvas.now = now;
      mainCanvas.girl = (Girl)girls.elementAt(selectedIndex);
      mainCanvas.colorDisplay = display.isColor();
      mainCanvas.nonColorChars = nonColorChars;
      for(var i = 0; i < girls.size(); i++)
      {
         if(i != selectedIndex)
         {
            mainCanvas.addCommand(new Command(switchToGirlPrefix + " " + ((Girl)girls.elementAt(i)).name, Command.SCREEN, i));
         }
      }
      mainCanvas.addCommand(new Command(newGirlLabel, Command.SCREEN, 1001));
      mainCanvas.addCommand(new Command(editGirlLabel, Command.SCREEN, 1002));
      if(girls.size() > 1)
      {
         mainCanvas.addCommand(new Command(deleteGirlLabel, Command.SCREEN, 1003));
      }
      mainCanvas.addCommand(new Command(exitLabel, Command.BACK, 1004));
      if(mainScreenHelpText != null)
      {
         mainCanvas.addCommand(new Command(helpLabel, Command.HELP, 1005));
      }
      mainCanvas.setCommandListener(this);
   }
   
   private final void loadGirls()
   {
      // Entry 0 holds the selected index and each later entry holds one girl. SettingsStorage.load
      // returns this same default array when nothing could be read, so the identity check tells a
      // first start from a saved list, and a first start gets one new girl.
      String[] myDefaultSettings = { "0" };
      String[] mySettingsRead = SettingsStorage.load(settingsRecordName, myDefaultSettings);
      girls = new Vector();
      selectedIndex = Integer.parseInt(mySettingsRead[0]);
      if(mySettingsRead != myDefaultSettings)
      {
         // each entry: two-digit offset, two-digit cycle length, one-digit menstruation length, then the name
         for(var i = 1; i < mySettingsRead.length; i++)
         {
            String s = mySettingsRead[i];
            // For example, the entry 07285Ann gives offset 7, cycle length 28, menstruation length
            // 5 and the name Ann.
            girls.addElement(new Girl(s.substring(5), Integer.parseInt(s.substring(0, 2)), Integer.parseInt(s.substring(2, 4)), Integer.parseInt(s.substring(4, 5))));
         }
      }
      else
      {
         girls.addElement(createNewGirl());
      }
   }
   
   /**
    * New girls get a 28-day cycle with 5 days of menstruation and are placed on zero-based cycle
    * day 0 at the current time.
    */
   private final Girl createNewGirl()
   {
      Girl result = new Girl(newGirlName, 0, 28, 5);
      result.setCycleDay(now, 0);
      return result;
   }
   
   protected final void pauseApp() { }
   
   /**
    * Pads offset and cycle length to two digits to match the fixed-width layout that loadGirls
    * parses. Validation keeps cycle length within 21 to 35, offset below it and menstruation
    * length below 9, so these widths hold. A failed save only shows an alert, and the in-memory
    * list keeps the change.
    */
   private final void saveGirls()
   {
      String[] mySettingsToSave = new String[girls.size() + 1];
      mySettingsToSave[0] = Integer.toString(selectedIndex);
      for(var i = 0; i < girls.size(); i++)
      {
         Girl g = (Girl)girls.elementAt(i);
         mySettingsToSave[i + 1] = (g.offset < 10 ? "0" : "") + Integer.toString(g.offset) + (g.cycleLength < 10 ? "0" : "") + Integer.toString(g.cycleLength) + Integer.toString(g.menstruationLength) + g.name;
      }
      try
      {
         SettingsStorage.save(settingsRecordName, mySettingsToSave);
      }
      catch(Exception e)
      {
         showAlert(errorLabel, saveErrorText, true);
      }
   }
   
   /**
    * Remembers the screen so that alerts can return to it.
    */
   private final void show(Displayable displayable)
   {
      display.setCurrent(displayable);
      currentDisplayable = displayable;
   }
   
   private final void showAlert(String title, String text, boolean modal)
   {
      // Non-modal alerts use the device's default timeout, while modal ones stay until dismissed;
      // either way the display then returns to the remembered screen.
      Alert alert = new Alert(title, text, null, null);
      if(modal)
      {
         alert.setTimeout(Alert.FOREVER);
      }
      display.setCurrent(alert, currentDisplayable);
   }
   
   protected final void startApp() throws MIDletStateChangeException
   {
      // now is refreshed on every start or resume, but the display and chart are built only on the
      // first start.
      now = System.currentTimeMillis();
      if(display == null)
      {
         initDisplay();
      }
   }
   
   private final void clearScreen()
   {
      show(null);
   }
   
   /**
    * currentGirl is the girl pending in the edit form and is null otherwise; selectedIndex indexes
    * girls and is also persisted as entry 0.
    */
   private Displayable currentDisplayable;
   private Girl currentGirl;
   private int selectedIndex;
   private long now;
   private Display display;
   private Form editForm;
   private TextField currentCycleDayField, cycleLengthField, menstruationLengthField, nameField;
   private Vector girls;
   private GirlGraph mainCanvas;
}
