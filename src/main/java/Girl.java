/**
 * Models one person's cycle as a day count modulo cycleLength, shifted by offset, and derives 0 to
 * 255 intensities for fertility, menstruation and PMS at any millisecond timestamp. setCycleDay
 * chooses the offset so that a given timestamp falls on a chosen zero-based cycle day.
 */
final class Girl
{
   String name;
   int offset, cycleLength, menstruationLength;
   
   Girl(String name, int offset, int cycleLength, int menstruationLength)
   {
      this.name = name;
      this.offset = offset;
      this.cycleLength = cycleLength;
      this.menstruationLength = menstruationLength;
   }
   
   static final int daysSince(long time)
   {
      return (int)(time / 24L / 60L / 60L / 1000L);
   }
   
   final int currentCycleDay(long time)
   {
      return (offset + daysSince(time)) % cycleLength;
   }
   
   final int fertilityLevel(long time)
   {
      int daysLeft = cycleLength - currentCycleDay(time);
      // Fertility peaks 14 days before the cycle ends: daysLeft 17, 16, 15 and 14 give 63, 127,
      // 191 and 255, daysLeft 13 gives 192, and every other day gives 0.
      return
         daysLeft <= 12 || daysLeft >= 18 ? 0 :
            daysLeft >= 14 ? (18 - daysLeft) * 255 / 4 : 192;
   }
   
   final int menstruationLevel(long time)
   {
      int result = 0;
      int myCurrentDay = currentCycleDay(time);
      if(myCurrentDay < menstruationLength)
      {
         result = menstruationLength > 1 ? 127 + (menstruationLength - 1 - myCurrentDay) * 128 / (menstruationLength - 1) : 255;
      }
      return result;
   }
   
   final int pmsLevel(long time)
   {
      int result = 0;
      int myCurrentDay = currentCycleDay(time);
      if(cycleLength - 1 - myCurrentDay <= 7)
      {
         result = 255 - (cycleLength - 1 - myCurrentDay) * 255 / 7;
      }
      else if(myCurrentDay == 0)
      {
         result = 128;
      }
      return result;
   }
   
   final void setCycleDay(long time, int cycleDay)
   {
      // Chooses an offset in 0..cycleLength-1 so that (offset + days) % cycleLength equals
      // cycleDay.
      offset = cycleDay - daysSince(time) % cycleLength;
      if(offset < 0)
      {
         offset += cycleLength;
      }
   }
}
