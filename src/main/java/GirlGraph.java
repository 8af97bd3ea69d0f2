/*
 * Draws a scrollable day-by-day chart for one Girl: each 14-pixel column is one day from startTime
 * onward, with the name above and date labels below. Before painting, the owner must set girl,
 * now, startTime, colorDisplay and a three-character nonColorChars. Left and right keys move
 * startTime by a whole day and repaint. On color displays each column is tinted with the three
 * levels as red, green and blue, and each level also gets a marker whose height shows its value.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class GirlGraph extends Canvas
{
   private final int
      canvasHeight = getHeight(),
      canvasWidth = getWidth(),
      columnWidth = 14;
   private final Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   /**
    * Leaves room for the name row above and the date row below, plus the two separator lines.
    */
   private final int
      graphHeight = canvasHeight - 2 * font.getHeight() - 3,
      msPerDay = 24 * 60 * 60 * 1000;
   
   Girl girl;
   boolean colorDisplay;
   String nonColorChars;
   long startTime, now;
   
   protected final void keyReleased(int keyCode)
   {
      var action = getGameAction(keyCode);
      if(action == LEFT)
      {
         startTime -= msPerDay;
      }
      else if(action == RIGHT)
      {
         startTime += msPerDay;
      }
      repaint();
   }
   
   private final void drawMarker(Graphics graphics, int column, int top, int value, int color, char nonColorDisplayChar)
   {
      // Maps value 255 to the top of the graph and 0 to the bottom while keeping the whole marker
      // inside: with graphHeight 100, value 0 gives y = top + 92.
      int
         x = column + 3,
         markerSize = 7,
         y = top + (255 - value) * (graphHeight - markerSize - 1) / 255;
      if(colorDisplay)
      {
         graphics.setColor(color);
         graphics.fillRect(x, y, markerSize, markerSize);
         graphics.setColor(0xffffff);
         graphics.drawRect(x, y, markerSize, markerSize);
      }
      else
      {
         graphics.setColor(0);
         graphics.drawChar(nonColorDisplayChar, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }
   
   protected final void paint(Graphics graphics)
   {
      int
         y = 0,
         x = 0;
      // Clears the whole canvas first, because each repaint redraws every column.
      graphics.setColor(0xffffff);
      graphics.fillRect(0, 0, canvasWidth, canvasHeight);
      graphics.setColor(0x204080);
      graphics.setFont(font);
      graphics.drawString(girl.name, canvasWidth / 2, y, Graphics.TOP | Graphics.HCENTER);
      y += font.getHeight() + 1;
      int graphTop = y;
      y--;
      graphics.setColor(0);
      graphics.drawLine(0, y, canvasWidth, y);
      y += graphHeight + 1;
      graphics.drawLine(0, y, canvasWidth, y);
      long day = startTime;
      int lastLabelEnd = 0;
      var calendar = Calendar.getInstance();
      while(x < canvasWidth)
      {
         int
            menstruationFactor = girl.menstruationLevel(day),
            fertilityFactor = girl.fertilityLevel(day),
            pmsFactor = girl.pmsLevel(day);
         if(colorDisplay)
         {
            graphics.setColor(menstruationFactor, fertilityFactor, pmsFactor);
            graphics.fillRect(x, graphTop, columnWidth, graphHeight);
         }
         drawMarker(graphics, x, graphTop, fertilityFactor, 0x20e020, nonColorChars.charAt(0));
         drawMarker(graphics, x, graphTop, menstruationFactor, 0xe02020, nonColorChars.charAt(1));
         drawMarker(graphics, x, graphTop, pmsFactor, 0x2020e0, nonColorChars.charAt(2));
         // Only an exact millisecond match marks today; this works because columns step from
         // startTime in whole days and startTime starts at now.
         if(day == now)
         {
            graphics.setColor(colorDisplay ? 0xffffff : 0);
            graphics.drawRect(x, graphTop, columnWidth - 1, graphHeight - 1);
         }
         // Skips a date label while the previous label, plus 4 pixels of spacing, still reaches
         // this column, so labels never overlap on narrow columns.
         if(x >= lastLabelEnd)
         {
            calendar.setTime(new Date(day));
            String label = calendar.get(Calendar.DAY_OF_MONTH) + "." + (calendar.get(Calendar.MONTH) + 1) + ".";
            graphics.setColor(0x204080);
            graphics.drawLine(x, graphTop + graphHeight + 1, x + columnWidth - 1, graphTop + graphHeight + 1);
            graphics.drawString(label, x, graphTop + graphHeight + 2, Graphics.TOP | Graphics.LEFT);
            lastLabelEnd = x + font.stringWidth(label) + 4;
         }
         x += columnWidth;
         day += msPerDay;
      }
   }
}
